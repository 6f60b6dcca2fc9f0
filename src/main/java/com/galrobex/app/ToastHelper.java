/*
 * Shows toasts through BaseApp's application context, so callers need no Context. The completion
 * variant simply calls showLongInfo.
 */
package com.galrobex.app;

import android.widget.Toast;

public class ToastHelper {
	public static void showLongInfo(String message) {
		Toast.makeText(BaseApp.getInstance(), message, Toast.LENGTH_LONG).show();
	}

	public static void showShortInfo(String message) {
		Toast.makeText(BaseApp.getInstance(), message, Toast.LENGTH_SHORT).show();
	}

	/** 操作完成的提示 */
	public static void showLongCompleteMessage(String message) {
		showLongInfo(message);
	}
}
