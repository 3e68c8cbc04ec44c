/*
 * Shows one category of apps ("cate_tool") as a paged ListView, where each row has a button to
 * download, pause, resume, install or open the app. initial() must run first because it supplies
 * the Handler. start() then loads page 1 on a worker thread through getRequestData, and the result
 * comes back to doMessage as message 1. Later pages arrive when the adapter calls nextPage. A
 * row-button click starts ReqDownloadUrl, whose reply (message 2) registers a DownloadListener
 * with DownloadManager. That listener, the broadcast receiver and getRequestData all report only
 * by posting Handler messages, and doMessage applies them to the views. The receiver registered in
 * the constructor and every listener in mDownloadData are released in onDestroy.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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

public class HomeSoftSubCategoryListSection implements ISection, IFLYAPageAdapter.IIIFLYAPageAdapter<App>, PhotoLoader.IDownloadBitmap,
		OnScrollListener, OnItemClickListener, OnClickListener {
	/**
	 * Message codes that doMessage uses to hide or show the network-error page. They must stay
	 * distinct from the codes 1 to 5 and UPDATE_STATUS (100) used by the same switch.
	 */
	private static final int NET_ERROR_PAGE_GONE = 8;
	private static final int NET_ERROR_PAGE_VISIBLE = 7;

	private BrivenoMainActivity mContext;
	private Handler mHandler;

	private View mLoading;

	private int mNetWorkRetryId;
	private View mNetErrorView;
	private View mContentView;
	private TextView mFootFresh;

	private Button mRefresh;

	private ListView mListView;
	private IFLYAPageAdapter<App> mAdapter;
	private DownloadManager mDmger;
	/**
	 * Maps an app pid to the listener this section registered with DownloadManager. A repeated
	 * download can then unregister the earlier listener, and onDestroy can unregister them all.
	 */
	private Map<String, IDownloadListener> mDownloadData;
	/**
	 * Maps an app pid to the row button that started its download. onClick stores it, and state
	 * changes 1 and 2 in doMessage relabel it.
	 */
	private Map<String, Object> mButtons;

	private PhotoLoader mPhotoLoader;
	/**
	 * Adapter position of the row whose name view is marked selected. It starts at 0, so the first
	 * row begins selected.
	 */
	private int index = 0;

	/**
	 * mIsNext is set by the refresh button when rows already exist, so start() fetches and appends
	 * instead of redisplaying. mIsRun only blocks re-entry during a start() call; it is cleared as
	 * soon as the worker thread is launched.
	 */
	private boolean mIsNext = false, mIsRun = false;
	private DownloadStatusReceiver mDownloadStatusReceiver;
	private IntentFilter mDownloadStatusFilter;

	/**
	 * Row view holder kept as the row's tag. getView fills only mLogo, mName, mSize and mDownload.
	 */
	class HomeSoftSubCateItem {
		public TextView mName;
		public TextView mAuthorName;
		public TextView mDownloadCount;
		public ImageView mLogo;
		public ImageView mStar;
		public RatingBar mAppRating;
		public TextView mSize;
		public TextView mDownload;
	}

	/**
	 * Registers the receiver at once for the two package broadcasts and for "onRestart", which
	 * onResume sends itself, so every resume re-reads app states. onDestroy must unregister it.
	 * The adapter pages by PAGE_SIZE and uses separate loading and network-error footer layouts.
	 */
	public HomeSoftSubCategoryListSection(FragmentActivity pActivity) {
		mContext = (BrivenoMainActivity) pActivity;
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		mDownloadStatusFilter.addAction("onRestart");
		mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);
		mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE, R.layout.game_soft_list_item, R.layout.briveno_loading,
				R.layout.layout_list_foot_for_net_exception_view);
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
		mDmger = DownloadManager.getIntance();
		mDownloadData = new HashMap<String, IDownloadListener>();
		mButtons = new HashMap<String, Object>();
	}

	class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Recomputes the status of every loaded app and asks for a redraw.
			updateAppState(mAdapter.getList());
		}
	}

	/**
	 * Turns DownloadManager callbacks for one app into Handler messages that carry the app in obj.
	 * onFinish marks the app status 4, which getView shows as install, and posts 5 to redraw.
	 * onProgress sends the value in arg1 and leaves what at its default 0. onError posts 3, which
	 * resets the status to 0. onStateChange posts 4 with the new state.
	 */
	class DownloadListener implements IDownloadListener {
		private App mApp;

		public DownloadListener(App pApp) {
			mApp = pApp;
		}

		@Override
		public void onFinish() {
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
			// Reports 16 until onStop sets the shared field to 0. Nothing shown here sets it back.
			return mGlobalDownloadState;
		}
	}

	@Override
	public void initial(Handler pHandler) {
		// Stores the Handler that every background path posts to, so this must run before start(),
		// any listener callback or any network reply. It also binds the list, error and content
		// views from the activity layout.
		mHandler = pHandler;
		mLoading = mContext.findViewById(R.id.id_soft_child_loading);
		mListView = (ListView) mContext.findViewById(R.id.id_soft_child_list);
		mListView.setOnItemLongClickListener(mItemLongClick);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);

		mNetErrorView = mContext.findViewById(R.id.net_error_part);
		mContentView = mContext.findViewById(R.id.content_part);
		mRefresh = (Button) mContext.findViewById(R.id.id_net_not_well_fresh);
		mRefresh.setOnClickListener(this);
		mBack = (View) mContext.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
	}

	private int mGlobalDownloadState = 16;

	public void onStop() {
		mGlobalDownloadState = 0;
	}

	@Override
	public void start() {
		if (mIsRun == false) {
			mIsRun = true;
			if (mAdapter != null) {
				// Fetches when the adapter is empty or a refresh asked for more. Otherwise it only
				// posts message 1 with no list to reshow the current data.
				if (mAdapter.getCount() <= 0 || mIsNext) {
					new Thread() {
						@Override
						public void run() {
							// mCurrPage is 1 at first. Afterwards it is the last page nextPage was
							// asked for, so a refresh with mIsNext set fetches that page again and
							// appends it.
							List<App> vTmp = getRequestData("cate_tool", "", mCurrPage);
							if (vTmp != null) {
								try {
									// Page 1 replaces the adapter data, on the handler's thread
									// where the list reads the adapter. Later pages are appended
									// and end the refresh started by mIsNext.
									if (mCurrPage == 1) {
										mHandler.sendMessage(mHandler.obtainMessage(1, vTmp));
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
	 * Makes a blocking network request, so callers run it off the main thread (start uses a worker
	 * thread). It asks for page pCurPage of size PAGE_SIZE with the third sort type. On success it
	 * hides the error footer, posts NET_ERROR_PAGE_GONE, records total_page and returns app_list.
	 * On a failed reply or any exception it shows the footer, posts NET_ERROR_PAGE_VISIBLE and
	 * returns null.
	 */
	public List<App> getRequestData(String pLoadCat1, String pLoadCat2, int pCurPage) {

		List<App> vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2, "yes", String.valueOf(PAGE_SIZE), pCurPage + "", ConstantValues.SORT_TYPE[2], "");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			vResult = null;
			// After an IOException with a CMWAP proxy set, it clears the proxy and repeats the
			// same request without it.
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}

		if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
			mAdapter.setShowFootView(false);
			mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
			vResult = (ArrayList<App>) vTmp.get("app_list");
			// Sets the upper bound that nextPage checks; it stays -1 until a request succeeds.
			mTotalPage = (Integer) vTmp.get("total_page");
		} else {
			mAdapter.setShowFootView(true);
			mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
		}
		return vResult;
	}

	// 1: refresh list, 2: download url result, 3: download error, 4: download state change, 5: download progress/finish
	@Override
	public boolean doMessage(Message pMsg) {
		// Runs on the Handler's thread. It returns true only for message 1.
		switch (pMsg.what) {
		case NET_ERROR_PAGE_VISIBLE:
			// When the adapter's start value is above 1, rows are already shown, so the content
			// stays visible and only the footer shows the error. Otherwise the loading view and
			// content are replaced by the full error page.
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
			mNetErrorView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			break;
		case 5:
			mAdapter.notifyDataSetChanged();
			break;
		case 3:
			App mApp = (App) pMsg.obj;
			if (mApp != null) {
				mApp.setDownloadedStatus(0);
				mAdapter.notifyDataSetChanged();
			}
			break;
		case 4:
			App mApp1 = (App) pMsg.obj;
			if (mApp1 != null) {
				// Copies the download state into the app's status. For states 1 and 2 it also
				// relabels the button that onClick saved for this pid before the redraw.
				switch (pMsg.arg1) {
				case 1:
					mApp1.setDownloadedStatus(1);
					TextView tv = (TextView) mButtons.get(mApp1.getPid());
					tv.setText(R.string.continues);
					mAdapter.notifyDataSetChanged();
					break;
				case 2:
					mApp1.setDownloadedStatus(2);
					TextView pause = (TextView) mButtons.get(mApp1.getPid());
					pause.setText(R.string.pause);
					mAdapter.notifyDataSetChanged();
					break;
				case 3:
					mApp1.setDownloadedStatus(3);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
			break;
		case 1:
			// Replaces the adapter's data with page 1, then swaps the loading view for the list.
			mAdapter.setFirstPage((List<App>) pMsg.obj);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			return true;
		case UPDATE_STATUS:
			mAdapter.notifyDataSetChanged();
			break;
		// Reply from ReqDownloadUrl. arg1 2 resets the app in the "app" map entry to status 0 and
		// opens its detail screen. arg1 3 queues and plays the download. Any reply ends with a
		// redraw.
		case 2: {
			switch (pMsg.arg1) {
			case 2: {
				HashMap<String, Object> map = (HashMap<String, Object>) pMsg.obj;
				App vApp = (App) map.get("app");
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
			}
				break;
			case 3: {
				App vApp = (App) pMsg.obj;
				if (vApp != null) {
					mDmger.addTask(vApp);
					IDownloadListener listener = new DownloadListener(vApp);
					// put returns the listener already stored for this pid. Unregistering it
					// leaves at most one listener per app from this section.
					IDownloadListener vOld = mDownloadData.put(vApp.getPid(), listener);
					if (vOld != null) {
						mDmger.unRegisterNotify(vApp.getPid(), vOld);
					}
					mDmger.registerNotify(vApp.getPid(), listener);
					// The app is marked downloading (status 1) only when play reports success.
					if (mDmger.play(vApp.getPid())) {
						vApp.setDownloadedStatus(1);
					}
				}
				break;
			}
			}
			mAdapter.notifyDataSetChanged();
			break;
		}
		}
		return false;
	}

	@Override
	public void onResume() {
		mPhotoLoader.resume();
		// This section's own receiver also listens for "onRestart", so this broadcast refreshes
		// the status of the loaded apps on each resume.
		mContext.sendBroadcast(new Intent("onRestart"));
	}

	@Override
	public void onDestroy() {
		// Stops image loading, unregisters every stored download listener, then drops the receiver
		// registered in the constructor. Android's unregisterReceiver throws if the receiver is
		// not registered, so this must run once per construction.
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
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Suspends logo loading while the list flings and resumes it when the list is idle or
		// being dragged.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}
	}

	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		Bitmap picBitmap;
		try {
			picBitmap = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
			picBitmap = null;
		}
		return picBitmap;
	}

	public final int PAGE_SIZE = 20;
	/**
	 * mTotalPage stays -1 until a reply reports the page count, so nextPage returns null before
	 * the first success.
	 */
	private int mCurrPage = 1, mTotalPage = -1;

	@Override
	public List<App> nextPage(final int start, final int size) {
		mCurrPage = start;
		List<App> vTmp = null;
		if (mTotalPage < start) {
			vTmp = null;
		} else {
			vTmp = getRequestData("cate_tool", "", start);
			updateAppState(vTmp);
		}
		return vTmp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, App value) {
		// Reuses the holder saved in the recycled row's tag and looks up the child views only the
		// first time.
		HomeSoftSubCateItem vItem = (HomeSoftSubCateItem) convertView.getTag();
		if (vItem == null) {
			vItem = new HomeSoftSubCateItem();
			vItem.mLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
			vItem.mName = (TextView) convertView.findViewById(R.id.id_name);
			vItem.mSize = (TextView) convertView.findViewById(R.id.id_size);
			vItem.mDownload = (TextView) convertView.findViewById(R.id.download);
			convertView.setTag(vItem);
		}
		vItem.mName.setText(value.getName());
		String vSize = mContext.getString(R.string.str_size);
		vSize = String.format(vSize, formateFileSize(value.getSize()));
		vItem.mSize.setText(vSize);
		vItem.mSize.setVisibility(View.VISIBLE);

		// Only the row at index shows its name as selected, so recycled rows lose the mark.
		if (index == position) {
			vItem.mName.setSelected(true);
		} else {
			vItem.mName.setSelected(false);
		}
		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		vItem.mDownload.setOnClickListener(this);
		// The tag lets onClick find the app. The same listener also handles the refresh, footer
		// and back views, which it tells apart by identity.
		vItem.mDownload.setTag(value);
		
		// Status codes map to button labels: 4 install, 1 pause, 2 continue, 5 open with the open
		// colour, anything else the default label and background.
		if (value.getDownloadedStatus() == 4) {
			vItem.mDownload.setText(R.string.manage_soft_install);
		} else if (value.getDownloadedStatus() == 1) {
			vItem.mDownload.setText(R.string.pause);
		} else if (value.getDownloadedStatus() == 2) {
			vItem.mDownload.setText(R.string.continues);
		} else if (value.getDownloadedStatus() == 5) {
			vItem.mDownload.setText(R.string.manage_soft_open);
			vItem.mDownload.setBackgroundResource(R.color.download_btn_open);
		}else {
			vItem.mDownload.setText(R.string.default_item_state_str);
			vItem.mDownload.setBackgroundResource(R.drawable.btn_download_default);
		}

		vItem.mDownload.setVisibility(View.VISIBLE);
		// The logo URL is the fixed host prefix followed by the app's logo path.
		mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.store.example//" + value.getLogoUrl());
		return convertView;
	}

	private String formateFileSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	private static final int UPDATE_STATUS = 100;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter != null) {
			App vAppInfo = (App) mAdapter.getItem(position);
			if (vAppInfo != null) {

				if (index != position) {
					if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
						HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem) parent.getChildAt(index - parent.getFirstVisiblePosition()).getTag();
						vItemView.mName.setSelected(false);
					}
					index = position;
					HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem) view.getTag();
					vItemView.mName.setSelected(true);
				} else {
					HomeSoftSubCateItem tag = (HomeSoftSubCateItem) view.getTag();
				}
				Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
				vIntent.putExtra("app_pid", vAppInfo.getPid());
				vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
				vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(vIntent);
			}
		}

	}

	private View mBack;

	@Override
	public void onClick(View v) {
		// For row buttons, status 0 or 2 requests the download URL on a background thread whose
		// reply returns as message 2, and the button is saved for later relabelling. Status 1
		// pauses the download, 4 installs from the stored path and price, and 5 opens the app by
		// package name.
		App vApp = null;
		vApp = (App) v.getTag();
		if (vApp != null) {
			if (vApp.getDownloadedStatus() == 0 || vApp.getDownloadedStatus() == 2) {
				Message vMsg = new Message();
				vMsg.what = 2;
				vMsg.obj = vApp;
				Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, "");
				// A newly constructed thread is in state NEW, so it is started here.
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

		// Retry button. When rows already exist, mIsNext makes start() append the current page.
		// Clearing mIsRun keeps start() from skipping the request.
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

		if (v == mFootFresh) {
			// The footer retry fetches the adapter's current start page through nextPage and
			// appends whatever it returns.
			mAdapter.addData(nextPage(mAdapter.getStartValue(), mAdapter.getPageSize()));
		}
		if(v == mBack){
			BrivenoMainActivity.TabChildManager.getInstance().backFragment();
		}
	}

	/**
	 * Recomputes each app's status through GeneralUtil, then posts UPDATE_STATUS so the redraw
	 * happens on the Handler's thread. A null list is ignored. The receiver and nextPage both use
	 * this.
	 */
	private void updateAppState(final List<App> pList) {
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
			}
			mHandler.sendEmptyMessage(UPDATE_STATUS);
		}
	}

	@Override
	public View getFootFreshView(int position, View convertView, ViewGroup parent) {
		mFootFresh = (TextView) convertView.findViewById(R.id.fresh);
		mFootFresh.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Moves the selection mark like onItemClick but opens nothing. Returning true consumes the
	 * long press, so no item click follows. cateItem is a field, so it keeps its value between
	 * calls.
	 */
	public OnItemLongClickListener mItemLongClick = new OnItemLongClickListener() {
		HomeSoftSubCateItem cateItem = null;
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {		
			if (index != position) {		
				for (int i = 0; i < parent.getChildCount(); i++) {
					if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
						cateItem = (HomeSoftSubCateItem) parent.getChildAt(index - parent.getFirstVisiblePosition()).getTag();
					}
					if (cateItem != null) {
						cateItem.mName.setSelected(false);
					}
				}
				index = position;
				cateItem = (HomeSoftSubCateItem) view.getTag();
				// The footer row carries no item.
				if (cateItem != null) {
					cateItem.mName.setSelected(true);
				}
			}
			return true;
		}
	};
}
