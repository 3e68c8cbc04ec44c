/*
 * Singleton that posts the store's status-bar notifications: an install prompt, live download
 * progress, a self-update prompt and an update count. init must be called first, because it sets
 * the context and the system NotificationManager that every other method uses. Download progress
 * reuses one shared Notification and RemoteViews, created lazily, and tells downloads apart only
 * by notification id. Most ids come from parsing a pid string, so a non-numeric pid throws
 * NumberFormatException.
 */
package com.briveno.mobile.appstore.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.DecryptActivity;
import com.briveno.mobile.appstore.activity.UpdateSelfWindowActivity;
import com.briveno.mobile.appstore.section.SettingSection;

public class NotificationManagerUtil {
	private Context mContext;
	private Notification mNotification;
	private RemoteViews mRemoteViews;
	private static NotificationManager mNotificationManager;
	/**
	 * Eagerly created, so getInstance never returns null, but the instance is unusable until init
	 * has run.
	 */
	private static NotificationManagerUtil mInstance = new NotificationManagerUtil();

	private NotificationManagerUtil() {
	}

	/**
	 * Replaces the context and manager on every call and returns the same singleton, so a call
	 * like getInstance().init(ctx) can be chained.
	 */
	public synchronized NotificationManagerUtil init(Context pContext) {
		mContext = pContext;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		return mInstance;
	}

	public static NotificationManagerUtil getInstance() {
		return mInstance;
	}

	/**
	 * FLAG_ONGOING_EVENT keeps the progress notification from being swiped away; the
	 * download-success path cancels it by pid.
	 */
	private void initNotification() {
		mNotification = new Notification();
		mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.progressbar_text_2);
		Intent notificationIntent = new Intent(mContext, DecryptActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotification.contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		mNotification.icon = R.anim.progress_status;
		mNotification.when = System.currentTimeMillis();
	}

	public void cancelAll() {
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
	}
	
	public void cancel(int pPid){
		if (mNotificationManager != null) {
			mNotificationManager.cancel(pPid);
		}
	}

	/**
	 * Posts an auto-cancelling notification whose tap opens DecryptActivity with the local APK
	 * path and price; the pid serves as both notification id and PendingIntent request code.
	 */
	public Intent install(String pAppName, String pLocalPath, String pPid, String mPrice) {

		int icon = R.drawable.notification_green_icon;

		String vText;

		if (SettingSection.IS_AUTO_INSTALL) {
			vText = mContext.getString(R.string.auto_install_notification);

		} else {
			vText = mContext.getString(R.string.installing_notification);
		}

		CharSequence tickerText = pAppName + " " + vText;

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = mContext.getString(R.string.downloaded_notification);

		CharSequence contentText = tickerText;

		Intent notificationIntent = new Intent(mContext, DecryptActivity.class);
		
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		notificationIntent.putExtra("undecrypted_apk_local_path", pLocalPath);

		notificationIntent.putExtra("price", mPrice);

		PendingIntent contentIntent = PendingIntent.getActivity(mContext,
				Integer.parseInt(pPid), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(mContext, contentTitle, contentText,
				contentIntent);

		mNotificationManager.notify(Integer.parseInt(pPid), notification);

		// With auto-install on, DecryptActivity starts at once as well, and NEW_TASK lets it start
		// from a non-activity context.
		if (SettingSection.IS_AUTO_INSTALL) {
			mContext.startActivity(notificationIntent);
		}

		return notificationIntent;
	}
	
	private int[] imagegreenArray = { 
			R.drawable.notification_green_icon_0,
			R.drawable.notification_green_icon_1,
			R.drawable.notification_green_icon_2,
			R.drawable.notification_green_icon_3,
			R.drawable.notification_green_icon_4,
			R.drawable.notification_green_icon_5  };
	/**
	 * frameIndex cycles through the six entries of imagegreenArray to animate the status icon:
	 * after frame 5 it becomes 6, and the next call resets it to 0.
	 */
	int frameIndex,spareCounter;
	
	public void progressUpdate(int pValue, String pAppname, String pPid) {
		if(frameIndex>=6){
			frameIndex = 0;
		}
		// The shared notification is built on the first progress update, so postDownloadSuccess
		// does nothing until this method has run once.
		if (mNotification == null) {
			initNotification();
		}
		Intent notificationIntent = new Intent(mContext, BrivenoMainActivity.class);
		notificationIntent.putExtra("jump_fragment", "download_manage");
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,0);
		mNotification.setLatestEventInfo(mContext, null, null,contentIntent);
		// pValue is a percentage out of a maximum of 100; 42 shows a bar at 42 and text ending in
		// "42%".
		mRemoteViews.setProgressBar(R.id.download_progressbar1, 100, pValue,false);
		mRemoteViews.setTextViewText(R.id.id_app_name, pAppname);
		mRemoteViews.setTextViewText(R.id.daowload_progress_text, mContext.getString(R.string.update_down) + pValue + "%");
		mNotification.icon = imagegreenArray[frameIndex];
		mNotification.contentView = mRemoteViews;
		// Every download writes through the same Notification object, and only the pid id keeps
		// their entries separate.
		mNotificationManager.notify(Integer.parseInt(pPid), mNotification);
		frameIndex++;
	}

