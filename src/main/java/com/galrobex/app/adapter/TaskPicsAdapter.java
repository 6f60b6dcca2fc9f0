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
 * 任务图片单选：位置0是相机，其他是图片，一次选一张
 */
public class TaskPicsAdapter extends BaseAdapter {
	public interface OnCheckIndexListener {
		void selectIndex(boolean checked, int position);
	}

	private Context mContext;
	private List<String> mList;
	private int mSelected = -1;
	private OnCheckIndexListener mListener;

	public TaskPicsAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	public void setListener(OnCheckIndexListener listener) {
		mListener = listener;
	}

	public void updateDataView(List<String> list, int selected) {
		mList = list;
		mSelected = selected;
		notifyDataSetChanged();
	}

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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pic, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.img_pic);
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_pic);
		boolean camera = position == 0;
		convertView.findViewById(R.id.tv_camera).setVisibility(camera ? View.VISIBLE : View.GONE);
		check.setVisibility(camera ? View.GONE : View.VISIBLE);
		if (camera) {
			image.setImageDrawable(null);
			return convertView;
		}
		ImageLoader.getInstance().displayImage("file://" + mList.get(position), image);
		check.setChecked(mSelected == position);
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选中一张时取消之前的选择，取消选中则没有选择
				mSelected = check.isChecked() ? position : -1;
				notifyDataSetChanged();
				if (mListener != null) {
					mListener.selectIndex(mSelected != -1, mSelected);
				}
			}
		});
		return convertView;
	}
}
