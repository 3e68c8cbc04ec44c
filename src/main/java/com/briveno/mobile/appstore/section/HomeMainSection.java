/*
 * Shows the store's home page in a WebView and connects that page to native screens. The
 * constructor finds the views, sets up the WebView with a JavaScript bridge, and registers a
 * broadcast receiver. start() or that receiver loads the page at most once while mInit stays true,
 * and also fetches the activity count. MainWebViewClient records load errors and, when the page
 * finishes, sends a message to the handler given to initial(); doMessage() then shows either the
 * WebView or the error view. Page scripts call AppStoreJS, whose goView() parses a JSON string
 * into ParamsObject and posts navigation work to that same handler, so initial() has to run before
 * loading or navigation.
 */
package com.briveno.mobile.appstore.section;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoLoginActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity.TabChildManager;
import com.briveno.mobile.appstore.activity.BrivenoSearchActivity;
import com.briveno.mobile.appstore.entity.Oauth;
import com.briveno.mobile.appstore.fragment.DownloadManageFragment;
import com.briveno.mobile.appstore.fragment.HomeCategoryFragment;
import com.briveno.mobile.appstore.fragment.HomeSubFragment;
import com.briveno.mobile.appstore.fragment.RankingFragment;
import com.briveno.mobile.appstore.fragment.SoftListFragment;
import com.briveno.mobile.appstore.fragment.SpecialSubCategoryListFragment;
import com.briveno.mobile.appstore.fragment.base.PageFragment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Acts as the home section's lifecycle object, as a bitmap source for PhotoLoader, and as the
 * click listener for the top bar and the refresh button.
 */
public class HomeMainSection implements ISection, PhotoLoader.IDownloadBitmap, View.OnClickListener {
    private static final String TAG = HomeMainSection.class.getSimpleName();

    /**
     * Message codes that onPageFinished sends and doMessage handles to swap the error view and the
     * WebView.
     */
    private static final int NET_ERROR_PAGE_VISIBLE = 7;

    private static final int NET_ERROR_PAGE_GONE = 8;

    /**
     * Holds the activity count as text, filled by taskActivityCount; it is static so other code
     * can read it after the "briveno_activity_count" broadcast.
     */
    public static String mActivityNum;

    private Handler mHandler;

    private WebView mWebView;

    private View mNetErrorView;

    private Button mRefresh;

    private View mMenu;

    private View mSearch;

    private View mDown;

    private Context mContext;

    private TabChildManager mTabChildManager;

    private View mView;

    /**
     * Zero means no error was seen during the current load; each load resets it and
     * onReceivedError overwrites it.
     */
    private int mErrorCode = 0;

    /**
     * Keeps the page from loading more than once; it is set before loadUrl and cleared only by
     * onReceivedError, which allows a retry.
     */
    private boolean mInit = false;

	private OpenHomeContent mReceiver;

	private AppContentProvider mAppContentProvider;
	
	private PageFragment mPageFragment;

    /**
     * The activity is cast to BrivenoMainActivity, so passing any other activity throws
     * ClassCastException. The receiver registered here is unregistered in onDestroy.
     */
    public HomeMainSection(FragmentActivity pActivity, View pView,
						   PageFragment pageFragment) {
        Log.d(TAG, "HomeMainSection");
        mContext = (BrivenoMainActivity) pActivity;
        mTabChildManager = TabChildManager.getInstance();
        mView = pView;
        mPageFragment = pageFragment;
		mReceiver = new OpenHomeContent();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("open_home_index_html");
		mContext.registerReceiver(mReceiver, filter);
		mAppContentProvider = AppContentProvider.getInstance(mContext);
        init();
    }

