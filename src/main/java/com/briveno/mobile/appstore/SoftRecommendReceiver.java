/*
 * On a broadcast, posts an auto-cancelling notification that opens SoftPushActivity, then starts
 * SoftRecommendAlarmManager. The incoming intent itself becomes the notification's target after
 * its class and new-task flag are set, so its extras reach SoftPushActivity. The manager start
 * goes through ThreadManager, whose worker posts to the main looper with a 500 ms delay, so the
 * manager is created on the main thread.
 */
package com.briveno.mobile.appstore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.briveno.mobile.appstore.activity.SoftPushActivity;
import com.briveno.mobile.appstore.util.SoftRecommendAlarmManager;

public class SoftRecommendReceiver extends BroadcastReceiver {
	private Context mContext;

	@Override
	public void onReceive(final Context pContext,final Intent pIntent) {
		mContext = pContext;
		NotificationManager vNotificationManager = (NotificationManager) pContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification vNotification = new Notification(R.drawable.icon,
				pContext.getString(R.string.recommend_soft),
				System.currentTimeMillis());
		vNotification.flags = Notification.FLAG_AUTO_CANCEL;
		pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pIntent.setClass(pContext, SoftPushActivity.class);
		
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent from an earlier
		// broadcast is reused and its extras are replaced.
		PendingIntent vContentIntent = PendingIntent.getActivity(pContext, 0,
				pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		vNotification.setLatestEventInfo(pContext,
				pContext.getString(R.string.recommend_soft),
				pContext.getString(R.string.look_recommend_soft), vContentIntent);
		// The notification id is the icon resource id, so a later recommendation replaces this
		// notification instead of adding a second one.
		vNotificationManager.notify(R.drawable.icon, vNotification);

		Runnable run = new Runnable() {
			public void run() {
				// The worker thread has no looper, so the Handler is bound to the main looper. The
				// worker returns right after posting, so submitTask does not wait out the 500 ms.
				Handler handler = new Handler(mContext.getMainLooper());  
				handler.postDelayed(new Runnable() {  
		            public void run() {  
		            	SoftRecommendAlarmManager srManager = new SoftRecommendAlarmManager(
		        				mContext);
		        		srManager.startSRManager();
		            }  
		 
		        }, 500);
			}
		};

		ThreadManager.submitTask(run);
	}
}
