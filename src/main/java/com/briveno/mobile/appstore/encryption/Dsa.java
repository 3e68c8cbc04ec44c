/*
 * Signs text with a DSA private key and checks DSA signatures with a public key, passing keys and
 * signatures as Base64 text. Each call builds its own KeyFactory and Signature, so the two static
 * methods share no state.
 */
package com.briveno.mobile.appstore.encryption;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class Dsa {

	/**
	 * 默认算法
	 */
	private static final String ALGORITHM = Keys.TYPE_DSA;

	/**
	 * 签名方法
	 * 
	 * @param content
	 * @param privateKey
	 * @return
	 */
	public static String sign(String content, String privateKey) {
		// The content is always encoded as UTF-8, so doCheck needs a charset that gives the same
		// bytes, such as "utf-8", to verify this signature.
		String charset = "utf-8";

		try {
			// The decoded private key must be PKCS#8 bytes, while doCheck expects X.509 bytes for
			// the public key.
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64.decode(privateKey));
			KeyFactory keyf = KeyFactory.getInstance(ALGORITHM);
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(priKey);
			signature.update(content.getBytes(charset));
			byte[] signed = signature.sign();
			return Base64.encode(signed);
		} catch (Exception e) {
			// Any failure, such as a bad key or null content, is printed and sign then returns
			// null instead of throwing.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 签名结果校验
	 * 
	 * @param content
	 * @param sign
	 * @param publicKey
	 * @param charset
	 * @return
	 */
	public static boolean doCheck(String content, String sign,
			String publicKey, String charset) {

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
			byte[] encodedKey = Base64.decode(publicKey);
			PublicKey pubKey = keyFactory
					.generatePublic(new X509EncodedKeySpec(encodedKey));
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(pubKey);
			signature.update(content.getBytes(charset));
			boolean bverify = signature.verify(Base64.decode(sign));
			return bverify;
		} catch (Exception e) {
			// A malformed key and a wrong signature both end in false, so callers cannot tell them
			// apart.
			e.printStackTrace();
		}

		return false;
	}

}
