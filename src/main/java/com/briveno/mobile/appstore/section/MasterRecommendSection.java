/*
 * Shows a paged list of recommended apps inside the host activity. It fetches pages over the
 * network on background threads, fills the adapter, shows up to four ad images in a list header
 * and reflects each app's download and install state on its row button. Background work never
 * touches views; it posts numbered messages to the handler given to initial, and doMessage applies
 * them on that handler's thread, so initial must run before start or any fetch. Download events
 * arrive through DownloadListener objects registered with the shared download manager and kept in
 * mDownloadData so onDestroy can unregister them. A receiver registered in the constructor
 * rechecks every loaded app's state on package-added, package-removed and "onRestart" broadcasts.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.Adsense;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 主编推荐
 * 
 * 
 */
public class MasterRecommendSection implements ISection,
        IFLYAPageAdapter.IIIFLYAPageAdapter<App>, PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Builds rows through this section's getView and asks nextPage for further pages of PAGE_SIZE
     * items.
     */
    private IFLYAPageAdapter<App> mAdapter;

    /**
     * Loads logos and header ads through download; paused while the list flings.
     */
    private PhotoLoader mPhotoLoader;

    private ListView mListView;

    private View mLoading;

    private View mBack;

    /**
     * Toggled by the NET_ERROR_PAGE_* messages so that either the error page or the content is
     * visible.
     */
    private View mNetErrorView, mContentView;

    private Button mRefresh;

    /**
     * Set in initial; every background result reaches the views only through messages sent here.
     */
    private Handler mHandler;

    /**
     * The constructor casts the given activity to this type, so it must be the main activity.
     */
    private BrivenoMainActivity mContext;

    private DownloadStatusReceiver mDownloadStatusReceiver;

    private IntentFilter mDownloadStatusFilter;

    /**
     * Read live by every DownloadListener through getNotifyFlags; onStop sets it to 0.
     */
    private int mGlobalDownloadState = 16;

    private DownloadManager mDmger;

    /**
     * Message codes kept apart from the literal codes 1 to 5 that doMessage also handles.
     */
    private static final int UPDATE_STATUS = 100;

    private static final int NET_ERROR_PAGE_VISIBLE = 7;

    private static final int NET_ERROR_PAGE_GONE = 8;

    public final int PAGE_SIZE = 20;

    /**
     * List position of the row whose name is shown selected; positions count the header row, so 1
     * is the first app.
     */
    private int index = 1;

    /**
     * One listener per app pid, so a repeated download of the same app replaces and unregisters
     * the old one, and onDestroy can unregister them all.
     */
    private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();

    /**
     * Button last clicked to start a download for each pid; the state-change message relabels it.
     */
    private Map<String, Object> mButtons = new HashMap<String, Object>();

    /**
     * When true, start fetches even though the adapter already holds rows; set by the refresh
     * button.
     */
    private boolean mIsNext = false;

    /**
     * Guards start against re-entry; it is cleared as soon as the fetch thread is launched, not
     * when the fetch ends.
     */
    private boolean mIsRun = false;

    /**
     * Page to fetch next in start; nextPage overwrites it with the page it is asked for.
     */
    private int mCurrPage = 1;

    /**
     * View holder cached as each row's tag; getView fills only the logo, name, size and download
     * button.
     */
    class HomeSoftSubCateItem {
        public ImageView mLogo;

        public TextView mName;

        public RatingBar mAppRating;

        public TextView mAuthorName;

        public TextView mDownloadCount;

        public TextView mSize;

        public Button mDownload;

        public ImageView mStar;

        /**
         * 软件名称 作者，分类： 软件大小： 升级日期，下载数量：logo
         */
        public HomeSoftSubCateItem() {

        }
    }

    /**
     * 下载状态提示旊擎
     * 
     * @param pActivity
     */
    public MasterRecommendSection(FragmentActivity pActivity) {
        mContext = (BrivenoMainActivity) pActivity;

        // The receiver stays registered until onDestroy, so each instance must be destroyed once
        // to release it.
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        mDownloadStatusFilter
                .addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        mDownloadStatusFilter
                .addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mDownloadStatusFilter.addAction("onRestart");
        mContext.registerReceiver(mDownloadStatusReceiver,
                mDownloadStatusFilter);

        // The adapter gets the row layout, a loading footer and a network-error footer.
        mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE,
                R.layout.game_soft_list_item, R.layout.briveno_loading,
                R.layout.layout_list_foot_for_net_exception_view);
        mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
        mDmger = DownloadManager.getIntance();
    }

    @Override
    public void initial(Handler pHandler) {
        mHandler = pHandler;

        mLoading = mContext.findViewById(R.id.id_soft_child_loading);

        mListView = (ListView) mContext.findViewById(R.id.id_soft_child_list);
        mListView.setOnItemLongClickListener(mItemLongClick);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        // Inflated without a parent; its four image slots are filled later by
        // initHeaderImageViews.
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.simple_head_1, null);
        mHeaderImageViews[0] = (ImageView) view
                .findViewById(R.id.simple_head_image_1);
        mHeaderImageViews[1] = (ImageView) view
                .findViewById(R.id.simple_head_image_2);
        mHeaderImageViews[2] = (ImageView) view
                .findViewById(R.id.simple_head_image_3);
        mHeaderImageViews[3] = (ImageView) view
                .findViewById(R.id.simple_head_image_4);
        // The header takes list position 0, which is why onItemClick subtracts one before reading
        // the adapter.
        mListView.addHeaderView(view);
        mListView.setAdapter(mAdapter);

        mNetErrorView = mContext.findViewById(R.id.net_error_part);
        mContentView = mContext.findViewById(R.id.content_part);
        mRefresh = (Button) mContext.findViewById(R.id.id_net_not_well_fresh);
        mRefresh.setOnClickListener(this);
        mBack = mContext.findViewById(R.id.back);
        // The back view answers clicks through onClick, which returns to the previous fragment.
        mBack.setClickable(true);
        mBack.setOnClickListener(this);

    }

    public void onStop() {
        // Listeners read this through getNotifyFlags at each notification, so the change reaches
        // listeners already registered.
        mGlobalDownloadState = 0;
    }

    /**
     * 启动任务
     */
    @Override
    public void start() {
        if (!mIsRun) {
            mIsRun = true;
            if (mAdapter != null) {
                // With rows already loaded and no refresh requested, message 1 is posted with no
                // list attached instead of fetching again.
                if (mAdapter.getCount() > 0 && !mIsNext) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    // The network call runs on its own thread; mCurrPage is read when the thread
                    // runs, not when it is created.
                    new Thread() {
                        @Override
                        public void run() {
                            List<App> vTmp = getRequestData("recommend_xiaobian",
                                    "", mCurrPage);
                            if (vTmp != null) {
                                try {
                                    // Page 1 replaces the adapter's data, starting after the
                                    // header row, on the handler's thread where the list reads the
                                    // adapter; later pages are appended. A null result is left to
                                    // the error page posted by getRequestData.
                                    if (mCurrPage == 1) {
                                        mHandler.sendMessage(mHandler.obtainMessage(1, vTmp));
                                    } else {
                                        mAdapter.addData(vTmp);
                                        // Only later pages clear mIsNext, so after a page-1
                                        // refresh the flag stays true and the next start fetches
                                        // again.
                                        mIsNext = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    }.start();
                }
                mIsRun = false;
            }
        }
    }

    /**
     * Blocking request for one page of the named category. Besides returning the list, it sets the
     * adapter footer, posts the error-page message and updates mTotalPage and mAdList.
     */
    public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
            int pCurPage) {

        List<App> vResult = null;
        HashMap<String, Object> vTmp = null;
        try {
            vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2, "yes",
                    "" + PAGE_SIZE, pCurPage + "", ConstantValues.SORT_TYPE[2], "");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            vResult = null;
            // On an IOException while a CMWAP setting exists, the setting is cleared and the same
            // page is requested again; a second failure finds it null and falls through.
            if (NetworkManager.getCMWAP() != null) {
                NetworkManager.setCMWAP(null);
                return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            vResult = null;
        }
        // A null map from any caught exception, or reqsuccess false, takes the error branch; a
        // non-null map must contain reqsuccess, or unboxing fails.
        if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
            mAdapter.setShowFootView(false);
            mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
            vResult = (ArrayList<App>) vTmp.get("app_list");
            // total_page bounds nextPage; the ad list is replaced on every successful page, not
            // only page 1.
            mTotalPage = ((Integer) vTmp.get("total_page")).intValue();
            mAdList = (List<Adsense>) vTmp.get("ad_list");
        } else {
            mAdapter.setShowFootView(true);
            mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
        }
        return vResult;
    }

    @Override
    public boolean doMessage(Message pMsg) {
        // Runs on the handler's thread. Code 1 returns true; every other code returns false.
        switch (pMsg.what) {
            case 1:
                mAdapter.setFirstPage((List<App>) pMsg.obj);
                mLoading.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                initHeaderImageViews();
                mAdapter.notifyDataSetChanged();
                return true;
            // Sent back by ReqDownloadUrl from the message onClick builds; arg1 3 starts the
            // download and arg1 2 opens the detail page.
            case 2: // 准备开始请求数据
            {
                switch (pMsg.arg1) {
                    case 3: {
                        App vApp = (App) pMsg.obj;
                        if (vApp != null) {
                            mDmger.addTask(vApp);
                            IDownloadListener vListener = new DownloadListener(vApp);
                            // put returns any listener already stored for this pid, and
                            // unregistering it keeps a single listener per app in the manager.
                            IDownloadListener vOld = mDownloadData.put(vApp.getPid(), vListener);
                            if (vOld != null) {
                                mDmger.unRegisterNotify(vApp.getPid(), vOld);
                            }
                            mDmger.registerNotify(vApp.getPid(), vListener);
                            // Status 1, which getView labels as pause, is set only when play
                            // reports success.
                            if (mDmger.play(vApp.getPid())) {
                                vApp.setDownloadedStatus(1);
                            }
                        }
                    }
                        break;
                    case 2:// 启动详情页面
                    {
                        App vApp = (App) ((HashMap<String, Object>) pMsg.obj)
                                .get("app");
                        if (vApp != null) {
                            // Opening the detail page resets the app to status 0.
                            vApp.setDownloadedStatus(0);
                            Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                            vIntent.putExtra("IMAGE_URL", vApp.getLogoUrl());
                            vIntent.putExtra("app_pid", vApp.getPid());
                            vIntent.putExtra("app_name", vApp.getName());
                            vIntent.putExtra("app_slogan", vApp.getAppUrl());
                            vIntent.putExtra("app_packagename",
                                    vApp.getPackgeName());
                            vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(vIntent);
                        }
                    }
                        break;
                    default:
                        break;
                }
                mAdapter.notifyDataSetChanged();
            }
                break;
            case 3:// 信息错误
            {
                App vApp = (App) pMsg.obj;
                if (vApp != null) {
                    // Resetting to status 0 lets a later click on the button restart the download
                    // through onClick.
                    vApp.setDownloadedStatus(0);
                    mAdapter.notifyDataSetChanged();
                }
            }
                break;
            case 4:// 状态改变
            {
                App vApp = (App) pMsg.obj;
                if (vApp != null) {
                    switch (pMsg.arg1) {
                        // arg1 comes from onStateChange; the clicked button is relabelled
                        // directly, then notifyDataSetChanged makes getView set the label again
                        // from the new status.
                        case 1:
                            vApp.setDownloadedStatus(1);
                            ((TextView) mButtons.get(vApp.getPid()))
                                    .setText(R.string.continues);
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 2:
                            vApp.setDownloadedStatus(2);
                            ((TextView) mButtons.get(vApp.getPid()))
                                    .setText(R.string.pause);
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            vApp.setDownloadedStatus(3);
                            mAdapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            }
                break;
            case UPDATE_STATUS:
                mAdapter.notifyDataSetChanged();
                break;
            case NET_ERROR_PAGE_GONE:
                mNetErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                break;
            case NET_ERROR_PAGE_VISIBLE:
                // When the adapter's start value is above 1, the content stays and the adapter's
                // error footer, enabled in getRequestData, shows the failure; otherwise the full
                // error page replaces loading and content.
                if (mAdapter.getStartValue() > 1) {
                    mNetErrorView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.VISIBLE);
                } else {
                    mLoading.setVisibility(View.GONE);
                    mNetErrorView.setVisibility(View.VISIBLE);
                    mContentView.setVisibility(View.GONE);
                }
                break;
            case 5:
                mAdapter.notifyDataSetChanged();
                break;
        }
        return false;
    }

    /**
     * Filled in initial from the header layout and read by initHeaderImageViews.
     */
    private ImageView[] mHeaderImageViews = new ImageView[4];

    /**
     * 初始化广告view
     */
    private void initHeaderImageViews() {
        // Bounded by both sizes: with six ads only four slots get images, and with two ads slots 2
        // and 3 keep what they showed before.
        for (int i = 0; i < mAdList.size() && i < mHeaderImageViews.length; i++) {
            final ImageView imageView = mHeaderImageViews[i];
            if (mAdList.size() > 0) {
                final Adsense item = mAdList.get(i);
                mPhotoLoader.loadPhoto(imageView, "http://app.appstore.example//"
                        + item.mImage);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // DO NOTHING
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        mPhotoLoader.resume();
        // Reaches this section's own receiver, which rechecks the install state of every loaded
        // app.
        mContext.sendBroadcast(new Intent("onRestart"));
    }

    @Override
    public void onDestroy() {
        mPhotoLoader.stop();

        String mAppId;
        IDownloadListener vListener;
        // Each stored listener is unregistered before the map is cleared, so the manager keeps
        // none of them after destruction.
        Iterator<String> vIterator = mDownloadData.keySet().iterator();
        while (vIterator.hasNext()) {
            mAppId = vIterator.next();
            vListener = mDownloadData.get(mAppId);
            mDmger.unRegisterNotify(mAppId, vListener);
        }
        mDownloadData.clear();
        // Unregistering an unknown receiver throws IllegalArgumentException, so this method must
        // run only once per instance.
        mContext.unregisterReceiver(mDownloadStatusReceiver);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loads stop during a fling and resume on touch scrolling or idle, sparing work for
        // rows that only flash past.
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
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return picBitmap;
    }

    /**
     * Starts empty, so initHeaderImageViews shows nothing until a fetch succeeds.
     */
    private List<Adsense> mAdList = new ArrayList<Adsense>();

    /**
     * Stays -1 until a fetch succeeds, so until then nextPage returns null for every page without
     * a request.
     */
    private int mTotalPage = -1;

    @Override
    public List<App> nextPage(int startPage, int pPageSize) {
        List<App> vTmp;
        mCurrPage = startPage;
        if (mTotalPage < mCurrPage) {
            vTmp = null;
        } else {
            vTmp = getRequestData("recommend_xiaobian", "", mCurrPage);
            updateAppState(vTmp);
        }
        return vTmp;
    }

    @Override
    public View getView(int pPosition, View contextView, ViewGroup arg2,
            App pData) {

        // contextView comes from the adapter's row layout; the holder is built once per view and
        // reused when the view is recycled.
        HomeSoftSubCateItem vItem = (HomeSoftSubCateItem) contextView.getTag();
        if (vItem == null) {
            vItem = new HomeSoftSubCateItem();
            vItem.mLogo = (ImageView) contextView.findViewById(R.id.iv_logo);
            vItem.mName = (TextView) contextView.findViewById(R.id.id_name);
            vItem.mSize = (TextView) contextView.findViewById(R.id.id_size);
            vItem.mDownload = (Button) contextView.findViewById(R.id.download);
            contextView.setTag(vItem);
        }

        /**
         * 设置软件名称
         */
        vItem.mName.setText(pData.getName());

        /**
         * 设置软件大小
         */
        String vSize = mContext.getString(R.string.str_size);
        vSize = String.format(vSize, formateFileSize(pData.getSize()));
        vItem.mSize.setText(vSize);
        vItem.mSize.setVisibility(View.VISIBLE);

        // Sets or clears the selection on every call, so a recycled row does not keep another
        // row's selected name.
        if (index == pPosition) {
            vItem.mName.setSelected(true);
        } else {
            vItem.mName.setSelected(false);
        }
        // 按钮状态显示
        vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, pData));

        vItem.mDownload.setOnClickListener(this);
        vItem.mDownload.setTag(pData);

        // The background is reset first so a recycled row that showed install or continue styling
        // goes back to the default.
        vItem.mDownload
                .setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.btn_download_default));
        // Status 4 shows install, 1 pause, 2 continue, 5 open, and any other status the default
        // label.
        if (pData.getDownloadedStatus() == 4) {
            vItem.mDownload.setText(R.string.manage_soft_install);
            vItem.mDownload
                    .setBackgroundDrawable(mContext.getResources().getDrawable(
                            R.drawable.btn_install_selector));
        } else if (pData.getDownloadedStatus() == 1) {
            vItem.mDownload.setText(R.string.pause);
        } else if (pData.getDownloadedStatus() == 2) {
            vItem.mDownload.setText(R.string.continues);
            vItem.mDownload
                    .setBackgroundDrawable(mContext.getResources().getDrawable(
                            R.drawable.btn_continue_selector));
        } else if (pData.getDownloadedStatus() == 5) {
            vItem.mDownload.setText(R.string.manage_soft_open);
        } else {
            vItem.mDownload.setText(R.string.default_item_state_str);
        }

        vItem.mDownload.setVisibility(View.VISIBLE);

        mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.appstore.example//"
                + pData.getLogoUrl());
        return contextView;
    }

    private String formateFileSize(long pSize) {
        return Formatter.formatFileSize(mContext, pSize);
    }

    /**
     * 广播接收器
     * 
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and rechecks every app the adapter holds, then posts
            // UPDATE_STATUS.
            updateAppState(mAdapter.getList());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View pView, int pPosition,
            long pId) {
        if (mAdapter != null) {
            // Subtracts one for the header row, so list position 1 reads adapter item 0.
            App vAppInfo = (App) mAdapter.getItem(pPosition - 1);
            // 进入详情
            if (vAppInfo != null) {
                if (index != pPosition) {
                    // The previous row is deselected only if it is on screen; getChildAt takes an
                    // offset from the first visible row, so index 5 with first visible 3 gives
                    // child 2.
                    if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
                        HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem) parent
                                .getChildAt(index - parent.getFirstVisiblePosition()).getTag();
                        vItemView.mName.setSelected(false);
                    }

                    index = pPosition;
                    HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem) pView
                            .getTag();
                    vItemView.mName.setSelected(true);
                } else {
                    HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem) pView
                            .getTag();
                }
                // The detail page gets only the pid and package name here, unlike the fuller
                // extras sent from doMessage.
                Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                vIntent.putExtra("app_pid", vAppInfo.getPid());
                vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
                vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(vIntent);
            }
        }
    }

    @Override
    public void onClick(View pView) {
        App vApp;

        // One handler serves the download buttons, whose tag is their App, plus refresh, footer
        // retry and back; those other views must carry no App tag.
        vApp = (App) pView.getTag();
        if (vApp != null) {
            // Status 0 or 2 starts or resumes by resolving the download URL on a ReqDownloadUrl
            // thread, which answers with message 2.
            if (vApp.getDownloadedStatus() == 0
                    || vApp.getDownloadedStatus() == 2) {
                Message vMsg = new Message();
                vMsg.what = 2;
                vMsg.obj = vApp;
                Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, "");
                // A newly created thread is in state NEW, so it is started.
                if (vRun.getState() != Thread.State.TERMINATED) {
                    vRun.start();
                }
                // Stored so a later state-change message can relabel this exact button.
                mButtons.put(vApp.getPid(), pView);
            } else if (vApp.getDownloadedStatus() == 1) {
                // The status becomes 2 locally before the manager reports the pause.
                vApp.setDownloadedStatus(2);
                mDmger.pause(vApp.getPid());
            } else if (vApp.getDownloadedStatus() == 4) {
                // Status 4 installs the downloaded file and status 5 launches the installed app.
                String path = vApp.getPath();
                String vPrice = vApp.getPrice();
                GeneralUtil.installApk(mContext, path, vPrice);

            } else if (vApp.getDownloadedStatus() == 5) {
                FileManager.openApp(vApp.getPackgeName(), mContext);
            }
        }
        if (pView == mRefresh) {
            if (mAdapter == null) {
                return;
            }
            // Setting mIsNext makes start fetch instead of reusing rows, and clearing mIsRun keeps
            // the guard from skipping it.
            if (mAdapter.getCount() > 0) {
                mIsNext = true;
            }
            mIsRun = false;
            start();
        }
        if (pView == mFootFresh) {
            // The retry footer fetches the next page with nextPage on the thread that delivers the
            // click, then appends the result.
            mAdapter.addData(nextPage(mAdapter.getStartValue(),
                    mAdapter.getPageSize()));
        }
        if (pView == mBack) {
            BrivenoMainActivity.TabChildManager.getInstance().backFragment();
        }

    }

    /**
     * 检测软件的状况
     * 
     * @param pData
     */
    private void updateAppState(List<App> pData) {
        // Tolerates null; one UPDATE_STATUS message follows the whole loop rather than one per
        // app.
        if (pData != null) {
            for (int i = 0; i < pData.size(); i++) {
                GeneralUtil.UpdateAppStatus(mContext, pData.get(i));
            }
            mHandler.sendEmptyMessage(UPDATE_STATUS);
        }
    }

    public AdapterView.OnItemLongClickListener mItemLongClick = new AdapterView.OnItemLongClickListener() {
        // Kept between calls, so a previous holder can be deselected even when its row is no
        // longer found.
        HomeSoftSubCateItem cateItem = null;

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            if (index != position) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
                        cateItem = (HomeSoftSubCateItem) parent.getChildAt(index - parent.getFirstVisiblePosition())
                                .getTag();
                    }
                    if (cateItem != null) {
                        cateItem.mName.setSelected(false);
                    }
                }

                // The new position is stored even when its row holds no holder.
                index = position;
                cateItem = (HomeSoftSubCateItem) view.getTag();
                // The header and footer rows carry no item.
                if (cateItem != null) {
                    cateItem.mName.setSelected(true);
                }
            }
            return true;
        }
    };

    /**
     * 更新软件状态
     * 
     */
    class DownloadListener implements IDownloadListener {

        /**
         * Each listener is bound to one app and is registered under that app's pid in
         * mDownloadData.
         */
        private App mApp;

        public DownloadListener(App pApp) {
            mApp = pApp;
        }

        /**
         * 下载完成
         */
        @Override
        public void onFinish() {
            // Status 4 makes getView offer install for this app.
            if (mApp != null) {
                mApp.setIsEnable(true);
                mApp.setDownloadedStatus(4);
            }

            Message vMsg = new Message();
            // Code 5 only refreshes the list; the status was already set above.
            vMsg.what = 5;
            mHandler.sendMessage(vMsg);
        }

        /**
         * 更新下载进度
         */
        @Override
        public void onProgress(int pValue) {
            Message vMsg = new Message();
            vMsg.arg1 = pValue;
            vMsg.obj = mApp;
            mHandler.sendMessage(vMsg);
        }

        @Override
        public void onStateChange(int pState) {
            Message vMsg = new Message();
            // Handled by doMessage code 4 with arg1 as the new state.
            vMsg.what = 4;
            vMsg.arg1 = pState;
            vMsg.obj = mApp;
            mHandler.sendMessage(vMsg);
        }

        @Override
        public void onError(int pErrorMsg) {
            Message vMsg = new Message();
            vMsg.arg1 = pErrorMsg;
            // Handled by doMessage code 3, which resets the app to status 0.
            vMsg.what = 3;
            vMsg.obj = mApp;
            mHandler.sendMessage(vMsg);
        }

        /**
         * 设置是哪个管理器发送消息
         */
        @Override
        public int getNotifyFlags() {
            // Reads the shared field at each call, so onStop's change applies to every listener.
            return mGlobalDownloadState;
        }

    }

    @Override
    public View getFootFreshView(int position, View convertView,
            ViewGroup parent) {
        // The footer is stored so onClick can recognise it; each call replaces the stored view.
        mFootFresh = (TextView) convertView.findViewById(R.id.fresh);
        mFootFresh.setOnClickListener(this);
        return convertView;
    }

    private TextView mFootFresh;
}
