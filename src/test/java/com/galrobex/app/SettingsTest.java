/*
 * Robolectric tests drive SettingsActivity and the APK download service against the server named
 * by the galrobex.server property. Each test sets the installed versionCode before an update
 * check, so the server's answer reads as up to date at 3, as an optional update at 2 and as a
 * forced update at 1. Login state comes from login and Preferences, and it decides whether the
 * logout button shows. Started services and activities are read from Robolectric's queues, where
 * get removes an entry and peek leaves it.
 */
package com.galrobex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.IMSettingActivity;
import com.galrobex.app.utils.APKTOupdateDownService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;

/** Settings screen, update check and download, logout and navigation. */
public class SettingsTest extends AppTestBase {

	/**
	 * Overwrites versionCode on the package info Robolectric keeps for this app, which the screen
	 * compares with the server's version: 2 gives "有新版本" (new version) and 3 gives "已是最新版"
	 * (already latest).
	 */
	private static void ver(int code) {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.galrobex.app").versionCode = code;
	}

	/**
	 * The version is set before setup because the update check starts while the screen is created,
	 * as the waits right after each open show.
	 */
	private static SettingsActivity open(int code) {
		ver(code);
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static TextView line(SettingsActivity a) {
		return a.findViewById(R.id.update_subtitle);
	}

	private static void click(SettingsActivity a, int id) {
		a.findViewById(id).performClick();
	}

	private static ShadowApplication sa() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/**
	 * Removes the intent it returns from the queue, so two calls never see the same service; null
	 * means none is queued.
	 */
	private static Intent started() {
		return sa().getNextStartedService();
	}

	/** Runs the main looper for a while so that late server answers would arrive. */
	private static void settle() throws InterruptedException {
		// Fifty idles with 10 ms sleeps, about half a second; used where a test asserts that
		// something did not happen, which waiting on a condition cannot show.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void screenShowsTitleUpdateLineLogoutAndCloses() throws Exception {
		login(1);
		SettingsActivity a = open(2);
		assertEquals("设置", ((TextView) a.findViewById(R.id.title_name)).getText().toString());
		waitFor(() -> "有新版本".equals(line(a).getText().toString()));
		assertEquals(Color.RED, line(a).getCurrentTextColor());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_logout).getVisibility());
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.isFinishing());
		// Clearing Preferences drops the login, so the second screen hides the logout button.
		Preferences.getInstance().clear();
		SettingsActivity b = open(3);
		waitFor(() -> "已是最新版".equals(line(b).getText().toString()));
		assertEquals(b.getResources().getColor(R.color.over_new_apk), line(b).getCurrentTextColor());
		assertEquals(View.GONE, b.findViewById(R.id.btn_logout).getVisibility());
		click(b, R.id.btn_return);
		assertTrue(b.isFinishing());
	}

	@Test
	public void updateLineAndLogoutButtonRules() throws Exception {
		// a forced update (status 2) is also a new version; the logout button follows a login on resume
		ver(1);
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity a = c.get();
		waitFor(() -> "有新版本".equals(line(a).getText().toString()));
		assertEquals(View.GONE, a.findViewById(R.id.btn_logout).getVisibility());
		login(1);
		// The button turns visible only after resume, so its visibility is decided on resume, not
		// once at creation.
		c.pause().resume();
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_logout).getVisibility());
		// no server answer leaves the line empty
		String server = System.getProperty("galrobex.server");
		// Nothing listens on port 1, so the check gets no answer; finally puts the property back
		// for later tests.
		System.setProperty("galrobex.server", "http://localhost:1");
		try {
			SettingsActivity b = open(2);
			// settle rather than waitFor, because the point is that the line stays empty after a
			// late answer would have come.
			settle();
			assertEquals("", line(b).getText().toString());
		} finally {
			System.setProperty("galrobex.server", server);
		}
	}

	@Test
	public void checkUpdateByServerStatus() throws Exception {
		SettingsActivity a = open(3);
		waitFor(() -> line(a).getText().length() > 0);
		click(a, R.id.check_update_layout);
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(started());
		// The next click reads the new code, so the version is read on every check, not only at
		// creation.
		ver(2);
		click(a, R.id.check_update_layout);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// An optional update only asks: no service starts until "立即更新" (update now) is pressed.
		assertNull(started());
		assertEquals("立即更新", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = started();
		assertEquals(APKTOupdateDownService.class.getName(), i.getComponent().getClassName());
		assertEquals("新加", i.getStringExtra("app_name"));
		assertTrue(i.getStringExtra("address").endsWith("/files/app-1.2.apk"));
		assertTrue(i.getStringExtra("plu").startsWith("1.2 版本更新"));
		// Forgets the earlier dialog so the last null check can only fail on a dialog from the
		// forced case.
		ShadowAlertDialog.reset();
		ver(1);
		click(a, R.id.check_update_layout);
		// peek leaves the intent queued for the next line; at version 1 the download starts at
		// once with no dialog.
		waitFor(() -> sa().peekNextStartedService() != null);
		i = started();
		assertEquals(APKTOupdateDownService.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("address").endsWith("/files/app-1.2.apk"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static ServiceController<APKTOupdateDownService> download(String address) {
		Intent i = new Intent(app(), APKTOupdateDownService.class).putExtra("app_name", "新加").putExtra("address", address);
		// Starts the service directly with the extras the settings screen sends, so the download
		// tests need no screen.
		return Robolectric.buildService(APKTOupdateDownService.class, i).create().startCommand(0, 1);
	}

	@Test
	public void downloadServiceFetchesApkAndOpensInstaller() throws Exception {
		String address = System.getProperty("galrobex.server") + "/files/app-1.2.apk";
		ServiceController<APKTOupdateDownService> s = download(address);
		waitFor(() -> sa().peekNextStartedActivity() != null);
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "新加.apk");
		// The saved file must be as long as the Content-Length the server gives for the same
		// address, so a partial write fails.
		assertEquals(new URL(address).openConnection().getContentLengthLong(), apk.length());
		Intent view = sa().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(Uri.fromFile(apk), view.getData());
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
	}

	@Test
	public void failedDownloadOpensNoInstallerAndStops() throws Exception {
		ServiceController<APKTOupdateDownService> s = download(System.getProperty("galrobex.server") + "/files/none.apk");
		waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
		assertNull(sa().getNextStartedActivity());
	}

	@Test
	public void logoutClearsLoginClosesHomeAndOpensThirdparty() throws Exception {
		login(1);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SettingsActivity a = open(2);
		click(a, R.id.btn_logout);
		waitFor(() -> !Preferences.getInstance().isLogin());
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		// The latest dialog is no longer showing once logout has finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, a.findViewById(R.id.btn_logout).getVisibility());
		assertTrue(home.isFinishing());
		// After 400 ms of looper time nothing is started and the screen is still open, so the move
		// to ThirdpartyActivity is delayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).peekNextStartedActivity());
		// Another 100 ms runs that delayed step, which opens ThirdpartyActivity and finishes
		// settings.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ThirdpartyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void rowsOpenTheirScreensAndLongPressToastsVersion() {
		SettingsActivity a = open(2);
		int[] ids = {R.id.about_us_layout, R.id.imsetting_layout, R.id.feedback_layout, R.id.newp_gift, R.id.call_for_yh};
		Class<?>[] screens = {AboutUsActivity.class, IMSettingActivity.class, UserFeedbackActivity.class,
				GiftTOFirstUserActivity.class, CallTOpeopleActivity.class};
		for (int i = 0; i < ids.length; i++) {
			click(a, ids[i]);
			// Each get consumes its intent, so pass i sees only what click i started in
			// screens[i].
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		a.findViewById(R.id.about_us_layout).performLongClick();
		assertEquals("Version:1.1,Channel:official", ShadowToast.getTextOfLatestToast());
	}
}
