package com.briveno.framework.memorycache;

/**
 * 提供缓存的资源池
 * 
 * @param K
 *            资源管理标识，资源存取的Key，针对每个资源对象需要根据应实现{@link #equals(Object)}, {@link #hashCode()}
 * 
 * @param V
 *            资源对象
 */
public interface ICachePool<K extends ICacheId<?>, V extends ICacheable> {

	/**
	 * 获取从资源池缓存的资源对象
	 * 
	 * @param cacheId
	 *            资源管理标识
	 * @param fromMemoryOnly
	 *            是否只从内存中已有的缓存获取；为false时，资源池中不存在则根据资源标识创建
	 * @return 资源对象，如果获取不到，则返回为空
	 */
	public V getCache(K cacheId, boolean fromMemoryOnly);

	/**
	 * 将资源对象处理之后缓存到缓存池
	 * 
	 * @param cacheId
	 *            资源管理标识
	 * @param value
	 *            资源对象
	 */
	public void putCache(K cacheId, V value);

	/**
	 * 从资源池中移除指定的资源对象
	 * 
	 * @param cacheId
	 *            资源管理标识
	 */
	public void removeCache(K cacheId);

	/**
	 * 将资源池中的资源对象全部清掉
	 */
	public void clearAllCache();
}
