/*
 * Four-column grid adapter that loads pages like a list. When the grid reaches the first cell past
 * the data, getView starts a background nextPage fetch. addData hands the result to mHandler,
 * which appends it. While more pages remain, getCount adds blank cells to finish the current row
 * plus one more full row. That extra row holds a progress bar in its second cell and a text cell
 * in its third, so the indicator always starts a fresh row.
 */
package com.briveno.mobile.appstore.custom.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briveno.mobile.appstore.R;

import java.util.List;
import java.util.Vector;

/**
 * 分页加载的网格Adapter, 末尾显示加载进度与提示文字
 *
 */
public class IFLYAPageAdapter4MasterApps<T> extends
		BaseAdapter {

	/**
	 * True while the last page was full; a short or null page ends paging and removes the
	 * placeholder cells.
	 */
	public boolean mHasLeft = true;

	protected Vector<T> mResult = null;
	protected Context mContext = null;
	// 用于分页
	protected int mStart = 0;
	/**
	 * Page number handed to nextPage; it starts at 0, and setInitData makes it 1.
	 */
	protected int mPageSize;
	// 每一行显示几个item
	private final static int ROW_SIZE = 4;

	protected LayoutInflater mInflater;
	protected IIFLYAPageAdapter<T> mCallback;
	protected int mRes;
	protected Object mLock = new Object();
	/**
	 * Set while a fetch is in flight; read and written only on the main thread.
	 */
	private boolean mLoading = false;

	private static final int NOTIFYTOCHANGE = 10;

	@SuppressWarnings("unchecked")
	Handler mHandler = new Handler() {
		// Unlike the list adapter, this refreshes only for NOTIFYTOCHANGE.
		public void handleMessage(Message msg) {
			if (msg.what == NOTIFYTOCHANGE) {
				mLoading = false;
				List<T> tmps = (List<T>) msg.obj;
				if (tmps != null) {
					if (tmps.size() < mPageSize) {
						mHasLeft = false;
					} else {
						mHasLeft = true;
					}
					// mResult is created by setInitData, which must run first.
					mResult.addAll(tmps);
					mStart++;
				}else{
					mHasLeft = false;
				}
				notifyDataSetChanged();
			}
		}
	};

	public IFLYAPageAdapter4MasterApps(Context context,
			IIFLYAPageAdapter<T> callback, int pageSize, int res) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mCallback = callback;
		this.mPageSize = pageSize;
		this.mRes = res;
		this.mHasLeft = true;
	}

	/**
	 * 初始化第一页的数据项
	 * 
	 * @param iniData
	 * @throws Exception 
	 */
	public void setInitData(List<T> iniData) throws Exception {
		if (iniData == null)
			throw new Exception("IFLYAPageAdapter.setInitData()--->iniData =null");
		this.mResult = new Vector<T>();
		this.mResult.addAll(iniData);
		mStart++;
		if (iniData.size() < mPageSize) {
			mHasLeft = false;
		} else {
			mHasLeft = true;
		}
	}
	
	public void setStartPosition(int idx) {
		mStart = idx;
	}
	
	public List<T> getList() {
		return this.mResult;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mResult == null) {
			count = 0;
		} else {
			
			// Example: 10 items leave 2 cells to fill the row, so addNum is 2 + 4 = 6 and the
			// count is 16; 8 items give addNum 4 and a count of 12.
			int addNum = mResult.size() % ROW_SIZE == 0 ? ROW_SIZE : ROW_SIZE
					- (mResult.size() % ROW_SIZE) + ROW_SIZE;
			count = mHasLeft ? mResult.size() + addNum : mResult.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
			return position >= 0 && position < mResult.size() ? mResult
					.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
			return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every cell from size onward is a placeholder: blank, progress bar or text.
		if (position >= mResult.size()) {
			// position == mResult.size() ---> end position,in order to
			// loading next page
			if (position == mResult.size() && !mLoading) {
				mLoading = true;
				new Thread() {
					public void run() {
						synchronized (mLock) {
							List<T> tmps = mCallback.nextPage(mStart, mPageSize);
							addData(tmps);
						}
					}
				}.start();
			}
			// 补齐当前行后, position为4n+1时是自定义loadingbar,position为4n+2时是文字
			int rowLeftNum = mResult.size() % ROW_SIZE == 0 ? 0 : ROW_SIZE
					- (mResult.size() % ROW_SIZE);
			// Example with 10 items: rowLeftNum is 2, so cells 10 to 12 are blank, 13 is the
			// progress bar, 14 is the text and 15 is blank.
			int startLoadingbarIndex = rowLeftNum + 2 - 1;
			if (position == mResult.size() + startLoadingbarIndex) {
				convertView = mInflater.inflate(
						R.layout.briveno_gridview_loading_progressbar, parent,
						false);
			} else if (position == mResult.size() + startLoadingbarIndex + 1) {
				convertView = mInflater.inflate(
						R.layout.briveno_gridview_loading_textview, parent,
						false);
			} else {
				// Blank cells hide both divider lines, so the padding cells draw no grid lines.
				convertView = mInflater.inflate(R.layout.gridview_blank_item,
						parent, false);
				convertView.findViewById(R.id.vertical_parting_line)
						.setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.horizontal_parting_line)
						.setVisibility(View.INVISIBLE);
			}
			// A null tag makes the item branch inflate again instead of reusing a placeholder.
			convertView.setTag(null);
		} else {
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(mRes, parent, false);
			}
			// Unlike the list adapter, the position passed here is 0-based.
			convertView = mCallback.getView(position, convertView, parent,
					mResult.get(position));
		}
		return convertView;
	}

	/**
	 * Posts the fetched page to the main thread; a null list ends paging.
	 */
	public void addData(List<T> tmps) {
		Message msg = new Message();
		msg.obj = tmps;
		msg.what = NOTIFYTOCHANGE;
		mHandler.sendMessage(msg);
	}

	public interface IIFLYAPageAdapter<T> {
		public List<T> nextPage(int pstart, int pageSize);

		View getView(int position, View convertView, ViewGroup parent, T result);
	}
}
