/*
 * Loads one app's detail record over the network and shows it: name, version, size, download
 * count, a collapsible description, an add-to-favourites button and a row of screenshots. start()
 * picks a lookup by pid or by package name, and a view intent can supply the package name. Loads
 * run on background threads. Results come back as Handler messages that the host feeds into
 * doMessage, which updates views on the handler's thread. mAppShortScreens is filled as a side
 * effect of loadDetailData and later read by loadAppSnapshotUrl. Screenshot display is handed to
 * an AppDetailSnapshotSection created in initial().
 */
package com.briveno.mobile.appstore.section;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AppDetailInstroSection implements ISection, View.OnClickListener {
	public static final String PID = "app_pid";
	public static final String PACKAGE_NAME = "app_packagename";
	public static final String POSITION = "postion";
	public static final int MSG_DATA_LOAD_DONE = 11;
	public static final int MSG_SNAPSHOT_DONE = 12;
	public static final int REFRESH_RECOMMEND_LIST_DATA = 13;
	public static final int MSG_NET_WORK_RETRY = 14;
	public static final int MSG_NOT_FOUND_APP_INFO = 15;
	public final int PAGE_SIZE = 20;


	private TextView mAppName;
	private TextView mVersion;
	private TextView mSize;
	private TextView mDownloadCount;
	private TextView mIntro;
	private TextView mLove;
	private TextView mCompanyName;
	private Handler mHandler;
	private List<App> mSnapshots;
	private List<String> mAppShortScreens;
	private String mPid;
	private String mPkgName;
	private int mPos;
	private String mStrIntro;
	private Button mLoveBtn;
	private App mApp;
	private Button mMoreIntroBtn;
	/**
	 * True while the description is cut to its first 200 characters and the more button is
	 * showing.
	 */
	private boolean mshowMore = false;
	private AppContentProvider mProvider;
	/**
	 * Guards the pid load so only one runs at a time. It is reset on failure and by the refresh
	 * button so a retry can start.
	 */
	private boolean mIsInit = false;
	private BrivenoAppDetailActivity mContext;
	private AppDetailSnapshotSection mSnapshotSection;
	private Button mRefresh;
	private View mNetErrorView;
	private View mContentView;
	private View mLoading;
	private String mFrom;
	/**
	 * Private message codes sent through the same handler as the public ones, so they must not
	 * collide with those values.
	 */
	private static final int NET_ERROR_PAGE_VISIBLE = 7;
	private static final int NET_ERROR_PAGE_GONE = 8;
	public AppDetailInstroSection(final BrivenoAppDetailActivity pContext, Bundle pBundle){
		mContext = pContext;
		mPkgName = pBundle.getString(PACKAGE_NAME);
		mPid = pBundle.getString(PID);
		mPos = pBundle.getInt(POSITION);
		mFrom = pBundle.getString("from");
		if(mFrom == null){mFrom = "";}
		mProvider = AppContentProvider.getInstance(mContext);
	}
	@Override
	public void initial(Handler pHandler){
		// The snapshot section must be initialised with the same handler before any load can post
		// MSG_SNAPSHOT_DONE.
		mSnapshotSection = new AppDetailSnapshotSection(mContext);
		mSnapshotSection.initial(pHandler);
		mHandler = pHandler;
		initialComponentUI();
		mNetErrorView = mContext.findViewById(R.id.net_error_part);
		mContentView = mContext.findViewById(R.id.content_part);
		mRefresh = (Button)mContext.findViewById(R.id.id_net_not_well_fresh);
		mRefresh.setOnClickListener(this);
	}
	private void bindDataToView(App pApp){
		mAppName.setText(pApp.getName());
		String vVersion = mContext.getString(R.string.str_version);
		vVersion = String.format(vVersion, pApp.getAppVersion());
		mVersion.setText(vVersion);

		String vSize = mContext.getString(R.string.str_size);
		vSize = String.format(vSize, formateFileSize(pApp.getSize()));
		mSize.setText(vSize);

		String vDownloadCount = mContext.getString(R.string.str_detail_download_count);
		vDownloadCount = String.format(vDownloadCount, pApp.getDownloadTimes());
		mDownloadCount.setText(vDownloadCount);

		mStrIntro = pApp.getLongDesc();
		// Descriptions shorter than 200 characters are shown whole. Longer ones are cut, so a
		// 250-character text shows characters 0–199 and reveals the more button.
		if(mStrIntro.length() < 200){
		    mIntro.setText(mStrIntro);
		    mIntro.setClickable(false);
		} else {
		    mIntro.setText("" + mStrIntro.substring(0, 200));
		    mshowMore = true;
		    mMoreIntroBtn.setVisibility(View.VISIBLE);
		}
		
		// The button shows the disabled "added" state if the provider returns 1 for this pid, or
		// if mApp's download status is 1, 2, 4 or 5. The status comes from mApp, not from the pApp
		// argument.
		int vLoving = mProvider.isIncludeApp(mPid);
		if (vLoving == 1 || mApp.getDownloadedStatus() == 4
				|| mApp.getDownloadedStatus() == 5
				|| mApp.getDownloadedStatus() == 2
				|| mApp.getDownloadedStatus() == 1) {
            mLoveBtn.setBackgroundResource(R.drawable.btn_download_active);
            mLoveBtn.setText(mContext.getResources().getString(R.string.str_have_add_like));
            mLoveBtn.setEnabled(false);
		} else {
            mLoveBtn.setEnabled(true);
            mLoveBtn.setBackgroundResource(R.drawable.btn_download_selector);
            mLoveBtn.setText(mContext.getResources().getString(R.string.str_add_like));
		}
	}

	private void initialComponentUI(){
		mAppName = (TextView)mContext.findViewById(R.id.id_app_name);
		mVersion = (TextView)mContext.findViewById(R.id.id_detail_version);
		mSize = (TextView)mContext.findViewById(R.id.id_detail_size);
		mDownloadCount = (TextView)mContext.findViewById(R.id.id_download_total);
		mIntro = (TextView)mContext.findViewById(R.id.id_detail_intro);
		mIntro.setClickable(true);
		mIntro.setOnClickListener(mMoreIntroClick);
		mMoreIntroBtn = (Button)mContext.findViewById(R.id.id_more_intro_btn);
		mMoreIntroBtn.setClickable(false);
		mLoveBtn = (Button)mContext.findViewById(R.id.id_detail_love_btn);
		mLoveBtn.setOnClickListener(mLoveClick);
		mLoveBtn.setEnabled(false);
		mLoading = mContext.findViewById(R.id.id_soft_child_loading);
	}
	@Override
	public void start(){
		// Runs first so that a view intent can overwrite mPkgName before the branch below is
		// chosen. A pid from the bundle still takes priority.
		checkSource();
		// 判断pid,pakage name,pos;根据不同值调用不同方法
		if (mPid != null){
			getRemoteDetailInfo(mPid, "" + mPos);
		}else if (mPkgName != null){
			getRemoteDetailInfo(mPkgName);
		}

	}
	
	private void checkSource(){
	    Intent intent = mContext.getIntent();
	    // Reads the single character at index 9 of the URI string. For "d", the package comes from
	    // the "id" query parameter. For "s", it comes from the "q" parameter after dropping its
	    // first six characters. Any exception, such as a null URI, a string too short or a missing
	    // parameter, sends the user to the main activity and closes this one.
	    if(Intent.ACTION_VIEW.equals(intent.getAction())){  
	        Uri uri = intent.getData();
	        try {
	            String fristLetter = uri.toString().substring(9,10);
	            if(fristLetter.equals("d")){
	                mPkgName = uri.getQueryParameter("id"); 
	            } else if(fristLetter.equals("s")){
	                mPkgName = uri.getQueryParameter("q").substring(6);
	            }
	        } catch (Exception e) {
	            Intent mainIntent = new Intent();
	            mainIntent.setClass(mContext, BrivenoMainActivity.class);
	            mContext.startActivity(mainIntent);
	            mContext.finish();
	        }
	    }
	}

	public void getRemoteDetailInfo(final String pPid, final String pPos) {
		if (!mIsInit) {
			mIsInit = true;
			// Network work runs off the UI thread, and results reach the views only through
			// handler messages.
			new Thread() {
				public void run() {
					mApp = loadDetailData(pPid, pPos);
					if (mApp != null) {
						GeneralUtil.UpdateAppStatus(mContext, mApp);
						Message vMsg = new Message();
						vMsg.obj = mApp;
						vMsg.what = MSG_DATA_LOAD_DONE;
						mHandler.sendMessage(vMsg);

						// This must run after loadDetailData, which fills mAppShortScreens.
						// loadAppSnapshotUrl returns a list, possibly empty, so the check passes
						// whenever the app loaded.
						mSnapshots = loadAppSnapshotUrl(pPid);
						if (mSnapshots != null) {
							Message vMsg1 = new Message();
							vMsg1.what = MSG_SNAPSHOT_DONE;
							mHandler.sendMessage(vMsg1);
						}
						mContext.initAPP(mApp);
						mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
					} else {
						mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
						// Clearing the flag lets the refresh button start a new load.
						mIsInit=false;
					}
				}
			}.start();
		}
	}
	/**
	 * Package-name lookup. The fetched App is used only for its pid. The posted runnable sets mPid
	 * and calls start() again on the handler's thread. That call takes the pid branch, so the
	 * details are loaded a second time, this time with mPos. There is no mIsInit guard on this
	 * path.
	 */
	public void getRemoteDetailInfo(final String pPkgName) {
		new Thread() {
			public void run() {
				mApp = loadDetailData(pPkgName);
				// 根据网络请求结果判断
				if (mApp != null) {
					mHandler.post(new Runnable() {
						public void run() {
							mPid = mApp.getPid();
							AppDetailInstroSection.this.start();
						}
					});
				}else {
					mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
				}
			}
		}.start();
	}

	// 重新进行网络连接 传递包名packagename
	private App loadDetailData(String packageName) {
		// Returns null if the request throws, if no map comes back, or if the server reports appid
		// "0". In the "0" case MSG_NOT_FOUND_APP_INFO is posted first, and the caller then also
		// posts the error page.
		App vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getAppMarket(mContext, packageName);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vTmp != null) {
			String vPid = vTmp.get("appid").toString();
			if ("0".equals(vPid)) {
				mHandler.sendEmptyMessage(MSG_NOT_FOUND_APP_INFO);
			} else if (vPid != null) {
				// The details are loaded with position "0" regardless of mPos.
				vResult = loadDetailData(vPid, "0");
			}
		}
		return vResult;

	}

	// 重新进行网络连接 传递pid
	private App loadDetailData(String pPid, String pPos) {
		// Returns the App only when the response map has "reqsuccess" true. On success it also
		// stores the "app_img" list in mAppShortScreens.
		App vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			Log.d("HTTParser","AppDetailInstroSection");
			vTmp = NetworkManager.getAppDetailInfo(mContext, pPid, pPos, mFrom);
		} catch (ClientProtocolException e) {
			vResult = null;
			e.printStackTrace();
		} catch (IOException e) {
			vResult = null;
			vTmp = null;
			// After an IOException, if a CMWAP value is set, it is cleared and the request is
			// retried once through recursion. Because the value is now null, a second IOException
			// in the retry ends the recursion. vTmp stays null here, so the result is whatever the
			// retry returned.
			String WAPResutl = NetworkManager.getCMWAP();
			if (null != WAPResutl) {
				//网络不稳定的情况下，cmwap设置置空
				NetworkManager.setCMWAP(null);
				vResult = loadDetailData(pPid, pPos);
			}
		} catch (JSONException e) {
			vResult = null;
			e.printStackTrace();
		}
		if (vTmp != null) {
			if ((Boolean) vTmp.get("reqsuccess")) {
				vResult = (App) vTmp.get("app_detail");	
				mAppShortScreens = (List<String>) vTmp.get("app_img");
			}
		}
		return vResult;
	}

	
	/**
	 * Wraps each screenshot path in an otherwise empty App so the snapshot adapter can read it
	 * back with getScreenshot(). If no paths were stored, the list is empty.
	 */
	private List<App> loadAppSnapshotUrl(String pPid){
		List<App> vResult = new ArrayList<App>();
		if (mAppShortScreens != null){
			for (String appShortScreen : mAppShortScreens){
				App app = new App();
				app.setScreenshot(appShortScreen);
				vResult.add(app);
			}
		}
		return vResult;
		
	}

	private String formateFileSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	@Override
	public boolean doMessage(Message pMsg){
		switch(pMsg.what){
		case MSG_DATA_LOAD_DONE:
			App vApp = (App)pMsg.obj;
			if (vApp != null){
				bindDataToView(vApp);
			}
			break;
		case MSG_SNAPSHOT_DONE:
			if (mSnapshots != null){
				mSnapshotSection.displaySnapshot(mSnapshots);
			}
			break;
		case 5:
			mLoveBtn.setEnabled(false);
			break;
		case 9:
			mLoveBtn.setEnabled(true);
			break;
		case NET_ERROR_PAGE_VISIBLE:
		    mLoading.setVisibility(View.GONE);
			mNetErrorView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			break;
		case NET_ERROR_PAGE_GONE:
	          mLoading.setVisibility(View.GONE);
			mNetErrorView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		return false;
	}
	@Override
	public void onResume(){
		mSnapshotSection.onResume();
	}
	@Override
	public void onDestroy(){
		mSnapshotSection.onDestroy();
	}
	View.OnClickListener mMoreIntroClick = new View.OnClickListener() {
	    // Toggles between the full text, which hides the more button, and the first 200
	    // characters, which shows it. The else branch shows the button even when the text is under
	    // 200 characters.
	    public void onClick(View v) {
	        if (mshowMore) {
	                mIntro.setText(mStrIntro);
	                mMoreIntroBtn.setVisibility(View.GONE);
	                mshowMore = false;
	                return;
	        } else {
	            if(mStrIntro.length() < 200){
	                mIntro.setText(mStrIntro);
	            } else{
	                mIntro.setText(""
	                        + mStrIntro.substring(0, 200));
	            }
	            mMoreIntroBtn.setVisibility(View.VISIBLE);
	            mshowMore = true;
	        }
	    }
	};

	View.OnClickListener mLoveClick = new View.OnClickListener() {
	    // Stores the favourite with a path built from the download save folder and the app's file
	    // name. It then rebinds the views so the button reflects the provider's new state and
	    // disables the button. This relies on mApp having been loaded.
	    public void onClick(View v) {
	        mLoveBtn.setBackgroundResource(R.drawable.detail_love_p);
	        if (mProvider != null) {
	            String vPath = GeneralUtil.getDownloadSaveFolder(mContext);
                    mApp.setPath(vPath + mApp.getFileName());
                    mProvider.saveLoveApp(mApp);
                    bindDataToView(mApp);
                    mLoveBtn.setEnabled(false);
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getString(
                                    R.string.have_add_like),
                            Toast.LENGTH_SHORT).show();

	        }
	    }
	};
	@Override
	public void onClick(View v) {
		// Only the network-error refresh button is handled. Resetting mIsInit lets start() begin a
		// new pid load.
		if(v == mRefresh){
			// allow a new load to start
			mIsInit=false;
			start();
		}
	}
}
