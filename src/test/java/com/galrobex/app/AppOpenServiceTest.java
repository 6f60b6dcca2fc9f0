/*
 * Checks the broadcasts AppOpenService sends on the com.galrobex.app.APPOPENRECEIVER action, and
 * BackgroundUtil.queryUsageStats, against usage stats placed in the shadow UsageStatsManager.
 * listen collects the "status" extra of each broadcast in order, and used records a package as
 * last used some milliseconds ago. start sends one start command. after advances the paused main
 * looper clock and returns the statuses seen so far as a list string.
 */
package com.galrobex.app;

import static com.galrobex.app.library.BackgroundUtil.queryUsageStats;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galrobex.app.utils.AppOpenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AppOpenService is instrumented so its System.currentTimeMillis follows the paused looper clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galrobex.app.utils")
public class AppOpenServiceTest {
	private static final String PKG = "com.demo.newsreader";
	/**
	 * Filled by the receiver on the main looper and shared by all the steps of one test.
	 */
	private final List<String> statuses = new ArrayList<>();

	@Before
	public void listen() {
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				statuses.add(i.getStringExtra("status"));
			}
		}, new IntentFilter("com.galrobex.app.APPOPENRECEIVER"));
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void used(String pkg, long ago) {
		// The time is relative to the clock at the moment used is called, so a later call marks a
		// package as more recently used.
		long t = System.currentTimeMillis() - ago;
		shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
				UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(t).setLastTimeStamp(t)
						.setLastTimeUsed(t).build());
	}

	private static void start(String pkg, int openTime) {
		Robolectric.buildService(AppOpenService.class, new Intent(app(), AppOpenService.class)
				.putExtra("packageName", pkg).putExtra("openTime", openTime)).create().startCommand(0, 1);
	}

	private String after(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return statuses.toString();
	}

	@Test
	public void reportsTrueOnceAppStayedOpenPastOpenTime() throws Exception {
		used("com.other", 60000);
		used(PKG, 1000);
		start(PKG, 10);
		// With PKG as the most recent package and an openTime of 10, nothing is sent within 15
		// seconds, one true arrives by 20, and no second status follows by 50.
		assertEquals("[]", after(15));
		assertEquals("[true]", after(5));
		assertEquals("[true]", after(30));
	}

	@Test
	public void reportsFalseForMissingInputAndAfterThreeClosedChecksInARow() throws Exception {
		AppOpenService restarted = Robolectric.buildService(AppOpenService.class).create().get();
		// A restart with a null Intent stops the service by itself and is not sticky.
		assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
		assertTrue(shadowOf(restarted).isStoppedBySelf());
		start("", 10);
		start(PKG, 0);
		// An empty package and an openTime of 0 each yield false without the clock moving.
		assertEquals("[false, false]", after(0));
		statuses.clear();
		used(PKG, 60000);
		used("com.other", 50000);
		start(PKG, 10);
		// Here com.other starts as the most recent package; across the steps of 10, 5, 10 and 5
		// seconds, a single false appears only at the last, and none follows.
		assertEquals("[]", after(10));
		used(PKG, 20000);
		assertEquals("[]", after(5));
		used("com.other", 10000);
		assertEquals("[]", after(10));
		assertEquals("[false]", after(5));
		assertEquals("[false]", after(30));
	}

	@Test
	public void queryUsageStatsIsTrueOnlyForMostRecentPackage() throws Exception {
		assertFalse(queryUsageStats(app(), PKG));
		// PKG is used 2 seconds ago and com.other 1 second ago, so only com.other counts as most
		// recent.
		used(PKG, 2000);
		used("com.other", 1000);
		assertFalse(queryUsageStats(app(), PKG));
		assertTrue(queryUsageStats(app(), "com.other"));
	}
}
