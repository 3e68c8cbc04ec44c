/*
 * Displays a web page in a WebView. onCreate reads the "title" and "url" extras from the starting
 * Intent, puts the title in the top bar and loads the address if one was given. Links followed
 * inside the page load in the same WebView, so its back history grows with them. onBackPressed
 * walks back through that history before the Activity closes, while the top-bar back view closes
 * it at once.
 */
package com.briveno.mobile.appstore.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

/**
 * 活动中心等网页：显示 "url" 指向的页面，标题取 "title"。
 * 侧边菜单的活动、积分、兑换页面和注册页面的用户协议都由这里打开。
 */
public class ActiveCenterActivity extends Activity implements View.OnClickListener {
	private static final String TAG = ActiveCenterActivity.class.getSimpleName();
	private static final boolean DEBUG = true;
	private String mTitle;
	private String mUrl;
	private View mBack;
	private WebView mWebView;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mTitle = intent.getStringExtra("title");
		mUrl = intent.getStringExtra("url");
		// DEBUG is a constant true, so this line always logs; either extra is null if the caller
		// did not put it in the Intent.
		if (DEBUG)
			Log.d(TAG, String.format("onCreate title->%s, url->%s", mTitle, mUrl));
		setContentView(R.layout.activity_active_center);

		TextView title = (TextView) findViewById(R.id.id_top_bar_title);
		title.setText(mTitle);
		mBack = findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true); //加载javascript
		mWebView.getSettings().setSupportZoom(false);
		// 页面内的链接仍在本页面中打开
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true marks the URL as handled, and this loadUrl call is what loads it
				// into the same view.
				view.loadUrl(url);
				return true;
			}
		});
		// Without a "url" extra nothing is loaded and the WebView stays blank.
		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
		mWebView.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 返回键先在网页中后退，退到第一页后关闭本页面。
	 */
	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
