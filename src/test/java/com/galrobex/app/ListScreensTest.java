package com.galrobex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The picture list of a user and the friend list, loaded from the server stand-in. */
public class ListScreensTest extends AppTestBase {
	private static ShaiListActivity shai(String id) {
		login(1);
		return Robolectric.buildActivity(ShaiListActivity.class, new Intent().putExtra("albumid", id)).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	// own album: title and the server's pictures in the list
	@Test
	public void shaiListShowsOwnPicturesFromServer() throws Exception {
		ShaiListActivity ac = shai("1");
		View root = ac.getWindow().getDecorView();
		assertEquals("我的晒图", text(root, R.id.title_name));
		ListView l = ac.findViewById(R.id.list_shaitu);
		waitFor(() -> l.getAdapter().getCount() == 2);
		assertEquals("今天又赚了两块钱", text(l.getAdapter().getView(1, null, l), R.id.tv_shai_content));
		assertEquals(View.GONE, ac.findViewById(R.id.tv_no_shaishaitu).getVisibility());
	}

	// another user's album is titled TA's; an album without pictures shows the empty text
	@Test
	public void shaiListTitleByOwnerAndEmptyText() throws Exception {
		ShaiListActivity ac = shai("2");
		assertEquals("TA的晒图", text(ac.getWindow().getDecorView(), R.id.title_name));
		ListView l = ac.findViewById(R.id.list_shaitu);
		waitFor(() -> l.getAdapter().getCount() == 1);
		assertEquals(View.GONE, ac.findViewById(R.id.tv_no_shaishaitu).getVisibility());
		View empty = shai("3").findViewById(R.id.tv_no_shaishaitu);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
	}

	// friends from the server; a tap opens the chat with that friend
	@Test
	public void friendListOpensChatWithTappedFriend() throws Exception {
		login(1);
		SelectUserListActivity ac = Robolectric.buildActivity(SelectUserListActivity.class).setup().get();
		ListView l = ac.findViewById(R.id.listview_people);
		waitFor(() -> l.getAdapter().getCount() == 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		View row = l.getAdapter().getView(0, null, l);
		assertEquals("小红", text(row, 0));
		assertEquals("小刚", text(l.getAdapter().getView(1, null, l), 0));
		l.performItemClick(row, 0, 2);
		Intent i = shadowOf(ac).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("userId"));
	}
}
