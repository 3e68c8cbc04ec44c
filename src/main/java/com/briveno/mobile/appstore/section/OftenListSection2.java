/*
 * Shows one app category as a paged three-column grid, and drives each app's download, pause,
 * install and uninstall from the button in its cell. Pages are fetched on worker threads into
 * mTmpResult. Numbered messages then go through the host's Handler back to doMessage, which swaps
 * or appends the list on the UI side. DownloadListener objects turn DownloadManager callbacks into
 * those same messages. A broadcast receiver recomputes every app's status whenever packages change
 * or the screen resumes. The expected order is construction, then initial with the Handler, then
 * start, and onDestroy last to release the receiver and listeners.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.MainActivity;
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
 * Acts as the grid's adapter, its scroll and item-click listener, and the click listener of every
 * cell button, so all rows share this one instance.
 */
public class OftenListSection2 extends BaseAdapter implements ISection,
		PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		NetWorkRetry.INetWorkRetry, View.OnClickListener {

	public final int PAGE_SIZE = 20;
	public final int NUM_COLUMNS = 3;
	private GridView mGridView;
	private MainActivity mContext;
	private PhotoLoader mPhotoLoader;

	private List<App> mGridValues;
	private List<App> mTmpResult;
	private LayoutInflater mInflater;
	private Handler mHandler;
	/**
	 * Cleared when a fetched page is shorter than PAGE_SIZE; getView only asks for another page
	 * while it is true.
	 */
	private boolean mHasNextPage = true;
	private int mCurPage = 1;
	private Button mDownLoadBtn;
	// 下载管理类
	private DownloadManager mDmger;
	private Map<String, Object> mButtons = new HashMap<String, Object>();
	private DownloadStatusReceiver mDownloadStatusReceiver;
	private IntentFilter mDownloadStatusFilter;

	/**
	 * Handed to DownloadManager through DownloadListener.getNotifyFlags; it is set to 13 on resume
	 * and to 0 on stop and destroy.
	 */
	private int mGlobalDownloadState = 13;

	/**
	 * Keeps every listener registered with DownloadManager, keyed by app pid, so onDestroy can
	 * unregister each one.
	 */
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
	/**
	 * Gate for cell-button clicks. A download request or pause clears it, and the download
	 * callbacks handled in doMessage set it again.
	 */
	public boolean mIsClick = true;

	/**
	 * Filled from "total_page" on each successful request and checked by nextPage; it stays -1
	 * until a request succeeds.
	 */
	private int mTotalPage = -1;

	private View mLoading;
	private String REFRESH_LIST_STATUS = "com.briveno.appstore.android.REFRESH_OFTEN_LIST_STATUS";
	/**
	 * Set while a status refresh runs, so broadcasts that arrive during it are dropped rather than
	 * queued.
	 */
	private boolean hasReceiver = false;
	private int mNetWorkRetryId;

	/**
	 * The context must be a MainActivity, or the cast throws. The receiver registered here stays
	 * active until onDestroy unregisters it.
	 */
	public OftenListSection2(FragmentActivity pContext) {
		mContext = (MainActivity) pContext;
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
		mInflater = LayoutInflater.from(mContext);
		mNetWorkRetryId = NetWorkRetry.getInstance().register(this);
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mDownloadStatusFilter
				.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		mDownloadStatusFilter.addAction(REFRESH_LIST_STATUS);
		mDownloadStatusFilter.addAction("onRestart");

		mContext.registerReceiver(mDownloadStatusReceiver,
				mDownloadStatusFilter);
		mDmger = DownloadManager.getIntance();
	}

	/**
	 * Needs the grid and loading views to already exist in the activity's layout, and must run
	 * before start because start posts to mHandler.
	 */
	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
		mGridView = (GridView) mContext.findViewById(R.id.id_often_grid);
		mGridView.setOnScrollListener(this);
		mGridView.setNumColumns(NUM_COLUMNS);
		mGridView.setOnItemClickListener(this);
		mLoading = (View) mContext.findViewById(R.id.id_often_loading);
		mDownLoadBtn = (Button) mContext.findViewById(R.id.id_grid_item_down);
		mTmpResult = null;
		mGridView.setAdapter(this);
	}

	/**
	 * With items already present, only message 1 is posted to show them again. Otherwise page
	 * mCurPage is fetched on a new thread, and a failure is handed to NetWorkRetry, which calls
	 * back onNetWorkRetry and so start again.
	 */
	@Override
	public void start() {
		if (getCount() > 0) {
			mHandler.sendEmptyMessage(1);
		} else if (getCount() <= 0) {
			new Thread() {
				public void run() {
					List<App> vTmp = getRequestData(
							"cate_album_necessary", "", mCurPage);
					if (vTmp != null) {
						mTmpResult = vTmp;
						updateAppState(mTmpResult);
						// A short first page means no more pages: with 13 results against
						// PAGE_SIZE 20, paging stops at once.
						if (vTmp.size() != PAGE_SIZE) {
							mHasNextPage = false;
						}
						mHandler.sendEmptyMessage(1);
					} else {
						if (NetWorkRetry.getInstance() != null) {
							NetWorkRetry.getInstance().notificationRetry(
									mNetWorkRetryId, mContext.mBaseHandler);
						}
					}
				};
			}.start();
		}
	}

	/**
	 * Returns null on any failure. On success it also updates mTotalPage as a side effect, so
	 * calling it changes what nextPage will allow.
	 */
	public List<App> getRequestData(String localcate1, String localcate2,
			int page) {
		List<App> vTmp = null;
		HashMap<String, Object> vHash = null;
		try {
			vHash = NetworkManager.getAppList(mContext,
					localcate1, localcate2, "yes", String.valueOf(PAGE_SIZE),
					page + "", ConstantValues.SORT_TYPE[2]);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// On an IOException while a CMWAP value is set, that value is cleared and the request
			// is repeated once. The repeat's result becomes the return value, because vHash stays
			// null.
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				vTmp = getRequestData(localcate1, localcate2, page);
			}
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vHash != null) {
			if ((Boolean) vHash.get("reqsuccess")) {
				vTmp = (List<App>) vHash.get("app_list");
				mTotalPage = ((Integer) vHash.get("total_page")).intValue();
			}
		}
		return vTmp;
	}

	/**
	 * what 1 replaces the list with a fresh first page and 2 appends a further page. 3 carries the
	 * ReqDownloadUrl result, 4 a finished download, 5 a state change and 6 an error. Only 1 and 2
	 * return true.
	 */
	@Override
	public boolean doMessage(Message pMsg) {
		switch (pMsg.what) {
		case 1:
			mLoading.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			if (mTmpResult != null) {
				mGridValues = mTmpResult;
			}
			notifyDataSetChanged();
			return true;
		// mTmpResult is cleared after appending, so a repeated message 2 cannot add the same page
		// twice.
		case 2:
			mLoading.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			if (mTmpResult != null) {
				mGridValues.addAll(mTmpResult);
				mTmpResult = null;
			}
			notifyDataSetChanged();
			return true;
		case 3:
			App vApp;
			switch (pMsg.arg1) {
			case 2:
				HashMap<String, Object> vData = (HashMap<String, Object>) pMsg.obj;
				vApp = (App) vData.get("app");
				mIsClick = true;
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
			// The listener is stored in mDownloadData before it is registered, so onDestroy can
			// always find it. Status 1 is set only when play reports success.
			case 3:
				vApp = (App) pMsg.obj;
				if (vApp != null) {
					mDmger.addTask(vApp);
					IDownloadListener vDownloadListener = new DownloadListener(
							vApp);
					mDownloadData.put(vApp.getPid(), vDownloadListener);
					mDmger.registerNotify(vApp.getPid(), vDownloadListener);
					if (mDmger.play(vApp.getPid())) {
						vApp.setDownloadedStatus(1);
					}
				}
				break;
			}
			notifyDataSetChanged();
			break;
		case 4:
			notifyDataSetChanged();
			break;
		// The button stored in mButtons by onClick is relabelled directly. Then
		// notifyDataSetChanged rebinds the rows from the new status.
		case 5:

			App mApp = (App) pMsg.obj;
			if (mApp != null) {
				switch (pMsg.arg1) {
				case 1:
					mApp.setDownloadedStatus(1);
					((TextView) mButtons.get(mApp.getPid())).setText(R.string.continues);
					mIsClick = true;
					notifyDataSetChanged();
					break;
				case 2:
					mApp.setDownloadedStatus(2);
					((TextView) mButtons.get(mApp.getPid())).setText(R.string.pause);
					mIsClick = true;
					notifyDataSetChanged();
					break;
				case 3:
					mApp.setDownloadedStatus(3);
					mIsClick = true;
					notifyDataSetChanged();
					break;
				}
			}
			break;
		// An error returns the app to status 0, so its button offers a fresh download.
		case 6:
			App mApp1 = (App) pMsg.obj;
			mIsClick = true;
			if (mApp1 != null) {
				mApp1.setDownloadedStatus(0);
				notifyDataSetChanged();
			}
			break;
		}
		return false;
	}

	/**
	 * The broadcast sent here is caught by this section's own receiver, so each resume recomputes
	 * every app's status.
	 */
	@Override
	public void onResume() {
		mGlobalDownloadState = 13;
		mPhotoLoader.resume();
		mContext.sendBroadcast(new Intent(REFRESH_LIST_STATUS));
	}

	public void onStop() {
		mGlobalDownloadState = 0;
	}

	@Override
	public void onDestroy() {
		// Listeners are unregistered before mDownloadData is cleared. Clearing first would leave
		// them registered with DownloadManager.
		mGlobalDownloadState = 0;
		mGridValues = null;
		mPhotoLoader.stop();
		if (NetWorkRetry.getInstance() != null) {
			NetWorkRetry.getInstance().unRegister(mNetWorkRetryId);
		}
		Iterator<String> vIterator = mDownloadData.keySet()
				.iterator();
		while (vIterator.hasNext()) {
			String mAppId = vIterator.next();
			IDownloadListener mListener = mDownloadData.get(mAppId);
			mDmger.unRegisterNotify(mAppId, mListener);
		}
		mDownloadData.clear();
		// Pairs with the registration in the constructor; Android throws if the same receiver is
		// unregistered twice.
		mContext.unregisterReceiver(mDownloadStatusReceiver);
	}

	@Override
	public int getCount() {
		return mGridValues == null ? 0 : mGridValues.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < mGridValues.size() ? mGridValues
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binding the last row while mHasNextPage holds triggers nextPage. Scrolling to the end of the
	 * grid is therefore what loads more data.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		OftenItem vItem = null;
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.briveno_grid_item_1, null);
			vItem = new OftenItem();
			vItem.mIcon = (ImageView) convertView
					.findViewById(R.id.id_grid_item_icon);
			vItem.mDown = (Button) convertView
					.findViewById(R.id.id_grid_item_down);
			vItem.mName = (TextView) convertView
					.findViewById(R.id.id_grid_item_name);
			convertView.setTag(vItem);
		}

		if (position == getCount() - 1 && mHasNextPage) {
			nextPage();
		}

		if (vItem == null) {
			vItem = (OftenItem) convertView.getTag();
		}

		App vAppInfo = mGridValues.get(position);
		vItem.mName.setText(vAppInfo.getName());
		// The icon address is the app's logo path appended to a fixed host prefix, and PhotoLoader
		// fetches it through download.
		mPhotoLoader.loadPhoto(vItem.mIcon, "http://app.store.example//"
				+ vAppInfo.getLogoUrl());

		vItem.mDown.setOnClickListener(this);
		vItem.mDown.setTag(vAppInfo);
		vItem.mDown.setText(GeneralUtil.getAppStateDesc(mContext, vAppInfo));
		vItem.mDown.setEnabled(vAppInfo.getIsEnable());
		// The button's final label comes from the download status: 4 install, 1 pause, 2 continue,
		// 5 uninstall, and any other value the default text.
		if (vAppInfo.getDownloadedStatus() == 4) {
            vItem.mDown.setText(R.string.manage_soft_install);
       } else if (vAppInfo.getDownloadedStatus() == 1) {
            vItem.mDown.setText(R.string.pause);
       } else if (vAppInfo.getDownloadedStatus() == 2) {
            vItem.mDown.setText(R.string.continues);
       } else if (vAppInfo.getDownloadedStatus() == 5) {
    	   vItem.mDown.setText(R.string.manage_soft_uninstall);
       } else {
    	   vItem.mDown.setText(R.string.default_item_state_str);
       }
		return convertView;
	}

	// 加载下一页
	public void nextPage() {
		// The page counter advances before the check. mHasNextPage is cleared before the thread
		// starts, so repeated binds of the last row start no second load. It becomes true again
		// when a full page of PAGE_SIZE (20) arrives or after a failed request.
		mCurPage++;
		if (mCurPage <= mTotalPage) {
			mHasNextPage = false;
			new Thread() {
				public void run() {
					List<App> vTmp = getRequestData(
							"cate_album_necessary", "", mCurPage);
					if (vTmp != null) {
						mTmpResult = vTmp;
						updateAppState(mTmpResult);
						if (vTmp.size() == PAGE_SIZE) {
							mHasNextPage = true;
						}
						mHandler.sendEmptyMessage(2);
					} else {
						mCurPage--;
						mHasNextPage = true;
					}
				};
			}.start();
		}
	}

	/**
	 * Per-row view holder, stored as the inflated view's tag so recycled views skip findViewById.
	 */
	class OftenItem {
		ImageView mIcon;
		TextView mName;
		Button mDown;
	}

	/**
	 * Called by PhotoLoader to fetch an icon; an IOException yields null.
	 */
	@Override
	public Bitmap download(String url) throws OutOfMemoryError {
		Bitmap vBitmap = null;
		try {
			vBitmap = NetworkManager.getPicBitmap(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return vBitmap;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Icon loading pauses during a fling and resumes in any other scroll state, so images are not
	 * fetched for rows that flash past.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}
	}

	/**
	 * Opens the detail screen with the app's fields and the icon bitmap already shown in the
	 * tapped cell.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		App vAppInfo = (App) getItem(position);
		if (vAppInfo != null) {
			Intent vIntent = new Intent(mContext,
					BrivenoAppDetailActivity.class);
			vIntent.putExtra("IMAGE_URL", vAppInfo.getLogoUrl());
			vIntent.putExtra("app_pid", vAppInfo.getPid());
			vIntent.putExtra(
					"app_bitmap",
					((BitmapDrawable) ((OftenItem) view.getTag()).mIcon
							.getDrawable()).getBitmap());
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

	@Override
	public void onNetWorkRetry() {
		start();
	}

	@Override
	public boolean getAutoOrManualRetry() {
		return false;
	}

	@Override
	public String getErrorMsg() {
		return null;
	}

	/**
	 * Status 0 or 2 asks ReqDownloadUrl for the download address, and its reply returns as message
	 * 3. Status 1 pauses, 4 installs from the stored path, and 5 uninstalls the package.
	 */
	@Override
	public void onClick(View v) {
		App vApp = (App) v.getTag();
		if (mIsClick) {
			if (vApp != null) {
				if (vApp.getDownloadedStatus() == 0
						|| vApp.getDownloadedStatus() == 2) {
					mIsClick = false;
					Message vMsg = new Message();
					vMsg.what = 3;
					vMsg.obj = vApp;
					Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler,
							vMsg);
					// A newly constructed thread is in state NEW, so this check passes and the
					// request thread starts.
					if (vRun.getState() != Thread.State.TERMINATED) {
						vRun.start();
					}
					// The button is kept by pid so state-change messages can relabel it without a
					// rebind.
					mButtons.put(vApp.getPid(), v);
				} else if (vApp.getDownloadedStatus() == 1) {
					mIsClick = false;
					mDmger.pause(vApp.getPid());
				} else if (vApp.getDownloadedStatus() == 4) {
					String vPath = vApp.getPath();
					String vPrice = vApp.getPrice();
					GeneralUtil.installApk(mContext, vPath, vPrice);
				} else if (vApp.getDownloadedStatus() == 5) {
					FileManager
							.uninstall(vApp.getPackgeName(), mContext);
				}
			}
		}
	}

	/**
	 * Wraps one App and converts each DownloadManager callback into a message for doMessage on the
	 * host Handler.
	 */
	class DownloadListener implements IDownloadListener {

		private App mApp;

		public DownloadListener(App pApp) {
			mApp = pApp;
		}

		@Override
		public void onFinish() {
			if (mApp != null) {
				mApp.setDownloadedStatus(4);
			}
			Message vMsg = new Message();
			vMsg.what = 4;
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
			vMsg.what = 5;
			vMsg.arg1 = pState;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		@Override
		public void onError(int pErrorMsg) {
			Message vMsg = new Message();
			vMsg.arg1 = pErrorMsg;
			vMsg.what = 6;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		/**
		 * Reads the outer field on every call, so a stop or resume affects listeners that are
		 * already registered.
		 */
		@Override
		public int getNotifyFlags() {
			return mGlobalDownloadState;
		}

	}

	/**
	 * Runs on worker threads, from the page loaders and the receiver's AsyncTask, and refreshes
	 * each app's status through GeneralUtil.
	 */
	private void updateAppState(List<App> pList) {
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
			}
		}
	}

	/**
	 * Handles package added, package removed, the list refresh broadcast and "onRestart" alike, by
	 * recomputing every app's status.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!hasReceiver) {
				hasReceiver = true;
				// A copy is taken so the background task iterates its own list while the adapter
				// keeps using mGridValues. The App objects are shared, so their updated status
				// shows up on the next bind.
				final List<App> vList = mGridValues == null ? null
						: new ArrayList<App>(mGridValues);
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						if (vList != null) {
							updateAppState(vList);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						notifyDataSetChanged();
						hasReceiver = false;
						super.onPostExecute(result);
					}

				}.execute();
			}
		}

	}

}
