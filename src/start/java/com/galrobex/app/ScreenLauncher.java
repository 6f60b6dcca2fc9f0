/*
 * Opens one activity of the app under Robolectric, as a device would, using settings read from
 * system properties, then prints what the screen shows. start builds the Intent and the optional
 * login, registers the MediaStore provider and creates the activity. For the wait period it then
 * drives the main looper and grants every permission request it sees. Finally print walks the
 * window, then the latest dialog if it is showing, and the latest toast text is printed.
 */
package com.galrobex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: does the Android host's part for one screen under Robolectric.
 * -Dscreen=SettingsActivity (a class of com.galrobex.app), -Dextras=key=value,key=value (string extras),
 * -Dwait=seconds to let the main looper run for the server's answers, -Duid=1 for a user who logged in earlier.
 * Prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent();
		intent.setClassName("com.galrobex.app", "com.galrobex.app." + System.getProperty("screen", "SettingsActivity"));
		// The default "" splits into one empty string, which has no '=' and is skipped. Only the
		// first '=' splits a pair, so "q=a=b" gives key q with value "a=b".
		for (String pair : System.getProperty("extras", "").split(",")) {
			if (pair.contains("=")) {
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		if (System.getProperty("uid") != null) {
			// the login a device keeps where Preferences reads it
			AppTestBase.login(Integer.parseInt(System.getProperty("uid")));
		}
		// Registered before the activity is built, so queries made during setup reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowActivity.PermissionsRequest answered = null;
		// The wait is in seconds and may be fractional: the default 3 sets the end 3,000,000,000
		// ns from now.
		long end = System.nanoTime() + (long) (Double.parseDouble(System.getProperty("wait", "3")) * 1e9);
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			// Compared by identity so each request is answered once, even though
			// getLastRequestedPermission keeps returning the same request.
			if (request != null && request != answered) {
				// a user who allows what is asked
				answered = request;
				shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			// Gives threads that answer from the server time to post to the looper before the next
			// idle.
			Thread.sleep(50);
		}
		System.out.println("== " + screen.getSimpleName());
		print(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree; texts print depth first in child
		// order, and empty ones are skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
