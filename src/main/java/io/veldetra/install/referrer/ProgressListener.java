package io.veldetra.install.referrer;

import org.jetbrains.annotations.Nullable;

public interface ProgressListener {
    /**
     * The progress and total counts come from the provider; the provider may be null.
     */
    void onProgress(@Nullable String provider, long progress, long total);

}
