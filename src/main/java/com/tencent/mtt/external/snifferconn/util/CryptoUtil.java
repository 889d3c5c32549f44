/*
 * Encrypts and decrypts UTF-8 text with AES, deriving the key from the key text on each call.
 * encrypt and decrypt use the same derivation, so two sides that share the key text can read each
 * other.
 */
package com.tencent.mtt.external.snifferconn.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 128-bit key made from the MD5 of the key text; the cipher text is Base64 on one
 * line.
 */
public class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        return BytesCodec.encodeBytes(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(UTF8)));
    }

    public static String decrypt(String text, String key) throws GeneralSecurityException {
        byte[] data = BytesCodec.decodeBytes(text);
        if (data == null) {
            // Bad Base64 becomes the same exception type as a wrong key or bad padding, so callers
            // catch only one kind.
            throw new GeneralSecurityException("not Base64");
        }
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), UTF8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        // MD5 yields 16 bytes for any key text, which makes an AES-128 key.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }
}
