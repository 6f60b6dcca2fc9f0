// Stand-in for the Easemob UI demo's chat settings screen (the SDK is not served): an empty screen.
package com.easemob.chatuidemo.activity;

public class IMSettingActivity extends BaseActivity {
}
