/*
 * Symmetric encryption for values kept on the device, with the key and the IV both derived from a
 * fixed seed. init must run first: it hashes the seed with SHA-256 and cuts the key and the IV out
 * of the digest. encrypt and decrypt each build a fresh CBC cipher, and the Base64 variants wrap
 * them for UTF-8 strings.
 */
package net.garroria.im.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the SDK keeps on the device (the login ticket, user data) with a key of the SDK's
 * own. init chooses the algorithm: ALGORITHM_DES (0) or ALGORITHM_AES (1).
 */
public class CryptoUtils {
    public static final int ALGORITHM_DES = 0;
    public static final int ALGORITHM_AES = 1;
    private static final String SEED = "net.garroria.im.local-store";

    private String transformation;
    private SecretKeySpec key;
    private IvParameterSpec iv;

    public void init(int algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes("UTF-8"));
            String name = algorithm == ALGORITHM_DES ? "DES" : "AES";
            // Any value other than ALGORITHM_DES selects AES. Sizes follow the block size: DES
            // takes bytes 0 to 7 of the 32-byte digest as the key and bytes 16 to 23 as the IV,
            // and AES takes bytes 0 to 15 as the key and bytes 16 to 31 as the IV.
            int size = algorithm == ALGORITHM_DES ? 8 : 16;
            transformation = name + "/CBC/PKCS5Padding";
            key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, size), name);
            iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 16 + size));
        } catch (Exception e) {
            // Turns checked failures, such as a missing algorithm or charset, into an unchecked
            // one.
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] plain) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
    }

    public byte[] decrypt(byte[] encrypted) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
    }

    public String encryptBase64String(String plain) throws Exception {
        return Base64.encodeToString(encrypt(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decryptBase64String(String encrypted) throws Exception {
        return new String(decrypt(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
    }

    private Cipher cipher(int mode) throws Exception {
        if (key == null) {
            throw new IllegalStateException("CryptoUtils.init was not called");
        }
        // A new Cipher is made on each call, so no cipher state is shared between calls.
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key, iv);
        return cipher;
    }
}
