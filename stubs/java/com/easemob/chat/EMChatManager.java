// Stand-in for the Easemob chat SDK's manager (the SDK is not served): only the logout the app calls.
package com.easemob.chat;

import android.util.Log;

import com.easemob.EMCallBack;

public class EMChatManager {
	private static EMChatManager sInstance = new EMChatManager();

	public static EMChatManager getInstance() {
		return sInstance;
	}

	/**
	 * Ends the chat session; like the SDK, reports to the callback on its own thread.
	 */
	public void logout(final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("xinplus", "chat logout");
				if (callback != null) {
					callback.onSuccess();
				}
			}
		}).start();
	}
}
