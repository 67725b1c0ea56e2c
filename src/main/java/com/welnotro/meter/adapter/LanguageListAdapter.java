/*
 * Lists language names from a string array, recycling rows through a ViewHolder. It ticks the row
 * whose position equals Config.flaglanguageItemNoSave. The tick follows that shared value on every
 * redraw, so a change to it shows once the list is refreshed.
 */
package com.welnotro.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;

/**
 * 语言列表适配
 */
public class LanguageListAdapter extends BaseAdapter {
	private String[] languages;
	private LayoutInflater inflater;

	public LanguageListAdapter(Context context, String[] languages) {
		this.languages = languages;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return languages.length;
	}

	@Override
	public Object getItem(int position) {
		return languages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its holder in the tag, and both the name and the tick are set again
		// for each position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_language, parent, false);
			holder = new ViewHolder();
			holder.nameTv = (TextView) convertView.findViewById(R.id.item_language_name_tv);
			holder.tickIv = (ImageView) convertView.findViewById(R.id.item_language_tick_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameTv.setText(languages[position]);
		// 当前选中的语言打勾
		holder.tickIv.setVisibility(position == Config.flaglanguageItemNoSave ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	static class ViewHolder {
		TextView nameTv;
		ImageView tickIv;
	}
}