    /**
     * The cache mode serves cached content before using the network, and the app cache is limited
     * to 1024*1024*8 = 8388608 bytes in the app's cache directory.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        mWebView = (WebView) mView.findViewById(R.id.webView);
        WebSettings webseting = mWebView.getSettings();
        webseting.setJavaScriptEnabled(true);
        webseting.setSupportZoom(false);
        // Page scripts reach the bridge under the global name "AppStoreJS".
        mWebView.addJavascriptInterface(new AppStoreJS(), "AppStoreJS");
        mWebView.requestFocus();
        webseting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webseting.setDomStorageEnabled(true);
        webseting.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = mContext.getCacheDir().getAbsolutePath();
        webseting.setAppCachePath(appCachePath);
        webseting.setAllowFileAccess(true);// 可以读取文件缓存(manifest生效)
        webseting.setAppCacheEnabled(true);

        mNetErrorView = mView.findViewById(R.id.net_error_part);
        mRefresh = (Button) mView.findViewById(R.id.id_net_not_well_fresh);
        mRefresh.setOnClickListener(this);
        mMenu = mView.findViewById(R.id.id_top_bar_menu);
        mSearch = mView.findViewById(R.id.id_top_bar_search);
        mDown = mView.findViewById(R.id.id_top_bar_down);

        mMenu.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mDown.setOnClickListener(this);
    }

	@SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initial(Handler pHandler) {
        Log.d(TAG, "initial");
        mHandler = pHandler;
        
        
    }
    
    @Override
    public void start(){
        mErrorCode=0;
        Log.d("HTTParser", "start");
        double random = Math.random();
        String mUrl="http://app.mobilestore.example/?r=html/index_new&"+random+"&sid="+GeneralUtil.user.getSid();
        // The log line replaces the sid value, up to the next '&', with asterisks.
        Log.d("HTTParser", "mUrl=="+mUrl.replaceAll("sid=[^&]*", "sid=***"));
        // After a load succeeds, later calls do nothing until onReceivedError clears mInit.
        if (!mInit) {
        	mInit = true;
        	mWebView.setWebViewClient(new MainWebViewClient());
        	mWebView.loadUrl(mUrl);
        	taskActivityCount();
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}

    }

    @Override
    public void onClick(View v) {
        // Tapping the menu switches the pager between pages 0 and 1: page 0 goes to 1, and any
        // other page (for example 2) goes to 0. Refresh calls start(), which reloads only if an
        // error cleared mInit.
        switch (v.getId()) {
            case R.id.id_top_bar_search:
            	Intent vIntent = new Intent(mContext, BrivenoSearchActivity.class);
		        vIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        vIntent.putExtra("key_word", "");
		        mContext.startActivity(vIntent);
                break;
            case R.id.id_top_bar_menu:
            	ViewPager viewPager = mPageFragment.getViewPager();
            	int currentItem = viewPager.getCurrentItem();
            	viewPager.setCurrentItem(currentItem == 0?1:0, true);
                break;
            case R.id.id_top_bar_down:
                mTabChildManager.startFragment(DownloadManageFragment.class, null);
                break;
            case R.id.id_net_not_well_fresh:
                start();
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
    public boolean doMessage(Message pMsg) {
        switch (pMsg.what) {
            case NET_ERROR_PAGE_VISIBLE:
                mNetErrorView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                break;
            case NET_ERROR_PAGE_GONE:
                mNetErrorView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                break;
        }
        return false;
    }

    public class MainWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished");
            // Chooses the error view when onReceivedError stored a non-zero code during this load.
            if (mErrorCode != 0) {
                mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
            } else {
                mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
            }
            // The splash-stop broadcast goes out on every page finish, error or not.
            mContext.sendBroadcast(new Intent("com.briveno.mobile.appstore.stop_splash_animation"));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "onReceivedError--errorCode=" + errorCode);
            // Storing the code and clearing mInit means the next start() or "open_home_index_html"
            // broadcast loads the page again.
            mErrorCode = errorCode;
            mInit = false;
        }
    }

    
    /**
     * Runs the network request on the calling thread. If it throws, vTmp stays null and nothing
     * happens. "reqsuccess" is unboxed as a Boolean; "num" is turned into text by concatenation,
     * so a missing value becomes "null".
     */
    private void taskActivityCount() {
        HashMap<String, Object> vTmp = null;
        try {
            vTmp = NetworkManager.getActivityCount(mContext);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (vTmp != null) {
            boolean vIsSuccess = (Boolean)vTmp.get("reqsuccess");
            if (vIsSuccess) {
                mActivityNum = "" + vTmp.get("num");
                mContext.sendBroadcast(new Intent("briveno_activity_count"));
            } else {
                Toast.makeText(mContext, "" + vTmp.get("error_msg"), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    
    public class AppStoreJS {

        private final String TAG = AppStoreJS.class.getSimpleName();

        @JavascriptInterface
        public void goView(String params) {
            Log.d(TAG, String.format("params:%s", params));
            //解析参数params
            ParamsObject paramsObject = ParamsObject.parse(params);
            String type = paramsObject.current_info.type;
            String title = paramsObject.current_info.title;
            if ("app_list".equals(type)) {
                goSoftList(title, paramsObject);
            } else if ("app_slip".equals(type)) {
                goSlipList(title, paramsObject);
            } else if ("app_detail".equals(type)) {
                appDetail(paramsObject);
            } else if ("rank".equals(type)) {
                ranking(title, paramsObject);
            } else if ("cate_list".equals(type)) {
                category(title, paramsObject);
            }
        }

        /**
         * Opens SoftListFragment with the title, the "load" value of the current entry, and the
         * origin string under "from".
         */
        private void goSoftList(final String title, final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("title", title);
                    b.putString("loadvalue", param.current_info.params.load);
                    b.putString("from", param.from);
                    mTabChildManager.startFragment(SoftListFragment.class, b);
                }
            });
        }

        /**
         * Sorts param.list in place by ascending sort, then builds three lists in that order, so
         * index i in titles, loads and sorts describes the same entry. For example, entries with
         * sort 3, 1, 2 come out as 1, 2, 3, each keeping its own title and load.
         */
        private void goSlipList(final String title, final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putInt("current_sort",param.current_sort);
                    b.putString("title", title);
                    b.putString("loadvalue", param.current_info.params.load);
                    Collections.sort(param.list, new Comparator<ParamsObject.CurrentInfo>() {
                        @Override
                        public int compare(ParamsObject.CurrentInfo lhs, ParamsObject.CurrentInfo rhs) {
                            return lhs.sort - rhs.sort;
                        }
                    });
                    List<String> titles = new ArrayList<String>();
                    List<String> loads = new ArrayList<String>();
                    List<Integer> sorts = new ArrayList<Integer>();
                    for (int i = 0;i < param.list.size();i++) {
                        titles.add(param.list.get(i).title);
                        loads.add(param.list.get(i).params.load);
                        sorts.add(param.list.get(i).sort);
                    }
                    // These casts hold because the lists were created above as ArrayList.
                    b.putStringArrayList("titles", (ArrayList<String>) titles);
                    b.putStringArrayList("loads", (ArrayList<String>) loads);
                    b.putIntegerArrayList("sorts", (ArrayList<Integer>) sorts);
                    b.putString("from", param.from);
                    mTabChildManager.startFragment(HomeSubFragment.class, b);
                }
            });
        }

