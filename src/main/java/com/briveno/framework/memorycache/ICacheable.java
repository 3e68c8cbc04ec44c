package com.briveno.framework.memorycache;

/**
 * The value returned is the unit in which the pool's maxSize is counted.
 */
public interface ICacheable {

	/**
	 * 资源对象需要告诉资源池，所拥有的资源大小
	 * 
	 * @return 大小的值
	 */
	public int getCacheSize();
}
