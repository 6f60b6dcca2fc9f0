/*
 * Lists the shared pictures for the id passed in the "albumid" extra. The title changes depending
 * on whether that id is the logged-in user's. ShaiListAdapter receives the id and this activity as
 * its IsHavePicList callback. ifTextShaiShai reveals the empty-state text when given a count of
 * zero or less.
 */
package com.galrobex.app;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrobex.app.adapter.ShaiListAdapter;

public class ShaiListActivity extends com.easemob.chatuidemo.activity.BaseActivity implements View.OnClickListener, IsHavePicList {
	
	private Button btn_return;
	private TextView title_name,tv_no_shaishai;
	private ListView mListView;
	private ShaiListAdapter mAdapter;
	String uid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.shai_list_item);
		//上个页面传到这个页面的id
		uid = this.getIntent().getStringExtra("albumid");
		
		InitTitleText();
	
	}
	//加载头部数据
	private void InitTitleText() {
		title_name = (TextView) findViewById(R.id.title_name);
		//拿到当前用户的id
		if(uid.equals(Preferences.getInstance().getUserId()+"")){
			title_name.setText(getResources().getString(R.string.my_shaishai));	
		}else{
			title_name.setText(getResources().getString(R.string.ta_shaishai));	
		}
		
		
		btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		tv_no_shaishai = (TextView) findViewById(R.id.tv_no_shaishaitu);	
		mListView = (ListView) findViewById(R.id.list_shaitu);	
		
		mAdapter = new ShaiListAdapter(this, uid,this);
		mListView.setAdapter(mAdapter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void ifTextShaiShai(int piclistnum) {
		// Only ever makes the empty text visible; a later positive count does not hide it again.
		if(piclistnum<=0){
			tv_no_shaishai.setVisibility(View.VISIBLE);
			
		}
		
	}
}
