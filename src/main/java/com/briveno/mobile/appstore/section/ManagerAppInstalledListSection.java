/*
 * Lists the user's installed non-system apps, each row with a button that starts an uninstall, and
 * drops a row once a removal broadcast confirms the package is gone. The constructor registers the
 * broadcast receiver. initial binds the views and keeps the handler, and it must run before start.
 * start loads the packages on a background thread and posts message 5 or 7 to that handler, and
 * doMessage turns those messages into list or empty-state updates. Row icons are fetched lazily:
 * PhotoLoader calls back into download with a package name.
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
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import android.widget.ArrayAdapter;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManagerAppInstalledListSection implements ISection, PhotoLoader.IDownloadBitmap, View.OnClickListener {
    /**
     * Message code for the empty state; the loaded (5) and removed (6) codes are written as
     * literals in start, doMessage and the receiver.
     */
    private final static int NO_APP_INSTALLED_VISIBLE = 7;
    private static final String TAG = ManagerAppInstalledListSection.class.getSimpleName();
    /**
     * Only guards the creation of the loader thread in start; reads and writes of mInstalledApp
     * are not done under it.
     */
    private Object mLock = new Object();
    private FragmentActivity mContext;
    // root view and its loading / content parts
    private View mView, mLoading, mContentView;
    private ListView mListView;
    private Handler mHandler;
    private AppInstalledListAdapter mAdapter;
    private List<App> mInstalledApp;
    private TextView mNoAppTip;
    private PackageManager mPm;
    private PhotoLoader mPhotoLoader;
    private RemoveAppReceiver mDownloadStatusReceiver;
    private IntentFilter mDownloadStatusFilter;

    /**
     * Registers the receiver here rather than in initial, so onDestroy has to be called to
     * unregister it.
     */
    public ManagerAppInstalledListSection(FragmentActivity pActivity,
                                          View pView) {
        mContext = pActivity;
        mView = pView;
        mPm = mContext.getPackageManager();
        mAdapter = new AppInstalledListAdapter(mContext);
        mInstalledApp = new ArrayList<>();

        // Passes this section as the bitmap source, so icon loads end up in download; default_icon
        // is given for rows without an icon yet.
        mPhotoLoader = new PhotoLoader(mContext, this,R.drawable.default_icon);

        mDownloadStatusReceiver = new RemoveAppReceiver();
        mDownloadStatusFilter = new IntentFilter();
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mContext.registerReceiver(mDownloadStatusReceiver,
                mDownloadStatusFilter);
    }

    @Override
    public void initial(Handler pHandler) {
        // Stored for start's worker thread and the receiver; both post to it, so initial must
        // precede them.
        mHandler = pHandler;

        mLoading = mView.findViewById(R.id.id_soft_manager_loading);
        mListView = (ListView) mView.findViewById(R.id.manager_installed_list);
        mListView.setAdapter(mAdapter);
        mContentView = mView.findViewById(R.id.content_part);
        mNoAppTip = (TextView) mView.findViewById(R.id.no_app_installed);
    }

    @Override
    public void start() {
        synchronized (mLock) {

            new Thread() {
                public void run() {
                    // Replaces the list reference from the worker thread; the adapter only sees
                    // the new apps after message 5 copies them in.
                    mInstalledApp = getInstalledAppInfo();
                    if (mInstalledApp.size() > 0)
                        mHandler.sendEmptyMessage(5);
                    else
                        mHandler.sendEmptyMessage(NO_APP_INSTALLED_VISIBLE);
                }
            }.start();
        }
    }

    public List<App> getInstalledAppInfo() {
        List<App> installList = new ArrayList<App>();
        // Flags 0 request no extra package detail; only applicationInfo and versionName are read
        // below.
        List<PackageInfo> vPkgInfo = mPm.getInstalledPackages(0);
        PackageInfo p;
        App vApp;
        File vFile;
        ApplicationInfo info;
        int count = vPkgInfo.size();
        for (int i = 0; i < count; i++) {
            p = vPkgInfo.get(i);
            info = p.applicationInfo;
            // skip system apps and this app itself
            if (((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
                    || info.packageName.equals(mContext.getPackageName()))
                continue;
            // A failure for one package skips just that package instead of aborting the whole
            // scan.
            try {
                vApp = new App();
                vApp.setDownloadedStatus(5);
                vApp.setPackgeName(info.packageName);
                vApp.setName((String) p.applicationInfo.loadLabel(mPm)
                        .toString());
                vApp.setAppVersion(p.versionName);
                // Size is the length of the file at publicSourceDir only, without data or cache.
                vFile = new File(info.publicSourceDir);
                vApp.setSize(vFile.length());
                installList.add(vApp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return installList;
    }

    @Override
    public boolean doMessage(Message pMsg) {
        // Unknown codes return false so the handler's owner can pass them to other sections.
        boolean vBoo = true;
        switch (pMsg.what) {
            // Clears before adding, so a repeated load does not duplicate rows.
            case 5:
                mLoading.setVisibility(View.GONE);
                mAdapter.clear();
                mAdapter.addAll(mInstalledApp);
                mAdapter.notifyDataSetChanged();
                break;
            //卸载成功
            case 6:
                String vPackge = pMsg.obj.toString();
                int vCount = mInstalledApp.size();
                App vApp;
                // Scans from the end and stops at the first match. It removes the entry from
                // mInstalledApp by index and from the adapter by object, keeping both in the same
                // order. An unknown package only triggers a refresh.
                for (int i = vCount - 1; i >= 0; i--) {
                    vApp = mInstalledApp.get(i);
                    if (vApp.getPackgeName().equals(vPackge)) {
                        mInstalledApp.remove(i);
                        mAdapter.remove(vApp);
                        break;
                    }
                }

                mAdapter.notifyDataSetChanged();
                break;

            // Hides the content part as well, so only the tip shows.
            case NO_APP_INSTALLED_VISIBLE:
                mLoading.setVisibility(View.GONE);
                mContentView.setVisibility(View.GONE);
                mNoAppTip.setVisibility(View.VISIBLE);
                break;
            default:
                vBoo = false;
                break;
        }
        return vBoo;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in the constructor.
        if (mDownloadStatusReceiver != null)
            mContext.unregisterReceiver(mDownloadStatusReceiver);
    }

    @Override
    public Bitmap download(String pUrl) throws OutOfMemoryError {
        Bitmap vBitmap = null;
        try {
            Drawable vIcon = mPm.getApplicationIcon(pUrl);
            if (vIcon instanceof BitmapDrawable) {
                vBitmap = ((BitmapDrawable) vIcon).getBitmap();
            } else {
                vBitmap = Bitmap.createBitmap(vIcon.getIntrinsicWidth(),
                        vIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas vCanvas = new Canvas(vBitmap);
                vIcon.setBounds(0, 0, vCanvas.getWidth(), vCanvas.getHeight());
                vIcon.draw(vCanvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vBitmap;

    }

    /**
     * Returns null when the package cannot be resolved, which the receiver reads as "removed".
     */
    public static PackageInfo getInstallApp(Context context,
                                            String availableAppPackageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    availableAppPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return packageInfo;
    }

    @Override
    public void onClick(View v) {
        // getView puts the row's App on the button's tag, so the clicked view is expected to be
        // that button.
        App vApp = (App) v.getTag();
        switch (v.getId()) {
            case R.id.operate:
                // Only launches the uninstall; the row is removed later through the broadcast and
                // message 6.
                FileManager.uninstall(vApp.getPackgeName(), mContext);
                break;
            default:
                break;
        }
    }

    private class AppInstalledListAdapter extends ArrayAdapter<App> {
        public AppInstalledListAdapter(Context context) {
            // The resource id is not used because getView inflates its own layout.
            super(context, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("ListAdapter", "installed--position--getCount" + position + "---" + getCount());
            ItemView vItem = null;
            // New rows inflate the layout and cache child views in an ItemView tag. Recycled rows
            // reuse that holder, so the click listener is attached once per view.
            if (convertView == null) {
                vItem = new ItemView();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.manager_installed_list_item, null);
                vItem.mIcon = (ImageView) convertView.findViewById(R.id.img);
                vItem.mName = (TextView) convertView.findViewById(R.id.name);
                vItem.mOperate = (Button) convertView
                        .findViewById(R.id.operate);
                vItem.mOperate.setOnClickListener(ManagerAppInstalledListSection.this);
                convertView.setTag(vItem);
            } else {
                vItem = (ItemView) convertView.getTag();
            }
            // Reads from mInstalledApp instead of getItem, which relies on the adapter and
            // mInstalledApp holding the same apps in the same order.
            App vApp = mInstalledApp.get(position);
            if (vApp != null) {
                // Rebinds the tag on every call because recycled buttons otherwise keep the
                // previous row's app.
                vItem.mOperate.setTag(vApp);
                vItem.mName.setText(vApp.getName());
                mPhotoLoader.loadPhoto(vItem.mIcon, vApp.getPackgeName());
            }
            return convertView;
        }

        class ItemView {
            public ImageView mIcon;
            public TextView mName;
            public Button mOperate;
        }
    }

    class RemoveAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String vAction = intent.getAction();

            if ("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS".equals(vAction)) {
                String vPackge = intent.getStringExtra("removed_packge");
                // A missing extra or a package that still resolves is ignored. Only a package
                // confirmed gone reaches the handler.
                if (vPackge == null || getInstallApp(context, vPackge) != null)
                    return;
                // Message 6 carries the package name in obj, matching doMessage's removal case.
                Message vMsg = new Message();
                vMsg.obj = vPackge;
                vMsg.what = 6;
                mHandler.sendMessage(vMsg);
            }
        }

    }


}
