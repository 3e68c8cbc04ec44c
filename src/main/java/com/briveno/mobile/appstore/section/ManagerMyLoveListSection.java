/*
 * Shows the user's saved favourite apps as a list and drives downloading, pausing, installing,
 * opening and removing each one. start reads the list from AppContentProvider on a worker thread
 * and posts message 15 (list found) or 16 (null result) to the handler given to initial. doMessage
 * runs on that handler: it updates the views, changes App download statuses and refreshes the
 * adapter. Row buttons go through onClick, download callbacks come back as messages from
 * DownloadListener, and DownloadStatusReceiver recomputes every row's status on broadcasts.
 * initial must run before start, because start, the listeners and updateAppState all use the
 * handler and list view it sets, and onDestroy unregisters the receiver that the constructor
 * registers.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.fragment.ManagerFragment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ManagerMyLoveListSection implements
		ISection,
		IFLYAPageAdapter.IIIFLYAPageAdapter<App>,
		PhotoLoader.IDownloadBitmap,
		AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener,
		View.OnClickListener,
		AdapterView.OnItemLongClickListener{
	protected static final String TAG = ManagerMyLoveListSection.class.getSimpleName();
	/**
	 * Posted by updateAppState after the statuses are recomputed; for this code doMessage only
	 * refreshes the adapter.
	 */
	private static final int UPDATE_STATUS = 100;
	/**
	 * Every DownloadListener returns this field from getNotifyFlags when asked, so onStop changes
	 * it for listeners already registered. The constructor and onResume set 16.
	 */
	private int mGlobalDownloadState = 16;
	/**
	 * 信息展示的Listview
	 */
	private ListView mListView;
	/**
	 * ui的处理类
	 */
	private Handler mHandler;
	/**
	 * 异步下载图片
	 */
	private PhotoLoader mPhotoLoader;
	private IFLYAPageAdapter<App> mAdapter;
	/**
	 * 每一次加载信息的大小
	 */
	public final int PAGE_SIZE = 100;
	private int index = 0;
	private DownloadManager mDmger;
	private DownloadStatusReceiver mDownloadStatusReceiver;
	private IntentFilter mDownloadStatusFilter;
	private FragmentActivity mContext;
	/**
	 * 加载更多的控件
	 */
	private TextView mFootFresh, mNoLove;
	private View mLoading, mView;
	/**
	 * Written by the worker thread in start and read by doMessage case 15; the message is sent
	 * only after the assignment, so case 15 sees the loaded list.
	 */
	private List<App> mReslut;
	private AppContentProvider mProvider = null;
	/**
	 * Listeners registered with the download manager, keyed by app pid, so that onDestroy can
	 * unregister each of them.
	 */
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
	
	
	public ManagerMyLoveListSection(FragmentActivity pActivity, View pView){
		mContext = pActivity;
		mView = pView;
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		// onResume broadcasts "onRestart" itself, so every resume also triggers a status refresh
		// through DownloadStatusReceiver.
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		mDownloadStatusFilter.addAction("onRestart");
		// The only matching unregisterReceiver call is in onDestroy.
		mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);
		// The section acts as its own page callback: the adapter gets row views from getView,
		// footer views from getFootFreshView and further pages from nextPage.
		mAdapter = new IFLYAPageAdapter<App>(mContext,this,PAGE_SIZE,R.layout.manager_list_item, R.layout.briveno_loading, R.layout.layout_list_foot_for_net_exception_view);
		mPhotoLoader = new PhotoLoader(mContext,this,R.drawable.default_icon);
		mDmger = DownloadManager.getIntance();
		mProvider = AppContentProvider.getInstance(mContext);
	}
	
	public void onStop(){
		mGlobalDownloadState = 0;
	}
	
	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
		mLoading = mView.findViewById(R.id.id_my_love_loading);
		mListView = (ListView)mView.findViewById(R.id.id_my_love_list);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mNoLove = (TextView)mView.findViewById(R.id.id_no_love);
	}

	@Override
	public void start() {
		mListView.setAdapter(mAdapter);
		//开启线程加载本地数据库获得Love列表
		new Thread(){
			public void run(){
				mReslut = mProvider.getLoveApp();
				// Only a null result shows the no-favourites text; an empty but non-null list
				// takes path 15 and shows an empty list view.
				if(mReslut != null){
					try{
						mHandler.sendEmptyMessage(15);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					mHandler.sendEmptyMessage(16);
				}
			}
		}.start();
		
	}

	@Override
	public boolean doMessage(Message pMsg) {
		// Codes: 15/16 list loaded or not, 17 download request, 18 download error, 19 state
		// change, 20 download finished, UPDATE_STATUS refresh. The method returns false for every
		// message.
		switch (pMsg.what) {
		case 15:
			mLoading.setVisibility(View.GONE);
			mNoLove.setVisibility(View.GONE);
			try {
				// If setInitData throws, the exception is printed and the list view is still
				// notified and made visible.
				mAdapter.setInitData(mReslut);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mAdapter.notifyDataSetChanged();
			mListView.setVisibility(View.VISIBLE);
			break;
		case 16:
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mNoLove.setVisibility(View.VISIBLE);
			break;
		case 18:
			// Sent by onError; status 0 makes getView fall back to GeneralUtil's state text for
			// the button.
			App mApp = (App) pMsg.obj;
			if (mApp != null) {
				mApp.setDownloadedStatus(0);
				mAdapter.notifyDataSetChanged();
			}
			break;
		case 19:
			App mApp2 = (App) pMsg.obj;
			if (mApp2 != null) {
				// arg1 comes from onStateChange. States 2 and 3 are copied into the status. State
				// 1 removes the favourite if the provider reports it present, calls
				// NetworkManager.LoveBack, switches to ManagerFragment and reloads the list.
				switch (pMsg.arg1) {
				case 2:
					mApp2.setDownloadedStatus(2);
					mAdapter.notifyDataSetChanged();
					break;
				case 3:
					mApp2.setDownloadedStatus(3);
					mAdapter.notifyDataSetChanged();
					break;
				case 1:
					if(mProvider.isIncludeApp(mApp2.getPid()) == 1){
						mProvider.deleteLoveApp(mApp2.getPid());
					}
					// Exceptions from LoveBack are printed, and the fragment switch and reload
					// still happen.
					try {
						NetworkManager.LoveBack(mContext, mApp2.getPid());
					} catch (ClientProtocolException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					BrivenoMainActivity.TabChildManager.getInstance().startFragment(ManagerFragment.class, null);
					start();
					break;
				default:
					break;
				}
			}
			break;
		case 20:
			mAdapter.notifyDataSetChanged();
			break;
		case UPDATE_STATUS:
			mAdapter.notifyDataSetChanged();
			break;
		case 17:
			// For arg1 2, obj is a HashMap whose "app" key holds the App, and the detail screen
			// opens with the app URL passed as "app_slogan". For arg1 3, obj is the App itself and
			// its download is queued and started.
			switch (pMsg.arg1) {
			case 2:
				App vApp = (App) ((HashMap<?,?>) pMsg.obj).get("app");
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
				App app = (App) pMsg.obj;
				if (app != null) {
					mDmger.addTask(app);
					IDownloadListener l1 = new DownloadListener(app);
					// The map keeps one listener per pid, and onDestroy unregisters only what is
					// in the map. A second start for the same pid replaces the entry kept for
					// cleanup, and the listener it replaces is unregistered.
					IDownloadListener vOld = mDownloadData.put(app.getPid(), l1);
					if (vOld != null) {
						mDmger.unRegisterNotify(app.getPid(), vOld);
					}
					mDmger.registerNotify(app.getPid(), l1);
					// If play returns false the status stays as it was, for example 0 or 2.
					if (mDmger.play(app.getPid())) {
						// start success
						app.setDownloadedStatus(1);
					}
				}
				break;
			default:
				break;
			}
			// Runs for every arg1. The empty message 17 from onClick has arg1 0, so it only
			// reaches this refresh.
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onResume() {
		// Restores the flag that onStop cleared, then reloads the list. The broadcast reaches this
		// section's own receiver, which recomputes the statuses.
		mGlobalDownloadState = 16;
		mPhotoLoader.resume();
		start();
		mContext.sendBroadcast(new Intent("onRestart"));
	}

	@Override
	public void onDestroy() {
		mPhotoLoader.stop();
		// Each listener kept in the map is unregistered before the map is cleared, and then the
		// receiver from the constructor is released.
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while (vIterator.hasNext()) {
			String mAppId = vIterator.next();
			IDownloadListener l1 = mDownloadData.get(mAppId);
			mDmger.unRegisterNotify(mAppId, l1);
		}
		mDownloadData.clear();
		mContext.unregisterReceiver(mDownloadStatusReceiver);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//会自动根据要显示的View的个数进行调用
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses during a fling and resumes on idle or touch scrolling.
		if (scrollState ==  SCROLL_STATE_FLING) {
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
		}
		return picBitmap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			App value) {
		// A row's child views are looked up once and cached in its tag; when the row is reused,
		// only the per-app values below are bound again.
		ManagerMyLoveItem vItem = (ManagerMyLoveItem)convertView.getTag();
		if(vItem == null){
			vItem = new ManagerMyLoveItem();
			vItem.mVersion = (TextView)convertView.findViewById(R.id.id_app_version);
			vItem.mItemBarBg = (LinearLayout)convertView.findViewById(R.id.id_manager_item_bar_ll);
			vItem.mDownload = (Button)convertView.findViewById(R.id.id_manager_download);
			vItem.mSize = (TextView)convertView.findViewById(R.id.id_app_size);
			vItem.mIcon = (ImageView)convertView.findViewById(R.id.id_app_image);
			vItem.mName = (TextView)convertView.findViewById(R.id.id_app_name);
			vItem.mDelet = (Button)convertView.findViewById(R.id.id_delet_btn);
			vItem.mDownload.setOnClickListener(this);
			vItem.mDelet.setOnClickListener(this);
			vItem.mDetail = (Button)convertView.findViewById(R.id.id_detail_btn);
			vItem.mDetail.setOnClickListener(this);
			convertView.setTag(vItem);
		}
		// The buttons carry the App as their tag so onClick can tell which row was pressed. The
		// action bar is hidden on every bind, so a bar opened by long-press does not stay open
		// when the row is recycled for another app.
		vItem.mDelet.setTag(value);
		vItem.mName.setText(value.getName());
		//设置大小
		vItem.mSize.setText(""+formateFileSize(value.getSize()));
		//设置视图隐藏
		vItem.mItemBarBg.setVisibility(View.GONE);
		//设置版本号
		String vVersion = mContext.getString(R.string.str_version);
		// str_version is a format string; the app's version fills its placeholder.
		vVersion = String.format(vVersion, value.getAppVersion());
		vItem.mVersion.setText(vVersion);
		//设置下载按钮
		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		vItem.mDownload.setOnClickListener(this);
		vItem.mDownload.setTag(value);
		vItem.mDetail.setTag(value);
		// Statuses 4, 1, 2 and 5 override the button text with install, pause, continue and open;
		// any other status, such as 0 or 3, keeps GeneralUtil's text.
		if (value.getDownloadedStatus() == 4) {
			vItem.mDownload.setText(R.string.manage_soft_install);
		} else if(value.getDownloadedStatus() == 1){
			vItem.mDownload.setText(R.string.pause);
		} else if(value.getDownloadedStatus() == 2){
			vItem.mDownload.setText(R.string.continues);
		} else if(value.getDownloadedStatus() == 5){
			vItem.mDownload.setText(R.string.manage_soft_open);
		}
		vItem.mDownload.setVisibility(View.VISIBLE);
		// The icon URL is the logo path prefixed with a fixed host.
		mPhotoLoader.loadPhoto(vItem.mIcon, "http://app.store.example//" + value.getLogoUrl());
		return convertView;
	}
	
	private String formateFileSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	@Override
	public void onClick(View v) {
		//点击加载更多按钮后进行的操作
		if (v == mFootFresh) {
			mAdapter.addData(nextPage(mAdapter.getStartValue(),mAdapter.getPageSize()));
		}
		App vApp = (App)v.getTag();
		if(vApp != null){
			switch (v.getId()) {
			case R.id.id_manager_download:
				// Status 0 or 2 starts ReqDownloadUrl with a message of code 17 carrying the App.
				// Status 1 pauses, 4 installs from the path the provider stores, and 5 opens the
				// app. After any of these, UpdateAppStatus recomputes the status.
				if(vApp.getDownloadedStatus() == 0 || vApp.getDownloadedStatus() == 2){
					Message vMsg = new Message();
					vMsg.what = 17;
					vMsg.obj = vApp;
					new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, "").start();
					mHandler.sendEmptyMessage(17);
				}else if(vApp.getDownloadedStatus() == 1){
					// The status is set to 2 before pausing, so the next bind shows "continue".
					vApp.setDownloadedStatus(2);
					mDmger.pause(vApp.getPid());
				}else if(vApp.getDownloadedStatus() == 4){
					String path = AppContentProvider.getInstance(mContext).getInstallingAppLocalPath(vApp.getPid());
					String vPrice = vApp.getPrice();
					GeneralUtil.installApk(mContext, path, vPrice);
				}else if(vApp.getDownloadedStatus() == 5){
					FileManager.openApp(vApp.getPackgeName(), mContext);
				}
				GeneralUtil.UpdateAppStatus(mContext, vApp);
				break;
			case R.id.id_delet_btn:
				// Deleting reloads the whole list through start, which posts 16 if the provider
				// then returns null.
				mProvider.deleteLoveApp(vApp.getPid());
				start();
				break;
			case R.id.id_detail_btn:
				Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
				vIntent.putExtra("app_pid", vApp.getPid());
				vIntent.putExtra("app_packagename", vApp.getPackgeName());
				vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(vIntent);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Recomputes each app's status in place and then asks the handler to redraw; a null list
	 * leaves everything unchanged and posts nothing.
	 */
	private void updateAppState(List<App> pList) {
		 if (pList != null) {
			 for (int i = 0; i < pList.size(); i++) {
				 GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
			 }
			 mHandler.sendEmptyMessage(UPDATE_STATUS);
		 }
	}

	@Override
	public List<App> nextPage(int start, int size) {
		return null;
	}

	@Override
	public View getFootFreshView(int position, View convertView, ViewGroup parent) {
		//加载更多的一些初始化操作
		mFootFresh = (TextView)convertView.findViewById(R.id.fresh);
		// Stored in mFootFresh so that onClick can tell a footer tap from a row button.
		mFootFresh.setOnClickListener(this);
		return convertView;
	}

	class ManagerMyLoveItem{
		public TextView mName, mSize, mVersion;
		public ImageView mIcon;
		public LinearLayout mItemBarBg;
		public Button mDownload, mDelet, mDetail;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		//当执行长点击的时候实现父视图的显示
		if(view.getTag() instanceof ManagerMyLoveItem){
			ManagerMyLoveItem vItemView = (ManagerMyLoveItem)view.getTag();
			int vVisible = vItemView.mItemBarBg.getVisibility();
			if(vVisible == View.GONE){
				vItemView.mItemBarBg.setVisibility(View.VISIBLE);
			} else {
				vItemView.mItemBarBg.setVisibility(View.GONE);
			}
		}
		return true;
	}
	
	class DownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAppState(mAdapter.getList());
		}
	}
	
	/**
	 * Turns download-manager callbacks into handler messages that carry its App as obj: onError
	 * sends 18, onStateChange sends 19 with the state in arg1, and onFinish sets status 4 and
	 * sends 20. onProgress leaves what at 0, which falls into doMessage's default case.
	 */
	class DownloadListener implements IDownloadListener {
		private App mApp;
		
		public DownloadListener(App app) {
			mApp = app;
		}
		
		@Override
		public void onFinish() {
			if (mApp != null) {
				// Status 4 makes getView show the install label and makes onClick install the APK.
				mApp.setDownloadedStatus(4);
			}
			Message vMsg = new Message();
			vMsg.what = 20;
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
			vMsg.what = 19;
			vMsg.arg1 = pState;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}

		@Override
		public void onError(int pErrorMsg) {
			Message vMsg = new Message();
			vMsg.arg1 = pErrorMsg;
			vMsg.what = 18;
			vMsg.obj = mApp;
			mHandler.sendMessage(vMsg);
		}
		
		@Override
		public int getNotifyFlags() {
			return mGlobalDownloadState;
		}
		
	}
}
