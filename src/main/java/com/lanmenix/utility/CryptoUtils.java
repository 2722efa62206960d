/*
 * Two static string helpers, each rethrowing any failure as IllegalStateException: 3DES encryption
 * to Base64, and a hex MD5 digest.
 */
package com.lanmenix.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    private CryptoUtils() {
    }

    //3DES（DESede/ECB/PKCS5Padding）加密，密钥取 key 的前 24 字节（不足补 0），输出 Base64
    public static String encryptDes3(String plain, String key) {
        try {
            byte[] keyBytes = new byte[24];
            byte[] raw = key.getBytes(StandardCharsets.UTF_8);
            // The key is measured in UTF-8 bytes, not chars. A 30-byte key uses only bytes 0 to
            // 23, and multibyte characters use up the 24 faster.
            System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, 24));
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    //小写十六进制 MD5
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and formatting with %02x keeps leading zeros, so the result is
                // always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
