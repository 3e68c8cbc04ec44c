/*
 * Shows the sub-categories of one load value: the first four appear as image tiles in a list
 * header, and the rest appear as list rows. On the first call, start() fetches them on a
 * background thread, converts each SubCate to view data in mResult, and posts NET_ERROR_PAGE_GONE.
 * The host must route that message to doMessage on the UI thread, which publishes the data and
 * refreshes the view. A failed request posts NET_ERROR_PAGE_VISIBLE instead, and its refresh
 * button calls start() again. Tapping a tile or a row opens SoftListFragment for that category.
 * initial() must supply the Handler before start() runs, because the worker thread posts to it.
 */
package com.briveno.mobile.appstore.section;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.custom.view.CategoryItemInfoViewII;
import com.briveno.mobile.appstore.custom.view.CategoryItemInfoViewII.CategoryItemInfoViewIIData;
import com.briveno.mobile.appstore.entity.SubCate;
import com.briveno.mobile.appstore.fragment.SoftListFragment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 这个类主要是关于，sost_cate的内容显示
 * 
 */
public class SpecialCategoryListSection implements ISection, PhotoLoader.IDownloadBitmap {
	private final static String TAG = SpecialCategoryListSection.class.getSimpleName();
	private BrivenoMainActivity mContext = null;
	private Handler mHandler;

	private String mTitle;
	private String mLoadValue;
	private String mFrom;
	public final int PAGE_SIZE = 20;// 每页个数
	/**
	 * NUM_COLUMNS + 1 equals the four header tiles, so the adapter uses it as the offset into
	 * mCateList.
	 */
	public final int NUM_COLUMNS = 3;

	private LayoutInflater mInflater;
	private List<CategoryItemInfoViewIIData> mResult = null;
	private List<CategoryItemInfoViewIIData> mCateList = null;

	private ListView mListView;
	private ViewGroup mHeaderView;
	private View mHeaderViewInner;
	private SpecialListViewAdapter mListViewApdater;

	private int index = 0;
	private ImageView[] mHeaderImageViews = new ImageView[4];
	private PhotoLoader mPhotoLoader;
	private View mView;
	private View mLoading;
	private View mNetErrorView;
	private View mContentView;
	private Button mRefresh;

	/**
	 * The what codes that the worker thread posts and doMessage switches on.
	 */
	private static final int NET_ERROR_PAGE_VISIBLE = 7;
	private static final int NET_ERROR_PAGE_GONE = 8;

