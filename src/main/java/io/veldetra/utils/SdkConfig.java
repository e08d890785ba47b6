package io.veldetra.utils;

import org.jetbrains.annotations.NotNull;

public final class SdkConfig {
    @NotNull
    public final static String sdkVersion = "0.14.5";

    private final static boolean isProduction = true;

    public final static SdkConfig instance = new SdkConfig();

    private SdkConfig() {

    }

    /**
     * Always true, since the field is a compile-time constant.
     */
    public final boolean isProductionMode() {
        return this.isProduction;
    }
}
