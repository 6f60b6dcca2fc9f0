/*
 * List adapter that shows one user name per row. It starts empty, and updateDataView swaps in a
 * new list of User beans and redraws. Row ids are the users' uid values.
 */
package com.galrobex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrobex.app.R;
import com.galrobex.app.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表，一行一个好友的名字
 */
public class PraisePeopleAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Starts empty so the list view can bind before any data arrives.
	 */
	private List<User> mList = new ArrayList<User>();

	public PraisePeopleAdapter(Context context) {
		mContext = context;
	}

	public void updateDataView(List<User> list) {
		// Keeps the given list object itself, so later changes by the caller show up on the next
		// redraw. A null list would fail in getCount.
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public User getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the server uid as the row id instead of the position.
		return mList.get(position).getUid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_praise_people, parent, false);
		}
		((TextView) convertView).setText(mList.get(position).getUserName());
		return convertView;
	}
}
