/*
 * Client for the app's server API. Each public method starts a form with the stored uid and token,
 * adds its own fields and hands the form to post. post builds the URL, runs send on a new thread,
 * parses the JSON into an instance of the requested bean class and posts the result to the main
 * looper. There the listener gets onSuccess for code 0, onError for any other code, and onFail
 * when sending or parsing threw. send writes a URL-encoded form, or a multipart body when a file
 * is given.
 */
package com.galrobex.app.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrobex.app.Preferences;
import com.galrobex.app.bean.BaseObject;
import com.galrobex.app.bean.FriendStatus;
import com.galrobex.app.bean.Integral;
import com.galrobex.app.bean.ShaiPicList;
import com.galrobex.app.bean.TaskDetailBean;
import com.galrobex.app.bean.UserToken;
import com.galrobex.app.bean.VersionStatus;
import com.galrobex.app.utils.FileUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 服务器接口。每个请求在后台线程发出，应答回到主线程。
 */
public class HttpRequest {
	/** The server's address: this system property, else this machine. */
	public static final String SERVER_PROPERTY = "galrobex.server";
	/**
	 * Used when the system property is unset. The API name is appended as /api/<name>.
	 */
	private static final String DEFAULT_SERVER = "http://localhost:8765";
	/**
	 * Multipart separator. It must not occur in any field value or in the zip's bytes, or the body
	 * would be split at that point.
	 */
	private static final String BOUNDARY = "----xinplusBoundary";

	/** 好友列表，每页20个 */
	public static void friendList(String isFriend, int uid, int page, ResponseXListener<FriendStatus> listener) {
		Map<String, String> params = params();
		params.put("isfriend", isFriend);
		// The base form already holds the stored uid. Putting "uid" again replaces that value in
		// place, so this request carries the given uid rather than the logged-in one.
		params.put("uid", uid + "");
		params.put("page", page + "");
		post("friendList", params, null, FriendStatus.class, listener);
	}

	/** 版本更新状态 */
	public static void getStatusToUpdate(int versionCode, String versionName, ResponseXListener<VersionStatus> listener) {
		Map<String, String> params = params();
		params.put("versionCode", versionCode + "");
		params.put("versionName", versionName);
		post("version", params, null, VersionStatus.class, listener);
	}

	/** 上传活动相册或头像的图片压缩包，eventId 为 0 时是头像 */
	public static void uploadActivityAlbum(String text, File zipFile, int eventId, ResponseXListener<BaseObject> listener)
			throws FileNotFoundException {
		// Checked on the caller's thread, so a missing file fails right away with an exception
		// instead of through onFail.
		if (!zipFile.isFile()) {
			throw new FileNotFoundException(zipFile.getAbsolutePath());
		}
		Map<String, String> params = params();
		params.put("text", text);
		params.put("eventid", eventId + "");
		post("uploadActivityAlbum", params, zipFile, BaseObject.class, listener);
	}

	/** 任务详情 */
	public static void getTaskDetailData(String gid, ResponseXListener<TaskDetailBean> listener) {
		Map<String, String> params = params();
		params.put("gid", gid);
		post("taskDetail", params, null, TaskDetailBean.class, listener);
	}

	/** 提交任务应用已下载 */
	public static void submitDownload(String gid, String pkgname, ResponseXListener<UserToken> listener) {
		Map<String, String> params = params();
		params.put("gid", gid);
		params.put("pkgname", pkgname);
		post("submitDownload", params, null, UserToken.class, listener);
	}

	/** 积分信息，含邀请码 */
	public static void integral(int uid, ResponseXListener<Integral> listener) {
		Map<String, String> params = params();
		// Replaces the base form's uid with the one passed in, keeping its first position.
		params.put("uid", uid + "");
		post("integral", params, null, Integral.class, listener);
	}

