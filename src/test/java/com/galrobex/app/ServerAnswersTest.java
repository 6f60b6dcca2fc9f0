/*
 * Checks how HttpRequest routes a task-detail answer to onSuccess, onError or onFail, using the
 * server AppTestBase starts and an unreachable port. It also checks how parseJson reads a bean.
 * route records which callback fired as a short string and waits until one has.
 */
package com.galrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrobex.app.bean.BaseObject;
import com.galrobex.app.bean.TaskDetailBean;
import com.galrobex.app.bean.WelfareMoneyDetail;
import com.galrobex.app.net.HttpRequest;
import com.galrobex.app.net.ResponseXListener;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** The routing of every server answer, and a bean read by the same parsing. */
public class ServerAnswersTest extends AppTestBase {

	private static String route(String gid) throws Exception {
		// The callback may run on another thread, so the result is kept in an AtomicReference that
		// waitFor polls.
		final AtomicReference<String> route = new AtomicReference<>();
		HttpRequest.getTaskDetailData(gid, new ResponseXListener<TaskDetailBean>() {
			@Override
			public void onSuccess(TaskDetailBean t) {
				route.set("success " + t.getTitle());
			}

			@Override
			public void onError(TaskDetailBean t) {
				route.set("error " + t.getErrorCode() + " " + t.getErrorMsg());
			}

			@Override
			public void onFail(TaskDetailBean t) {
				route.set("fail " + !t.getErrorMsg().isEmpty());
			}
		});
		// waitFor also idles the main looper, where the answer may be delivered.
		waitFor(() -> route.get() != null);
		return route.get();
	}

	@Test
	public void answersRouteBySuccessErrorAndNoAnswer() throws Exception {
		assertEquals("success 水果消消乐", route("101"));
		// An answer carrying error code 10000 goes to onError along with its message, not to
		// onFail.
		assertEquals("error 10000 任务不存在", route("999"));
		String server = System.getProperty(HttpRequest.SERVER_PROPERTY);
		// Nothing listens on port 1, so the request fails and onFail receives a non-empty message.
		System.setProperty(HttpRequest.SERVER_PROPERTY, "http://localhost:1");
		try {
			assertEquals("fail true", route("101"));
		} finally {
			// Restored in finally, so later tests still reach the running server even if the
			// assertion fails.
			System.setProperty(HttpRequest.SERVER_PROPERTY, server);
		}
	}

	@Test
	public void welfareMoneyDetailIsReadFromServerJson() throws Exception {
		WelfareMoneyDetail detail = new WelfareMoneyDetail();
		detail.parseJson(new JSONObject("{\"code\":0,\"moneytypename\":\"活期理财\",\"moneytypeid\":\"7\","
				+ "\"moneytypestatustip\":\"已领取\"}"));
		assertEquals(0, detail.getErrorCode());
		assertEquals("活期理财", detail.getMoneytypename());
		assertEquals("7", detail.getMoneytypeid());
		assertEquals("已领取", detail.getMoneytypestatustip());
		// A field missing from the JSON reads as an empty string.
		assertEquals("", detail.getMoneytypebtn());
		BaseObject error = new BaseObject();
		// A plain BaseObject reads code and msg as its error code and message.
		error.parseJson(new JSONObject("{\"code\":3,\"msg\":\"x\"}"));
		assertTrue(error.getErrorCode() == 3 && "x".equals(error.getErrorMsg()));
	}
}
