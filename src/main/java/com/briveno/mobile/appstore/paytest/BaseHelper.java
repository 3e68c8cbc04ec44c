/*
 * Shows an alert with a title, message, icon and one confirm button that only dismisses it; a null
 * or finishing activity gets no dialog.
 */
package com.briveno.mobile.appstore.paytest;

import android.app.Activity;
import android.app.AlertDialog;

public class BaseHelper {

	/**
	 * 显示提示对话框
	 */
	public static void showDialog(Activity context, String title, String msg, int iconRes) {
		if (context == null || context.isFinishing())
			return;
		new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title)
				.setMessage(msg).setPositiveButton("确定", null).show();
	}
}
