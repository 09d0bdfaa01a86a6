/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding, carrying the ciphertext as
 * Base64 without line breaks. The key is the first 16 bytes of the SHA-256 digest of the key text,
 * so any key text gives a 128-bit key. Both directions return null on null text or any failure, a
 * null key included, instead of throwing.
 */
package com.quavivio.app.framework.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts saved passwords with AES under a key derived from the given key text.
 */
public class CryptoUtils2 {

    public String encrypt(String key, String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret(key));
            // The UTF-8 bytes are padded to whole 16-byte blocks: 5 bytes become one block, which
            // is 24 Base64 characters.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns null when the text was not encrypted under this key. */
    public String decrypt(String key, String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret(key));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec secret(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        // Offset 0 and length 16 take the first half of the 32-byte digest.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
