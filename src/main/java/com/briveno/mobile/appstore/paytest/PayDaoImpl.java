/*
 * Sends the given parameters as a form-encoded POST to the store's payment order endpoint and
 * returns the reply body as UTF-8 text. The call blocks until the reply arrives or a timeout hits,
 * so it belongs off the Android main thread. An I/O error and a status other than 200 both yield
 * an empty string.
 */
package com.briveno.mobile.appstore.paytest;

import android.content.Context;
import android.util.Log;

import com.briveno.mobile.appstore.variable.ConstantValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PayDaoImpl implements PayDao {

	public static final String TAG = PayDaoImpl.class.getSimpleName();

	/** 商店的支付宝订单接口 */
	public static final String ALIPAY_ORDER_URL = "http://shop.example/?r=payment/alipayorder";

	/**
	 * Twenty seconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 20 * 1000;

	private Context mContext;

	public PayDaoImpl(Context context) {
		mContext = context;
	}

	/**
	 * POSTs the parameters (without their leading "&") and answers the body, or "" when the
	 * request fails.
	 */
	@Override
	public String getAliPayStatus(String queryParams) {
		String vBody = queryParams == null ? "" : queryParams;
		// The interface takes parameters that start with "&", but the form body must not, so
		// "&a=1&b=2" is sent as "a=1&b=2".
		if (vBody.startsWith("&"))
			vBody = vBody.substring(1);
		HttpURLConnection vConn = null;
		try {
			vConn = (HttpURLConnection) new URL(ALIPAY_ORDER_URL).openConnection();
			vConn.setConnectTimeout(TIMEOUT);
			vConn.setReadTimeout(TIMEOUT);
			vConn.setRequestMethod("POST");
			vConn.setDoOutput(true);
			vConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			// ConstantValues.usrAgent is filled by GeneralUtil.getUserAgent, and no User-Agent is
			// added before that has run.
			if (ConstantValues.usrAgent != null)
				vConn.setRequestProperty("User-Agent", ConstantValues.usrAgent);
			OutputStream vOut = vConn.getOutputStream();
			vOut.write(vBody.getBytes("utf-8"));
			vOut.close();

			int vCode = vConn.getResponseCode();
			if (vCode != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "getAliPayStatus: HTTP " + vCode);
				return "";
			}
			InputStream vIn = vConn.getInputStream();
			ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
			byte[] vChunk = new byte[4096];
			int vLen;
			while ((vLen = vIn.read(vChunk)) != -1)
				vBuf.write(vChunk, 0, vLen);
			vIn.close();
			return vBuf.toString("utf-8");
		} catch (IOException e) {
			Log.e(TAG, "getAliPayStatus", e);
			return "";
		} finally {
			// Disconnect runs on every path, including the early returns.
			if (vConn != null)
				vConn.disconnect();
		}
	}
}
