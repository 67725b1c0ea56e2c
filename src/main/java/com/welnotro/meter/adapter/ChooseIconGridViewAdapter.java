/*
 * Fills a grid with one icon cell per ChooseIconImageInfo in the given list, recycling cells
 * through a ViewHolder kept in each view's tag. The drawable is looked up by the info's resource
 * name through StaticUtil.getIdByName. A tick marks every entry whose choosedFlag is 1. The list
 * is held by reference, so changes to it show once the adapter is refreshed.
 */
package com.welnotro.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.ChooseIconImageInfo;
import com.welnotro.meter.utils.StaticUtil;

import java.util.List;

/**
 * 图标网格适配
 */
public class ChooseIconGridViewAdapter extends BaseAdapter {
	private Context context;
	private List<ChooseIconImageInfo> imageInfos;
	private LayoutInflater inflater;

	public ChooseIconGridViewAdapter(Context context, List<ChooseIconImageInfo> imageInfos) {
		this.context = context;
		this.imageInfos = imageInfos;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return imageInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return imageInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh view is inflated and searched. A recycled view reuses its holder, so both
		// images are set again for every position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_choose_icon_gridview, parent, false);
			holder = new ViewHolder();
			holder.iconIv = (ImageView) convertView.findViewById(R.id.choose_icon_item_icon_icon);
			holder.tickIv = (ImageView) convertView.findViewById(R.id.choose_icon_item_icon_tick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChooseIconImageInfo info = imageInfos.get(position);
		holder.iconIv.setImageResource(StaticUtil.getIdByName(context, "drawable", info.resName));
		// 选中的图标打勾
		holder.tickIv.setVisibility(info.choosedFlag == 1 ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	static class ViewHolder {
		ImageView iconIv;
		ImageView tickIv;
	}
}
