/*
 * Builds cancelable two-button alert dialogs, either from caller-supplied texts or from a fixed
 * set of network-error string resources held by the context.
 */
package com.briveno.mobile.appstore.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.briveno.mobile.appstore.R;

public class AlertDialogFactory {

	/**
	 * One listener serves both buttons, so it must tell them apart by its which argument; because
	 * the dialog is cancelable, a back-press closes it without calling the listener.
	 */
	public static AlertDialog buildAlertDialog(Context context, String title,
			String message, String positiveButton, String netgativeButton,
			DialogInterface.OnClickListener onClickListener) {
		return new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveButton, onClickListener)
				.setNegativeButton(netgativeButton, onClickListener)
				.setCancelable(true).create();
	}

	/**
	 * Network-error variant: the positive button carries btn_retry and the negative carries
	 * btn_set, and both go to onClickListener.
	 */
	public static AlertDialog buildAlertDialog(Context context,
			DialogInterface.OnClickListener onClickListener) {
		return buildAlertDialog(
				context,
				context.getString(R.string.network_error_dialog_title),
				context.getString(R.string.be_ready_to_reload),
				context.getString(R.string.btn_retry),
				context.getString(R.string.btn_set), onClickListener);
	}
}
