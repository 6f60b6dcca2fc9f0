// Stand-in for TalkingData's analytics agent (not served): logs the event instead of sending it.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {
	public static void onEvent(Context context, String eventId) {
		Log.i("xinplus", "TCAgent event " + eventId);
	}
}
