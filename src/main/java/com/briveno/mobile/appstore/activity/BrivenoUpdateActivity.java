/*
 * Screen with a button that passes the APK file named by the intent's "path" extra to the system
 * package installer; tapping the tip text closes the screen.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

import java.io.File;

public class BrivenoUpdateActivity extends Activity {
	private static final String TAG = BrivenoUpdateActivity.class.getSimpleName();
	private Button mUpdate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_update);
		Log.d(TAG, "taskId--" + getTaskId());
		final String path = getIntent().getStringExtra("path");
		mUpdate = (Button) findViewById(R.id.button);
		mUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				install(path);
			}
		});
		TextView tip = (TextView) findViewById(R.id.tip);
		tip.setClickable(true);
		tip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void install(String apk) {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task rather than this screen's
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(new File(apk)), type);
		this.startActivity(intent);
	}
	
}
