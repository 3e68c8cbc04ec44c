/*
 * Caches values in two layers: a size-bounded LruCache of strong references, and an unbounded map
 * of SoftReferences that keeps LRU-evicted values reachable until the garbage collector clears
 * them. An LRU miss falls back to the soft map and then to the key's createCache, and the result
 * is recorded in both layers. Put, remove and clear touch both layers.
 */
package com.briveno.framework.memorycache;

import android.support.v4.util.LruCache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LruCache包装实现，增加不受CacheSize限制的SoftReference缓存
 * 
 * @param K
 *            资源标识，需要实现 {@link #equals(Object)}, {@link #hashCode()}，根据{@link ICacheId#createCache()}创建资源
 * @param V
 *            缓存的资源实体
 */
public class LruCachePool<K extends ICacheId<V>, V extends ICacheable>
		implements ICachePool<K, V> {

	private class AutoCreateLruCache extends LruCache<K, V> {

		public AutoCreateLruCache(int maxSize) {
			super(maxSize);
		}

		/**
		 * Called by LruCache.get on a miss; a null return makes get yield null and stores nothing.
		 */
		@Override
		protected V create(K key) {
			final Reference<V> referenceCache = mCache.get(key);
			if (referenceCache != null) {
				final V cache = referenceCache.get();
				if (cache != null) {
					return cache;
				}
			}
			final V cache = key.createCache();
			if (cache != null) {
				mCache.put(key, new SoftReference<V>(cache));
			}
			return cache;
		}

		@Override
		protected int sizeOf(K key, V value) {
			// maxSize is measured in the same units that getCacheSize returns.
			return value == null ? 0 : value.getCacheSize();
		}
	}

	private final Map<ICacheId<V>, Reference<V>> mCache;

	private final LruCache<K, V> mLimitCache;

	public LruCachePool(int maxSize) {
		mLimitCache = new AutoCreateLruCache(maxSize);
		mCache = new ConcurrentHashMap<ICacheId<V>, Reference<V>>();
	}

	@Override
	public V getCache(K cacheId, boolean fromMemoryOnly) {
		V cacheable = null;
		// This path never builds; a soft hit is put back into the LRU so it counts against maxSize
		// again.
		if (fromMemoryOnly) {
			Reference<V> reference = mCache.get(cacheId);
			if (reference != null) {
				cacheable = reference.get();
				if (cacheable != null) {
					mLimitCache.put(cacheId, cacheable);
				}
			}
		} else {
			cacheable = mLimitCache.get(cacheId);
		}
		return cacheable;
	}

	@Override
	public void removeCache(K cacheId) {
		mCache.remove(cacheId);
		mLimitCache.remove(cacheId);
	}

	@Override
	public void clearAllCache() {
		mCache.clear();
		mLimitCache.evictAll();
	}

	@Override
	public void putCache(K cacheId, V value) {
		mCache.put(cacheId, new SoftReference<V>(value));
		mLimitCache.put(cacheId, value);
	}

}
