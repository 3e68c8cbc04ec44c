/*
 * Shows a paged list of apps for one first-level category and drives their downloads. The
 * constructor registers a receiver for package add/remove and "onRestart" broadcasts, and builds
 * the paging adapter and photo loader. initial() must run before start(), because start() and
 * every callback post to the Handler it stores. Background fetches, download listeners and the
 * receiver report back by posting numbered messages to that Handler, and doMessage() applies them.
 * A download tap hands ReqDownloadUrl a prepared what = 3 message; handling it registers one
 * DownloadListener per app pid, and onDestroy() unregisters those listeners and the receiver.
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.LoginActivity;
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

/**
 * 特殊游戏列表数据加载展示
 * 
 */
public class SpecialSubCategoryListSection implements ISection, IFLYAPageAdapter.IIIFLYAPageAdapter<App>, PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {
	private BrivenoMainActivity                mContext;
	private ListView                           mListView;
	private Handler                            mHandler;
	private IFLYAPageAdapter<App> mAdapter;

	/**
	 * One-based page number of the last requested page; nextPage overwrites it with the adapter's
	 * start value.
	 */
	private int                                mCurrPage;
	public final int PAGE_SIZE = 20;

	/**
	 * Stays -1 until a request succeeds, so nextPage returns null for every page before then;
	 * afterwards it holds the server's total_page.
	 */
	private int                                mTotalPage;

	private TextView                           mFootFresh;

	private PhotoLoader                        mPhotoLoader;

	/**
	 * First-level category sent with every request; setArguments must set it before start() for
	 * the list to be filtered.
	 */
	private String                             mLoadCat1	       = "";

	/**
	 * Adapter position of the row whose name is shown selected; shared by the click and long-click
	 * handlers and starting at row 0.
	 */
	private int                                index	       = 0;
	
	/** ListView隐藏 **/
	private View                               mLoading;
	
	/** 线程是否运行标记 **/
	private boolean                            mIsRun              = false;
	
	/** 是否向后加载下一页 **/
	private boolean                            mIsNext             = false;
    private int               mNetWorkRetryId;

	public SpecialSubCategoryListSection(FragmentActivity pActivity){
		mCurrPage = 1;
		mTotalPage = -1;
		// The cast makes the constructor throw ClassCastException for any other activity type.
		mContext = ((BrivenoMainActivity)pActivity);
		// 软件下载
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
		// onResume broadcasts this action itself, so app states are re-checked on every resume as
		// well as on installs and removals.
		mDownloadStatusFilter.addAction("onRestart");
		// Registered here and unregistered only in onDestroy, so each constructed instance needs
		// exactly one onDestroy.
		mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);

