/*
 * Checks a server for a newer build of this app, downloads it into an "upgrade" folder, and opens
 * an update screen once the download completes. It also fetches a "pull" message and either
 * schedules an alarm for it or posts it as a notification. Upgrade checks run on every start
 * command and whenever a connectivity broadcast reports a connection. The pull runs on start to
 * set the alarm, and again when that alarm fires to show the notification. Each job runs on its
 * own new thread behind a lock and busy flag, and UI or alarm work is posted to a Handler created
 * in onCreate.
 */
package com.briveno.mobile.appstore.variable.upgrade;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.briveno.framework.net.ICancelable;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoPullActivity;
import com.briveno.mobile.appstore.activity.BrivenoUpdateActivity;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.Pull;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The service passes itself to Download.downloadFile as the ICancelable; mCanceled is true until
 * onCreate and becomes true again in onDestroy or cancel().
 */
public class UpgradeService extends Service implements ICancelable {

    private static final String TAG = UpgradeService.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Sixty seconds in milliseconds, the minimum gap between the reference time in mStartTime and
     * opening the update screen.
     */
    private static final long DELAY = 60 * 1000;

    /**
     * One fixed notification id, so each pull notification replaces the one posted before it.
     */
    private static final int PULL_ID = 1024 * 1024;

    private boolean mCanceled = true;

    private NetworkChangedBroadcast mNetworkChangedBroadcast;

    private AlarmBroadcast mAlarmBroadcast;

    private final Object mLock = new Object();

    /**
     * Guarded by mLock; true while an upgrade check is running on a worker thread.
     */
    private boolean mInUpgrade;

    private final Object mPullLock = new Object();

    /**
     * Guarded by mPullLock; true only while the pull request itself runs, because the posted
     * runnable executes after the flag is cleared.
     */
    private boolean mInPull;

    /**
     * The alarm most recently set by alarmToPull, kept so it can be canceled before a new one
     * replaces it.
     */
    private PendingIntent mAlarmPendingIntent;

    /**
     * Action of the broadcast the pull alarm sends; AlarmBroadcast is registered at runtime, so it
     * only receives the alarm while this service is alive.
     */
    private static final String ACTION_ALARM = "com.briveno.mobile.appstore.variable.upgrade.UpgradeService.ACTION_ALARM";

    private Handler mHandler = null;
    
    /**
     * Elapsed-realtime reference for the update-screen delay: set in onCreate, then moved to the
     * time of each completed download.
     */
    private long mStartTime;
    
    private long mEndTime;

