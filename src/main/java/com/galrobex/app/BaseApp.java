/*
 * Application subclass that stores itself in a static field for global access, creates the
 * Preferences store and sets up the image loader with default settings during startup.
 */
package com.galrobex.app;

import android.app.Application;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseApp extends Application {
	private static BaseApp sInstance;

	public static BaseApp getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// This runs before any activity, so Preferences.getInstance is non-null afterwards.
		// HttpRequest relies on that.
		Preferences.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * 退出聊天服务，结果交给 callback
	 */
	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout(callback);
	}
}
