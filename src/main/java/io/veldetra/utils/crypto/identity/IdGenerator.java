/*
 * Contract for preparing key material under a package name and password, then deriving an id
 * string.
 */
package io.veldetra.utils.crypto.identity;

import org.jetbrains.annotations.NotNull;

public interface IdGenerator {
    boolean initialize(@NotNull String packageName, @NotNull String password);

    @NotNull
    String getUniqueId(@NotNull String packageName, @NotNull String password);
}
