/*
 * Computes MD5 digests of text as lower-case hex, and builds the content-plus-key signature on top
 * of getMD5. A failure of the digest or of the encoding is printed and gives an empty string, so
 * callers receive "" instead of an exception.
 */
package com.briveno.mobile.appstore.encryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要。Digests are returned as 32 lower-case hex characters; text is hashed as UTF-8.
 */
public class Md5 {

    private static final String TAG = Md5.class.getSimpleName();

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 计算字符串的MD5值
     *
     * @param pContent 待计算的字符串，null按空串处理
     * @return 32位小写十六进制串
     */
    public static String getMD5(String pContent) {
        if (pContent == null) {
            pContent = "";
        }
        try {
            MessageDigest vDigest = MessageDigest.getInstance(Keys.TYPE_MD5);
            byte[] vHash = vDigest.digest(pContent.getBytes("utf-8"));
            return toHex(vHash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * MD5签名：待签名内容直接拼接密钥后取MD5
     *
     * @param content 待签名订单信息
     * @param key 密钥
     * @return 签名（32位小写十六进制）
     */
    public static String sign(String content, String key) {
        // Null parts are treated as empty, so sign(null, key) equals getMD5(key).
        return getMD5((content == null ? "" : content) + (key == null ? "" : key));
    }

    private static String toHex(byte[] pBytes) {
        char[] vOut = new char[pBytes.length * 2];
        for (int i = 0; i < pBytes.length; i++) {
            // The high nibble comes first. Masking with 0x0f discards the sign extension of
            // negative bytes: byte 0xAB (-85) gives 'a' and then 'b'.
            vOut[i * 2] = HEX_DIGITS[(pBytes[i] >> 4) & 0x0f];
            vOut[i * 2 + 1] = HEX_DIGITS[pBytes[i] & 0x0f];
        }
        return new String(vOut);
    }
}
