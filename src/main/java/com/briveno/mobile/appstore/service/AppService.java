/*
 * A started-only service that listens for download-status broadcasts and reports each finished
 * download to the server. onCreate registers a permission-protected receiver, and each broadcast
 * it accepts starts an AsyncTask. The task posts the report off the main thread, asks for a
 * user-score refresh when the server answers with success, and then posts a notification on the
 * main thread. onDestroy unregisters the receivers, clears the interrupt flag and cancels every
 * notification from NotificationManagerUtil.
 */
package com.briveno.mobile.appstore.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.util.NotificationManagerUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AppService extends Service {

    public static final String TAG = "AppService";

    public static final String BROADCAST_DOWNLOAD_UPDATE = "com.briveno.mobile.appstore.download.update";
    public static final String BROADCAST_DOWNLOAD_COMPLETE = "com.briveno.mobile.appstore.download.complete";
    public static final String BROADCAST_DOWNLOAD_ERROR = "com.briveno.mobile.appstore.download.error";
    public static final String BROADCAST_DOWNLOAD_OUTOFTIME = "com.briveno.mobile.appstore.download.outoftime";
    public static final String BROADCAST_DOWNLOAD_CANCEL = "com.briveno.mobile.appstore.check.cancel";
    public static final String BROADCAST_CHECK_UPDATE = "com.briveno.mobile.appstore.check.update";

    public static final String DOWNLOAD_PROGRESS_VALUE = "progress_value";
    public static final String DOWNLOAD_APP_DBID = "app_db_id";
    public static final String DOWNLOAD_APP_PID = "app_pid";
    public static final String DOWNLOAD_ERROR_TYPE = "error_type";

    public static final String SMSRECVIERS = "android.provider.Telephony.SMS_RECEIVED";

    public static final String CHECK_CMD = "check";
    public static final String UPDATE_SYSTEM_PACKAGE = "update_system_package";
    public static final String IS_CHECK_SELF_FIRST = "IS_CHECK_SELF_FIRST";
    public static final String UPDATE_SELF = "update_self";
    public static final String MYREVIEW_PID = "myreview_pid";
    public static final String MYREVIEW_COMMENT = "myreview_comment";
    public static final String MYREVIEW_RATE = "myreview_rate";
    public static final String POST_REVIEW = "post_review";

    /**
     * Set to true by an update_system_package start command and cleared in onDestroy.
     */
    private boolean isNotInterrupt = true;
    private AppContentProvider mAppProvider;
    private BroadcastReceiver mUnmountReceiver = null;
    private PostDownloadFinishReceiver mPostInstalledReceiver = null;
    private Thread updateSelfThread = null;
    private int appStoreId = 1;
    private int appCancleId = -1;
    private Handler uiHandler;

    private int i;
    private int j;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        mAppProvider = AppContentProvider.getInstance(this);
        mPostInstalledReceiver = new PostDownloadFinishReceiver();
        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction("com.briveno.appstore.android.POST_DOWNLOAD_STATUS");
        // Senders need the app's signature permission, so other apps cannot post reports.
        registerReceiver(mPostInstalledReceiver, installFilter,
                "com.briveno.mobile.appstore.permission.POST_DOWNLOAD_STATUS", null);

        // Bound to the main looper, so work posted here runs on the UI thread whatever thread
        // posts it.
        uiHandler = new Handler(this.getMainLooper());
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // The intent can be null when the system restarts the service, so it is checked before the
        // extra is read.
        if (intent != null) {
            String check = intent.getStringExtra(CHECK_CMD);
            if (check != null && check.equals(UPDATE_SYSTEM_PACKAGE)) {
                if (!isNotInterrupt) {
                    isNotInterrupt = true;
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        // Each receiver is nulled after unregistering, because unregistering one that is no longer
        // registered throws IllegalArgumentException.
        if (mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }
        if (mPostInstalledReceiver != null) {
            unregisterReceiver(mPostInstalledReceiver);
            mPostInstalledReceiver = null;
        }

        if (isNotInterrupt) {
            isNotInterrupt = false;
        }
        // Clears the service's notifications so none outlive it.
        NotificationManagerUtil.getInstance().cancelAll();
        super.onDestroy();
    }

    /**
     * Copies the download id, package id and origin out of the broadcast and hands them to the
     * background reporter; a missing extra arrives as null.
     */
    private class PostDownloadFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.briveno.appstore.android.POST_DOWNLOAD_STATUS")) {
                String download_id = intent.getStringExtra("APP_DOWNLOAD_ID");
                String pid = intent.getStringExtra("APP_PID");
                String from = intent.getStringExtra("from");
                postDownloadSuccessThread(pid, download_id, from);
            }

        }
    }

    /**
     * doInBackground does the network call off the main thread, and onPostExecute then shows the
     * success notification on the main thread.
     */
    private void postDownloadSuccessThread(final String pid, final String download_id, final String from) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, Object> vTmp = null;
                // Any of the three exceptions is only printed, so vTmp stays null and no score
                // broadcast is sent.
                try {
                    vTmp = NetworkManager.postDownloadSuccess(AppService.this, pid, download_id, from, "downloaded");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (vTmp != null) {
                    // A reqsuccess of true from the server triggers the broadcast that asks for
                    // the user's score to be reloaded.
                    if ((Boolean) vTmp.get("reqsuccess"))
                        sendBroadcast(new Intent("briveno_get_user_score"));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Runs on the main thread after doInBackground, so the success notification is
                // posted whether or not the report reached the server.
                NotificationManagerUtil.getInstance().postDownloadSuccess(pid);
            };

        }.execute();
    }

    /**
     * Uses an explicit intent, so any context can stop the service without holding a reference to
     * it.
     */
    public static void stopAppService(Context context) {
        Intent intent = new Intent(context, AppService.class);
        context.stopService(intent);
    }
}
