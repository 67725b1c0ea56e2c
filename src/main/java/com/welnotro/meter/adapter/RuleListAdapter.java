/*
 * Lists timer rules and lets each row's toggle enable or disable its rule on the plug. One-off
 * rules show their date, and repeating rules show their weekdays highlighted. A toggle click sends
 * a modify frame built by EditRulesActivity.ruleFrame with the opposite enabled state, but leaves
 * the rule unchanged. isEnable is flipped for the row in switchPosition only when RULE_START
 * reaches this adapter's handler, published as Config.ruleListAdapterHandler.
 */
package com.welnotro.meter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.activity.EditRulesActivity;

import java.util.Calendar;
import java.util.List;

/**
 * 定时规则列表适配
 */
@SuppressLint("HandlerLeak")
public class RuleListAdapter extends BaseAdapter {
	private Context context;
	private List<Config.rule> rules;
	private Handler mHandler;// ScheduleFragment的handler
	private LayoutInflater inflater;
	/**
	 * Holds one row only, so a second toggle before RULE_START arrives replaces it and the later
	 * row is the one flipped.
	 */
	private int switchPosition;// 正在切换的规则

	private int[] weekIds = new int[] { R.id.schedulle_item_week_sun,
			R.id.schedulle_item_week_mon, R.id.schedulle_item_week_tue,
			R.id.schedulle_item_week_wed, R.id.schedulle_item_week_thu,
			R.id.schedulle_item_week_fri, R.id.schedulle_item_week_sat };

	/**
	 * 1040: 规则开关写入成功, 切换状态并刷新
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Config.RULE_START:
				// The list may have shrunk since the click, so an index past its end is skipped,
				// but the list is still redrawn.
				if (switchPosition < rules.size()) {
					rules.get(switchPosition).isEnable = !rules.get(switchPosition).isEnable;
				}
				notifyDataSetChanged();
				break;
			}
		}
	};

	public RuleListAdapter(Context context, List<Config.rule> rules, Handler handler) {
		this.context = context;
		this.rules = rules;
		this.mHandler = handler;
		this.inflater = LayoutInflater.from(context);
		// Each new adapter replaces the previously registered handler, so only the latest one
		// receives RULE_START.
		Config.ruleListAdapterHandler = this.handler;
	}

	@Override
	public int getCount() {
		return rules.size();
	}

	@Override
	public Object getItem(int position) {
		return rules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_schedulle, parent, false);
			holder = new ViewHolder();
			holder.timeTv = (TextView) convertView.findViewById(R.id.schedulle_item_time);
			holder.statusTv = (TextView) convertView.findViewById(R.id.schedulle_item_status);
			holder.weekLy = (LinearLayout) convertView.findViewById(R.id.schedulle_item_week_ly);
			for (int i = 0; i < 7; i++) {
				holder.weekTv[i] = (TextView) convertView.findViewById(weekIds[i]);
			}
			holder.enableTb = (ToggleButton) convertView.findViewById(R.id.schedulle_item_enable_switch);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Config.rule rule = rules.get(position);
		String time = String.format("%02d:%02d", rule.time[0], rule.time[1]);
		if (rule.weekday == 0) {
			// 不重复: 显示日期 (date[2]为日减一)
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			// Calendar months are zero-based and date[2] holds the day minus one. Date {24, 5, 9}
			// becomes 10 May 2024, formatted in the device's date style before the time.
			calendar.set(2000 + rule.date[0], rule.date[1] - 1, rule.date[2] + 1);
			time = android.text.format.DateFormat.getDateFormat(context)
					.format(calendar.getTime()) + "  " + time;
			holder.weekLy.setVisibility(View.GONE);
		} else {
			holder.weekLy.setVisibility(View.VISIBLE);
			for (int i = 0; i < 7; i++) {
				// 第0位为周日
				holder.weekTv[i].setTextColor(context.getResources().getColor(
						(rule.weekday & (1 << i)) != 0 ? R.color.maincolor : R.color.graytextcolor));
			}
		}
		holder.timeTv.setText(time);
		holder.statusTv.setText(rule.isOpen ? R.string.RuleOn : R.string.RuleOff);
		// The toggle is drawn from isEnable on every bind, which is what undoes the toggle's own
		// flip after a click.
		holder.enableTb.setChecked(rule.isEnable);
		holder.enableTb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventEnable(position);
			}
		});
		return convertView;
	}

	/**
	 * 启用/停用规则: 发送0x13修改命令, 稍后由ScheduleFragment确认
	 */
	private void eventEnable(int position) {
		switchPosition = position;
		Config.rule rule = rules.get(position);
		// Sub-command 1 modifies the rule. The enabled byte is the opposite of the current state,
		// while rule.isEnable itself is left as it is.
		byte[] order = EditRulesActivity.ruleFrame(1, rule, !rule.isEnable);
		// The target device is Config.flagItem; position only picks the rule.
		Config.sendMsg(mHandler, Config.WRITE_BLE_DATA, Config.flagItem, order);
		// 开关状态先还原, 确认后由1040切换
		notifyDataSetChanged();
		if (Config.schedulleHandler != null) {
			// RULE_START goes to Config.schedulleHandler 500 ms later, and only if that handler is
			// set. If it is null, nothing here flips the rule.
			Config.schedulleHandler.sendEmptyMessageDelayed(Config.RULE_START, 500);
		}
	}

	static class ViewHolder {
		TextView timeTv;
		TextView statusTv;
		LinearLayout weekLy;
		TextView[] weekTv = new TextView[7];
		ToggleButton enableTb;
	}
}
