/*
 * Classifies the active network into one of three type constants and caches the result in a static
 * field guarded by one lock. For mobile connections, checkNetworkType first reads the user of the
 * preferred APN from the telephony provider to detect a ctwap prefix. If that does not match, it
 * compares the lowercased extra info against the cmwap, uniwap and 3gwap names. getNetworkType
 * returns the last stored value, which is TYPE_OTHER_NET until checkNetworkType has run.
 */
package com.briveno.framework.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.briveno.framework.support.os.Debug;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>NetworkUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>网络相关</li>
 * </ul>
 * </p>
 * 
 */

public class NetworkUtil {
	private static final String TAG = NetworkUtil.class.getSimpleName();

	/**
	 * 中国移动/联通 wap网络
	 */
	public static final int TYPE_CM_CU_WAP = 1;
	/**
	 * 中国电信 wap网络
	 */
	public static final int TYPE_CT_WAP = 2;

	/**
	 * wifi 网络或者其他网络
	 */
	public static final int TYPE_OTHER_NET = 3;

	// 各个运营商wap 网络接入点

	/**
	 * 中国移动CMWAP
	 */
	private static final String CMWAP = "cmwap";

	/**
	 * 中国联通wap
	 */
	private static final String UNIWAP = "uniwap";

	/**
	 * 3gwap接入点
	 */
	private static final String WAP_3G = "3gwap";

	/**
	 * 中国电信CTWAP
	 */
	private static final String CTWAP = "ctwap";

	/**
	 * Held for the whole of checkNetworkType, so concurrent checks run one at a time and
	 * getNetworkType waits until a running check has stored its result.
	 */
	private final static Object sNetworkCheckLock = new Object();

	public static Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	/**
	 * 当前网络类型
	 * 
	 * 默认为"其他网络"
	 */
	private static int sNetworkType = TYPE_OTHER_NET;

	/**
	 * 设置网络类型
	 * 
	 * @param networkType
	 *            网络类型
	 */
	private static void setNetworkType(int networkType) {
		synchronized (sNetworkCheckLock) {
			sNetworkType = networkType;
		}
	}

	/**
	 * 取得网络类型
	 * 
	 * @return 返回网络类型
	 */
	public static int getNetworkType() {
		synchronized (sNetworkCheckLock) {
			return sNetworkType;
		}
	}

	/**
	 * 检测网络类型
	 * 
	 * @param context
	 *            上下文
	 * @return 返回网络类型
	 */
	public static int checkNetworkType(Context context) {
		// setNetworkType locks this same monitor again further down, which Java intrinsic locks
		// allow because they are reentrant.
		synchronized (sNetworkCheckLock) {
			int netType = TYPE_OTHER_NET;
			try {
				ConnectivityManager manager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// 取得当前活动网络
				NetworkInfo info = manager.getActiveNetworkInfo();

				// With no active network, or one that is not connected or connecting, netType
				// stays TYPE_OTHER_NET, the same value that wifi gets.
				if (info != null && info.isConnectedOrConnecting()) {

					int type = info.getType();

					if (type == ConnectivityManager.TYPE_WIFI) {

						if (Debug.enable()) {
							Log.d(TAG, "发现wifi网络");
						}

						netType = TYPE_OTHER_NET;
					} else if (type == ConnectivityManager.TYPE_MOBILE) {

						// 尝试通过首选接入点获取代理用户
						boolean bUser = false;
						Cursor c = null;
						try {
							c = context.getContentResolver().query(
									PREFERRED_APN_URI, null, null, null, null);
							if (c != null) {
								// Only the first row is read. If the result has no row or no user
								// column, getString throws, the catch swallows it, and bUser stays
								// false, so the APN-name check decides.
								c.moveToFirst();
								String user = c.getString(c
										.getColumnIndex("user"));
								if (!TextUtils.isEmpty(user)) {
									if (Debug.enable()) {
										Log.d(TAG,
												"发现代理:"
														+ c.getString(c
																.getColumnIndex("proxy")));
									}

									// Matches by prefix, so "ctwap" followed by any suffix counts.
									// This is the only case that sets bUser, so any other user
									// value still falls through to the APN-name check.
									if (user.startsWith(CTWAP)) {
										if (Debug.enable()) {
											Log.d(TAG, "电信wap网络");
										}
										netType = TYPE_CT_WAP;
										bUser = true;
									}
								}
							}
						} catch (Exception e) {
							// 读取接入点失败时改用apn名称判断
						} finally {
							if (c != null) {
								c.close();
							}
						}

						if (!bUser) {
							String netMode = info.getExtraInfo();
							if (Debug.enable()) {
								Log.d(TAG, "netMode:" + netMode);
							}
							if (netMode != null) {
								// Lowercasing lets "CMWAP" match the constant. The comparison
								// after it is exact equality, so a name such as "cmwap2" gets
								// TYPE_OTHER_NET.
								netMode = netMode.toLowerCase();

								// 通过apn名称判断是否是cmwap和uniwap网络
								if (netMode.equals(CMWAP)
										|| netMode.equals(WAP_3G)
										|| netMode.equals(UNIWAP)) {
									if (Debug.enable()) {
										Log.d(TAG, "移动联通wap网络");
									}
									netType = TYPE_CM_CU_WAP;
								} else {
									if (Debug.enable()) {
										Log.d(TAG, "network type:" + type);
									}
									netType = TYPE_OTHER_NET;
								}
							} else {
								if (Debug.enable()) {
									Log.d(TAG, "network type:" + type);
								}
								netType = TYPE_OTHER_NET;
							}
						}
					} else {
						if (Debug.enable()) {
							Log.d(TAG, "network type:" + type);
						}
						netType = TYPE_OTHER_NET;
					}
				} else {
					if (Debug.enable()) {
						Log.d(TAG, "没有可用网络");
					}
				}
			} catch (Exception e) {
				if (Debug.enable()) {
					e.printStackTrace();
				}
			}

			// 设置网络类型
			setNetworkType(netType);

			return netType;
		}
	}
}
