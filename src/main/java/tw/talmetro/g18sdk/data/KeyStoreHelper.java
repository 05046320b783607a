/*
 * Loads, or on first use generates and stores, a 256-bit AES key kept Base64-encoded in
 * SharedPreferencesHelper, then uses it for AES-GCM. encrypt puts a fresh random 12-byte IV in
 * front of the ciphertext and tag, then Base64-encodes the whole. decrypt takes the IV back from
 * the first 12 bytes and verifies the 128-bit tag. Any crypto failure, including a changed value,
 * surfaces as IllegalStateException.
 */
package tw.talmetro.g18sdk.data;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values that Memorizer keeps, with AES-GCM under a key made on first use and kept
 * through SharedPreferencesHelper.
 */
public class KeyStoreHelper {
    private static final String KEY_NAME = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    private final SecretKey key;

    public KeyStoreHelper(Context context, SharedPreferencesHelper preferencesHelper) {
        // The class lock makes get-or-create atomic across instances in this process, so two
        // helpers made at once cannot each generate and store a different key.
        synchronized (KeyStoreHelper.class) {
            String encodedKey = preferencesHelper.getString(KEY_NAME);
            if (encodedKey == null) {
                try {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    encodedKey = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                // Stored before first use, so later instances load the same key and can decrypt
                // what this one encrypts.
                preferencesHelper.putString(KEY_NAME, encodedKey);
            }
            key = new SecretKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP), "AES");
        }
    }

    /**
     * Base64 of a fresh IV followed by the ciphertext.
     */
    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV for every call, because GCM must not reuse an IV with the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Layout is the 12 IV bytes, then the ciphertext and its 16-byte tag: "abc" gives
            // 12+3+16 = 31 bytes, or 44 Base64 characters.
            return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String encryptedText) {
        try {
            byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // doFinal checks the tag before returning any text, so a single changed byte throws
            // AEADBadTagException, wrapped as IllegalStateException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
