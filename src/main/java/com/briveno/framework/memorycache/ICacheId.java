package com.briveno.framework.memorycache;

/**
 * Implementations act as cache keys, so equal ids must produce interchangeable resources.
 */
public interface ICacheId<T extends ICacheable> {

	/**
	 * 根据{@link #equals(Object)},{@link #hashCode()}定义的CacheId创建Cache资源
	 * 
	 * @return 创建后的Cache资源
	 */
	public T createCache();
}
