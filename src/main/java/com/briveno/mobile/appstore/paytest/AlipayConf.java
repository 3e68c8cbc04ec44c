/*
 * Gives the payment code the same three key strings as Keys, assigned once when this class loads.
 */
package com.briveno.mobile.appstore.paytest;

import com.briveno.mobile.appstore.encryption.Keys;

/**
 * 支付宝密钥：与 encryption.Keys 相同。
 */
public final class AlipayConf {
	public static String publicKey_Rsa = Keys.publicKey_Rsa;
	public static String privateKey_Rsa = Keys.privateKey_Rsa;
	public static String privateKey_Dsa = Keys.privateKey_Dsa;
}
