/*
 * Shows the app store's download list as a ListView adapter with a "downloading" section and a
 * "done" section, and drives pause, resume, install and delete for each row. start() reads every
 * download record from AppContentProvider on a worker thread and builds the row list. It posts
 * that list as a what=1 message that doMessage applies on the handler's thread. Each row's
 * DownloadTask is registered with DownloadManager, and its callbacks change the app's status and
 * post what=2 (redraw) or what=4 (progress) messages. A broadcast receiver drops rows by pid, and
 * onDestroy unregisters everything and saves the recorded progress values.
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.util.NotificationManagerUtil;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DownloadManagerListSection extends BaseAdapter implements ISection, PhotoLoader.IDownloadBitmap,
		AbsListView.OnScrollListener , AdapterView.OnItemClickListener,View.OnClickListener{
    private FragmentActivity mContext;
    private ListView mListView;
    private Handler mHandler;
    private PhotoLoader mPhotoLoader;
    private DownloadManager mDmger;
    private AppContentProvider mProvider;
    private LayoutInflater mInflater;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    private IntentFilter mDownloadStatusFilter;
    /**
     * Returned to DownloadManager by every task's getNotifyFlags: 16 while the screen is resumed,
     * 0 after onStop or onDestroy.
     */
    private int mGlobalDownLoadState = 16;
    /**
     * The row model read by getView. A DownloadTask with a null app is the "downloading" header, a
     * null entry is the "done" header, and finished apps follow that null. doMessage keeps this
     * same list object once it exists.
     */
    private List<DownloadTask> mResult;
    /**
     * Last progress reported for each pid whose row was on screen, written back through the
     * provider in onDestroy.
     */
    private HashMap<String, Integer> mProValue = new HashMap<String, Integer>();
    private View mBack,mNotDownlad;
    /**
     * Set while start()'s loader thread runs, so that a second call during a load returns at once.
     */
    private boolean mLock;
    private static final int DELAYE_TIME = 800;
    /**
     * True while a delayed what=2 message is pending; doMessage clears it when any what=2 message
     * is handled.
     */
    private boolean doDelayedMsg = false;
    /**
     * Registers the package-added receiver at once; onDestroy is the only place it is
     * unregistered.
     */
    public DownloadManagerListSection(FragmentActivity pContext) {
        mContext = pContext;
        mPhotoLoader = new PhotoLoader(mContext, this,
                R.drawable.default_icon);
        mDmger = DownloadManager.getIntance();
        mProvider = AppContentProvider.getInstance(mContext);
        mInflater = LayoutInflater.from(mContext);
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        mDownloadStatusFilter
                .addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        mContext.registerReceiver(mDownloadStatusReceiver,
                mDownloadStatusFilter);
        mLock = false;
    }

    @Override
    public void initial(Handler pHandler) {
        mHandler = pHandler;
        mListView = (ListView) mContext.findViewById(R.id.id_download_list);
        mNotDownlad = mContext.findViewById(R.id.id_not_downloading);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(this);

        mBack = mContext.findViewById(R.id.back);
        mBack.setClickable(true);
        mBack.setOnClickListener(this);
    }

    @Override
    public void start() {
        // Loads only while the list is empty. After that, rows change only through task callbacks,
        // the receiver and delete clicks.
        if (mResult == null || mResult.size() <= 0) {
            if(!mLock){
                mLock = true;
            }else{
                return;
            }
            new Thread() {
                public void run() {
                    List<DownloadTask> vTmp = new ArrayList<DownloadTask>();
                    List<App> vDownLoads = mProvider.getDownLoadingAppAll();
                    boolean isDone = false;
                    if (vDownLoads != null) {
                        // The "downloading" header goes first unless the first record is already
                        // finished (status 4).
                        if (vDownLoads.get(0).getDownloadedStatus() != 4) {
                            vTmp.add(new DownloadTask(null));
                        }
                        for (App vApp : vDownLoads) {
                            DownloadTask vTask = new DownloadTask(vApp);
                            // The task receives progress, state, error and finish callbacks for
                            // this pid until onDestroy unregisters it.
                            mDmger.registerNotify(vApp.getPid(), vTask);

                            File vFile = new File(vApp.getPath());
                            switch (vApp.getDownloadedStatus()) {
                            case 4:
                                // A finished app keeps its row only while its file still exists.
                                // The first such app puts the null "done" header in front of it,
                                // and its progress shows as 100.
                                if (vFile.exists()) {
                                    if (!isDone) {
                                        vTmp.add(null);
                                        isDone = true;
                                    }
                                    vApp.setProgress(100);
                                    vTmp.add(vTask);
                                } else {
                                    // A finished record whose file is gone is deleted instead of
                                    // being shown.
                                    mProvider.deleteApp(vApp.getPid());
                                }
                                break;
                            case 2:
                            case 3:
                                if (vFile.exists()) {
                                    // Progress for a paused row comes from the partial file's
                                    // length. For example, 512000 of 1024000 bytes gives 50.
                                    vApp.setProgress(getPercent(vFile.length(),
                                            vApp.getSize()));
                                    vTmp.add(vTask);
                                }else{
                                	// When the first record's file is missing, the "downloading"
                                	// header added for it is taken back out. The check below
                                	// restores the header if another task then sits at index 0.
                                	if(vDownLoads.indexOf(vApp)==0){
                                		if(vTmp.size()>0){
                                			vTmp.remove(0);
                                		}
                                	}
                                	mProvider.deleteApp(vApp.getPid());
                                }
                                break;
                            default:
                                // Status 1 and any other status not handled above are listed as
                                // they are.
                                vTmp.add(vTask);
                                break;
                            }
                        }
                    }

                    // A task left at index 0 would be drawn as the "downloading" header, so the
                    // header goes back in front of it.
                    if (!vTmp.isEmpty() && vTmp.get(0) != null
                            && vTmp.get(0).mAppData != null) {
                        vTmp.add(0, new DownloadTask(null));
                    }
                    // The list goes to doMessage as what=1 so that the adapter is changed only on
                    // the handler's thread. The lock is released only after the message is sent.
                    Message vMsg = new Message();
                    vMsg.obj = vTmp;
                    vMsg.what = 1;
                    mHandler.sendMessage(vMsg);
                    mLock = false;
                };
            }.start();

        }
    }

    /**
     * Truncates toward zero, so 999 of 1000 bytes gives 99. pTotalSize must be positive for the
     * result to stay in 0..100.
     */
    private int getPercent(long pCurSize, long pTotalSize) {
        double vPercent = (double) Math.floor(pCurSize)
                / (double) Math.floor(pTotalSize);
        return (int) (vPercent * 100);
    }

    @Override
    public boolean doMessage(Message pMsg) {
        boolean vRet = true;
        switch (pMsg.what) {
        case 1:
        	mListView.setVisibility(View.VISIBLE);
            List<DownloadTask> vTmp = (List<DownloadTask>) pMsg.obj;
            if (vTmp != null) {
                if (mResult != null) {
                    // Copies into the existing list rather than swapping references, so any tasks'
                    // copies made from mResult keep working on the same object.
                    mResult.clear();
                    mResult.addAll(vTmp);
                } else {
                    mResult = vTmp;
                }
            }
            refresh();
            break;
        case 2:
            notifyDataSetChanged();
            doDelayedMsg = false;
            break;
        case 3:
            DownloadTask vTask = (DownloadTask) pMsg.obj;
            if (vTask != null) {
                App vApp = vTask.mAppData;
                if (vApp != null) {
                    // arg1 3 re-queues the app in DownloadManager as paused, re-registers its
                    // listener and starts it. arg1 4 sets the row back to paused. arg1 2 changes
                    // nothing.
                    if (3 == pMsg.arg1) {
                        vApp.setDownloadedStatus(2);
                        mDmger.addTask(vApp);
                        mDmger.registerNotify(vApp.getPid(), vTask);
                        mDmger.play(vApp.getPid());
                    } else if (2 == pMsg.arg1) {
                    } else if (4 == pMsg.arg1) {
                        vApp.setDownloadedStatus(2);
                        notifyDataSetChanged();
                    }
                }
            }
            break;
        case 4:
            ItemView vSBar = (ItemView) pMsg.obj;
            if (vSBar != null) {
                String vKey = pMsg.getData().getString("ID");
                int vValue = pMsg.getData().getInt("VALUE");
                synchronized (vSBar) {
                    // The row may have been recycled for another app since the progress was
                    // posted. The value is drawn only if the bar's pid tag still matches the
                    // message's ID.
                    String vTag = (String) vSBar.mProgressBar.getTag()
                            .toString();
                    if (vKey.equals(vTag)) {
                        setProgress(vSBar, vValue);
                    }
                }
            }
            break;
        default:
            vRet = false;
            break;
        }
        return vRet;
    }

    @Override
    public void onResume() {
        mPhotoLoader.resume();
        mGlobalDownLoadState = 16;
    }

    @Override
    public void onDestroy() {
        mPhotoLoader.stop();
        mContext.unregisterReceiver(mDownloadStatusReceiver);
        mGlobalDownLoadState = 0;
        if (mResult != null) {
            for (DownloadTask vTask : mResult) {
                if (vTask != null && vTask.mAppData != null) {
                    mDmger.unRegisterNotify(vTask.mAppData.getPid(), vTask);
                }
            }
        }
        mProvider.modiProessValue(mProValue);
    }

    public void onStop() {
        mPhotoLoader.pause();
        mGlobalDownLoadState = 0;
    }

    /**
     * Row model and DownloadManager listener for one app. mSBar is the row view last bound to it
     * in getView; it may since have been reused for another app.
     */
    class DownloadTask implements IDownloadListener {
        public ItemView mSBar;
        public App mAppData;

        public DownloadTask(App pApp) {
            mAppData = pApp;
        }

        @Override
        public void onFinish() {
            mAppData.setDownloadedStatus(4);
            LinkedList<DownloadTask> vChenges = new LinkedList<DownloadTask>();
            vChenges.addAll(mResult);
            vChenges.remove(this);
            DownloadTask vTask;
            boolean isDownload = false;
            int index = -1;
            for (int i = 0; i < vChenges.size(); i++) {
                vTask = vChenges.get(i);
                if (vTask == null) {
                    // Keeps the position of the last null in the copy, which is the "done" header,
                    // so that this task can be inserted right after it.
                    index = i;
                }

                if (vTask != null && vTask.mAppData != null) {
                    if (vTask.mAppData.getDownloadedStatus() != 4) {
                        isDownload = true;
                    }
                }
            }
            if (!vChenges.contains(this)) {
                if (index == -1) {
                    vChenges.add(null);
                    vChenges.add(this);
                } else {
                    vChenges.add(index + 1, this);
                }
            }
            if (!isDownload) {
                if (vChenges.size() > 0) {
                    vChenges.remove(0);
                }
            }

            // The new order goes back into the same mResult object, and what=2 redraws it on the
            // handler's thread.
            mResult.clear();
            mResult.addAll(vChenges);
            mHandler.sendEmptyMessage(2);
        }

        @Override
        public void onProgress(int pValue) {
            // The app always stores the value, so a later getView shows it. A message is posted
            // only while this task's row view is still tagged with its pid.
            mAppData.setProgress(pValue);
            if (mSBar != null
                    && mSBar.mProgressBar.getTag().toString()
                            .equals(mAppData.getPid())) {
                mProValue.put(mAppData.getPid(), pValue);
                Message vMsg = new Message();
                Bundle vB = new Bundle();
                vMsg.what = 4;
                vMsg.obj = mSBar;
                vB.putString("ID", mAppData.getPid());
                vB.putInt("VALUE", pValue);
                vMsg.setData(vB);
                mHandler.sendMessage(vMsg);
            }
        }

        @Override
        public void onStateChange(int pState) {
            // States 2 and 3 both show as paused (2), which makes the button offer "continue";
            // other states keep the current status.
            switch (pState) {
            case 1:
                mAppData.setDownloadedStatus(1);
                break;
            case 2:
                mAppData.setDownloadedStatus(2);
                break;
            case 3:
                mAppData.setDownloadedStatus(2);
                break;
            default:
                break;
            }
            mHandler.sendEmptyMessage(2);
        }

        @Override
        public void onError(int pErrorMsg) {
            // A failed download falls back to paused so that the user can press continue to retry.
            mAppData.setDownloadedStatus(2);
            mHandler.sendEmptyMessage(2);
        }

        @Override
        public int getNotifyFlags() {
            return mGlobalDownLoadState;
        }
    }

    class ItemView {
        public ProgressBar mProgressBar;
        public LinearLayout mItemBarBg;
        public TextView mVersion;
        public Button mOperate, mDelet;
        public TextView mName;
        public ImageView mIcon;
        public TextView mSize;
        public TextView mProText;
    }

    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        	
        	new AsyncTask<Void,Void,List<DownloadTask>>() {
				@Override
				protected List<DownloadTask> doInBackground(Void... params) {
					List<DownloadTask> vTmps = null;
		             if (mResult == null) {
		                 vTmps = null;
		             } else {
		                 String vPid = intent.getStringExtra("APP_PID");
		                 vTmps = new ArrayList<DownloadTask>();
		                 vTmps.addAll(mResult);
		                 if (vPid != null && vTmps.size() > 0) {
		                     boolean isDone = false;
		                     DownloadTask vDelTask = null;
		                     for (DownloadTask vDt : vTmps) {
		                         if (vDt != null && vDt.mAppData != null) {
		                             // Matches the broadcast's APP_PID ignoring case. Meanwhile it
		                             // records whether any other row is finished.
		                             if (vPid.equalsIgnoreCase(vDt.mAppData
		                                     .getPid())) {
		                                 vDelTask = vDt;
		                             } else {
		                                 if (vDt.mAppData.getDownloadedStatus() == 4) {
		                                     isDone = true;
		                                 }
		                             }
		                         }
		                     }
		                     if (vDelTask != null && vTmps.contains(vDelTask)) {
		                         vTmps.remove(vDelTask);
		                     }
		                     // When no finished row is left, a trailing null is the "done" header
		                     // of an empty section and is dropped.
		                     if (!isDone && vTmps.size() > 0 && vTmps.get(vTmps.size() - 1) == null) {
		                         vTmps.remove(vTmps.size() - 1);
		                     }
		                 }
		             }
		        
					return vTmps;
				}

				@Override
				protected void onPostExecute(List<DownloadTask> result) {
					if (result != null) {
		                 Message vMsg = new Message();
		                 vMsg.what = 1;
		                 vMsg.obj = result;
		                 mHandler.sendMessage(vMsg);
		             }
				}
        	}.execute();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading is paused only during a fling and resumes on any other scroll state.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mPhotoLoader.pause();
        } else {
            mPhotoLoader.resume();
        }
    }

    @Override
    public Bitmap download(String pUrl) throws OutOfMemoryError {
        Bitmap picBitmap = null;
        try {
            picBitmap = NetworkManager.getPicBitmap(pUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return picBitmap;
    }

    /**
     * Collapses bursts of refresh requests into one what=2 message sent DELAYE_TIME (800 ms)
     * later; calls made while one is pending are ignored.
     */
    public synchronized void delayeRefresh() {
        if (!doDelayedMsg) {
            doDelayedMsg = true;
            mHandler.sendEmptyMessageDelayed(2, DELAYE_TIME);
        }
    }

    @Override
    public int getCount() {
        return mResult != null ? mResult.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mResult.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView vItem;
        App vApp;
        DownloadTask vTask = (DownloadTask) mResult.get(position);
        if (position == 0 && vTask != null) {
            convertView = mInflater.inflate(R.layout.simple_text_1, null);
            TextView vTxt = (TextView) convertView.findViewById(R.id.id_text_1);
            vTxt.setText(R.string.list_downloading);
            convertView.setTag(null);
        } else if (vTask != null) {
            vApp = vTask.mAppData;
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater
                        .inflate(R.layout.manager_list_item, null);
                vItem = new ItemView();
                vItem.mProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.id_download_pro);
                vItem.mProText = (TextView) convertView
                        .findViewById(R.id.id_download_pro_text);
                vItem.mItemBarBg = (LinearLayout) convertView
                        .findViewById(R.id.id_manager_item_bar_ll);
                vItem.mVersion = (TextView) convertView
                        .findViewById(R.id.id_app_version);
                vItem.mOperate = (Button) convertView
                        .findViewById(R.id.id_manager_download);
                vItem.mSize = (TextView) convertView
                        .findViewById(R.id.id_app_size);
                vItem.mIcon = (ImageView) convertView
                        .findViewById(R.id.id_app_image);
                vItem.mName = (TextView) convertView
                        .findViewById(R.id.id_app_name);
                vItem.mDelet = (Button) convertView
                        .findViewById(R.id.id_delet_btn);
                vItem.mOperate.setOnClickListener(this);
                vItem.mDelet.setOnClickListener(this);
                convertView.setTag(vItem);
            } else {
                vItem = (ItemView) convertView.getTag();
            }
            // Every bind resets the progress, hides the action bar and retags the buttons and
            // progress bar. This keeps a recycled view from showing the previous app's state.
            setProgress(vItem, vApp.getProgress());
            setProVisible(vItem, View.VISIBLE);
            vItem.mOperate.setTag(vTask);
            vItem.mDelet.setTag(vTask);
            vItem.mName.setText(vApp.getName());
            vItem.mSize.setText(fromatAppSize(vApp.getSize() + ""));
            vItem.mItemBarBg.setVisibility(View.GONE);
            // The pid tag lets onProgress and doMessage case 4 tell whether this view still shows
            // the same app.
            vItem.mProgressBar.setTag(vApp.getPid());
            vItem.mVersion.setText(mContext.getString(
                    R.string.manage_download_app_version, vApp.getAppVersion()));
            vTask.mSBar = vItem;
            // Status 1 (downloading) offers pause, 2 (paused) offers continue, and 4 (finished)
            // hides the progress and offers install.
            if (1 == vApp
                    .getDownloadedStatus()) {
                vItem.mOperate.setText(R.string.pause);
            } else if (2 == vApp
                    .getDownloadedStatus()) {
                vItem.mOperate.setText(R.string.continues);
            } else if (4 == vApp
                    .getDownloadedStatus()) {
                setProVisible(vItem, View.GONE);
                vItem.mOperate.setText(R.string.manage_soft_install);
            }
            mPhotoLoader.loadPhoto(vItem.mIcon, "http://app.store.example//"
                    + vApp.getLogoUrl());
        } else {
            convertView = mInflater.inflate(R.layout.simple_text_1, null);
            TextView vTxt = (TextView) convertView.findViewById(R.id.id_text_1);
            vTxt.setText(R.string.done);
            convertView.setTag(null);
        }
        return convertView;
    }

    private void setProVisible(ItemView pItem, int pVisible) {
        pItem.mProgressBar.setVisibility(pVisible);
        pItem.mProText.setVisibility(pVisible);
    }

    private void setProgress(ItemView pItem, int pPro) {
        pItem.mProgressBar.setProgress(pPro);
        pItem.mProText.setText(pPro + "%");
    }

    /**
     * Parses with the default locale and uses decimal units with at most two fraction digits:
     * "2500" gives "2.5KB" and "1536000" gives "1.54M". Values under 1000 use Double.toString, so
     * "512" gives "512.0B". Unparseable text gives "".
     */
    public static String fromatAppSize(String s) {
        String result = "";
        NumberFormat nf = NumberFormat.getInstance();
        try {
            double i = nf.parse(s).doubleValue();
            nf.setMaximumFractionDigits(2);
            if (i < 1e3) {
                result = i + "B";
            } else if (i >= 1e3 && i < 1e6) {
                result = nf.format(i / 1e3) + "KB";
            } else {
                result = nf.format(i / 1e6) + "M";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    public void onClick(View v) {
        // The operate and delete buttons carry their DownloadTask as tag. For the back button the
        // tag is null, so vApp stays null.
        DownloadTask vTask = (DownloadTask) v.getTag();
        App vApp = null;
        if (vTask != null) {
            vApp = vTask.mAppData;
        }

        switch (v.getId()) {
        case R.id.id_manager_download:
            if (vApp != null) {
                if (2 == vApp
                        .getDownloadedStatus()) {
                    // The row shows as downloading at once. ReqDownloadUrl gets the handler and a
                    // what=3 message holding the task, the shape that doMessage case 3 reads
                    // through arg1.
                    vApp.setDownloadedStatus(1);
                    Message vMsg = new Message();
                    vMsg.what = 3;
                    vMsg.obj = vTask;
                    ReqDownloadUrl vReq = new ReqDownloadUrl(mContext,
                            vApp, mHandler, vMsg, "");
                    vReq.start();
                } else if (1 == vApp
                        .getDownloadedStatus()) {
                    // The status turns paused only when DownloadManager reports that the pause
                    // succeeded.
                    if (mDmger.pause(vApp.getPid())) {
                        vApp.setDownloadedStatus(2);
                        notifyDataSetChanged();
                    }
                } else if (4 == vApp
                        .getDownloadedStatus()) {
                    String path = mProvider.getInstallingAppLocalPath(vApp
                            .getPid());
                    GeneralUtil.installApk(mContext, path, vApp.getPrice());
                }
            }
            break;
        case R.id.id_delet_btn:
            if (vApp != null) {
                // The local path is read before the record can be deleted below.
                String localPath = mProvider.getInstallingAppLocalPath(vApp
                        .getPid());
                mDmger.interrupt(vApp.getPid());
                // The provider record is deleted here only when DownloadManager's delTask returns
                // false.
                if (!mDmger.delTask(vApp.getPid())) {
                    mProvider.deleteApp(vApp.getPid());
                }
                if (localPath != null) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                // After the row is removed, an emptied section loses its header. A finished app
                // drops the trailing "done" header. Any other app drops the "downloading" header
                // at index 0 once no unfinished entry is left.
                mResult.remove(vTask);
                if (vTask.mAppData.getDownloadedStatus() == 4) {
                    boolean isDel = false;
                    for (int i = 0; i < mResult.size(); i++) {
                        if (mResult.get(i) != null) {
                            if (mResult.get(i).mAppData != null) {
                                if (mResult.get(i).mAppData.getDownloadedStatus() == 4) {
                                    isDel = true;
                                }
                            }
                        }
                    }
                    if (isDel == false && mResult.size() > 0) {
                        mResult.remove(mResult.size() - 1);
                    }
                } else {
                    boolean isDel = false;
                    for (int i = 0; i < mResult.size(); i++) {
                        if (mResult.get(i) != null) {
                            if (mResult.get(i).mAppData != null) {
                                if (mResult.get(i).mAppData
                                        .getDownloadedStatus() != 4) {
                                    isDel = true;
                                }
                            }
                        }
                    }
                    if (isDel == false && mResult.size() > 0) {
                        mResult.remove(0);
                    }
                }
                // The notification id is the pid parsed as an int, so this line relies on the pid
                // being numeric.
                NotificationManagerUtil.getInstance().cancel(Integer.parseInt(vApp.getPid()));
                refresh();
            }

            break;
        case R.id.back:
        	BrivenoMainActivity.TabChildManager.getInstance().backFragment();
            break;
        default:
            break;
        }

    }

    /**
     * Swaps the list for the "not downloading" view when mResult is empty, and does nothing before
     * the first load.
     */
    private void refresh() {
        if (mResult != null) {
        	if(mResult.size()<=0){
        		mListView.setVisibility(View.GONE);
        		mNotDownlad.setVisibility(View.VISIBLE);
        	}else{
        		mListView.setVisibility(View.VISIBLE);
        		mNotDownlad.setVisibility(View.GONE);
        	}
        	notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Only app rows carry an ItemView tag; a tap toggles that row's action bar, and header
        // taps are ignored.
        if (view.getTag() instanceof ItemView) {
            ItemView vItemView = (ItemView) view.getTag();
            int vVisible = vItemView.mItemBarBg.getVisibility();
            if (vVisible == View.GONE) {
                vItemView.mItemBarBg.setVisibility(View.VISIBLE);
            } else {
                vItemView.mItemBarBg.setVisibility(View.GONE);
            }
        }
    }

    /***
     * 判断扩展存储是否存在。
     */


    public boolean avaiableMedia() {
        // 获取外储存器的状态值。
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;
    }
    /***
     * 判断手机是否有扩展存储
     *

     * @return true表示有扩展存储。
     */
    public boolean FlashMemory() {
        // 获取可移动存储器（扩展存储）上的路径。
        String path = Environment.getExternalStorageDirectory().getPath() + "-ext";
        // 已path路径生成File目录。
        File file = new File(path);
        // 判断File目录是否存在，以及大小是否为0.
        return  file.exists() && getDirSize(path) != 0 ? true : false;
    }


    /**
     * Returns the total capacity in bytes of the filesystem holding path, as block size times
     * block count computed in long. For example, 4096-byte blocks × 1000000 blocks gives
     * 4096000000.
     */
    public long getDirSize(String path){

        StatFs statFs = new StatFs(path);

        long blockSize = statFs.getBlockSize();

        long blockCount = statFs.getBlockCount();

        return blockSize * blockCount ;
    }
}
