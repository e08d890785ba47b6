package com.huawei.hms.framework.common;

import android.util.Log;

/**
 * Stand-in for the logger of Huawei's HMS framework, which no registry serves: the two calls the
 * install referrer fetcher makes, written to android.util.Log. On the class path, not in the SDK's jar.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
