/*
 * Builds query-string fragments for server requests from static device and login fields kept for
 * the whole process. Each builder starts with '&' and appends name=value pairs, leaving out empty
 * values. PaymentActivity.onCreate fills BasicParams, and both its page URL and its order request
 * begin their query with getAppinfoParams.
 */
package com.briveno.mobile.appstore.paytest;

import android.text.TextUtils;

import java.net.URLEncoder;

public class StaticCache {

	public static final String TAG = StaticCache.class.getSimpleName();

	public static String getBasicParams(String proto) {
		return BasicParams.getParams()
				.append("".equals(proto) ? "" : "&proto=" + proto).toString();
	}

	public static String getLoginParams(String proto) {
		return BasicParams.getParams().append(LoginParams.getParams())
				.append("".equals(proto) ? "" : "&proto=" + proto).toString();
	}

	/**
	 * Here proto and appid are URL-encoded and skipped when null or empty. getBasicParams,
	 * getLoginParams and getAppRateParams skip only "" and append proto as given.
	 */
	public static String getAppinfoParams(String proto, String appid) {
		return BasicParams.getParams().append(LoginParams.getParams())
				.append(TextUtils.isEmpty(proto) ? "" : "&proto=" + URLEncoder.encode(proto))
				.append(TextUtils.isEmpty(appid) ? "" : "&appid=" + URLEncoder.encode(appid))
				.toString();
	}

	public static String getAppRateParams(String proto, String appid, float rate) {
		return BasicParams.getParams()
				.append(LoginParams.getParams())
				.append("".equals(proto) ? "" : "&proto=" + proto)
				.append("".equals(appid) ? "" : "&appid=" + appid)
				.append("&rate=" + rate).toString();
	}

	public static class LoginParams {
		/**
		 * LoginParams.getParams emits "&sid=...&uid=...", URL-encoding each part and leaving it
		 * out when empty.
		 */
		public static String sid;
		public static String uid;

		public static StringBuilder getParams() {
			return new StringBuilder("&").append(
					TextUtils.isEmpty(sid) ? "" : "sid=" + URLEncoder.encode(sid))
					.append(TextUtils.isEmpty(uid) ? "" : "&uid=" + URLEncoder.encode(uid));
		}
	}

	public static class BasicParams {
		public static String imsi;
		public static String imei;
		public static String ver;
		public static String pn;
		public static String screen;
		public static String versioncode;

		public static StringBuilder getParams() {
			// With imsi "46", ver "5" and the rest empty, the builder gives "&imsi=46&ver=5". Each
			// call returns a fresh builder, so callers can append to it without changing shared
			// state.
			StringBuilder sb = new StringBuilder("&")
					.append(TextUtils.isEmpty(imsi) ? "" : "imsi=" + URLEncoder.encode(imsi))
					.append(TextUtils.isEmpty(imei) ? "" : "&imei=" + URLEncoder.encode(imei))
					.append(TextUtils.isEmpty(ver) ? "" : "&ver=" + URLEncoder.encode(ver))
					.append(TextUtils.isEmpty(screen) ? "" : "&screen=" + URLEncoder.encode(screen))
					.append(TextUtils.isEmpty(pn) ? "" : "&pn=" + URLEncoder.encode(pn))
					.append(TextUtils.isEmpty(versioncode) ? "" : "&versioncode=" + URLEncoder.encode(versioncode));
			sb.toString();
			return sb;
		}
	}
}