	/** 检查第 taskIndex 阶段任务是否可以开始 */
	public static void openTaskSubmitCheck(String gid, int taskIndex, ResponseXListener<BaseObject> listener) {
		Map<String, String> params = params();
		params.put("gid", gid);
		params.put("taskindex", taskIndex + "");
		post("openTaskSubmitCheck", params, null, BaseObject.class, listener);
	}

	/** 提交第 taskIndex 阶段任务已完成 */
	public static void openTaskSubmit(String gid, int taskIndex, ResponseXListener<UserToken> listener) {
		Map<String, String> params = params();
		params.put("gid", gid);
		params.put("taskindex", taskIndex + "");
		post("openTaskSubmit", params, null, UserToken.class, listener);
	}

	/** 用户的晒图 */
	public static void shaiList(String albumId, ResponseXListener<ShaiPicList> listener) {
		Map<String, String> params = params();
		params.put("albumid", albumId);
		post("shaiList", params, null, ShaiPicList.class, listener);
	}

	private static Map<String, String> params() {
		// LinkedHashMap keeps insertion order, so uid and token come first in the body, and
		// replaced keys keep their original position.
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Before login this sends uid 0 and an empty token.
		params.put("uid", Preferences.getInstance().getUserId() + "");
		params.put("token", Preferences.getInstance().getToken());
		return params;
	}

	private static <T extends BaseObject> void post(final String api, final Map<String, String> params, final File file,
			final Class<T> type, final ResponseXListener<T> listener) {
		// The server address is read on every call, so changing the property affects only later
		// requests.
		final String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/api/" + api;
		// Each request gets its own thread, with no queue, limit or cancellation. The listener
		// stays referenced until the answer is delivered.
		new Thread(new Runnable() {
			@Override
			public void run() {
				T result = null;
				try {
					String answer = send(url, params, file);
					// newInstance needs a public no-argument constructor in each bean class.
					result = type.newInstance();
					result.parseJson(new JSONObject(answer));
				} catch (Exception e) {
					Log.e("xinplus", api + " failed: " + e);
					result = null;
				}
				// On failure a bean with code -1 and a fixed message is built, so onFail still
				// receives a non-null object whose message ShaiListAdapter can show.
				final T t = result != null ? result : failed(type);
				final boolean answered = result != null;
				// Delivers on the main thread so listeners may touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!answered) {
							listener.onFail(t);
						} else if (t.getErrorCode() == 0) {
							listener.onSuccess(t);
						} else {
							listener.onError(t);
						}
					}
				});
			}
		}).start();
	}

	private static <T extends BaseObject> T failed(Class<T> type) {
		try {
			T t = type.newInstance();
			// Reuses parseJson with a synthetic answer, so the subclass parse also runs and its
			// own fields get their defaults; for example, a ShaiPicList gets an empty picture
			// list.
			t.parseJson(new JSONObject().put("code", -1).put("msg", "网络连接失败，请稍后重试"));
			return t;
		} catch (Exception e) {
			// Thrown on the worker thread outside the try block, so no listener method is called.
			throw new IllegalStateException(e);
		}
	}

	private static String send(String url, Map<String, String> params, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Waits up to 10 seconds to connect and up to 30 seconds between reads.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		// The whole body is built in memory before anything is written, so an uploaded zip is held
		// entirely in RAM.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (file == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Pairs are joined with &, and only values are encoded; keys are sent as written.
				// For example, uid 5 and token "a b" give uid=5&token=a+b.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			body.write(form.toString().getBytes("UTF-8"));
		} else {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each field becomes its own part named after its key. Values are written raw as
				// UTF-8, not URL-encoded.
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
			// The file comes last, under the field name "file" and typed as a zip.
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
			FileUtils.copy(new FileInputStream(file), body);
			// The closing boundary ends with two dashes, as multipart requires.
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		}
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.close();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Reads the whole answer into memory, then decodes it as UTF-8.
		FileUtils.copy(conn.getInputStream(), answer);
		conn.disconnect();
		return answer.toString("UTF-8");
	}
}
