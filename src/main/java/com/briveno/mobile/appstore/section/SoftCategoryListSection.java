/*
 * Shows one category of apps as a paged ListView, loading pages from the network on worker threads
 * and handing results to the host's Handler, which routes messages back into doMessage. Each row's
 * button starts, pauses, installs or uninstalls its app depending on the app's download status.
 * DownloadManager reports progress through per-app DownloadListener instances that post to the
 * same Handler. A receiver registered in the constructor re-reads app states on package changes
 * and on resume. initial must run before start, because start, the listeners and updateAppState
 * all use the Handler and views it stores.
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.MainActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.NetWorkRetry;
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
 * One instance serves as section, adapter callback, photo source, scroll and click listener and
 * retry target, so all of these share the fields below.
 */
public class SoftCategoryListSection implements ISection, IFLYAPageAdapter.IIFLYAPageAdapter<App>,
		PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		NetWorkRetry.INetWorkRetry, View.OnClickListener {
	/**
	 * Turns DownloadManager callbacks into Handler messages so that item state changes are applied
	 * in doMessage; each instance carries the App it was registered for.
	 */
	class DownloadListener implements IDownloadListener {

		private App mApp;

		public DownloadListener(App app) {
			mApp = app;
		}

		@Override
		public void onError(int pErrorMsg) {
			Message vMsg = new Message();
			vMsg.arg1 = pErrorMsg;
			vMsg.what = MSG_DOWNLOAD_ERROR;
			// The app travels in obj so the error case can re-enable its button and reset its
			// status to 0.
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		@Override
		public void onFinish() {
			// Status 4 makes getView show the install label once the list redraws.
			if (mApp != null) {
				mApp.setIsEnable(true);
				mApp.setDownloadedStatus(4);
			}
			Message vMsg = new Message();
			vMsg.what = MSG_DOWNLOAD_DONE;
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
		public int getNotifyFlags() {
			// Every listener returns the same shared field, so onStop and onDestroy set it to 0
			// for all of them at once and onResume sets it back to 13.
			return mGlobalDownloadState;
		}

		@Override
		public void onStateChange(int pState) {
			Message vMsg = new Message();
			vMsg.what = MSG_DOWNLOAD_CHANGE_STATE;
			vMsg.arg1 = pState;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}
	}

	/**
	 * Any of the three filtered actions re-runs the status lookup over the whole loaded list,
	 * which then posts UPDATE_STATUS to redraw.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAppState(mAdapter.getList());
		}

	}

	/**
	 * Row view holder created by getView and cached in the row's tag; the click handlers read it
	 * back from there.
	 */
	class HomeGameSubCateItem {
		public TextView mDownload;
		public ImageView mLogo;
		public TextView mName;
		public TextView mSize;
	}

	/**
	 * Private code, posted only by updateAppState to trigger a redraw.
	 */
	private static final int UPDATE_STATUS = 100;
	public static final int REFRESH_GAME_CHILD_LIST_DATA = 1;
	public static final int MSG_REQ_DOWNLOAD_URL = 2;
	public static final int MSG_DOWNLOAD_ERROR = 3;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 4;
	public static final int MSG_DOWNLOAD_DONE = 5;

	/**
	 * Matches the literal "20" page size sent in getRequestData.
	 */
	public final int PAGE_SIZE = 20;

	private String mLoadCat = "cate_tool";

	private View mLoading;


	/**
	 * Position of the row whose name is currently shown as selected, shared by the click and
	 * long-click handlers.
	 */
	private int index = 0;
	private boolean mIsRun = false;
	/**
	 * True when rows are already loaded but start must still fetch another page; onNetWorkRetry
	 * sets it.
	 */
	private boolean mIsNext = false;

	private int mCurrPage = 1;
	/**
	 * Stays -1 until a response succeeds, so nextPage requests nothing before that: start 2 is not
	 * <= -1 and returns null.
	 */
	private int mTotalPage = -1;
	private MainActivity mContext;
	private int mNetWorkRetryId;

	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
	/**
	 * Maps pid to the row button last clicked for that app, so download state changes can relabel
	 * it.
	 */
	private Map<String, Object> mButtons = new HashMap<String, Object>();
	private Handler mHandler;
	private IFLYAPageAdapter<App> mAdapter;
	private ListView mListView;
	private PhotoLoader mPhotoLoader;
	private DownloadStatusReceiver mDownloadStatusReceiver;
	private IntentFilter mDownloadStatusFilter;
	/**
	 * onResume broadcasts this action to the section's own receiver to force a status refresh.
	 */
	private String REFRESH_LIST_STATUS = "com.briveno.appstore.android.REFRESH_SOFT_LIST_STATUS";
	private int mGlobalDownloadState = 13;
	private DownloadManager mDmger;

	public SoftCategoryListSection(FragmentActivity pActivity) {
		mContext = (MainActivity) pActivity;
		// The returned id is used to ask for a retry after a failed load and to unregister in
		// onDestroy.
		mNetWorkRetryId = NetWorkRetry.getInstance().register(this);
		// 安装、卸载及刷新时接收广播并更新列表状态
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		mDownloadStatusFilter
				.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mDownloadStatusFilter
				.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		mDownloadStatusFilter.addAction(REFRESH_LIST_STATUS);
		// Paired with unregisterReceiver in onDestroy.
		mContext.registerReceiver(mDownloadStatusReceiver,
				mDownloadStatusFilter);

		// The adapter calls back into getView and nextPage on this section.
		mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE,
				R.layout.game_soft_list_item, R.layout.briveno_loading);
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
		mDmger = DownloadManager.getIntance();
	}

	@Override
	public void initial(Handler pHandler) {
		// The Handler must be set here before start or any download callback uses it.
		mHandler = pHandler;
		mLoading = mContext.findViewById(R.id.id_loading);
		mListView = (ListView) mContext.findViewById(R.id.id_list_soft);
		mListView.setOnItemLongClickListener(mItemLongClick);// 长按Item改变选中状态
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void start() {
		if (mAdapter != null) {
			// With rows already loaded and no page pending, only a refresh message is posted; no
			// request is made.
			if ((mAdapter.getCount()) > 0 && !mIsNext) {
				mHandler.sendEmptyMessage(REFRESH_GAME_CHILD_LIST_DATA);
			} else if (!mIsRun) {
				mIsRun = true;
				if (mAdapter.getCount() <= 0 || mIsNext) {
					// The network request runs off the UI thread.
					new Thread() {
						public void run() {
							List<App> vTmp = getRequestData(mLoadCat,
									"", mCurrPage);
							if (vTmp != null) {
								try {
									if (1 == mCurrPage) {
										// The page is set on the handler's thread, where the list reads
										// the adapter.
										mHandler.sendMessage(mHandler.obtainMessage(REFRESH_GAME_CHILD_LIST_DATA, vTmp));
									} else {
										// Later pages are appended directly from the worker
										// thread, which then clears the pending flag.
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
				mIsRun = false;
			}
		}
	}

	/**
	 * Returns the page's app list or null; on any failed response it asks NetWorkRetry to schedule
	 * a retry through the activity's base handler, which leads back to onNetWorkRetry.
	 */
	public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
			int pCurPage) {
		List<App> vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			// Asks for 20 items of the given page, sorted by the third SORT_TYPE entry.
			vTmp = NetworkManager.getAppList(
					mContext,
					pLoadCat1,
					pLoadCat2,
					"yes",
					"20",
					new StringBuilder(String.valueOf(pCurPage)).toString(),
					ConstantValues.SORT_TYPE[2]);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			vResult = null;
			// (1)wifi的异常行为
			// (2)cmwap的异常行为
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}
		// Success needs reqsuccess to be true; the total page count read here is what gates
		// nextPage.
		if (vTmp != null && vTmp.get("reqsuccess") != null
				&& (Boolean) vTmp.get("reqsuccess")) {
			vResult = (ArrayList<App>) vTmp.get("app_list");
			mTotalPage = (Integer) vTmp.get("total_page");
		} else {
			if (NetWorkRetry.getInstance() != null) {
				NetWorkRetry.getInstance().notificationRetry(mNetWorkRetryId,
						mContext.mBaseHandler);
			}
		}
		return vResult;
	}

	@Override
	public boolean doMessage(Message pMsg) {
		switch (pMsg.what) {
		case REFRESH_GAME_CHILD_LIST_DATA:
			// Replaces the adapter's first page, then swaps the loading view for the list.
			mAdapter.setFirstPage((List<App>) pMsg.obj);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			return true;
		case UPDATE_STATUS:
			mAdapter.notifyDataSetChanged();
			break;
		case MSG_REQ_DOWNLOAD_URL:
			// arg1 and obj come from ReqDownloadUrl: for 2 obj is a map holding the app and the
			// detail screen opens after the status is reset to 0; for 3 obj is the App itself and
			// its download starts.
			switch (pMsg.arg1) {
			case 2:
				App vApp = (App) ((HashMap<String, Object>) (pMsg.obj))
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
					vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(vIntent);
				}
				break;
			case 3:
				vApp = (App) pMsg.obj;
				if (vApp != null) {
					mDmger.addTask(vApp);
					// Kept in mDownloadData so onDestroy can unregister it; a repeat for the same
					// pid replaces the stored entry.
					IDownloadListener listener = new DownloadListener(vApp);
					mDownloadData.put(vApp.getPid(), listener);
					mDmger.registerNotify(vApp.getPid(), listener);
					// The status becomes 1 (downloading) only when play returns true.
					if (mDmger.play(vApp.getPid())) {
						vApp.setDownloadedStatus(1);
					}
				}
				break;
			}
			mAdapter.notifyDataSetChanged();
			break;
		case MSG_DOWNLOAD_ERROR:
			App mApp1 = (App) pMsg.obj;
			if (mApp1 != null) {
				mApp1.setIsEnable(true);
				mApp1.setDownloadedStatus(0);
				mAdapter.notifyDataSetChanged();
			}
			break;
		case MSG_DOWNLOAD_CHANGE_STATE:
			App mApp3 = (App) pMsg.obj;
			if (mApp3 != null) {
				switch (pMsg.arg1) {
				// arg1 from DownloadManager is copied straight into the download status; the
				// button view comes from mButtons, which onClick fills.
				case 1:
					mApp3.setIsEnable(false);
					mApp3.setDownloadedStatus(1);
					((TextView) mButtons.get(mApp3.getPid()))
							.setText(R.string.continues);
					mAdapter.notifyDataSetChanged();
					break;
				case 2:
					mApp3.setIsEnable(true);
					mApp3.setDownloadedStatus(2);
					((TextView) mButtons.get(mApp3.getPid()))
							.setText(R.string.pause);
					mAdapter.notifyDataSetChanged();
					break;
				case 3:
					mApp3.setIsEnable(true);
					mApp3.setDownloadedStatus(3);
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
			break;
		case MSG_DOWNLOAD_DONE:
			mAdapter.notifyDataSetChanged();
			break;
		}
		return false;
	}

	public void onStop() {
		// Zeroes the shared value that every DownloadListener returns from getNotifyFlags.
		mGlobalDownloadState = 0;
	}

	@Override
	public void onResume() {
		mGlobalDownloadState = 13;
		mPhotoLoader.resume();
		// The self-addressed broadcast makes the receiver refresh item states after returning to
		// the screen.
		mContext.sendBroadcast(new Intent(REFRESH_LIST_STATUS));
	}

	@Override
	public void onDestroy() {
		mGlobalDownloadState = 0;
		mPhotoLoader.stop();
		if (NetWorkRetry.getInstance() != null) {
			NetWorkRetry.getInstance().unRegister(mNetWorkRetryId);
		}
		// Unregisters each listener added in the MSG_REQ_DOWNLOAD_URL case before the map is
		// cleared.
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while (vIterator.hasNext()) {
			String mAppId = (String) vIterator.next();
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
		// Photo loading is paused only while flinging and resumed in every other state.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mPhotoLoader.pause();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mPhotoLoader.resume();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		default:
			mPhotoLoader.resume();
			break;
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
		List<App> vTmp = null;
		if (mCurrPage <= mTotalPage) {
			vTmp = getRequestData(mLoadCat, "", start);
			updateAppState(vTmp);
		}
		return vTmp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			App value) {
		// A null tag means this row view is new, so its child views are looked up once and cached.
		HomeGameSubCateItem vItem = (HomeGameSubCateItem) convertView.getTag();

		if (vItem == null) {
			vItem = new HomeGameSubCateItem();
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
		// The generic state text is set first and then overridden for statuses 4, 1, 2 and 5.
		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		vItem.mDownload.setOnClickListener(this);
		// The tag ties the button to its App so onClick knows which app to act on.
		vItem.mDownload.setTag(value);
		vItem.mDownload.setEnabled(value.getIsEnable());
		// 4: 已下载待安装, 1: 下载中, 2: 已暂停, 5: 可卸载
		if (value.getDownloadedStatus() == 4) {
			vItem.mDownload.setText(R.string.manage_soft_install);
		} else if (value.getDownloadedStatus() == 1) {
			vItem.mDownload.setEnabled(true);
			vItem.mDownload.setText(R.string.pause);
		} else if (value.getDownloadedStatus() == 2) {
			vItem.mDownload.setText(R.string.continues);
		} else if (value.getDownloadedStatus() == 5) {
			vItem.mDownload.setText(R.string.manage_soft_uninstall);
			vItem.mDownload.setEnabled(true);
		}
		vItem.mDownload.setVisibility(View.VISIBLE);
		mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.store.example//"
				+ value.getLogoUrl());
		return convertView;
	}

	private String formateFileSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAdapter != null) {
			App vAppInfo = (App) mAdapter.getItem(position);
			if (vAppInfo != null) {
				HomeGameSubCateItem vItemView;
				// The old selection is cleared only if its row is visible; child indices are
				// relative to the first visible row, so index 12 with first visible 10 is child 2.
				if (index != position) {
					if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
						HomeGameSubCateItem vItemView1 = (HomeGameSubCateItem) parent
								.getChildAt(index - parent.getFirstVisiblePosition()).getTag();
						vItemView1.mName.setSelected(false);
					}
					index = position;
					vItemView = (HomeGameSubCateItem) view.getTag();
					vItemView.mName.setSelected(true);
				} else {
					vItemView = (HomeGameSubCateItem) view.getTag();
				}
				Intent vIntent = new Intent(mContext,
						BrivenoAppDetailActivity.class);
				vIntent.putExtra("IMAGE_URL", vAppInfo.getLogoUrl());

				vIntent.putExtra("app_pid", vAppInfo.getPid());
				// Passes the bitmap currently shown in the row's logo view to the detail screen.
				vIntent.putExtra("app_bitmap",
						((BitmapDrawable) vItemView.mLogo.getDrawable())
								.getBitmap());
				vIntent.putExtra("app_name", vAppInfo.getName());
				vIntent.putExtra("app_slogan", vAppInfo.getAppUrl());
				vIntent.putExtra("app_rating", (float) vAppInfo.getRate());
				vIntent.putExtra("app_state", "");
				vIntent.putExtra("app_bytes", "");
				vIntent.putExtra("postion", vAppInfo.getPosition());
				vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
				vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(vIntent);
			}
		}
	}

	/**
	 * A long press only moves the selection highlight; returning true consumes the event.
	 */
	public AdapterView.OnItemLongClickListener mItemLongClick = new AdapterView.OnItemLongClickListener() {
		private HomeGameSubCateItem cateItem = null;

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (index != position) {
				for (int i = 0; i < parent.getChildCount(); i++) {
					if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
						cateItem = (HomeGameSubCateItem) parent.getChildAt(
								index - parent.getFirstVisiblePosition()).getTag();
					}
					if (cateItem != null) {
						cateItem.mName.setSelected(false);
					}
				}
				index = position;
				cateItem = (HomeGameSubCateItem) view.getTag();
				cateItem.mName.setSelected(true);
			}
			return true;
		}
	};

	@Override
	public void onNetWorkRetry() {
		if (mAdapter != null) {
			// With data already present, the pending flag makes start fetch the next page instead
			// of only refreshing; resetting mIsRun lets start proceed.
			if (mAdapter.getCount() > 0) {
				mIsNext = true;
			}
			mIsRun = false;
			start();
		}
	}

	@Override
	public boolean getAutoOrManualRetry() {
		return false;
	}

	@Override
	public String getErrorMsg() {
		return null;
	}

	@Override
	public void onClick(View v) {
		App vApp = (App) v.getTag();
		if (vApp != null) {
			// 0: 未下载, 2: 已暂停 -> 请求下载地址
			if (vApp.getDownloadedStatus() == 0
					|| vApp.getDownloadedStatus() == 2) {
				Message vMsg = new Message();
				vMsg.what = MSG_REQ_DOWNLOAD_URL;
				vMsg.obj = vApp;
				// ReqDownloadUrl posts vMsg back to the Handler with its result in arg1; a freshly
				// created thread is never TERMINATED, so the check always passes here.
				Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler,
						vMsg);
				if (vRun.getState() != Thread.State.TERMINATED) {
					vRun.start();
				}
				// Remembers the button so later state changes can relabel it.
				mButtons.put(vApp.getPid(), v);
			} else if (vApp.getDownloadedStatus() == 1) {
				// The status changes to 2 at once, before the manager pauses, so a second tap
				// takes the resume branch.
				vApp.setDownloadedStatus(2);
				mDmger.pause(vApp.getPid());
				((TextView) v).setText(R.string.continues);
			} else if (vApp.getDownloadedStatus() == 4) {
				String path = vApp.getPath();
				String vPrice = vApp.getPrice();
				GeneralUtil.installApk(mContext, path, vPrice);
			} else if (vApp.getDownloadedStatus() == 5) {
				FileManager.uninstall(vApp.getPackgeName(), mContext);
			}
		}

	}

	/**
	 * Refreshes each item's status on the calling thread, then posts a single UPDATE_STATUS so the
	 * redraw happens on the Handler's thread.
	 */
	private void updateAppState(List<App> pList) {
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
			}
			mHandler.sendEmptyMessage(UPDATE_STATUS);
		}
	}

}
