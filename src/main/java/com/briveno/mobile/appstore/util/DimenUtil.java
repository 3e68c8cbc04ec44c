/*
 * Converts a dp value to whole pixels using the display metrics of the application singleton; for
 * example, 10 dp at density 1.5 gives 15.0, and 3 dp gives 4.5, which truncates to 4.
 */
package com.briveno.mobile.appstore.util;

import android.util.TypedValue;

import com.briveno.mobile.appstore.AppStoreApplication;

public class DimenUtil {
	//将dp转换为px
	public static int dp2px(float dp) {
		return Float.valueOf(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, 
						AppStoreApplication
						.getInstance()
						.getResources()
						.getDisplayMetrics()))
						.intValue();
	}
}
