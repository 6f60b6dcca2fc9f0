/*
 * Keeps at most one progress dialog in a static field. Showing a new one first dismisses the old
 * one, and removeLoadingDialog dismisses it and forgets it.
 */
package com.galrobex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 全局唯一的加载对话框
 */
public class DialogHelper {
	private static ProgressDialog sLoadingDialog;

	public static void loadingDialog(Context context, String message, boolean cancelable,
			DialogInterface.OnCancelListener listener) {
		// Dismisses any dialog still showing, so a second call never leaves an earlier dialog on
		// screen.
		removeLoadingDialog();
		sLoadingDialog = new ProgressDialog(context);
		sLoadingDialog.setMessage(message);
		sLoadingDialog.setCancelable(cancelable);
		sLoadingDialog.setCanceledOnTouchOutside(false);
		sLoadingDialog.setOnCancelListener(listener);
		sLoadingDialog.show();
	}

	public static void removeLoadingDialog() {
		if (sLoadingDialog != null) {
			sLoadingDialog.dismiss();
			sLoadingDialog = null;
		}
	}
}
