package com.briveno.framework.util;

import android.os.Looper;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>ThreadUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>线程辅助类</li>
 * </ul>
 * </p>
 * 
 */

public class ThreadUtil {
	/**
	 * 判断当前线程是否为UI（主）线程
	 * 
	 * @return 当前线程的Looper是主Looper时返回true
	 */
	public static boolean isUiThread() {
		// A thread without a Looper gets null from myLooper, so it never counts as the UI thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
