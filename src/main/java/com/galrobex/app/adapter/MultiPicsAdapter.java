/*
 * Multi-select picture grid built on PicsGridAdapter. It keeps the chosen positions in a set and
 * refuses a new check once the set reaches a limit fixed by the mode: avatar, ranking or general.
 * Each accepted change is reported to an optional listener. updateDataView replaces the list and
 * the selection together.
 */
package com.galrobex.app.adapter;

import android.content.Context;
import android.widget.CheckBox;

import com.galrobex.app.R;
import com.galrobex.app.ToastHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 多选图片，选中数不超过上限
 */
public class MultiPicsAdapter extends PicsGridAdapter {
	public interface OnCheckIndexListener {
		void selectIndex(boolean checked, int position);
	}

	private Set<Integer> mSelected = new HashSet<Integer>();
	private boolean isAvatar;
	private boolean isRanking;
	private int mMaxCount;
	private OnCheckIndexListener mListener;

	public MultiPicsAdapter(Context context, List<String> list, boolean isAvatar, boolean isRanking, int avatarCount) {
		super(context, list);
		this.isAvatar = isAvatar;
		this.isRanking = isRanking;
		// 头像最多4张（减去已有的），排名1张，其他9张
		if (isAvatar) {
			// Avatars share a cap of four with those the user already has. With avatarCount 1 the
			// limit is 3; with 4 or more it is zero or below, so every check is refused.
			mMaxCount = 4 - avatarCount;
		} else if (isRanking) {
			mMaxCount = 1;
		} else {
			mMaxCount = 9;
		}
	}

	/**
	 * 活动相册选图，上限是活动还需要的张数
	 */
	public void updateAlbumSourceData(boolean isEvent, int requiredCount) {
		// Only the general mode follows the event's remaining count. Avatar and ranking modes keep
		// their fixed limits.
		if (isEvent && !isAvatar && !isRanking) {
			mMaxCount = requiredCount;
		}
	}

	public void setListener(OnCheckIndexListener listener) {
		mListener = listener;
	}

	public void updateDataView(List<String> list, Set<Integer> selected) {
		mList = list;
		// Copies the given set, so later checks change only the adapter's copy and not the
		// caller's set.
		mSelected = new HashSet<Integer>(selected);
		notifyDataSetChanged();
	}

	@Override
	boolean isChecked(int position) {
		return mSelected.contains(position);
	}

	@Override
	void onCheck(CheckBox check, int position) {
		boolean checked = check.isChecked();
		// The box has already toggled by the time this runs. When the cap is reached, the box is
		// flipped back and a toast names the limit; for example, a tenth pick in general mode
		// shows 9.
		if (checked && mSelected.size() >= mMaxCount) {
			check.setChecked(false);
			ToastHelper.showShortInfo(mContext.getString(R.string.str_pic_limit, mMaxCount));
			return;
		}
		if (checked) {
			mSelected.add(position);
		} else {
			// position is boxed, so this removes that element from the set.
			mSelected.remove(position);
		}
		if (mListener != null) {
			mListener.selectIndex(checked, position);
		}
	}
}
