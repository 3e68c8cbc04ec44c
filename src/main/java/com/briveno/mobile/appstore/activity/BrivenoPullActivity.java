/*
 * Shows a web page in a WebView with the title and URL passed in the intent. A relative URL is
 * prefixed with the store base address and given a query string of user, device and channel
 * values. The page can call AppStoreJS.goView, which reopens BrivenoMainActivity with
 * "jump_fragment" set to "pull" and closes this screen. The error panel's refresh button reloads
 * the same URL.
 */
package com.briveno.mobile.appstore.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class BrivenoPullActivity extends Activity {
	private static final String TAG = BrivenoPullActivity.class.getSimpleName();
	private static final boolean DEBUG = true;
	private Handler mHandler = new Handler();
	private String mTitle;
	private String mUrl;
	private View mContentPart;
	private View mNetErrorPart;
	private WebView mWebView;
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mTitle = intent.getStringExtra("title");
		mUrl = intent.getStringExtra("newurl");
		// Stays empty if any of the lookups below throws, so a relative URL then gets no query
		// string.
		String param = "";
		try{
			String uid = GeneralUtil.getUser(this).getUid();
			String imei = GeneralUtil.getIMEI(this);
			int versioncode = GeneralUtil.getVersionCode(this);
			String terminal = "android-app";
			String channel = ConstantValues.CHANNELCONTENT[0];
			String phoneid = intent.getStringExtra("phoneid");
			String phonename = intent.getStringExtra("phonename");
			// Each value except the fixed terminal is URL-encoded; a null value makes enc return
			// null, which string concatenation writes as "null". For example, a uid of "a b" is
			// sent as "a+b".
			param = "?"
					+ "uid="
					+ enc(uid) + "&imei=" + enc(imei) + "&versioncode=" + versioncode
					+ "&terminal=" + terminal + "&channel=" + enc(channel) + "&phoneid=" + enc(phoneid) + "&phonename=" + enc(phonename);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Absolute URLs are used unchanged and do not get param. For example, "list/top" becomes
		// the base address plus "list/top?uid=...".
		if(!mUrl.startsWith("http://") && !mUrl.startsWith("https://")){
			mUrl = "http://store.example/" + mUrl + param;
		}
		if (DEBUG)
			Log.d(TAG, String.format("onCreate title->%s, url->%s", mTitle, mUrl));
		setContentView(R.layout.activity_pull);
		mContentPart = findViewById(R.id.content_part);
		View top = mContentPart.findViewById(R.id.id_main_section_top_bar);
		View back = top.findViewById(R.id.id_top_bar_icon);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		TextView title = (TextView) top.findViewById(R.id.id_top_bar_title);
		title.setText(mTitle);
		mWebView = (WebView) mContentPart.findViewById(R.id.web_view);
		mWebView.loadUrl(mUrl);
		mWebView.getSettings().setJavaScriptEnabled(true); //加载javascript
		mWebView.getSettings().setSupportZoom(false);
		// The page sees this object as "AppStoreJS"; on API 17 and later only methods marked
		// @JavascriptInterface can be called from script.
		mWebView.addJavascriptInterface(new AppStoreJS(), "AppStoreJS");
		mWebView.requestFocus();
		mNetErrorPart = findViewById(R.id.net_error_part);
		View refresh = mNetErrorPart.findViewById(R.id.id_net_not_well_fresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
	}
	
	private void record() {
	}
	
	/**
	 * Encodes as UTF-8 form data, so spaces become "+"; null passes through as null.
	 */
	private static String enc(String s) throws UnsupportedEncodingException {
		return s == null ? null : URLEncoder.encode(s, "UTF-8");
	}
	
	public class AppStoreJS {
		@JavascriptInterface
		public void goView(final String type, final String title, final String params) {
			if (DEBUG)
				Log.d(TAG, String.format("type:%s, title:%s, params:%s", type, title,
						params));
			Intent intent = new Intent(BrivenoPullActivity.this,
					BrivenoMainActivity.class);
			intent.putExtra("jump_fragment", "pull");
			intent.putExtra("type", type);
			intent.putExtra("title", title);
			intent.putExtra("params", params);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
	    // The hardware Back key and the top-bar back icon share the same path.
	    back();
	}
	
	private void back() {
		// Calls the superclass directly to get the default Back behaviour, since this class's
		// onBackPressed itself calls back().
		super.onBackPressed();
	}
	
	private void refresh() {
		// Posting to a Handler created with the activity runs the view changes on the main thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mContentPart.setVisibility(View.VISIBLE);
				mNetErrorPart.setVisibility(View.GONE);
				mWebView.loadUrl(mUrl);
			}
		});
	}
}
