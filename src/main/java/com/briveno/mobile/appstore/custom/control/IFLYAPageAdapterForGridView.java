/*
 * Backs a two-column grid with paged data, adding footer cells after the items and fetching
 * further pages in the background. getCount sizes the list with a padding cell and footer cells
 * chosen by whether the item count is odd or even, and getView builds those cells past the last
 * item. When the first cell after the items is drawn, getView starts a worker thread that asks the
 * callback for page mStart and passes the result to addData. mHandler then appends that page,
 * advances mStart and refreshes the grid. setInitData must run before the grid reads the adapter.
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

public class IFLYAPageAdapterForGridView<T> extends BaseAdapter {
	protected LayoutInflater mInflater;
	/**
	 * Stays null until setInitData runs, and getCount reports 0 until then.
	 */
	protected Vector<T> mResult = null;
	protected Context mContext = null;
	protected IIFLYAPageAdapter<T> mCallback;
	protected IIIFLYAPageAdapter<T> mICallback;
	protected int mRes;
	protected int mLoadingRes;
	/**
	 * Counts the pages already loaded and is passed as the startPage of the next request.
	 */
	protected int mStart = 0;
	protected int mPageSize;

	/**
	 * Holds each fetch thread while it calls nextPage, so two fetches never run against the
	 * callback at once.
	 */
	protected Object mLock = new Object();
	/**
	 * Becomes false once a page shorter than mPageSize, or a null page, arrives, which removes the
	 * loading cells.
	 */
	public boolean mHasLeft = true;

	/**
	 * @param context 上下文
	 * @param callback 下一页回调
	 * @param pageSize 页大小
	 * @param res item资源
	 */
	public IFLYAPageAdapterForGridView(Context context,
			IIFLYAPageAdapter<T> callback, int pageSize, int res) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mCallback = callback;
		mPageSize = pageSize;
		mRes = res;
		mHasLeft = true;
	}
	
	/**
	 * @param context 上下文
	 * @param callback 下一页回调
	 * @param pageSize 页大小
	 * @param res item资源
	 * @param loadingRes 加载中资源
	 * @param errorFootRes 加载失败资源
	 */
	public IFLYAPageAdapterForGridView(Context context,
			IIIFLYAPageAdapter<T> callback, int pageSize, int res, int loadingRes, int errorFootRes) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mICallback = callback;
		mPageSize = pageSize;
		mRes = res;
		mHasLeft = true;
		mLoadingRes = loadingRes;
		mErrorFoot = errorFootRes;
	}

	/**
	 * 初始化分页适配器数据,第一组数据默认为startPage=0
	 * 
	 * @param iniData
	 *            首次加载的数据
	 * @throws Exception  iniData为null时抛出该异常
	 */
	public void setInitData(List<T> iniData) throws Exception {
		if (iniData != null) {		
			mResult = new Vector<T>();
			mResult.addAll(iniData);
			// For example, after setStartPosition(0), loading 10 items with a page size of 10
			// leaves mStart at 1 and mHasLeft true, so the next request is nextPage(1, 10).
			mStart++;
			if (iniData.size() < mPageSize) {
				mHasLeft = false;
			} else {
				mHasLeft = true;
			}
		} else {
			throw new Exception("IFLYAPageAdapter.setInitData()--->iniData =null");
		}
	}

	/**
	 * 设置数据起始页。通常在重复调用{@link IFLYAPageAdapter#setInitData(List)} 方法前需要设置起始页
	 * 
	 * @param idx 页号
	 */
	public void setStartPosition(int idx) {
		mStart = idx;
	}

	/**
	 * 获取当前加载的数据列表
	 * 
	 * @return List<T>  数据列表
	 */
	public List<T> getList() {
		return mResult;
	}

	@Override
	public int getCount() {
		if (mResult == null) {
			return 0;
		} else {
			
			// With 5 items this adds 1 cell, which fills the empty spot in the last row. With 4
			// items it adds 2 cells, which form a new row.
			addNum1 = (mResult.size()%2==1) ? 1: 2;
			/**
			 * 是否显示/footView
			 */
			if (mShowFootView) {
				return mResult.size() + addNum1;
			}
			
			// With 5 items the grid gets 3 extra cells: a blank cell, a progress cell and a text
			// cell. With 4 items it gets 2 extra cells: a progress cell and a text cell.
			addNum2 = (mResult.size()%2==1) ? 3: 2;

			return mHasLeft ? mResult.size() + addNum2 : mResult.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// Positions of footer and padding cells return null.
		if (position >= 0 && position < mResult.size()) {
			return mResult.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取当前起始页号
	 */
	public int getStartValue() {
		return mStart;
	}

	/**
	 * 获取页大小
	 */
	public int getPageSize() {
		return mPageSize;
	}
	
	/**是否显示/footView
	 * @param show true 显示 否则false
	 */
	public void setShowFootView(boolean show) {
		this.mShowFootView = show;
	}
	
	private boolean mShowFootView = false;
	private int mErrorFoot ;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;

		if (position >= mResult.size()) {
			if (mShowFootView) {  //下拉刷新的controlFoot
				// Relies on getCount having set addNum1 for the current item count before the grid
				// asks for views.
				if(addNum1 == 2){
					if (position == mResult.size()) {
						convertView = mInflater.inflate(mErrorFoot, parent, false);//footview是ERROR_FOOT上的FRESH
						convertView.setVisibility(View.VISIBLE);
						mICallback.getFootFreshView(position, convertView, parent);
					}else if (position == mResult.size()+1) {
						convertView = mInflater.inflate(R.layout.gridview_blank_item, parent, false);
					}
				}else{
					if (position == mResult.size()) {
						convertView = mInflater.inflate(mErrorFoot , parent, false);//footview是ERROR_FOOT上的FRESH
						convertView.setVisibility(View.VISIBLE);
						mICallback.getFootFreshView(position, convertView, parent);
					}
				}
			} else {//分页的controlFoot
				// mLoading stays true until the handler receives the page, so redrawing this cell
				// does not start a second fetch.
				if (position == mResult.size() && !mLoading) {
					mLoading = true;
					// 使用线程来进行读取操作，中断主线程对资源的读取
					new Thread() {
						public void run() {
							synchronized (mLock) {
								// Uses the callback with the footer refresh hook if one was given,
								// otherwise the plain callback.
								List<T> tmps = mICallback != null ? mICallback.nextPage(mStart, mPageSize) : mCallback.nextPage(mStart, mPageSize);
								addData(tmps);
							}
						};
					}.start();
				}
				
				if(mResult.size()%2 == 1){
					if (position == mResult.size()) {
						convertView = mInflater.inflate(R.layout.gridview_blank_item, parent, false);
					}else if (position == mResult.size()+1) {
						convertView = mInflater.inflate(R.layout.briveno_gridview_loading_progressbar, parent, false);
					}else if (position == mResult.size()+2) {
						convertView = mInflater.inflate(R.layout.briveno_gridview_loading_textview, parent, false);
					}
				}else{
					if (position == mResult.size()) {
						convertView = mInflater.inflate(R.layout.briveno_gridview_loading_progressbar, parent, false);
					}else if (position == mResult.size()+1) {
						convertView = mInflater.inflate(R.layout.briveno_gridview_loading_textview, parent, false);
					}
				}
			}
			convertView.setTag(null);
			itemView = convertView;
		} else {
			if (convertView == null || convertView.getTag() == null) {
				itemView = mInflater.inflate(mRes, parent, false);
			} else {
				itemView = convertView;
			}
			itemView = mICallback != null ? mICallback.getView(position, itemView, parent, mResult.get(position)) : mCallback.getView(position, itemView, parent, mResult.get(position));
		}
		
		return itemView;
	}

	private int addNum1;
	private int addNum2;
	private boolean mLoading = false;

	public interface IIFLYAPageAdapter<T> {
		View getView(int position, View convertView, ViewGroup parent, T itemData);

		List<T> nextPage(int startPage, int pageSize);
	}

	public interface IIIFLYAPageAdapter<T> {
		View getView(int position, View convertView, ViewGroup parent, T itemData);

		List<T> nextPage(int startPage, int pageSize);

		View getFootFreshView(int position, View convertView, ViewGroup parent);
	}

	private static final int NOTIFYTOCHANGE = 10;

	/**
	 * The handler runs on the thread that created the adapter, so mResult changes and
	 * notifyDataSetChanged happen there and not on the worker thread.
	 */
	Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NOTIFYTOCHANGE) {
				mLoading = false;
				@SuppressWarnings("unchecked")
				List<T> tmps = (List<T>) msg.obj;
				if (tmps != null) {
					if (tmps.size() < mPageSize)
						mHasLeft = false;
					else {
						mHasLeft = true;
					}
					mResult.addAll(tmps);
					// mStart advances only when a page arrives, so a null page does not skip a
					// page number.
					mStart++;
				} else {
					mHasLeft = false;
				}
				notifyDataSetChanged();

			}
		}
	};

	/**
	 * Called from the worker thread, so it only posts the page to mHandler and leaves mResult
	 * unchanged itself.
	 */
	public void addData(List<T> tmps) {
		Message msg = new Message();
		msg.obj = tmps;
		msg.what = NOTIFYTOCHANGE;
		mHandler.sendMessage(msg);
	}
}
