/*
 * Reads the Google Play services advertising id through reflection. invokeAdvertisingInfo calls
 * AdvertisingIdClient.getAdvertisingIdInfo with the app context, and getAdvertisingId calls getId
 * on the object it returns.
 */
package io.veldetra.thread.adid;

import android.content.Context;

import org.jetbrains.annotations.Nullable;

import io.veldetra.reset.Reflection;
import io.veldetra.utils.AppInfo;

public final class AdvertisingIdHelper {
    public final static AdvertisingIdHelper instance = new AdvertisingIdHelper();

    private AdvertisingIdHelper() {
    }

    @Nullable
    public final String getAdvertisingId() {
        try {
            Object advertisingInfo = invokeAdvertisingInfo();
            return ((String) Reflection.INSTANCE.invokeInstance(advertisingInfo, "getId", null));
        } catch (Throwable e) {
            return null;
        }
    }

    private final Object invokeAdvertisingInfo() throws Exception {
        Class[] parameterTypes = {Context.class};
        Object[] arguments = {AppInfo.instance.getAppContext()};
        return Reflection.INSTANCE.invokeStatic("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", parameterTypes, arguments);
    }
}
