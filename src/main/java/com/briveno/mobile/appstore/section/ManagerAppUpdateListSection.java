/*
 * Shows the installed, non-system apps for which the store reports a newer version, and drives
 * download, pause, install and open from one button per row. start() checks the network, then a
 * worker thread lists installed packages, sends them to NetworkManager.getAppManage, keeps server
 * entries whose package matches an installed one in mUpgrade and hooks a DownloadListener per pid
 * to DownloadManager. Worker results and download callbacks reach the views only through mHandler,
 * either as messages handled by doMessage or as posted runnables, and the adapter is refilled from
 * mUpgrade. initial(Handler) must run before start() or any click, because mHandler and the views
 * are set there; onDestroy undoes the listener and receiver registrations.
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import android.widget.ArrayAdapter;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Besides being a section, it is PhotoLoader's bitmap source through download(), and the click
 * listener for the list, the row buttons, the update-all button and the refresh button.
 */
public class ManagerAppUpdateListSection implements ISection, PhotoLoader.IDownloadBitmap,
        AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = ManagerAppUpdateListSection.class
            .getSimpleName();
    /**
     * Message codes handled by doMessage; the handler also receives the literal codes 4, 6, 9, 10,
     * 11 and 12, which doMessage switches on directly.
     */
    private static final int UPDATE_STATUS = 100;
    private static final int NET_ERROR_PAGE_VISIBLE = 7;
    private static final int NET_ERROR_PAGE_GONE = 8;
    private static final int NO_UPDADE_APP_VISIBLE = 15;

    private View mContentView;
    private View mLoading;
    private FragmentActivity mContext;
    private View mView;
    private ListView mListView;
    private View mUpdateAllView;
    private DownloadManager mDmger;
    private Button mRefresh;
    private Button mUpdateAll;
    private View mNetErrorView;
    private Handler mHandler;
    private TextView mNoAppTip;
    /**
     * Installed user apps, each with status 5, gathered by getInstalledAppInfo. getUpdateApp
     * removes the ones that match an update, and setDownloadListener then inserts the update
     * entries at its front. It is a Vector because the worker thread writes it.
     */
    private List<App> mUpgradeAndInstalled;
    /**
     * Apps with an available update and the adapter's source. It is a copy-on-write list because
     * the worker thread fills it while the UI thread iterates it in doMessage and onClick.
     */
    private List<App> mUpgrade;
    private AppContentProvider mProvider;
    /**
     * Maps a pid to its listener, so rebinding a row reuses the same listener object. onDestroy
     * walks this map to unregister every listener.
     */
    private Map<String, IDownloadListener> mDownloadData = new ConcurrentHashMap<String, IDownloadListener>();
    private IntentFilter mDownloadStatusFilter;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    /**
     * Guards only the creation of the worker thread in start; the thread's own work runs outside
     * the lock.
     */
    private Object mLock = new Object();
    private PackageManager mPm;
    private PhotoLoader mPhotoLoader;
    private AppUpdateListAdapter mAdapter;
    /**
     * Sent as the page-size parameter; start only ever requests page 1.
     */
    private final int PAGE_SIZE = 100;
    /**
     * Source tag that is handed to ReqDownloadUrl and stored on each app, and in the provider,
     * whenever a download is requested.
     */
    private String mFrom;
    /**
     * Value returned by every DownloadListener.getNotifyFlags.
     */
    private int mGlobalDownloadState = 16;

    /**
     * Registers the package-removal receiver right away and onDestroy unregisters it, so each
     * constructed section needs a matching onDestroy call.
     */
    public ManagerAppUpdateListSection(FragmentActivity pActivity, View pView) {
        mContext = pActivity;
        mView = pView;
        mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
        mDmger = DownloadManager.getIntance();

        mUpgradeAndInstalled = new Vector<App>();
        mUpgrade = new CopyOnWriteArrayList<App>();
        mPm = mContext.getPackageManager();
        mProvider = AppContentProvider.getInstance(mContext);
        mAdapter = new AppUpdateListAdapter(mContext);
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        mDownloadStatusFilter
                .addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mContext.registerReceiver(mDownloadStatusReceiver,
                mDownloadStatusFilter);
        mFrom = "update_manager";
    }

    /**
     * Adapter over mUpgrade entries. getView inflates its own manager_update_list_item rows, so
     * the layout id passed to the superclass is not used for them.
     */
    class AppUpdateListAdapter extends ArrayAdapter<App> {
        public AppUpdateListAdapter(Context context) {
            super(context, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemView vItem;
            // Holder pattern: a new row stores its holder as the view tag, and a recycled row
            // hands it back.
            if (convertView == null) {
                vItem = new ItemView();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.manager_update_list_item, null);
                vItem.mIcon = (ImageView) convertView.findViewById(R.id.img);
                vItem.mItemBarBg = (LinearLayout) convertView
                        .findViewById(R.id.progress_part);
                vItem.mItemDesc = (LinearLayout) convertView
                        .findViewById(R.id.desc_part);
                vItem.mProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.download_progress_bar);
                vItem.mProText = (TextView) convertView
                        .findViewById(R.id.download_pro_text);
                vItem.mName = (TextView) convertView.findViewById(R.id.name);
                vItem.mNewVersion = (TextView) convertView
                        .findViewById(R.id.newver);
                vItem.mSize = (TextView) convertView.findViewById(R.id.size);
                vItem.mOperate = (Button) convertView.findViewById(R.id.update);
                // All row buttons share the section's onClick, which reads the app from the button
                // tag set further down.
                vItem.mOperate.setOnClickListener(ManagerAppUpdateListSection.this);
                convertView.setTag(vItem);
            } else {
                vItem = (ItemView) convertView.getTag();
            }
            String vPhotoUrl = null;
            App vApp = (App) getItem(position);
            // Reuses the pid's listener if one exists and points it at this row's holder, so
            // download callbacks update whichever row now shows the app. A row later rebound to
            // another app stops being updated, because holderNotChanged compares pids.
            DownloadListener listener = (DownloadListener) mDownloadData.get(vApp.getPid());
            if (listener == null) {
                listener = new DownloadListener(vApp);
                mDownloadData.put(vApp.getPid(), listener);
            }
            mDmger.registerNotify(vApp.getPid(), listener);
            listener.vItem = vItem;

            if (vApp != null) {
                // The button carries the App, read by onClick and holderNotChanged. The progress
                // bar carries the pid, matched by message 4. The button also carries the holder
                // under R.id.desc1.
                vItem.mOperate.setTag(vApp);
                vItem.mProgressBar.setTag(vApp.getPid());
                vItem.mOperate.setTag(R.id.desc1, vItem);
                vItem.mName.setText(vApp.getName());
                vItem.mSize.setText(DownloadManagerListSection.fromatAppSize("" + vApp.getSize()));
                vItem.mNewVersion.setText(vApp.getAppVersion());
                // Status picks the row layout: 0 shows the description with the upgrade button, 1
                // shows progress with pause, 2 shows progress with continue, 4 shows install and 5
                // shows open. A status outside these five leaves the recycled views as they were
                // and passes a null key to loadPhoto.
                switch (vApp.getDownloadedStatus()) {
                case 0:
                    setProVisible(vItem, View.GONE);
                    setDescVisible(vItem, View.VISIBLE);
                    vItem.mOperate.setText(R.string.manage_soft_upgrade);
                    vItem.mOperate.setBackgroundDrawable(mContext
                            .getResources().getDrawable(
                                    R.drawable.btn_update_selector));
                    // Only status 0 loads the icon from the remote logo URL. The other statuses
                    // pass "IFLYA " plus the package name, which downloadProxy resolves to the
                    // installed app's own icon.
                    vPhotoUrl = "http://app.store.example//" + vApp.getLogoUrl();
                    break;
                case 1:
                    setProVisible(vItem, View.VISIBLE);
                    setProgress(vItem, vApp.getProgress());
                    setDescVisible(vItem, View.GONE);
                    vItem.mOperate.setText(R.string.pause);
                    vItem.mOperate.setBackgroundDrawable(mContext
                            .getResources().getDrawable(
                                    R.drawable.btn_download_default));
                    vPhotoUrl = "IFLYA "
                            + vApp.getPackgeName();
                    break;
                case 2:
                    setProVisible(vItem, View.VISIBLE);
                    setProgress(vItem, vApp.getProgress());
                    setDescVisible(vItem, View.GONE);
                    vItem.mOperate.setText(R.string.continues);
                    vItem.mOperate.setBackgroundDrawable(mContext
                            .getResources().getDrawable(
                                    R.drawable.btn_continue_selector));
                    vPhotoUrl = "IFLYA "
                            + vApp.getPackgeName();
                    break;
                case 4:
                    setProVisible(vItem, View.GONE);
                    setDescVisible(vItem, View.VISIBLE);
                    vItem.mOperate.setText(R.string.manage_soft_install);
                    vItem.mOperate.setBackgroundDrawable(mContext
                            .getResources().getDrawable(
                                    R.drawable.btn_install_selector));
                    vPhotoUrl = "IFLYA "
                    + vApp.getPackgeName();
                    break;
                case 5:
                    setProVisible(vItem, View.GONE);
                    setDescVisible(vItem, View.VISIBLE);
                    vItem.mOperate.setText(R.string.manage_soft_open);
                    vItem.mOperate
                            .setBackgroundDrawable(mContext
                                    .getResources()
                                    .getDrawable(
                                            R.drawable.btn_open_selector));
                    vPhotoUrl = "IFLYA "
                            + vApp.getPackgeName();
                    break;
                }

                mPhotoLoader.loadPhoto(vItem.mIcon, vPhotoUrl);

            }
            return convertView;
        }

        /**
         * The progress background, the bar and the percent text are always shown or hidden
         * together.
         */
        public void setProVisible(ItemView pItem, int pVisible) {
            pItem.mItemBarBg.setVisibility(pVisible);
            pItem.mProgressBar.setVisibility(pVisible);
            pItem.mProText.setVisibility(pVisible);
        }

        /**
         * For example, 42 puts the bar at 42 and the label at "42%".
         */
        public void setProgress(ItemView pItem, int pPro) {
            pItem.mProgressBar.setProgress(pPro);
            pItem.mProText.setText(pPro + "%");
        }

        public void setDescVisible(ItemView pItem, int pVisible) {
            pItem.mItemDesc.setVisibility(pVisible);
        }

        class ItemView {
            public LinearLayout mItemDesc;
            public LinearLayout mItemBarBg;
            public ImageView mIcon;
            public ProgressBar mProgressBar;
            public TextView mProText;
            public TextView mName;
            public TextView mNewVersion;
            public TextView mSize;
            public Button mOperate;
        }
    }

    /**
     * Refreshes each app's status through GeneralUtil.UpdateAppStatus and then asks doMessage to
     * redraw. A null list does nothing, and mHandler must already be set.
     */
    private void updateAppState(List<App> pList) {
        if (pList != null) {
            for (int i = 0; i < pList.size(); i++) {
                GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
            }
            mHandler.sendEmptyMessage(UPDATE_STATUS);
        }
    }

    /**
     * Binds the views and click listeners and stores the handler that every later message goes to;
     * must run before start.
     */
    @Override
    public void initial(Handler pHandler) {
        mHandler = pHandler;
        mLoading = mView.findViewById(R.id.id_soft_manager_loading);
        mListView = (ListView) mView.findViewById(R.id.manager_update_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mUpdateAllView = mView.findViewById(R.id.id_update_all_part);
        mUpdateAll = (Button) mView.findViewById(R.id.id_update_all);
        mUpdateAll.setOnClickListener(this);

        mNetErrorView = mView.findViewById(R.id.net_error_part);
        mContentView = mView.findViewById(R.id.content_part);

        mRefresh = (Button) mView.findViewById(R.id.id_net_not_well_fresh);
        mRefresh.setOnClickListener(this);
        mNoAppTip = (TextView)mView.findViewById(R.id.no_app_update);
    }

    /**
     * Offline, it shows the network error page without making a request. Online, a worker thread
     * clears both lists, collects installed apps and their package string, and requests category
     * manage_app_upgrade at page 1. The refresh button calls this again.
     */
    @Override
    public void start() {
        Log.d(TAG, "----start--------");
        if (!GeneralUtil.isNetworkStateConnected(mContext)) {
            mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
            return;
        }

        synchronized (mLock) {
            new Thread() {
                public void run() {
                    // Clearing happens on the worker thread, so a repeated start empties both
                    // lists before refilling them.
                    mUpgradeAndInstalled.clear();
                    mUpgrade.clear();
                    String vPkgs = getInstalledAppInfo(mUpgradeAndInstalled);
                    getRequestData("manage_app_upgrade", "", 1, vPkgs);

                }
            }.start();

        }
    }

    /**
     * For each server entry, searches the installed list by package name. A match becomes an
     * update entry with status 0 and the installed version as its old version, and the installed
     * entry is removed so it cannot match again. Server entries without an installed match are
     * dropped. Example: installed [a, b] and server [b, c] give mUpgrade [b] and leave
     * mUpgradeAndInstalled [a].
     */
    private void getUpdateApp(List<App> vTmp) {
        for (int i = 0; i < vTmp.size(); i++) {
            App vApp = vTmp.get(i);
            int vSize = mUpgradeAndInstalled.size();
            for (int j = 0; j < vSize; j++) {
                App vApp2 = mUpgradeAndInstalled.get(j);
                if (vApp2.getPackgeName().equals(vApp.getPackgeName())) {
                    vApp.setDownloadedStatus(0);
                    vApp.setmOldVersion(vApp2.getAppVersion());
                    GeneralUtil.SoftUpdateApp(mContext, vApp);
                    mUpgrade.add(vApp);
                    mUpgradeAndInstalled.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * Runs on the worker thread after getUpdateApp. Gives each update a fresh listener and
     * unregisters any earlier one for the same pid, so a second start still leaves one listener
     * per pid. It inserts the updates at the front of mUpgradeAndInstalled, which puts them there
     * in reverse order, and then restores progress for provider downloads with status 2 or 3.
     */
    private void setDownloadListener() {
        if (mUpgrade.size() > 0) {
            for (int i = 0; i < mUpgrade.size(); i++) {
                App vUpdateApp = mUpgrade.get(i);
                IDownloadListener listener = new DownloadListener(vUpdateApp);
                IDownloadListener vOld = mDownloadData.put(vUpdateApp.getPid(), listener);
                if (vOld != null) {
                    mDmger.unRegisterNotify(vUpdateApp.getPid(), vOld);
                }
                mDmger.registerNotify(vUpdateApp.getPid(), listener);
                mUpgradeAndInstalled.add(0, vUpdateApp);
            }
            List<App> vDownLoads = mProvider.getDownLoadingAppAll();
            if (vDownLoads != null) {
                for (App vApp : vDownLoads) {
                    File vFile = new File(vApp.getPath());
                    switch (vApp.getDownloadedStatus()) {
                    case 2:
                    // Progress is the on-disk file length divided by the provider's recorded size,
                    // copied onto the matching mUpgrade entry; for example, 3,000,000 of
                    // 12,000,000 bytes gives 25.
                    case 3:
                        if (vFile.exists()) {
                            for (int i = 0; i < mUpgrade.size(); i++) {
                                if (mUpgrade.get(i).getPid().equals(vApp.getPid())) {
                                    vApp.setProgress(getPercent(
                                            vFile.length(), vApp.getSize()));
                                    mUpgrade.get(i)
                                            .setProgress(
                                                    getPercent(vFile.length(),
                                                            vApp.getSize()));
                                } else {
                                    continue;
                                }
                            }

                        }

                        break;
                    default:
                        break;

                    }
                }
            }
        }

    }

    /**
     * The cast truncates toward zero: 1,999 of 2,000 bytes gives 0.9995, which becomes 99, so 100
     * is reached only at the full size.
     */
    private int getPercent(long pCurSize, long pTotalSize) {
        double vPercent = Math.floor(pCurSize) / Math.floor(pTotalSize);
        return (int) (vPercent * 100);
    }

    /**
     * Runs on the handler's thread. Returns true for the codes it handles to completion, and false
     * for UPDATE_STATUS, NO_UPDADE_APP_VISIBLE and unknown codes.
     */
    @Override
    public boolean doMessage(Message pMsg) {
        switch (pMsg.what) {
        case UPDATE_STATUS:
            mAdapter.notifyDataSetChanged();
            return false;
        case 10:
            mAdapter.notifyDataSetChanged();
            break;
        case 11:
            App mApp3 = (App) pMsg.obj;
            if (mApp3 != null) {
                // Message 11 maps arg1 1 to status 1, and both 2 and 3 to status 2, before
                // redrawing.
                switch (pMsg.arg1) {
                case 1:
                    mApp3.setDownloadedStatus(1);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    mApp3.setDownloadedStatus(2);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    mApp3.setDownloadedStatus(2);
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
                }
            }
            break;
        case 4:
            // Message 4 carries a row holder in obj, with the pid under "ID" and the percent under
            // "VALUE" in its bundle. It applies only if the holder's progress bar still carries
            // that pid, so a recycled row never shows another app's progress.
            AppUpdateListAdapter.ItemView vSBar = (AppUpdateListAdapter.ItemView) pMsg.obj;
            if (vSBar != null) {
                String vKey = pMsg.getData().getString("ID");
                int vValue = pMsg.getData().getInt("VALUE");
                synchronized (vSBar) {
                    if (vKey.equals(vSBar.mProgressBar.getTag().toString())) {
                        mAdapter.setProgress(vSBar, vValue);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 9:// 开始下载
            // Message 9 comes from the ReqDownloadUrl threads started in onClick; obj is either
            // the App itself or a map holding it under "app".
            App vApp2 = pMsg.obj instanceof HashMap ? (App) ((HashMap<?, ?>) pMsg.obj).get("app")
                    : (App) pMsg.obj;

            if (vApp2 != null) {
                switch (pMsg.arg1) {
                case 2:
                    // arg1 2 only marks the app as downloading (status 1), so the row shows pause.
                    vApp2.setDownloadedStatus(1);
                    break;
                // arg1 3 adds a download task, makes sure the pid has a registered listener,
                // starts the download and marks status 1.
                case 3:// 开始下载
                    mDmger.addTask(vApp2);
                    IDownloadListener listener = mDownloadData.get(vApp2
                            .getPid());
                    if (listener == null) {
                        listener = new DownloadListener(vApp2);
                        mDownloadData.put(vApp2.getPid(), listener);
                    }
                    mDmger.registerNotify(vApp2.getPid(), listener);
                    if (mDmger.play(vApp2.getPid())) {
                        vApp2.setDownloadedStatus(1);
                    }
                    vApp2.setDownloadedStatus(1);
                    break;
                case 4:
                    // arg1 4 puts the app back to status 0, the upgrade button, when it is still
                    // in mUpgrade.
                    String vPid = vApp2.getPid();
                    for (int i = 0; i < mUpgrade.size(); i++) {
                        App vAppErr = mUpgrade.get(i);
                        if (vAppErr.getPid().equals(vPid)) {
                            vApp2.setDownloadedStatus(0);
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            mAdapter.notifyDataSetChanged();

            break;
        case 6:// 卸载

            // Message 6 comes from DownloadStatusReceiver with a removed package name. The scan
            // runs from the end and removes the first match only, then the adapter is rebuilt from
            // mUpgrade.
            String vPackge = pMsg.obj.toString();
            int vCount = mUpgrade.size();
            for (int i = vCount - 1; i >= 0; i--) {
                App vApp3 = mUpgrade.get(i);
                if (vApp3.getPackgeName().equals(vPackge)) {
                    mUpgrade.remove(i);
                    break;
                }
            }
            Log.d(TAG, "doMessage---DEL_LIST_ITEM" + vPackge);
            mAdapter.clear();
            mAdapter.addAll(mUpgrade);
            mAdapter.notifyDataSetChanged();
            
            break;

        case NET_ERROR_PAGE_VISIBLE:
            // Shown when start finds no connection or the request fails.
            mLoading.setVisibility(View.GONE);
            mNetErrorView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
            break;

        case NET_ERROR_PAGE_GONE:
            // A successful load shows the content, recomputes the update-all bar and rebuilds the
            // adapter from the mUpgrade the worker just filled.
            mLoading.setVisibility(View.GONE);
            mNetErrorView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            setUpdateAllViewStatus();
            mAdapter.clear();
            mAdapter.addAll(mUpgrade);
            mAdapter.notifyDataSetChanged();
            break;
        case NO_UPDADE_APP_VISIBLE:
            // Hides loading, the error page and the content, leaving only the no-update tip.
            mLoading.setVisibility(View.GONE);
            mNetErrorView.setVisibility(View.GONE);
            mContentView.setVisibility(View.GONE);
            mNoAppTip.setVisibility(View.VISIBLE);
            return false;
        case 12:
            mAdapter.notifyDataSetChanged();
            setUpdateAllViewStatus();
            break;
        default:
            return false;

        }
        return true;
    }

    /**
     * An empty list hides update-all and shows the no-update tip. Otherwise update-all shows when
     * at least one app has a status other than 4 or 5; for example, statuses [4, 5, 0] show it and
     * [4, 5] hide it.
     */
    private void setUpdateAllViewStatus() {
        if (mUpgrade == null || mUpgrade.size() == 0) {
            mUpdateAllView.setVisibility(View.GONE);
            mNoAppTip.setVisibility(View.VISIBLE);
        } else {
            mNoAppTip.setVisibility(View.GONE);
            //有需要更新的,显示update all按钮
            int i = 0;
            for (App app3 : mUpgrade) {
                if (app3.getDownloadedStatus() != 4
                        && app3.getDownloadedStatus() != 5) {
                    i++;
                }
            }
            if (i > 0) {
                mUpdateAllView.setVisibility(View.VISIBLE);
            } else {
                mUpdateAllView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onResume() {
        mPhotoLoader.resume();
    }

    /**
     * Unregisters every listener from DownloadManager by pid, empties the map and unregisters the
     * receiver registered by the constructor.
     */
    @Override
    public void onDestroy() {
        Set<String> keySet = mDownloadData.keySet();
        for (String pid : keySet) {
            mDmger.unRegisterNotify(pid, mDownloadData.get(pid));
        }
        mDownloadData.clear();
        if (mDownloadStatusReceiver != null) {
            mContext.unregisterReceiver(mDownloadStatusReceiver);
        }
    }

    /**
     * Lists installed packages that lack FLAG_SYSTEM and are not this app. Each becomes an App
     * with status 5, its label, its version name and the size of its APK file. Each is also
     * appended as package,versionName,versionCode followed by '|', for example
     * "a.b,1.2,12|c.d,3.0,30|". With a null list, only the string is built. If building one App
     * fails, that App is skipped but its entry still goes into the string.
     */
    public String getInstalledAppInfo(List<App> pInstalledList) {
        List<PackageInfo> vPkgInfo = mPm.getInstalledPackages(0);
        StringBuffer vBuff = new StringBuffer();
        for (int i = 0, count = vPkgInfo.size(); i < count; i++) {
            PackageInfo p = vPkgInfo.get(i);
            ApplicationInfo appInfo = p.applicationInfo;
            // FLAG_SYSTEM is a single bit, so the AND gives either 0 or the flag, and <= 0 keeps
            // only apps without it.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0
                    && !appInfo.packageName.equals(mContext.getPackageName())) {
                if (pInstalledList != null)
                    try {
                        App vApp = new App();
                        vApp.setDownloadedStatus(5);
                        vApp.setPackgeName(appInfo.packageName);
                        vApp.setName(p.applicationInfo.loadLabel(mPm)
                                .toString());
                        vApp.setAppVersion(p.versionName);
                        File vFile = new File(appInfo.publicSourceDir);
                        vApp.setSize(vFile.length());
                        pInstalledList.add(vApp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                vBuff.append(appInfo.packageName).append(',')
                        .append(p.versionName).append(',')
                        .append(p.versionCode).append('|');
            }
        }
        return vBuff.toString();
    }

    /**
     * Runs on the worker thread from start, so it reports only by message. Protocol and JSON
     * errors show the error page. An IOException with a CMWAP setting clears that setting and
     * repeats the request with the same arguments. Success with items fills mUpgrade and shows the
     * content, and an unsuccessful or empty reply shows the no-update tip. Returns the server
     * list, or null on error.
     */
    public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
            int pCurPage, String pPkgs) {
        HashMap<String, Object> vTmp;
        List<App> vResult = null;

        try {
            vTmp = NetworkManager.getAppManage(mContext, pLoadCat1, pLoadCat2,
                    "yes", PAGE_SIZE + "", pCurPage + "", pPkgs);
        } catch (ClientProtocolException e) {
            vTmp = null;
            e.printStackTrace();
            mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
            return null;
        } catch (IOException e) {
            vTmp = null;
            if (NetworkManager.getCMWAP() != null) {
                NetworkManager.setCMWAP(null);
                vResult = getRequestData(pLoadCat1, pLoadCat2, pCurPage, pPkgs);
                return vResult;
            }
            mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
            return null;
        } catch (JSONException e) {
            vResult = null;
            vTmp = null;
            e.printStackTrace();
            mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
            return null;
        }
        if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
            vResult = (ArrayList<App>) vTmp.get("app_list");
            // The order matters: getUpdateApp fills mUpgrade, setDownloadListener reads it, and
            // only then is NET_ERROR_PAGE_GONE sent, which copies mUpgrade into the adapter.
            if (vResult.size() > 0) {
                getUpdateApp(vResult);
                this.setDownloadListener();
                mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
            } else {
                mHandler.sendEmptyMessage(NO_UPDADE_APP_VISIBLE);
            }
        } else {
            mHandler.sendEmptyMessage(NO_UPDADE_APP_VISIBLE);
        }
        return vResult;
    }

    /**
     * Ignores the broadcast when the extra is missing or
     * ManagerAppInstalledListSection.getInstallApp still finds the package. Otherwise it forwards
     * the package name as message 6.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String vAction = intent.getAction();

            if ("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS".equals(vAction)) {
                String vPackge = intent.getStringExtra("removed_packge");
                if (vPackge == null || ManagerAppInstalledListSection.getInstallApp(context, vPackge) != null)
                    return;
                Message vMsg = new Message();
                vMsg.obj = vPackge;
                vMsg.what = 6;
                Log.d(TAG, "onReceive---" + vPackge);
                mHandler.sendMessage(vMsg);
            }
        }
    }

    /**
     * Per-app download callback tied to the row holder that getView last set. Callbacks update the
     * App's status or progress, then redraw the row only while that row still shows this app.
     */
    class DownloadListener implements IDownloadListener {
        public AppUpdateListAdapter.ItemView vItem;
        private App mApp;

        public DownloadListener(App pApp) {
            mApp = pApp;
        }

        @Override
        public void onFinish() {
            if (mApp != null) {
                // A finished download moves to status 4, the install button; onError instead moves
                // to status 2, the continue button.
                mApp.setDownloadedStatus(4);
            }
            updateUIWithStatus();
        }

        @Override
        public void onProgress(int pValue) {
            mApp.setProgress(pValue);
            updateUIWithStatus();
        }

        @Override
        public void onStateChange(int pState) {
            updateUIWithStatus();
        }

        @Override
        public void onError(int pErrorMsg) {
            mApp.setDownloadedStatus(2);
            updateUIWithStatus();
        }

        @Override
        public int getNotifyFlags() {
            return mGlobalDownloadState;
        }

        /**
         * The check runs before posting and again inside the runnable, because the row may be
         * rebound to another app in between.
         */
        private void updateUIWithStatus() {
            if (holderNotChanged()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holderNotChanged()) {
                            update();
                        }
                    }
                });
            }
        }

        /**
         * Repaints one row's button and progress parts, following the same status cases as
         * getView; a status outside 0, 1, 2, 4 and 5 changes nothing.
         */
        private void update() {
            App vApp = mApp;
            String vPhotoUrl = null;
            switch (vApp.getDownloadedStatus()) {
            case 0:
                setProVisible(vItem, View.GONE);
                setDescVisible(vItem, View.VISIBLE);
                vItem.mOperate.setText(R.string.manage_soft_upgrade);
                vItem.mOperate
                        .setBackgroundDrawable(mContext.getResources()
                                .getDrawable(R.drawable.btn_update_selector));
                vPhotoUrl = "http://app.store.example//" + vApp.getLogoUrl();
                break;
            case 1:
                setProVisible(vItem, View.VISIBLE);
                setProgress(vItem, vApp.getProgress());
                setDescVisible(vItem, View.GONE);
                vItem.mOperate.setText(R.string.pause);
                vItem.mOperate.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.btn_download_default));
                vPhotoUrl = "IFLYA " + vApp.getPackgeName();
                break;
            case 2:
                setProVisible(vItem, View.VISIBLE);
                setProgress(vItem, vApp.getProgress());
                setDescVisible(vItem, View.GONE);
                vItem.mOperate.setText(R.string.continues);
                vItem.mOperate
                        .setBackgroundDrawable(mContext.getResources()
                                .getDrawable(R.drawable.btn_continue_selector));
                vPhotoUrl = "IFLYA " + vApp.getPackgeName();
                break;
            case 4:
                setProVisible(vItem, View.GONE);
                setDescVisible(vItem, View.VISIBLE);
                vItem.mOperate.setText(R.string.manage_soft_install);
                vItem.mOperate
                        .setBackgroundDrawable(mContext.getResources()
                                .getDrawable(R.drawable.btn_install_selector));
                vPhotoUrl = "IFLYA " + vApp.getPackgeName();
                break;
            case 5:
                setProVisible(vItem, View.GONE);
                setDescVisible(vItem, View.VISIBLE);
                vItem.mOperate.setText(R.string.manage_soft_open);
                vItem.mOperate.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.btn_open_selector));
                vPhotoUrl = "IFLYA " + vApp.getPackgeName();
                break;
            }
        }

        public void setProVisible(AppUpdateListAdapter.ItemView pItem, int pVisible) {
            pItem.mItemBarBg.setVisibility(pVisible);
            pItem.mProgressBar.setVisibility(pVisible);
            pItem.mProText.setVisibility(pVisible);
        }

        public void setProgress(AppUpdateListAdapter.ItemView pItem, int pPro) {
            pItem.mProgressBar.setProgress(pPro);
            pItem.mProText.setText(pPro + "%");
        }

        public void setDescVisible(AppUpdateListAdapter.ItemView pItem, int pVisible) {
            pItem.mItemDesc.setVisibility(pVisible);
        }

        /**
         * True only when the holder exists, its button carries an App and that App's pid equals
         * this listener's. After scrolling, the button may hold another app, and then the callback
         * is ignored.
         */
        private boolean holderNotChanged() {
            if (vItem == null || vItem.mOperate == null
                    || (App) vItem.mOperate.getTag() == null) {
                return false;
            }
            if (mApp != null) {
                return ((App) vItem.mOperate.getTag()).getPid().equals(
                        mApp.getPid());
            } else {
                return false;
            }
        }
    }

    /**
     * Row clicks do nothing here; all actions go through the row button in onClick.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.update:
            App vApp = (App) v.getTag();
            if (vApp != null) {
                // Status 0 or 2 requests a download URL on a new thread, with the result coming
                // back as message 9. Status 1 pauses and moves to 2. Status 4 installs the file at
                // getPath(). Status 5, labelled "open", launches the installed app.
                if (2 == vApp.getDownloadedStatus()
                        || vApp.getDownloadedStatus() == 0) {
                    Message vMsg = new Message();
                    vMsg.what = 9;
                    vMsg.obj = vApp;
                    Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler,
                            vMsg,mFrom);
                    vApp.setmFrom(mFrom);
                    mProvider.updateAppFrom(vApp, mFrom);
                    if (vRun.getState() != Thread.State.TERMINATED)
                        vRun.start();
                } else if (1 == vApp
                        .getDownloadedStatus()) {
                    // Status and label change before DownloadManager is told to pause, so the
                    // button shows continue at once.
                    vApp.setDownloadedStatus(2);
                    TextView v1 = (TextView) v;
                    v1.setText(R.string.continues);
                    mDmger.pause(vApp.getPid());
                } else if (4 == vApp
                        .getDownloadedStatus()) {
                    String path = vApp.getPath();
                    String vPrice = vApp.getPrice();
                    GeneralUtil.installApk(mContext, path, vPrice);
                } else if (5 == vApp
                        .getDownloadedStatus()) {
                    FileManager.openApp(vApp.getPackgeName(), mContext);
                }

            }
            break;
        // Offline, this only shows a toast. Online, it disables the button and starts one URL
        // request thread for every app not in status 4, with each result arriving as message 9.
        case R.id.id_update_all:
            if (mUpgrade != null) {
                if (!GeneralUtil.isNetworkStateConnected(mContext)) {
                    Toast.makeText(mContext, R.string.attention_geterror,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (mUpgrade.size() > 0) {
                        v.setEnabled(false);
                        for (int i = 0; i < mUpgrade.size(); i++) {
                            App vApp2 = mUpgrade.get(i);
                            if (vApp2.getDownloadedStatus() != 4) {
                                Message vMsg2 = new Message();
                                vMsg2.what = 9;
                                vMsg2.obj = vApp2;
                                new ReqDownloadUrl(mContext, vApp2, mHandler,
                                        vMsg2,mFrom).start();
                                vApp2.setmFrom(mFrom);
                                mProvider.updateAppFrom(vApp2, mFrom);
                            }
                        }
                    }
                }
            }
            break;
        case R.id.id_net_not_well_fresh:
            start();
            break;
        default:
            break;
        }

    }

    /**
     * PhotoLoader's fetch hook for the keys passed to loadPhoto in getView.
     */
    @Override
    public Bitmap download(String pUrl) throws OutOfMemoryError {
        return downloadProxy(pUrl);

    }

    /**
     * "IFLYA " keys are split at the space and return the installed package's icon. If the package
     * is not installed or its icon is not a BitmapDrawable, the exception is caught and the same
     * key is passed to NetworkManager.getPicBitmap. Returns null when mUpgrade or the key is null,
     * or when the network read fails.
     */
    private Bitmap downloadProxy(String pUrl) {
        if (mUpgrade != null && pUrl != null) {
            if (pUrl.startsWith("IFLYA")) {
                try {
                    String vPackgeName = pUrl.split(" ")[1];
                    BitmapDrawable vIcon = (BitmapDrawable) mPm
                            .getApplicationIcon(getInstallApp(mContext,
                                    vPackgeName).applicationInfo);
                    return vIcon.getBitmap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                return NetworkManager.getPicBitmap(pUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Returns null when the package is not installed, so callers must check the result.
     */
    public static PackageInfo getInstallApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return packageInfo;
    }

}
