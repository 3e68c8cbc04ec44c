/*
 * Shows a list of recommended apps fetched from the network, where each row's button drives
 * download, pause, install or open for that app. onCreate builds the paging adapter and calls
 * loadData, which fetches the first page on a background thread through getRequestData and then
 * posts REFRESH_NEW_LIST_DATA to mHandler. A row button starts a ReqDownloadUrl thread that
 * reports back through mHandler; on success the handler queues the app with DownloadManager and
 * registers a DownloadListener. That listener's callbacks also become mHandler messages, so App
 * status changes and list redraws happen on the handler's thread. mDownloadData keeps one
 * registered listener per pid so that onDestroy can unregister them all.
 */
package com.briveno.mobile.appstore.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.base.BaseFragmentActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SoftPushActivity extends BaseFragmentActivity implements
		PhotoLoader.IDownloadBitmap, IFLYAPageAdapter.IIIFLYAPageAdapter<App>,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Message codes dispatched by mHandler: MSG_REQ_DOWNLOAD_URL is the message handed to
	 * ReqDownloadUrl, the download codes come from DownloadListener, and REFRESH_NEW_LIST_DATA
	 * from loadData.
	 */
	private static final int MSG_DOWNLOAD_DONE = 5;
	private static final int MSG_DOWNLOAD_CHANGE_STATE = 4;
	private static final int MSG_DOWNLOAD_ERROR = 3;
	private static final int MSG_REQ_DOWNLOAD_URL = 2;
	private static final int REFRESH_NEW_LIST_DATA = 1;
	private static final int MSG_UPDATE_STATUS = 6;

	/**
	 * Used as the adapter's page size and as the row-count threshold in checkListHeight;
	 * getRequestData passes its own literal "10" to the request.
	 */
	public final int PAGE_SIZE = 10;

	private PhotoLoader mPhotoLoader;
	private ListView mListView;
	private DownloadManager mDmger;
	private View mLoading;
	private TextView mFootFresh;

	private IFLYAPageAdapter<App> mAdapter = null;

	/**
	 * Returned by every DownloadListener from getNotifyFlags; onResume sets it to 13 and onDestroy
	 * sets it to 0.
	 */
	private int mGlobalDownloadState = 13;

	/**
	 * Keyed by app pid; putting a new listener returns the old one, which the handler unregisters,
	 * so each pid keeps one registered listener.
	 */
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
	/**
	 * Maps a pid to the last button view clicked for it, so MSG_DOWNLOAD_CHANGE_STATE can relabel
	 * that button.
	 */
	private Map<String, Object> mButtons = new HashMap<String, Object>();

	/**
	 * Created with the no-argument constructor during activity construction, so it handles
	 * messages on the thread that builds the activity and may touch views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message pMsg) {
			switch (pMsg.what) {
			// No break here: after the views are swapped, control falls through to the
			// MSG_UPDATE_STATUS case.
			case REFRESH_NEW_LIST_DATA:
				mLoading.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			case MSG_UPDATE_STATUS:
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_REQ_DOWNLOAD_URL:
				// For arg1 2, obj is a HashMap holding the App under "app"; for arg1 3, obj is the
				// App itself. Any other arg1 only refreshes the list.
				switch (pMsg.arg1) {
				case 2:
					// the download URL could not be fetched: open the detail page instead
					App vApp2 = (App) ((HashMap<?, ?>) pMsg.obj).get("app");
					if (vApp2 != null) {
						Intent vIntent = new Intent(SoftPushActivity.this,
								BrivenoAppDetailActivity.class);
						vIntent.putExtra("app_pid",
								vApp2.getPid());
						vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(vIntent);
					}
					break;
				// The order is add task, swap the listener, then play; status 1 is set only when
				// play reports true.
				case 3:
					App vApp = (App) pMsg.obj;
					if (vApp != null) {
						mDmger.addTask(vApp);
						DownloadListener vDL = new DownloadListener(vApp);
						IDownloadListener vOld = mDownloadData.put(vApp.getPid(), vDL);
						if (vOld != null) {
							mDmger.unRegisterNotify(vApp.getPid(), vOld);
						}
						mDmger.registerNotify(vApp.getPid(), vDL);
						if (mDmger.play(vApp.getPid())) {
							vApp.setDownloadedStatus(1);
						}
					}
					break;
				}
				mAdapter.notifyDataSetChanged();
				break;
			// Resetting status to 0 and re-enabling the button lets the next click request the
			// download URL again.
			case MSG_DOWNLOAD_ERROR:
				App mApp1 = (App) pMsg.obj;
				if (mApp1 != null) {
					mApp1.setIsEnable(true);
					mApp1.setDownloadedStatus(0);
					mAdapter.notifyDataSetChanged();
				}
				break;
			// arg1 1, 2 and 3 set status 1, 2 and 3; notifyDataSetChanged then re-runs getView,
			// which picks the label from that status.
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
			}
		}
	};

	/**
	 * Sets the list height to 600 pixels once the adapter holds at least PAGE_SIZE items, e.g. 10
	 * or more rows; fewer rows leave the layout height unchanged.
	 */
	private void checkListHeight() {
		if (mAdapter != null && mAdapter.getCount() >= PAGE_SIZE) {
			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			params.height = 600;
			mListView.setLayoutParams(params);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.soft_push_acitivity);

		AppStoreApplication.getInstance().addActivity(this);

		mDmger = DownloadManager.getIntance();
		mPhotoLoader = new PhotoLoader(this, this, R.drawable.default_icon);
		mListView = (ListView) findViewById(R.id.id_soft_push_list);
		mLoading = (View) findViewById(R.id.id_loading);
		Button vMoreSoftButton = (Button) findViewById(R.id.id_more_soft_btn);
		// Finishes this screen first, then opens the main activity.
		vMoreSoftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoftPushActivity.this.finish();
				Intent intent=new Intent(SoftPushActivity.this, BrivenoMainActivity.class);
				SoftPushActivity.this.startActivity(intent);
			}
		});
		// The activity serves as the adapter's row and footer builder; the three layouts are the
		// item row, the loading row and the footer shown after a failed request.
		mAdapter = new IFLYAPageAdapter<App>(this, this, PAGE_SIZE,
				R.layout.soft_push_list_item, R.layout.briveno_loading,
				R.layout.layout_list_foot_for_net_exception_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		loadData();
	}

	private void loadData() {
		// Only runs when the adapter is empty; the network call stays off the handler's thread,
		// and only the message is posted back.
		if (mAdapter.getCount() <= 0) {
			//从网络端获取数据
			Thread vLoadData = new Thread() {
				@Override
				public void run() {
					List<App> vTmp = getRequestData("", "", 0);
					//如果vTmp集合存在，之前数据清空，添加vTmp数据
					if (vTmp != null) {
						try {
							mAdapter.setStartPosition(1);
							mAdapter.setInitData(vTmp);
							mHandler.sendEmptyMessage(REFRESH_NEW_LIST_DATA);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			vLoadData.start();

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			App value) {
		// The ViewHolder cached in the row's tag avoids repeated findViewById on recycled rows.
		ViewHolder vItem = (ViewHolder) convertView.getTag();
		if (vItem == null) {
			vItem = new ViewHolder();
			vItem.mIcon = (ImageView) convertView
					.findViewById(R.id.id_soft_push_icon);
			vItem.mName = (TextView) convertView
					.findViewById(R.id.id_soft_push_name);
			vItem.mDownloadButton = (Button) convertView
					.findViewById(R.id.id_soft_push_download);
			convertView.setTag(vItem);
		}
		// PhotoLoader fetches the icon through this activity's download callback, using the logo
		// path appended to a fixed host prefix.
		mPhotoLoader.loadPhoto(vItem.mIcon, "http://app.appstore.example//"
				+ value.getLogoUrl());
		vItem.mName.setText(value.getName());
		vItem.mDownloadButton
				.setText(GeneralUtil.getAppStateDesc(this, value));
		// The button's tag holds the App currently bound to the row, so the listener acts on
		// whichever app the recycled row shows now.
		vItem.mDownloadButton.setOnClickListener(new DownloadClickListener());
		vItem.mDownloadButton.setTag(value);

		vItem.mDownloadButton.setEnabled(value.getIsEnable());
		// Status overrides the getAppStateDesc text: 4 shows install, 1 pause (enabled), 2
		// continue, 5 open (enabled); any other status keeps the described text.
		if (value.getDownloadedStatus() == 4) {
			vItem.mDownloadButton.setText(R.string.manage_soft_install);
		} else if (value.getDownloadedStatus() == 1) {
			vItem.mDownloadButton.setEnabled(true);
			vItem.mDownloadButton.setText(R.string.pause);
		} else if (value.getDownloadedStatus() == 2) {
			vItem.mDownloadButton.setText(R.string.continues);
		} else if (value.getDownloadedStatus() == 5) {
			vItem.mDownloadButton.setText(R.string.manage_soft_open);
			vItem.mDownloadButton.setEnabled(true);
		}
		vItem.mDownloadButton.setVisibility(View.VISIBLE);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAdapter != null) {
			// The detail screen gets the app's fields as extras; state and byte count are passed
			// as empty strings.
			App vAppInfo = (App) mAdapter.getItem(position);
			if (vAppInfo != null) {
				Intent vIntent = new Intent(this,
						BrivenoAppDetailActivity.class);
				vIntent.putExtra("IMAGE_URL", vAppInfo.getLogoUrl());
				vIntent.putExtra("app_pid", vAppInfo.getPid());
				vIntent.putExtra("app_name", vAppInfo.getName());
				vIntent.putExtra("app_slogan", vAppInfo.getAppUrl());
				vIntent.putExtra("app_state", "");
				vIntent.putExtra("app_bytes", "");
				vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
				startActivity(vIntent);
			}
		}
	}

	@Override
	public List<App> nextPage(int pPageIndex, int pPageSize) {
		return null;
	}

	/**
	 * Requests page pCurPage with size "10". On IOException while a CMWAP setting is present, it
	 * clears the setting and calls itself again. Returns the app list only when "reqsuccess" is
	 * true, and shows the adapter's footer otherwise.
	 */
	public List<App> getRequestData(String pLoadCat1, String pLoadCat2,
			int pCurPage) {
		List<App> vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getMyPicks(this, pLoadCat1, pLoadCat2,
					"10", pCurPage + "");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			vResult = null;
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}
		if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
			vResult = (ArrayList<App>) vTmp.get("app_list");
			mAdapter.setShowFootView(false);
		} else {
			mAdapter.setShowFootView(true);
		}
		return vResult;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the notify flag read by listeners and restarts icon loading.
		mGlobalDownloadState = 13;
		mPhotoLoader.resume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, listeners report 0 from getNotifyFlags; every listener still in
		// mDownloadData is unregistered and the map is emptied.
		mGlobalDownloadState = 0;
		mPhotoLoader.stop();
		// 下次得防止有忘记取消注册的在这这次把它们给处理了
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while (vIterator.hasNext()) {
			String mAppId = vIterator.next();
			IDownloadListener listener = mDownloadData.get(mAppId);
			mDmger.unRegisterNotify(mAppId, listener);
		}
		mDownloadData.clear();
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
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Icon loading pauses during a fling and resumes on any other scroll state.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	class ViewHolder {
		public ImageView mIcon;
		public TextView mName;
		public Button mDownloadButton;
	}

	/**
	 * Chooses an action from the app's status: 0 or 2 fetches the download URL on a ReqDownloadUrl
	 * thread and records the button, 1 pauses, 4 installs the APK at its path, 5 opens the
	 * installed package.
	 */
	class DownloadClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			App vApp = (App) v.getTag();
			if (vApp != null) {
				if (vApp.getDownloadedStatus() == 0
						|| vApp.getDownloadedStatus() == 2) {
					// 先通过从网络端取得这个的URL
					Message vMsg = new Message();
					vMsg.what = MSG_REQ_DOWNLOAD_URL;
					vMsg.obj = vApp;
					Thread vRun = new ReqDownloadUrl(SoftPushActivity.this, vApp,
							mHandler, vMsg, "");
					if (vRun.getState() != Thread.State.TERMINATED) {
						vRun.start();
					}
					mButtons.put(vApp.getPid(), v);
				} else if (vApp.getDownloadedStatus() == 1) {
					// Status is set to 2 before the manager pauses, so a later click takes the
					// URL-request branch to resume.
					vApp.setDownloadedStatus(2);
					mDmger.pause(vApp.getPid());
				} else if (vApp.getDownloadedStatus() == 4) {
					String path = vApp.getPath();
					String vPrice = vApp.getPrice();
					GeneralUtil.installApk(SoftPushActivity.this, path, vPrice);
				} else if (vApp.getDownloadedStatus() == 5) {
					FileManager.openApp(vApp.getPackgeName(),
							SoftPushActivity.this);
				}
			}
		}
	}

	/**
	 * Bound to one App for its lifetime; each callback is turned into an mHandler message carrying
	 * that App.
	 */
	class DownloadListener implements IDownloadListener {

		private App mApp;

		public DownloadListener(App pApp) {
			mApp = pApp;
		}

		@Override
		public int getNotifyFlags() {
			return mGlobalDownloadState;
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
		public void onFinish() {
			// Status 4 is set before posting, so the redraw shows the install label.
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

	@Override
	public View getFootFreshView(int position, View convertView,
			ViewGroup parent) {
		// Keeps the footer's refresh view so that onClick can identify it by reference.
		mFootFresh = (TextView) convertView.findViewById(R.id.fresh);
		mFootFresh.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// A footer refresh appends whatever nextPage returns for the adapter's current start value
		// and page size.
		if (v == mFootFresh) {
			mAdapter.addData(nextPage(mAdapter.getStartValue(),
					mAdapter.getPageSize()));
		}
	}
}
