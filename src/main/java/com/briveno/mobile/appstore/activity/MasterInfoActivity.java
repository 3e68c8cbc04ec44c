/*
 * Shows an expert's profile header above two pages, messages and apps, each run by an ISection in
 * mSections. onCreate builds a Handler that offers each incoming message to the sections in order
 * until one accepts it. The sections are created with that handler. A worker thread then fetches
 * the header through getRequestData and posts the name and icon back through the same handler. The
 * two tab labels switch the ScrollShell screen and start the matching section; onStart starts the
 * first section. download supplies bitmaps to PhotoLoader, and onDestroy tears down every section
 * and the loader.
 */
package com.briveno.mobile.appstore.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.base.BaseFragmentActivity;
import com.briveno.mobile.appstore.custom.control.ScrollShell;
import com.briveno.mobile.appstore.entity.Master;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.MasterInfoAppsSection;
import com.briveno.mobile.appstore.section.MasterInfoMsgSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 类描述
 * 达人详情，包括最新消息和最新应用
 */
public class MasterInfoActivity extends BaseFragmentActivity implements PhotoLoader.IDownloadBitmap{

	private ImageView mMasterIcon;
	private TextView mMasterName;
	// sections
	protected List<ISection> mSections = null;
	private PhotoLoader mPhotoLoader;

	private ScrollShell mScrollShell;
	private Handler mHandler;
	private String mUserId;
	private int mNetWorkRetryId;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.master_info_view);
		mUserId = getIntent().getStringExtra("userid");
		// Created on the main thread in onCreate, so its messages and posted Runnables run on the
		// UI thread. It must exist before initUI passes it to the sections.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message pMsg) {
				// The first section whose doMessage returns true takes the message; the sections
				// after it are not asked.
				Iterator<ISection> it = mSections.iterator();
				ISection vS;
				while (it.hasNext()) {
					vS = it.next();
					if (!vS.doMessage(pMsg)) {
						continue;
					} else {
						break;
					}
				}
			}
		};		
		initUI();
		loadData();
	}

	private void loadData(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The network call runs on this worker thread, and only the view updates are
				// posted back to the UI thread.
				final Master master = getRequestData(mUserId);
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(master != null){
							mMasterName.setText(master.getmNickname());
							mPhotoLoader.loadPhoto(mMasterIcon, master.getmIcon());
						}else
							Toast.makeText(MasterInfoActivity.this, "未加载到达人信息！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Returns the "master_info" entry when the response reports success, and null on any failure.
	 */
	private Master getRequestData(String userId) {
		Master vResult = null;

		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getMasterInfo(this, userId);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			// If a CMWAP setting is present, it is cleared and the request is made again by
			// recursion. vTmp stays null here, so the retried call's result is what gets returned.
			vResult = null;
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				vResult = getRequestData(userId);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			vResult = null;
		}
		if (vTmp != null) {
			// A non-null map is expected to carry a Boolean under "reqsuccess"; the cast unboxes
			// it directly.
			boolean req = (Boolean) vTmp.get("reqsuccess");
			if(req){
				vResult = (Master)vTmp.get("master_info");
			}
		}
		return vResult;

	
	}
	/**
	 * A section's list request failed: its loading view is hidden and the failure shown, on the
	 * handler's thread.
	 */
	public void showLoadFailed(final View pLoading) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				pLoading.setVisibility(View.GONE);
				Toast.makeText(MasterInfoActivity.this, R.string.attention_geterror,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Index 0 is the message section, which matches the message tab being selected by default
		// in initUI.
		mSections.get(0).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Iterator<ISection> it = mSections.iterator();
		while (it.hasNext()) {
			it.next().onDestroy();
		}
		if (mPhotoLoader != null) {
			mPhotoLoader.stop();
		}
	}

	private void initUI() {
		// The order of the list sets the page indexes: 0 is messages and 1 is apps. changePage and
		// setToScreen both rely on these indexes.
		mSections = new ArrayList<ISection>();
		// 实例化Section
		mSections.add(new MasterInfoMsgSection(this,mUserId));
		mSections.add(new MasterInfoAppsSection(this,mUserId));

		Iterator<ISection> it = mSections.iterator();
		while (it.hasNext()) {
			it.next().initial(mHandler);
		}
		
	    mMasterIcon = (ImageView) findViewById(R.id.master_info_icon);
	    mMasterName = (TextView) findViewById(R.id.master_info_name);
		mPhotoLoader = new PhotoLoader(this, this, R.drawable.default_icon);

		mScrollShell = (ScrollShell) findViewById(R.id.master_info_viewbox);
		mScrollShell.setSlidable(false);
		
		final TextView msgButton = (TextView) findViewById(R.id.master_info_radio_msg);
		final TextView appsButton = (TextView) findViewById(R.id.master_info_radio_apps);
		
		msgButton.setSelected(true);
		msgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appsButton.setSelected(false);
				msgButton.setSelected(true);
				mScrollShell.setToScreen(0);
				changePage(0);
			}
		});
		
		appsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				msgButton.setSelected(false);
				appsButton.setSelected(true);
				mScrollShell.setToScreen(1);
				changePage(1);
			}
		});
	}
	/**
	 * Starts the section for page 0 or 1. A null user id shows a toast and starts nothing.
	 */
	public void changePage(int pCurPage) {
		if(mUserId == null){
			Toast.makeText(this, "用户为空！", Toast.LENGTH_SHORT).show();			
			return ;
		}
		if (mSections.get(pCurPage) != null)
			mSections.get(pCurPage).start();
	}

	/*
	 * 图片下载
	 */
	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		// An IOException gives null. An OutOfMemoryError is not caught and passes to the caller.
		Bitmap picBitmap;

		try {
			picBitmap = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e1) {
			picBitmap = null;
			e1.printStackTrace();
		}

		return picBitmap;
	}

}
