/*
 * Passes a WebView's page-start and page-finish events to one listener after the base class has
 * handled them, and opens every link inside the same WebView.
 */
package com.briveno.mobile.appstore.paytest;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 把页面开始、结束加载的事件转给监听者；链接在同一个 WebView 中打开。
 */
public class ExtendedWebViewClient extends WebViewClient {

	public interface WebClientListener {
		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);
	}

	private WebClientListener mListener;

	public ExtendedWebViewClient(WebClientListener listener) {
		mListener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the url here keeps navigation in this WebView instead of handing the link to
		// another app.
		view.loadUrl(url);
		// True tells the WebView that the link has been handled, since loadUrl above has already
		// started it.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The listener may be null; events then reach only the base class.
		if (mListener != null)
			mListener.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mListener != null)
			mListener.onPageFinished(view, url);
	}
}
