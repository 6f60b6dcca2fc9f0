/*
 * Drives SelectMultiPicActivity and SelectTaskPicActivity over six pictures made in a temporary
 * folder and served through the media-store provider. Before each test, pictures writes the files
 * with set sizes and times. open grants storage, builds a picker and waits until its grid has an
 * adapter. The small helpers read the grid items, click a tile's checkbox, read the title and
 * press confirm. Each test then checks ordering, pick limits, camera shots, uploads, the storage
 * permission route or single choice through the started Intent, the result, the title or the
 * toast.
 */
package com.galrobex.app;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_OK;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galrobex.app.utils.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The multi and single picture pickers over the media-store stand-in. */
public class PicturePickersTest extends AppTestBase {
	/**
	 * A short name for the multi-picker class, which the tests use many times.
	 */
	private static final Class<SelectMultiPicActivity> M = SelectMultiPicActivity.class;
	/** The media store's scan_file answer, which Intent needs for a file:// camera output (targetSdk 23). */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Paths of the four pictures the pickers are expected to list; s.png and t.png are made too
	 * but are expected to be filtered out.
	 */
	private String a, b, x1, x2;

	@Before
	public void pictures() throws Exception {
		File r = tmp.getRoot(), x = new File(r, "xinjia");
		// A fixed base time, so each picture's last-modified value is known: a is the oldest at
		// t+1000 and t.png the newest at t+6000.
		long t = 1_600_000_000_000L;
		a = picture(r, "a.png", 500, 500, t + 1000).getPath();
		x1 = picture(x, "x1.png", 500, 500, t + 2000).getPath();
		b = picture(r, "b.png", 600, 450, t + 3000).getPath();
		x2 = picture(x, "x2.png", 400, 400, t + 4000).getPath();
		// This one is 300 wide and 800 high, and t.png below is 399 high; neither appears in the
		// lists, while x2 at exactly 400 by 400 does.
		picture(r, "s.png", 300, 800, t + 5000);
		picture(x, "t.png", 800, 399, t + 6000);
		mediaStore(r);
	}

	private static ShadowApplication sh() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static Intent in() {
		return new Intent();
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) throws Exception {
		// Granted before the activity is built, so the picker scans at once instead of asking;
		// storagePermissionRoutesScanOrRefusal relies on this to reset the permission on each pass
		// of its loop.
		sh().grantPermissions(READ_EXTERNAL_STORAGE);
		T ac = Robolectric.buildActivity(c, i).setup().get();
		// The scan finishes on another thread, so the adapter appears only after the main looper
		// has run.
		waitFor(() -> grid(ac).getAdapter() != null);
		return ac;
	}

	private static GridView grid(Activity ac) {
		GridView g = ac.findViewById(R.id.gridview_multi_pic);
		// The multi picker's layout has gridview_multi_pic; otherwise the task picker's grid is
		// used.
		return g != null ? g : ac.findViewById(R.id.gridview_task_pic);
	}

