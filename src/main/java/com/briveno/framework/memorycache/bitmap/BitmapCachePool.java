/*
 * LruCachePool fixed to bitmap keys and values, with maxSize counted in bitmap bytes.
 */
package com.briveno.framework.memorycache.bitmap;

import com.briveno.framework.memorycache.LruCachePool;

public class BitmapCachePool extends
		LruCachePool<BitmapCacheId, BitmapCacheable> {

	public BitmapCachePool(int maxSize) {
		super(maxSize);
	}

}
