package com.galrobex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.galrobex.app.R;
import com.galrobex.app.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 多选图片：位置0是相机，其他是图片，选中数不超过上限
 */
public class MultiPicsAdapter extends BaseAdapter {
	public interface OnCheckIndexListener {
		void selectIndex(boolean checked, int position);
	}

	private Context mContext;
	private List<String> mList;
	private Set<Integer> mSelected = new HashSet<Integer>();
	private boolean isAvatar;
	private boolean isRanking;
	private int mMaxCount;
	private OnCheckIndexListener mListener;

	public MultiPicsAdapter(Context context, List<String> list, boolean isAvatar, boolean isRanking, int avatarCount) {
		mContext = context;
		mList = list;
		this.isAvatar = isAvatar;
		this.isRanking = isRanking;
		// 头像最多4张（减去已有的），排名1张，其他9张
		if (isAvatar) {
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
		if (isEvent && !isAvatar && !isRanking) {
			mMaxCount = requiredCount;
		}
	}

	public void setListener(OnCheckIndexListener listener) {
		mListener = listener;
	}

	public void updateDataView(List<String> list, Set<Integer> selected) {
		mList = list;
		mSelected = new HashSet<Integer>(selected);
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
		check.setChecked(mSelected.contains(position));
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = check.isChecked();
				if (checked && mSelected.size() >= mMaxCount) {
					check.setChecked(false);
					ToastHelper.showShortInfo(mContext.getString(R.string.str_pic_limit, mMaxCount));
					return;
				}
				if (checked) {
					mSelected.add(position);
				} else {
					mSelected.remove(position);
				}
				if (mListener != null) {
					mListener.selectIndex(checked, position);
				}
			}
		});
		return convertView;
	}
}
