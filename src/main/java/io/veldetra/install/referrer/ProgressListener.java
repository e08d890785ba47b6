package io.veldetra.install.referrer;

import org.jetbrains.annotations.Nullable;

public interface ProgressListener {
    /**
     * The install referrer that was read, which may be null, with its click and install-begin
     * timestamps.
     */
    void onProgress(@Nullable String installReferrer, long clickTimestamp, long installBeginTimestamp);

}
