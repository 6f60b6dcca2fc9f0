/*
 * Keeps the live home activity in a static field so killHome can finish it from anywhere.
 * onDestroy clears the field only if it still points to this instance.
 */
package com.galrobex.app;

import android.app.Activity;
import android.os.Bundle;

public class HomeActivity extends Activity {
	private static HomeActivity sHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sHome = this;
	}

	@Override
	protected void onDestroy() {
		if (sHome == this) {
			sHome = null;
		}
		super.onDestroy();
	}

	/**
	 * 关闭打开着的首页
	 */
	public static void killHome() {
		if (sHome != null) {
			sHome.finish();
			sHome = null;
		}
	}
}
