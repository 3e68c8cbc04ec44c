/*
 * Classifies the active connection and reacts to connectivity broadcasts. getNetworkType returns
 * NO when there is no active network, when background data is turned off, or when the active
 * network is not connected. Otherwise it returns WIFI, G3ORGPRS for mobile, or UNKNOWN for any
 * other connected type. onReceive refreshes the CMWAP setting and requests an update check
 * whenever the result is not NO.
 */
package com.briveno.mobile.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {

	public enum NetworkType {
		WIFI, G3ORGPRS, NO, UNKNOWN
	};

	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager mConnectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// A disabled background data setting counts the same as having no network at all.
		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			return NetworkType.NO;
		}
		int netType = info.getType();
		if (netType == ConnectivityManager.TYPE_WIFI) {
			if (info.isConnected()) {
				return NetworkType.WIFI;
			} else {
				return NetworkType.NO;
			}
		} else if (netType == ConnectivityManager.TYPE_MOBILE) {
			if (info.isConnected()) {
				return NetworkType.G3ORGPRS;
			} else {
				return NetworkType.NO;
			}
		}
		if (info.isConnected())
			return NetworkType.UNKNOWN;
		else
			return NetworkType.NO;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that leave the device without a usable network are ignored, so the update
		// check runs only when a connection is available.
		if (getNetworkType(context) != NetworkType.NO) {
			String isWap = GeneralUtil.isCMWAP(context);
			NetworkManager.setCMWAP(isWap);
			Log.d("upgrade",
					"NetworkChangeBroadcastReceiver onReceive GeneralUtil.startCheckingUpdateService");
			GeneralUtil.startCheckingUpdateService(
					AppStoreApplication.getInstance(), true, null, true);
		}
	}
}
