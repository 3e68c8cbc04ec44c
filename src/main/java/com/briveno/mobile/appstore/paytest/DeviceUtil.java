/*
 * Gives the payment code device and app details by passing each call straight to the GeneralUtil
 * method of the same name. Any caching, default value or null result comes from GeneralUtil, not
 * from this class.
 */
package com.briveno.mobile.appstore.paytest;

import android.content.Context;

import com.briveno.mobile.appstore.util.GeneralUtil;

/**
 * 设备信息，全部转给 GeneralUtil。
 */
public class DeviceUtil {

	/** Fills ConstantValues.usrAgent, as GeneralUtil.getUserAgent does. */
	public static void setUserAgent(Context context) {
		// Called only for its effect; this method returns nothing to its caller.
		GeneralUtil.getUserAgent(context);
	}

	public static String getIMEI(Context context) {
		return GeneralUtil.getIMEI(context);
	}

	public static String getIMSI(Context context) {
		return GeneralUtil.getIMSI(context);
	}

	public static String getPN() {
		return GeneralUtil.getPN();
	}

	public static String getScreenSize(Context context) {
		return GeneralUtil.getScreenSize(context);
	}

	public static int getVersionCode(Context context) {
		return GeneralUtil.getVersionCode(context);
	}

	public static String getVersionName(Context context) {
		return GeneralUtil.getVersionName(context);
	}
}