    private class NetworkChangedBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra counts as connected, so it also triggers an upgrade
            // check.
            boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (DEBUG)
                Log.d(TAG, "NetworkChangedBroadcast noConnectivity:" + noConnectivity);
            if (!noConnectivity) {
                doOneExecutePendingUpgrade();
            }
        }
    }

    private class AlarmBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG)
                Log.d(TAG, "AlarmBroadcast onReceive");
            // Passes show as true, so the fetched pull becomes a notification instead of
            // rescheduling the alarm.
            doOneExecutePendingPull(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG)
            Log.d(TAG, "onCreate");
        mCanceled = false;

        mNetworkChangedBroadcast = new NetworkChangedBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers registered here are unregistered in onDestroy; the receiver fields must
        // stay set until then.
        registerReceiver(mNetworkChangedBroadcast, filter);

        mAlarmBroadcast = new AlarmBroadcast();
        IntentFilter filterAlarm = new IntentFilter();
        filterAlarm.addAction(ACTION_ALARM);
        registerReceiver(mAlarmBroadcast, filterAlarm);

        // The Handler binds to the thread running onCreate, which is the service's main thread, so
        // posted runnables run there and not on the worker threads.
        mHandler = new Handler();
        
        mStartTime = SystemClock.elapsedRealtime();
    }

    private Context getContext() {
        return this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG)
            Log.d(TAG, "onStartCommand");
        doOneExecutePendingUpgrade();
        // On a start command the pull only schedules the alarm; the notification waits for the
        // alarm.
        doOneExecutePendingPull(false);
        return super.onStartCommand(intent, flags, startId);
    }

    private void doOneExecutePendingUpgrade() {
        final String taskId = UUID.randomUUID().toString();
        if (DEBUG)
            Log.d(TAG, taskId + " doOneExecutePendingUpgrade");
        new Thread() {
            @Override
            public void run() {
                synchronized (mLock) {
                    // The check and set happen together under the lock, so a second trigger that
                    // arrives during a check returns at once instead of running a parallel
                    // upgrade.
                    if (mInUpgrade) {
                        if (DEBUG)
                            Log.d(TAG, taskId + " doOneExecutePendingUpgrade mInUpgrade is true, return.");
                        return;
                    }
                    mInUpgrade = true;
                }
                executePendingUpgrade(taskId);
                // Clears the busy flag so that the next connectivity change or start command can
                // run a new check.
                synchronized (mLock) {
                    if (mInUpgrade) {
                        mInUpgrade = false;
                    } else {
                        throw new IllegalStateException(taskId + " unspport status upgarde is not in progress.");
                    }
                }
            }
        }.start();
    }

    private void doOneExecutePendingPull(final boolean show) {
        final String taskId = UUID.randomUUID().toString();
        if (DEBUG)
            Log.d(TAG, taskId + " doOneExecutePendingPull, show->" + show);
        new Thread() {
            @Override
            public void run() {
                synchronized (mPullLock) {
                    if (mInPull) {
                        if (DEBUG)
                            Log.d(TAG, taskId + " doOneExecutePendingPull mInPull is true, return.");
                        return;
                    }
                    mInPull = true;
                }
                executePendingPull(taskId, show);
                synchronized (mPullLock) {
                    if (mInPull) {
                        mInPull = false;
                    } else {
                        throw new IllegalStateException(taskId + " unspport status pull is not in progress.");
                    }
                }
            }
        }.start();
    }

    /**
     * Holds the server's app record, its explanation text, the encoded remote URL and the local
     * target path; executePendingUpgrade fills it and download reads the two paths.
     */
    public static class SelfUpgradeApp {
        public App app;
        public String explain;
        public String downloadPath;
        public String localPath;
    }

    private void executePendingUpgrade(String taskId) {
        if (DEBUG)
            Log.d(TAG, taskId + " executePendingUpgrade");
        try {
            HashMap<String, Object> dataUpgrade = NetworkManager.getSelfVerUpgrade(this);
            // The response must be non-empty and carry a true "reqsuccess". If that key is
            // missing, unboxing null throws, and the outer catch logs it.
            if (dataUpgrade == null || dataUpgrade.size() == 0
                    || !(Boolean) dataUpgrade.get("reqsuccess")) {
                if (DEBUG)
                    Log.d(TAG, "upgrade data is unavaliable.");
                return;
            }
            SelfUpgradeApp selfUpgradeApp = new SelfUpgradeApp();
            selfUpgradeApp.app = (App) dataUpgrade.get("client_app");
            selfUpgradeApp.explain = (String) dataUpgrade.get("explain");
            int verRemote = selfUpgradeApp.app.getVersion();
            int verLocal = GeneralUtil.getVersionCode(this);
            // Downloads only when the remote version code is strictly greater; an equal code
            // counts as up to date.
            if (verLocal < verRemote) {
                HashMap<String, Object> dataDownload = NetworkManager.getDownloadPath(this, selfUpgradeApp.app.getPid(), false, "");
                if (dataDownload == null || dataDownload.size() == 0 || !(Boolean) dataDownload.get("reqsuccess")) {
                    if (DEBUG)
                        Log.d(TAG, "upgrade download data is unavaliable. for pid:" + selfUpgradeApp.app.getPid());
                    return;
                }
                String downloadPath = (String) dataDownload.get("download_path");
                downloadPath = downloadPath.trim();
                // A path that does not start with "http" (which also covers "https") is treated as
                // relative and prefixed with the host.
                if(!downloadPath.startsWith("http")){
                	downloadPath = "http://app.appstore.example//" + downloadPath;
                }

                selfUpgradeApp.app.setFileName(dataDownload.get("filename").toString());
                // only the file name part of the url gets encoded
                int index = downloadPath.lastIndexOf("/");
                String filename = downloadPath.substring(index + 1);
                // For example, ".../files/My App.apk" splits after the last slash into "My
                // App.apk", which URLEncoder turns into "My+App.apk", while the directory part is
                // kept as is.
                downloadPath = downloadPath.substring(0, index + 1) + URLEncoder.encode(filename, "UTF-8");
                selfUpgradeApp.app.setAppUrl(downloadPath);
                selfUpgradeApp.app.setPackgeName(dataDownload.get("packagename").toString());
                // Throws if "appsize" is missing or not a number, and the outer catch then ends
                // the check without downloading.
                selfUpgradeApp.app.setSize(Long.parseLong(dataDownload.get("appsize").toString()));

                DownloadManager downloadManager = DownloadManager.getIntance();
                // The upgrade folder is a sibling of the download manager's save folder: its
                // parent directory plus "upgrade".
                File upgradeFolder = new File(new File(downloadManager.getSaveFolder()).getParent(), "upgrade");
                File fileToSave = new File(upgradeFolder, selfUpgradeApp.app.getFileName());
                // Rejects server file names whose canonical path falls outside the upgrade folder,
                // such as "../x.apk". Requiring the trailing separator also rejects the folder
                // itself and siblings like "upgrade2".
                if (!fileToSave.getCanonicalPath().startsWith(upgradeFolder.getCanonicalPath() + File.separator)) {
                    if (DEBUG)
                        Log.d(TAG, "upgrade file name is invalid: " + selfUpgradeApp.app.getFileName());
                    return;
                }
                selfUpgradeApp.downloadPath = downloadPath;
                selfUpgradeApp.localPath = fileToSave.getAbsolutePath();
                download(selfUpgradeApp);
            } else {
                if (DEBUG)
                    Log.d(TAG, "local app is already the lastest version.");
            }
        } catch (Exception e) {
            // Any failure in the check is printed and swallowed, so the method returns normally
            // and the caller can clear mInUpgrade.
            e.printStackTrace();
        }
        if (DEBUG)
            Log.d(TAG, taskId + " executePendingUpgrade end");
    }

    private void download(SelfUpgradeApp selfUpgradeApp) {
        if (DEBUG)
            Log.d(TAG, "download " + selfUpgradeApp.downloadPath + "->" + selfUpgradeApp.localPath);
        String url = selfUpgradeApp.downloadPath;
        String path = selfUpgradeApp.localPath;
        // The service is passed as the ICancelable for this download.
        Download.downloadFile(url, path, new UpgradeDownloadCallback(), this);
    }

    private class UpgradeDownloadCallback extends Download.IDownloadCallback.SimpleUIDownloadCallback {
        @Override
        public void onUpdatePercentOnUI(String url, String path, long downloadLength, long contentLength) {
            super.onUpdatePercentOnUI(url, path, downloadLength, contentLength);
        }

        @Override
        public void onCompleteOnUI(String url, String path) {
            super.onCompleteOnUI(url, path);
            if (DEBUG)
                Log.d(TAG, "onCompleteOnUI " + url + "->" + path);
            
            // show the update screen no earlier than DELAY after the last start
            mEndTime = SystemClock.elapsedRealtime();
            // For example, if mStartTime was 10 000 ms and the download completes at 30 000 ms,
            // delayTime is 20 000, so the screen opens 40 000 ms later. A completion at 80 000 ms
            // gives 70 000, which is over DELAY, so it opens at once.
            long delayTime = mEndTime - mStartTime;
            // Resetting the reference means the next completed download is measured from this one,
            // not from service creation.
            mStartTime = mEndTime;
            if(delayTime > DELAY){
                mHandler.post(new Runnable() {
                	@Override
        			public void run() {
        				// The screen opens only if isBackground reports the app's process as not
        				// backgrounded; otherwise the file stays downloaded and no screen appears.
        				// NEW_TASK is required to start an activity from a service context.
        				if(!isBackground(getApplicationContext())) {
                            Intent i = new Intent(getApplicationContext(), BrivenoUpdateActivity.class);
                            i.putExtra("path", path);
        					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        					startActivity(i);
        				}
                	}
        		});
            }else{
                // Same screen launch as the branch above, held back until DELAY has passed since
                // mStartTime's previous value.
                mHandler.postDelayed(new Runnable() {
                	@Override
        			public void run() {
        				if(!isBackground(getApplicationContext())) {
                            Intent i = new Intent(getApplicationContext(), BrivenoUpdateActivity.class);
                            i.putExtra("path", path);
        					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        					startActivity(i);
        				}
        			}
        		}, DELAY - delayTime);
            }
        }

        @Override
        public void onErrorOnUI(String url, String path, String msg) {
            super.onErrorOnUI(url, path, msg);
            if (DEBUG)
                Log.d(TAG, "onErrorOnUI " + url + "->" + path + " " + msg);
        }

        @Override
        public void onCanceledOnUI(String url, String path) {
            super.onCanceledOnUI(url, path);
            if (DEBUG)
                Log.d(TAG, "onCanceledOnUI " + url + "->" + path);
        }
    }

    private void executePendingPull(final String taskId, final boolean show) {
        if (DEBUG)
            Log.d(TAG, taskId + " executePendingPull show->" + show);
        try {
            HashMap<String, Object> dataPull = NetworkManager.getPull(this);
            // The same success contract as the upgrade response applies: a non-empty map with a
            // true "reqsuccess".
            if (dataPull == null || dataPull.size() == 0 || !(Boolean) dataPull.get("reqsuccess")) {
                if (DEBUG)
                    Log.d(TAG, "pull data is unavaliable.");
                return;
            }
            final Pull pull = (Pull) dataPull.get("pull");
            if (DEBUG)
                Log.d(TAG, taskId + " dataPull->" + pull);
            
            // The notification or alarm work is handed to the main thread, and this worker thread
            // finishes without waiting for it.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (DEBUG)
                            Log.d(TAG, taskId + " executePendingPull post Notification id->"
                                    + PULL_ID);
                        if (show) {
                            showPullNotification(pull);
                        } else {
                            // The pull time is a time of day that parse joins with today's date.
                            // For example, at 18:00 a time of "09:30:00" is already past, so the
                            // alarm moves to 09:30 tomorrow.
                            String pullTime = pull.getPuttime();
                            Date dateAlarm = parse(pullTime);
                            long timeNow = System.currentTimeMillis();
                            long timeAlarm = dateAlarm.getTime();
                            if (timeNow > timeAlarm) {
                                // add one day
                                timeAlarm += 24 * 60 * 60 * 1000;
                            }
                            Intent intent = new Intent(ACTION_ALARM);
                            // Request code 0 with the same action yields the same PendingIntent
                            // each time; FLAG_UPDATE_CURRENT refreshes it instead of creating a
                            // new one.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(),
                                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmToPull(taskId, timeAlarm, pendingIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DEBUG)
            Log.d(TAG, taskId + " executePendingPull end");
    }

    private void showPullNotification(Pull pull) {
        if (DEBUG)
            Log.d(TAG, "showPullNotification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
        Intent intent = new Intent(getContext(), BrivenoPullActivity.class);
        intent.putExtra("title", pull.getTitle());
        intent.putExtra("newurl", pull.getNewUrl());
        intent.putExtra("phoneid", pull.getPhoneid());
        intent.putExtra("phonename", pull.getPhonename());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT with request code 0 updates the extras of the existing
        // PendingIntent, so tapping the notification opens the latest pull.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.drawable.icon);
        // Concatenating with "" turns a null title or content into the text "null" instead of
        // passing null to the builder.
        builder.setContentTitle("" + pull.getTitle());
        builder.setContentText("" + pull.getContent());
        builder.setContentIntent(pendingIntent);
        // Tapping the notification dismisses it as well as opening BrivenoPullActivity.
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(PULL_ID, notification);
    }

    private void alarmToPull(String taskId, long timeAlarm, PendingIntent pendingIntent) {
        if (DEBUG)
            Log.d(TAG, taskId + " alarmToPull triggerAtMillis->" + timeAlarm + ", now->" + System.currentTimeMillis());
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Canceling the previous alarm first keeps at most one pending pull alarm set by this
        // service instance.
        if (mAlarmPendingIntent != null) {
            am.cancel(mAlarmPendingIntent);
        }
        mAlarmPendingIntent = pendingIntent;
        // RTC uses wall-clock time and does not wake a sleeping device; the alarm fires once, and
        // AlarmBroadcast then shows the notification.
        am.set(AlarmManager.RTC, timeAlarm, mAlarmPendingIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG)
            Log.d(TAG, "onDestroy");
        // Flags the download as canceled through isCanceled before the receivers are unregistered.
        mCanceled = true;
        unregisterReceiver(mNetworkChangedBroadcast);
        unregisterReceiver(mAlarmBroadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the full "yyyy-MM-dd HH:mm:ss" date from today's date and the given time, both in the
     * default time zone. Text that does not fit the pattern throws ParseException to the caller.
     */
    private Date parse(String time) throws ParseException {
        SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd");
        String ymd = f1.format(new Date());
        String s = ymd + " " + time;
        SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return f2.parse(s);
    }

    @Override
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }
    
     /**
      * Finds the process named after the app's package: a match at foreground importance returns
      * false, a match at any other importance returns true, and no match at all also returns
      * false.
      */
     public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
}
