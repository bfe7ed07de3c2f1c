package com.selsaren.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the SHA-256 of the app secret as key and the given 16 characters as
 * IV; cipher text travels as Base64.
 */
public final class AESCrypt {

    public static String encode(String secret, String text, String iv) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain text, or null when the data can't be decrypted with this secret
     */
    public static String decode(String secret, String base64, String iv) {
        try {
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, secret, iv).doFinal(Base64.decode(base64, Base64.DEFAULT));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.e("Error in AESCrypt.decode", e);
            return null;
        }
    }

    private static Cipher cipher(int mode, String secret, String iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
