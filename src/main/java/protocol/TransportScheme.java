/*
 * Names the two transport schemes, each carrying the string form that getValue returns, such as
 * "http".
 */
package protocol;

import org.jetbrains.annotations.NotNull;

public enum TransportScheme {
    HTTP("http"),
    WEBSOCKET("webSocket");

    @NotNull
    private final String value;

    TransportScheme(String value) {
        this.value = value;
    }
    @NotNull
    public final String getValue() {
        return this.value;
    }
}
