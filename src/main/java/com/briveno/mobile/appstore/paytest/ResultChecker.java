package com.briveno.mobile.appstore.paytest;

import android.util.Log;

import com.briveno.mobile.appstore.encryption.Keys;

/**
 * 验证安全支付返回结果的签名。
 * The result string is "resultStatus=...;memo=...;result=..."; the result part holds the signed
 * content followed by "&sign_type=..." and "&sign=...".
 */
public class ResultChecker {

	public static final String TAG = ResultChecker.class.getSimpleName();

	private String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	/**
	 * @return true when the result part carries a sign that the public RSA key verifies.
	 */
	public boolean checkSign() {
		if (mContent == null)
			return false;
		int vStart = mContent.indexOf("result=");
		if (vStart < 0)
			return false;
		String vResult = mContent.substring(vStart + "result=".length());
		if (vResult.startsWith("{") && vResult.endsWith("}"))
			vResult = vResult.substring(1, vResult.length() - 1);

		int vSignAt = vResult.indexOf("&sign=");
		if (vSignAt < 0) {
			Log.d(TAG, "checkSign: no sign in the result");
			return false;
		}
		// The signed content is what comes before the sign and its type, in either order.
		int vSignTypeAt = vResult.indexOf("&sign_type=");
		int vContentEnd = vSignTypeAt >= 0 ? Math.min(vSignTypeAt, vSignAt) : vSignAt;
		String vSignedContent = vResult.substring(0, vContentEnd);
		String vSign = vResult.substring(vSignAt + "&sign=".length());
		int vEnd = vSign.indexOf('&');
		if (vEnd >= 0)
			vSign = vSign.substring(0, vEnd);
		vSign = unquote(vSign);
		boolean vChecked = PaymentActivity.doCheck(vSignedContent, vSign, Keys.publicKey_Rsa);
		Log.d(TAG, "checkSign: " + vChecked);
		return vChecked;
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			return value.substring(1, value.length() - 1);
		return value;
	}
}
