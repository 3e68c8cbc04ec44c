/*
 * Shows one category of apps as a paged list, with an optional strip of up to four ad images as
 * its header, and drives each row's download button. The constructor builds the views and
 * registers a broadcast receiver, initial must supply the Handler, and start then fetches page one
 * on a worker thread. Later pages come through the adapter's nextPage callback. The worker thread
 * and the callbacks post message codes to that Handler, and doMessage applies them to the views.
 * One DownloadListener per app pid is kept in mDownloadData and rebound to whichever row shows
 * that app; onDestroy unregisters them all.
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

public class HomeSubListSection implements ISection, 
		IFLYAPageAdapter.IIIFLYAPageAdapter<App>, PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = HomeSubListSection.class.getSimpleName();
    /**
     * Message code sent by updateAppState once statuses are refreshed; doMessage redraws the list
     * on it.
     */
    private static final int UPDATE_STATUS = 100;
	private static final int MSG_DOWNLOAD_PROGRESS = 9;
	/**
	 * Row holder cached as the row view's tag. getView fills only mLogo, mName, mSize and
	 * mDownload; the other fields stay null.
	 */
	class HomeSoftSubCateItem {
		public ImageView mLogo;
		public TextView mName;
		public TextView mAuthorName;
		public ProgressButton mDownload;
		public TextView mSize;
		public TextView mDownloadCount;
		public RatingBar mAppRating;
		public ImageView mStar;
	}
	private Handler mHandler;
	private View mView;
	private BrivenoMainActivity mContext;
    private View mHeaderViewInner;
	private ImageView[] mHeaderImageViews = new ImageView[4];
    private List<Adsense> mAdList = new ArrayList<Adsense>();
    private View mLoading;
	private ViewGroup mHeaderView;
	private ListView mListView;
	private IFLYAPageAdapter<App> mAdapter;
	private PhotoLoader mPhotoLoader;
	private String mLoadValue;
	private String mFrom;
	public final int PAGE_SIZE = 20;
	private DownloadManager mDmger;
	/**
	 * Receives download events for one app and repaints the row currently bound to it. getView and
	 * the start-download message reuse one instance per pid, so mItem is rebound whenever a
	 * recycled row shows this app again.
	 */
	class DownloadListener implements IDownloadListener {
		private App mApp;
		public HomeSoftSubCateItem mItem;
		public DownloadListener(App pApp) {
			mApp = pApp;
		}
		@Override
		public void onFinish() {
			// Status 4 is the downloaded state that update shows as the install button.
			if (mApp != null) {
				mApp.setIsEnable(true);
				mApp.setDownloadedStatus(4);
			}
			updateUIWithStatus();
		}
		/**
		 * Checks the binding before posting and again inside the Runnable, because the row can be
		 * recycled to another app between the download event and the Handler running the post.
		 */
		private void updateUIWithStatus() {
		    Log.d(TAG, "updateUIWithStatus");
			if(holderNotChanged()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(holderNotChanged()) {
							update();
						}
					}
				});
			}
		}
		@Override
		public void onProgress(int pValue) {
			mApp.setProgress(pValue);
			updateUIWithStatus();
		}
		/**
		 * True only while the row's button still carries this app as its default tag, as set in
		 * getView. If the row now shows another pid, this listener must not paint it.
		 */
		private boolean holderNotChanged() {
			return mItem != null && mItem.mDownload != null &&  mItem.mDownload.getTag() != null
					&& mApp != null && ((App)mItem.mDownload.getTag()).getPid().equals(mApp.getPid());
		}
		@Override
		public void onStateChange(int pState) {
			updateUIWithStatus();
		}
		/**
		 * Uses the same status-to-button mapping as getView: 4 install, 1 percent text with
		 * progress, 2 continue with progress, 5 open, anything else the default text. Background
		 * and progress are reset first so a recycled button shows no state from an earlier status.
		 */
		private void update() {
			App value = mApp;
			mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_selector));
			mItem.mDownload.setProgress(0.0f);
			if (value.getDownloadedStatus() == 4) {
				mItem.mDownload.setProgress(0.0f);
				mItem.mDownload.setText(R.string.manage_soft_install);
				mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_install_selector));
			} else if (value.getDownloadedStatus() == 1) {
				mItem.mDownload.setProgress(value.getProgress());
				mItem.mDownload.setText(value.getProgress()+"%");
				mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
			} else if (value.getDownloadedStatus() == 2) {
				mItem.mDownload.setProgress(value.getProgress());
				mItem.mDownload.setText(R.string.continues);
				mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
			} else if(value.getDownloadedStatus() == 5) {
				mItem.mDownload.setText(R.string.manage_soft_open);
				mItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_open_selector));
			} else {
				mItem.mDownload.setText(R.string.default_item_state_str);
			}
			mItem.mDownload.setVisibility(View.VISIBLE);
		}

		@Override
		public void onError(int pErrorMsg) {
			// Any download error drops the app back to status 2, which the row shows as "continue"
			// so the user can retry.
			mApp.setDownloadedStatus(2);
			updateUIWithStatus();
		}
		@Override
		public int getNotifyFlags() {
			return mGlobalDownloadState;
		}
	}
	
	/**
	 * Maps an app pid to its listener so each app gets exactly one listener, however many times
	 * its row is rebound.
	 */
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
	private AppContentProvider mProvider;
	private View mNetErrorView;
	private View mContentView;
	public HomeSubListSection(FragmentActivity pActivity, String title, String loadvalue, View pView, String from) {
		mContext = (BrivenoMainActivity)pActivity;
		mView = pView;
		mLoadValue = loadvalue;
		mFrom = from;
		// Normalised to empty so the value passed on to the app-list request is never null.
		if(mFrom == null){
			mFrom = "";
		}
		mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        // Package added or removed broadcasts, plus the "onRestart" broadcast sent by onResume,
        // all make the receiver refresh the status of every listed app.
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mDownloadStatusFilter.addAction("onRestart");
        mContext.registerReceiver(mDownloadStatusReceiver , mDownloadStatusFilter);
		// The adapter pages in steps of PAGE_SIZE and calls back into this class through getView,
		// nextPage and getFootFreshView.
		mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE, R.layout.game_soft_list_item
		        , R.layout.briveno_loading, R.layout.layout_list_foot_for_net_exception_view);
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
		mDmger = DownloadManager.getIntance();
		mProvider = AppContentProvider.getInstance(mContext);
		init();
        Log.d("TalkingData", "HomeSubListSection---mLoadValue: " + mLoadValue);
	}

	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
	}

	private void init() {
        mLoading = (View)mView.findViewById(R.id.id_soft_child_loading);
		mListView = (ListView)mView.findViewById(R.id.id_soft_child_list);
        mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		initListHeader();
		mNetErrorView = mView.findViewById(R.id.net_error_part);
        mContentView = mView.findViewById(R.id.content_part);
        mRefresh = (Button) mView.findViewById(R.id.id_net_not_well_fresh);
        mRefresh.setOnClickListener(this);
	}
	
	/**
	 * Wraps the inflated ad strip in a FrameLayout so the strip can be detached and reattached
	 * later without changing the list's header entry. The header is added before setAdapter, which
	 * ListView expects on older platform versions.
	 */
	private void initListHeader() {
	    if(mHeaderView != null){
	        mListView.removeHeaderView(mHeaderView);
	    }
        mHeaderView = new FrameLayout(mContext);
        mHeaderViewInner = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.simple_head_1, null);
        mHeaderImageViews[0] = (ImageView)mHeaderViewInner.findViewById(R.id.simple_head_image_1);
        mHeaderImageViews[1] = (ImageView)mHeaderViewInner.findViewById(R.id.simple_head_image_2);
        mHeaderImageViews[2] = (ImageView)mHeaderViewInner.findViewById(R.id.simple_head_image_3);
        mHeaderImageViews[3] = (ImageView)mHeaderViewInner.findViewById(R.id.simple_head_image_4);
        mHeaderView.addView(mHeaderViewInner);
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mAdapter);
    }
	/**
	 * Notification flags returned to the download manager: 16 while resumed, 0 after onStop.
	 */
	private int mGlobalDownloadState = 16;
	public void onStop() {
		mGlobalDownloadState = 0;
	}
	/**
	 * Whole percent from bytes on disk over total size, truncated. For example, 5,000 of 20,000
	 * bytes gives 0.25, which becomes 25.
	 */
	private int getPercent(long pCurSize, long pTotalSize) {
		double vPercent = Math.floor(pCurSize)/Math.floor(pTotalSize);
        return (int)(vPercent*100);
	}
    /**
     * mIsNext makes start fetch even when the adapter already holds data. mIsRun makes start run
     * at most once until the refresh button clears it.
     */
    private boolean mIsNext = false;
    private boolean mIsRun = false;
	@Override
	public void start() {
	    Log.d("TalkingData", "list---mLoadValue: " + mLoadValue);
	    if(!mIsRun){
	        mIsRun = true;
	        if(mAdapter != null) {
	            // With data already loaded and no forced reload, start only asks doMessage to show
	            // the list again.
	            if(mAdapter.getCount() > 0 && !mIsNext){
	                mHandler.sendEmptyMessage(1);
	            } else {
	                new Thread() {
	                    public void run() {
	                        // Network and database work runs off the UI thread; results reach the
	                        // views only through the adapter and Handler messages.
	                        List<App> vTmp = getRequestData(mLoadValue, "", mCurrPage);
	                        List<App> vDownLoads = mProvider.getDownLoadingAppAll();
	                        if(vTmp != null){
	                            if(vDownLoads != null) {
	                                for(App vApp : vDownLoads) {
	                                    File vFile = new File(vApp.getPath());
	                                    switch(vApp.getDownloadedStatus()) {
	                                    // Statuses 1, 2, 3 and 6 are downloads with a partial
	                                    // file. Their progress is recomputed from the file's
	                                    // current length, so both the stored record and the
	                                    // freshly fetched copy show the real percentage.
	                                    case 1://正在下载
	                                    case 2://停止下载
	                                    case 3:
	                                    case 6:
	                                        if(vFile.exists()) {
	                                            for(int i = 0;i < vTmp.size();i++) {
	                                                if(vTmp.get(i).getPid().equals(vApp.getPid())) {
	                                                    vApp.setProgress(getPercent(vFile.length(), vApp.getSize()));
	                                                    vTmp.get(i).setProgress(getPercent(vFile.length(), vApp.getSize()));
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
	                                // Page one replaces the adapter's data and reveals the list
	                                // through message 1. Later pages are appended, and the
	                                // forced-reload flag is cleared.
	                                if(mCurrPage == 1) {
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
	            }
	        }
	    }
	}
    /**
     * Total pages reported by the server. It stays -1 until a request succeeds, so nextPage
     * returns null for every page before then.
     */
    private int mTotalPage = -1;
    private int mCurrPage = 1;
	   /**
	    * Fetches one page and, as a side effect, updates the footer, the error-page messages,
	    * mTotalPage and mAdList. Returns null on any failure.
	    */
	   public List<App> getRequestData(String pLoadCat1, String pLoadCat2, int pCurPage) {
	        List<App> vResult = null;
	        HashMap<String, Object> vTmp = null;
	        try {
	            vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2, "yes", 
	                    "20", String.valueOf(pCurPage), ConstantValues.SORT_TYPE[2], mFrom);
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	            vResult = null;
	            // An IOException while a CMWAP setting is present clears that setting and retries
	            // once. The retry runs with the setting null, so a second IOException cannot
	            // recurse again.
	            if (NetworkManager.getCMWAP() != null) {
	                NetworkManager.setCMWAP(null);
	                return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	            vResult = null;
	        }
	        // A response counts as a success only when its "reqsuccess" entry is true; the app
	        // list, page count and ad list are then read from the same map.
	        if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
	            mAdapter.setShowFootView(false);
	            mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
	            // The ad list replaced here is what doMessage's code 1 and onItemClick use to
	            // decide whether the header row exists.
	            vResult = (ArrayList<App>) vTmp.get("app_list");
	            mTotalPage = (Integer) vTmp.get("total_page");
	            mAdList = (List<Adsense>) vTmp.get("ad_list");
	        } else {//网络不通时，出现网络异常界面
	            mAdapter.setShowFootView(true);
	            mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
	        }
	        return vResult;
	    }
	    
	    private static final int NET_ERROR_PAGE_VISIBLE = 7;
	    private static final int NET_ERROR_PAGE_GONE = 8;
	   @Override
	public boolean doMessage(Message pMsg) {
		// Handles the codes this class posts: 1 shows loaded data, 7 and 8 switch the
		// network-error page, 100 redraws rows, and 2 carries download-flow results sorted by
		// arg1.
		switch(pMsg.what) {
		case 1: {
		    // With no ads the header row is removed entirely; otherwise the ad images are loaded
		    // into it.
		    if (mAdList.size() == 0){
	            if(mHeaderView != null){
	                mListView.removeHeaderView(mHeaderView);
	            }
	        } else {
	            initHeaderImageViews();
	        }
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			return true;
		}
		case NET_ERROR_PAGE_GONE: {
		    mNetErrorView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            break;
		}
		case NET_ERROR_PAGE_VISIBLE: {
		    // A start value above 1 means earlier pages are already shown. A failed later page
		    // therefore keeps the content and relies on the footer, and only a failed first load
		    // replaces the content with the error view.
		    if(mAdapter.getStartValue() > 1){
                mNetErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
		    } else {
		        mLoading.setVisibility(View.GONE);
		        mNetErrorView.setVisibility(View.VISIBLE);
		        mContentView.setVisibility(View.GONE);
		    }
            break;
        }
		case 2: {
			switch(pMsg.arg1) {
			case 2: {
				// arg1 2 opens the detail screen for the app carried in a map under "app", first
				// resetting its status to 0.
				App vApp = (App)((HashMap)pMsg.obj).get("app");
				if(vApp != null) {
					vApp.setDownloadedStatus(0);
					Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
					vIntent.putExtra("IMAGE_URL", vApp.getLogoUrl());
					vIntent.putExtra("app_pid", vApp.getPid());
					vIntent.putExtra("app_name", vApp.getName());
					vIntent.putExtra("app_slogan", vApp.getAppUrl());
					vIntent.putExtra("app_packagename", vApp.getPackgeName());
					vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(vIntent);
				}
				return false;
			}
			case 3: {
				// arg1 3 unpacks the {row holder, app} pair built in onClick and queues the
				// download. The listener is created or reused and registered before play, so
				// progress events from the start are delivered.
				Object[] params = (Object[])pMsg.obj;
				HomeSoftSubCateItem item = (HomeSoftSubCateItem)params[0];
				App vApp = (App)params[1];
				if(vApp != null) {
					mDmger.addTask(vApp);
					IDownloadListener listener = mDownloadData.get(vApp.getPid());
					if(listener == null) {
						listener = new DownloadListener(vApp);
						mDownloadData.put(vApp.getPid(), listener);
					}
					mDmger.registerNotify(vApp.getPid(), listener);
					// The app is marked downloading (1) only if the manager reports that playback
					// started.
					if(mDmger.play(vApp.getPid())) {
						vApp.setDownloadedStatus(1);
					}
				}
				return false;
			}
			default:
				return false;
			}
		}
		case UPDATE_STATUS: {
	        mAdapter.notifyDataSetChanged();
	        break;
		}
		}
		return false;
	}
    /**
     * 加载广告栏
     */
    private void initHeaderImageViews() {
        // Only the first four ads get image slots, matching the four header ImageViews; extra ads
        // are ignored.
        for (int i = 0; i < mAdList.size(); i++) {
            if(i < 4) {
                ImageView imageView = mHeaderImageViews[i];
                if(mAdList.size() > 0) {
                    final Adsense item = mAdList.get(i);
                    mPhotoLoader.loadPhoto(imageView, "http://app.store.example//" + item.mImage);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                            vIntent.putExtra("app_pid", item.mAppId);
                            vIntent.putExtra("app_packagename", item.mPackageName);
                            // The detail screen gets the category value with "_ad" appended, so
                            // launches from the ad strip are reported separately from list taps.
                            vIntent.putExtra("from", mLoadValue + "_ad");
                            vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(vIntent);
                        }
                    });
                }
            }
        }
        // The inner strip is detached from whatever parent holds it before being added to
        // mHeaderView, because a view with a parent cannot be added again.
        if(mHeaderViewInner.getParent() != null) {
            ((ViewGroup)mHeaderViewInner.getParent()).removeView(mHeaderViewInner);
        }
        mHeaderView.addView(mHeaderViewInner);
    }

    @Override
	public void onResume() {
		mPhotoLoader.resume();
		mGlobalDownloadState = 16;
		// Triggers this section's own DownloadStatusReceiver, which refreshes every listed app's
		// status after a return to the screen.
		mContext.sendBroadcast(new Intent("onRestart"));
	}
	@Override
	public void onDestroy() {
	    Log.d(TAG, "onDestroy");
		mPhotoLoader.stop();
		// Unregisters every listener before clearing the map, so the download manager keeps no
		// reference to rows of this section.
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while(vIterator.hasNext()) {
			String mAppId = vIterator.next();
			IDownloadListener listener = mDownloadData.get(mAppId);
			mDmger.unRegisterNotify(mAppId, listener);
		}
		mDownloadData.clear();
		mContext.unregisterReceiver(mDownloadStatusReceiver);
	}
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses during a fling and resumes on any other scroll state, so rows
        // flying past do not start downloads.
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
			picBitmap = null;
		}
		return picBitmap;
	}
	@Override
	public List<App> nextPage(int start, int size) {
	    // The adapter passes a page number as start. A page past mTotalPage returns null without a
	    // request; for example, with 3 total pages, start 4 returns null.
	    mCurrPage = start;
		List<App> vTmp = null;
	        if (mTotalPage < mCurrPage) {
	            vTmp = null;
	        } else {
	            vTmp = getRequestData(mLoadValue, "", mCurrPage);
	            updateAppState(vTmp);
	        }
	    return vTmp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			App value) {
	    Log.d(TAG, position+", "+mListView.getOnItemClickListener());
		HomeSoftSubCateItem vItem = (HomeSoftSubCateItem)convertView.getTag();
		if(vItem == null) {
			vItem = new HomeSoftSubCateItem();
			vItem.mLogo = (ImageView)convertView.findViewById(R.id.iv_logo);
			vItem.mName = (TextView)convertView.findViewById(R.id.id_name);
			vItem.mSize = (TextView)convertView.findViewById(R.id.id_size);
			vItem.mDownload = (ProgressButton)convertView.findViewById(R.id.download);
			convertView.setTag(vItem);
		}
		// The listener for this pid is reused or created, and its mItem is pointed at this row, so
		// download events repaint whichever row now shows the app.
		DownloadListener listener = (DownloadListener)mDownloadData.get(value.getPid());
		if(listener == null) {
			listener = new DownloadListener(value);
			mDownloadData.put(value.getPid(), listener);
		}
		mDmger.registerNotify(value.getPid(), listener);
		listener.mItem = vItem;
		vItem.mName.setText(value.getName());
		String vSize = mContext.getString(R.string.str_size);
		vSize = String.format(vSize, formateFileSize(value.getSize()));
		vItem.mSize.setText(vSize);
		vItem.mSize.setVisibility(View.VISIBLE);
		// This text is replaced by the status branches below in every case; its only lasting
		// effect is whatever GeneralUtil.getAppStateDesc does besides returning.
		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		// The button carries two tags: the row holder under R.id.desc1 and the App as the default
		// tag. onClick and holderNotChanged read both.
		vItem.mDownload.setTag(R.id.desc1, vItem);
		vItem.mDownload.setOnClickListener(this);
		vItem.mDownload.setTag(value);
		vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_selector));
		vItem.mDownload.setProgress(0.0f);
		if (value.getDownloadedStatus() == 4) {
			vItem.mDownload.setProgress(0.0f);
			vItem.mDownload.setText(R.string.manage_soft_install);
			vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_install_selector));
		} else if (value.getDownloadedStatus() == 1) {
			vItem.mDownload.setProgress(value.getProgress());
			vItem.mDownload.setText(value.getProgress()+"%");
			vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
		} else if (value.getDownloadedStatus() == 2) {
			vItem.mDownload.setProgress(value.getProgress());
			vItem.mDownload.setText(R.string.continues);
			vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
		} else if(value.getDownloadedStatus() == 5) {
			vItem.mDownload.setText(R.string.manage_soft_open);
			vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_open_selector));
		} else {
			vItem.mDownload.setText(R.string.default_item_state_str);
		}
		vItem.mDownload.setVisibility(View.VISIBLE);
		mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.store.example//" + value.getLogoUrl());
		return convertView;
	}

    private String formateFileSize(long size) {
        return android.text.format.Formatter.formatFileSize(mContext, size);
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    Log.d(TAG, "onItemClick position:"+position);
	    // When ads exist, the header occupies list position 0, so one is subtracted; for example,
	    // tapping position 3 opens adapter item 2.
	    position = mAdList.size() > 0 ? position - 1 : position;
	    App vAppInfo = (App)mAdapter.getItem(position);
	    if(vAppInfo != null) {
	        Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
	        vIntent.putExtra("app_pid", vAppInfo.getPid());
	        vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
	        vIntent.putExtra("from", mLoadValue);
	        vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        mContext.startActivity(vIntent);
	    }
	}

	@Override
	public void onClick(View v) {
		HomeSoftSubCateItem vItem = (HomeSoftSubCateItem)v.getTag(R.id.desc1);
		App vApp = (App)v.getTag();
		if(vApp != null) {
			// Statuses 0 (not started) and 2 (paused) start or resume the download. The source is
			// recorded on the app and in the provider, and ReqDownloadUrl is given the message
			// that doMessage case 3 unpacks as {row holder, app}.
			if(vApp.getDownloadedStatus() == 0 || vApp.getDownloadedStatus() == 2) {
				Message vMsg = new Message();
			    vMsg.what = 2;
			    vMsg.obj = new Object[]{vItem, vApp};
			    vApp.setmFrom(mLoadValue);
                mProvider.updateAppFrom(vApp, mLoadValue);
				Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, mLoadValue);
				if (vRun.getState() != Thread.State.TERMINATED) {
					vRun.start();
				}
			    vItem.mDownload.setText(vApp.getProgress()+"%");
			    vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
			} else if(vApp.getDownloadedStatus() == 1) {
				// Status 1 pauses the download: the app is marked 2 and the manager is told to
				// pause it.
				vApp.setDownloadedStatus(2);
				mDmger.pause(vApp.getPid());
			} else if(vApp.getDownloadedStatus() == 4) {
				String path = vApp.getPath();
				String vPrice = vApp.getPrice();
		        GeneralUtil.installApk(mContext, path, vPrice);
			} else if(vApp.getDownloadedStatus() == 5) {
				FileManager.openApp(vApp.getPackgeName(), mContext);
			}
		}
		if(v == mRefresh){
		    if(mAdapter == null){
		        return;
		    }
		    // With data already present, start would only redisplay it, so mIsNext forces a fresh
		    // fetch. Clearing mIsRun lets start run again.
		    if(mAdapter.getCount() > 0) {
		        mIsNext = true;
		    }
		    mIsRun = false;
		    start();
		}
		if(v == mFootFresh){
		    // Retries loading the page at the adapter's current start value and appends whatever
		    // nextPage returns.
		    mAdapter.addData(nextPage(mAdapter.getStartValue(), mAdapter.getPageSize()));
		}
	}
   /**
    * Refreshes each app's status through GeneralUtil, then asks doMessage to redraw. A null list
    * does nothing and sends no message.
    */
   private void updateAppState(List<App> pList) {
        if(pList != null) {
            for(int i = 0;i < pList.size();i++) {
                GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
            }
            mHandler.sendEmptyMessage(UPDATE_STATUS);
        }
    }
  private TextView mFootFresh;
   private Button mRefresh;
    @Override
    public View getFootFreshView(int position, View convertView,
            ViewGroup parent) {
        // Keeps the most recently bound footer's retry text so onClick can recognise taps on it.
        mFootFresh = (TextView)convertView.findViewById(R.id.fresh);
        mFootFresh.setOnClickListener(this);
        return convertView;
    }
    class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the status of every app currently held by the adapter whenever one of the
            // registered broadcasts arrives.
            updateAppState(mAdapter.getList());
        }
    }
    private DownloadStatusReceiver mDownloadStatusReceiver;
    private IntentFilter mDownloadStatusFilter;

}
