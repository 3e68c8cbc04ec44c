/*
 * Handles system package added and removed broadcasts, keeps the stored app records in step, and
 * then sends a store-specific status broadcast. After an install, the matching app's notification
 * is cancelled, its status becomes 5, and its APK may be deleted depending on settings. After a
 * removal, the record is either marked 4 or deleted, any love-app entry is dropped, and a server
 * call is queued. Both status broadcasts are sent whether or not a stored app matched.
 */
package com.briveno.mobile.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.SettingSection;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.util.NotificationManagerUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PackageProcessingReceiver extends BroadcastReceiver {
	public static final String PACKAGE_ADDED_STATUS = "com.briveno.appstore.android.PACKAGE_ADDED_STATUS";
	public static final String PACKAGE_REMOVED_STATUS = "com.briveno.appstore.android.PACKAGE_REMOVED_STATUS";
	public static final String POST_REMOVED_PACKGE = "removed_packge";

	private AppContentProvider mProvider;
	private Context mContext;

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		GeneralUtil.initPackageName(pContext);
		String vAction = pIntent.getAction();
		String vPackageName = pIntent.getDataString();
		// The data string has the form "package:com.example.app", so cutting after the first colon
		// leaves "com.example.app".
		vPackageName = vPackageName.substring(vPackageName.indexOf(':') + 1);
		mContext = pContext;
		mProvider = AppContentProvider.getInstance(pContext);

		App vApp = mProvider.getStoredApp(mProvider.getDbIdByPackageName(vPackageName));
		if (vAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
			GeneralUtil.installApp(vPackageName);
			Intent vIntent = new Intent(PACKAGE_ADDED_STATUS);
			if (vApp != null) {
				String pid = vApp.getPid();
				// The pid string is parsed as the notification id, so a non-numeric pid throws
				// NumberFormatException.
				NotificationManagerUtil.getInstance().cancel(Integer.parseInt(pid));
				mProvider.getAppDownloadId(pid);
				vIntent.putExtra(AppStoreApplication.APP_PID, vApp.getPid()).putExtra(AppStoreApplication.APP_DBID, vApp.getDbPid());
					mProvider.updateAppStatus(vApp.getPid(), 5);
					// With auto-delete on, the APK is removed for every matched store app. With it
					// off, the APK is removed only when the installed package is this store
					// itself.
					if(SettingSection.IS_OUTO_DELET_APK){
						File apkFile = new File(vApp.getPath());
						if (apkFile.exists()) {
							apkFile.delete();
						}
					}else{
						if(vPackageName.equals(pContext.getPackageName())){
							File apkFile = new File(vApp.getPath());
							if (apkFile.exists()) {
								apkFile.delete();
							}
						}
					}
			}
			// When no stored app matched, the broadcast goes out without the pid and database id
			// extras.
			mContext.sendBroadcast(vIntent);
		} else if (vAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			Intent vIntent = new Intent(PACKAGE_REMOVED_STATUS);
			vIntent.putExtra(POST_REMOVED_PACKGE, vPackageName);

			GeneralUtil.uninstallApp(vPackageName);

			if (vApp != null) {
				// A record whose APK file is still on disk is kept with status 4; otherwise the
				// whole record is deleted.
				File vF = new File(vApp.getPath());
				if (vF.exists()) {
					mProvider.updateAppStatus(vApp.getPid(), 4);
				} else {
					mProvider.deleteApp(vApp.getPid());
				}

				// The local love-app entry is removed only when isIncludeApp returns 1.
				if (mProvider.isIncludeApp(vApp.getPid()) == 1)
					mProvider.deleteLoveApp(vApp.getPid());

				// vApp is captured by the anonymous class, which works because it is never
				// reassigned.
				Runnable run = new Runnable() {
					@Override
					public void run() {
						try {
							NetworkManager.DeleteLoveBack(mContext, vApp.getPid());
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				};
				// submitTask blocks this receiver until the server call finishes or 15 seconds
				// pass.
				ThreadManager.submitTask(run);
			}
			mContext.sendBroadcast(vIntent);
		}
	}

}
