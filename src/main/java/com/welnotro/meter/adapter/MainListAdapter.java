/*
 * Draws one row per Config.meter and turns clicks into messages on the given handler. A row shows
 * normally only when the meter's connectionState is CONNECTED; otherwise it is greyed and its
 * switch disabled. Lock, update and delete marks follow the meter's flags and the edit mode. Row
 * clicks, long clicks and delete first store the row index in Config.flagItem, while the update
 * button passes it in arg1. The switch sets isOn and queues a switch frame.
 */
package com.welnotro.meter.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.activity.MainActivity;
import com.welnotro.meter.utils.StaticUtil;

import java.util.List;

/**
 * 主界面设备列表适配
 */
public class MainListAdapter extends BaseAdapter {
	private Context context;
	private List<Config.meter> meters;
	private Handler handler;
	private LayoutInflater inflater;
	/**
	 * Changed only through setEdit, which also redraws, so the delete icons appear or hide at
	 * once.
	 */
	private boolean isEdit;// 编辑模式

	public MainListAdapter(Context context, List<Config.meter> meters, Handler handler) {
		this.context = context;
		this.meters = meters;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * 切换编辑模式并刷新
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return meters.size();
	}

	@Override
	public Object getItem(int position) {
		return meters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_main, parent, false);
			holder = new ViewHolder();
			holder.itemRl = (RelativeLayout) convertView.findViewById(R.id.main_item_rl);
			holder.photoIv = (ImageView) convertView.findViewById(R.id.main_item_photo);
			holder.nameTv = (TextView) convertView.findViewById(R.id.main_item_name);
			holder.switchTb = (ToggleButton) convertView.findViewById(R.id.main_item_switch);
			holder.lockIv = (ImageView) convertView.findViewById(R.id.main_item_lock);
			holder.updateTv = (TextView) convertView.findViewById(R.id.main_item_update);
			holder.deleteIv = (ImageView) convertView.findViewById(R.id.main_item_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Config.meter meter = meters.get(position);
		boolean online = meter.connectionState == Config.CONNECTED;

		holder.nameTv.setText(meter.name);
		// 图标, 未读到设置前用默认图标
		int resId = StaticUtil.getIdByName(context, "drawable", meter.iconName);
		// A result of 0 is treated as no drawable found and falls back to ic_appliance0.
		if (resId == 0) {
			resId = R.drawable.ic_appliance0;
		}
		holder.photoIv.setImageResource(resId);

		// 在线正常显示, 离线变灰
		if (online) {
			holder.nameTv.setTextColor(context.getResources().getColor(R.color.textcolor_item_online));
			holder.photoIv.setAlpha(1.0f);
			holder.switchTb.setBackgroundResource(R.drawable.main_switch_select);
			holder.switchTb.setEnabled(true);
		} else {
			holder.nameTv.setTextColor(context.getResources().getColor(R.color.graytextcolor_disconnected));
			holder.photoIv.setAlpha(0.4f);
			holder.switchTb.setBackgroundResource(R.drawable.ic_main_switch_notclick);
			holder.switchTb.setEnabled(false);
		}
		// An offline meter always shows unchecked, even with isOn true, because both conditions
		// are required.
		holder.switchTb.setChecked(online && meter.isOn);

		// 有密码且未验证显示锁
		holder.lockIv.setVisibility(meter.isPwdData && !meter.isPwd ? View.VISIBLE : View.GONE);
		// 有新固件
		holder.updateTv.setVisibility(meter.isNewVer ? View.VISIBLE : View.GONE);
		// 编辑模式显示删除
		holder.deleteIv.setVisibility(isEdit ? View.VISIBLE : View.GONE);

		// Listeners are set again on every call because views are recycled. The final position and
		// switch captured here belong to the row now shown.
		final ToggleButton switchTb = holder.switchTb;
		holder.switchTb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ToggleButton has already flipped when the click arrives, so isChecked is the
				// state the user asked for.
				eventSwitch(position, switchTb.isChecked());
			}
		});
		holder.updateTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = Config.UPDATA_FIRMWARE_HINT;
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});
		holder.deleteIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler reads the row to delete from Config.flagItem, so the index is stored
				// before the message is sent.
				Config.flagItem = position;
				handler.sendEmptyMessage(18);
			}
		});
		holder.itemRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Config.flagItem = position;
				handler.sendEmptyMessage(Config.CLICKMAINITEM);
			}
		});
		holder.itemRl.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Config.flagItem = position;
				handler.sendEmptyMessage(Config.LONGCLICKMAINITEM);
				return true;
			}
		});
		return convertView;
	}

	/**
	 * 单个设备打开/关闭
	 */
	private void eventSwitch(int position, boolean isChecked) {
		// isOn is set at once, without waiting for the plug, so a redraw keeps the new switch
		// position.
		meters.get(position).isOn = isChecked;
		byte[] data = MainActivity.switchFrame(isChecked);
		// The target device is given by the row position, and the list's handler is passed along.
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, position, data);
	}

	static class ViewHolder {
		RelativeLayout itemRl;
		ImageView photoIv;
		TextView nameTv;
		ToggleButton switchTb;
		ImageView lockIv;
		TextView updateTv;
		ImageView deleteIv;
	}
}
