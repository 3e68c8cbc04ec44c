/*
 * Produces a Base64 SHA1WithRSA signature of UTF-8 text, using a private key given as
 * Base64-encoded PKCS#8 bytes. Every failure, from a malformed key to null content, is printed and
 * gives null.
 */
package com.briveno.mobile.appstore.encryption;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs with RSA (SHA1WithRSA). Keys and signatures travel as Base64 strings, as in Dsa.
 */
public class Rsa {

    private static final String TAG = Rsa.class.getSimpleName();

    /**
     * 默认算法
     */
    private static final String ALGORITHM = Keys.TYPE_RSA;

    /**
     * 签名算法
     */
    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    /**
     * 签名方法
     *
     * @param content 待签名内容，按UTF-8编码
     * @param privateKey PKCS#8格式私钥的Base64串
     * @return Base64签名，失败返回null
     */
    public static String sign(String content, String privateKey) {
        String charset = "utf-8";

        try {
            // The key is decoded by the package's Base64, which tolerates line breaks in the key
            // text.
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
                    Base64.decode(privateKey));
            KeyFactory keyf = KeyFactory.getInstance(ALGORITHM);
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            // initSign, update and sign must run in this order on the same Signature instance.
            signature.initSign(priKey);
            signature.update(content.getBytes(charset));
            byte[] signed = signature.sign();
            return Base64.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
