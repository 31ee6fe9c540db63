package com.ralnora.lockmeout.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's preference file, whose values are all stored encrypted: each is the Base64 text of a
 * 12-byte IV followed by the AES-GCM ciphertext of the value's string form. The AES key is made on
 * first use and kept in a private preference file of its own. Both files are in device-protected
 * storage, which can be read after a boot before the first unlock (StartReceiver moves the
 * preference file there from where older versions kept it). PreferencesProvider is its one user
 * for reads and writes, so other processes reach it through the provider.
 */
public class EncryptedPreferences {
    private static final String PREFS_FILE = "com.ralnora.lockmeout_preferences";
    private static final String KEY_FILE = "LockMeOut.EncryptedPreferences.Key";
    private static final String KEY_NAME = "aesKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final Context context;
    private final SharedPreferences prefs;

    public EncryptedPreferences(Context context) {
        this.context = context;
        this.prefs = context.createDeviceProtectedStorageContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    private static synchronized SecretKey getKey(Context context) throws GeneralSecurityException {
        SharedPreferences keyPrefs = context.createDeviceProtectedStorageContext().getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
        String encodedKey = keyPrefs.getString(KEY_NAME, null);
        if (encodedKey == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            encodedKey = Base64.encodeToString(keyGenerator.generateKey().getEncoded(), Base64.NO_WRAP);
            keyPrefs.edit().putString(KEY_NAME, encodedKey).commit();
        }
        return new SecretKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP), "AES");
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Returns null when the text does not decrypt. With withAndroidId the device's ANDROID_ID is
     * the ciphertext's associated data, so only text sealed bound to it decrypts; encrypt() binds
     * none.
     */
    public String decrypt(String cipherText, boolean withAndroidId) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            if (withAndroidId) {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                cipher.updateAAD(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
            }
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The decrypted value stored under key, or "" when the key is absent.
     */
    public String decrypt(String key) {
        String stored = prefs.getString(key, null);
        return stored == null ? "" : decrypt(stored, false);
    }

    /**
     * The stored (encrypted) values by key.
     */
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return prefs.contains(key) ? decrypt(key) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        return prefs.contains(key) ? Long.parseLong(decrypt(key)) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return prefs.contains(key) ? Integer.parseInt(decrypt(key)) : defaultValue;
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.contains(key) ? Float.parseFloat(decrypt(key)) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.contains(key) ? Boolean.parseBoolean(decrypt(key)) : defaultValue;
    }

    public EncryptedPreferencesEditor edit() {
        return new EncryptedPreferencesEditor(prefs.edit());
    }

    public class EncryptedPreferencesEditor {
        private final SharedPreferences.Editor editor;

        private EncryptedPreferencesEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * Stores text that encrypt() already made, as it is.
         */
        public EncryptedPreferencesEditor putEncryptedString(String key, String cipherText) {
            editor.putString(key, cipherText);
            return this;
        }

        public EncryptedPreferencesEditor putString(String key, String value) {
            editor.putString(key, encrypt(value));
            return this;
        }

        public EncryptedPreferencesEditor putLong(String key, long value) {
            return putString(key, String.valueOf(value));
        }

        public EncryptedPreferencesEditor putInt(String key, int value) {
            return putString(key, String.valueOf(value));
        }

        public EncryptedPreferencesEditor putFloat(String key, float value) {
            return putString(key, String.valueOf(value));
        }

        public EncryptedPreferencesEditor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        public EncryptedPreferencesEditor remove(String key) {
            editor.remove(key);
            return this;
        }

        public EncryptedPreferencesEditor clear() {
            editor.clear();
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }
    }
}