	public SpecialCategoryListSection(FragmentActivity pActivity, String title, String loadvalue, View pView, String from) {
		mContext = (BrivenoMainActivity) pActivity;
		mTitle = title;
		mLoadValue = loadvalue;
		mFrom = from;
		// A null from becomes an empty string, so the value sent with the network request and the
		// one stored in the fragment bundle are never null.
		if (mFrom == null) {
			mFrom = "";
		}
		mInflater = LayoutInflater.from(mContext);
		// Passes this as the bitmap source, so PhotoLoader fetches images through download() and
		// shows default_icon2 until they arrive.
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon2);
		mView = pView;
		// Runs in the constructor, so the views exist before initial() or start() is called.
		init();
		Log.d("TalkingData", "HomeSubListSection---mLoadValue: " + mLoadValue);
	}

	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
	}

	private void init() {
		mListView = (ListView) mView.findViewById(R.id.id_special_list);
		Log.d(TAG, "initial--初始化");
		initListHeader();
		mListViewApdater = new SpecialListViewAdapter();
		mListView.setAdapter(mListViewApdater);
		mListView.setOnItemClickListener(mListItemListener);
		mLoading = mView.findViewById(R.id.id_special_loading);
		mNetErrorView = mView.findViewById(R.id.net_error_part);
		mContentView = mView.findViewById(R.id.content_part);
		mRefresh = (Button) mView.findViewById(R.id.id_net_not_well_fresh);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});
	}

	/**
	 * Removes any earlier header first, so calling this again does not stack two headers.
	 */
	private void initListHeader() {// 4 header items
		if (mHeaderView != null) {
			mListView.removeHeaderView(mHeaderView);
		}
		mHeaderView = new FrameLayout(mContext);
		mHeaderViewInner = (LinearLayout) mInflater.inflate(R.layout.simple_head_1, null);
		mHeaderImageViews[0] = (ImageView) mHeaderViewInner.findViewById(R.id.simple_head_image_1);
		mHeaderImageViews[1] = (ImageView) mHeaderViewInner.findViewById(R.id.simple_head_image_2);
		mHeaderImageViews[2] = (ImageView) mHeaderViewInner.findViewById(R.id.simple_head_image_3);
		mHeaderImageViews[3] = (ImageView) mHeaderViewInner.findViewById(R.id.simple_head_image_4);
		mHeaderView.addView(mHeaderViewInner);
		mListView.addHeaderView(mHeaderView);
	}

	@Override
	public void start() {
		Log.d("TalkingData", "list---mLoadValue: " + mLoadValue);
		// Once data exists, a later start() only rebinds the header tiles. The adapter still reads
		// the same mCateList.
		if (mCateList != null && mCateList.size() > 0) {// 列表项的第二次加载
			Log.d(TAG, "start--initHeaderImageViews");
			initHeaderImageViews();
		} else {// 列表项的第一次加载
			new Thread() {
				@Override
				public void run() {
					List<SubCate> vTmp = getRequestData();
					// A null result means getRequestData has already posted the error message.
					if (vTmp != null) {
						mResult = new ArrayList<CategoryItemInfoViewII.CategoryItemInfoViewIIData>();
						for (int i = 0; i < vTmp.size(); i++) {
							SubCate vCate = vTmp.get(i);
							CategoryItemInfoViewIIData vD = new CategoryItemInfoViewIIData();
							vD.total = vCate.getCateTotal();
							vD.name = vCate.getCateName();
							vD.imgUrl = vCate.getCateIconUrl();
							vD.updateTotal = vCate.getCateUpdateTotal();
							vD.internal = vCate.getCateInternal();
							vD.catedesc = vCate.getCateDesc();
							mResult.add(vD);
						}
						Log.d(TAG, "start--NET_ERROR_PAGE_GONE");
						// mResult is written on this thread. It reaches mCateList only in
						// doMessage after this message arrives, so the adapter never sees a
						// half-built list.
						mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
					}
				}
			}.start();
		}
	}

	/**
	 * Returns the sub-category list, or null after posting NET_ERROR_PAGE_VISIBLE.
	 */
	private List<SubCate> getRequestData() {
		List<SubCate> vResult = null;
		Map<String, Object> vMap = null;
		try {
			vMap = NetworkManager.getSubCategory(mContext, mLoadValue, mFrom);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// On an IOException with a proxy set, it clears the proxy and retries. The retry sees
			// no proxy, so a second failure goes no further.
			if (NetworkManager.getCMWAP() != null) {// 对移动联通代理的修改
				NetworkManager.setCMWAP(null);
				return getRequestData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vMap == null || (Boolean) vMap.get("reqsuccess") == false ) {// 说明有错误
			mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
		} else {
			vResult = (List<SubCate>) vMap.get("sub_cates_list");
		}
		return vResult;
	}

	@Override
	public boolean doMessage(Message pMsg) {
		switch (pMsg.what) {
		case NET_ERROR_PAGE_VISIBLE:
			mLoading.setVisibility(View.GONE);
			mNetErrorView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			break;
		case NET_ERROR_PAGE_GONE:
			mLoading.setVisibility(View.GONE);
			mNetErrorView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
			// Publishes the data on the UI thread before the header and adapter read it.
			mCateList = mResult;
			refreshAdapterData();
			break;
		}
		return false;
	}

	private void refreshAdapterData() {
		initHeaderImageViews();
		mListViewApdater.notifyDataSetChanged();
	}

	/**
	 * Binds at most four tiles. With two categories, only tiles 0 and 1 get an image and a click
	 * listener; the others are left unchanged.
	 */
	private void initHeaderImageViews() {
		for (int i = 0; i < 4; i++) {
			ImageView imageView = mHeaderImageViews[i];
			if (mCateList != null && i < mCateList.size()) {
				final CategoryItemInfoViewIIData item = mCateList.get(i);
				mPhotoLoader.loadPhoto(imageView, "http://images.appstore.example//" + item.imgUrl);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						forwordListFragment(item);
					}
				});
			}
		}
	}

	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		Bitmap vBitmap = null;
		try {
			vBitmap = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return vBitmap;
	}

	@Override
	public void onResume() {
		mPhotoLoader.resume();
	}

	@Override
	public void onDestroy() {
		mPhotoLoader.stop();
	}

	private class SpecialListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Rows exclude the four header items. Ten categories give 6 rows, and four or fewer
			// give 0.
			return (mCateList == null || mCateList.size() - 4 <= 0 ? 0 : mCateList.size() - 4);
		}

		@Override
		public CategoryItemInfoViewIIData getItem(int position) {
			// Skips the header items: row 0 maps to mCateList index 4.
			return mCateList == null ? null : mCateList.get(position + NUM_COLUMNS + 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Reuses the Holder stored in a recycled view's tag, so findViewById runs only when a
			// new row view is inflated.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_spcialcategory_list_item, parent, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.desc1 = (TextView) convertView.findViewById(R.id.desc1);
				holder.goIcon = (ImageView) convertView.findViewById(R.id.goIcon);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (mCateList != null) {
				CategoryItemInfoViewIIData vD = getItem(position);
				mPhotoLoader.loadPhoto(holder.icon, "http://images.appstore.example//" + vD.imgUrl);
				holder.name.setText(vD.name);
				holder.desc1.setText(vD.catedesc);
			}

			return convertView;
		}

		class Holder {
			ImageView icon;// 应用的图标
			TextView name;// 应用的名字
			TextView desc1;
			ImageView goIcon;// 指向下级应用专题的箭头
		}

	}

	private AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The ListView counts the header as position 0. Subtracting 1 makes list position 1
			// adapter row 0, which is mCateList index 4.
			CategoryItemInfoViewIIData vD = (CategoryItemInfoViewIIData) mListViewApdater.getItem(position - 1);
			forwordListFragment(vD);
		}
	};

	/**
	 * A null item is ignored. Besides filling the bundle, this sets the static GeneralUtil.cate
	 * and cateType. A null internal becomes "default", and this section's load value is passed on
	 * as from.
	 */
	private void forwordListFragment(CategoryItemInfoViewIIData pD) {
		if (pD != null) {
			GeneralUtil.cateType = pD.name;
			String vCateType = pD.name;
			Bundle vBundle = new Bundle();
			vBundle.putString("load1", "cate_album");
			if (pD.internal == null) {
				GeneralUtil.cate = "default";
				vBundle.putString("loadvalue", "default");
			} else {
				GeneralUtil.cate = pD.internal;
				vBundle.putString("loadvalue", pD.internal);
			}
			vBundle.putString("cateType", vCateType);
			vBundle.putString("title", mTitle);
			vBundle.putString("from", mLoadValue);
			// The fragment opens only when a TabChildManager instance exists; otherwise the tap
			// does nothing.
			if (BrivenoMainActivity.TabChildManager.getInstance() != null) {
				BrivenoMainActivity.TabChildManager.getInstance().startFragment(SoftListFragment.class, vBundle);
			}
		}
	}
}
