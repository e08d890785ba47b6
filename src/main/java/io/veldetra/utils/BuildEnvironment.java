/*
 * Holds build-time constants: the SDK version string and a production flag that isProductionMode
 * reports. The only instance is BuildEnvironment.instance.
 */
package io.veldetra.utils;

import org.jetbrains.annotations.NotNull;

public final class BuildEnvironment {
    @NotNull
    public final static String sdkVersion = "0.14.5";

    private final static boolean isProduction = true;

    public final static BuildEnvironment instance = new BuildEnvironment();

    private BuildEnvironment() {

    }

    /**
     * Always true, since the field is a compile-time constant.
     */
    public final boolean isProductionMode() {
        return this.isProduction;
    }
}
