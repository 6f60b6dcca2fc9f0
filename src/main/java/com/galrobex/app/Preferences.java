/*
 * Wraps one private SharedPreferences file holding the login id and token, the invite code, an
 * open-time counter and a package name. BaseApp creates the single instance at startup, and
 * callers reach it through getInstance. Every setter commits its change immediately.
 */
package com.galrobex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的登录信息和任务状态
 */
public class Preferences {
	private static final String NAME = "xinplus";
	private static Preferences sInstance;
	private SharedPreferences mPrefs;

	private Preferences(Context context) {
		mPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Called from BaseApp.onCreate. Until then getInstance returns null.
	 */
	static void init(Context context) {
		sInstance = new Preferences(context);
	}

	public static Preferences getInstance() {
		return sInstance;
	}

	/** 登录用户的id，未登录为0 */
	public int getUserId() {
		return mPrefs.getInt("uid", 0);
	}

	public boolean isLogin() {
		// The stored default of 0 means no login, so any positive id counts as logged in.
		return getUserId() > 0;
	}

	public void clear() {
		// Erases every key in the file, so afterwards isLogin is false and getToken returns an
		// empty string.
		mPrefs.edit().clear().commit();
	}

	public String getToken() {
		return mPrefs.getString("token", "");
	}

	public void setToken(String token) {
		mPrefs.edit().putString("token", token).commit();
	}

	public String getInviteCode() {
		return mPrefs.getString("invitecode", "");
	}

	public void setInviteCode(String inviteCode) {
		mPrefs.edit().putString("invitecode", inviteCode).commit();
	}

	public int getOpenTime() {
		return mPrefs.getInt("opentime", 0);
	}

	public void setOpenTime(int openTime) {
		mPrefs.edit().putInt("opentime", openTime).commit();
	}

	public String getPackageName() {
		return mPrefs.getString("packagename", "");
	}

	public void setPackageName(String packageName) {
		mPrefs.edit().putString("packagename", packageName).commit();
	}
}
