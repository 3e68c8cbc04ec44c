/*
 * Sends the user to the login screen or to the master info screen, depending on whether
 * GeneralUtil.userYun is set. A separate download dialog fetches the detail record for a fixed app
 * id on a ThreadManager worker. The worker hands its outcome to a Handler on the main looper,
 * which opens the app detail screen or shows a one-button message dialog. The constructor must
 * build that Handler before any worker can post to it. mContext and the two cached dialogs are
 * shared between the UI thread and these steps.
 */
package com.briveno.mobile.appstore.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.ThreadManager;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.LoginActivity;
import com.briveno.mobile.appstore.activity.MasterInfoActivity;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CloudAssistantManager {
	private Context mContext = null;
	private AlertDialog mAlertDialog;
	private AlertDialog mShowMsgDialog;
	private static final String ASSISTANT_PACKAGE_NAME = "com.briveno.app.cloud";
	private static final int MSG_SHOW_DIALOG = 1;
	private static final int MSG_GO_TO_DOWNLOAD = 2;
	/**
	 * checkVersionCode treats an installed build at or below this version code as too old.
	 */
	private static final int ASSISTANT_MIN_VERSIONCODE = 214;
	private static final String ASSISTANT_ID = "49902";
	private Handler mHandler = null;
	
	public CloudAssistantManager(Context pContect) {
		mContext = pContect;
		// Builds mHandler at once, so it is ready before any background task posts to it.
		init4InstallAssistant();
	}
	
	public void checkAndShow(String userid, String nickName) {
		// A null userYun counts as not logged in: the user sees a toast and is sent to
		// LoginActivity with enter_mode set to other_enter.
		if(GeneralUtil.userYun == null) {
			Toast.makeText(mContext, mContext.getString(R.string.isnotlogin_cloud), Toast.LENGTH_SHORT).show();
			Intent vIntent = new Intent(mContext, LoginActivity.class);
			vIntent.putExtra("enter_mode", "other_enter");
			mContext.startActivity(vIntent);
		} else {
			Intent intent = new Intent(mContext, MasterInfoActivity.class);
			intent.putExtra("userid", userid);
			intent.putExtra("nickname", nickName);
			mContext.startActivity(intent);
		}
	}
	
	private void showDialog(String message) {
		// The dialog is built only on the first call, so a later call's message is not applied to
		// it; the cached instance is simply shown again.
		if(mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(mContext)
			.setMessage(message)
			.setPositiveButton(mContext.getString(R.string.download), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The network fetch runs on a worker, not on the UI thread; the worker touches
					// no views and only posts Messages to mHandler.
					Runnable run = new Runnable() {
						@Override
						public void run() {
							App app = loadDetailData(ASSISTANT_ID, "");
							if(app != null) {
								// An app with a null or empty package name cannot be downloaded,
								// so the user gets the limit message instead of the detail screen.
								if(app.getPackgeName() != null && !app.getPackgeName().equals("")) {
									//跳转到下载
									Message msg = new Message();
									msg.what = MSG_GO_TO_DOWNLOAD;
									msg.obj = app;
									// Each outcome reaches the main thread after a 200 ms delay
									// via mHandler, where handleMessage acts on msg.what.
									mHandler.sendMessageDelayed(msg, 200);
								} else {
									//显示无法下载
									Message msg = new Message();
									msg.what = MSG_SHOW_DIALOG;
									msg.obj = mContext.getString(R.string.msg_cloud_assistant_limit);
									mHandler.sendMessageDelayed(msg, 200);
								}
							} else {
								//显示找不到助手
								Message msg = new Message();
								msg.what = MSG_SHOW_DIALOG;
								msg.obj = mContext.getString(R.string.msg_not_find_cloud_assistant);
								mHandler.sendMessageDelayed(msg, 200);
							}
						}
					};
					ThreadManager.submitTask(run);
				}
			})
			.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		}
		// The isShowing check keeps a second call from showing the same dialog on top of itself.
		if(mAlertDialog != null && !mAlertDialog.isShowing()) {
			mAlertDialog.show();
		}
	}
	
	private void showDialogForOneButton(String message) {
		// Built once like mAlertDialog; the OK button only closes the dialog.
		if(mShowMsgDialog == null) {
			mShowMsgDialog = new AlertDialog.Builder(mContext)
			.setMessage(message)
			.setPositiveButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		}
		if(mShowMsgDialog != null && !mShowMsgDialog.isShowing()) {
			mShowMsgDialog.show();
		}
	}
	
	//初始化安装插件所需的变量
		private void init4InstallAssistant() {
			// Bound to the context's main looper, so handleMessage runs on the UI thread whatever
			// thread sent the message.
			mHandler = new Handler(mContext.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == MSG_SHOW_DIALOG) {
						String text = (String) msg.obj;
						showDialogForOneButton(text);
					} else if(msg.what == MSG_GO_TO_DOWNLOAD) {
						App app = (App) msg.obj;
						final Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
						vIntent.putExtra("app_pid", app.getPid());
						vIntent.putExtra("app_packagename", app.getPackgeName());
						vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(vIntent);
					}
				}
				
			};
		}
		
		/**
		 * 加载详情数据
		 */
		private App loadDetailData(String pPid, String pPos) {
			HashMap<String, Object> vTmp = null;
			App vResult = null;
			try {
				Log.d("HTTParser", "CloudAssistantmanager");
				vTmp = NetworkManager.getAppDetailInfo(mContext, pPid, pPos, "");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				vResult = null;
				vTmp = null;
				// On an IOException with a CMWAP setting in place, the setting is cleared and the
				// load is retried once; the retry cannot recurse again because getCMWAP() is now
				// null. When no retry runs, vTmp stays null and the method returns null.
				if (NetworkManager.getCMWAP() != null) {
					NetworkManager.setCMWAP(null);
					vResult = loadDetailData(pPid, pPos);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A result counts only when the response map says reqsuccess is true; after a retry,
			// vTmp is null, so the retry's vResult is what gets returned.
			if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
				vResult = (App) vTmp.get("app_detail");
			}

			return vResult;
		}
		
		/**
		 * 云助手是否已安装
		 */
		private boolean isInstall() {
			// Delegates the installed-package lookup to GeneralUtil using the assistant's package
			// name.
			return GeneralUtil.getInstalledApp(ASSISTANT_PACKAGE_NAME);
		}
		
		/**
		 * 判断云助手的版本
		 * @return 已安装的版本不高于最低版本时为false,否则为true
		 */
		private boolean checkVersionCode() {
			// Walks every installed package and returns false only when the assistant is present
			// with versionCode 214 or lower; version 215, or no assistant at all, gives true.
			boolean isInstall = false;
			List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
			for(int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				ApplicationInfo appInfo = packageInfo.applicationInfo;
				if(appInfo.packageName.equals(ASSISTANT_PACKAGE_NAME)) {
					if(packageInfo.versionCode <= ASSISTANT_MIN_VERSIONCODE) {
						return isInstall;
					}
				}
			}
			isInstall = true;
			return isInstall;
		}
}
