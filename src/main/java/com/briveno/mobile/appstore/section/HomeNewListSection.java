/*
 * Shows a paged list of apps from the "recommend_boutique" category in the main activity, fetching
 * pages on background threads and sending UI updates through the handler passed to initial. start
 * loads the current page through getRequestData, and the page adapter later calls nextPage for
 * more rows and getView to bind each one. Each row's download button moves an app's status through
 * requesting a URL, downloading, pausing, installing or uninstalling. DownloadListener objects
 * turn download manager callbacks into handler messages that doMessage applies. A receiver
 * registered in the constructor recomputes statuses on package and refresh broadcasts, and
 * onDestroy releases it together with the listeners and the retry registration; initial must run
 * before start, since it sets mHandler and the list view.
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

/**
 * One object serves as the section, the page adapter's data source and row binder, the photo
 * loader's downloader, the list's scroll and click listener, the network retry target and the row
 * button listener.
 */
public class HomeNewListSection implements ISection, IFLYAPageAdapter.IIFLYAPageAdapter<App>,
		PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener, NetWorkRetry.INetWorkRetry,
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Message codes that DownloadListener posts to mHandler and doMessage handles;
	 * MSG_REQ_DOWNLOAD_URL goes on the message handed to ReqDownloadUrl in onClick.
	 */
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 7;
	public static final int MSG_DOWNLOAD_ERROR = 6;
	public static final int MSG_DOWNLOAD_DONE = 8;
	private static final int MSG_REQ_DOWNLOAD_URL = 5;
	private static final int UPDATE_STATUS = 3;
	private static final int REFRESH_SOFT_CHILD_LIST_DATA = 4;
	/**
	 * Returned by DownloadListener.getNotifyFlags: 13 at creation and after onResume, 0 after
	 * onStop or onDestroy.
	 */
	private int mGlobalDownloadState = 13;

	/**
	 * Maps an app pid to the listener registered with the download manager, so onDestroy can
	 * unregister each one.
	 */
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
	/**
	 * Maps an app pid to the button view clicked for it in onClick; doMessage casts the value to
	 * TextView to relabel it on state changes.
	 */
	private Map<String, Object> mButtons = new HashMap<String, Object>();
	private Handler mHandler;
	private DownloadManager mDmger;
	private MainActivity mContext;
	private DownloadStatusReceiver mDownloadStatusReceiver;
	private IntentFilter mDownloadStatusFilter;
	private String REFRESH_LIST_STATUS = "com.briveno.appstore.android.REFRESH_NEW_LIST_STATUS";
	private ListView mListView;
	private View mLoading;
	private IFLYAPageAdapter<App> mAdapter;
	public final int PAGE_SIZE = 20;
	private int mNetWorkRetryId;
	private PhotoLoader mPhotoLoader;
	/**
	 * Adapter position of the row whose name is highlighted; starting at 0 means the first row is
	 * highlighted before any click.
	 */
	private int index = 0;
	private boolean mIsRun = false;
	/**
	 * Set by onNetWorkRetry when rows already exist, so start fetches and appends a page instead
	 * of only refreshing the list.
	 */
	private boolean mIsNext = false;
	private int mCurrPage = 1;
	/**
	 * Stays -1 until a request succeeds, so nextPage fetches nothing before the first page has
	 * loaded.
	 */
	private int mTotalPage = -1;

	/**
	 * Moves the name highlight to the long-pressed row and returns true in both branches, so the
	 * press counts as handled.
	 */
	public AdapterView.OnItemLongClickListener mItemLongClick = new AdapterView.OnItemLongClickListener() {
		HomeSoftSubCateItem cateItem = null;

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (index != arg2) {
				for (int i = 0; i < arg0.getChildCount(); i++) {
					// getChildAt counts only visible children, so the stored position is offset by
					// the first visible one; with index 12 and first visible 10 it reads child 2,
					// and gets null when that row is off screen.
					if (arg0.getChildAt(index - arg0.getFirstVisiblePosition()) != null) {
						cateItem = (HomeSoftSubCateItem) arg0.getChildAt(index - arg0.getFirstVisiblePosition())
								.getTag();
					}
					if (cateItem != null) {
						cateItem.mName.setSelected(false);
					}
				}
				index = arg2;
				cateItem = (HomeSoftSubCateItem) arg1.getTag();
				cateItem.mName.setSelected(true);
				return true;
			} else {
				return true;
			}
		}
	};

	public HomeNewListSection(FragmentActivity pActivity) {
		mContext = (MainActivity) pActivity;
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		mDownloadStatusFilter
				.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mDownloadStatusFilter
				.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		mDownloadStatusFilter.addAction(REFRESH_LIST_STATUS);
		// Paired with the unregisterReceiver call in onDestroy.
		mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);
		// The returned id identifies this section in retry notices from getRequestData and in the
		// unRegister call in onDestroy.
		mNetWorkRetryId = NetWorkRetry
				.getInstance().register(this);
		
		// Pages of PAGE_SIZE rows use the list item layout, with the loading layout shown while a
		// page loads; the adapter calls back into nextPage and getView.
		mAdapter = new IFLYAPageAdapter<App>(mContext,
				this, PAGE_SIZE, R.layout.game_soft_list_item,
				R.layout.briveno_loading);
		mPhotoLoader = new PhotoLoader(mContext, this,
				R.drawable.default_icon);
		mDmger = DownloadManager.getIntance();
	}

	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;

		// Both the loading view and the list are looked up inside the home shell view of the
		// activity.
		View vTmp = mContext.findViewById(R.id.id_home_new_shell);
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
				// If rows are already loaded and no retry is pending, only a refresh is posted;
				// otherwise page mCurrPage is fetched on a new thread.
				if (mAdapter.getCount() > 0 && !mIsNext) {
					mHandler.sendEmptyMessage(REFRESH_SOFT_CHILD_LIST_DATA);
				} else {
					new Thread() {
						@Override
						public void run() {
							List<App> vTmp = getRequestData(
									"recommend_boutique", "",
									mCurrPage);

							if (vTmp != null) {
								try {
									// Page 1 replaces the adapter data and posts the message that
									// hides the loading view; later pages are appended and clear
									// mIsNext.
									if (1 == mCurrPage) {
										mAdapter.setStartPosition(1);
										mAdapter.setInitData(vTmp);
										mHandler.sendEmptyMessage(REFRESH_SOFT_CHILD_LIST_DATA);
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

	public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
			int pCurPage) {
		List<App> vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			// Requests one page with "yes", a page size of "20" passed as a string, the page
			// number as text and the third sort type.
			vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2,
					"yes", "20", pCurPage + "", ConstantValues.SORT_TYPE[2]);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			vResult = null;
			// When an IOException happens while a CMWAP proxy is set, the proxy is cleared and the
			// request runs once more; the proxy is now null, so a second IOException cannot
			// recurse again.
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}
		// A result counts only when "reqsuccess" is present and true. Otherwise a retry notice
		// goes to the activity's base handler. The proxy-less retry above returns its own result
		// directly and does not reach this check.
		if (vTmp != null && ((Boolean) vTmp.get("reqsuccess")) != null
				&& ((Boolean) vTmp.get("reqsuccess"))) {
			// The total page count kept here is the upper bound nextPage checks.
			vResult = (ArrayList<App>) vTmp.get("app_list");
			mTotalPage = ((Integer) vTmp.get("total_page")).intValue();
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
		App vApp;
		switch (pMsg.what) {
		// arg1 2 resets the app's status to 0 and opens its detail screen; arg1 3 queues the
		// download, registers a listener and starts it.
		case MSG_REQ_DOWNLOAD_URL:
			switch (pMsg.arg1) {
			case 2:
				// In this case obj is a map holding the app under "app", while case 3 receives the
				// App itself.
				vApp = (App) (((HashMap<String, Object>) pMsg.obj).get("app"));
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
					IDownloadListener listener = new DownloadListener(vApp);
					// The listener is stored before registration so onDestroy can find it later.
					mDownloadData.put(vApp.getPid(), listener);
					mDmger.registerNotify(vApp.getPid(), listener);
					// Status 1 is set only when play reports a start, and getView then labels the
					// button with the pause text.
					if (mDmger.play(vApp.getPid())) {
						vApp.setDownloadedStatus(1);
					}
				}
				break;

			default:
				break;
			}
			// Both cases change app state, so the list is redrawn after either one.
			mAdapter.notifyDataSetChanged();
			break;
		case REFRESH_SOFT_CHILD_LIST_DATA:
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			// The only case that returns true; every other message falls through to return false.
			return true;
		case MSG_DOWNLOAD_CHANGE_STATE:
			vApp = (App) pMsg.obj;
			if (vApp != null) {
				// arg1 comes from onStateChange; states 1 and 2 also relabel the button stored for
				// this pid, while state 3 only updates the status.
				switch (pMsg.arg1) {
				case 1:
					vApp.setDownloadedStatus(1);
					((TextView) mButtons.get(vApp.getPid())).setText(R.string.continues);
					mAdapter.notifyDataSetChanged();
					break;
				case 2:
					vApp.setDownloadedStatus(2);
					((TextView) mButtons.get(vApp.getPid())).setText(R.string.pause);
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
			break;
		case MSG_DOWNLOAD_ERROR:
			vApp = (App) pMsg.obj;
			if (vApp != null) {
				// Status 0 makes the next button click request a download URL again.
				vApp.setDownloadedStatus(0);
				mAdapter.notifyDataSetChanged();
			}
			break;
		case MSG_DOWNLOAD_DONE:
			mAdapter.notifyDataSetChanged();
			break;
		case UPDATE_STATUS:
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		return false;
	}


	@Override
	public void onResume() {
		mGlobalDownloadState = 13;
		mPhotoLoader.resume();
		// This broadcast is caught by this section's own receiver, which recomputes every app's
		// status on resume.
		Intent filterIntent = new Intent(REFRESH_LIST_STATUS);
		mContext.sendBroadcast(filterIntent);
	}

	@Override
	public void onDestroy() {
		mGlobalDownloadState = 0;
		mPhotoLoader.stop();
		if (NetWorkRetry.getInstance() != null) {
			NetWorkRetry.getInstance().unRegister(mNetWorkRetryId);
		}
		IDownloadListener listener;
		// Each stored listener is unregistered from the download manager before the map is
		// cleared.
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while (vIterator.hasNext()) {
			String mAppId = vIterator.next();
			listener = mDownloadData.get(mAppId);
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
		// Pause image loading while the list is flinging
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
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

	@Override
	public List<App> nextPage(int start, int size) {
		// start is a page number from the adapter; with mTotalPage 3 and start 4 no request is
		// made and null is returned.
		mCurrPage = start;
		List<App> vTmp = null;
		if (mCurrPage <= mTotalPage) {
			vTmp = getRequestData("recommend_boutique", "", start);
			updateAppState(vTmp);
		}
		return vTmp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			App value) {
		// The row holder is cached in the view's tag, so a recycled view skips the findViewById
		// lookups.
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
		// The size string resource gets the human-readable byte size from Formatter, for example
		// about 1.5 MB for 1572864 bytes.
		vSize = String.format(vSize, formateFileSize(value.getSize()));
		vItem.mSize.setText(vSize);
		vItem.mSize.setVisibility(View.VISIBLE);

		// Both branches are needed because recycled rows would otherwise keep an earlier
		// highlight.
		if (index == position) {
			vItem.mName.setSelected(true);
		} else {
			vItem.mName.setSelected(false);
		}

		// The label from GeneralUtil stays in place unless the status is 4, 1, 2 or 5, which get
		// install, pause, continue and uninstall texts.
		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext,
				value));
		vItem.mDownload.setOnClickListener(this);
		// onClick reads this tag to find which app the button belongs to.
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
		// The logo address is built by prefixing a fixed host to the app's relative logo path.
		mPhotoLoader.loadPhoto(vItem.mLogo,
				"http://app.store.example//" + value.getLogoUrl());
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
				HomeSoftSubCateItem vItemView;
				if (index != position) {
					// Same visible-child offset as in the long-click listener; the old row is
					// unhighlighted only when it is on screen.
					if(parent.getChildAt(index - parent.getFirstVisiblePosition()) != null){
						vItemView = (HomeSoftSubCateItem) parent.getChildAt(index - parent.getFirstVisiblePosition())
							.getTag();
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
				// The cast needs the row's logo drawable to be a BitmapDrawable, whether the
				// default icon or a loaded image.
				vIntent.putExtra("app_bitmap",
						((BitmapDrawable) vItemView.mLogo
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
	}

	@Override
	public void onClick(View v) {
		// Status 0 or 2 starts a ReqDownloadUrl thread whose reply comes back to doMessage, 1
		// pauses the download, 4 installs the file at the app's path with its price, and 5
		// uninstalls the package.
		App vApp = (App) v.getTag();
		if (vApp != null) {
			if (vApp.getDownloadedStatus() == 0
					|| vApp.getDownloadedStatus() == 2) {
				Message vMsg = new Message();
				vMsg.what = MSG_REQ_DOWNLOAD_URL;
				vMsg.obj = vApp;
				Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler,
						vMsg);
				if (vRun.getState() != Thread.State.TERMINATED) {
					vRun.start();
				}
				// Kept so that later state-change messages can relabel this button.
				mButtons.put(vApp.getPid(), v);
			} else if (vApp.getDownloadedStatus() == 1) {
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
	 * 更新软件状态
	 * 
	 * @param pList
	 */
	private void updateAppState(List<App> pList) {
		// Each app's status is recomputed in place, then a single UPDATE_STATUS message redraws
		// the list on the handler's thread.
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
			}
			mHandler.sendEmptyMessage(UPDATE_STATUS);
		}
	}

	class DownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the three registered actions recomputes the status of every app currently in
			// the adapter.
			updateAppState(mAdapter.getList());
		}
	}

	/**
	 * Row view holder; getView fills in only the logo, name, size and download fields.
	 */
	class HomeSoftSubCateItem {
		public ImageView mLogo;
		public TextView mName;
		public TextView mSize;
		public TextView mAuthorName;
		public RatingBar mAppRating;
		public ImageView mStar;
		public TextView mDownloadCount;
		public TextView mDownload;
	}

	/**
	 * One listener per started download; each callback posts a message, so App status and the list
	 * change in doMessage on the handler's thread.
	 */
	class DownloadListener implements IDownloadListener {
		private App mApp;

		public DownloadListener(App pApp) {
			mApp = pApp;
		}

		@Override
		public void onFinish() {
			if (mApp != null) {
				// Status 4 is shown as the install label and makes the next click install the
				// file.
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

		@Override
		public int getNotifyFlags() {
			// Reads the field on every call, so the value follows the section's lifecycle.
			return mGlobalDownloadState;
		}
	}

	@Override
	public void onNetWorkRetry() {
		// A retry with rows already loaded sets mIsNext, so start fetches and appends a page;
		// clearing mIsRun lets start run again.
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
		// Always reports false and supplies no error message to NetWorkRetry.
		return false;
	}

	@Override
	public String getErrorMsg() {
		return null;
	}
}
