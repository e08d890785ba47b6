package standin;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install referrer service, a part of the device: the binder that the
 * Install Referrer client binds to, answering for the app it was installed for with its referrer
 * and the two timestamps (in seconds), and with nothing for any other package.
 */
public final class ReferrerService extends IGetInstallReferrerService.Stub {
    private final String packageName;
    private final String referrer;
    private final long clickSeconds;
    private final long installBeginSeconds;

    public ReferrerService(String packageName, String referrer, long clickSeconds, long installBeginSeconds) {
        this.packageName = packageName;
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installBeginSeconds = installBeginSeconds;
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        if (packageName.equals(request.getString("package_name"))) {
            details.putString("install_referrer", referrer);
            details.putLong("referrer_click_timestamp_seconds", clickSeconds);
            details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        }
        return details;
    }
}
