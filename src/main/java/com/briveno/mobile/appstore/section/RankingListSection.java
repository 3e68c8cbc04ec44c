/*
 * Shows a paged ranking list of apps, with up to four banner images in a list header and a
 * download button on each row. The constructor registers a broadcast receiver and builds the
 * paging adapter. initial wires the views and the handler, so it must run before start, which
 * fetches page 1 on a worker thread. Worker results reach the views only through handler messages
 * handled in doMessage. The adapter calls back into getView, nextPage and getFootFreshView. Each
 * app pid has one DownloadListener kept in mDownloadData; getView rebinds it to whichever row
 * shows that app, and onDestroy unregisters all of them along with the receiver.
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.custom.view.ProgressButton;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.Adsense;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class RankingListSection implements ISection, IFLYAPageAdapter.IIIFLYAPageAdapter<App>,
        PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Receives download callbacks for one app and repaints the row that shows it. There is one
     * instance per pid, stored in mDownloadData. getView points mItem at the row holder each time
     * that app is drawn, so the listener follows recycled rows.
     */
    class DownloadListener implements IDownloadListener {

        /**
         * Row holder from the most recent getView for this app. It is null until the row has been
         * drawn, and while it is null holderNotChanged is false, so nothing is repainted.
         */
        public HomeSoftSubCateItem mItem;

        private App mApp;

        public DownloadListener(App pApp) {
            mApp = pApp;
        }

        /**
         * Sets status 4 and re-enables the app before repainting. Both update and getView draw
         * status 4 as the install button.
         */
        @Override
        public void onFinish() {
            if (mApp != null) {
                mApp.setIsEnable(true);
                mApp.setDownloadedStatus(4);
            }
            updateUIWithStatus();
        }

        /**
         * Checks the holder twice. The first check, on the callback thread, skips posting when the
         * row already shows another app. The second runs inside the runnable on the handler's
         * thread, because the row may be recycled between posting and running.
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
         * True only when the button's default tag is an App with the same pid as this listener's
         * app. getView resets that tag on every bind, so a row recycled for another app fails the
         * check. A null holder, tag or app gives false.
         */
        private boolean holderNotChanged() {
            if (mItem != null) {
                App app = (App) mItem.mDownload.getTag();
                if (app != null && mApp != null) {
                    return app.getPid().equals(mApp.getPid());
                }
            }
            return false;
        }

        /**
         * Uses the same status-to-button mapping as getView: 4 shows install, 1 shows the percent
         * with progress, 2 shows continue with progress, 5 shows open, and anything else shows the
         * default text. Progress is zeroed first so a previous state's bar does not linger. Keep
         * this mapping in step with getView.
         */
        private void update() {
            App value = mApp;
            mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.btn_download_selector));
            mItem.mDownload.setProgress(0.0f);
            if (value.getDownloadedStatus() == 4) {
                mItem.mDownload.setProgress(0.0f);
                mItem.mDownload.setText(R.string.manage_soft_install);
                mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.btn_install_selector));
            } else if (value.getDownloadedStatus() == 1) {
                mItem.mDownload.setProgress(value.getProgress());
                mItem.mDownload.setText(value.getProgress() + "%");
                mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.btn_dowloadingl_selector));
            } else if (value.getDownloadedStatus() == 2) {
                mItem.mDownload.setProgress(value.getProgress());
                mItem.mDownload.setText(R.string.continues);
                mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.btn_dowloadingl_selector));
            } else if (value.getDownloadedStatus() == 5) {
                mItem.mDownload.setText(R.string.manage_soft_open);
                mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.btn_open_selector));
            } else {
                mItem.mDownload.setText(R.string.default_item_state_str);
            }
            mItem.mDownload.setVisibility(View.VISIBLE);
        }

        /**
         * Stores the percent on the shared App before repainting, so update and any later getView
         * both read the new value.
         */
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
            updateUIWithStatus();
        }

        /**
         * Returns the section-wide field rather than a fixed value, so onStop (0) and onResume
         * (16) reach every registered listener without registering it again.
         */
        @Override
        public int getNotifyFlags() {
            return mGlobalDownloadState;
        }

    }

    /**
     * Refreshes the stored state of every loaded app and redraws. It fires on the package added or
     * removed actions, and on the "onRestart" action that onResume broadcasts.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateAppState(mAdapter.getList());
        }
    }

    /**
     * View holder stored as each row's tag, so the findViewById lookups run once per recycled row.
     */
    class HomeSoftSubCateItem {
        public TextView mRankNum;
        public TextView mName;
        public TextView mSize;
        public ProgressButton mDownload;
        public ImageView mLogo;

        public ImageView mStar;
    }

    private final static int MSG_DOWNLOAD_PROGRESS = 9;
    /**
     * Message that makes doMessage redraw the list after app states change. It is posted by
     * updateAppState.
     */
    private static final int UPDATE_STATUS = 100;
    // notify flags handed to the download listeners; 0 while stopped
    private int mGlobalDownloadState = 16;
    private BrivenoMainActivity mContext;
    private ListView mListView;
    private View mView;
    private String mLoadValue;
    private IFLYAPageAdapter<App> mAdapter;
    private View mLoading;
    public final int PAGE_SIZE = 20;
    private View mContentView; // for NET handle
    private View mNetErrorView; // for NET handle
    private Button mRefresh; // for NET handle
    /**
     * Codes that show or hide the network error page. getRequestData posts them and doMessage
     * handles them.
     */
    private static final int NET_ERROR_PAGE_VISIBLE = 7;
    private static final int NET_ERROR_PAGE_GONE = 8;
    private PhotoLoader mPhotoLoader;
    private AppContentProvider mProvider;
    private Handler mHandler;
    /**
     * List position of the row whose name is marked selected. The header takes position 0, so 1 is
     * the first app.
     */
    private int index = 1;
    private DownloadManager mDmger;
    /**
     * Keyed by pid so each app has one listener, reused across getView calls and download starts.
     * onDestroy unregisters every entry and clears the map.
     */
    private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
    /**
     * Set by the refresh button when data already exists, so start fetches even though the adapter
     * is not empty. It is cleared after a later page is appended.
     */
    private boolean mIsNext = false;
    private boolean mIsRun = false;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    private IntentFilter mDownloadStatusFilter;
    /**
     * Page to request next. Page 1 replaces the adapter's data and higher pages are appended.
     * mTotalPage stays -1 until a successful response sets it, and until then nextPage returns
     * null.
     */
    private int mCurrPage = 1;
    private int mTotalPage = -1;
    private View mHeaderViewInner;
    /**
     * Four banner slots; any ads beyond the fourth are ignored.
     */
    private ImageView[] mHeaderImageViews = new ImageView[4];
    private List<Adsense> mAdList = new ArrayList<Adsense>();
    private TextView mFootFresh;
    private String mFrom;
    private int mRankNumber = 0;
    private ViewGroup mHeaderView;
    private View mBack;

    /**
     * The activity is cast to BrivenoMainActivity, so any other activity type fails here. The
     * receiver registered below must be released by onDestroy. A null from becomes "" because it
     * is later passed into the list request.
     */
    public RankingListSection(FragmentActivity pActivity, View pView, String loadValue, String from) {
        mContext = (BrivenoMainActivity) pActivity;
        mView = pView;
        mLoadValue = loadValue;
        mFrom = from;
        if (mFrom == null) {
            mFrom = "";
        }
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mDownloadStatusFilter.addAction("onRestart");
        mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);
        // The adapter gets the row layout, a loading layout and a footer layout used for network
        // errors. PAGE_SIZE 20 matches the "20" that getRequestData sends.
        mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE, R.layout.rank_soft_list_item,
                R.layout.briveno_loading, R.layout.layout_list_foot_for_net_exception_view);
        mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
        mDmger = DownloadManager.getIntance();
        mProvider = AppContentProvider.getInstance(mContext);
    }

    @Override
    public void initial(Handler pHandler) {
        mHandler = pHandler;
        mLoading = mView.findViewById(R.id.id_loading);
        mListView = (ListView) mView.findViewById(R.id.id_ranking_list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mHeaderView = new FrameLayout(mContext);
        mHeaderViewInner = LayoutInflater.from(mContext).inflate(R.layout.simple_head_1, null);
        mHeaderImageViews[0] = (ImageView) mHeaderViewInner.findViewById(R.id.simple_head_image_1);
        mHeaderImageViews[1] = (ImageView) mHeaderViewInner.findViewById(R.id.simple_head_image_2);
        mHeaderImageViews[2] = (ImageView) mHeaderViewInner.findViewById(R.id.simple_head_image_3);
        mHeaderImageViews[3] = (ImageView) mHeaderViewInner.findViewById(R.id.simple_head_image_4);
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mAdapter);

        // for network exception
        mNetErrorView = mView.findViewById(R.id.net_error_part);
        mContentView = mView.findViewById(R.id.content_part);
        mRefresh = (Button) mView.findViewById(R.id.id_net_not_well_fresh);
        mRefresh.setOnClickListener(this);
    }

    public void onStop() {
        // Zeroes the flags that getNotifyFlags reports to the download listeners; onResume sets
        // them back to 16.
        mGlobalDownloadState = 0;
    }

    /**
     * Divides the two sizes as doubles and truncates the result to a whole percent. For example,
     * 512 bytes of 2048 gives 0.25, which becomes 25.
     */
    private int getPercent(long pCurSize, long pTotalSize) {
        double vPercent = Math.floor(pCurSize) / Math.floor(pTotalSize);
        return (int) (vPercent * 100);
    }

    /**
     * Fetches only when the adapter is empty or mIsNext is set. Otherwise it just posts message 1
     * so doMessage shows the data already loaded. mIsRun guards only the launch, because it is
     * cleared as soon as the thread starts.
     */
    @Override
    public void start() {
        Log.d("TalkingData", "list---mLoadValue: " + mLoadValue);
        if (!mIsRun) {
            mIsRun = true;
            if (mAdapter != null) {
                if (mAdapter.getCount() <= 0 || mIsNext) {
                    new Thread() {

                        @Override
                        public void run() {
                            // The blocking network request runs on this worker thread, with an
                            // empty second category and the current page.
                            List<App> vTmp = getRequestData(
                                    mLoadValue,
                                    "",
                                    mCurrPage);
                            // Looks at stored downloads with status 1, 2, 3 or 6 whose file exists
                            // on disk. For each, the file length over the recorded size becomes
                            // the progress of both the stored record and the fetched app with the
                            // same pid, so partly downloaded rows show their percent straight
                            // away. Other statuses and missing files keep the fetched progress.
                            List<App> vDownLoads = mProvider.getDownLoadingAppAll();
                            if (vTmp != null) {
                                if (vDownLoads != null) {
                                    for (App vApp : vDownLoads) {
                                        File vFile = new File(vApp.getPath());
                                        switch (vApp.getDownloadedStatus()) {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 6:
                                                if (vFile.exists()) {
                                                    for (int i = 0; i < vTmp.size(); i++) {
                                                        if (vTmp.get(i).getPid().equals(vApp.getPid())) {
                                                            vApp.setProgress(getPercent(vFile.length(),
                                                                    vApp.getSize()));
                                                            vTmp.get(i).setProgress(
                                                                    getPercent(vFile.length(), vApp.getSize()));
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                try {
                                    // Page 1 replaces the adapter's data and posts message 1 to
                                    // show the list and banners. Later pages are appended and
                                    // clear mIsNext. A null result skips this whole block, since
                                    // getRequestData has already posted the error page.
                                    if (mCurrPage == 1) {
                                        mAdapter.setStartPosition(1);
                                        mAdapter.setInitData(vTmp);
                                        mHandler.sendEmptyMessage(1);
                                    } else {
                                        mAdapter.addData(vTmp);
                                        mIsNext = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }.start();
                } else {
                    mHandler.sendEmptyMessage(1);
                }
                mIsRun = false;
            }
        }
    }

    /**
     * Blocking request for one page of the ranking, using sort type SORT_TYPE[4], 20 items per
     * page and the stored source. On IOException with a CMWAP value set, it clears that value and
     * calls itself again; the retry sees null and does not repeat. On success it hides the footer
     * and error page and stores the total pages and ad list. Otherwise it shows both and returns
     * null.
     */
    public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
            int pCurPage) {
        List<App> vResult = null;
        HashMap<String, Object> vTmp = null;
        try {
            vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2, "yes", "20", ""
                    + pCurPage,
                    ConstantValues.SORT_TYPE[4], mFrom);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (NetworkManager.getCMWAP() != null) {
                NetworkManager.setCMWAP(null);
                return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // vResult stays null on every failure path, and callers treat null as no data.
        if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
            mAdapter.setShowFootView(false);
            mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
            vResult = (ArrayList<App>) vTmp.get("app_list");
            mTotalPage = (Integer) vTmp.get("total_page");
            mAdList = (List<Adsense>) vTmp.get("ad_list");
        } else {
            mAdapter.setShowFootView(true);
            mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
        }
        return vResult;
    }

    @Override
    public boolean doMessage(Message pMsg) {
        switch (pMsg.what) {
            case 1:
                if (mAdList.size() != 0) {
                    initHeaderImageViews();
                }
                mLoading.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
                return true;
            case 2:
                switch (pMsg.arg1) {
                    case 2: {
                        App vApp = ((App) ((HashMap<String, Object>) pMsg.obj).get("app"));
                        if (vApp != null) {
                            vApp.setDownloadedStatus(0);
                            Intent vIntent = new Intent(mContext,
                                    BrivenoAppDetailActivity.class);
                            vIntent.putExtra("IMAGE_URL", vApp.getLogoUrl());
                            vIntent.putExtra("app_pid", vApp.getPid());
                            vIntent.putExtra("app_name", vApp.getName());
                            vIntent.putExtra("app_slogan", vApp.getAppUrl());
                            vIntent.putExtra("app_packagename", vApp.getPackgeName());
                            vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(vIntent);
                        }
                        break;
                    }
                    case 3: {
                        App vApp = (App) pMsg.obj;
                        if (vApp != null) {
                            mDmger.addTask(vApp);
                            IDownloadListener listener = mDownloadData.get(vApp.getPid());
                            if (listener == null) {
                                listener = new DownloadListener(vApp);
                                mDownloadData.put(vApp.getPid(), listener);
                            }
                            mDmger.registerNotify(vApp.getPid(), listener);
                            if (mDmger.play(vApp.getPid())) {
                                vApp.setDownloadedStatus(1);
                            }
                        }
                        break;
                    }
                }
                mAdapter.notifyDataSetChanged();
                break;
            // If the adapter has moved past the first page, the content stays visible and the
            // footer that getRequestData enabled shows the error. Only on the first page does the
            // full error page replace both the content and the loading view.
            case NET_ERROR_PAGE_VISIBLE: {
                if (mAdapter.getStartValue() > 1) {
                    mNetErrorView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.VISIBLE);
                } else {
                    mLoading.setVisibility(View.GONE);
                    mNetErrorView.setVisibility(View.VISIBLE);
                    mContentView.setVisibility(View.GONE);
                }
            }
                break;
            case NET_ERROR_PAGE_GONE: {
                mNetErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
            }
                break;
            case UPDATE_STATUS: {
                mAdapter.notifyDataSetChanged();
            }
                break;
        }
        return false;
    }

    /**
     * Fills banner slots in order, up to the smaller of the ad count and four. Each slot loads its
     * image and opens the detail screen with the source tagged "_ad". Slots beyond the ad count
     * keep whatever they showed before. The inner layout is detached from any parent before being
     * added, because addView throws for a child that already has a parent, and message 1 can
     * arrive more than once.
     */
    private void initHeaderImageViews() {
        for (int i = 0; i < mAdList.size() && i < mHeaderImageViews.length; i++) {
            final ImageView imageView = mHeaderImageViews[i];
            if (mAdList.size() > 0) {
                final Adsense item = mAdList.get(i);
                mPhotoLoader.loadPhoto(imageView, "http://appstore.example//" + item.mImage);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent vIntent = new Intent(mContext,
                                BrivenoAppDetailActivity.class);
                        vIntent.putExtra("app_pid", item.mAppId);
                        vIntent.putExtra("app_packagename", item.mPackageName);
                        vIntent.putExtra("from", mLoadValue + "_ad");
                        vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(vIntent);
                    }
                });
            }
        }
        if (mHeaderViewInner.getParent() != null) {
            ((ViewGroup) mHeaderViewInner.getParent()).removeView(mHeaderViewInner);
        }
        mHeaderView.addView(mHeaderViewInner);
    }

    @Override
    public void onResume() {
        mPhotoLoader.resume();
        mGlobalDownloadState = 16;
        mContext.sendBroadcast(new Intent("onRestart"));
    }

    @Override
    public void onDestroy() {
        mPhotoLoader.stop();
        Iterator<String> vIterator = mDownloadData.keySet().iterator();
        while (vIterator.hasNext()) {
            String mAppId = vIterator.next();
            IDownloadListener listener = mDownloadData.get(mAppId);
            mDmger.unRegisterNotify(mAppId, listener);
        }
        mDownloadData.clear();
        mContext.unregisterReceiver(mDownloadStatusReceiver);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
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

    @Override
    public List<App> nextPage(int start, int size) {
        mCurrPage = start;
        List<App> vTmp;
        if (mTotalPage < mCurrPage) {
            vTmp = null;
        } else {
            vTmp = getRequestData(mLoadValue, "", mCurrPage);
            updateAppState(vTmp);
        }
        return vTmp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, App value) {
        Log.d("RankingListSection", "getView position:" + position);
        HomeSoftSubCateItem vItem = (HomeSoftSubCateItem) convertView.getTag();
        if (vItem == null) {
            vItem = new HomeSoftSubCateItem();
            vItem.mStar = (ImageView) convertView.findViewById(R.id.medal);
            vItem.mRankNum = (TextView) convertView.findViewById(R.id.num);
            vItem.mLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
            vItem.mName = (TextView) convertView.findViewById(R.id.id_name);
            vItem.mSize = (TextView) convertView.findViewById(R.id.id_size);
            vItem.mDownload = (ProgressButton) convertView.findViewById(R.id.download);
            convertView.setTag(vItem);
        }
        DownloadListener listener = (DownloadListener) mDownloadData.get(value.getPid());
        if (listener == null) {
            listener = new DownloadListener(value);
            mDownloadData.put(value.getPid(), listener);
        }
        mDmger.registerNotify(value.getPid(), listener);
        listener.mItem = vItem;
        // The header takes position 0, so positions 1 to 3 are the top three apps. They show gold,
        // silver and copper icons instead of a number; every later row shows its position as its
        // rank.
        if (position == 1) {
            vItem.mStar.setVisibility(View.VISIBLE);
            vItem.mRankNum.setVisibility(View.INVISIBLE);
            vItem.mStar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_gold));
        } else if (position == 2) {
            vItem.mStar.setVisibility(View.VISIBLE);
            vItem.mRankNum.setVisibility(View.INVISIBLE);
            vItem.mStar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_silver));
        } else if (position == 3) {
            vItem.mStar.setVisibility(View.VISIBLE);
            vItem.mRankNum.setVisibility(View.INVISIBLE);
            vItem.mStar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_copper));
        } else {
            vItem.mStar.setVisibility(View.INVISIBLE);
            vItem.mRankNum.setVisibility(View.VISIBLE);
            vItem.mRankNum.setText("" + (position));
        }
        vItem.mName.setText(value.getName());
        // The size resource is used as a format string, filled with the byte count formatted by
        // the platform's locale-aware Formatter.
        String vSize = (String) mContext.getString(R.string.str_size);
        vSize = String.format(vSize, formateFileSize(value.getSize()));
        vItem.mSize.setText(vSize);
        vItem.mSize.setVisibility(View.VISIBLE);
        // Only the row at index keeps its name selected. Recycled rows are reset explicitly so the
        // mark does not carry over.
        if (index == position) {
            vItem.mName.setSelected(true);
        } else {
            vItem.mName.setSelected(false);
        }
        // The button carries two tags: the holder under R.id.desc1 and the App as its default tag.
        // onClick reads both, and holderNotChanged compares the default tag's pid.
        vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
        vItem.mDownload.setTag(R.id.desc1, vItem);
        vItem.mDownload.setOnClickListener(this);
        vItem.mDownload.setTag(value);
        vItem.mDownload
                .setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_default));
        vItem.mDownload.setProgress(0.0f);
        // Same status mapping as DownloadListener.update. Every branch overwrites the text set
        // from getAppStateDesc above.
        if (value.getDownloadedStatus() == 4) {
            vItem.mDownload.setProgress(0.0f);
            vItem.mDownload.setText(R.string.manage_soft_install);
            vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.btn_install_selector));
        } else if (value.getDownloadedStatus() == 1) {
            vItem.mDownload.setProgress(value.getProgress());
            vItem.mDownload.setText(value.getProgress() + "%");
            vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.btn_dowloadingl_selector));
        } else if (value.getDownloadedStatus() == 2) {
            vItem.mDownload.setProgress(value.getProgress());
            vItem.mDownload.setText(R.string.continues);
            vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.btn_dowloadingl_selector));
        } else if (value.getDownloadedStatus() == 5) {
            vItem.mDownload.setText(R.string.manage_soft_open);
            vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.btn_open_selector));
        } else {
            vItem.mDownload.setText(R.string.default_item_state_str);
        }
        vItem.mDownload.setVisibility(View.VISIBLE);
        // The logo loads asynchronously through PhotoLoader, which calls download for the bitmap.
        mPhotoLoader.loadPhoto(vItem.mLogo, "http://appstore.example//"
                + value.getLogoUrl());
        return convertView;
    }

    private String formateFileSize(long size) {
        return Formatter.formatFileSize(mContext, size);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null) {
            App vAppInfo = (App) mAdapter.getItem(position - 1);
            if (vAppInfo != null) {
                if (index != position) {
                    if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
                        HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem) parent.getChildAt(
                                index - parent.getFirstVisiblePosition()).getTag();
                        vItemView.mName.setSelected(false);
                    }
                    index = position;
                    HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem) view.getTag();
                    vItemView.mName.setSelected(true);
                } else {
                    HomeSoftSubCateItem tag = (HomeSoftSubCateItem) view
                            .getTag();
                }
                Intent vIntent = new Intent(mContext,
                        BrivenoAppDetailActivity.class);
                vIntent.putExtra("app_pid", vAppInfo.getPid());
                vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
                vIntent.putExtra("from", mLoadValue);
                vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(vIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        HomeSoftSubCateItem vItem = (HomeSoftSubCateItem) v.getTag(R.id.desc1);
        App vApp = (App) v.getTag();
        if (vApp != null) {
            if (vApp.getDownloadedStatus() == 0
                    || vApp.getDownloadedStatus() == 2) {
                Message vMsg = new Message();
                vMsg.what = 2;
                vMsg.obj = vApp;
                Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, mLoadValue);
                vApp.setmFrom(mLoadValue);
                mProvider.updateAppFrom(vApp, mLoadValue);
                if (vRun.getState() != Thread.State.TERMINATED) {
                    vRun.start();
                }
                vItem.mDownload.setText(vApp.getProgress() + "%");
                vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.btn_dowloadingl_selector));
            } else if (vApp.getDownloadedStatus() == 1) {
                vApp.setDownloadedStatus(2);
                mDmger.pause(vApp.getPid());
            } else if (vApp.getDownloadedStatus() == 4) {
                String path = vApp.getPath();
                String vPrice = vApp.getPrice();
                GeneralUtil.installApk(mContext, path, vPrice);
            } else if (vApp.getDownloadedStatus() == 5) {
                FileManager.openApp(vApp.getPackgeName(), mContext);
            }
        }
        // Refresh sets mIsNext when data already exists, so start fetches again instead of only
        // redisplaying. It also clears mIsRun so start is not skipped.
        if (v == mRefresh) {
            if (mAdapter == null) {
                return;
            }
            if (mAdapter.getCount() > 0) {
                mIsNext = true;
            }
            mIsRun = false;
            start();
        }
        // The footer loads the next page through nextPage on the calling thread and appends it;
        // nextPage returns null when no pages remain.
        if (v == mFootFresh) {
            int value = mAdapter.getStartValue();
            int pagesize = mAdapter.getPageSize();
            mAdapter.addData(nextPage(value, pagesize));
        }
        if (v == mBack) {
            BrivenoMainActivity.TabChildManager.getInstance().backFragment();
        }
    }

    /**
     * Updates each app's stored state through GeneralUtil, then posts one UPDATE_STATUS for the
     * whole list. A null list does nothing and posts nothing.
     */
    private void updateAppState(List<App> pList) {
        if (pList != null) {
            for (int i = 0; i < pList.size(); i++) {
                App vApp = pList.get(i);
                GeneralUtil.UpdateAppStatus(mContext, vApp);
            }
            mHandler.sendEmptyMessage(UPDATE_STATUS);
        }
    }

    @Override
    public View getFootFreshView(int position, View convertView, ViewGroup parent) {
        mFootFresh = (TextView) convertView
                .findViewById(R.id.fresh);
        mFootFresh.setOnClickListener(this);
        return convertView;
    }

}
