/*
 * Holds one bitmap decoded within maxWidth and maxHeight from a local file or an app resource,
 * optionally reshaped by a StrokeRound, and reports its memory size to the pool. Both constructors
 * leave mBitmap null when decoding yields null, and getCacheSize then reports 0.
 */
package com.briveno.framework.memorycache.bitmap;

import android.graphics.Bitmap;

import com.briveno.framework.memorycache.ICacheable;
import com.briveno.framework.memorycache.util.BitmapUtil;
import com.briveno.framework.net.ICancelable;
import com.briveno.framework.support.app.FrameworkApplication;

public class BitmapCacheable implements ICacheable {

	private Bitmap mBitmap;

	public BitmapCacheable(StrokeRound strokeRound, String localPath,
			int maxWidth, int maxHeight, ICancelable... cancelables) {
		mBitmap = BitmapUtil.decodeBitmap(localPath, maxWidth, maxHeight,
				cancelables);
		// A strokeWidth above 0 draws a border in strokeColor; 0 or below only rounds the corners.
		if (mBitmap != null && strokeRound != null) {
			if (strokeRound.strokeWidth > 0) {
				mBitmap = BitmapUtil.createStrokeRoundBitmap(mBitmap,
						strokeRound.width, strokeRound.height, strokeRound.rx,
						strokeRound.ry, strokeRound.strokeWidth,
						strokeRound.strokeColor, cancelables);
			} else {
				mBitmap = BitmapUtil.createRoundBitmap(mBitmap,
						strokeRound.width, strokeRound.height, strokeRound.rx,
						strokeRound.ry, cancelables);
			}
		}
	}

	public BitmapCacheable(StrokeRound strokeRound, int resId, int maxWidth,
			int maxHeight, ICancelable... cancelables) {
		mBitmap = BitmapUtil.decodeBitmap(
				FrameworkApplication.INSTANCE.getResources(), resId, maxWidth,
				maxHeight, cancelables);
		if (mBitmap != null && strokeRound != null) {
			if (strokeRound.strokeWidth > 0) {
				mBitmap = BitmapUtil.createStrokeRoundBitmap(mBitmap,
						strokeRound.width, strokeRound.height, strokeRound.rx,
						strokeRound.ry, strokeRound.strokeWidth,
						strokeRound.strokeColor, cancelables);
			} else {
				mBitmap = BitmapUtil.createRoundBitmap(mBitmap,
						strokeRound.width, strokeRound.height, strokeRound.rx,
						strokeRound.ry, cancelables);
			}
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public int getCacheSize() {
		// Bytes per row times rows, e.g. a 100x100 ARGB_8888 bitmap has 400 row bytes and costs
		// 40000.
		return mBitmap == null ? 0 : mBitmap.getRowBytes() * mBitmap.getHeight();
	}

}
