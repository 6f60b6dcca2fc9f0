/*
 * Robolectric tests drive TaskListDetailActivity for tasks picked by gid, each loaded from the
 * test server, and check which prices, icons and buttons show. Helpers make apps launchable in the
 * shadow package manager, set the usage-stats app-op and read notification 23, so a task can be
 * moved through download, install, app-open and web stages. Users are logged in by number and the
 * server answers differ per user, as with the rules link failing for user 30 and working for user
 * 1.
 */
package com.galrobex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrobex.app.bean.TaskDetailBean;
import com.galrobex.app.bean.UserToken;
import com.galrobex.app.net.HttpRequest;
import com.galrobex.app.net.ResponseXListener;
import com.galrobex.app.utils.AppOpenService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskDetailTest extends AppTestBase {

	/**
	 * Returns only once the title is filled, which marks the task as loaded.
	 */
	private static TaskListDetailActivity open(String gid) throws Exception {
		TaskListDetailActivity a = Robolectric.buildActivity(TaskListDetailActivity.class,
				new Intent(app(), TaskListDetailActivity.class).putExtra("gid", gid)).setup().get();
		waitFor(() -> tv(a, R.id.txt_title).length() > 0);
		return a;
	}

	private static TextView tv(Activity a, int id) {
		return a.findViewById(id);
	}

	private static String text(Activity a, int id) {
		return tv(a, id).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Compares icons by the drawable resource id the image was created from, not by pixels.
	 */
	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Adds an activity pkg.Main with a MAIN/LAUNCHER filter so the package counts as installed and
	 * launchable.
	 */
	private static void installApp(String pkg) {
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
		} catch (Exception e) {
			// The shadow call declares a checked exception; wrapping it fails the test without a
			// throws clause on callers.
			throw new AssertionError(e);
		}
	}

	/**
	 * Sets the usage-stats app-op for this app's uid, which the experience task checks before
	 * opening another app.
	 */
	private static void usageAccess(int mode) {
		shadowOf(app().getSystemService(AppOpsManager.class)).setMode("android:get_usage_stats", Process.myUid(),
				app().getPackageName(), mode);
	}

	private static Notification notification() {
		return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(23);
	}

	/**
	 * Only onSuccess sets the flag waited on; errors and failures leave it unset.
	 */
	private static void reportDownload(String gid, String pkg) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		HttpRequest.submitDownload(gid, pkg, new ResponseXListener<UserToken>() {
			public void onSuccess(UserToken t) {
				done.set(true);
			}

			public void onError(UserToken t) {
			}

			public void onFail(UserToken t) {
			}
		});
		waitFor(done::get);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void detailShowsNoteStagesAndButtonsByType() throws Exception {
		login(30);
		TaskListDetailActivity a = open("102");
		// Gid 102 has three reward stages, so all three prices show together.
		assertEquals("+1.0元 +0.5元 +0.3元", text(a, R.id.tv_main_price) + " " + text(a, R.id.tv_sub_price) + " "
				+ text(a, R.id.tv_third_price));
		assertTrue(shown(a, R.id.ll_sub) && shown(a, R.id.ll_third) && shown(a, R.id.btn_install_app));
		assertEquals(R.drawable.icon_cash_unlocked, icon(open("103"), R.id.iv_sub_icon));
		for (String gid : new String[] {"104", "105", "106"}) {
			Activity t = open(gid);
			assertTrue(gid, shown(t, R.id.btn_open_app) && !shown(t, R.id.btn_install_app));
		}
		TaskListDetailActivity f = open("101");
		assertEquals("水果消消乐", text(f, R.id.txt_title));
		assertEquals("+1.5元", text(f, R.id.tv_main_price));
		assertTrue(!shown(f, R.id.ll_sub) && !shown(f, R.id.ll_third) && shown(f, R.id.btn_install_app));
		TextView tips = tv(f, R.id.tx_main_tips);
		Spanned note = (Spanned) tips.getText();
		assertEquals("复制邀请码ABC123注册，阅读活动规则，安装试玩即得奖励", note.toString());
		// A TreeMap keys each clickable span by its text and sorts them, fixing the expected
		// order: "ABC123" first, then 安 (U+5B89) before 活 (U+6D3B).
		TreeMap<String, ClickableSpan> spans = new TreeMap<>();
		for (ClickableSpan s : note.getSpans(0, note.length(), ClickableSpan.class)) {
			spans.put(note.subSequence(note.getSpanStart(s), note.getSpanEnd(s)).toString(), s);
		}
		assertEquals("[ABC123, 安装试玩即得, 活动规则]", spans.keySet().toString());
		spans.get("ABC123").onClick(tips);
		assertEquals("ABC123", app().getSystemService(ClipboardManager.class).getText().toString());
		assertEquals("已复制：ABC123", toast());
		spans.get("活动规则").onClick(tips);
		// For user 30 the rules link ends in "用户不存在" (user does not exist) and opens nothing; as
		// user 1 it opens WebActivity with invite code "XM2016".
		waitFor(() -> "用户不存在".equals(toast()));
		assertNull(shadowOf(f).getNextStartedActivity());
		login(1);
		spans.get("活动规则").onClick(tips);
		waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent web = shadowOf(f).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("XM2016", web.getStringExtra("invitecode"));
	}

	@Test
	public void installDownloadsReportsAndStartsInstaller() throws Exception {
		login(31);
		shadowOf(BaseApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TaskListDetailActivity a = open("101");
		a.findViewById(R.id.btn_install_app).performClick();
		// The click swaps the install button for the progress row at once, before any data
		// arrives.
		assertTrue(shown(a, R.id.rl_download) && !shown(a, R.id.btn_install_app));
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK file is named after the task's package, and progress reads 100% when the
		// installer starts.
		assertTrue(install.getData().getPath().endsWith("/com.demo.fruitgame.apk"));
		assertEquals("100%", text(a, R.id.tv_progress));
		waitFor(() -> !Preferences.getInstance().getToken().isEmpty());
		DownloadManager dm = app().getSystemService(DownloadManager.class);
		// The screen answers any system download-complete broadcast with the installer, even for a
		// download it did not start.
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/x.apk")));
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(a).getNextStartedActivity().getType());
		// with the server down, the download report is sent again after a pause, not at once
		TaskListDetailActivity again = open("101");
		String server = System.getProperty(HttpRequest.SERVER_PROPERTY);
		// With the server on a port from freePort the report fails, as the awaited onFail log
		// shows.
		System.setProperty(HttpRequest.SERVER_PROPERTY, "http://localhost:" + freePort());
		try {
			again.findViewById(R.id.btn_install_app).performClick();
			waitFor(() -> ShadowLog.getLogsForTag("xinplus").stream().anyMatch(l -> l.msg.endsWith("onFail")));
			shadowOf(Looper.getMainLooper()).idle();
			// After the failure a message with what 5 waits on the screen's handler, so the report
			// is retried later, not at once.
			assertTrue(again.handler.hasMessages(5));
		} finally {
			System.setProperty(HttpRequest.SERVER_PROPERTY, server);
		}
		// a download that comes without its length stops with a message, and the button comes back
		TaskListDetailActivity noLength = open("107");
		noLength.findViewById(R.id.btn_install_app).performClick();
		// The expected toast ends in a space, so the match must include it.
		waitFor(() -> "下载失败：无法获知文件大小 ".equals(toast()));
		assertTrue(shown(noLength, R.id.btn_install_app));
		// Once the package is installed, task 101 offers open and screenshot-submit buttons
		// instead of install.
		installApp("com.demo.fruitgame");
		TaskListDetailActivity b = open("101");
		assertTrue(shown(b, R.id.btn_open_app) && shown(b, R.id.btn_submit_img) && !shown(b, R.id.btn_install_app));
		b.findViewById(R.id.btn_submit_img).performClick();
		Intent pic = shadowOf(b).getNextStartedActivity();
		assertEquals(TaskPictureActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals("101", ((TaskDetailBean) pic.getSerializableExtra("data")).getGid());
	}

	@Test
	public void experienceTaskNeedsUsageAccessAndMovesThroughStages() throws Exception {
		login(32);
		installApp("com.demo.newsreader");
		reportDownload("102", "com.demo.newsreader");
		usageAccess(AppOpsManager.MODE_IGNORED);
		TaskListDetailActivity a = open("102");
		ShadowActivity sa = shadowOf(a);
		View btn = a.findViewById(R.id.btn_open_app);
		assertTrue(shown(a, R.id.btn_open_app));
		btn.performClick();
		// With usage access ignored, the button opens the usage-access settings for a result
		// instead of the app.
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, sa.getNextStartedActivityForResult().intent.getAction());
		usageAccess(AppOpsManager.MODE_ALLOWED);
		btn.performClick();
		// With access allowed one click launches the app and starts AppOpenService with its
		// package and an open time of 10.
		assertEquals("com.demo.newsreader", sa.getNextStartedActivity().getComponent().getPackageName());
		Intent service = sa.getNextStartedService();
		assertEquals(AppOpenService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.demo.newsreader", service.getStringExtra("packageName"));
		assertEquals(10, service.getIntExtra("openTime", 0));
		// A status "true" broadcast marks the stage done: notification 23 reports the task
		// finished and the second stage icon turns unlocked.
		app().sendBroadcast(new Intent("com.galrobex.app.APPOPENRECEIVER").putExtra("status", "true"));
		waitFor(() -> notification() != null);
		assertEquals("任务“新闻快读”已完成", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon_cash_unlocked, icon(a, R.id.iv_sub_icon));
		sa.clearNextStartedActivities();
		// The next stage's service is not started during the click but later, still with open time
		// 10.
		btn.performClick();
		assertNull(sa.peekNextStartedService());
		waitFor(() -> sa.peekNextStartedService() != null);
		assertEquals(10, sa.getNextStartedService().getIntExtra("openTime", 0));
		// Clears earlier launches so the next get sees only this click's launch.
		sa.clearNextStartedActivities();
		login(33);
		btn.performClick();
		// As user 33 the app still opens but "未到任务时间！" (not time for the task yet) is shown and no
		// service starts.
		waitFor(() -> "未到任务时间！".equals(toast()));
		assertEquals("com.demo.newsreader", sa.getNextStartedActivity().getComponent().getPackageName());
		assertNull(sa.getNextStartedService());
	}

	@Test
	public void webTaskOpensForResultAndReloadsOnOk() throws Exception {
		login(34);
		Preferences.getInstance().setInviteCode("XG2016");
		TaskListDetailActivity a = open("104");
		a.findViewById(R.id.btn_open_app).performClick();
		Intent web = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TaskWebActivity.class.getName(), web.getComponent().getClassName());
		// The invite code sent to the web task is the one stored in Preferences.
		assertEquals("XG2016", web.getStringExtra("invitecode"));
		// Blanking the title makes the reload after RESULT_OK visible when the title comes back.
		tv(a, R.id.txt_title).setText("");
		shadowOf(a).receiveResult(web, Activity.RESULT_OK, null);
		// Read without waiting, so the notice is posted during the result itself, while the reload
		// is awaited.
		assertEquals("任务“浏览活动页”已完成", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		waitFor(() -> "浏览活动页".equals(text(a, R.id.txt_title)));
	}
}
