/*
 * Single-choice variant of the picture grid. It stores one selected position, or -1 for none.
 */
package com.galrobex.app.adapter;

import android.content.Context;
import android.widget.CheckBox;

import java.util.List;

/**
 * 任务图片单选，一次选一张
 */
public class TaskPicsAdapter extends PicsGridAdapter {
	public interface OnCheckIndexListener {
		void selectIndex(boolean checked, int position);
	}

	private int mSelected = -1;
	private OnCheckIndexListener mListener;

	public TaskPicsAdapter(Context context, List<String> list) {
		super(context, list);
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
	boolean isChecked(int position) {
		return mSelected == position;
	}

	@Override
	void onCheck(CheckBox check, int position) {
		// 选中一张时取消之前的选择，取消选中则没有选择
		mSelected = check.isChecked() ? position : -1;
		// Redraws every row so the previously checked box is cleared.
		notifyDataSetChanged();
		if (mListener != null) {
			// Unchecking reports false with position -1, not the row that was clicked.
			mListener.selectIndex(mSelected != -1, mSelected);
		}
	}
}
