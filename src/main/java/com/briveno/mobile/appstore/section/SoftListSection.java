/*
 * Shows a paged list of apps for one category, with an optional ad header and a download button on
 * each row, as a section hosted by BrivenoMainActivity. start() fetches a page on a worker thread
 * through getRequestData, which also posts messages that switch the network-error page and the
 * list footer; all posted messages go to the handler given to initial, and doMessage handles their
 * codes. Later pages arrive through nextPage, which is called by the paging adapter or by the
 * footer refresh view. Each app pid gets one DownloadListener kept in mDownloadData, and getView
 * points it at the row now showing that app so download callbacks repaint the right button.
 * Package added and removed broadcasts, plus the onRestart broadcast sent from onResume, re-read
 * every loaded app's status and redraw the list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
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

public class SoftListSection implements ISection,
        IFLYAPageAdapter.IIIFLYAPageAdapter<App>, PhotoLoader.IDownloadBitmap,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = SoftListSection.class.getSimpleName();

    private BrivenoMainActivity mContext;

    private Handler mHandler;

    private View mLoading;

    private ListView mListView;

    /**
     * Page size handed to the adapter; getRequestData asks the server for the same count, written
     * there as the string "20".
     */
    public final int PAGE_SIZE = 20;

    private IFLYAPageAdapter<App> mAdapter;

    private View mNetErrorView;

    private View mContentView;

    /**
     * Message codes handled in doMessage; besides these, code 1 replaces the first page and code 2
     * is the what of the message onClick hands to ReqDownloadUrl.
     */
    private static final int NET_ERROR_PAGE_VISIBLE = 7;

    private static final int NET_ERROR_PAGE_GONE = 8;

    private static final int MSG_DOWNLOAD_PROGRESS = 9;

    private static final int UPDATE_STATUS = 100;

    /**
     * Value every DownloadListener returns from getNotifyFlags; onStop sets it to 0 and onResume
     * back to 16, so all registered listeners report the same flags at once.
     */
    private int mGlobalDownloadState = 16;

    private Button mRefresh;

    private DownloadManager mDmger;

    private String mTitle;
    
    
    private String mFrom;

    private PhotoLoader mPhotoLoader;

    /**
     * One listener per app pid, reused across row rebinds and re-registrations; onDestroy
     * unregisters each one from the download manager and empties the map.
     */
    private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();

    /**
     * Set by the refresh button when rows already exist, so start fetches again instead of only
     * redisplaying; cleared after a later page is appended.
     */
    private boolean mIsNext = false;

    /**
     * start returns at once while this is true; start clears it again before returning, and the
     * refresh button clears it before calling start.
     */
    private boolean mIsRun = false;

    private View mHeaderViewInner;

    private ViewGroup mHeaderView;

    /**
     * Page number sent to the server; start uses it, and nextPage overwrites it with the adapter's
     * start value.
     */
    private int mCurrPage = 1;

    /**
     * Page count from the last successful response; while it is -1, nextPage returns null for
     * every page until a first request succeeds.
     */
    private int mTotalPage = -1;

    private TextView mFootFresh;

    final static int UPDATE_CHILD_LIST_DATA = 1;

    /**
     * Category value sent as the first list filter, also stored as the download source and passed
     * as the "from" extra when opening details.
     */
    private String mLoadValue;

    private AppContentProvider mProvider;

    private DownloadStatusReceiver mDownloadStatusReceiver;

    private IntentFilter mDownloadStatusFilter;

    /**
     * Four header slots; initHeaderImageViews fills them by index from mAdList.
     */
    private ImageView[] mHeaderImageViews = new ImageView[4];

    private View mBack;

    /**
     * Ads from the last successful response; when empty, doMessage drops the header and
     * onItemClick stops shifting positions.
     */
    private List<Adsense> mAdList = new ArrayList<Adsense>();

    /**
     * Row holder stored as the row view's tag; getView fills only the logo, name, size and
     * download button, so the other fields stay null.
     */
    class HomeSoftSubCateItem {
        public ImageView mLogo;

        public TextView mName;

        public TextView mAuthorName;

        public TextView mSize;

        public TextView mDownloadCount;

        public ImageView mStar;

        public RatingBar mAppRating;

        public ProgressButton mDownload;
    }

    public SoftListSection(FragmentActivity pActivity, String title,
            String loadvalue, String from) {
        // The activity passed in must be a BrivenoMainActivity, or this cast throws
        // ClassCastException.
        mContext = (BrivenoMainActivity) pActivity;
        mTitle = title;
        mFrom = from;
        // A null source is stored as an empty string, which is then passed to every list request.
        if (mFrom == null) {
            mFrom = "";
        }
        mLoadValue = loadvalue;
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        // The receiver listens for the package added and removed status actions and for the
        // onRestart action that onResume broadcasts.
        mDownloadStatusFilter
                .addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        mDownloadStatusFilter
                .addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mDownloadStatusFilter
                .addAction("onRestart");
        // Registered here and unregistered only in onDestroy, so every constructed section needs
        // exactly one onDestroy call.
        mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);
        // The adapter calls back into this section through nextPage, getView and getFootFreshView,
        // with separate layouts for rows, loading and the network error footer.
        mAdapter = new IFLYAPageAdapter<App>(mContext, this,
                PAGE_SIZE, R.layout.game_soft_list_item, R.layout.briveno_loading,
                R.layout.layout_list_foot_for_net_exception_view);
        // Passing this makes download below the loader's bitmap fetcher, with the default icon
        // shown until an image arrives.
        mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
        mDmger = DownloadManager.getIntance();
        mProvider = AppContentProvider.getInstance(mContext);
    }

    @Override
    public void initial(Handler pHandler) {
        Log.d(TAG, "start");
        // Every message this section posts goes to this handler.
        mHandler = pHandler;
        TextView title = (TextView) mContext.findViewById(R.id.id_top_bar_title);
        title.setText(mTitle);
        mLoading = mContext.findViewById(R.id.id_soft_child_loading);
        mListView = (ListView) mContext.findViewById(R.id.id_soft_child_list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        initListHeader();
        mListView.setAdapter(mAdapter);
        mNetErrorView = mContext.findViewById(R.id.net_error_part);
        mContentView = mContext.findViewById(R.id.content_part);
        mRefresh = (Button) mContext.findViewById(R.id.id_net_not_well_fresh);
        mRefresh.setOnClickListener(this);
        mBack = mContext.findViewById(R.id.back);
        mBack.setClickable(true);
        mBack.setOnClickListener(this);
    }

    private void initListHeader() {
        // Calling this again drops the previous header before a new one is built.
        if (mHeaderView != null) {
            mListView.removeHeaderView(mHeaderView);
        }
        // The inner layout is wrapped in a FrameLayout so the header can be removed from the list
        // and the inner layout re-parented later by initHeaderImageViews.
        mHeaderView = new FrameLayout(mContext);
        mHeaderViewInner = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.simple_head_1, null);
        mHeaderImageViews[0] = (ImageView) mHeaderViewInner
                .findViewById(R.id.simple_head_image_1);
        mHeaderImageViews[1] = (ImageView) mHeaderViewInner
                .findViewById(R.id.simple_head_image_2);
        mHeaderImageViews[2] = (ImageView) mHeaderViewInner
                .findViewById(R.id.simple_head_image_3);
        mHeaderImageViews[3] = (ImageView) mHeaderViewInner
                .findViewById(R.id.simple_head_image_4);
        mHeaderView.addView(mHeaderViewInner);
        mListView.addHeaderView(mHeaderView);
    }

    public void onStop() {
        // Switches the flags every listener reports to 0 until onResume restores 16.
        mGlobalDownloadState = 0;
    }

    private int getPercent(long pCurSize, long pTotalSize) {
        // Integer percent of bytes on disk against total size, truncated: 512 of 2048 gives 0.25
        // and so 25.
        double vPercent = Math.floor(pCurSize) / Math.floor(pTotalSize);
        return (int) (vPercent * 100);
    }

    // start request data from server
    @Override
    public void start() {
        Log.d("TalkingData", "list---mLoadValue: " + mLoadValue);
        if (!this.mIsRun) {
            this.mIsRun = true;
            if (mAdapter != null) {
                // With rows already loaded and no refresh pending, the list is shown again without
                // a request; that message carries no list object.
                if (mAdapter.getCount() > 0 && !this.mIsNext) {
                    this.mHandler.sendEmptyMessage(UPDATE_CHILD_LIST_DATA);
                } else {
                    // The request runs off the main thread; a first page reaches the views only
                    // through the handler, while later pages are appended here directly.
                    new Thread() {
                        public void run() {
                            List<App> vTmp = getRequestData(mLoadValue, "",
                                    mCurrPage);
                            // Downloads recorded by the content provider supply progress for
                            // matching rows, so a partial download shows its percent right after
                            // loading.
                            List<App> vDownLoads = mProvider.getDownLoadingAppAll();
                            if (vTmp != null) {
                                // Set progress of apps that are being downloaded
                                if (vDownLoads != null)
                                    for (App vApp : vDownLoads) {
                                        File vFile = new File(vApp.getPath());
                                        // Only records in states 1, 2, 3 or 6 whose file exists
                                        // are used; progress is file length over recorded size,
                                        // matched to fetched rows by pid, and stored on both
                                        // records.
                                        switch (vApp.getDownloadedStatus()) {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 6:
                                            if (vFile.exists()) {
                                                for (int i = 0; i < vTmp.size(); i++) {
                                                    if (vTmp.get(i).getPid()
                                                            .equals(vApp.getPid())) {
                                                        vApp.setProgress(getPercent(
                                                                vFile.length(),
                                                                vApp.getSize()));
                                                        vTmp.get(i)
                                                                .setProgress(
                                                                        getPercent(
                                                                                vFile.length(),
                                                                                vApp.getSize()));
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }

                                try {
                                    if (mCurrPage == 1) {
                                        // The page is set on the handler's thread, where the
                                        // list reads the adapter.
                                        mHandler.sendMessage(mHandler.obtainMessage(UPDATE_CHILD_LIST_DATA, vTmp));
                                    } else {
                                        mAdapter.addData(vTmp);
                                        mIsNext = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    }.start();
                }
                // Cleared as soon as the thread is launched, before the request finishes.
                mIsRun = false;
            }
        }
    }

    public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
            int pCurPage) {
        List<App> vResult = null;
        HashMap<String, Object> vTmp = null;
        try {
            // Asks for twenty apps of the given page, sorted by the third entry of SORT_TYPE and
            // tagged with mFrom.
            vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2,
                    "yes", "20", pCurPage + "", ConstantValues.SORT_TYPE[2],
                    mFrom);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            vResult = null;
            // On an I/O error with a CMWAP setting present, the setting is cleared and the request
            // is made once more; the retry finds it null, so a second failure goes on to the error
            // path.
            if (NetworkManager.getCMWAP() != null) {
                NetworkManager.setCMWAP(null);
                return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            vResult = null;
        }
        // Success hides the error page and the footer and records the page list, total page count
        // and ad list; a failed request or a false reqsuccess shows the footer and posts the error
        // page message.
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
        // Null when the request failed.
        return vResult;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean doMessage(Message pMsg) {
        boolean vResult = false;
        switch (pMsg.what) {
        case UPDATE_CHILD_LIST_DATA:
            // Replaces the adapter's first page with the list in obj, then keeps the ad header
            // only when the last response carried ads.
            mAdapter.setFirstPage((List<App>) pMsg.obj);
            if (mAdList.size() == 0) {
                if (mHeaderView != null) {
                    mListView.removeHeaderView(mHeaderView);
                }
            } else {
                initHeaderImageViews();
            }
            mLoading.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
            vResult = true;
            break;
        case NET_ERROR_PAGE_VISIBLE:
            // When the adapter's start value is above 1 the existing rows stay visible; otherwise
            // the loading view and content are swapped for the error view.
            if (mAdapter.getStartValue() > 1) {
                mNetErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
            } else {
                mLoading.setVisibility(View.GONE);
                mNetErrorView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
            }
            break;
        case NET_ERROR_PAGE_GONE:
            // The worker has just changed the footer row, so the list is told before it shows.
            mAdapter.notifyDataSetChanged();
            mNetErrorView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            break;
        // For code 2, arg1 picks the branch: 2 expects obj to be a map holding the app under
        // "app", resets its status to 0 and opens its detail page.
        case 2:
            switch (pMsg.arg1) {
            case 2: {
                App vApp = (App) ((HashMap<?, ?>) pMsg.obj).get("app");
                if (vApp != null) {
                    vApp.setDownloadedStatus(0);
                    Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                    vIntent.putExtra("IMAGE_URL", vApp.getLogoUrl());
                    vIntent.putExtra("app_pid", vApp.getPid());
                    vIntent.putExtra("app_name", vApp.getName());
                    vIntent.putExtra("app_slogan", vApp.getAppUrl());
                    vIntent.putExtra("app_packagename", vApp.getPackgeName());
                    // 0x04000000 is Intent.FLAG_ACTIVITY_CLEAR_TOP, the same flag every detail
                    // launch in this class uses.
                    vIntent.addFlags(0x04000000);
                    mContext.startActivity(vIntent);
                }
            }
                break;
            // arg1 3 expects obj to be the App itself: it is queued, given its per-pid listener
            // (created once), registered for notifications, and marked status 1 only when play
            // returns true.
            case 3: {
                App vApp = (App) pMsg.obj;
                if (vApp != null) {
                    mDmger.addTask(vApp);

                    IDownloadListener vListener = mDownloadData.get(vApp.getPid());
                    if (vListener == null) {
                        vListener = new DownloadListener(vApp);
                        mDownloadData.put(vApp.getPid(), vListener);
                    }
                    mDmger.registerNotify(vApp.getPid(), vListener);

                    if (mDmger.play(vApp.getPid())) {
                        vApp.setDownloadedStatus(1);
                    }
                }
            }
                break;
            default:
                break;
            }
            break;
        // Posted after statuses are re-read, so rows redraw from the updated App objects.
        case UPDATE_STATUS:
            mAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
        // Only the first-page update reports the message as handled.
        return vResult;
    }

    private void initHeaderImageViews() {
        for (int i = 0; i < mAdList.size(); i++) {
            // Ad i goes into header slot i; its image loads from the ad's path under the store
            // host, and a tap opens that app's details with the category plus "_ad" as source.
            ImageView imageView = mHeaderImageViews[i];
            if (mAdList.size() > 0) {
                final Adsense item = mAdList.get(i);
                mPhotoLoader.loadPhoto(imageView, "http://app.appstore.example//" + item.mImage);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                        vIntent.putExtra("app_pid", item.mAppId);
                        vIntent.putExtra("app_packagename", item.mPackageName);
                        vIntent.putExtra("from", mLoadValue + "_ad");
                        vIntent.addFlags(0x04000000);
                        mContext.startActivity(vIntent);
                    }
                });
            }
        }
        // Detach the inner view from its current parent before adding it again.
        if (mHeaderViewInner.getParent() != null) {
            ((ViewGroup) mHeaderViewInner.getParent())
                    .removeView(mHeaderViewInner);
        }
        mHeaderView.addView(mHeaderViewInner);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        mPhotoLoader.resume();
        // Restores the notify flags cleared in onStop.
        mGlobalDownloadState = 16;
        // This section's own receiver also listens for onRestart, so resuming re-reads every
        // loaded app's status.
        mContext.sendBroadcast(new Intent("onRestart"));
    }

    @Override
    public void onDestroy() {
        mPhotoLoader.stop();
        // Each listener is unregistered under its pid before the map is cleared.
        for (Iterator<String> i = mDownloadData.keySet().iterator(); i.hasNext();) {
            String mAppId = i.next();
            IDownloadListener listener = mDownloadData.get(mAppId);
            mDmger.unRegisterNotify(mAppId, listener);
        }
        mDownloadData.clear();
        // Pairs with the registration in the constructor; a second call would throw, since Android
        // rejects unregistering a receiver that is no longer registered.
        mContext.unregisterReceiver(mDownloadStatusReceiver);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses during a fling and resumes in any other scroll state, sparing work
        // for rows that fly past.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mPhotoLoader.pause();
        } else {
            mPhotoLoader.resume();
        }
    }

    @Override
    public Bitmap download(String pUrl) throws OutOfMemoryError {
        Bitmap bitmap = null;
        try {
            // Called by PhotoLoader for each image; an I/O failure yields null instead of an
            // exception.
            bitmap = NetworkManager.getPicBitmap(pUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public List<App> nextPage(int start, int size) {
        // The adapter's start value is used as the page number. For example, with mTotalPage 3,
        // start 4 returns null with no request, while start 3 fetches page 3 and refreshes its
        // apps' statuses.
        this.mCurrPage = start;
        List<App> vTmp = null;
        if (this.mTotalPage < this.mCurrPage) {
            vTmp = null;
        } else {
            vTmp = getRequestData(mLoadValue, "", mCurrPage);
            updateAppState(vTmp);
        }
        return vTmp;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent, App value) {
        Log.d("getView onItemClickListener", position + ", " + mListView.getOnItemClickListener());
        // convertView is used without a null check, so the adapter must pass an inflated row; a
        // fresh row has no tag, so its holder is built once and cached.
        HomeSoftSubCateItem vItem = (HomeSoftSubCateItem) convertView.getTag();
        if (vItem == null) {
            vItem = new HomeSoftSubCateItem();
            vItem.mLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
            vItem.mName = (TextView) convertView.findViewById(R.id.id_name);
            vItem.mSize = (TextView) convertView.findViewById(R.id.id_size);
            vItem.mDownload = (ProgressButton) convertView.findViewById(R.id.download);
            convertView.setTag(vItem);
        }
        // Another pid's listener may still point at this recycled holder; holderNotChanged stops
        // it from drawing there because the button tag now holds this app.
        DownloadListener al = (DownloadListener) mDownloadData.get(value.getPid());
        if (al == null) {
            al = new DownloadListener(value);
            mDownloadData.put(value.getPid(), al);
        }
        mDmger.registerNotify(value.getPid(), al);
        al.mItem = vItem;

        vItem.mName.setText(value.getName());
        String vSize = mContext.getString(R.string.str_size);
        vSize = String.format(vSize, formateFileSize(value.getSize()));
        vItem.mSize.setText(vSize);
        vItem.mSize.setVisibility(View.VISIBLE);

        vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
        // The button carries both the holder (under desc1) and the App (default tag), and onClick
        // reads both back.
        vItem.mDownload.setTag(R.id.desc1, vItem);
        vItem.mDownload.setOnClickListener(this);
        vItem.mDownload.setTag(value);
        // Reset to the download look first, then overridden by status: 4 install, 1 percent, 2
        // continue, 5 open, anything else the default text; DownloadListener.update repeats this
        // mapping.
        vItem.mDownload.setBackgroundDrawable(mContext.getResources()
                .getDrawable(R.drawable.btn_download_selector));
        vItem.mDownload.setProgress(0.00f);

        if (value.getDownloadedStatus() == 4) {
            vItem.mDownload.setProgress(0.00f);
            vItem.mDownload.setText(R.string.manage_soft_install);
            vItem.mDownload.setBackgroundDrawable(mContext.getResources()
                    .getDrawable(R.drawable.btn_install_selector));
        } else if (value.getDownloadedStatus() == 1) {
            vItem.mDownload.setProgress(value.getProgress());
            vItem.mDownload.setText(value.getProgress() + "%");
            vItem.mDownload.setBackgroundDrawable(mContext.getResources()
                    .getDrawable(R.drawable.btn_dowloadingl_selector));
        } else if (value.getDownloadedStatus() == 2) {
            vItem.mDownload.setProgress(value.getProgress());
            vItem.mDownload.setText(R.string.continues);
            vItem.mDownload.setBackgroundDrawable(mContext.getResources()
                    .getDrawable(R.drawable.btn_dowloadingl_selector));
        } else if (value.getDownloadedStatus() == 5) {
            vItem.mDownload.setText(R.string.manage_soft_open);
            vItem.mDownload.setBackgroundDrawable(mContext.getResources()
                    .getDrawable(R.drawable.btn_open_selector));
        } else {
            vItem.mDownload.setText(R.string.default_item_state_str);
        }
        vItem.mDownload.setVisibility(View.VISIBLE);

        mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.appstore.example//" + value.getLogoUrl());
        return convertView;
    }

    private String formateFileSize(long size) {
        return Formatter.formatFileSize(mContext, size);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("getView onItemClickListener", "onItemClick position:" + position);
        // When ads exist the header occupies position 0, so positions shift down by one.
        position = mAdList.size() > 0 ? position - 1 : position;
        // Nothing opens when the adapter returns null for the position.
        App vAppInfo = (App) mAdapter.getItem(position);
        if (vAppInfo != null) {
            Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
            vIntent.putExtra("app_pid", vAppInfo.getPid());
            vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
            vIntent.putExtra("from", mLoadValue);
            vIntent.addFlags(0x04000000);
            mContext.startActivity(vIntent);
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves row buttons, refresh, the footer view and back; only row buttons
        // carry an App tag, and the identity checks below pick out the others.
        HomeSoftSubCateItem vItem = (HomeSoftSubCateItem) v.getTag(R.id.desc1);
        App vApp = (App) v.getTag();
        if (vApp != null) {
            // Statuses 0 and 2 request a download URL on a new thread; 1 pauses and becomes 2; 4
            // installs from the stored path; 5 opens the installed package.
            if (vApp.getDownloadedStatus() == 0
                    || vApp.getDownloadedStatus() == 2) {
                Message vMsg = new Message();
                vMsg.what = 2;
                vMsg.obj = vApp;
                Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, mLoadValue);
                // Set from code;
                vApp.setmFrom(mLoadValue);
                // The source is saved on the App and in the provider before the thread starts.
                mProvider.updateAppFrom(vApp, mLoadValue);
                // A freshly built thread is in state NEW, so this starts it.
                if (vRun.getState() != Thread.State.TERMINATED) {
                    vRun.start();
                }
                // The button shows the current percent at once, before any progress callback
                // arrives.
                vItem.mDownload.setText(vApp.getProgress() + "%");
                vItem.mDownload.setBackgroundDrawable(mContext
                        .getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
            } else if (vApp.getDownloadedStatus() == 1) {
                // Pause task
                vApp.setDownloadedStatus(2);
                mDmger.pause(vApp.getPid());
            } else if (vApp.getDownloadedStatus() == 4) {
                String vFilePath = vApp.getPath();
                String vPrice = vApp.getPrice();
                GeneralUtil.installApk(mContext, vFilePath, vPrice);
            } else if (vApp.getDownloadedStatus() == 5) {
                FileManager.openApp(vApp.getPackgeName(), mContext);
            }
        }
        if (v == mRefresh) {
            if (mAdapter == null) {
                return;
            }
            // With rows present, mIsNext makes start fetch instead of redisplaying; mIsRun is
            // cleared so start is not skipped.
            if (mAdapter.getCount() > 0) {
                mIsNext = true;
            }
            mIsRun = false;
            start();
        }
        if (v == mFootFresh) {
            // Loads the page numbered by the adapter's start value and appends it, on the calling
            // thread.
            mAdapter.addData(
                    nextPage(mAdapter.getStartValue(), mAdapter.getPageSize()));
        }
        if (v == mBack) {
            BrivenoMainActivity.TabChildManager.getInstance().backFragment();
        }
    }

    private void updateAppState(List<App> pList) {
        if (pList != null) {
            for (int i = 0; i < pList.size(); i++) {
                // Statuses are re-read for each app, then UPDATE_STATUS redraws the list; a null
                // list does nothing.
                GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
            }
            mHandler.sendEmptyMessage(UPDATE_STATUS);
        }
    }

    class DownloadListener implements IDownloadListener {
        /**
         * Row holder this listener draws into; getView re-points it whenever a row is bound to
         * this listener's app.
         */
        public HomeSoftSubCateItem mItem;

        private App mApp;

        public DownloadListener(App pApp) {
            mApp = pApp;
        }

        @Override
        public void onFinish() {
            if (mApp != null) {
                mApp.setIsEnable(true);
                // Status 4 selects the install look in update.
                mApp.setDownloadedStatus(4);
            }
            updateUIWithStatus();
        }

        private void updateUIWithStatus() {
            Log.d(SoftListSection.TAG, "updateUIWithStatus");
            // Checked once to skip the post and again on the handler thread, since the row may be
            // rebound to another app between the post and the run.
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
         * True only when the holder's button still carries an App with the same pid as this
         * listener's app; a null anywhere along the way gives false.
         */
        private boolean holderNotChanged() {
            if (mItem != null
                    && mItem.mDownload != null
                    && mItem.mDownload.getTag() != null
                    && ((App) mItem.mDownload.getTag()).getPid() != null
                    && mApp != null) {
                return ((App) mItem.mDownload.getTag()).getPid().equals(mApp.getPid());
            } else {
                return false;
            }
        }

        private void update() {
            App value = mApp;
            mItem.mDownload.setBackgroundDrawable(mContext.getResources()
                    .getDrawable(R.drawable.btn_download_selector));
            // Same status-to-look mapping as getView, drawn from this listener's App.
            mItem.mDownload.setProgress(0.00f);

            if (value.getDownloadedStatus() == 4) {
                mItem.mDownload.setProgress(0.00f);
                mItem.mDownload.setText(R.string.manage_soft_install);
                mItem.mDownload.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.btn_install_selector));
            } else if (value.getDownloadedStatus() == 1) {
                mItem.mDownload.setProgress(value.getProgress());
                mItem.mDownload.setText(value.getProgress() + "%");
                mItem.mDownload.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.btn_dowloadingl_selector));
            } else if (value.getDownloadedStatus() == 2) {
                mItem.mDownload.setProgress(value.getProgress());
                mItem.mDownload.setText(R.string.continues);
                mItem.mDownload.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.btn_dowloadingl_selector));
            } else if (value.getDownloadedStatus() == 5) {
                mItem.mDownload.setText(R.string.manage_soft_open);
                mItem.mDownload.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.btn_open_selector));
            } else {
                mItem.mDownload.setText(R.string.default_item_state_str);
            }
            mItem.mDownload.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(int pValue) {
            // Progress goes straight onto the shared App object, which getView and update both
            // read.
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

        @Override
        public int getNotifyFlags() {
            // Reads the section's current flags on each call, so onStop and onResume change them
            // for every listener at once.
            return mGlobalDownloadState;
        }
    }

    @Override
    public View getFootFreshView(int position, View convertView,
            ViewGroup parent) {
        // Only the most recently bound footer's text view is kept, and onClick recognizes the
        // footer by this identity.
        mFootFresh = (TextView) convertView.findViewById(R.id.fresh);
        mFootFresh.setOnClickListener(this);
        return convertView;
    }

    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the registered actions re-reads every loaded app's status and redraws the
            // list.
            updateAppState(mAdapter.getList());
        }
    };
}
