package com.briveno.framework.util;

import android.util.TypedValue;

import com.briveno.framework.support.app.FrameworkApplication;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>DimenUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>尺寸转换辅助类</li>
 * </ul>
 * </p>
 * 
 */

public class DimenUtil {
	/**
	 * 把dp转换为px
	 * 
	 * @param dpSize
	 * @return 返回转换尺寸
	 */
	public static int dp2px(int dpSize) {
		// Uses the display metrics of FrameworkApplication.INSTANCE, which must be non-null. The
		// float result is truncated, e.g. 3 dp at density 1.5 gives 4.5 and returns 4.
		return (int) TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						dpSize,
						FrameworkApplication.INSTANCE.getResources()
								.getDisplayMetrics());
	}

	/**
	 * 把sp转换为px
	 * 
	 * @param spSize
	 * @return 返回转换尺寸
	 */
	public static int sp2px(int spSize) {
		// The sp conversion also applies the user's font scale, then truncates like dp2px.
		return (int) TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_SP,
						spSize,
						FrameworkApplication.INSTANCE.getResources()
								.getDisplayMetrics());
	}
}
