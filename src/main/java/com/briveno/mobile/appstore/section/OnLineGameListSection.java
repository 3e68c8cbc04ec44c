/*
 * Shows one category of apps as a paged list, with a header row of up to four ad images and a
 * download button on each row. start() fetches a page on a background thread through
 * getRequestData, which fills the adapter and posts message codes to the Handler handed to
 * initial(); doMessage then applies every view change. Row buttons go through onClick, which
 * requests a download URL, pauses, installs or opens the app; progress arrives through one
 * DownloadListener per app pid, kept in mDownloadData. initial() must run before start(), since it
 * supplies the Handler and views, and onDestroy() undoes the receiver registered in the
 * constructor.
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
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class OnLineGameListSection implements ISection, IFLYAPageAdapter.IIIFLYAPageAdapter<App>,
		PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Message code that only asks doMessage to redraw the list after updateAppState has refreshed
	 * app statuses.
	 */
	private static final int UPDATE_STATUS = 100;

	private static final int NET_ERROR_PAGE_VISIBLE = 7;

	private static final int NET_ERROR_PAGE_GONE = 8;

	private BrivenoMainActivity mContext;

	private IFLYAPageAdapter<App> mAdapter;

	private DownloadManager mDmger;

	private Handler mHandler;

	/**
	 * Returned to the download manager from every DownloadListener.getNotifyFlags(); onStop() sets
	 * it to 0.
	 */
	private int mGlobalDownloadState = 16;

	private View mLoading;

	private ListView mListView;

	private PhotoLoader mPhotoLoader;

	public final int PAGE_SIZE = 20;

	/**
	 * List position of the row whose name is highlighted; it starts at 1 because position 0 is the
	 * header view added in initial().
	 */
	private int index = 1;

	private String mLoadValue;

	private String mTitle;

	/**
	 * One listener per app pid, so a listener can be swapped out when a download restarts and all
	 * of them unregistered in onDestroy().
	 */
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();

	// <appid,button>
	private Map<String, Object> mButtons = new HashMap<String, Object>();

	private DownloadStatusReceiver mDownloadStatusReceiver;

	private IntentFilter mDownloadStatusFilter;
	/**
	 * Set by the refresh button when rows already exist, so start() fetches again instead of only
	 * redrawing.
	 */
	private boolean mIsNext = false;

	private boolean mIsRun = false;

	private int mCurrPage = 1;
	/**
	 * Total page count from the last successful response; while it is -1, nextPage() returns null
	 * for every page, because -1 is less than any page number.
	 */
	private int mTotalPage = -1;
	private View mNetErrorView;
	private View mContentView;
	private Button mRefresh;
	private TextView mFootFresh;
	private View mBack;

	private ImageView[] mHeaderImageViews;

	private List<Adsense> mAdList;

	public OnLineGameListSection(FragmentActivity pActivity, String pTitle,String pLoadValud) {
		mAdList = new ArrayList<Adsense>();

		mHeaderImageViews = new ImageView[4];

		// The cast requires the main activity; any other FragmentActivity fails here with a
		// ClassCastException.
		mContext = (BrivenoMainActivity) pActivity;
		mTitle = pTitle;
		mLoadValue = pLoadValud;
		
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		mDownloadStatusFilter.addAction("onRestart");

		// Registered once per section; onDestroy() must unregister it.
		mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);

		mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE, R.layout.game_soft_list_item,
				R.layout.briveno_loading, R.layout.layout_list_foot_for_net_exception_view);

		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);

		mDmger = DownloadManager.getIntance();
	}

	@Override
	public void initial(Handler pHandler) {
		// Every background result and download event is posted to this handler, so nothing here
		// works before initial() has run.
		mHandler = pHandler;
		TextView title = (TextView) mContext.findViewById(R.id.id_top_bar_title);
		title.setText(mTitle);
		mLoading = mContext.findViewById(R.id.id_soft_child_loading);
		mListView = (ListView) mContext.findViewById(R.id.id_soft_child_list);
		mListView.setOnItemLongClickListener(mItemLongClick);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		
		//add simple head
		View mSimpleHead=LayoutInflater.from(mContext).inflate(R.layout.simple_head_1, null);
		mHeaderImageViews[0]=(ImageView)mSimpleHead.findViewById(R.id.simple_head_image_1);
		mHeaderImageViews[1]=(ImageView)mSimpleHead.findViewById(R.id.simple_head_image_2);
		mHeaderImageViews[2]=(ImageView)mSimpleHead.findViewById(R.id.simple_head_image_3);
		mHeaderImageViews[3]=(ImageView)mSimpleHead.findViewById(R.id.simple_head_image_4);

		// The header must be added before setAdapter, and it moves every adapter row down by one
		// list position.
		mListView.addHeaderView(mSimpleHead);
		mListView.setAdapter(mAdapter);

		mNetErrorView = mContext.findViewById(R.id.net_error_part);
		mContentView = mContext.findViewById(R.id.content_part);
		mRefresh = (Button) mContext.findViewById(R.id.id_net_not_well_fresh);
		mRefresh.setOnClickListener(this);
		mBack = (View) mContext.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
	}

	public void onStop() {
		mGlobalDownloadState = 0;
	}

	@Override
	public void start() {
		if (mIsRun) {
			return;
		}

		mIsRun = true;
		if (mAdapter == null) {
			return;
		}
		// Rows already loaded and no refresh requested: only post code 1 so the views are shown
		// again without a new request.
		if (mAdapter.getCount() > 0 && !mIsNext) {
			mHandler.sendEmptyMessage(1);
		} else {
			new Thread() {
				@Override
				public void run() {
					List<App> vTmp = getRequestData(mLoadValue, "", mCurrPage);
					if (vTmp != null) {
						try {
							// Page 1 replaces the adapter contents; later pages are appended. A
							// null result leaves the adapter untouched, and getRequestData has
							// already posted the error code.
							if (mCurrPage == 1) {
								mAdapter.setStartPosition(1);
								mAdapter.setInitData(vTmp);
								mIsNext = false;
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
		mIsRun = false;
	}

	/**
	 * Requests one page of PAGE_SIZE apps, passing size and page as strings. On success it hides
	 * the footer error, posts NET_ERROR_PAGE_GONE and stores the total page count and the ad list;
	 * on any failure it shows the footer and posts NET_ERROR_PAGE_VISIBLE, returning null.
	 */
	public List<App> getRequestData(String pLoadCat1, String pLoadCat2, int pCurPage) {
		List<App> vResult = null;

		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2, "yes", ""
					+ PAGE_SIZE, "" + pCurPage, ConstantValues.SORT_TYPE[2], "");
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
			vResult = null;
			// An IO failure with a CMWAP setting present clears it and retries once; the retry
			// sees null here, so the recursion stops after one extra call.
			if(NetworkManager.getCMWAP() != null){
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			vResult = null;
		}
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
		boolean handled = false;

		switch (pMsg.what) {
		// Code 1 follows a first load: hide the spinner, show the list, fill the header ads from
		// the latest response and redraw.
		case 1:
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			initHeaderImageViews();
			mAdapter.notifyDataSetChanged();
			handled = true;
			break;
		// Code 2 is the message built in onClick and handed to ReqDownloadUrl; arg1 chooses
		// between opening the detail screen (2) and starting the download (3).
		case 2:
			switch (pMsg.arg1) {
			case 2:
				App vApp = (App) ((HashMap<String, Object>) pMsg.obj).get("app");
				if (vApp != null) {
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
				break;
			case 3:
				App mApp = (App) pMsg.obj;
				if (mApp != null) {
					mDmger.addTask(mApp);
					IDownloadListener l = new DownloadListener(mApp);
					// The old listener for this pid is unregistered before the new one is
					// registered, so the manager keeps at most one listener per app from this
					// section.
					IDownloadListener vOld = mDownloadData.put(mApp.getPid(), l);
					if (vOld != null) {
						mDmger.unRegisterNotify(mApp.getPid(), vOld);
					}
					mDmger.registerNotify(mApp.getPid(), l);
					// The row shows status 1 only when play() reports the download actually
					// started.
					if (mDmger.play(mApp.getPid())) {
						mApp.setDownloadedStatus(1);
					}
				}
				break;
			default:
				break;
			}
			mAdapter.notifyDataSetChanged();
			break;
		// Code 3 comes from DownloadListener.onError and resets the row to status 0, the state in
		// which onClick starts a new request.
		case 3:
			App mApp1 = (App) pMsg.obj;
			if (mApp1 != null) {
				mApp1.setDownloadedStatus(0);
				mAdapter.notifyDataSetChanged();
			}
			break;
		// Code 4 carries a download state in arg1; states 1 and 2 also relabel the button saved in
		// mButtons when it was clicked.
		case 4:
			App mApp3 = (App) pMsg.obj;
			if (mApp3 != null) {
				switch (pMsg.arg1) {
				case 1:
					mApp3.setDownloadedStatus(1);
					((TextView) mButtons.get(mApp3.getPid())).setText(R.string.continues);
					mAdapter.notifyDataSetChanged();
					break;
				case 2:
					mApp3.setDownloadedStatus(2);
					((TextView) mButtons.get(mApp3.getPid())).setText(R.string.pause);
					mAdapter.notifyDataSetChanged();
					break;
				case 3:
					mApp3.setDownloadedStatus(3);
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
			break;
			
		case 5:
			mAdapter.notifyDataSetChanged();
			break;
			
		case NET_ERROR_PAGE_VISIBLE:
            // A start value above 1 means pages are already showing, so the error stays in the
            // list footer; otherwise the whole content area is swapped for the error page.
            if (mAdapter.getStartValue() > 1) {
                mNetErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
            }
            else {
                mLoading.setVisibility(View.GONE);
                mNetErrorView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
            }
            break;
            
        case NET_ERROR_PAGE_GONE:
            mNetErrorView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            break;
            
        case UPDATE_STATUS:
            mAdapter.notifyDataSetChanged();
            break;
            
		}
		return handled;
	}

	/**
	 * Called from doMessage code 1, so mAdList holds the ads from the most recent successful
	 * response. With 6 ads only slots 0 to 3 are filled; with 2 ads slots 2 and 3 keep whatever
	 * they held.
	 */
	private void initHeaderImageViews() {
		// only as many ads as there are header image slots
		for (int i = 0; i < mAdList.size() && i < mHeaderImageViews.length; i++) {
			final ImageView imageView = mHeaderImageViews[i];
			if(mAdList.size() > 0){
				final  Adsense item = mAdList.get(i);
				mPhotoLoader.loadPhoto(imageView, "http://app.store.example//" + item.mImage);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
			}
			
		}
}
	
	@Override
	public void onResume() {
		mPhotoLoader.resume();
		// Sent so DownloadStatusReceiver re-reads every row's status when the screen returns.
		mContext.sendBroadcast(new Intent("onRestart"));
	}

	/**
	 * Undoes the registrations made by the constructor and by doMessage code 2; after this no
	 * download events reach the handler.
	 */
	@Override
	public void onDestroy() {
		mPhotoLoader.stop();
		for (String mAppId : mDownloadData.keySet()) {
			IDownloadListener mDownloadListener = mDownloadData.get(mAppId);
			mDmger.unRegisterNotify(mAppId, mDownloadListener);
		}
		mDownloadData.clear();
		mContext.unregisterReceiver(mDownloadStatusReceiver);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Icon loading is paused only while the list flings and resumes on any other scroll state.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Turns download manager callbacks for one app into handler messages so the row changes happen
	 * in doMessage.
	 */
	class DownloadListener implements IDownloadListener {

		private App mApp;

		public DownloadListener(App pApp) {
			mApp = pApp;
		}

		@Override
		public void onFinish() {
			// Status 4 makes getView show the install button and onClick run the installer.
			if (mApp != null) {
				mApp.setIsEnable(true);
				mApp.setDownloadedStatus(4);		
			}
			Message vMsg = new Message();
			vMsg.what = 5;
			mHandler.sendMessage(vMsg);
		}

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
			vMsg.what = 4;
			vMsg.arg1 = pState;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		@Override
		public void onError(int pErrorMsg) {
			Message vMsg = new Message();
			vMsg.arg1 = pErrorMsg;
			vMsg.what = 3;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		@Override
		public int getNotifyFlags() {
			return mGlobalDownloadState;
		}

	};

	/**
	 * Receives package added/removed broadcasts and the "onRestart" broadcast from onResume, then
	 * recomputes the status of every loaded app.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAppState(mAdapter.getList());
		}

	}

	@Override
	public Bitmap download(String pUrl) throws java.lang.OutOfMemoryError {
		Bitmap picBitmap = null;
		try {
			picBitmap = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return picBitmap;
	}

	/**
	 * Called by the adapter for further pages, with start used as the page number. For example,
	 * with mTotalPage 3, start 4 returns null without a request; start 3 fetches that page and
	 * refreshes its app statuses.
	 */
	@Override
	public List<App> nextPage(int start, int size) {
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
	public View getView(int position, View convertView, ViewGroup parent, App value) {
		// The tag caches the child views so findViewById runs only the first time a row view is
		// used.
		HomeSoftSubCateItem vItem = (HomeSoftSubCateItem) convertView.getTag();
		if (null == vItem) {
			vItem = new HomeSoftSubCateItem();
			vItem.mLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
			vItem.mName = (TextView) convertView.findViewById(R.id.id_name);
			vItem.mSize = (TextView) convertView.findViewById(R.id.id_size);
			vItem.mDownload = (Button) convertView.findViewById(R.id.download);
			convertView.setTag(vItem);
		}

		vItem.mName.setText(value.getName());

		String vSize = mContext.getString(R.string.str_size);
		vSize = String.format(vSize, formateFileSize(value.getSize()));
		vItem.mSize.setText(vSize);
		vItem.mSize.setVisibility(View.VISIBLE);

		// Keeps the highlight on the row chosen by the last click or long click when rows are
		// recycled.
		if (index == position) {
			vItem.mName.setSelected(true);
		} else {
			vItem.mName.setSelected(false);
		}

		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		vItem.mDownload.setOnClickListener(this);
		// The App in the tag is how onClick tells a row button from the refresh, footer and back
		// views.
		vItem.mDownload.setTag(value);
		vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_default));
		
		// The label follows status: 4 install, 1 pause (downloading), 2 continue (paused), 5 open,
		// anything else the default text.
		if(value.getDownloadedStatus() == 4){
			vItem.mDownload.setText(R.string.manage_soft_install);
			vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_install_selector));
		}else if(value.getDownloadedStatus() == 1){
			vItem.mDownload.setText(R.string.pause);
		}else if(value.getDownloadedStatus() == 2){
			vItem.mDownload.setText(R.string.continues);
			vItem.mDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_continue_selector));
		}else if(value.getDownloadedStatus() == 5){
			vItem.mDownload.setText(R.string.manage_soft_open);
		}else{
			vItem.mDownload.setText(R.string.default_item_state_str);
		}
		vItem.mDownload.setVisibility(View.VISIBLE);

		mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.store.example//" + value.getLogoUrl());
		return convertView;
	}

	class HomeSoftSubCateItem {
		public ImageView mLogo;
		public TextView mName;
		public TextView mSize;
		public TextView mDownloadCount;
		public ImageView mStar;
		public RatingBar mAppRating;
		public TextView mAuthorName;
		public Button mDownload;
	}

	private String formateFileSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	public AdapterView.OnItemLongClickListener mItemLongClick = new AdapterView.OnItemLongClickListener() {
		private HomeSoftSubCateItem cateItem = null;

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (index != position) {
				for (int i = 0; i < parent.getChildCount(); i++) {
					// Converts the list position to a child index: with index 5 and first visible
					// position 3, the old row is child 2; a null child means that row is scrolled
					// off screen.
					if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
						cateItem = (HomeSoftSubCateItem) parent.getChildAt(index - parent.getFirstVisiblePosition()).getTag();
					}
					if (cateItem != null) {
						cateItem.mName.setSelected(false);
					}
				}
				// Only one row is highlighted at a time; the new position replaces the old one.
				index = position;
				cateItem = (HomeSoftSubCateItem) view.getTag();
				cateItem.mName.setSelected(true);
			}
			return true;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter != null) {
			// Subtracts one for the header view: list position 1 is adapter item 0.
			App vAppInfo = (App) mAdapter.getItem(position - 1);
			if (vAppInfo != null) {
				HomeSoftSubCateItem vItemView;
				if (index != position) {
					View vOldView = parent.getChildAt(index - parent.getFirstVisiblePosition());
					if (vOldView != null && vOldView.getTag() instanceof HomeSoftSubCateItem) {
						vItemView = (HomeSoftSubCateItem) vOldView.getTag();
						vItemView.mName.setSelected(false);
					}
					index = position;
					vItemView = (HomeSoftSubCateItem) view.getTag();
					vItemView.mName.setSelected(true);
				} else {
					vItemView = (HomeSoftSubCateItem) view.getTag();
				}
				Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
				vIntent.putExtra("app_pid", vAppInfo.getPid());
				vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
				vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				mContext.startActivity(vIntent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		App vApp = (App) v.getTag();
		if (vApp != null) {

			// Status 0 or 2 asks for a download URL; the message built here comes back to
			// doMessage code 2, and the clicked view is stored so doMessage code 4 can relabel it.
			if (vApp.getDownloadedStatus() == 0 || vApp.getDownloadedStatus() == 2) {
				Message vMsg = new Message();
				vMsg.what = 2;
				vMsg.obj = vApp;
				Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, "");
				if (vRun.getState() != Thread.State.TERMINATED) {
					vRun.start();
				}
				mButtons.put(vApp.getPid(), v);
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
		// The refresh button clears mIsRun so start() is not skipped, and sets mIsNext when rows
		// exist so it fetches instead of only redrawing.
		if(v == mRefresh){
			if(mAdapter == null){
				return;
			}
			if (mAdapter.getCount() > 0) {
				mIsNext = true;
			}
			mIsRun = false;
			start();
		}
		if (v == mFootFresh) {
			// The footer retry loads the page at the adapter's current start value and appends it;
			// a null page is passed to addData as is.
			mAdapter.addData(nextPage(mAdapter.getStartValue(), mAdapter.getPageSize()));
		}
		if (v == mBack) {
            BrivenoMainActivity.TabChildManager.getInstance().backFragment();
        }
	}

	/**
	 * A null list, as nextPage returns past the last page, posts nothing; otherwise each app's
	 * status is refreshed and UPDATE_STATUS is posted to redraw.
	 */
	private void updateAppState(List<App> pList) {
		if (pList != null) {
			for (int i = 0; i < pList.size(); i ++) {
				GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
			}	
			mHandler.sendEmptyMessage(UPDATE_STATUS);
		}
	}

	@Override
	public View getFootFreshView(int position, View convertView, ViewGroup parent) {
		// Stored so onClick can recognise the footer by identity.
		mFootFresh = (TextView) convertView.findViewById(R.id.fresh);
		mFootFresh.setOnClickListener(this);

		return convertView;
	}
}
