// Stand-in for the Easemob UI demo's base screen (the SDK is not served): a plain Activity.
package com.easemob.chatuidemo.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
