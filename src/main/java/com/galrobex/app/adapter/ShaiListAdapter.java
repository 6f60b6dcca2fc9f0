/*
 * Adapter for a user's shared pictures that loads its own data. The constructor sends
 * HttpRequest.shaiList right away, and each row shows a picture URL through the image loader
 * together with its text. The list stays empty until the answer arrives. The outcome is reported
 * to the IsHavePicList callback as a count.
 */
package com.galrobex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrobex.app.IsHavePicList;
import com.galrobex.app.R;
import com.galrobex.app.ToastHelper;
import com.galrobex.app.bean.ShaiPic;
import com.galrobex.app.bean.ShaiPicList;
import com.galrobex.app.net.HttpRequest;
import com.galrobex.app.net.ResponseXListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户的晒图列表，从服务器加载，加载后把图片数量报告给 IsHavePicList
 */
public class ShaiListAdapter extends BaseAdapter {
	private Context mContext;
	private List<ShaiPic> mList = new ArrayList<ShaiPic>();

	public ShaiListAdapter(Context context, String uid, final IsHavePicList listener) {
		mContext = context;
		// The request runs on a background thread, and its callbacks return on the main thread, so
		// changing mList and redrawing here happen on the UI thread.
		HttpRequest.shaiList(uid, new ResponseXListener<ShaiPicList>() {
			@Override
			public void onSuccess(ShaiPicList t) {
				mList = t.getPics();
				notifyDataSetChanged();
				// Reports the count after the redraw; for example, three pictures gives
				// ifTextShaiShai(3).
				listener.ifTextShaiShai(mList.size());
			}

			@Override
			public void onError(ShaiPicList t) {
				// A nonzero server code leaves the list empty and reports zero pictures.
				listener.ifTextShaiShai(0);
			}

			@Override
			public void onFail(ShaiPicList t) {
				// With no answer at all, only a toast with the failure text appears, and the count
				// callback is not called.
				ToastHelper.showShortInfo(t.getErrorMsg());
			}
		});
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ShaiPic getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_shai_pic, parent, false);
		}
		ShaiPic pic = mList.get(position);
		ImageLoader.getInstance().displayImage(pic.getUrl(), (ImageView) convertView.findViewById(R.id.img_shai));
		((TextView) convertView.findViewById(R.id.tv_shai_content)).setText(pic.getContent());
		return convertView;
	}
}
