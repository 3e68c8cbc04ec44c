/*
 * Shows the paged list of hot apps on the home screen and runs each row's download, pause, install
 * or uninstall button. Network work runs on background threads: the worker thread in start, the
 * adapter's nextPage calls, and ReqDownloadUrl. Their results come back as messages to the owner's
 * Handler, which passes them to doMessage; doMessage updates App states and refreshes the adapter
 * on that thread. Each App's downloadedStatus is the shared state: getView turns it into a button
 * label, onClick turns it into an action, and DownloadListener and DownloadStatusReceiver rewrite
 * it. initial must run before start, because start and every callback post to mHandler.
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
import android.widget.RatingBar;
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

public class HomeHotListSection implements ISection,
		IFLYAPageAdapter.IIFLYAPageAdapter<App>, PhotoLoader.IDownloadBitmap,
		AbsListView.OnScrollListener, NetWorkRetry.INetWorkRetry,
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Message codes handled by doMessage. DownloadListener posts the three public ones, and the
	 * private ones come from start, updateAppState and the download-URL request.
	 */
	public static final int MSG_DOWNLOAD_ERROR = 12;
	/**
	 * Each DownloadListener returns this value from getNotifyFlags. It is 13
	 * (MSG_DOWNLOAD_CHANGE_STATE) from construction and after onResume, and 0 after onStop or
	 * onDestroy.
	 */
	private int mGlobalDownloadState = MSG_DOWNLOAD_CHANGE_STATE;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 13;
	public static final int MSG_DOWNLOAD_DONE = 14;
	private static final int REFRESH_SOFT_CHILD_LIST_DATA = 10;
	private static final int UPDATE_STATUS = 9;
	private static final int MSG_REQ_DOWNLOAD_URL = 11;
	/**
	 * The adapter pages by this size, but getRequestData sends the literal "20" to the server, so
	 * the two must be changed together.
	 */
	public final int PAGE_SIZE = 20;
	/**
	 * Adapter position of the highlighted row. It starts at 0, so getView highlights the first row
	 * until a click or long click moves the highlight.
	 */
	private int index = 0;
	private MainActivity mContext;
	private Handler mHandler;
	private boolean mIsRun = false;
	/**
	 * Set by onNetWorkRetry when rows already exist, so that start fetches from the network
	 * instead of only reposting the refresh message.
	 */
	private boolean mIsNext = false;
	private View mLoading;
	private int mCurrPage = 1;
	/**
	 * Stays -1 until the first successful response, so nextPage returns null for every page until
	 * then.
	 */
	private int mTotalPage = -1;
	/**
	 * One listener per app pid, so each pid can be unregistered from DownloadManager in doMessage
	 * and onDestroy.
	 */
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
	/**
	 * The row button last tapped for each pid, saved by onClick so that state changes can relabel
	 * it directly.
	 */
	private Map<String, Object> mButtons = new HashMap<String, Object>();
	private DownloadManager mDmger;
	private IntentFilter mDownloadStatusFilter;
	private DownloadStatusReceiver mDownloadStatusReceiver;
	/**
	 * onResume broadcasts this action to this section's own receiver, which makes it recompute
	 * every row's state.
	 */
	private String REFRESH_LIST_STATUS = "com.briveno.appstore.android.REFRESH_HOT_LIST_STATUS";
	private int mNetWorkRetryId;

	/**
	 * The activity is cast to MainActivity, so the section needs that activity type. The receiver
	 * registered here is only unregistered in onDestroy.
	 */
	public HomeHotListSection(final FragmentActivity pActivity) {
		mContext = (MainActivity) pActivity;
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		mDownloadStatusFilter.addAction(REFRESH_LIST_STATUS);
		mDownloadStatusFilter.addAction("onRestart");
		mContext.registerReceiver(mDownloadStatusReceiver,
				mDownloadStatusFilter);
		// This id identifies the section in the later notificationRetry and unRegister calls.
		mNetWorkRetryId = NetWorkRetry.getInstance().register(this);
		mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE,
				R.layout.game_soft_list_item, R.layout.briveno_loading);
		mPhotoLoader = new PhotoLoader(mContext, this,
				R.drawable.default_icon);
		mDmger = DownloadManager.getIntance();
	}

	/**
	 * Looks up the views under the hot-list shell. The list stays behind the loading view until
	 * the REFRESH_SOFT_CHILD_LIST_DATA message arrives.
	 */
	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
		// 当前版像下显示在数据操取完成前显示loading图片
		View vTmp = mContext.findViewById(R.id.id_home_hot_shell);
		mLoading = vTmp.findViewById(R.id.id_loading);
		mListView = (ListView) vTmp.findViewById(R.id.id_list);
		mListView.setOnItemLongClickListener(mItemLongClick);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
	}
	
	public void onStop() {
		mGlobalDownloadState = 0;
	}

	@Override
	public void start() {
		if (!mIsRun) {
			mIsRun = true;
			if (mAdapter != null) {
				// With rows present and no retry pending, the current rows are redisplayed through
				// the handler. Otherwise the current page is fetched on a new thread.
				if (mAdapter.getCount() > 0 && !mIsNext) {
					mHandler.sendEmptyMessage(REFRESH_SOFT_CHILD_LIST_DATA);
				} else {
					new Thread() {
						public void run() {
							List<App> vTmp = getRequestData("recommend_hot", "", mCurrPage);
							if (vTmp != null) {
								try {
									if(1 == mCurrPage){
										// The page is set on the handler's thread, where the list reads
										// the adapter.
										mHandler.sendMessage(mHandler.obtainMessage(REFRESH_SOFT_CHILD_LIST_DATA, vTmp));
									}else{
										// Pages after the first are appended from the worker
										// thread, and mIsNext is cleared so the next start reposts
										// instead of fetching again.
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
		}
	}

	/**
	 * Asks for one page of the "recommend_hot" category, 20 apps per page, sorted by SORT_TYPE[2].
	 * On success it returns "app_list" and records "total_page". When the request throws, returns
	 * no map, or the map lacks "reqsuccess" or has it false, it reports to NetWorkRetry and
	 * returns null.
	 */
	public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
			int pCurPage) {
		List<App> vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2,
					"yes", "20", pCurPage + "", ConstantValues.SORT_TYPE[2]);
		} catch (ClientProtocolException e) {
			// A ClientProtocolException leaves vTmp null, so control falls through to the retry
			// notification below.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			vResult = null;
			// If a CMWAP value is set, it is cleared and the method calls itself again with the
			// same arguments. The recursive call avoids this branch only if getCMWAP then returns
			// null.
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}
		if (vTmp != null) {
			if (vTmp.get("reqsuccess") != null) {
				if ((Boolean) vTmp.get("reqsuccess")) {
					vResult = (ArrayList<App>) vTmp.get("app_list");
					// Updated on every successful page, and nextPage uses it as its upper bound.
					mTotalPage = (Integer)vTmp.get("total_page");
				} else {
					if (NetWorkRetry.getInstance() != null) {
						NetWorkRetry.getInstance().notificationRetry(
								mNetWorkRetryId, mContext.mBaseHandler);
					}
				}
			} else {
				if (NetWorkRetry.getInstance() != null) {
					NetWorkRetry.getInstance().notificationRetry(
							mNetWorkRetryId, mContext.mBaseHandler);
				}
			}
		} else {
			if (NetWorkRetry.getInstance() != null) {
				NetWorkRetry.getInstance().notificationRetry(
						mNetWorkRetryId, mContext.mBaseHandler);
			}
		}
		return vResult;
	}

	@Override
	public boolean doMessage(Message pMsg) {
		boolean vResult = false;
		switch (pMsg.what) {
		case UPDATE_STATUS:
			mAdapter.notifyDataSetChanged();
			break;
		case REFRESH_SOFT_CHILD_LIST_DATA:
			mAdapter.setFirstPage((List<App>) pMsg.obj);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			vResult = true;
			break;
		case MSG_REQ_DOWNLOAD_URL:
			// An arg1 of 3 carries an App and starts its download. An arg1 of 2 carries a map
			// whose "app" entry opens the detail screen. Any other arg1 only refreshes the list.
			switch (pMsg.arg1) {
			case 3:
				App vApp = (App) pMsg.obj;
				if (vApp != null) {
					mDmger.addTask(vApp);
					IDownloadListener listener = new DownloadListener(vApp);
					// put returns the listener this pid had before. That listener is unregistered
					// before the new one is registered, so only the newest listener stays
					// registered for the pid.
					IDownloadListener vOld = mDownloadData.put(vApp.getPid(), listener);
					if (vOld != null) {
						mDmger.unRegisterNotify(vApp.getPid(), vOld);
					}
					mDmger.registerNotify(vApp.getPid(), listener);
					// Status 1 is the downloading state; getView labels it with the pause text.
					if (mDmger.play(vApp.getPid())) {
						vApp.setDownloadedStatus(1);
					}
				}
				break;
			case 2:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> vHashMap = (HashMap<String, Object>) pMsg.obj;
				App vApp2 = (App) vHashMap.get("app");
				if (vApp2 != null) {
					vApp2.setDownloadedStatus(0);
					Intent vIntent = new Intent(mContext,
							BrivenoAppDetailActivity.class);
					vIntent.putExtra("IMAGE_URL", vApp2.getLogoUrl());
					vIntent.putExtra("app_pid", vApp2.getPid());
					vIntent.putExtra("app_name", vApp2.getName());
					vIntent.putExtra("app_slogan", vApp2.getAppUrl());
					vIntent.putExtra("postion", vApp2.getPosition());
					vIntent.putExtra("app_packagename", vApp2.getPackgeName());
					vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(vIntent);
				}
				break;
			}
			mAdapter.notifyDataSetChanged();
			break;
		case MSG_DOWNLOAD_CHANGE_STATE:
			App vApp = (App) pMsg.obj;
			if (vApp != null) {
				// Only states 1 to 3 are copied into the App; any other state value is ignored.
				// States 1 and 2 also relabel the button that onClick saved for this pid.
				switch (pMsg.arg1) {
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
				}
			}
			break;
		case MSG_DOWNLOAD_DONE:
			mAdapter.notifyDataSetChanged();
			break;
		case MSG_DOWNLOAD_ERROR:
			App vApp2 = (App) pMsg.obj;
			if (vApp2 != null) {
				// Status 0 makes onClick start a fresh download request the next time the button
				// is tapped.
				vApp2.setDownloadedStatus(0);
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
		return vResult;
	}

	@Override
	public void onResume() {
		// Download notifications are turned back on. The broadcast reaches DownloadStatusReceiver,
		// so installs or removals made while the section was paused show up in the rows.
		mGlobalDownloadState = MSG_DOWNLOAD_CHANGE_STATE;
		mPhotoLoader.resume();
		mContext.sendBroadcast(new Intent(REFRESH_LIST_STATUS));		
	}

	@Override
	public void onDestroy() {
		mGlobalDownloadState = 0;
		mPhotoLoader.stop();
		if (NetWorkRetry.getInstance() != null) {
			NetWorkRetry.getInstance().unRegister(mNetWorkRetryId);
		}

		// Every listener this section registered is removed from DownloadManager before the map is
		// cleared.
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while (vIterator.hasNext()) {
			String mAppId = vIterator.next();
			IDownloadListener listener = mDownloadData.get(mAppId);
			mDmger.unRegisterNotify(mAppId, listener);
		}
		mDownloadData.clear();
		mContext.unregisterReceiver(mDownloadStatusReceiver);
	}

	/**
	 * View holder stored as each row's tag. getView fills only mLogo, mName, mSize and mDownload.
	 */
	class HomeSoftSubCateItem {
		public ImageView mLogo;
		public TextView mName;
		public TextView mSize;
		public TextView mAuthorName;
		public TextView mDownloadCount;
		public RatingBar mAppRating;
		public ImageView mStar;
		public TextView mDownload;
	}

	/**
	 * Moves the highlight to the long-pressed row. It clears the old row only if that row is still
	 * on screen. It always returns true, so the long press is consumed and no click follows it.
	 */
	public AdapterView.OnItemLongClickListener mItemLongClick = new AdapterView.OnItemLongClickListener() {
		HomeSoftSubCateItem cateItem = null;

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			if (index != arg2) {
				for (int i = 0; i < arg0.getChildCount(); i++) {
					// Subtracting the first visible position turns an adapter position into a
					// child index. For example, index 12 with first visible row 10 gives child 2,
					// and a row scrolled off screen gives null.
					if (arg0.getChildAt(index - arg0.getFirstVisiblePosition()) != null) {
						cateItem = (HomeSoftSubCateItem) arg0.getChildAt(index - arg0.getFirstVisiblePosition())
								.getTag();
					}
					if (cateItem != null)
						cateItem.mName.setSelected(false);
				}

				index = arg2;
				cateItem = (HomeSoftSubCateItem) arg1.getTag();
				cateItem.mName.setSelected(true);
				return true;
			}
			return true;
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Photo loading pauses during a fling and resumes when the list is idle or is scrolled by
		// touch.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}
	}

	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		Bitmap vTmp = null;
		try {
			vTmp = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
			vTmp = null;
		}
		return vTmp;
	}

	private PhotoLoader mPhotoLoader;
	private IFLYAPageAdapter<App> mAdapter;
	private ListView mListView;

	@Override
	public List<App> nextPage(int start, int size) {
		mCurrPage = start;
		List<App> vTmp = null;
		if(mCurrPage <= mTotalPage){
			vTmp = getRequestData("recommend_hot", "", start);
			updateAppState(vTmp);
		}
		return vTmp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			App value) {
		// The holder is created once per row view and reused when the view is recycled.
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
		String vSize = (String) mContext.getString(R.string.str_size);
		vSize = String.format(vSize, formateFileSize(value.getSize()));
		vItem.mSize.setText(vSize);
		vItem.mSize.setVisibility(View.VISIBLE);

		// The highlight follows index, so a recycled row does not keep an old selection.
		if (index == position) {
			vItem.mName.setSelected(true);
		} else
			vItem.mName.setSelected(false);
		// The generic label from GeneralUtil is replaced for status 4 (install), 1 (pause), 2
		// (continue) and 5 (uninstall).
		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		vItem.mDownload.setOnClickListener(this);
		// The tag lets onClick find the App behind the tapped button.
		vItem.mDownload.setTag(value);
		if (value.getDownloadedStatus() == 4) {
			vItem.mDownload.setText(R.string.manage_soft_install);
		} else if (value.getDownloadedStatus() == 1) {
			vItem.mDownload.setText(R.string.pause);
		} else if (value.getDownloadedStatus() == 2) {
			vItem.mDownload.setText(R.string.continues);
		} else if (value.getDownloadedStatus() == 5) {
			vItem.mDownload.setText(R.string.manage_soft_uninstall);
		}
		vItem.mDownload.setVisibility(View.VISIBLE);

		mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.appstore.example//"
				+ value.getLogoUrl());
		return convertView;
	}

	private String formateFileSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HomeSoftSubCateItem vItemView;
		if (mAdapter != null) {
			App vAppInfo = (App) mAdapter.getItem(position);
			if (vAppInfo != null) {
				if (index != position) {
					if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
						vItemView = (HomeSoftSubCateItem) parent
								.getChildAt(index - parent.getFirstVisiblePosition()).getTag();
						vItemView.mName.setSelected(false);
					}
					index = position;
					vItemView = (HomeSoftSubCateItem) view.getTag();
					vItemView.mName.setSelected(true);
				} else {
					vItemView = (HomeSoftSubCateItem) view.getTag();
				}
				Intent vIntent = new Intent(mContext,
						BrivenoAppDetailActivity.class);
				vIntent.putExtra("IMAGE_URL", vAppInfo.getLogoUrl());
				vIntent.putExtra("app_pid", vAppInfo.getPid());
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

	@Override
	public void onClick(View v) {
		App vApp = (App) v.getTag();
		if (vApp != null) {
			if (vApp.getDownloadedStatus() == 0
					|| vApp.getDownloadedStatus() == 2) {
				Message vMsg = new Message();
				vMsg.what = MSG_REQ_DOWNLOAD_URL;
				vMsg.obj = vApp;
				Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler,
						vMsg);
				if (vRun.getState() != Thread.State.TERMINATED)
					vRun.start();
				// Saved so that doMessage can relabel this button when the download state changes.
				mButtons.put(vApp.getPid(), v);
			} else if (vApp.getDownloadedStatus() == 1) {
				// The status is set to 2 at once, so the next tap takes the resume branch.
				vApp.setDownloadedStatus(2);
				mDmger.pause(vApp.getPid());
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
	 * Turns DownloadManager callbacks for one App into messages on mHandler, and doMessage then
	 * updates that App.
	 */
	class DownloadListener implements IDownloadListener {
		private App mApp;

		public DownloadListener(App pApp) {
			mApp = pApp;
		}

		public void onFinish() {
			if (mApp != null) {
				// The App is marked as downloaded (status 4) before the message is posted, so the
				// refresh shows the install label.
				mApp.setDownloadedStatus(4);
			}
			Message vMsg = new Message();
			vMsg.what = HomeHotListSection.MSG_DOWNLOAD_DONE;
			mHandler.sendMessage(vMsg);
		}

		public void onProgress(int pValue) {
			Message vMsg = new Message();
			vMsg.arg1 = pValue;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		public void onStateChange(int pState) {
			Message vMsg = new Message();
			vMsg.what = HomeHotListSection.MSG_DOWNLOAD_CHANGE_STATE;
			vMsg.arg1 = pState;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		@Override
		public void onError(int pErrorMsg) {
			Message vMsg = new Message();
			vMsg.arg1 = pErrorMsg;
			vMsg.what = HomeHotListSection.MSG_DOWNLOAD_ERROR;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		public int getNotifyFlags() {
			// Reads the outer field on every call, so the flag follows the section's current
			// resumed or stopped state.
			return mGlobalDownloadState;
		}
	}

	class DownloadStatusReceiver extends BroadcastReceiver {
		/**
		 * Any of the four registered actions reloads the state of every row in the adapter.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAppState(mAdapter.getList());
		}
	}

	/**
	 * Recomputes each App's status through GeneralUtil and then posts UPDATE_STATUS so that the
	 * adapter redraws on the handler thread. A null list does nothing and posts nothing.
	 */
	private void updateAppState(List<App> pList) {
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				App app = pList.get(i);
				GeneralUtil.UpdateAppStatus(mContext, app);
			}
			mHandler.sendEmptyMessage(UPDATE_STATUS);
		}
	}
	
	@Override
	public void onNetWorkRetry() {
		if (mAdapter != null) {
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
}
