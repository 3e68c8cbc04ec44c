/*
 * Drives an app-store search screen: it reads a query from a text field, fetches pages of App
 * results over the network on worker threads, and shows them in a paged list whose rows carry a
 * download, pause, install or uninstall button. Results and download events come back to the UI as
 * Handler messages, which doMessage turns into visibility changes, status updates and list
 * refreshes. A broadcast receiver re-reads the install state of every listed app, and a
 * network-retry registration reruns the search after a failed request. initial must run before
 * start or any search, because it binds the views and sets the Handler that worker threads post
 * to. onDestroy undoes the receiver, retry and download-listener registrations made earlier.
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.MainActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.fragment.SearchFragment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.NetWorkRetry;
import com.briveno.mobile.appstore.single.NetWorkRetry.INetWorkRetry;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.single.PhotoLoader.IDownloadBitmap;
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
 * Serves as its own list-adapter callback, image downloader, scroll and click listener, retry
 * target and IME action handler, so all the UI wiring points back at this one object and its
 * shared fields.
 */
public class SearchPageSection implements ISection,
        IFLYAPageAdapter.IIFLYAPageAdapter<App>, IDownloadBitmap,
        OnScrollListener, OnItemClickListener, OnClickListener,
        INetWorkRetry,TextView.OnEditorActionListener {
    /**
     * Rows per page; both the adapter and each search request use it, so changing it shifts page
     * boundaries in both places.
     */
    public final int PAGE_SIZE = 20;
    private MainActivity mContext = null;
    private ListView mListView = null;
    private IFLYAPageAdapter<App> mAdapter = null;
    private Handler mHandler = null;
    private Toast mToast = null;
    /**
     * Set by onNetWorkRetry when results are already shown, which makes start rerun the query
     * instead of only redisplaying the list; it is cleared after a later page is appended.
     */
    private boolean mIsNext = false;
    /**
     * Page to fetch next; the search entry points reset it to 1, and nextPage overwrites it with
     * the start the adapter requests.
     */
    private int mCurrPage = 1;
    /**
     * Page count from the last successful response; the initial -1 makes nextPage load nothing
     * until a search has succeeded.
     */
    private int mTotalPage = -1;
    private PhotoLoader mPhotoLoader;
    private DownloadManager mDmger;

    /**
     * Returned to the download manager through DownloadListener.getNotifyFlags; onResume sets it
     * back to 13, and onStop and onDestroy set it to 0.
     */
    private int mGlobalDownloadState = 13;

    /**
     * Download button view for each app pid, recorded when a download is requested, so that later
     * state-change messages can relabel that button.
     */
    private Map<String, Object> mButtons = new HashMap<String, Object>();
    /**
     * One download listener per app pid, so a second request for the same app replaces and
     * unregisters the first one, and onDestroy can unregister all of them.
     */
    private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
    private View mSearchBtn;

    /**
     * Sent by onResume and also listened for by the receiver, so resuming triggers a status
     * refresh of the listed apps.
     */
    private String REFRESH_LIST_STATUS="com.briveno.appstore.android.REFRESH_SEARCH_LIST_STATUS";
    private EditText mSearchTextView;
    private TextView mHintTV;

    private DownloadStatusReceiver mDownloadStatusReceiver;
    private IntentFilter mDownloadStatusFilter;
    private View mLoading;

    /**
     * Id returned by NetWorkRetry.register; it is needed later both to request a retry and to
     * unregister.
     */
    private int mNetWorkRetryId;
    /**
     * True while a search worker thread is running; it stops a second concurrent search from
     * starting.
     */
    private boolean mSearching;


    /**
     * Construction already registers the broadcast receiver and the network-retry callback, before
     * initial binds any view.
     */
    public SearchPageSection(FragmentActivity pActivity) {
        mContext = (MainActivity) pActivity;
        // This object is passed in as the loader's bitmap source, so images are fetched through
        // download below, with default_icon shown in the meantime.
        mPhotoLoader = new PhotoLoader(this.mContext, this,
                R.drawable.default_icon);
        mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE,
                R.layout.briveno_list_item_1, R.layout.briveno_loading);

        //注册网络重连的通知
        mNetWorkRetryId=NetWorkRetry.getInstance().register(this);

        // The receiver is registered here and unregistered only in onDestroy, so each constructed
        // section must be destroyed to release it.
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mDownloadStatusFilter.addAction(REFRESH_LIST_STATUS);
        mDownloadStatusFilter.addAction("onRestart");
        mContext.registerReceiver(mDownloadStatusReceiver,
                mDownloadStatusFilter);

        mDmger = DownloadManager.getIntance();
    }

    @Override
    public void initial(Handler pHandler) {
        mHandler = pHandler;
        mSearching = false;
        // Views are looked up on the activity, so its layout must already contain these ids when
        // initial is called.
        mListView = (ListView) mContext.findViewById(R.id.id_search_list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mLoading = mContext.findViewById(R.id.id_search_loading);


        mSearchTextView= (EditText) mContext.findViewById(R.id.id_serach_edittext);
        mSearchTextView.setOnEditorActionListener(this);
        mSearchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the soft keyboard; the search paths call clearFocus to
                // trigger this.
                if (!hasFocus){
                    //获取当前窗体的输入管理器
                    InputMethodManager imm = (InputMethodManager )mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    //隐藏软键盘
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        mHintTV = (TextView) mContext.findViewById(R.id.id_hint);
        mHintTV.setOnClickListener(this);

        mSearchBtn= mContext.findViewById(R.id.id_top_bar_search);
        mSearchBtn.setOnClickListener(this);

        mListView.setAdapter(mAdapter);
    }

    /* (non-Javadoc)
     * @see com.briveno.mobile.appstore.section.baseInterface.ISection#start()
     */
    @Override
    public void start() {
        if (mAdapter != null) {
            // If results already exist and no retry is pending, they are simply shown again via
            // message 1; otherwise the query in the text field is searched afresh.
            if(mAdapter.getCount()>0&&!mIsNext){
                mHandler.sendEmptyMessage(1);
            }else{
                String vInfo=mSearchTextView.getText().toString();
                if(vInfo!=null&&vInfo.trim().length()>=1){
                    // The search starts only when strIsLegitimate returns false; a true result
                    // shows the search-error toast instead.
                    if(!GeneralUtil.strIsLegitimate(vInfo)){
                        startSearchThread(vInfo);
                    }else{
                        showToastTip(mContext.getString(R.string.str_search_error));
                    }
                }else{
                    // An empty or blank query shows the hint in place of the list and asks for a
                    // keyword.
                    mListView.setVisibility(View.GONE);
                    mLoading.setVisibility(View.GONE);
                    mHintTV.setVisibility(View.VISIBLE);
                    showToastTip(mContext.getString(R.string.search_key));
                }
            }
        }
    }

    /**
     * Reuses one Toast, so rapid messages replace each other instead of queueing.
     */
    private void showToastTip(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    /**
     * Fetches one page synchronously and returns its app list, or null on failure, so it must run
     * off the UI thread. On success it also stores total_page in mTotalPage. On failure it asks
     * NetWorkRetry to schedule a retry through the activity's base handler.
     */
    public List<App> getRequestData(String pLoadCat1, String pAppName, int pCurPage) {
        List<App> vResult = null;
        HashMap<String, Object> vTmp = null;
        try {
            vTmp = NetworkManager.getSearchList(mContext, "yes",
                    String.valueOf(PAGE_SIZE), String.valueOf(pCurPage),
                    ConstantValues.SORT_TYPE[2], pAppName, pLoadCat1);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            vResult = null;
            // An IOException while a CMWAP setting is present clears that setting and retries
            // through a nested call. Because vTmp stays null in this frame, the retry notice below
            // is still sent, while the nested call's list is the one returned.
            if (NetworkManager.getCMWAP() != null) {
                NetworkManager.setCMWAP(null);
                vResult = this.getRequestData(pLoadCat1, pAppName, pCurPage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            vResult = null;
        }
        // reqsuccess must be present and true; a missing key counts as failure.
        if (vTmp != null && (Boolean) vTmp.get("reqsuccess") != null
                && (Boolean) vTmp.get("reqsuccess")) {
            vResult = (ArrayList<App>) vTmp.get("app_list");
            mTotalPage = (Integer) vTmp.get("total_page");
        } else {
            if (NetWorkRetry.getInstance() != null) {
                NetWorkRetry.getInstance().notificationRetry(mNetWorkRetryId,mContext.mBaseHandler);
            }
        }
        return vResult;
    }

    /* (non-Javadoc)
     * @see com.briveno.mobile.appstore.section.baseInterface.ISection#doMessage(android.os.Message)
     */
    @Override
    public boolean doMessage(Message pMsg) {
        // Message codes: 1 shows results, 3 shows the hint after an empty result, 4 handles a
        // resolved download request, 5 and 7 refresh after a download finishes or fails, and 6
        // applies a download state change.
        switch (pMsg.what) {
            case 1:
                mHintTV.setVisibility(View.GONE);
                mLoading.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
                return true;
            case 3:
                mHintTV.setVisibility(View.VISIBLE);
                mLoading.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                return true;
            case 4:
                // arg1 2 opens the detail screen for the app stored under key app in the map
                // carried by obj; arg1 3 starts a download of the App carried directly in obj.
                switch (pMsg.arg1) {
                    case 2:
                        App vApp = (App) ((HashMap<String, App>) pMsg.obj)
                                .get("app");
                        if (vApp != null) {
                            vApp.setDownloadedStatus(0);
                            Intent vIntent = new Intent(mContext,
                                    BrivenoAppDetailActivity.class);
                            vIntent.putExtra("IMAGE_URL", vApp.getLogoUrl());
                            vIntent.putExtra("app_pid", vApp.getPid());
                            vIntent.putExtra("app_name", vApp.getName());
                            vIntent.putExtra("app_slogan", vApp.getAppUrl());
                            vIntent.putExtra("postion", vApp.getPosition());
                            vIntent.putExtra("app_packagename", vApp.getPackgeName());
                            // If the detail activity is already in the task, CLEAR_TOP removes the
                            // activities above it instead of stacking another copy.
                            vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(vIntent);
                        }
                        break;
                    case 3:
                        vApp = (App) pMsg.obj;
                        if (vApp != null) {
                            mDmger.addTask(vApp);
                            IDownloadListener listener = new DownloadListener(vApp);
                            // put returns the previous listener for this pid, and that listener is
                            // unregistered, so only the newest one stays registered by this
                            // section for the app.
                            IDownloadListener vOldListener = mDownloadData.put(vApp.getPid(), listener);
                            if (vOldListener != null) {
                                mDmger.unRegisterNotify(vApp.getPid(), vOldListener);
                            }
                            mDmger.registerNotify(vApp.getPid(), listener);
                            // Status 1, which is labelled pause, is set only when play reports
                            // that the task started.
                            if(mDmger.play(vApp.getPid())){
                                vApp.setDownloadedStatus(1);
                            }

                        }
                        break;
                }
                mAdapter.notifyDataSetChanged();
                break;
            case 5:
                mAdapter.notifyDataSetChanged();
                break;
            case 6: {
                App app = (App) pMsg.obj;
                if (app != null) {
                    // arg1 1 sets status 1 and relabels the recorded button continues; arg1 2 sets
                    // status 2 and relabels it pause; arg1 3 only records status 3.
                    switch (pMsg.arg1) {
                        case 1:
                            app.setDownloadedStatus(1);
                            // The button comes from mButtons, which was filled when the download
                            // was requested from that row.
                            TextView btn = (TextView) mButtons.get(app.getPid());
                            btn.setText(R.string.continues);
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 2:
                            app.setDownloadedStatus(2);
                            btn = (TextView) mButtons.get(app.getPid());
                            btn.setText(R.string.pause);
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            app.setDownloadedStatus(3);
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
                }
                break;
            }
            case 7: {
                App app = (App) pMsg.obj;
                if (app != null) {
                    // An error resets the app to status 0, so its row offers a fresh download
                    // again.
                    app.setDownloadedStatus(0);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.briveno.mobile.appstore.custom.control.
     * IFLYAPageAdapter.IIFLYAPageAdapter#nextPage(int, int)
     */
    @Override
    public List<App> nextPage(int start, int size) {
        // Called by the adapter when it needs more rows. For example, with total_page 3, start 3
        // fetches page 3, while start 4 returns null without making a request.
        mCurrPage = start;
        List<App> vTmp = null;
        if (mCurrPage <= mTotalPage) {
            vTmp = this.getRequestData("search", mSearchTextView.getText().toString(), start);
            // Install state is refreshed before the rows are handed back, so new rows show correct
            // labels.
            updateAppState(vTmp);
        }
        return vTmp;
    }

    /* (non-Javadoc)
     * @see com.briveno.mobile.appstore.custom.control.
     * IFLYAPageAdapter.IIFLYAPageAdapter#getView(int, android.view.View,
     * android.view.ViewGroup, java.lang.Object)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent,
                        App value) {
        // Rows are reused through a holder kept in the view's tag; the holder is built only the
        // first time a view is seen.
        HomeSearchItem vItem = (HomeSearchItem) convertView.getTag();
        if (vItem == null) {
            vItem = new HomeSearchItem();
            vItem.mLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
            vItem.mName = (TextView) convertView.findViewById(R.id.tv_name);
            vItem.mDescription = (TextView) convertView
                    .findViewById(R.id.tv_description);
            vItem.mDownload = (Button) convertView
                    .findViewById(R.id.tv_download);
            vItem.mSize = (TextView) convertView.findViewById(R.id.tv_size);
            vItem.mAppRating = (RatingBar) convertView
                    .findViewById(R.id.rb_app_rating);
            vItem.mStar = (ImageView) convertView.findViewById(R.id.iv_star);
            vItem.mAuthorname =(TextView)convertView.findViewById(R.id.tv_authorame);
            convertView.setTag(vItem);
        }
        vItem.mName.setText(value.getName());
        vItem.mName.setVisibility(View.VISIBLE);
        vItem.mAppRating.setRating(value.getRate());
        vItem.mAppRating.setVisibility(View.INVISIBLE);
        // The generic label from getAppStateDesc is then overridden for statuses 4 (install), 1
        // (pause), 2 (continue) and 5 (uninstall).
        vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext,value));
        vItem.mAuthorname.setText(value.getAuthor().getName());
        vItem.mDownload.setOnClickListener(mBtnClick);
        // The App is stored in the button's tag so that mBtnClick knows which app was tapped.
        vItem.mDownload.setTag(value);
        if (value.getDownloadedStatus() == 4) {
            vItem.mDownload.setText(R.string.manage_soft_install);
        }else if(value.getDownloadedStatus() == 1){
            vItem.mDownload.setText(R.string.pause);
        }else if(value.getDownloadedStatus() == 2){
            vItem.mDownload.setText(R.string.continues);
        }else if(value.getDownloadedStatus() == 5){
            vItem.mDownload.setText(R.string.manage_soft_uninstall);
        }

        vItem.mDownload.setVisibility(View.VISIBLE);
        // The logo URL is a fixed host prefix joined to the app's relative logo path.
        mPhotoLoader
                .loadPhoto(vItem.mLogo, "http://images.appstore.example//" + value.getLogoUrl());
        return convertView;
    }

    /**
     * Handles the download button. Status 0 or 2 resolves a download URL on a ReqDownloadUrl
     * thread, which reports back with a what-4 message. Status 1 pauses, 4 installs from the
     * stored path, and 5 uninstalls by package name. Any other status does nothing.
     */
    OnClickListener mBtnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            App vApp = (App) v.getTag();
            if (vApp.getDownloadedStatus() == 0
                    || vApp.getDownloadedStatus() == 2) {
                Message vMsg = new Message();
                vMsg.what = 4;
                vMsg.obj = vApp;
                Thread vRun = new ReqDownloadUrl(mContext, vApp,
                        mHandler, vMsg);
                if (vRun.getState() != Thread.State.TERMINATED) {
                    vRun.start();
                }
                // The button is stored so that later state messages can relabel it.
                mButtons.put(vApp.getPid(), v);
            } else if (vApp.getDownloadedStatus() == 1) {
                // Status 2 is set before pausing, so the next tap takes the resume branch.
                vApp.setDownloadedStatus(2);
                mDmger.pause(vApp.getPid());
            } else if (vApp.getDownloadedStatus() == 4) {
                String path = vApp.getPath();
                String vPrice = vApp.getPrice();
                GeneralUtil.installApk(mContext, path, vPrice);
            }else if(vApp.getDownloadedStatus() == 5){
                FileManager.uninstall(vApp.getPackgeName(),mContext);
            }
        }
    };

    /* (non-Javadoc)
     * @see com.briveno.mobile.appstore.section.baseInterface.ISection#onResume()
     */
    @Override
    public void onResume() {
        // Restores the flag value and resumes images, then broadcasts REFRESH_LIST_STATUS so the
        // receiver re-reads the install state of all listed apps.
        mGlobalDownloadState = 13;
        mPhotoLoader.resume();
        mContext.sendBroadcast(new Intent(REFRESH_LIST_STATUS));
    }

    public void onStop() {
        mGlobalDownloadState = 0;
    }

    /* (non-Javadoc)
     * @see com.briveno.mobile.appstore.section.baseInterface.ISection#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Teardown order: stop image loading, clear the query, drop the receiver and the retry
        // registration, then unregister every download listener.
        mGlobalDownloadState = 0;
        mPhotoLoader.stop();
        mSearchTextView.setText("");

        mContext.unregisterReceiver(mDownloadStatusReceiver);
        //解注册网络重连的通知
        if(NetWorkRetry.getInstance()!=null) {
            NetWorkRetry.getInstance().unRegister(mNetWorkRetryId);
        }
        // After destroy, the top-bar search button no longer searches here; it opens
        // SearchFragment through the tab manager instead.
        mSearchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.TabChildManager.getInstance().startFragment(SearchFragment.class,null);
            }
        });

        // 解注册所有下载消息
        Iterator<String> vIterator = mDownloadData.keySet().iterator();
        // Each stored listener is unregistered under its pid before the map is cleared, so no
        // entry is dropped without a matching unregister.
        while (vIterator.hasNext()) {
            String pKey = vIterator.next();
            IDownloadListener listener = mDownloadData.get(pKey);
            mDmger.unRegisterNotify(pKey, listener);
        }
        mDownloadData.clear();

    }

    /* (non-Javadoc)
     * @see com.briveno.mobile.appstore.single.PhotoLoader.IDownloadBitmap#
     * download(java.lang.String)
     */
    @Override
    public Bitmap download(String pUrl) throws OutOfMemoryError {
        // Called by PhotoLoader for each logo URL; an IOException returns null instead of
        // propagating.
        Bitmap picBitmap = null;
        try {
            picBitmap = NetworkManager.getPicBitmap(pUrl);
        } catch (IOException e) {
            e.printStackTrace();
            picBitmap = null;
        }
        return picBitmap;
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#
     * onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#
     * onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses during a fling and resumes on any other scroll state, which avoids
        // downloads for rows that fly past.
        if (scrollState
                == OnScrollListener.SCROLL_STATE_FLING) {
            mPhotoLoader.pause();
        } else {
            mPhotoLoader.resume();
        }

    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#
     * onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (mAdapter != null) {
            // The logo bitmap is taken from the tapped row's holder and passed in the intent along
            // with the app's fields; app_state and app_bytes are sent empty.
            App vAppInfo = (App) mAdapter.getItem(position);
            if (vAppInfo != null) {
                Intent vIntent = new Intent(mContext,
                        BrivenoAppDetailActivity.class);
                vIntent.putExtra("IMAGE_URL", vAppInfo.getLogoUrl());
                vIntent.putExtra("app_pid", vAppInfo.getPid());
                vIntent.putExtra("app_bitmap", ((BitmapDrawable) ((HomeSearchItem) view
                        .getTag()).mLogo.getDrawable()).getBitmap());
                vIntent.putExtra("app_name", vAppInfo.getName());
                vIntent.putExtra("app_slogan", vAppInfo.getAppUrl());
                vIntent.putExtra("app_rating", (float) vAppInfo.getRate());
                vIntent.putExtra("app_state", "");
                vIntent.putExtra("app_bytes", "");
                vIntent.putExtra("postion", vAppInfo.getPosition());
                vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
                mContext.startActivity(vIntent);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only the top-bar search button is handled; other ids fall through.
        switch (v.getId()) {
            case R.id.id_top_bar_search:
                String vSearchStr=mSearchTextView.getText().toString();
                if(vSearchStr!=null&&vSearchStr.trim().length()>=1){
                    // While a search is running, a second tap is ignored without any message.
                    if(!mSearching){
                        if(!GeneralUtil.strIsLegitimate(vSearchStr)){
                            mSearchTextView.clearFocus();

                            mListView.setVisibility(View.GONE);
                            mHintTV.setVisibility(View.GONE);
                            mLoading.setVisibility(View.VISIBLE);

                            // A new query always restarts at page 1, so the worker replaces the
                            // list instead of appending to it.
                            mCurrPage = 1;
                            startSearchThread(vSearchStr);
                        }else{
                            showToastTip(mContext.getString(R.string.str_search_error));
                        }
                    }
                }else{
                    // An empty query shakes the field and asks for a keyword.
                    mSearchTextView.startAnimation(AnimationUtils.loadAnimation(mContext,
                            R.anim.shake));
                    showToastTip(mContext.getString(R.string.search_key));
                }
                break;
        }
    }

    /**
     * Runs getRequestData on a new thread. Page 1 resets the adapter's start position, refreshes
     * install states, replaces the data and posts message 1; later pages are appended and clear
     * mIsNext. An empty list posts message 3. A null result posts nothing, because getRequestData
     * has already requested a retry.
     */
    public void startSearchThread(final String pSearchStr) {
        if(!mSearching){
            mSearching=true;

            new Thread() {
                public void run() {
                    List<App> vTmp = getRequestData("search", pSearchStr, mCurrPage);
                    if (vTmp != null) {
                        if (vTmp.size() > 0) {
                            try {
                                if (1 == mCurrPage) {
                                    mAdapter.setStartPosition(1);
                                    updateAppState(vTmp);
                                    mAdapter.setInitData(vTmp);
                                    mHandler.sendEmptyMessage(1);
                                } else {
                                    mAdapter.addData(vTmp);
                                    mIsNext=false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            mHandler.sendEmptyMessage(3);
                        }
                    }
                    // The flag is cleared by the worker thread once the request has finished.
                    mSearching=false;
                }
            }.start();
        }else{
            // Calling while a search is running shows search_need instead of queueing the query.
            Toast.makeText(mContext,R.string.search_need,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * View holder that getView caches in each row's tag.
     */
    class HomeSearchItem {
        public TextView mName;
        public TextView mDescription;
        public TextView mSize;
        public Button mDownload;
        public ImageView mLogo;
        public RatingBar mAppRating;
        public ImageView mStar;
        public ImageView mDevider;
        public TextView mAuthorname;
    }

    /**
     * 更新app最新的状态
     */
    private void updateAppState(List<App> pList) {
        // Asks GeneralUtil to refresh each app's status in place; a null list is ignored.
        if (pList != null) {
            for (int i = 0; i < pList.size(); i++) {
                GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
            }
        }
    }
    /**
     * Relays download-manager callbacks for one app to the section's Handler as messages for
     * doMessage. Finish is sent as 5 after marking status 4, a state change as 6 and an error as
     * 7, each with the app in obj.
     */
    class DownloadListener implements IDownloadListener {
        private App mApp;

        public DownloadListener(App pApp) {
            mApp = pApp;
        }

        @Override
        public void onFinish() {
            if(mApp!=null) {
                mApp.setDownloadedStatus(4);
            }
            Message vMsg=new Message();
            vMsg.what=5;
            mHandler.sendMessage(vMsg);
        }

        @Override
        public void onProgress(int pValue) {
            Message vMsg=new Message();
            // Progress is sent with what left at 0 and the value in arg1.
            vMsg.arg1=pValue;
            vMsg.obj=mApp;
            mHandler.sendMessage(vMsg);
        }

        @Override
        public void onStateChange(int pState) {
            Message vMsg=new Message();
            vMsg.what=6;
            vMsg.arg1=pState;
            vMsg.obj=mApp;
            mHandler.sendMessage(vMsg);
        }

        @Override
        public void onError(int pErrorMsg) {
            Message vMsg=new Message();
            vMsg.arg1=pErrorMsg;
            vMsg.what=7;
            vMsg.obj=mApp;
            mHandler.sendMessage(vMsg);
        }

        @Override
        public int getNotifyFlags() {
            // Returns the section-wide flag, so every listener reports 13 while the section is
            // resumed and 0 after stop or destroy.
            return mGlobalDownloadState;
        }

    }


    /**
     * Any of the registered broadcasts refreshes the install state of every listed app on a
     * background task, then redraws the list.
     */
    class DownloadStatusReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // hasReceiver collapses bursts: while a refresh is running, further broadcasts are
            // dropped, and onPostExecute clears the flag on the UI thread.
            if(!hasReceiver){
                hasReceiver = true;
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        if(mAdapter!=null){
                            updateAppState(mAdapter.getList());
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        if(mAdapter!=null){
                            mAdapter.notifyDataSetChanged();

                        }
                        hasReceiver = false;
                        super.onPostExecute(result);
                    }
                }
                        .execute();
            }
        }

    }

    /**
     * Shared by all receiver calls; true while a refresh task is in flight.
     */
    private boolean hasReceiver=false;


    @Override
    public void onNetWorkRetry() {
        // When rows already exist, mIsNext makes start refetch instead of only redisplaying;
        // mSearching is cleared so that the refetch is not refused.
        if(mAdapter!=null){
            if(mAdapter.getCount()>0){
                mIsNext=true;
            }
            if(mSearchTextView!=null){
                mSearching=false;
                start();
            }
        }
    }

    @Override
    public boolean getAutoOrManualRetry() {
        // Reports false to NetWorkRetry as the retry mode, and getErrorMsg supplies no custom
        // message.
        return false;
    }

    @Override
    public String getErrorMsg() {
        return null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action triggers a search, but every action returns true and is
        // consumed.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                String vSearchStr=mSearchTextView.getText().toString();
                if(vSearchStr!=null&&vSearchStr.trim().length()>=1){
                    // If a search is already running, the action is ignored without a message.
                    if(!mSearching) {
                        mSearchTextView.clearFocus();
                        mListView.setVisibility(View.GONE);
                        mLoading.setVisibility(View.VISIBLE);
                        mCurrPage = 1;
                        startSearchThread(vSearchStr);
                    }
                }else{
                    mSearchTextView.startAnimation(AnimationUtils.loadAnimation(mContext,
                            R.anim.shake));
                    showToastTip(mContext.getString(R.string.search_key));
                }
                return true;
            default:
        }
        return true;
    }
}
