/*
 * List adapter that grows one page at a time. setInitData or setFirstPage loads the first page.
 * When the list asks for the row just past the data, getView starts a thread that calls
 * nextPage(mStart, mPageSize). addData posts that result to mHandler, which appends it on the
 * handler's thread and refreshes the list. mHasLeft, set by whether a page came back full, decides
 * whether that extra row exists. With setShowFootView(true) and the error-footer constructor, the
 * extra row is the error footer drawn by getFootFreshView, and no fetch starts.
 */
package com.briveno.mobile.appstore.custom.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Vector;

public class IFLYAPageAdapter<T> extends BaseAdapter {
	
	/**
	 * True while the last page was full (size >= mPageSize); a short or null page ends paging.
	 */
	public boolean mHasLeft = true;
	
	protected Vector<T> mResult = null;
	protected Context mContext = null;
	// 用于分页
	public int mStart = 1;
	public int mPageSize;
	
	protected LayoutInflater mInflater;
	protected IIIFLYAPageAdapter<T> mICallback;
	// Set instead of mICallback by the constructor without an error footer.
	protected IIFLYAPageAdapter<T> mCallback;
	protected int mRes;
	protected int mLoadingRes;
	private int mErrorFoot;
	/**
	 * Fetch threads hold this lock, so two nextPage calls never overlap.
	 */
	protected Object mLock = new Object();
	private boolean mShowFootView = false;
	// Set while a next-page fetch is in flight; read and written on the main thread only.
	private boolean mLoading = false;
	
	private static final int NOTIFYTOCHANGE = 11;

	@SuppressWarnings("unchecked")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == NOTIFYTOCHANGE) {
				mLoading = false;
				List<T> tmps = (List<T>) msg.obj;
				if (tmps != null) {
					// Example with mPageSize 20: a page of 20 keeps mHasLeft true and advances
					// mStart; a page of 7 ends paging.
					if (tmps.size() < mPageSize) {
						mHasLeft = false;
					} else {
						mHasLeft = true;
					}
					// mResult is created by setInitData, so that must run before any fetched page
					// arrives.
					mResult.addAll(tmps);
					mStart++;
				}else{
					mHasLeft = false;
				}
			}
			// This runs for every message, not only NOTIFYTOCHANGE.
			notifyDataSetChanged();
		}
	};

	public IFLYAPageAdapter(Context context, IIIFLYAPageAdapter<T> callback,
			int pageSize, int res, int loadingRes, int errorFootRes) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mICallback = callback;
		this.mPageSize = pageSize;
		this.mRes = res;
		this.mLoadingRes = loadingRes;
		this.mHasLeft = true;
		this.mErrorFoot = errorFootRes;
	}

	/**
	 * No error footer: setShowFootView(true) then only keeps the loading row.
	 */
	public IFLYAPageAdapter(Context context, IIFLYAPageAdapter<T> callback,
			int pageSize, int res, int loadingRes) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mCallback = callback;
		this.mPageSize = pageSize;
		this.mRes = res;
		this.mLoadingRes = loadingRes;
		this.mHasLeft = true;
	}

	/**
	 * 初始化第一页的数据项
	 * 
	 * @param iniData
	 * @throws Exception 
	 */
	public void setInitData(List<T> iniData) throws Exception {
		// A null page throws a checked Exception and leaves the current list untouched.
		if (iniData == null)
			throw new Exception("IFLYAPageAdapter.setInitData()--->iniData =null");
		// Replaces the list rather than appending to it; the increment below gives the next page
		// number to request.
		this.mResult = new Vector<T>();
		this.mResult.addAll(iniData);
		mStart++;
		if (iniData.size() < mPageSize) {
			mHasLeft = false;
		} else {
			mHasLeft = true;
		}
	}
	
	/**
	 * Sets a fetched first page, counting from position 1. Sections call it from their handler,
	 * on the thread where the list reads the adapter. A null page is ignored.
	 */
	public void setFirstPage(List<T> pPage) {
		if (pPage != null) {
			// Reset to 1, so setInitData's increment leaves mStart at 2, the next page passed to
			// nextPage.
			setStartPosition(1);
			try {
				setInitData(pPage);
			} catch (Exception e) {
				e.printStackTrace();
			}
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
		// Returns 0 with no data, data + 1 when the error footer is on, data + 1 loading row while
		// mHasLeft is true, and otherwise data only; for example 20 items with more left gives 21.
		return mResult == null ? 0 : mShowFootView && mICallback != null ? mResult.size()+1 :
			mHasLeft ? mResult.size() + 1 : mResult.size();
	}
	
	// 获得当前分页的起始值
	public int getStartValue(){
		return mStart;
	}
	
	// 获得分页的大小
	public int getPageSize() {
		return this.mPageSize;
	}

	public void setShowFootView(boolean b) {
		this.mShowFootView = b;
	}
	
	@Override
	public Object getItem(int position) {
		// Out-of-range positions, including the footer row, return null.
		return position >= 0 && position < mResult.size() ?
				mResult.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
			return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		// The row at index size is the footer; it is inflated fresh with a null tag, so the check
		// below never reuses it as an item.
		if (position == mResult.size()) {
			if (mShowFootView && mICallback != null) {
				convertView = mInflater.inflate(this.mErrorFoot, parent, false);
				convertView.setTag(null);
				convertView.setVisibility(View.VISIBLE);
				mICallback.getFootFreshView(position, convertView, parent);
			} else {
				convertView = mInflater.inflate(this.mLoadingRes, parent, false);
				convertView.setTag(null);
				// mLoading stops a second thread from starting when the loading row is redrawn
				// before the page arrives; the handler clears it.
				if (!mLoading) {
				mLoading = true;
				new Thread() {
					public void run() {
						synchronized (mLock) {
							// If both callbacks are set, mCallback wins; each constructor sets
							// only one.
							List<T> tmps = mCallback != null ? mCallback.nextPage(mStart, mPageSize)
									: mICallback.nextPage(mStart, mPageSize);
							System.out.println(String.format("tmps null:%s,size:%s,mStart:%s,mPageSize:%s"
									,tmps == null,tmps==null?0:tmps.size(),mStart,mPageSize));
							addData(tmps);
						}
					}
				}.start();
				}
			}
			view = convertView;
		} else {
			// Views with a null tag are inflated again from mRes, so reuse happens only for views
			// the callback tagged.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(mRes, parent, false);
			}
			// The callback receives a 1-based position.
			view = mCallback != null ? mCallback.getView(position + 1, convertView, parent, mResult.get(position))
					: mICallback.getView(position + 1, convertView, parent, mResult.get(position));
		}
		return view;
	}

	/**
	 * Safe to call from the fetch thread because it only posts a message; a null list ends paging.
	 */
	public void addData(List<T> vTmps) {
		Message msg = new Message();
		msg.obj = vTmps;
		msg.what = NOTIFYTOCHANGE;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public interface IIFLYAPageAdapter<T> {
		public List<T> nextPage(int pstart, int pageSize);

		View getView(int position, View convertView, ViewGroup parent, T result);
	}

	public interface IIIFLYAPageAdapter<T> {
		public List<T> nextPage(int pstart, int pageSize);

		View getView(int position, View convertView, ViewGroup parent, T result);
		
		View getFootFreshView(int position, View convertView, ViewGroup parent);
	}
}
