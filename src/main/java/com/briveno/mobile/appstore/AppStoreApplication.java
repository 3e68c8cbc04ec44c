/*
 * Sets up process-wide state when the application starts and keeps a list of open activities so
 * they can all be finished together. onCreate records the current locale country, loads settings,
 * and initializes the utility singletons and the download manager. It also starts AppService with
 * a system-package check request and registers a receiver for the self-update check broadcast.
 * onConfigurationChanged compares the recorded country with the new one and calls exit when they
 * differ. A block of public static fields holds request parameter bundles and URL state that other
 * classes read and write.
 */
package com.briveno.mobile.appstore;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.briveno.mobile.appstore.activity.UpdateSelfWindowActivity;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.SettingSection;
import com.briveno.mobile.appstore.service.AppService;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.util.NotificationManagerUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;

import java.util.ArrayList;
import java.util.Locale;

public class AppStoreApplication extends Application {

	static final String TAG = "AppStoreApplication";

	private static ArrayList<Activity> activityList = new ArrayList<Activity>();
	private static AppStoreApplication instance;
	private final Object mLock = new Object();
	private Handler handler;
	private Message message;
	private UpdateSelfResultReceiver resultReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		// Stored so onConfigurationChanged can detect a country switch, for example from a locale
		// with country "US" to one with "FR".
		ConstantValues.LANGUAGE = Locale.getDefault().getCountry();

		SettingSection.loadData(this);
		GeneralUtil.initPackageName(this);
		NotificationManagerUtil.getInstance().init(this); 
		String isWap = GeneralUtil.isCMWAP(this);
		NetworkManager.setCMWAP(isWap);
		startCheckingSystemPackageService();
		GeneralUtil.createIconDownloadFolder();
		GeneralUtil.createCacheFolder();
 
		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction("com.briveno.mobile.appstore.download.error");

		IntentFilter resultFilter = new IntentFilter();
		resultFilter
				.addAction("com.briveno.mobile.appstore.check.update");
		resultReceiver = new UpdateSelfResultReceiver();
		registerReceiver(resultReceiver, resultFilter);

		GeneralUtil.getUserAgent(this);

		// Assigned only after the setup steps above, so getInstance returns null for any code that
		// runs before this line.
		instance = this;

		// The download manager receives its save folder, content provider and context, all derived
		// from the application context.
		DownloadManager.getIntance().setSaveFolder(
				GeneralUtil.getDownloadSaveFolder(getApplicationContext()));

		DownloadManager.getIntance().setProvider(
				AppContentProvider.getInstance(getApplicationContext()));

		DownloadManager.getIntance().setContext(getApplicationContext());
		
		// Login runs only while GeneralUtil.userYun is still null.
		if(GeneralUtil.userYun==null) {
			GeneralUtil.LoginYun(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String now = Locale.getDefault().getCountry();

		// A differing country closes every registered activity; LANGUAGE itself is not updated
		// here.
		if (!ConstantValues.LANGUAGE.equals(now)) {
			exit();
		}
	}

	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}

	public static AppStoreApplication getInstance() {
		return instance;
	}


	/**
	 * The list is static but guarded by this instance's mLock; activities added here stay until
	 * removeActivity or exit drops them.
	 */
	public void addActivity(Activity pActivity) {
		synchronized (mLock) {
			activityList.add(pActivity);
		}
	}

	public void removeActivity(Activity pActivity) {
		synchronized (mLock) {
			activityList.remove(pActivity);
		}
	}

	/**
	 * Finishes each non-null entry, then empties the list while still holding the lock.
	 */
	public void exit() {
		synchronized (mLock) {
			for (Activity activity : activityList) {
				if (activity != null) {
					activity.finish();
				}
			}
			activityList.clear();
		}
	}

	/**
	 * The service receives the extra "check" with value "update_system_package" and decides what
	 * to do with it.
	 */
	private void startCheckingSystemPackageService() {
		Intent vIntent = new Intent();
		vIntent.setClass(this, AppService.class);
		vIntent.putExtra("check",
				"update_system_package");
		startService(vIntent);
	}

	private class UpdateSelfResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			// Only the check-update action is handled. Nothing happens while
			// GeneralUtil.clientFileName is null. Otherwise the update window opens when the
			// isShowUpdateDialog extra is true (default false), and the update notification is
			// posted in both cases.
			if (pIntent.getAction().equals(
					"com.briveno.mobile.appstore.check.update")) {
				String vFileName = GeneralUtil.clientFileName;
				boolean vIsShowUpdateDialog = pIntent.getBooleanExtra(
						"isShowUpdateDialog", false);
				if (vFileName != null) {
					if (vIsShowUpdateDialog) {
						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
						// non-activity context.
						startActivity(new Intent()
								.setClass(AppStoreApplication.this,
										UpdateSelfWindowActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.putExtra(
										"client_file_name",
										vFileName));
					}
					NotificationManagerUtil.getInstance().updateSelf(vFileName);
				}
			}
		}
	}

	/**
	 * Extra keys under which PackageProcessingReceiver puts the pid and database id on its
	 * added-status broadcast.
	 */
	public static final String APP_PID = "APP_PID";
	public static final String APP_DBID = "APP_DBID";
	public static final String APP_DOWNLOAD_ID = "APP_DOWNLOAD_ID";

	public static String LAST_URL = "";
	public static String CUR_URL = "";
	public static String SORT_TYPE = null;

	/**
	 * Mutable static bundles shared across the process; every one starts as null.
	 */
	public static Bundle protoOneParams = null;
	public static Bundle protoThreeParams = null;
	public static Bundle protoFiveParams = null;
	public static Bundle protoSixParams = null;
	public static Bundle protoSeventeenParams = null;
	public static Bundle protoNineParams = null;
	public static Bundle protoTenParams = null;
	public static Bundle protoFourteenParams = null;
	public static Bundle protoTwentyTwoParams = null;
	public static Bundle protoTwentyThreeParams = null;
	public static Bundle protoTwentyFourParams = null;
	public static Bundle protoTwentyFiveParams = null;
	public static Bundle protoTwentySixParams = null;
	public static Bundle protoTwentySevenParams = null;
	public static Bundle protoTwentyEightParams = null;
	public static Bundle protoTwentyNineParams = null;
	public static Bundle protoThirtyParams = null;
	public static Bundle protoThrityTwoParams = null;
	public static Bundle protoThritythreeParams = null;
	public static Bundle protoThrityfourParams = null;
	public static Bundle protoInformactionParams = null;
	public static Bundle protoFeedbackParams = null;
	public static Bundle protoAppHomeParams = null;
	public static Bundle protoDetailMoreParams = null;
	public static Bundle protoDetailLoveParams = null;
	public static String reurlparams = null;


	public static Bundle protoReatilParams = null;
	public static Bundle protoMasterParams = null;
	public static Bundle protoMasterInfoParams = null;
	public static Bundle protoNewAppParams = null;
	
	public static boolean isShowing=true;
}