		mDmger = DownloadManager.getIntance();
		// The field is static, so all instances of this section share whatever map the most recent
		// constructor created; entries are keyed by app pid.
		mDownloadData = new HashMap<String, IDownloadListener>();
		// This instance is the adapter's callback for rows (getView, getFootFreshView) and for
		// further pages (nextPage); PAGE_SIZE is its page length.
		mAdapter = new IFLYAPageAdapter<App>(mContext, this, PAGE_SIZE, R.layout.game_soft_list_item,
		                                                  R.layout.briveno_loading,
		                                                  R.layout.layout_list_foot_for_net_exception_view);
		// The loader fetches images through this class's download(String) and shows the default
		// icon until then.
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
	}
	
	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
		mLoading = mContext.findViewById(R.id.id_special_child_loading);
		
		mListView = (ListView)mContext.findViewById(R.id.id_special_child_list);
		mListView.setOnItemLongClickListener(mItemLongClick);
		mListView.setOnScrollListener(SpecialSubCategoryListSection.this);
		mListView.setOnItemClickListener(SpecialSubCategoryListSection.this);
		mListView.setAdapter(mAdapter);
	}

	public void setArguments(String pCate1) {
		mLoadCat1 = pCate1;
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

		// With rows already loaded and no next-page load pending, the list is only revealed
		// through message 1, with no refetch.
		if (mAdapter.getCount() > 0 && !mIsNext) {
			mHandler.sendEmptyMessage(1);
				} else {
			// The request runs off the UI thread. Page 1 replaces the adapter data and posts
			// message 1; later pages are appended and clear mIsNext without posting a message.
			new Thread() {

				public void run() {
					List<App> vTmp = getRequestData(mLoadCat1, "", mCurrPage);
					try {
						if (null != vTmp) {
							if (1 == mCurrPage) {
										mAdapter.setStartPosition(1);
										mAdapter.setInitData(vTmp);
										mHandler.sendEmptyMessage(1);
									} else {
										mAdapter.addData(vTmp);
								mIsNext = false;
									}
							}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}.start();
				}
		mIsRun = false;
	}
	
	/**
	 * Fetches one page through NetworkManager.getAppList, passing the page size as "20" (matching
	 * PAGE_SIZE) and the page as text, so page 3 is sent as "3". Null means failure or no data; in
	 * that case the adapter footer is shown.
	 */
	public List<App> getRequestData(String pLoadCat1, String pLoadCat2, int pCurPage) {
		List<App> vResult = null;
		HashMap<String, Object> vTmp = null;

		try {
			vTmp = NetworkManager.getAppList(mContext, pLoadCat1, pLoadCat2, "yes", "20", pCurPage
					+ "", ConstantValues.SORT_TYPE[2], "");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			vResult = null;
			// 若为cmwap接入类型错误，则清除cmwap后重新请求
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}

		// Success needs both a response map and reqsuccess true; only then are app_list and
		// total_page read.
		if ((null != vTmp) && ((Boolean)vTmp.get("reqsuccess"))) {
			vResult = (ArrayList<App>)vTmp.get("app_list"); //有数据时，不显示footview
			mTotalPage = ((Integer)vTmp.get("total_page")).intValue();
			mAdapter.setShowFootView(false);
						} else {
			mAdapter.setShowFootView(true); // 无数据时显示footview
		}
		
		return vResult;
	}
	
	@Override
	public boolean doMessage(Message pMsg) {
		// Runs on the Handler's thread; codes 1 and 2 redraw the list, 3 handles the
		// download/purchase reply, and 4 applies a DownloadListener state change.
		switch (pMsg.what) {
	    	case 1: // 初次数据加载完成
	    		mLoading.setVisibility(View.GONE);
	    		mListView.setVisibility(View.VISIBLE);
	    		mAdapter.notifyDataSetChanged();
	    		break;
	        case 2: // 刷新列表控件
	        	mAdapter.notifyDataSetChanged();
	        	break;

	    	case 3: // 下载或购买回调
	    		switch (pMsg.arg1) {
        			case 2: // 付费软件 执行付费流程
			            // The reply map supplies pay_url, appId and the App, which the detail
			            // activity receives as extras.
			            HashMap<String, Object> datas = (HashMap<String, Object>)pMsg.obj;
			            Intent intent = new Intent(mContext, BrivenoAppDetailActivity.class);
			            if (datas != null) {
				            App mapp = (App)datas.get("app");
		                    intent.putExtra("pay_url", datas.get("pay_url").toString());
	        		        intent.putExtra("appId", datas.get("appId").toString());
		                    intent.putExtra("name", mapp == null ? "" : mapp.getName());
		                    intent.putExtra("price", mapp == null ? "" : mapp.getPrice());
		                    intent.putExtra("app_pid", mapp.getPid());
				            intent.putExtra("app_packagename", mapp.getPackgeName());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intent);
			            }
		                break;
			
			    case 3: // 开始下载
		    		App vApp = (App)pMsg.obj;
    		    	if (vApp != null) {
        				mDmger.addTask(vApp); //添加下载里列表
	        			DownloadListener vDL = new DownloadListener(vApp);
    		            // put returns the listener already stored for this pid; it is unregistered
    		            // so each pid keeps one listener.
    		            IDownloadListener vOld = mDownloadData.put(vApp.getPid(), vDL);
    		            if (vOld != null) {
    		            	mDmger.unRegisterNotify(vApp.getPid(), vOld);
    		            }
			            mDmger.registerNotify(vApp.getPid(), vDL);
			            // Status 1 is only set when the manager reports playback started; getView
			            // then labels the button "pause".
			            if (mDmger.play(vApp.getPid())) {
			                vApp.setDownloadedStatus(1);
			    		}
				    }
					break;
	    		}
	    		mAdapter.notifyDataSetChanged();
		    	break;
    		case 4: // 下载按钮UI刷新
			    // arg1 is the state passed to DownloadListener.onStateChange. mButtons holds the
			    // button view stored by onClick for this pid, and notifyDataSetChanged rebinds
			    // rows through getView, which sets the label from the new status.
			    App mApp = (App)pMsg.obj;
			    if (mApp != null) {
				    switch (pMsg.arg1) {
                        case 1:
                            mApp.setDownloadedStatus(1);
                            ((TextView)mButtons.get(mApp.getPid())).setText(R.string.continues);
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 2:
                            mApp.setDownloadedStatus(2);
                            ((TextView)mButtons.get(mApp.getPid())).setText(R.string.pause);
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            mApp.setDownloadedStatus(3);
                            mAdapter.notifyDataSetChanged();
                            break;
				    }
    			}
	    		break;
		}
		// Always returns false whatever the message code.
		return false;
	}
	
	@Override
	public void onResume() {
		mPhotoLoader.resume();
		mContext.sendBroadcast(new Intent("onRestart"));
	}
	
	@Override
	public void onDestroy() {
		mPhotoLoader.stop();

		// 解除所有下载监听
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while (vIterator.hasNext()) {
			String vPid = vIterator.next();
			IDownloadListener listener = mDownloadData.get(vPid);
			mDmger.unRegisterNotify(vPid, listener);
		}
		mDownloadData.clear();
		
		// 注销下载信息广播
		mContext.unregisterReceiver(mDownloadStatusReceiver);
	}
	
	public void onStop() {
		// getNotifyFlags of every DownloadListener reads this field, so the change applies to all
		// listeners already registered.
		mGlobalDownloadState = 0;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses only while flinging and resumes on touch-scroll or idle.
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
		}

		return picBitmap;
	}

	@Override
	public List<App> nextPage(int start, int size) {
		// For example, with mTotalPage 5, start 6 returns null and start 3 fetches page 3. Fetched
		// apps get their install state refreshed, which posts message 2.
		mCurrPage = start;
		List<App> vTmp = null;
		if (mTotalPage < start) {
			vTmp = null;
				}
		else {
			vTmp = getRequestData(mLoadCat1, "", start);
			updateAppState(vTmp);
			}
		return vTmp;
	}

	/**
	 * 格式化文件大小
	 * @param size
	 * @return
	 */
	private String formateFileSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, App value) {
		// The row's holder lives in its tag; the first bind of a new row view creates and stores
		// it, and later binds reuse it.
		HomeSoftSubCateItem vItem = (HomeSoftSubCateItem)convertView.getTag();
		if (vItem == null) {
			vItem = new HomeSoftSubCateItem();
			vItem.mLogo = (ImageView)convertView.findViewById(R.id.iv_logo);
			vItem.mName = (TextView)convertView.findViewById(R.id.id_name);
			vItem.mSize = (TextView)convertView.findViewById(R.id.id_size);
			vItem.mDownload = (TextView)convertView.findViewById(R.id.download);
			convertView.setTag(vItem);
		}

		vItem.mName.setText(value.getName());
		
		String vSize = mContext.getString(R.string.str_size);
		vSize = String.format(vSize, formateFileSize(value.getSize()));
		vItem.mSize.setText(vSize);
		vItem.mSize.setVisibility(View.VISIBLE);

		String vCount = mContext.getString(R.string.str_download_count);
		String vQuery = String.valueOf(value.getDownloadTimes());
		vCount = String.format(vCount, vQuery);
		SpannableString style = new SpannableString(vCount);
		//设置字体颜色
		int num = vCount.indexOf(vQuery);
		style.setSpan(new ForegroundColorSpan(Color.GREEN), num,num+vQuery.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
		
		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		vItem.mDownload.setOnClickListener(this);
		vItem.mDownload.setTag(value);
		// The status-specific labels override the text from getAppStateDesc: 4 shows install, 1
		// pause, 2 continue, 5 open, and any other status keeps that text.
		if (value.getDownloadedStatus() == 4) {
			vItem.mDownload.setText(R.string.manage_soft_install);
		} else if (value.getDownloadedStatus() == 1) {
			vItem.mDownload.setText(R.string.pause);
		} else if (value.getDownloadedStatus() == 2) {
			vItem.mDownload.setText(R.string.continues);
		} else if (value.getDownloadedStatus() == 5) {
			vItem.mDownload.setText(R.string.manage_soft_open);
		} else {
			vItem.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, value));
		}
		vItem.mDownload.setVisibility(View.VISIBLE);

		// The relative logo path is joined to a fixed host prefix before loading.
		mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.store.example//" + value.getLogoUrl());

		return convertView;
	}

	@Override
	public View getFootFreshView(int position, View convertView, ViewGroup parent) {
		// The footer's refresh view is kept so onClick can recognise a tap on it.
		mFootFresh = (TextView)convertView.findViewById(R.id.fresh);
		mFootFresh.setOnClickListener(this);
		return convertView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter != null) {
			App vAppInfo = (App)mAdapter.getItem(position);

			if (vAppInfo != null) {
				// 判断是否是第一次触发item
				if (index != position) {
					// 第一次触发item,上次是否触发item的情况显示 未触发 效果
					if (parent.getChildAt(index - parent.getFirstVisiblePosition()) != null) {
						HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem)parent.getChildAt(index - parent.getFirstVisiblePosition()).getTag();
						vItemView.mName.setSelected(false);
					}

					// 记录当前触发item位置
					index = position;

					// 触发item效果
					HomeSoftSubCateItem vItemView = (HomeSoftSubCateItem)view.getTag();
					vItemView.mName.setSelected(true);
				} else {
					HomeSoftSubCateItem tag = (HomeSoftSubCateItem)view.getTag();

				}

				// A tap on a row always opens the detail screen by pid and package name, whether
				// or not it changed the selection.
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
		if (v == mFootFresh) {
			// The footer tap requests the page at the adapter's start value; a null result from
			// nextPage is handed to addData as is.
			mAdapter.addData(nextPage(mAdapter.getStartValue(), mAdapter.getPageSize()));
		}

		App vApp = (App)v.getTag();
		if (vApp != null) {
			
			// Status 0 or 2 starts or resumes a download. A price that is non-null, not "0.00" and
			// not blank needs a logged-in user; otherwise the login screen opens and nothing is
			// downloaded.
			if ((vApp.getDownloadedStatus() == 0) || (vApp.getDownloadedStatus() == 2)) {
			    //下载处理
				if ((vApp.getPrice() != null) && (!vApp.getPrice().equals("0.00")) && (!vApp.getPrice().trim().equals(""))) {
				    //非免费
				    if (GeneralUtil.userYun == null) {
                        Toast.makeText(mContext, mContext.getString(R.string.ispaylogin), Toast.LENGTH_SHORT).show();
                        Intent vIntent = new Intent(mContext, LoginActivity.class);
                        vIntent.putExtra("enter_mode", "other_enter");
                        mContext.startActivity(vIntent);
                        return;
                    }
				}
				
				Message vMsg = new Message();
				vMsg.what = 3;
				vMsg.obj = vApp;
				Thread vRun = new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, "");
				// A freshly constructed Thread is in state NEW, so this check passes and the
				// request starts; its reply arrives as the what = 3 message.
				if (vRun.getState() != Thread.State.TERMINATED) {
					vRun.start();
				}
				// The tapped button is stored by pid so message 4 can relabel it.
				mButtons.put(vApp.getPid(), v);
    		}
		
			else if(vApp.getDownloadedStatus() == 1) { //暂停
				vApp.setDownloadedStatus(2);
				mDmger.pause(vApp.getPid());
			} else if (vApp.getDownloadedStatus() == 4) {
				String vPath = vApp.getPath();
				String vPrice = vApp.getPrice();
				GeneralUtil.installApk(mContext, vPath, vPrice);
			} else if (vApp.getDownloadedStatus() == 5) {
				FileManager.openApp(vApp.getPackgeName(), mContext);
    		}
			
			//Update Status
			GeneralUtil.UpdateAppStatus(mContext, vApp);
			
		}
	}
	
	/**
	 * View holder for a list row, stored in the row's tag.
	 */
	class HomeSoftSubCateItem {
		public ImageView mLogo;
		public TextView  mName;
		public TextView  mSize;
		public TextView  mDownload;
	}
	
	/**
	 * Registered without a Handler, so onReceive runs on the main thread and re-checks every app
	 * loaded in the adapter.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {
		// 该广播的主要作用是接收安装、卸载程序的事件
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAppState(mAdapter.getList());
		}
	}
	
	/** 更新应用状态 **/
	private void updateAppState(List<App> pList) {
		// A null list is skipped without a redraw; otherwise each app's state is refreshed and
		// message 2 redraws the list.
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				GeneralUtil.UpdateAppStatus(mContext, pList.get(i));
			}
			mHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * Bridges DownloadManager callbacks for one app onto the Handler: state changes become message
	 * 4, and finishing or failing update the App directly before posting message 2.
	 */
	class DownloadListener implements IDownloadListener {
		private App mApp;

		public DownloadListener(App pApp){
			mApp = pApp;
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
		public void onProgress(int pValue) {
		}

		@Override
		public void onFinish() {
			// Status 4 makes getView show the install label.
			mApp.setDownloadedStatus(4); //改变状态
			mApp.setIsEnable(true);
			mHandler.sendEmptyMessage(2);
		}

		@Override
		public void onError(int pErrorMsg) {
			// Status 2 makes getView show the continue label, so a failed download can be resumed.
			mApp.setDownloadedStatus(2); //改变状态
			mApp.setIsEnable(true);
			mHandler.sendEmptyMessage(2);
		}

		@Override
		public int getNotifyFlags() {
			return mGlobalDownloadState;
		}
}

    /**
     * Value returned by every DownloadListener's getNotifyFlags; onStop sets it to 0.
     */
    private int                                mGlobalDownloadState   = 16;
	/**
	 * Maps app pid to the download button last tapped for it; onClick fills it and message 4 reads
	 * it.
	 */
	private Map<String, Object>                mButtons    = new HashMap<String, Object>();
	private static Map<String, IDownloadListener>       mDownloadData;
	private DownloadManager                    mDmger;
	private DownloadStatusReceiver             mDownloadStatusReceiver;
	private IntentFilter                       mDownloadStatusFilter;
	
	/**
	 * 定义item长按监听器
	 */
	public AdapterView.OnItemLongClickListener mItemLongClick = new AdapterView.OnItemLongClickListener() {
		// A field of the listener, so it keeps the holder from an earlier call when the lookup
		// below finds no visible row.
		HomeSoftSubCateItem cateItem = null;
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        	//判断是不是第一次触发item
        	if (index != arg2) {
        		//第一次触发item,上次是否触发item的情况显示 未触发 效果
        		for (int i = 0;i < arg0.getChildCount(); i++) {
        			// Every pass of the loop repeats the same lookup of the previously selected
        			// row, deselecting it when it is visible.
        			if (arg0.getChildAt(index - arg0.getFirstVisiblePosition()) != null) {
        				cateItem = (HomeSoftSubCateItem)arg0.getChildAt(index - arg0.getFirstVisiblePosition()).getTag();
        			}
        			if (cateItem != null) {
        				cateItem.mName.setSelected(false);
        			}
        		}
        		//记录当前触发item位置
        		index = arg2;
        		//触发item效果
        		cateItem = (HomeSoftSubCateItem)arg1.getTag();
        		// The footer row carries no item.
        		if (cateItem != null) {
        			cateItem.mName.setSelected(true);
        		}
        	}
	        // Returning true consumes the long press, so no regular item click follows and no
	        // detail screen opens.
	        return true;
        }

	};
}
