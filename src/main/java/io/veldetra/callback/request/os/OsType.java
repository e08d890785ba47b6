/*
 * The platform's name as one lowercase value; getValue returns that text, which the @NotNull field
 * never leaves null.
 */
package io.veldetra.callback.request.os;

import org.jetbrains.annotations.NotNull;

/**
 * The platform the SDK runs on, sent as osName, osType and the default sdkType.
 */
public enum OsType {
    ANDROID("android");

    @NotNull
    private final String value;

    OsType(String value) {
        this.value = value;
    }
    @NotNull
    public final String getValue() {
        return this.value;
    }
}
