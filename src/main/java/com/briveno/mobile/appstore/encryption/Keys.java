/*
 * Holds shared algorithm names and key strings, and Dsa takes TYPE_DSA as its algorithm.
 */
package com.briveno.mobile.appstore.encryption;

public final class Keys {

	public static final String TYPE_MD5 = "MD5";

	public static final String TYPE_RSA = "RSA";

	public static final String TYPE_DSA = "DSA";

	/**
	 * The key fields are static but not final, so any code can reassign them at runtime.
	 */
	public static String publicKey_Rsa = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCtrlc5hB0JSf+7QR45gTrcutMSlPolQoRK0bujtsgGVPLav1dwhdkzOo29x562nGzOLvu6wAw7h/LPJ4CT3XaXsuEAdFGT/GRjl0Csqh6+SoEuBV7WmA/dSq6x8H5UsZCJiHoZchDW6+m02Bo4ISXwlSj9gDVYgDpT6fdbYAnDGQIDAQAB";

	public static String privateKey_Rsa = "YOUR_RSA_PRIVATE_KEY";

	public static String privateKey_Dsa = "YOUR_DSA_PRIVATE_KEY";
	
}
