/*
 * Shows an app's screenshots in a CustomGallery, acting as its adapter. It also supplies bitmaps
 * to a PhotoLoader through the download() callback. initial() must run before displaySnapshot(),
 * which sets the data, attaches the adapter, selects item 1 and builds the URL list that item
 * clicks pass to the picture viewer. getView asks the loader for each image, and the loader calls
 * download() to fetch the bitmap from the network. onResume and onDestroy forward to the loader's
 * resume and stop.
 */
package com.briveno.mobile.appstore.section;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.custom.control.CustomGallery;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.ui.gallery.PictureViewerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppDetailSnapshotSection extends BaseAdapter implements
		ISection, PhotoLoader.IDownloadBitmap {

	private Activity mContext;
	private Handler mHandler;
	private CustomGallery mSnapshotContext;
	private PhotoLoader mPhotoLoader;
	private List<App> mResult;
	private List<String> mUrls;

	public AppDetailSnapshotSection(Activity pContext){
		mContext = pContext;
	}

	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
		mSnapshotContext = (CustomGallery) mContext
				.findViewById(R.id.id_detail_snapshot_context);
		mSnapshotContext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PictureViewerActivity.actionLaunch(mContext, mUrls, position);
			}
		});
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_snapshot);
	}

	/**
	 * Uses the same prefix as getView, so position i in mUrls matches gallery item i for the
	 * picture viewer.
	 */
	private List<String> getListUrl() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < mResult.size(); i++) {
			String url = "http://app.store.example//" + mResult.get(i).getScreenshot();
			list.add(url);
		}
		return list;
	}

	@Override
	public void start() {
	}

	@Override
	public boolean doMessage(Message pMsg) {
		return false;
	}

	@Override
	public void onResume() {
		mPhotoLoader.resume();
	}

	@Override
	public void onDestroy() {
		mPhotoLoader.stop();
	}

	public void displaySnapshot(List<App> pSnapshots) {
		// mResult must be assigned before the adapter is attached, because getCount reads it and
		// would fail on null.
		mResult = pSnapshots;
		mSnapshotContext.setAdapter(this);
		mSnapshotContext.setSelection(1);
		mSnapshotContext.setVisibility(View.VISIBLE);
		mUrls = getListUrl();
	}

	@Override
	public int getCount() {
		return mResult.size();
	}

	@Override
	public Object getItem(int position) {
		return mResult.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so click handling relies on position alone.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mSnapshotContext.inflate(mContext,
					R.layout.briveno_snapshot_item, null);
		}
		ImageView vImage = (ImageView) convertView
				.findViewById(R.id.id_detail_snapshot_item_icon);
		mPhotoLoader.loadPhoto(vImage,
				"http://app.store.example//" + mResult.get(position).getScreenshot());
		return convertView;
	}

	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		// Returns null when the fetch throws IOException. An OutOfMemoryError is allowed to
		// propagate to the loader.
		Bitmap picBitmap = null;
		try {
			picBitmap = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return picBitmap;
	}

}
