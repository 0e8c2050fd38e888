/*
 * Supplies a fixed strip of five images. getView chooses a drawable by position, and for the first
 * slot the type passed to the constructor decides which drawable is used. The image is loaded
 * through Picasso into a row that is reused with the view-holder pattern.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;

public class HorizontalListViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private int type;
	/**
	 * Overwritten on every getView call, so it only ever holds the holder of the row most recently
	 * bound.
	 */
	private ViewHolder vh = new ViewHolder();

	// 初始化传进来的值
	public HorizontalListViewAdapter(Context con, int typea) {
		mInflater = LayoutInflater.from(con);
		context = con;
		type = typea;

	}

	public int getCount() {
		// The count is fixed at five, which matches positions 0 through 4 in getView; the final
		// else branch covers position 4.
		return 5;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	// 重写adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated and tagged with its holder only when no recycled view is given, so
		// reused rows skip findViewById.
		if (convertView == null) {

			// 获得容器
			convertView = mInflater
					.inflate(R.layout.horizontallistview_item, null);

			// 初始化组件
			vh = new ViewHolder();
			vh.im = (ImageView) convertView.findViewById(R.id.iv_pic);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		if (position == 0) {
			// type 0 selects one drawable for the first slot, and any other value selects the
			// other.
			if (type == 0) {
				Picasso.with(context).load(R.drawable.chuguoqian_small)
						.into(vh.im);
			} else {
				Picasso.with(context).load(R.drawable.guiguohou_small)
						.into(vh.im);
			}

		} else if (position == 1) {
			Picasso.with(context).load(R.drawable.step1_1).into(vh.im);
		} else if (position == 2) {
			Picasso.with(context).load(R.drawable.step2_2).into(vh.im);
		} else if (position == 3) {
			Picasso.with(context).load(R.drawable.step3_3).into(vh.im);
		} else {
			Picasso.with(context).load(R.drawable.step4_4).into(vh.im);

		}
		return convertView;
	}

	private static class ViewHolder {
		private ImageView im;
		private TextView title;
		private TextView time;

	}

}
