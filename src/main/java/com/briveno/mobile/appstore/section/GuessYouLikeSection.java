/*
 * Shows a paged list of recommended apps and drives each app's download from the button on its
 * row. Pages are fetched through getRequestData, which also posts either the error page or the
 * content view; the adapter calls back into nextPage, getView and getFootFreshView through its
 * page-adapter interface. Every UI change arrives as a Message on the handler given to initial and
 * is handled in doMessage, including download-URL results from ReqDownloadUrl and download-manager
 * callbacks relayed by DownloadListener. For that reason initial must run before start or any
 * click. The constructor registers a broadcast receiver that re-reads app statuses, and onDestroy
 * unregisters it along with every download listener kept in mDownloadData.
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
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Serves as its own adapter callback, icon downloader, scroll listener, item click listener and
 * click listener, and that click listener handles both the retry button and the list footer.
 */
public class GuessYouLikeSection implements ISection, PhotoLoader.IDownloadBitmap, IFLYAPageAdapter.IIIFLYAPageAdapter<App>, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /***网络状况*/
    private static final int NET_ERROR_PAGE_VISIBLE = 7;
    /**
     * Each what-code here is posted to mHandler and dispatched by doMessage.
     */
    private static final int NET_ERROR_PAGE_GONE = 8;
    private static final int MSG_REQ_DOWNLOAD_URL = 42;
    private static final int MSG_DOWNLOAD_ERROR = 43;
    private static final int MSG_DOWNLOAD_CHANGE_STATE = 44;
    private static final int MSG_DOWNLOAD_DONE = 45;
    private static final int MSG_UPDATE_STATUS = 46;
    /**
     * 刷新数据
     */
    private static final int REFRESH_NEW_LIST_DATA = 102;
    
    /**
     * Supplied by initial and null until then, so start, clicks and the download callbacks all
     * assume initial has already run.
     */
    private Handler mHandler;
    /**
     * Set by the retry button when rows already exist, so start refetches mCurrPage instead of
     * only redrawing; it is cleared once a later page is appended.
     */
    private boolean mIsNext = false;

    private BrivenoMainActivity mContext;
    private View mLoading;
    private TextView mFootFresh;
    private View mView;
    /**
     * Updated by nextPage. In start, page 1 resets the adapter and any later page is appended.
     */
    private int mCurrPage = 1;
    /**
     * Handed to the adapter as its page size, while getRequestData sends the literal "5", so the
     * two must change together.
     */
    private final int PAGE_SIZE = 5;    
    private IFLYAPageAdapter<App> mAdapter = null;
    
    private int mNetWorkRetryId;
    private Button mRefresh;
    /**
     * Holds -1 until a successful response arrives, so before that nextPage returns null for every
     * positive start.
     */
    private int mTotalPage = -1;
    private ListView mGuessYouLikeListView;

    private PhotoLoader mPhotoLoader;
    
    /**
     * Keyed by app pid, so a repeated download replaces and unregisters the earlier listener, and
     * onDestroy can unregister them all.
     */
    private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
    private DownloadManager mDmger;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    /**
     * Returned as the listeners' notify flags; onResume sets it to 13 and onDestroy sets it to 0.
     */
    private int mGlobalDownloadState = 13;
    /**
     * Keyed by pid, this holds the last clicked download view, which doMessage relabels when the
     * download state changes.
     */
    private Map<String, Object> mButtons = new HashMap<String, Object>();
    private View mNetErrorView;
    private View mContentView;

    /**
     * Triggered by the package added/removed actions and by the onRestart broadcast that onResume
     * sends, and re-reads the status of every app the adapter lists.
     */
    class DownloadStatusReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			updateAppState(mAdapter.getList());
		}
    	
    }
    
	static class ViewHolder {
		public ImageView mLogo;
		public TextView mName;
		public TextView mSize;
		public TextView mDownload;
	}
	
	/**
	 * The app's status picks the action: 0 or 2 requests a download URL, 1 pauses, 4 installs from
	 * the stored path, 5 launches the package, and any other value does nothing.
	 */
	class DownloadClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			App vApp = (App)v.getTag();
			if(vApp != null){
           	 if(vApp.getDownloadedStatus() == 0 || vApp.getDownloadedStatus() == 2){
           		 Message vMsg = new Message();
       			 vMsg.what = MSG_REQ_DOWNLOAD_URL;
       			 vMsg.obj = vApp;
       			 // The request runs on its own thread and is handed vMsg and mHandler; doMessage
       			 // reads the outcome from arg1 of MSG_REQ_DOWNLOAD_URL messages.
       			 Thread  vRun = new ReqDownloadUrl(mContext, vApp, mHandler,vMsg,"");
       			 if(vRun.getState() != Thread.State.TERMINATED)
       				vRun.start();
       			 mButtons.put(vApp.getPid(), v);
           	 }else if(vApp.getDownloadedStatus() == 1){
           		 // The status is set to 2 before the manager is asked to pause, so the next redraw
           		 // already shows the continue label.
           		 vApp.setDownloadedStatus(2);
           		 //企图去停止一个线程
           		 mDmger.pause(vApp.getPid());
           	 }else if(vApp.getDownloadedStatus() == 4){
       			 String path = vApp.getPath();
       	        String vPrice = vApp.getPrice();
       	        GeneralUtil.installApk(mContext, path, vPrice);
           	 }else if (vApp.getDownloadedStatus() == 5){
           		//打开应用
           		FileManager.openApp(vApp.getPackgeName(), mContext);
           	 }
			}
		}
		
	}
	
	/**
	 * Relays download-manager callbacks to mHandler as messages so the list is redrawn in
	 * doMessage; only onFinish also updates the app directly before posting.
	 */
	class DownloadListener implements IDownloadListener {

		private App mApp;

		public DownloadListener(App pApp) {

			this.mApp = pApp;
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

		/**
		 * Progress is not shown; a row displays only status text.
		 */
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
			return mGlobalDownloadState;
		}

	}

    /**
     * The cast ties this section to BrivenoMainActivity: any other FragmentActivity throws
     * ClassCastException here.
     */
    public GuessYouLikeSection(FragmentActivity pContext,View pView){
    	
        mContext = (BrivenoMainActivity)pContext;
        mView = pView;
        
        mDmger = DownloadManager.getIntance();
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        IntentFilter inFilter = new IntentFilter();
        inFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        inFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        inFilter.addAction("onRestart");
        // Because onDestroy unregisters this receiver, each construction must be paired with
        // exactly one onDestroy.
        mContext.registerReceiver(mDownloadStatusReceiver, inFilter);
    	// Passes three layouts: the row item, a loading row, and a network-exception footer that
    	// is bound through getFootFreshView.
    	mAdapter = new IFLYAPageAdapter<App>(mContext,this,PAGE_SIZE, R.layout.game_soft_list_item, R.layout.briveno_loading, R.layout.layout_list_foot_for_net_exception_view);
    }

	@Override
	public void initial(Handler pHandler) {
		
		this.mHandler = pHandler;
		mLoading = mView.findViewById(R.id.id_loading);
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
		mGuessYouLikeListView = (ListView)mView.findViewById(R.id.guess_like_view);
		mGuessYouLikeListView.setAdapter(mAdapter);
		mGuessYouLikeListView.setOnItemClickListener(this);
		mGuessYouLikeListView.setOnScrollListener(this);
		mNetErrorView=mView.findViewById(R.id.net_error_part);
		mContentView=mView.findViewById(R.id.content_part);
		mRefresh = (Button) mView.findViewById(R.id.id_net_not_well_fresh);
		mRefresh.setOnClickListener(this);
	}
	
	@Override
	public void start() {

		// If rows are already loaded and no retry is pending, only a redraw is posted; otherwise
		// mCurrPage is fetched on a new thread.
		if(mAdapter.getCount()>0 && !mIsNext){
			mHandler.sendEmptyMessage(REFRESH_NEW_LIST_DATA);
		}else{
			new Thread(){
				@Override
				public void run() {
					// This blocking network call is why it runs off the main thread; it posts the
					// error or content message itself, and it returns null on failure.
					List<App> vTmp = getRequestData("", "", mCurrPage);
					if(vTmp != null){
						try{
							// Page 1 resets the start position and data and then posts a redraw,
							// while later pages are appended without posting
							// REFRESH_NEW_LIST_DATA.
							if(mCurrPage == 1){
								mAdapter.setStartPosition(1);
								mAdapter.setInitData(vTmp);
								mHandler.sendEmptyMessage(REFRESH_NEW_LIST_DATA);
							}else{
								mAdapter.addData(vTmp);							
								mIsNext = false;
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			}.start();		
		}
	}

	/**
	 * Returns true only for REFRESH_NEW_LIST_DATA; every other case returns false, even when it is
	 * handled.
	 */
	@Override
	public boolean doMessage(Message pMsg) {

	    boolean vResult = false;
        switch(pMsg.what){
            case REFRESH_NEW_LIST_DATA:	
            	mLoading.setVisibility(View.GONE);
            	mGuessYouLikeListView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
				vResult = true;
                break;
            
            case NET_ERROR_PAGE_VISIBLE:
            	// Once the adapter's start value is above 1, the content stays visible and the
            	// footer carries the error; only a first-page failure swaps in the full error
            	// view.
            	if(mAdapter.getStartValue() > 1){
            		mNetErrorView.setVisibility(View.GONE);
            		mContentView.setVisibility(View.VISIBLE);
            	}else{
            		mLoading.setVisibility(View.GONE);
                	mNetErrorView.setVisibility(View.VISIBLE);
                	mContentView.setVisibility(View.GONE);
            	}
            	break;
            
            case NET_ERROR_PAGE_GONE:
            	mLoading.setVisibility(View.GONE);
            	mNetErrorView.setVisibility(View.GONE);
            	mContentView.setVisibility(View.VISIBLE);
            	break;
            		
            case MSG_DOWNLOAD_CHANGE_STATE:{
            	App vApp = (App)pMsg.obj;
            	if(vApp != null){
            		// arg1 is the state passed to onStateChange. States 1, 2 and 3 are copied into
            		// the app's status, with 1 disabling the app and 2 and 3 enabling it, and any
            		// other state is ignored.
            		switch(pMsg.arg1){
            		case 1:
            			vApp.setIsEnable(false);
            			vApp.setDownloadedStatus(1);
            			((TextView)mButtons.get(vApp.getPid())).setText(R.string.continues);
            			
            			mAdapter.notifyDataSetChanged();
            			break;
            			
            		case 2:
            			vApp.setIsEnable(true);
            			vApp.setDownloadedStatus(2);
            			((TextView)mButtons.get(vApp.getPid())).setText(R.string.pause);
            			mAdapter.notifyDataSetChanged();
            			break;
            			
            		case 3:
            			vApp.setIsEnable(true);
            			vApp.setDownloadedStatus(3);
            			
            			mAdapter.notifyDataSetChanged();
            			break;
            		}
            		
            	}
            	
            }
            break;
            
            case MSG_DOWNLOAD_DONE:

            	mAdapter.notifyDataSetChanged();
            	break;
            	
            // Resets the app to status 0, so the next click on its button requests a new download
            // URL.
            case MSG_DOWNLOAD_ERROR:{
            	App vApp = (App)pMsg.obj;
            	if(vApp != null){
            		vApp.setIsEnable(true);
            		vApp.setDownloadedStatus(0);
            		
            		mAdapter.notifyDataSetChanged();
            	}
            	
            }
            break;
            
            case MSG_UPDATE_STATUS:
            	
            	mAdapter.notifyDataSetChanged();
            break;
            
            case MSG_REQ_DOWNLOAD_URL:{
            	 // For outcome 3, obj is the App; for outcome 2, obj is a map holding the app
            	 // under "app".
            	 switch(pMsg.arg1){
            	 // download url obtained: start the download
            	 case 3:
            		 App vApp = (App)pMsg.obj;
                    if(vApp != null){
                        mDmger.addTask(vApp);
                        
                        IDownloadListener vDL = new DownloadListener(vApp);
                        // put returns the listener previously stored for this pid, and that
                        // listener is unregistered so repeated clicks do not stack listeners.
                        IDownloadListener vOld = mDownloadData.put(vApp.getPid(), vDL);
                        if (vOld != null) {
                            mDmger.unRegisterNotify(vApp.getPid(), vOld);
                        }
                        mDmger.registerNotify(vApp.getPid(), vDL);
                        // Status becomes 1 only when play reports that the task started.
                        if(mDmger.play(vApp.getPid())){
                            vApp.setDownloadedStatus(1);
                        }
                    }
            		 break;
            	 // a newer version exists: open the detail page
            	 case 2:
            		 HashMap<String,App> vLoadObj = (HashMap<String,App>)pMsg.obj;
            		 App vApp1 = (App)vLoadObj.get("app");
            		 if(vApp1 != null){
                    	  Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                          vIntent.putExtra("IMAGE_URL", vApp1.getLogoUrl());
                          vIntent.putExtra("app_pid", vApp1.getPid());
                          vIntent.putExtra("app_name", vApp1.getName());
                          vIntent.putExtra("app_slogan", vApp1.getAppUrl());
                          vIntent.putExtra("app_state", "");
                          vIntent.putExtra("app_bytes", "");
                          vIntent.putExtra("app_packagename",vApp1.getPackgeName());
                          vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          mContext.startActivity(vIntent);
                      }
	            }
            }
            	// Runs for every MSG_REQ_DOWNLOAD_URL outcome, including arg1 values that neither
            	// case handles.
            	mAdapter.notifyDataSetChanged();
            break;
            
            default:
            	break;
        }
        
        return vResult;
    
	}

	@Override
	public void onResume() {
		mPhotoLoader.resume();
		mGlobalDownloadState = 13;
		// This broadcast reaches DownloadStatusReceiver, so each resume re-syncs every listed
		// app's status.
		mContext.sendBroadcast(new Intent("onRestart"));
	}

	@Override
	public void onDestroy() {
				
		// Listeners still held by the manager now report 0 as their notify flags.
		mGlobalDownloadState = 0;
		
		mPhotoLoader.stop();
		
		for(String vKey : mDownloadData.keySet()){
    		IDownloadListener mListener = mDownloadData.get(vKey);
    		
    		mDmger.unRegisterNotify(vKey, mListener);
    	}
		
		mDownloadData.clear();
		// Context.unregisterReceiver throws IllegalArgumentException if the receiver is not
		// registered, so this must run once per construction.
		mContext.unregisterReceiver(mDownloadStatusReceiver);
	}

	/**
	 * Blocks the calling thread. The category strings pass through unchanged and the page size
	 * goes out as "5"; the method returns null on any failure.
	 */
	public List<App> getRequestData(String pLoadCat1,String pLoadCat2, int pCurPage){
        List<App> vResult = null;
        HashMap<String,Object> vTmp = null;
        try{
            vTmp = NetworkManager.getYourLike(mContext,pLoadCat1, pLoadCat2,"5",pCurPage+"");
        }catch(ClientProtocolException ex){
        	ex.printStackTrace();
        }
        catch(IOException ex2){
            vResult = null;
            // retry once without the CMWAP proxy
            if (NetworkManager.getCMWAP() != null){
                NetworkManager.setCMWAP(null);
                return getRequestData(pLoadCat1, pLoadCat2, pCurPage);
            }
        }catch(JSONException ex3){
        	ex3.printStackTrace();
            vResult = null;
        }
        
        // A null map or a false reqsuccess both count as failure, which enables the footer error
        // and posts NET_ERROR_PAGE_VISIBLE.
        if(vTmp != null && (Boolean)vTmp.get("reqsuccess")){
        	mAdapter.setShowFootView(false);
        	mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
            vResult = (ArrayList<App>)vTmp.get("app_list");
            // Each success overwrites the total, which bounds later nextPage calls.
            int vT = (Integer)vTmp.get("total_page");
            mTotalPage = vT;
        } 
        else{
        	mAdapter.setShowFootView(true);
        	mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
        }
        
        return vResult;
	}

	@Override
	public Bitmap download(String pUrl)throws OutOfMemoryError{
		
		Bitmap picBitmap = null;
		try{
			picBitmap = NetworkManager.getPicBitmap(pUrl);
		}catch (IOException e){
			e.printStackTrace();
		}
		
		return picBitmap;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mAdapter != null){
			App vAppInfo = (App) mAdapter.getItem(position);
	        if(vAppInfo != null){
	            Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
	            vIntent.putExtra("app_pid", vAppInfo.getPid());
	            vIntent.putExtra("app_packagename",vAppInfo.getPackgeName());
	            vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mContext.startActivity(vIntent);
	        }
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Icon loading pauses only during a fling and resumes on idle or touch scroll.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}

	}

	@Override
	public List<App> nextPage(int start, int size) {
		
			mCurrPage = start;
		
		if(mTotalPage < start){
			return null;
		}else{
			return getRequestData("", "", start);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,App pApp) {
		
		// Assumes the adapter passes an inflated row; the holder stored in its tag caches the four
		// child lookups across recycling.
		ViewHolder viewHolder = (ViewHolder)convertView.getTag();
		if(viewHolder == null){
			viewHolder = new ViewHolder ();
			viewHolder.mLogo = (ImageView)convertView.findViewById(R.id.iv_logo);
			viewHolder.mName  = (TextView)convertView.findViewById(R.id.id_name);
			viewHolder.mSize = (TextView)convertView.findViewById(R.id.id_size);
			viewHolder.mDownload = (TextView)convertView.findViewById(R.id.download);
			convertView.setTag(viewHolder);
		}
		viewHolder.mName.setText(pApp.getName());
		String vSize = mContext.getString(R.string.str_size);
        vSize = String.format(vSize, formateFileSize(pApp.getSize()));
        viewHolder.mSize.setText(vSize);
        viewHolder.mSize.setVisibility(View.VISIBLE);
        // This text is overwritten just below by the status-based label, so the status switch
        // alone decides what shows.
        viewHolder.mDownload.setText(GeneralUtil.getAppStateDesc(mContext, pApp));
        // A fresh listener is attached on each bind, and the tag set next points the recycled view
        // at the app it now shows, which DownloadClickListener reads.
        viewHolder.mDownload.setOnClickListener(new DownloadClickListener());
        viewHolder.mDownload.setTag(pApp);
        // Status 4 shows install, 1 pause, 2 continue, and 5 open; every other status shows the
        // default label.
        if (pApp.getDownloadedStatus() == 4) {
        	viewHolder.mDownload.setText(R.string.manage_soft_install);
        } else if (pApp.getDownloadedStatus() == 1) {
        	viewHolder.mDownload.setText(R.string.pause);
        } else if (pApp.getDownloadedStatus() == 2) {
        	viewHolder.mDownload.setText(R.string.continues);
        } else if (pApp.getDownloadedStatus() == 5) {
        	viewHolder.mDownload.setText(R.string.manage_soft_open);
        }else{
        	viewHolder.mDownload.setText(R.string.default_item_state_str);
        }
        viewHolder.mDownload.setVisibility(View.VISIBLE);
        
        // The icon URL is a fixed host prefix followed by the app's logo path.
        mPhotoLoader.loadPhoto(viewHolder.mLogo, "http://app.appstore.example//" + pApp.getLogoUrl());
        
		return convertView;
	}
	
	 private String formateFileSize(long size){
	        return Formatter.formatFileSize(mContext, size);
	 }
	 
	/**
	 * Refreshes each app's status in place and then posts MSG_UPDATE_STATUS for a single redraw; a
	 * null list posts nothing.
	 */
	private void updateAppState(List<App> pList){
		if(pList != null){
			for(int vIndex = 0; vIndex < pList.size(); vIndex++){
				GeneralUtil.UpdateAppStatus(mContext, pList.get(vIndex));
			}
			
			mHandler.sendEmptyMessage(MSG_UPDATE_STATUS);
		}
	}

	@Override
	public View getFootFreshView(int position, View convertView,ViewGroup parent) {
		// Re-bound on every call, so mFootFresh always points at the latest footer instance that
		// onClick compares against.
		mFootFresh = (TextView) convertView.findViewById(R.id.fresh);
		mFootFresh.setOnClickListener(this);
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		// Retry button: when rows are present, mIsNext makes start refetch mCurrPage instead of
		// only redrawing.
		if(v == mRefresh){
			if(mAdapter == null){
				return;
			}
			if(mAdapter.getCount() > 0){
				mIsNext = true;
			}
			start();
			
		}
		if(v == mFootFresh){
			// Footer retry runs nextPage directly inside the click, unlike start's background
			// thread, and a null result is passed to addData as it is.
			mAdapter.addData(nextPage(mAdapter.getStartValue(), mAdapter.getPageSize()));
		}

	}


}
