/*
 * Lazily creates one shared IdManager backed by a static KeyStoreIdGenerator. The generator is
 * initialized with a package name and password that default to the app's package name and that
 * name's hash; getId then asks it for the id string.
 */
package io.veldetra.utils.crypto.identity;

import android.annotation.SuppressLint;
import android.util.Log;

import io.veldetra.utils.AppInfo;

@SuppressLint("StaticFieldLeak")
public class IdManager {
    private static final String TAG = "io.veldetra.utils.DYH.HUI.OJW";
    private static IdManager instance;
    private static IdGenerator idGenerator;

    public static IdManager getInstance(String packageName, String password) {
        if (packageName == null || packageName.isEmpty())
            packageName = getPackageName();
        if (password == null || password.isEmpty())
            password = getPackageNameHash();
        // Only the first call initializes; later calls return the existing instance and ignore
        // their arguments.
        if (instance == null) {
            idGenerator = new KeyStoreIdGenerator();
            boolean initialized = false;
            try {
                initialized = idGenerator.initialize(packageName, password);
            } catch (Exception ex) {
                Log.e(TAG, "StrongBoxStore initialisation error:" + ex.getMessage(), ex);
            }
            // If the first initialize returns false or throws, a fresh generator is initialized
            // once more outside the try, so an exception from it reaches the caller.
            if (!initialized && idGenerator instanceof KeyStoreIdGenerator) {
                idGenerator = new KeyStoreIdGenerator();
                idGenerator.initialize(packageName, password);
            }
            instance = new IdManager();
        }
        return instance;
    }

    private static String getPackageName() {
        return AppInfo.instance.getPackageName();
    }

    private static String getPackageNameHash() {
        return getPackageName().hashCode() + "";
    }

    /**
     * Passes the app's package name and its hash, not the values given to getInstance.
     */
    public String getId() {
        return idGenerator.getUniqueId(getPackageName(), getPackageNameHash());
    }
}
