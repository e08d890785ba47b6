/*
 * Derives a device-specific UUID from an RSA key pair kept in the Android keystore. initialize
 * sets the alias and password, then generates a pair unless a private key with a certificate
 * already exists under that alias. getUniqueId hashes a device id into the UUID's high half and
 * the build signature into its low half. On Lollipop and newer that device id is the stored
 * private key's string form; on older releases it comes from hardware identifiers. The key must
 * therefore stay under the same alias for the id to stay the same.
 */
package io.veldetra.utils.crypto.identity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import io.veldetra.utils.device.DeviceInfo;
import io.veldetra.utils.AppInfo;

public class KeyStoreIdGenerator implements IdGenerator {
    private static final String TAG = "io.veldetra.utils.DYH.HUI.NZV";
    /**
     * initialize overwrites both fields, so key lookups and generation use the caller's package
     * name as the alias.
     */
    private String keyAlias = "QQ!#99@HoSh@Sm(:";
    private String keyPassword = "<KEYSTORE_PASSWORD>";

    /**
     * Picks a spec by API level, generates the pair into the Android keystore under keyAlias, then
     * only logs whether the key sits in secure hardware; nothing is returned, and listed
     * generation errors are swallowed after the alias is deleted.
     */
    private void generateKeyPair() {
        final KeyStore keyStore = getKeyStore();
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // Validity runs ten years from now; only the pre-M spec uses these dates.
        end.add(Calendar.YEAR, 10);

        AlgorithmParameterSpec spec = null;
        // Above JELLY_BEAN_MR2 and below M the older KeyPairGeneratorSpec is used; on
        // JELLY_BEAN_MR2 and below spec stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                spec = new KeyPairGeneratorSpec.Builder(AppInfo.instance.getAppContext())
                        .setAlias(keyAlias)
                        .setSubject(new X500Principal("CN=" + keyAlias))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
            }
        } else {
            // From M on, the key may only decrypt, with SHA-256 or SHA-512 digests and PKCS#1
            // padding.
            spec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();
        }
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(spec);
            kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            // On a listed generation error any partial entry under the alias is removed, and a
            // failure of that removal is ignored.
            try {
                keyStore.deleteEntry(keyAlias);
            } catch (Exception eq) {
            }
        }

        // The hardware-backing result is only logged and does not affect what initialize returns.
        boolean hardwareBackedKeystore = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    hardwareBackedKeystore = KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA);
                }
            } else {
                // On M and newer this reads back the key just generated so KeyInfo can report
                // whether it lives inside secure hardware.
                PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, keyPassword.toCharArray());
                KeyChain.isKeyAlgorithmSupported(KeyProperties.KEY_ALGORITHM_RSA);
                KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
                hardwareBackedKeystore = keyInfo.isInsideSecureHardware();
            }
            Log.d(TAG, "Hardware-Backed Keystore Supported: " + hardwareBackedKeystore);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | InvalidKeySpecException | NoSuchProviderException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the Android keystore without loading it, or null if the instance cannot be obtained.
     */
    private KeyStore getKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyStore;
    }

    /**
     * Feeds the UUID's high 64 bits; a device id of "abc" gives "abc".hashCode() = 96354.
     */
    private int getDeviceHash() {
        String id = getDeviceId();
        return (id + "").hashCode();
    }

    private String getDeviceId() {
        // With no bytes (a keystore error) the id is null, which getDeviceHash hashes as "null".
        byte[] idBytes = getDeviceIdBytes();
        return idBytes == null ? null : new String(idBytes);
    }

    @SuppressLint("HardwareIds")
    private byte[] getDeviceIdBytes() {
        // The id is built from the private key object's toString(), so it follows whichever key is
        // stored under the alias; a missing key gives "null".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The AndroidKeyStore must be loaded before getKey can answer.
                keyStore.load(null);
                PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, keyPassword.toCharArray());
                return (key + "").getBytes();
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableEntryException e) {
                // On error the alias's entry is deleted, so a later initialize finds no key and
                // generates a new pair, which changes the id.
                if (keyStore != null) {
                    try {
                        keyStore.deleteEntry(keyAlias);
                    } catch (Exception eq) {
                        eq.printStackTrace();
                    }
                }
            }
            return null;
        } else {
            // Prefer the serial number, then the Android id, then the Wi-Fi MAC address
            String deviceId;
            try {
                // A serial lookup that throws counts as the text "null", so it falls through to
                // the Android id.
                deviceId = DeviceInfo.INSTANCE.getSerialNumber();
            } catch (Exception e) {
                deviceId = "null";
            }
            if (deviceId.equals("null") || deviceId.equals("")) {
                deviceId = Settings.Secure.getString(AppInfo.instance.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            if (deviceId == null || deviceId.equals("null") || deviceId.equals("")) {
                WifiManager wifiManager = (WifiManager) AppInfo.instance.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                deviceId = wifiManager.getConnectionInfo().getMacAddress();
            }
            return deviceId.getBytes();
        }
    }

    /**
     * Feeds the UUID's low 64 bits from the hash of the build signature string.
     */
    private int getSdkHash() {
        return DeviceInfo.INSTANCE.getBuildSignature().hashCode();
    }

    @Override
    public boolean initialize(@NonNull String packageName, @NonNull String password) {
        // Every later keystore call in this class uses these two values as alias and password.
        keyAlias = packageName;
        keyPassword = password;

        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // A private key whose certificate holds a public key means a usable pair is already
            // stored, so nothing is generated.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            if (privateKey != null) {
                if (keyStore.getCertificate(keyAlias) != null) {
                    PublicKey publicKey = keyStore.getCertificate(keyAlias).getPublicKey();
                    if (publicKey != null) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any keystore error here returns false without generating; IdManager then retries
            // with a fresh generator.
            return false;
        }

        // Reached when no complete pair exists; true is returned even if generation failed, since
        // generateKeyPair reports nothing back.
        generateKeyPair();
        return true;
    }

    @Override
    public String getUniqueId(@NonNull String packageName, @NonNull String password) {
        // Both arguments are ignored; the id depends only on the stored key (or device identifiers
        // before Lollipop) and the build signature.
        int idHash = getDeviceHash();
        int sdkHash = getSdkHash();
        // Each int is sign-extended to a long: idHash 5 and sdkHash 7 give
        // "00000000-0000-0005-0000-000000000007", while a negative hash fills the upper digits of
        // its half with f.
        return new UUID(idHash, sdkHash).toString();
    }
}
