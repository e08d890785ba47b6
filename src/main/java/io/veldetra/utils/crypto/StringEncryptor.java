/*
 * Encrypts and decrypts strings with a password-based cipher. Its algorithm name and password are
 * stored as hex and expanded by hexToString on every call. The key setup uses the device's Android
 * id as the salt, and ciphertext is carried as Base64. On any failure, both directions log the
 * exception and hand back their input unchanged.
 */
package io.veldetra.utils.crypto;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import io.veldetra.utils.AppInfo;
import io.veldetra.utils.log.VeldetraLog;

@SuppressLint({"HardwareIds"})
public class StringEncryptor {
    private static final String TAG = "io.veldetra.utils.DYH.MRR";
    private static final String TRANSFORMATION = "504245576974684d4435416e64444553";
    private static final String KEY = "424548524144";
    private static final String CHARSET = "UTF-8";

    public static String encrypt(String value) {
        try {
            final String transformation = hexToString(TRANSFORMATION);
            // A null value is encrypted as empty input, so encrypt(null) returns the Base64 of an
            // empty-plaintext ciphertext rather than null.
            byte[] input = value == null ? new byte[0] : value.getBytes(CHARSET);
            String key = hexToString(KEY);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(transformation);
            SecretKey secretKey = factory.generateSecret(new PBEKeySpec(key.toCharArray()));
            Cipher cipher = Cipher.getInstance(transformation);
            String secret = Settings.Secure.getString(AppInfo.instance.getAppContext().getContentResolver(), "android_id");
            // The Android id's bytes are the salt and 20 is the iteration count; if the id is
            // null, getBytes throws and the catch returns the input as is.
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(secret.getBytes(CHARSET), 20);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParamSpec);
            byte[] encrypted = cipher.doFinal(input);
            // NO_WRAP keeps the Base64 on one line, which decrypt's DEFAULT decoding reads back.
            return new String(Base64.encode(encrypted, Base64.NO_WRAP), CHARSET);
        } catch (Exception e) {
            VeldetraLog.reportException(TAG, "Warning, could not encrypt the value.  It may be stored in plaintext.  " + e.getMessage(), e);
            // Because the input comes back unchanged, callers cannot tell from the result alone
            // whether encryption happened.
            return value;
        }
    }

    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            final String transformation = hexToString(TRANSFORMATION);
            byte[] input = value == null ? new byte[0] : Base64.decode(value, Base64.DEFAULT);
            String key = hexToString(KEY);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(transformation);
            SecretKey secretKey = factory.generateSecret(new PBEKeySpec(key.toCharArray()));
            Cipher cipher = Cipher.getInstance(transformation);
            String secret = Settings.Secure.getString(AppInfo.instance.getAppContext().getContentResolver(), "android_id");
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(secret.getBytes(CHARSET), 20);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParamSpec);
            // Text that is corrupted or was made with another salt makes doFinal throw, and the
            // caller gets the Base64 text back as is.
            byte[] decrypted = cipher.doFinal(input);
            return new String(decrypted, CHARSET);
        } catch (Exception e) {
            VeldetraLog.reportException(TAG, "Warning, could not decrypt the value.  It may be stored in plaintext.  " + e.getMessage(), e);
            return value;
        }
    }

    // Turns each pair of hex digits into one char, e.g. "414243" gives "ABC". An odd length makes
    // substring throw StringIndexOutOfBoundsException, and a non-hex pair makes parseInt throw
    // NumberFormatException.
    static String hexToString(String hex){
        StringBuilder sb = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length(); i+=2 ){

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }
        return sb.toString();
    }
}
