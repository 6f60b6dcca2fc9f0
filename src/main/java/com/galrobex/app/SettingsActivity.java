/*
 * Settings screen that links to sub-pages, checks for app updates and logs the user out. onCreate
 * starts the update-status request, sets up the title bar, and routes every row and button click
 * to the single onClick switch. onResume shows the logout button only while logged in. Logout
 * shows a progress dialog and calls BaseApp's logout. On success it clears preferences and closes
 * HomeActivity, and 500 ms later mHandler opens ThirdpartyActivity and finishes this screen.
 */
package com.galrobex.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chatuidemo.activity.IMSettingActivity;
import com.galrobex.app.bean.VersionStatus;
import com.galrobex.app.net.HttpRequest;
import com.galrobex.app.net.ResponseXListener;
import com.galrobex.app.utils.AppIfUpdate;

public class SettingsActivity extends com.easemob.chatuidemo.activity.BaseActivity implements View.OnClickListener  {

	// 设置 TextView
	private Button btn_return;
	private TextView title_name;

	private Context mContext;
	private Button mBtnLogout;
	//编辑区域
	@SuppressWarnings("unused")
	private RelativeLayout imsetting_layout,check_update_layout,newp_gift,call_for_yh,about_us_layout,feedback_layout;
	@SuppressWarnings("unused")
	private EditText mEditUserName, mEditPassword;
	@SuppressWarnings("unused")
	private ImageView aboutUsImage;
	/**
	 * Filled by the update-status response with either a new-version or up-to-date message.
	 */
	private TextView update_subtitle;  //是否有更新的标志
	@SuppressWarnings("unused")
	private Button mBtnRegister;
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载视图
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		setContentView(R.layout.setting);
		mContext = this;

		getIfUpdateText();
		InitTitleText();
		mBtnLogout =(Button) findViewById(R.id.btn_logout);
		mBtnLogout.setOnClickListener(this);
		check_update_layout = (RelativeLayout) findViewById(R.id.check_update_layout);
		check_update_layout.setOnClickListener(this);
		feedback_layout = (RelativeLayout) findViewById(R.id.feedback_layout);
		feedback_layout.setOnClickListener(this);
		imsetting_layout = (RelativeLayout) findViewById(R.id.imsetting_layout);
		imsetting_layout.setOnClickListener(this);
		newp_gift = (RelativeLayout) findViewById(R.id.newp_gift);
		newp_gift.setOnClickListener(this);
		call_for_yh = (RelativeLayout) findViewById(R.id.call_for_yh);
		call_for_yh.setOnClickListener(this);
		about_us_layout = (RelativeLayout) findViewById(R.id.about_us_layout);
		about_us_layout.setOnClickListener(this);
		about_us_layout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed, so the ordinary click that
				// opens the about page can still fire on release.
				Toast.makeText(SettingsActivity.this, "Version:"+Constant.APPVERSION+",Channel:"+Constant.CHANNEL, Toast.LENGTH_LONG).show();
				return false;
			}
		});
		update_subtitle = (TextView) findViewById(R.id.update_subtitle);
	}
	
	/**
	 * 初始化头部数据
	 */
	private void InitTitleText() {
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(getResources().getString(R.string.setting));
		
		btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the button tracks login state after returning from other
		// screens.
		if(Preferences.getInstance().isLogin()){
			mBtnLogout.setVisibility(View.VISIBLE);
		}else {
			mBtnLogout.setVisibility(View.GONE);
		}
	}
	
	// 对页面上的控件添加点击事件
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_logout:
			logout();
			break;
		case R.id.about_us_layout:
			//进入aboutus 页面
			Intent intentAbout = new Intent(this,AboutUsActivity.class);
			startActivity(intentAbout);
			break;
		case R.id.imsetting_layout:
			Intent intentIM = new Intent(this,IMSettingActivity.class);
			startActivity(intentIM);
			break;
		case R.id.feedback_layout:
			intent = new Intent(this,UserFeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.newp_gift: 
			intent = new Intent(this,GiftTOFirstUserActivity.class);
			startActivity(intent);
			break;
		case R.id.call_for_yh: 
			intent = new Intent(this,CallTOpeopleActivity.class);
			startActivity(intent);
			break;
		case R.id.check_update_layout:
			// A new AppIfUpdate is built on each tap to run the update check.
			AppIfUpdate appIfUpdate = new AppIfUpdate(mContext);
			appIfUpdate.appIfUpdatebyURL();		
			break;
		}
	}
	/**
	 * 注销
	 */
	private void logout(){
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在退出登陆..");
		// Outside taps cannot close the dialog while logout is in progress.
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		BaseApp.getInstance().logout(new EMCallBack() {
			@Override
			public void onSuccess() {
				// The dialog, toast and button are updated inside runOnUiThread, because view
				// changes must happen on the main thread.
				SettingsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						
						// Local preferences are wiped only after the server-side logout has
						// succeeded.
						Preferences.getInstance().clear();
						ToastHelper.showLongCompleteMessage("注销成功");
						mBtnLogout.setVisibility(View.GONE);
						//关闭HomeActivity
						HomeActivity.killHome();
						// Navigation is deferred by 500 ms through mHandler rather than happening
						// directly.
						mHandler.sendEmptyMessageDelayed(0, 500);
						
					}
				});
			}
			
			@Override
			public void onProgress(int progress, String status) {
				
			}
			
			@Override
			public void onError(int code, final String message) {
				SettingsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						// On failure the user stays logged in, and the button and preferences are
						// left untouched.
						ToastHelper.showLongInfo("退出登录失败：" + message);
					}
				});
			}
		});
	}
	
	/**
	 * Ignores msg.what: any message opens ThirdpartyActivity and finishes this screen.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg );
			Intent intent = new Intent(SettingsActivity.this, ThirdpartyActivity.class);
			startActivity(intent);
			SettingsActivity.this.finish();
		}
	};
	
	
	/**
	 * 系统返回按钮监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Handles back on key-down with a right-slide animation. Returning true stops the default
		// back handling from also running.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			this.finish();
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true; 
		} 
		return super.onKeyDown(keyCode, event); 
	}

	/**
	 * 获取更新的状态
	 */
	@SuppressLint("ResourceAsColor") 
	public void getIfUpdateText() {
		// 获取当前版本
		AppIfUpdate update = new AppIfUpdate(mContext);
		// The installed version code and name are sent to the server. A status above 0 shows red
		// "有新版本" text; otherwise "已是最新版" appears in the over_new_apk color.
		int vCode = update.getVerCode();
		String cName = update.getVerName();
		HttpRequest.getStatusToUpdate(vCode, cName, new ResponseXListener<VersionStatus>() {

			@SuppressLint("ResourceAsColor")
			@Override
			public void onSuccess(VersionStatus t) {
				if(t.getStatus()>0){
					update_subtitle.setText("有新版本");
					update_subtitle.setTextColor(Color.RED);
				}else{
					update_subtitle.setText("已是最新版");
					update_subtitle.setTextColor(SettingsActivity.this.getResources().getColor(R.color.over_new_apk));
				}
			}
			
			// Errors and failures leave the subtitle text as it is in the layout.
			@Override
			public void onError(VersionStatus t) {
			}

			@Override
			public void onFail(VersionStatus t) {
			}
		});
	}
}
