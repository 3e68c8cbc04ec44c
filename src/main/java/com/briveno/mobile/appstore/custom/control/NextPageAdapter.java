package com.briveno.mobile.appstore.custom.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.briveno.mobile.appstore.util.ViewUtils;

import java.util.List;

/**
 * 带footerView的分页适配器
 */
public class NextPageAdapter extends IFLYAPageAdapter implements View.OnClickListener {

	private ListView mListView;
	private View mView;
	private int mId;

	public NextPageAdapter(Context context, IIIFLYAPageAdapter callback,
			int pageSize, int res, int loadingRes, View v, ListView listView, int id, int errorFootRes) {
		super(context, callback, pageSize, res, loadingRes, errorFootRes);
		this.mListView = listView;
		this.mView = v;
		this.mId = id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		if (position == mResult.size()) {
			// -1 means no loading layout. An empty placeholder fills the slot and the outside view
			// v takes the click instead.
			if(mLoadingRes == -1) {
				mView.setOnClickListener(this);
				itemView = new View(mContext);
			} else {
				convertView = mInflater.inflate(mLoadingRes, parent, false);
				convertView.setTag(null);
				convertView.findViewById(mId).setOnClickListener(this);
				itemView = convertView;
			}
		} else {
			if (convertView == null || convertView.getTag() == null) {
				itemView = mInflater.inflate(mRes, parent, false);
			} else {
				itemView = convertView;
			}
			itemView = mICallback.getView(position, itemView, parent, mResult.get(position));
		}
		return itemView;
	}

	@Override
	public void onClick(View v) {
		nextPage();
	}

	public void nextPage() {
		new Thread() {
			public void run() {
				synchronized (mLock) {
					// The page is fetched here on the worker thread under mLock, and mHandler
					// appends it on the main thread, where the list reads the adapter.
					List tmps = mICallback.nextPage(mStart, mPageSize);

					if (tmps != null) {
						mStart++;
					}
					mHandler.sendMessage(mHandler.obtainMessage(0, tmps));
				}
			};
		}.start();
	}

	/**
	 * Appends the page in the message (a null or short page ends paging), refreshes the list and
	 * then resizes the ListView to fit its children.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List tmps = (List) msg.obj;
			if (tmps == null) {
				mHasLeft = false;
			} else {
				if (tmps.size() < mPageSize)
					mHasLeft = false;
				else
					mHasLeft = true;
				mResult.addAll(tmps);
			}
			notifyDataSetChanged();
			ViewUtils.setListViewHeightBasedOnChildren(mListView, true);
		};
	};
}
