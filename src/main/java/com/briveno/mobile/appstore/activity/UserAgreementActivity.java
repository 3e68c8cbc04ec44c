/*
 * Shows the bundled user agreement in a WebView and, when asked to, reports the user's answer as
 * the activity result. The "isVisble" extra defaults to true, so a caller that passes nothing gets
 * the agree and disagree buttons.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

/**
 * 用户协议：显示 assets 中的 user_agreement.html。
 * extra "isVisble" 为 false 时只供阅读，隐藏【同意】【不同意】按钮；
 * 按钮显示时，同意返回 RESULT_OK，不同意返回 RESULT_CANCELED。
 */
public class UserAgreementActivity extends Activity implements View.OnClickListener {
	public static final String AGREEMENT_URL = "file:///android_asset/user_agreement.html";

	private View mBack;
	private WebView mWebView;
	private Button mAgreeBtn;
	private Button mDisagreeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement_layout);
		boolean vIsVisble = getIntent().getBooleanExtra("isVisble", true);

		((TextView) findViewById(R.id.id_top_bar_title)).setText(R.string.user_agreenment);
		mBack = findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.user_agreement_webView1);
		mWebView.loadUrl(AGREEMENT_URL);

		mAgreeBtn = (Button) findViewById(R.id.id_agree);
		mDisagreeBtn = (Button) findViewById(R.id.id_disagree);
		// Hidden buttons also get no click listener, so a read-only window can only be left
		// through the back view.
		if (vIsVisble) {
			mAgreeBtn.setOnClickListener(this);
			mDisagreeBtn.setOnClickListener(this);
		} else {
			mAgreeBtn.setVisibility(View.GONE);
			mDisagreeBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_agree:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.id_disagree:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// Leaving through the top bar's back view sets no result, so the caller receives the
		// activity's default RESULT_CANCELED, the same as for disagreeing.
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
