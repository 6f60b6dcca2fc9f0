// Stand-in for the Easemob UI demo's chat screen (the SDK is not served): an empty screen.
package com.easemob.chatuidemo.activity;

public class ChatActivity extends BaseActivity {
}
