/*
 * Three size classes, each carrying the lowercase text sent for it; getValue returns that text,
 * set only from these literals.
 */
package io.veldetra.push.model.device;

import org.jetbrains.annotations.NotNull;

/**
 * The device's size class, from its screen diagonal.
 */
public enum DeviceType {
    MOBILE("mobile"),
    PHABLET("phablet"),
    TABLET("tablet");

    @NotNull
    private final String value;

    DeviceType(String value) {
        this.value = value;
    }
    @NotNull
    public final String getValue() {
        return this.value;
    }
}
