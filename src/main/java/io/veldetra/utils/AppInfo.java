/*
 * Process-wide holder of the Context through which the SDK reads the app's package name, version,
 * installer and signing certificate. setAppContext has to run before any other getter, since each
 * one dereferences appContext directly. Package lookups go through packageInfo, with the flags
 * each caller needs.
 */
package io.veldetra.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Holds the application context that Veldetra.setContext gives, and what the SDK reads of the app
 * through it.
 */
@SuppressLint("StaticFieldLeak")
public final class AppInfo {
    /**
     * The single instance; the private constructor allows no other.
     */
    public final static AppInfo instance = new AppInfo();

    private Context appContext;

    private AppInfo() {
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the stored context's application context, which is a different object when an
     * Activity was stored.
     */
    public Context getApplicationContext() {
        return appContext.getApplicationContext();
    }

    public String getPackageName() {
        return appContext.getPackageName();
    }

    /**
     * "" when the package manager can't find this package.
     */
    public String getVersionName() {
        try {
            return packageInfo(0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getInstallerPackageName() {
        // The package manager returns null when no installer is recorded for the app.
        return appContext.getPackageManager().getInstallerPackageName(getPackageName());
    }

    // SHA-256 of the app's first signing certificate, as hex; "" when the app has none.
    @SuppressWarnings("deprecation")
    public String getSignatureHash() {
        try {
            // GET_SIGNATURES asks for the package's signing certificates; only the first one is
            // hashed.
            Signature[] signatures = packageInfo(PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0)
                return "";
            // A 32-byte digest, which toHexString turns into 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            return ByteStringUtils.INSTANCE.toHexString(digest);
        } catch (Exception e) {
            return "";
        }
    }

    private PackageInfo packageInfo(int flags) throws PackageManager.NameNotFoundException {
        return appContext.getPackageManager().getPackageInfo(getPackageName(), flags);
    }
}
