package com.briveno.framework.util;

import java.util.Collection;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>CollectionUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>集合相关</li>
 * </ul>
 * </p>
 * 
 */

public class CollectionUtil {
	/**
	 * 判断集合是否为空 或者 集合的size = 0
	 * 
	 * @param value
	 *            集合
	 * @return 返回是否为空或者集合size是0
	 */
	public static boolean isEmpty(Collection<?> value) {
		// The short-circuit keeps size() from being called on null.
		return value == null || value.size() == 0;
	}
}
