/*
 * Background thread that checks connectivity and the Wi-Fi-only setting, asks NetworkManager for
 * an app's download details and writes them into the App. It always sends the caller's Message to
 * its Handler once at the end, with the outcome in arg1 as one of the TYPE constants. Failed
 * checks also show a toast, posted through the same Handler because this code runs on its own
 * thread.
 */
package com.briveno.mobile.appstore.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.SettingSection;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.net.URLEncoder;
import java.util.HashMap;

public class ReqDownloadUrl extends Thread {

	private App mApp;
	private Handler mHandler;
	private Message mMsg;
	private Context mCtx;
	private String mFrom;

	public ReqDownloadUrl(Context pCtx, App pApp, Handler pHandler, Message pMsg) {
		this(pCtx, pApp, pHandler, pMsg, "");
	}

	public ReqDownloadUrl(Context pCtx, App pApp, Handler pHandler,
			Message pMsg, String from) {
		super();
		mApp = pApp;
		mHandler = pHandler;
		mMsg = pMsg;
		mCtx = pCtx;
		mFrom = from;
	}

	@Override
	public void run() {

		// When offline, or on a non-Wi-Fi network while Wi-Fi-only download is on, the request is
		// skipped and arg1 is TYPE_ERROR.
		boolean isDownload = GeneralUtil.isNetworkStateConnected(mCtx);

		if (!isDownload) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					Toast.makeText(mCtx, R.string.attention_geterror, Toast.LENGTH_SHORT)
							.show();
				}
			});
			mMsg.arg1 = ReqDownloadUrl.TYPE_ERROR;
		} else {
			if (SettingSection.IS_WLAN_DOWNLOAD) {
				isDownload = GeneralUtil.isWIFI(mCtx);
				if (!isDownload) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {

							Toast.makeText(mCtx, R.string.str_only_wlan_download,
									Toast.LENGTH_SHORT).show();
						}
					});
					mMsg.arg1 = ReqDownloadUrl.TYPE_ERROR;
				}
			}
		}
		if (isDownload) {

			try {
				boolean vIsPay = true;
				// A null, blank or "0.00" price is sent in the request as not paid.
				if (mApp.getPrice() == null || mApp.getPrice().equals("0.00")
						|| mApp.getPrice().trim().equals("")) {

					vIsPay = false;

				}
				HashMap<String, Object> datas = NetworkManager.getDownloadPath(mCtx,
						mApp.getPid(), vIsPay, mFrom);

				boolean vIsPaid = (Boolean) datas.get("paid");

				if (datas != null && (Boolean) datas.get("reqsuccess")) {
					String downloadPath;
					// When the server reports the app as paid, arg1 is TYPE_FREE and the download
					// id is stored. Otherwise arg1 is TYPE_PAY and obj carries the response map,
					// with the App added under "app". A path not starting with "http" gets a fixed
					// host prefix.
					if (vIsPaid) {

						final String gainPath = ((String) datas
								.get("download_path")).trim();

						if (gainPath.startsWith("http"))
							downloadPath = gainPath;
						else
							downloadPath = "http://downloads.example//"
									+ gainPath;

						if (mMsg.arg2 != 1) {

						}

						mApp.setmDownloadId(datas.get("download_id").toString());
						mMsg.arg1 = ReqDownloadUrl.TYPE_FREE;

					} else {
						downloadPath = datas.get("download_path").toString();
						datas.put("app", mApp);
						mMsg.obj = datas;
						mMsg.arg1 = ReqDownloadUrl.TYPE_PAY;
					}

					mApp.setFileName(datas.get("filename").toString());

					// Only the last path segment is encoded, with spaces written as %20: ".../my
					// app.apk" becomes ".../my%20app.apk".
					int index = downloadPath.lastIndexOf("/");
					String filename = downloadPath.substring(index + 1);
					downloadPath = (downloadPath.substring(0, index + 1) + URLEncoder
							.encode(filename).replace("+", "%20"));

					mApp.setAppUrl(downloadPath);
					mApp.setPackgeName(datas.get("packagename").toString());
					long vSize = Long
							.parseLong(datas.get("appsize").toString());
					// A reported size of 0 keeps the App's existing size.
					if (vSize != 0)
						mApp.setSize(vSize);
				} else {
					mMsg.arg1 = ReqDownloadUrl.TYPE_ERROR;
				}
			} catch (Exception e) {
				// Any exception here, including a missing field or an unparsable size, reports
				// TYPE_ERROR.
				mMsg.arg1 = ReqDownloadUrl.TYPE_ERROR;
			}
		}
		mHandler.sendMessage(mMsg);
	}

	/**
	 * 请求结果，放在消息的arg1中。\r\n
	 * 4：出现异常，停止此次下载。
	 */
	public static final int TYPE_PAY = 2;
	/**
	 * TYPE_FREE is set when the server reports the app as paid and the URL is ready. TYPE_PAY
	 * means the purchase data is in obj.
	 */
	public static final int TYPE_FREE = 3;
	public static final int TYPE_ERROR = 4;
}
