package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SDK's server, which can't be had here. It answers POST &lt;base&gt;/&lt;endpoint&gt;
 * over HTTP, and the same requests wrapped as {"type": endpoint, "data": request} over its
 * websocket, from what each request carries: the requestId echoed, status "success" or an
 * errorString. First open and init get a new session. It keeps what each device sent, and what it
 * received, for a caller to read.
 */
public final class SdkServer {
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String[]> received = new ArrayList<>();
    private final List<String> socketMessages = new ArrayList<>();
    private HttpServer http;
    private WebSocketServer socket;
    /** The ping interval, in milliseconds, given with each new session. */
    public volatile int pingTime = 5000;

    public SdkServer(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** Lets another client in. */
    public synchronized SdkServer client(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
        return this;
    }

    /**
     * Starts the HTTP server and the websocket on these ports of 127.0.0.1 (0: any free one). The
     * devices it knows are kept over a restart; the sessions it gave are not.
     */
    public SdkServer start(int httpPort, int socketPort) throws IOException {
        synchronized (this) {
            sessions.clear();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
        if (socketPort == 0)
            try (ServerSocket free = new ServerSocket(0)) {
                socketPort = free.getLocalPort();
            }
        socket = new WebSocketServer(new InetSocketAddress("127.0.0.1", socketPort)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { }

            @Override
            public void onMessage(WebSocket conn, String message) {
                synchronized (SdkServer.this) {
                    socketMessages.add(message);
                }
                // requests come wrapped as {"type", "data"}, but for first open, which comes as it is
                JSONObject wrapped = parse(message);
                JSONObject answer = wrapped.has("type")
                        ? answer(wrapped.optString("type"), wrapped.optJSONObject("data"))
                        : answer("firstOpen", wrapped);
                conn.send(answer.toString());
            }
        };
        socket.setReuseAddr(true);
        socket.start();
        return this;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop();
    }

    /** The base address that the SDK's HTTP requests append their endpoint to. */
    public String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/sdk/";
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + socket.getPort();
    }

    /** The bodies of the requests received at this endpoint, oldest first. */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> bodies = new ArrayList<>();
        for (String[] request : received)
            if (request[0].equals(endpoint))
                bodies.add(parse(request[1]));
        return bodies;
    }

    /** The messages its websocket received, oldest first. */
    public synchronized List<JSONObject> socketMessages() {
        List<JSONObject> messages = new ArrayList<>();
        for (String message : socketMessages)
            messages.add(parse(message));
        return messages;
    }

    /**
     * What the device has sent: launches (each with the sessionId it was given), events, profile, attributes, location, pushId and the
     * userId it is logged in with ("" for a guest); null for a device never seen.
     */
    public synchronized JSONObject device(String deviceId) {
        return devices.get(deviceId);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = answer(path.substring(path.lastIndexOf('/') + 1), parse(body));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.has("errorString") ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    synchronized JSONObject answer(String endpoint, JSONObject request) {
        if (request == null)
            request = new JSONObject();
        received.add(new String[]{endpoint, request.toString()});
        JSONObject answer = new JSONObject();
        try {
            answer.put("requestId", request.optString("requestId"));
            String error = check(endpoint, request);
            if (error != null)
                return answer.put("status", "failure").put("errorString", error);
            answer.put("status", "success");
            if (endpoint.equals("firstOpen") || endpoint.equals("init")) {
                JSONObject launch = request.getJSONObject("device");
                JSONObject device = devices.get(launch.getString("id"));
                if (device == null) {
                    device = new JSONObject().put("launches", new JSONArray()).put("events", new JSONArray())
                            .put("attributes", new JSONObject()).put("userId", "");
                    devices.put(launch.getString("id"), device);
                }
                String sessionId = UUID.randomUUID().toString();
                device.getJSONArray("launches").put(launch.put("sessionId", sessionId));
                sessions.put(sessionId, launch.getString("id"));
                String userId = device.getString("userId");
                return answer.put("sessionId", sessionId).put("pingTime", pingTime)
                        .put("guest", userId.isEmpty()).put("userId", userId);
            }
            JSONObject device = devices.get(sessions.get(request.getString("sessionId")));
            switch (endpoint) {
                case "event":
                    device.getJSONArray("events").put(request);
                    break;
                case "profile":
                case "updateLocation":
                case "pushId":
                    device.put(endpoint.equals("updateLocation") ? "location" : endpoint, request);
                    break;
                case "userAttributes":
                    JSONObject attributes = request.getJSONObject("attributes");
                    for (java.util.Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        device.getJSONObject("attributes").put(key, attributes.get(key));
                    }
                    break;
                case "login":
                    device.put("userId", request.getString("userId"));
                    break;
                case "logout":
                    device.put("userId", "");
                    answer.put("userId", "");
                    break;
            }
            return answer;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Why the request is refused, or null. */
    private String check(String endpoint, JSONObject request) throws JSONException {
        if (request.optString("requestId").isEmpty())
            return "BAD_SDK_INPUT";
        if (endpoint.equals("firstOpen") || endpoint.equals("init")) {
            JSONObject device = request.optJSONObject("device");
            if (device == null || device.optString("id").isEmpty() || !request.has("clientId"))
                return "BAD_SDK_INPUT";
            String secret = clients.get(request.getString("clientId"));
            if (secret == null || !secret.equals(request.optString("clientSecret")))
                return "NOT_PERMITTED";
            if (endpoint.equals("init") && !devices.containsKey(device.getString("id")))
                return "DEVICE_NOT_FOUND";
            return null;
        }
        if (!sessions.containsKey(request.optString("sessionId")))
            return "SESSION_NOT_FOUND";
        String[] needed;
        switch (endpoint) {
            case "ping": case "profile": case "logout": needed = new String[0]; break;
            case "event": needed = new String[]{"eventId"}; break;
            case "userAttributes": needed = new String[]{"attributes"}; break;
            case "updateLocation": needed = new String[]{"latitude", "longitude"}; break;
            case "pushId": needed = new String[]{"pushType", "pushToken"}; break;
            case "login": needed = new String[]{"userId"}; break;
            default: return "BAD_SDK_INPUT";
        }
        for (String key : needed)
            if (request.optString(key).isEmpty())
                return "BAD_SDK_INPUT";
        return null;
    }
}
