/*
 * Identifies a bitmap by its source, target size and StrokeRound shape, and loads it on demand for
 * the cache pool. Equality and hashing use only CACHE_ID, so cancelables never affect identity.
 * createCache downloads http and https URLs to a temp file through HttpTempFileGet and decodes
 * inside the callback, treats any other string as a local path, and uses the resource id when no
 * URL was given. It returns null on cancellation, a failed download or a failed decode.
 */
package com.briveno.framework.memorycache.bitmap;

import android.util.Log;

import com.briveno.framework.memorycache.ICacheId;
import com.briveno.framework.net.ICancelable;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.CancelUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

public class BitmapCacheId implements ICacheId<BitmapCacheable> {

	/**
	 * Lets the anonymous listener hand back its result; the result is picked up only if the
	 * callback has run by the time HttpTempFileGet.get returns.
	 */
	private class ObjectWrapper<T> {
		T object;
	}

	private static final String TAG = BitmapCacheId.class.getSimpleName();

	/**
	 * Built from StrokeRound.toString, the source and the size, e.g. a null stroke, url a.png and
	 * 100x80 give null|a.png|100x80.
	 */
	private final String CACHE_ID;
	private ICancelable[] mCancelables;
	private StrokeRound mStrokeRound;

	private String mUrl;
	private int mResId;
	private int mMaxWidth;
	private int mMaxHeight;

	public BitmapCacheId(StrokeRound strokeRound, String url, int maxWidth,
			int maxHeight, ICancelable... cancelables) {
		mStrokeRound = strokeRound;
		mUrl = url;
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		CACHE_ID = strokeRound + "|" + mUrl + "|" + mMaxWidth + "x"
				+ mMaxHeight;
		mCancelables = cancelables;
	}

	/**
	 * Leaves mUrl null, which sends createCache to the resource branch.
	 */
	public BitmapCacheId(StrokeRound strokeRound, int resId, int maxWidth,
			int maxHeight, ICancelable... cancelables) {
		mStrokeRound = strokeRound;
		mResId = resId;
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		CACHE_ID = strokeRound + "|" + mResId + "|" + mMaxWidth + "x"
				+ mMaxHeight;
		mCancelables = cancelables;
	}

	@Override
	public BitmapCacheable createCache() {
		BitmapCacheable cache = null;
		if (isCanceled()) {
			return null;
		}
		final ObjectWrapper<BitmapCacheable> objectWrapper = new ObjectWrapper<BitmapCacheable>();
		if (mUrl != null) {
			if (mUrl.startsWith("http://") || mUrl.startsWith("https://")) {
				// Decoding happens in onResponse because the temp file is deleted as soon as the
				// callback returns.
				HttpTempFileGet.get(mUrl, null, null,
						new HttpTempFileGet.ITempFileResponseListener() {
							@Override
							public void onResponse(int statusCode,
									String tempFilePath,
									ICancelable... cancelables) {
								if (statusCode != HttpURLConnection.HTTP_OK) {
									if (Debug.enable()) {
										new IOException("图片资源异常" + mUrl)
												.printStackTrace();
									}
									return;
								}
								objectWrapper.object = new BitmapCacheable(
										mStrokeRound, tempFilePath, mMaxWidth,
										mMaxHeight, cancelables);
							}

							@Override
							public void onException(Exception e,
									ICancelable... cancelables) {
								if (Debug.enable()) {
									e.printStackTrace();
								}
							}

							@Override
							public void onCanceled() {
								if (Debug.enable()) {
									Log.d(TAG, "已经取消[下载/从磁盘读取]图片, " + mUrl);
								}
							}

						}, mCancelables);
			} else {
				if (!isCanceled()) {
					objectWrapper.object = new BitmapCacheable(mStrokeRound,
							mUrl, mMaxWidth, mMaxHeight, mCancelables);
				}
			}
		} else if (!isCanceled()) {
			objectWrapper.object = new BitmapCacheable(mStrokeRound, mResId,
					mMaxWidth, mMaxHeight, mCancelables);
		}
		// Rechecks cancellation after loading, so a bitmap finished after a cancel is dropped and
		// the pool stores nothing.
		if (objectWrapper.object != null
				&& objectWrapper.object.getBitmap() != null && !isCanceled()) {
			cache = objectWrapper.object;
		}
		return cache;
	}

	private boolean isCanceled() {
		return CancelUtil.isCanceled(mCancelables);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((CACHE_ID == null) ? 0 : CACHE_ID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BitmapCacheId other = (BitmapCacheId) obj;
		if (CACHE_ID == null) {
			if (other.CACHE_ID != null)
				return false;
		} else if (!CACHE_ID.equals(other.CACHE_ID))
			return false;
		return true;
	}

}
