/*
 * Shows the current user's friend list fetched from the server and opens a chat with the tapped
 * friend. A blocking loading dialog stays up until one of the three response callbacks removes it.
 * Only onSuccess stores the users, both in mList and in the adapter, so row positions match mList
 * indices. Until then, taps on the list are ignored.
 */
package com.galrobex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.tendcloud.tenddata.TCAgent;
import com.galrobex.app.adapter.PraisePeopleAdapter;
import com.galrobex.app.bean.FriendStatus;
import com.galrobex.app.bean.User;
import com.galrobex.app.net.HttpRequest;
import com.galrobex.app.net.ResponseXListener;

import java.util.List;

/**
 * 选择好友页面
 */
public class SelectUserListActivity extends com.easemob.chatuidemo.activity.BaseActivity {
	private Context mContext;
	private ListView mListView;
	private Button mBtnBack;
	private PraisePeopleAdapter mAdapter;
	private List<User> mList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);
		mContext = this;
		initView();
	}
	
	/**
	 * 初始化数据和控件
	 */
	private void initView(){
		mListView = (ListView) findViewById(R.id.listview_people);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mAdapter = new PraisePeopleAdapter(SelectUserListActivity.this);
		mListView.setAdapter(mAdapter);
		DialogHelper.loadingDialog(mContext, mContext.getResources().getString(R.string.data_loading), false, null);
		// The user id from Preferences identifies whose friends are requested. Every outcome,
		// including errors and failures, dismisses the loading dialog.
		HttpRequest.friendList("yes", Preferences.getInstance().getUserId(), 0, new ResponseXListener<FriendStatus>() {
			@Override
			public void onSuccess(FriendStatus t) {
				DialogHelper.removeLoadingDialog();
				// Kept so the click handler can map a row position back to a User.
				mList = t.getUsers();
				mAdapter.updateDataView(t.getUsers());
			}
			
			@Override
			public void onError(FriendStatus t) {
				DialogHelper.removeLoadingDialog();
				
			}
			
			@Override
			public void onFail(FriendStatus t) {
				DialogHelper.removeLoadingDialog();
				
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mList stays null until a successful response arrives, so earlier taps do
				// nothing.
				if(mList!=null){
					TCAgent.onEvent(mContext, "chat_select_user_item_ck");
					startIntent(mList.get(position).getUid(),mList.get(position).getUserName());
					
				}
				
			}
		});
	}
	
	/**
	 * 跳转到聊天页面
	 */
	private void startIntent(int uid,String userName) {
		// The numeric uid is turned into a string by concatenation (for example, 42 becomes "42")
		// and passed as the "userId" extra.
		startActivity(new Intent(mContext, ChatActivity.class).putExtra("userId", uid+""));
	}
}
