/*
 * Encrypts a string with AES-CBC under the 16-byte MD5 digest of the key string. A fresh random
 * 16-byte IV is prefixed, so the output bytes are the IV followed by the ciphertext, encoded as
 * URL-safe Base64 without line breaks. Any failure is rethrown as IllegalStateException.
 */
package com.lanmenix.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数加密：AES/CBC/PKCS5Padding，密钥为密钥串的 MD5（128 位），随机 IV 置于密文前，
 * 整体以 URL 安全的 Base64 输出。
 */
public final class AesUtil {
    private AesUtil() {
    }

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte plaintext pads to one 16-byte block, so out is 32 bytes and
            // encodes to 44 Base64 characters, padding included.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
