/*
 * Base adapter for a grid of local images to pick from. Position 0 shows a camera tile with no
 * checkbox. Every other position loads its file path through the image loader and shows a
 * checkbox; the subclass supplies the checkbox state through isChecked and handles clicks through
 * onCheck. Entry 0 of the list is counted but never drawn as an image.
 */
package com.galrobex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.galrobex.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 选图网格：位置0是相机，其他是本地图片和选择框
 */
abstract class PicsGridAdapter extends BaseAdapter {
	protected Context mContext;
	/**
	 * Subclasses replace this list in updateDataView. Index 0 stands for the camera tile.
	 */
	protected List<String> mList;

	PicsGridAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	abstract boolean isChecked(int position);

	/** 选择框被点击后，check 已是新的状态 */
	abstract void onCheck(CheckBox check, int position);

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so both branches below must reset visibility and content
		// rather than assume a fresh layout.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pic, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.img_pic);
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_pic);
		boolean camera = position == 0;
		convertView.findViewById(R.id.tv_camera).setVisibility(camera ? View.VISIBLE : View.GONE);
		check.setVisibility(camera ? View.GONE : View.VISIBLE);
		if (camera) {
			// Clears any picture left over from a recycled row.
			image.setImageDrawable(null);
			return convertView;
		}
		ImageLoader.getInstance().displayImage("file://" + mList.get(position), image);
		check.setChecked(isChecked(position));
		// A click listener is used instead of a checked-change listener, so the setChecked call
		// above does not trigger onCheck when a row is rebound.
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheck(check, position);
			}
		});
		return convertView;
	}
}