        private void ranking(final String title, final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("title", title);
                    // Passes the rank_type list exactly as Gson produced it, under "loadvalue".
                    b.putStringArrayList("loadvalue", (ArrayList<String>) param.current_info.params.rank_type);
                    b.putString("from", param.from);
                    mTabChildManager.startFragment(RankingFragment.class, b);
                }
            });
        }

        private void category(final String title, final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("title", title);
                    // Same pattern as ranking, but uses cate_type and opens HomeCategoryFragment.
                    b.putStringArrayList("loadvalue", (ArrayList<String>) param.current_info.params.cate_type);
                    b.putString("from", param.from);
                    mTabChildManager.startFragment(HomeCategoryFragment.class, b);
                }
            });
        }

        /**
         * Starts the detail activity with the app id, package name and origin.
         * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing detail instance in the
         * task.
         */
        private void appDetail(final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                    vIntent.putExtra("app_pid", param.current_info.params.appid);
                    vIntent.putExtra("app_packagename", param.current_info.params.packageName);
                    vIntent.putExtra("from", param.from);
                    vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(vIntent);
                }
            });
        }

        /**
         * Opens SpecialSubCategoryListFragment with the album key under "cate", and skips this
         * when no TabChildManager instance exists.
         */
        private void albumDetail(final String albumKey) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle vBundle = new Bundle();
                    vBundle.putString("cate", albumKey);
                    if (TabChildManager.getInstance() != null) {
                        TabChildManager.getInstance().startFragment(SpecialSubCategoryListFragment.class,
                                vBundle);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getRealScreenWH() {
            if(mContext == null) return null;
            int[] wh = new int[2];
            DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
            // 获取屏幕分辨率宽度
            wh[0] = dm.widthPixels;
            // 获取屏幕分辨率高度
            wh[1] = dm.heightPixels;
            // wh[0] 宽 wh[1] 高
            Log.d(TAG, "wh[0]=" + wh[0]);
            Log.d(TAG, "wh[1]=" + wh[1]);
            return "" + wh[0] + "," + wh[1];
        }

		@JavascriptInterface
		public void login() {
			Log.d(TAG, "----->+login() = ");
			Intent intent = new Intent(mContext, BrivenoLoginActivity.class);
			mContext.startActivity(intent);
			
		}
		
		@JavascriptInterface
		public String getUserId(){
			Log.d(TAG, "----->+getUserId() = "  );
			String userid = null;
			Oauth oauth = mAppContentProvider.getUserOauth();
			if (oauth != null) {
				userid = oauth.getUserid();
			}
			return userid;
		}
    }
    
	/**
	 * Lets another component trigger the first load through a broadcast, using the same mInit
	 * guard and steps as start().
	 */
	class OpenHomeContent extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("open_home_index_html")) {
				mErrorCode = 0;
				Log.d("HTTParser", "start");
				double random = Math.random();
				String mUrl = "http://app.mobilestore.example/?r=html/index_new&"
						+ random + "&sid=" + GeneralUtil.user.getSid();
				Log.d("HTTParser", "mUrl==" + mUrl.replaceAll("sid=[^&]*", "sid=***"));
				if (!mInit) {
					mInit = true;
					mWebView.setWebViewClient(new MainWebViewClient());
					mWebView.loadUrl(mUrl);
					taskActivityCount();
				}
			}
		}

	}

    /**
     * Gson fills these fields by matching JSON keys to field names, so the page must send keys
     * named exactly from, current_info, current_sort and list, with nested title, sort, type and
     * params.
     */
    public static class ParamsObject {
        String from;
        CurrentInfo current_info;
        Integer current_sort;
        List<CurrentInfo> list;

        public static class CurrentInfo {
            String title;
            Integer sort;
            String type;
            Params params;
        }

        public static class Params {
            String appid;
            String packageName;
            String load;
            List<String> cate_type;
            List<String> rank_type;
        }

        /**
         * Uses a TypeToken to get the target type and returns Gson's result as is, without
         * validating it.
         */
        public static ParamsObject parse(String json) {
            Gson gson = new Gson();
            Type type = new TypeToken<ParamsObject>() {
            }.getType();
            ParamsObject paramsObject = gson.fromJson(json, type);
            return paramsObject;
        }
    }
}