	public void postDownloadSuccess(String pPid) {
		// A null mRemoteViews means no progress notification was ever posted, so there is nothing
		// to cancel.
		if(mRemoteViews != null) {
			mRemoteViews.setProgressBar(R.id.download_progressbar1, 100, 100,
					false);
			mRemoteViews.setTextViewText(R.id.daowload_progress_text,
					mContext.getString(R.string.update_down)+"100%");
			mNotification.icon = imagegreenArray[5];
			// The final 100% view is set on the shared RemoteViews but not posted again; the pid's
			// notification is removed instead.
			mNotificationManager.cancel(Integer.parseInt(pPid));
		}
	}

	public void updateSelf(String pClientFileName) {

		int icon = R.drawable.notification_green_icon;

		CharSequence tickerText = mContext.getString(R.string.app_name) + " "
				+ mContext.getString(R.string.update_self_notification, GeneralUtil.clientAppversion);

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = mContext
				.getString(R.string.downloaded_notification);

		CharSequence contentText = tickerText;

		Intent notificationIntent = new Intent()
				.setClass(mContext, UpdateSelfWindowActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("client_file_name", pClientFileName);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		notificationIntent.putExtra("client_file_name", pClientFileName);

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(mContext, contentTitle, contentText,
				contentIntent);

		// The id comes from GeneralUtil.app's pid, so app must be set and its pid numeric.
		mNotificationManager.notify(Integer.parseInt(GeneralUtil.app.getPid()),
				notification);

	}
	
	/**
	 * 应用市场更新选项卡上的新标记消息
	 */
	public void updateApps(int pSize) {
		int vIcon = R.drawable.notification_green_icon;
		// The ticker puts the count in front of the text, for example 3 followed by the
		// all_apps_update string.
		CharSequence vTickerText = pSize + mContext.getString(R.string.all_apps_update);
		Notification vNotifi = new Notification(vIcon, vTickerText, System.currentTimeMillis());
		vNotifi.flags = Notification.FLAG_AUTO_CANCEL;
		Intent vIntent = new Intent(mContext, BrivenoMainActivity.class);
		vIntent.putExtra("jump_fragment", "update");
		Log.d("BrivenoMainActivity", "NotificationManagerUtil---KEY_JUMP_UPDATE");
		
		PendingIntent vPendingIntent = PendingIntent.getActivity(mContext, 1, vIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		vNotifi.setLatestEventInfo(mContext, mContext.getString(R.string.downloaded_notification),
				vTickerText, vPendingIntent);
		// A fixed id of 1 means each call replaces the previous update-count notification; request
		// code 1 with FLAG_UPDATE_CURRENT likewise reuses one PendingIntent.
		mNotificationManager.notify((int)1, vNotifi);
		
	}

}
