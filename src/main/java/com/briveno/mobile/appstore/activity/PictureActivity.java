/*
 * Shows one picture whose path arrives in the launching intent under "picture_path", with a
 * loading view over it until the fetch ends. The activity is also the PhotoLoader's bitmap source,
 * so PhotoLoader calls back into download, which fetches through NetworkManager and posts to
 * mHandler to hide the loading view. mHandler is built with the activity, so its handleMessage
 * runs on the activity's thread. A tap on the root view or the loading view closes the screen.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.single.PhotoLoader;

import java.io.IOException;

public class PictureActivity extends Activity implements PhotoLoader.IDownloadBitmap, View.OnClickListener
{
	private PhotoLoader mPhotoLoader;
	private View mSelf;
	private View mLoading;
	private ImageView mPicture;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_picture);
			AppStoreApplication.getInstance().addActivity(PictureActivity.this);
			mPicture = (ImageView) findViewById(R.id.id_picture);
			mLoading = findViewById(R.id.id_loading);
			mSelf = findViewById(R.id.id_picture_activity);
			// The activity is passed twice: as the context and as the IDownloadBitmap whose
			// download PhotoLoader calls.
			mPhotoLoader = new PhotoLoader(this, this, R.drawable.default_snapshot);
			String vPath = getIntent().getStringExtra("picture_path");
			mPhotoLoader.loadPhoto(mPicture, vPath);
			mSelf.setOnClickListener(this);
			mLoading.setOnClickListener(this);
		}

	@Override
	protected void onResume()
		{
			super.onResume();
		}

	@Override
	protected void onPause()
		{
			super.onPause();
		}

	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError
		{
			Bitmap vBitmap = null;
			try
				{
					vBitmap = NetworkManager.getPicBitmap(pUrl);
				}
			catch (IOException e)
				{
					mHandler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			mHandler.sendEmptyMessage(0);
			return vBitmap;
		}

	private Handler mHandler = new Handler()
	{
		// msg.what is ignored, so any message hides the loading view.
		public void handleMessage(android.os.Message msg) 
			{
				mLoading.setVisibility(View.GONE);
}
	};

	@Override
	public void onClick(View v)
		{
			finish();
		}
}
