/*
 * Shows a paged list of game apps and runs each row's download, pause, install and uninstall
 * button. start() fetches the first page on a worker thread through getRequestData and posts it to
 * the handler as REFRESH_GAME_CHILD_LIST_DATA; later pages arrive through the adapter's nextPage
 * callback. A download begins when a button click starts a ReqDownloadUrl thread, which posts
 * MSG_REQ_DOWNLOAD_URL back; doMessage then queues the task and registers a DownloadListener,
 * whose callbacks post further messages to the same handler. Rows share mutable App objects whose
 * status field is changed and then redrawn with notifyDataSetChanged. initial must run before
 * start, because start and the listeners use the handler it stores.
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
 * Acts as the section, the page adapter's row and page source, the photo loader's bitmap fetcher,
 * and the list's scroll and click listener. It also serves as the retry target and as the click
 * handler for each row's download button.
 */
public class GameCategoryListSection implements ISection,
		IFLYAPageAdapter.IIFLYAPageAdapter<App>, PhotoLoader.IDownloadBitmap,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		NetWorkRetry.INetWorkRetry, View.OnClickListener {

	/**
	 * 下载过程通知flags
	 */
	private int mGlobalDownloadState = 13;

	/**
	 * Holds the views of one list row so getView can reuse a recycled row without finding its
	 * views again; it is stored as the row's tag.
	 */
	class HomeGameSubCateItem {
		public ImageView mLogo;
		public TextView mName, mSize, mDownload;
	}

	/**
	 * Handler message codes. Listeners and worker threads post them to the handler passed to
	 * initial, and doMessage handles them.
	 */
	public final static int REFRESH_GAME_CHILD_LIST_DATA = 1, MSG_REQ_DOWNLOAD_URL = 2,
			MSG_DOWNLOAD_ERROR = 3, MSG_DOWNLOAD_CHANGE_STATE = 4,
			MSG_DOWNLOAD_DONE = 5;
	
	// 更新应用安装状态
	private final static int UPDATE_STATUS = 100;

	/**
	 * Rows per page; it is sent to the server as the page size and given to the adapter.
	 */
	public final int PAGE_SIZE = 20;

	/**
	 * Category key sent to the server for every page request.
	 */
	private String mLoadCat = "cate_game";

	/**
	 * Position of the row whose name is marked selected; long clicks and normal clicks both update
	 * it.
	 */
	private int index = 0;

	/**
	 * This section broadcasts this action from onResume and also listens for it, so resuming
	 * refreshes install states.
	 */
	private String REFRESH_LIST_STATUS = "com.briveno.appstore.android.REFRESH_GAME_LIST_STATUS";

	private MainActivity mContext;
	private DownloadStatusReceiver mAppReceiver;
	private IntentFilter mFilter;

	private PhotoLoader mPhotoLoader;
	private ListView mListView;
	private View mLoading;

	private Handler mHandler;

	/**
	 * mIsRun guards against starting a second first-page load; mIsNext makes start fetch again
	 * even when the adapter already holds rows, which onNetWorkRetry sets.
	 */
	private boolean mIsRun = false;
	private boolean mIsNext = false;

	// 当前页
	private int mCurrPage = 1;
	// 总页数
	private int mTotalPage = -1;

	/**
	 * mDownloadData keeps the one listener registered per app pid, so it can be replaced or
	 * unregistered in onDestroy.
	 */
	private DownloadManager mDmger;
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();

	/**
	 * Maps an app pid to the button view last clicked for it; MSG_DOWNLOAD_CHANGE_STATE relabels
	 * that view.
	 */
	private Map<String, Object> mButtons = new HashMap<String, Object>();

	private IFLYAPageAdapter<App> mAdapter;

	/**
	 * Id returned by NetWorkRetry registration; it is used both to request a retry and to
	 * unregister.
	 */
	private int mNetWorkRetryId = 0;

	/**
	 * The activity is cast to MainActivity because getRequestData uses its mBaseHandler.
	 */
	public GameCategoryListSection(FragmentActivity pActivity) {

		mContext = (MainActivity) pActivity;

		mNetWorkRetryId = NetWorkRetry.getInstance().register(this);

		mAppReceiver = new DownloadStatusReceiver();
		mFilter = new IntentFilter();
		mFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		mFilter.addAction(REFRESH_LIST_STATUS);
		// The receiver is registered here and unregistered in onDestroy, so each constructed
		// section must be destroyed once.
		mContext.registerReceiver(mAppReceiver, mFilter);

		// Rows are inflated from the item layout, and the loading layout is used for the page
		// footer; pages hold PAGE_SIZE rows.
		mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE,
				R.layout.game_soft_list_item, R.layout.briveno_loading);

		mPhotoLoader = new PhotoLoader(mContext, this,
				R.drawable.default_icon);

		mDmger = DownloadManager.getIntance();
	}

	/**
	 * Stores the handler that every message in this section goes to and binds the list; this must
	 * happen before start or any download callback.
	 */
	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;

		mLoading = mContext.findViewById(R.id.id_loading);
		mListView = (ListView) mContext.findViewById(R.id.id_list_game);
		mListView.setOnItemLongClickListener(mItemLongClick);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * If rows already exist and no retry is pending, it only posts a refresh. Otherwise it loads
	 * the page in mCurrPage on a new thread.
	 */
	@Override
	public void start() {
		if (mAdapter != null) {
			if (mAdapter.getCount() > 0 && mIsNext == false) {
				mHandler.sendEmptyMessage(REFRESH_GAME_CHILD_LIST_DATA);
			} else {// 请求网络获取数据
				if (mIsRun == false) {
					mIsRun = true;
					// 请求数据;
					if (mAdapter.getCount() <= 0 || mIsNext) {
						// The network call runs off the calling thread. A null result means the
						// request failed, and getRequestData has already asked NetWorkRetry to
						// retry.
						new Thread() {
							public void run() {
								List<App> vTmp = getRequestData(mLoadCat, "",
										mCurrPage);
								if (vTmp != null) {
									try {
										// Page 1 replaces the adapter's contents. Any later page
										// is appended directly, and clearing mIsNext ends the
										// retry.
										if (1 == mCurrPage) {
											// The page is set on the handler's thread, where the list reads
											// the adapter.
											mHandler.sendMessage(mHandler.obtainMessage(REFRESH_GAME_CHILD_LIST_DATA, vTmp));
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

			}
		}
	}

	/**
	 * Requests one page of apps and returns its list, or null on any failure. The page size and
	 * page number are sent as strings, and the sort type comes from ConstantValues.
	 */
	public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
			int pCurPage) {
		HashMap<String, Object> vTmp = null;
		List<App> vResult = null;

		try {
			vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2,
					"yes",
					new StringBuilder(String.valueOf(PAGE_SIZE)).toString(),
					new StringBuilder(String.valueOf(pCurPage)).toString(),
					ConstantValues.SORT_TYPE[2]);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			vResult = null;
			// On an I/O error with a CMWAP value set, it clears the value and calls itself again.
			// The recursion continues only while getCMWAP returns non-null.
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}

		// The response counts only when "reqsuccess" is present and true; then mTotalPage is
		// updated from "total_page".
		if (vTmp != null && (Boolean) vTmp.get("reqsuccess") != null
				&& (Boolean) vTmp.get("reqsuccess")) {
			vResult = (ArrayList<App>) vTmp.get("app_list");
			mTotalPage = (Integer) vTmp.get("total_page");
		} else {
			// A failed or missing response asks NetWorkRetry to schedule a retry for this section
			// through the activity's base handler; onNetWorkRetry then calls back.
			if (NetWorkRetry.getInstance() != null) {
				NetWorkRetry.getInstance().notificationRetry(mNetWorkRetryId,
						mContext.mBaseHandler);
			}
		}

		return vResult;

	}

	/**
	 * Runs on the handler's thread and is the only place these message codes are acted on. It
	 * returns true only for the list refresh.
	 */
	@Override
	public boolean doMessage(Message pMsg) {
		switch (pMsg.what) {
		case REFRESH_GAME_CHILD_LIST_DATA:
			mAdapter.setFirstPage((List<App>) pMsg.obj);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			return true;
		
		// arg1 is chosen by the download URL request. Case 2 resets the app and opens its detail
		// page; case 3 starts the download.
		case MSG_REQ_DOWNLOAD_URL:
			switch (pMsg.arg1) {
			case 2:
				App vApp = (App) ((HashMap<String, Object>) pMsg.obj).get("app");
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
				App vApp2 = (App) pMsg.obj;
				if (vApp2 != null) {
					mDmger.addTask(vApp2);
					DownloadListener vDl = new DownloadListener(vApp2);
					// put returns any listener already registered for this pid; it is unregistered
					// so only the new one gets notifications.
					IDownloadListener vOld = mDownloadData.put(vApp2.getPid(), vDl);
					if (vOld != null) {
						mDmger.unRegisterNotify(vApp2.getPid(), vOld);
					}
					mDmger.registerNotify(vApp2.getPid(), vDl);
					// The status becomes 1 (downloading, shown as the pause label) only when play
					// reports success.
					if (mDmger.play(vApp2.getPid()) != false) {
						vApp2.setDownloadedStatus(1);
					}
				}
				break;
			}
			mAdapter.notifyDataSetChanged();
			break;
		// After an error the button is re-enabled and the status set to 0, so the next click
		// requests the URL again.
		case MSG_DOWNLOAD_ERROR:
			App mApp1 = (App) pMsg.obj;
			if (mApp1 != null) {
				mApp1.setIsEnable(true);
				mApp1.setDownloadedStatus(0);
				mAdapter.notifyDataSetChanged();
			}
			break;
		// arg1 is the state passed to onStateChange: 1 and 2 also relabel the stored button, and 3
		// only updates status and enablement.
		case MSG_DOWNLOAD_CHANGE_STATE:
			App mApp3 = (App) pMsg.obj;
			if (mApp3 != null) {
				switch (pMsg.arg1) {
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
				}
			}
			break;
		case MSG_DOWNLOAD_DONE:
			mAdapter.notifyDataSetChanged();
			break;
		case UPDATE_STATUS:
			mAdapter.notifyDataSetChanged();
			break;
		}
		return false;
	}

	/**
	 * Setting the flags to 0 changes what each DownloadListener reports from getNotifyFlags;
	 * onResume restores 13.
	 */
	public void onStop() {
		mGlobalDownloadState = 0;
	}

	/**
	 * Resumes photo loading and sends the refresh broadcast, which makes the receiver recompute
	 * install states for every loaded row.
	 */
	@Override
	public void onResume() {
		mGlobalDownloadState = 13;
		mPhotoLoader.resume();
		mContext.sendBroadcast(new Intent(REFRESH_LIST_STATUS));
	}

	/**
	 * Stops photo loading and unregisters from NetWorkRetry, each download listener and the
	 * broadcast receiver. This ends all callbacks into this section.
	 */
	@Override
	public void onDestroy() {
		mGlobalDownloadState = 0;
		mPhotoLoader.stop();

		if (NetWorkRetry.getInstance() != null) {
			NetWorkRetry.getInstance().unRegister(mNetWorkRetryId);
		}

		// The map is only read during iteration and cleared afterwards, so removing entries during
		// the loop is not needed.
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while (vIterator.hasNext()) {
			String mAppId = vIterator.next();
			IDownloadListener vDl = mDownloadData.get(mAppId);
			mDmger.unRegisterNotify(mAppId, vDl);
		}
		mDownloadData.clear();

		mContext.unregisterReceiver(mAppReceiver);
	}

	/**
	 * A long click moves the selected mark to the pressed row and consumes the event, so no click
	 * follows.
	 */
	public AdapterView.OnItemLongClickListener mItemLongClick = new AdapterView.OnItemLongClickListener() {
		private HomeGameSubCateItem cateItem = null;

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// Visible children are indexed from the first visible position: with index 12 and
			// first visible 10, child 2 is the old row. If it has scrolled away, getChildAt
			// returns null and it is skipped.
			if (GameCategoryListSection.this.index != arg2) {
				for (int i = 0, j = arg0.getChildCount(); i < j; i++) {
					if (arg0.getChildAt(index - arg0.getFirstVisiblePosition()) != null) {
						cateItem = (HomeGameSubCateItem) arg0.getChildAt(index - arg0.getFirstVisiblePosition())
								.getTag();
					}
					if (cateItem != null) {
						cateItem.mName.setSelected(false);
					}
				}
				index = arg2;
				cateItem = (HomeGameSubCateItem) arg1.getTag();
				cateItem.mName.setSelected(true);
			}
			return true;
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Photo loading pauses during a fling and resumes for every other scroll state, so fast
	 * scrolling doesn't start image loads.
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
	 * Called by PhotoLoader to fetch a logo; an I/O failure returns null.
	 */
	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		Bitmap vResult = null;
		try {
			vResult = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
			vResult = null;
		}
		return vResult;
	}

	/**
	 * The adapter's start value is used directly as the page number. Pages past mTotalPage return
	 * null, and mTotalPage stays -1 until a request succeeds, so before that no page is fetched:
	 * with total_page 3, start 4 gives null.
	 */
	@Override
	public List<App> nextPage(int start, int size) {
		mCurrPage = start;
		List<App> vTmp = null;
		// Fetched pages get their install state refreshed before the adapter shows them.
		if (mCurrPage <= mTotalPage) {
			vTmp = getRequestData(mLoadCat, "",mCurrPage);
			updateAppState(vTmp);
		}
		return vTmp;
	}

	/**
	 * Fills a row from its App; the button's tag holds the App, which onClick reads.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			App value) {
		// A freshly inflated row has no tag yet, so its views are looked up once and cached.
		HomeGameSubCateItem vItem = (HomeGameSubCateItem) convertView.getTag();
		if (vItem == null) {
			vItem = new HomeGameSubCateItem();
			vItem.mLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
			vItem.mName = (TextView) convertView.findViewById(R.id.id_name);
			vItem.mSize = (TextView) convertView.findViewById(R.id.id_size);
			vItem.mDownload = (TextView) convertView
					.findViewById(R.id.download);
			convertView.setTag(vItem);
		}

		vItem.mName.setText(value.getName());

		String vSize = mContext.getString(R.string.str_size);
		vSize = String.format(vSize, formateFileSize(value.getSize()));
		vItem.mSize.setText(vSize);

		vItem.mSize.setVisibility(View.VISIBLE);

		// The general state text is set first; statuses 4, 1, 2 and 5 then override it with
		// install, pause, continue and uninstall labels.
		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		vItem.mDownload.setOnClickListener(this);
		vItem.mDownload.setTag(value);
		vItem.mDownload.setEnabled(value.getIsEnable());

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
		mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.example//"
				+ value.getLogoUrl());

		return convertView;
	}

	private String formateFileSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	/**
	 * Marks the clicked row selected the same way the long click does, then opens the detail page
	 * for its app.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAdapter == null)
			return;
		App vAppInfo = (App) mAdapter.getItem(position);
		if (vAppInfo != null) {
			HomeGameSubCateItem vItemView;
			if (index != position) {
				if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
					vItemView = (HomeGameSubCateItem) parent.getChildAt(index - parent.getFirstVisiblePosition())
							.getTag();
					vItemView.mName.setSelected(false);
				}
				index = position;
				vItemView = (HomeGameSubCateItem) view.getTag();
				vItemView.mName.setSelected(true);
			} else {
				vItemView = (HomeGameSubCateItem) view.getTag();
			}

			Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
			vIntent.putExtra("IMAGE_URL", vAppInfo.getLogoUrl());
			vIntent.putExtra("app_pid", vAppInfo.getPid());
			// The logo's drawable is cast to BitmapDrawable, so the row's image must be a bitmap
			// drawable when clicked.
			vIntent.putExtra("app_bitmap", ((BitmapDrawable) vItemView.mLogo
					.getDrawable()).getBitmap());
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

	/**
	 * Called after a failed request. With rows already loaded, mIsNext forces start to fetch
	 * again; mIsRun is cleared so start isn't skipped.
	 */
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

	/**
	 * Passes download callbacks for one App to the handler as messages, so status changes and
	 * redraws happen on the handler's thread.
	 */
	class DownloadListener implements IDownloadListener {
		private App mApp;

		public DownloadListener(App app) {
			mApp = app;
		}

		@Override
		public void onFinish() {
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
		public void onStateChange(int pState) {
			Message vMsg = new Message();
			vMsg.what = MSG_DOWNLOAD_CHANGE_STATE;
			vMsg.arg1 = pState;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		@Override
		public void onError(int pErrorMsg) {
			Message vMsg = new Message();
			vMsg.arg1 = pErrorMsg;
			vMsg.what = MSG_DOWNLOAD_ERROR;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		/**
		 * Reports the section-wide flags, which onResume, onStop and onDestroy change for every
		 * listener at once.
		 */
		@Override
		public int getNotifyFlags() {
			return mGlobalDownloadState;
		}

	}

	/**
	 * The App comes from the tag set in getView. Its status decides the action: 0 or 2 requests a
	 * URL, 1 pauses, 4 installs and 5 uninstalls.
	 */
	@Override
	public void onClick(View v) {
		App vApp = (App) v.getTag();
		if (vApp != null) {
			if (vApp.getDownloadedStatus() == 0
					|| vApp.getDownloadedStatus() == 2) {
				Message vMsg = new Message();
				vMsg.what = MSG_REQ_DOWNLOAD_URL;
				vMsg.obj = vApp;
				Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler, vMsg);
				// A newly created thread is in the NEW state, so this check passes and the request
				// starts.
				if (vRun.getState() != Thread.State.TERMINATED) {
					vRun.start();
				}
				// The view is remembered by pid so state-change messages can relabel this button
				// later.
				mButtons.put(vApp.getPid(), v);
			} else if (vApp.getDownloadedStatus() == 1) {
				vApp.setDownloadedStatus(2);
				mDmger.pause(vApp.getPid());
				((TextView) v).setText(R.string.continues);
			} else if (vApp.getDownloadedStatus() == 4) {
				String path = vApp.getPath();
				String vPrice = vApp.getPrice();
				GeneralUtil.installApk(mContext,path, vPrice);
			} else if (vApp.getDownloadedStatus() == 5) {
				FileManager.uninstall(vApp.getPackgeName(), mContext);
			}
		}
	}

	/**
	 * Each install, removal or refresh broadcast recomputes state for the whole list the adapter
	 * holds.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAppState(mAdapter.getList());
		}
	}

	// 更新应用安装状态
	private void updateAppState(List<App> pList) {
		// A null page, as nextPage gets after a failed request, is ignored.
		if (pList == null) {
			return;
		}
		for (int i = 0, j = pList.size(); i < j; i++) {
			App app = pList.get(i);
			GeneralUtil.UpdateAppStatus(mContext, app);
		}
		// Statuses were changed in place, so one message is enough to redraw the list on the
		// handler's thread.
		mHandler.sendEmptyMessage(UPDATE_STATUS);
	}
}
