/*
 * Runs the subclass hook onSafetyRun and passes any Exception it throws to onException, which by
 * default logs it only while Debug is enabled.
 */
package com.briveno.framework.support.java.lang;

import android.util.Log;

import com.briveno.framework.support.os.Debug;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.support.java.lang
 * </p>
 * <p>
 * <b>类名：</b>SafetyRunnable
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>安全的runnable, 做了异常处理</li>
 * </ul>
 * </p>
 * 
 */

public class SafetyRunnable implements Runnable {
	private static final String TAG = SafetyRunnable.class.getSimpleName();

	/**
	 * Final so subclasses cannot skip the catch; Errors and other non-Exception throwables still
	 * propagate to the caller.
	 */
	@Override
	public final void run() {
		try {
			onSafetyRun();
		} catch (Exception e) {
			onException(e);
		}
	}

	protected void onSafetyRun() throws Exception {

	}

	protected void onException(Exception e) {
		if (Debug.enable()) {
			Log.w(TAG, "got an exception at SafetyRunnable", e);
			e.printStackTrace();
		}
	}
}