	private static List<Object> items(Activity ac) {
		List<Object> l = new ArrayList<>();
		ListAdapter ad = grid(ac).getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			l.add(ad.getItem(i));
		}
		return l;
	}

	private static CheckBox cb(Activity ac, int pos) {
		// A fresh row view from the adapter, so its checkbox shows the adapter's current state;
		// clicking it changes the picker's own selection.
		return grid(ac).getAdapter().getView(pos, null, grid(ac)).findViewById(R.id.cb_pic);
	}

	private static boolean tick(Activity ac, int pos) {
		CheckBox c = cb(ac, pos);
		c.performClick();
		return c.isChecked();
	}

	private static String title(Activity ac) {
		return ((TextView) ac.findViewById(R.id.txt_view_title)).getText().toString();
	}

	private static String confirm(Activity ac) {
		ac.findViewById(R.id.btn_confirm).performClick();
		// Returns the latest toast, which may be an earlier one if confirm shows none.
		return ShadowToast.getTextOfLatestToast();
	}

	private static HashSet<String> picked(Activity ac) {
		ac.findViewById(R.id.btn_confirm).performClick();
		// In multi mode, confirm opens PublishPrintDetailActivity with the chosen paths and
		// finishes the picker; a set is returned because the order is not checked.
		Intent i = shadowOf(ac).getNextStartedActivity();
		assertEquals(PublishPrintDetailActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(ac.isFinishing());
		return new HashSet<>(i.getStringArrayListExtra("result_pic_list"));
	}

	private static HashSet<String> set(String... s) {
		return new HashSet<>(asList(s));
	}

	// camera tile, xinjia pictures, then the rest newest first, none under 400 px; ticks count; confirm publishes
	@Test
	public void multiPickListsTicksAndConfirms() throws Exception {
		SelectMultiPicActivity ac = open(M, in());
		// Position 0 is the camera tile "0000", so picture positions start at 1: position 1 is x1,
		// 3 is b and 4 is a.
		assertEquals(asList("0000", x1, x2, b, a), items(ac));
		assertEquals("请至少选择一张图片", confirm(ac));
		assertTrue(tick(ac, 3));
		assertEquals("选择图片(1/9)", title(ac));
		tick(ac, 1);
		assertEquals("选择图片(2/9)", title(ac));
		// Clicking a ticked tile unticks it, dropping the count from 2 to 1 before a is ticked.
		assertFalse(tick(ac, 1));
		tick(ac, 4);
		assertEquals("选择图片(2/9)", title(ac));
		assertEquals(set(b, a), picked(ac));
	}

	// avatar, ranking and event limits refuse the extra pick; a camera shot shifts earlier picks
	@Test
	public void limitsPerModeAndCameraShiftsPicks() throws Exception {
		SelectMultiPicActivity ac = open(M, in().putExtra("TOUXIANGALBLUMACTIVITY_FLAG", true).putExtra("touxiangAlblum_Tuce_Num", 2));
		assertTrue(tick(ac, 1) && tick(ac, 2));
		// A pick past the limit is refused, so its checkbox stays unchecked and the count stays at
		// 2.
		assertFalse(tick(ac, 3));
		assertEquals("选择图片(2/2)", title(ac));
		ac = open(M, in().putExtra("SHISHIPAIMINGACTIVITY_FLAG", true));
		assertTrue(tick(ac, 1));
		assertFalse(tick(ac, 2));
		assertEquals("选择图片(1/1)", title(ac));
		ac = open(M, in().putExtra("from_action_album_ac", true).putExtra("last_require_num", 2));
		assertTrue(tick(ac, 4) && tick(ac, 2));
		assertFalse(tick(ac, 3));
		assertEquals("选择图片(2/2)", title(ac));
		ac = open(M, in());
		tick(ac, 1);
		tick(ac, 3);
		sh().grantPermissions(CAMERA);
		// Clicking position 0 with the camera permission granted starts ACTION_IMAGE_CAPTURE
		// instead of ticking a tile.
		grid(ac).performItemClick(null, 0, 0);
		Intent cam = shadowOf(ac).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		String name = ((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
		// Writes a picture under the name in the output Uri, as the camera would, before the
		// result comes back.
		String shot = picture(new File(FileUtils.PIC_PATH), name, 500, 500, 0).getPath();
		shadowOf(ac).receiveResult(cam, RESULT_OK, null);
		assertEquals(asList("0000", shot, x1, x2, b, a), items(ac));
		// The shot is inserted at position 1, so the earlier picks x1 and b move from 1 and 3 to 2
		// and 4 and stay ticked.
		assertTrue(cb(ac, 2).isChecked() && cb(ac, 4).isChecked());
		assertEquals(set(x1, b), picked(ac));
	}

	// avatar picks are zipped and published, the zip folder removed; event picks come back uploaded
	@Test
	public void uploadsAsAvatarOrForEvent() throws Exception {
		login(1);
		// A file in PIC_PATH that must survive the upload's clean-up of APP_PATH.
		File kept = picture(new File(FileUtils.PIC_PATH), "keep.png", 10, 10, 0);
		SelectMultiPicActivity ac = open(M, in().putExtra("TOUXIANGALBLUMACTIVITY_FLAG", true).putExtra("touxiangAlblum_Tuce_Num", 2));
		tick(ac, 1);
		tick(ac, 4);
		ac.findViewById(R.id.btn_confirm).performClick();
		waitFor(ac::isFinishing);
		// The avatar upload ends with result code 1, not RESULT_OK.
		assertEquals(1, shadowOf(ac).getResultCode());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		// Nothing remains under APP_PATH after publishing.
		assertEquals(0, new File(FileUtils.APP_PATH).list().length);
		assertTrue(kept.isFile());
		SelectMultiPicActivity ev = open(M, in().putExtra("from_action_album_ac", true).putExtra("from_action_eventid", 5).putExtra("last_require_num", 2));
		tick(ev, 2);
		ev.findViewById(R.id.btn_confirm).performClick();
		waitFor(ev::isFinishing);
		assertEquals(RESULT_OK, shadowOf(ev).getResultCode());
		// Position 2 is x2; event mode returns the local path in native_list.
		assertEquals(asList(x2), shadowOf(ev).getResultIntent().getStringArrayListExtra("native_list"));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
	}

	// storage granted scans at once; otherwise code 4 is requested, allowed scans, refused closes
	@Test
	public void storagePermissionRoutesScanOrRefusal() throws Exception {
		// Both pickers use request code 4 and the same refusal text.
		for (Class<? extends Activity> c : asList(M, SelectTaskPicActivity.class)) {
			assertNull(shadowOf(open(c, in())).getLastRequestedPermission());
			sh().denyPermissions(READ_EXTERNAL_STORAGE);
			Activity ac = Robolectric.buildActivity(c, in()).setup().get();
			PermissionsRequest r = shadowOf(ac).getLastRequestedPermission();
			assertEquals(4, r.requestCode);
			assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, r.requestedPermissions);
			assertNull(grid(ac).getAdapter());
			sh().grantPermissions(READ_EXTERNAL_STORAGE);
			// 0 is PERMISSION_GRANTED; after it, five items appear: the camera tile and the four
			// pictures.
			ac.onRequestPermissionsResult(4, r.requestedPermissions, new int[] {0});
			waitFor(() -> grid(ac).getAdapter() != null);
			assertEquals(5, grid(ac).getAdapter().getCount());
			sh().denyPermissions(READ_EXTERNAL_STORAGE);
			Activity no = Robolectric.buildActivity(c, in()).setup().get();
			// -1 is PERMISSION_DENIED, which shows the refusal toast and finishes the picker.
			no.onRequestPermissionsResult(4, r.requestedPermissions, new int[] {-1});
			assertEquals("您拒绝了读取相册权限！", ShadowToast.getTextOfLatestToast());
			assertTrue(no.isFinishing());
		}
	}

	// single choice: the second tick replaces the first; confirm returns its path
	@Test
	public void taskPickKeepsLastTickAndReturnsIt() throws Exception {
		SelectTaskPicActivity ac = open(SelectTaskPicActivity.class, in());
		assertEquals(asList("0000", x1, x2, b, a), items(ac));
		assertEquals("请选择一张图片", confirm(ac));
		tick(ac, 1);
		assertFalse(tick(ac, 1));
		// Clears the toast from the first confirm, so the next assertion can only pass on a new
		// one.
		ShadowToast.reset();
		assertEquals("请选择一张图片", confirm(ac));
		tick(ac, 1);
		assertTrue(tick(ac, 3));
		// Ticking b replaces x1, so only one tile stays checked.
		assertFalse(cb(ac, 1).isChecked());
		ac.findViewById(R.id.btn_confirm).performClick();
		assertEquals(RESULT_OK, shadowOf(ac).getResultCode());
		// Task mode returns the single path as img_url instead of starting another screen.
		assertEquals(b, shadowOf(ac).getResultIntent().getStringExtra("img_url"));
	}
}
