/*
 * Shows a fixed page listing open-source components and their licences. onCreate fills the title
 * and body from string resources, and the top-bar back view finishes the Activity.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

/**
 * 开源许可：显示本软件使用的开源组件及其许可（关于对话框中的链接打开本页面）。
 */
public class OpenSourceActivity extends Activity implements View.OnClickListener {

	private View mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_source);
		((TextView) findViewById(R.id.id_top_bar_title)).setText(R.string.open_source);
		TextView vInfo = (TextView) findViewById(R.id.id_open_source_info_tv);
		vInfo.setText(R.string.open_source_info);
		mBack = findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back view is registered with this listener, so any other id falls to default
		// and does nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
