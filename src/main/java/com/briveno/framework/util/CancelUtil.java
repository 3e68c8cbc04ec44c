package com.briveno.framework.util;

import com.briveno.framework.net.ICancelable;

import java.lang.ref.Reference;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>CancelUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>取消辅助类</li>
 * </ul>
 * </p>
 * 
 */

public class CancelUtil {
	/**
	 * 判断给定的<code>ICancelable</code>中的任一是否被取消
	 * <p>
	 * 如果给定的cancelables为null或者元素中有null， 将作为未被取消对待
	 * </p>
	 * 
	 * @param cancelables
	 * @return 返回是否已经取消
	 */
	public static boolean isCanceled(ICancelable... cancelables) {
		// An empty or null argument list yields false.
		boolean canceled = false;
		if (cancelables != null) {
			for (ICancelable cancelable : cancelables) {
				// Null entries are skipped, so they count as not canceled.
				if (cancelable != null) {
					// Stops at the first canceled entry.
					if (cancelable.isCanceled()) {
						canceled = true;
						break;
					}
				}
			}
		}
		return canceled;
	}

	/**
	 * 判断给定的<code>ICancelable</code>中的任一是否被取消
	 * <p>
	 * 如果给定的cancelables为null或者元素中有null， 将作为未被取消对待；
	 * 引用的对象已被回收时，作为已取消对待
	 * </p>
	 * 
	 * @param cancelables
	 * @return 返回是否已经取消
	 */
	public static boolean isCanceled(Reference<ICancelable>... cancelables) {
		boolean canceled = false;
		if (cancelables != null) {
			for (Reference<? extends ICancelable> cancelableRef : cancelables) {
				if (cancelableRef != null) {
					// A cleared reference returns null, which counts as canceled, unlike a null
					// Reference entry.
					ICancelable cancelable = cancelableRef.get();

					// A canceled referent and a collected one are treated the same.
					if (cancelable == null || cancelable.isCanceled()) {
						canceled = true;
						break;
					}
				}
			}
		}
		return canceled;
	}
}
