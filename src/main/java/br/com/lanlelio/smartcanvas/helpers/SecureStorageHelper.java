/*
 * Stores strings in a private shared preferences file. putString encrypts each value and getString
 * decrypts it, both with one AES key fixed in the constructor. putString writes Base64 of a fresh
 * IV followed by the cipher text, and getString splits that layout back apart. contains, remove
 * and clear work on the raw entries without decrypting them.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String store kept in the named shared preferences, each value encrypted with AES (key derived
 * from the given secret with SHA-256, random IV stored before the cipher text, Base64 encoded).
 */
public class SecureStorageHelper {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The AES block size. getString reads the IV from the first 16 bytes, so both methods depend
     * on this same length.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec key;

    public SecureStorageHelper(Context context, String preferenceName, String secureKey) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(UTF8));
            // Keeping the first 16 digest bytes gives an AES-128 key. The same secret always gives
            // the same key, so a value reads back only with the secret it was written with.
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean contains(String name) {
        return preferences.contains(name);
    }

    public void putString(String name, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV for each write makes equal values store as different strings.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // copyOf zero-pads the IV to the full length and the cipher text then fills the tail;
            // for example, 5 value bytes pad to 16, giving 32 stored bytes.
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            // commit writes synchronously, so the value is saved when putString returns.
            preferences.edit().putString(name, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the name is absent or its value cannot be decrypted with this key.
     */
    public String getString(String name) {
        String stored = preferences.getString(name, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    public void remove(String name) {
        preferences.edit().remove(name).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
