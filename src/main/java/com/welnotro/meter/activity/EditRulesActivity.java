/*
 * Edits the shared rule object Config.newRule in place and sends it to the plug as a 20-byte rule
 * frame. inits loads the rule into the on/off box, the seven weekday boxes and the date and time
 * labels. The on/off and weekday clicks write straight back into Config.newRule, while the date
 * and time dialogs write only when confirmed. eventDone builds the frame with ruleFrame, queues it
 * for the device at Config.flagItem and closes the screen. ruleFrame is static, and
 * RuleListAdapter also uses it to toggle a rule's enabled state.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.view.CustomDialog;

import java.util.Calendar;

/**
 * 添加/编辑定时规则
 */
@SuppressLint("DefaultLocale")
public class EditRulesActivity extends BaseActivity {
	private ImageView titleLeftIv, titleRightIv;
	private TextView titleNameTv;
	private CheckBox turnOnCb;// 打开/关闭
	// 下标i对应weekday第i位, 第0位为周日
	private CheckBox[] weekCb = new CheckBox[7];
	private TextView dateTv, timeTv;
	private LinearLayout doneLy;
	private NumberPicker yearNp, monthNp, dayNp;
	private NumberPicker hourNp, minuteNp;
	private CustomDialog.Builder builder;
	private boolean isEdit;// true: 修改, false: 添加

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_edit_rules);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		turnOnCb = (CheckBox) findViewById(R.id.edit_rules_turn_on_cb);
		weekCb[0] = (CheckBox) findViewById(R.id.edit_rules_repeat_sun);
		weekCb[1] = (CheckBox) findViewById(R.id.edit_rules_repeat_mon);
		weekCb[2] = (CheckBox) findViewById(R.id.edit_rules_repeat_tue);
		weekCb[3] = (CheckBox) findViewById(R.id.edit_rules_repeat_wed);
		weekCb[4] = (CheckBox) findViewById(R.id.edit_rules_repeat_thu);
		weekCb[5] = (CheckBox) findViewById(R.id.edit_rules_repeat_fri);
		weekCb[6] = (CheckBox) findViewById(R.id.edit_rules_repeat_sat);
		dateTv = (TextView) findViewById(R.id.edit_rules_date);
		timeTv = (TextView) findViewById(R.id.edit_rules_time);
		doneLy = (LinearLayout) findViewById(R.id.edit_rules_done_ly);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		turnOnCb.setOnClickListener(this);
		for (int i = 0; i < weekCb.length; i++) {
			weekCb[i].setOnClickListener(this);
		}
		dateTv.setOnClickListener(this);
		timeTv.setOnClickListener(this);
		doneLy.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		// The extra defaults to false, so a launch without ISEDIT is treated as adding a new rule.
		isEdit = getIntent().getBooleanExtra("ISEDIT", false);
		titleNameTv.setText(R.string.edit_rules);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);

		turnOnCb.setChecked(Config.newRule.isOpen);
		turnOnCb.setText(Config.newRule.isOpen ? R.string.on : R.string.off);
		for (int i = 0; i < 7; i++) {
			// Bit i of weekday checks box i. For example, weekday 0x0A (bits 1 and 3) checks
			// Monday and Wednesday.
			weekCb[i].setChecked((Config.newRule.weekday & (1 << i)) != 0);
		}
		showDate();
		showTime();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			// Leaving here does not undo the on/off and weekday changes, because they are already
			// written into Config.newRule. Only eventDone builds and queues a frame.
			defaultFinish();
			break;
		case R.id.edit_rules_turn_on_cb:
			// The box has already flipped its own state when the click arrives, so its checked
			// value is the one to store.
			Config.newRule.isOpen = turnOnCb.isChecked();
			turnOnCb.setText(Config.newRule.isOpen ? R.string.on : R.string.off);
			break;
		case R.id.edit_rules_repeat_sun:
		case R.id.edit_rules_repeat_mon:
		case R.id.edit_rules_repeat_tue:
		case R.id.edit_rules_repeat_wed:
		case R.id.edit_rules_repeat_thu:
		case R.id.edit_rules_repeat_fri:
		case R.id.edit_rules_repeat_sat:
			eventWeek();
			break;
		case R.id.edit_rules_date:
			eventDate();
			break;
		case R.id.edit_rules_time:
			eventTime();
			break;
		case R.id.edit_rules_done_ly:
			eventDone();
			break;
		}
	}

	// date[0]: 年-2000, date[1]: 月(1..12), date[2]: 日-1
	private void showDate() {
		dateTv.setText(String.format("%04d-%02d-%02d", 2000 + Config.newRule.date[0],
				Config.newRule.date[1], Config.newRule.date[2] + 1));
	}

	private void showTime() {
		timeTv.setText(String.format("%02d:%02d", Config.newRule.time[0], Config.newRule.time[1]));
	}

	private void eventWeek() {
		// Rebuilt from all seven boxes rather than flipping the clicked bit, so weekday always
		// matches the boxes. With Sunday and Saturday checked it becomes 1 + 64 = 65.
		Config.newRule.weekday = 0;
		for (int i = 0; i < 7; i++) {
			Config.newRule.weekday |= (weekCb[i].isChecked() ? 1 : 0) << i;
		}
	}

	/**
	 * 选择日期
	 */
	private void eventDate() {
		View view = getLayoutInflater().inflate(R.layout.dialog_choose_three_num, null);
		yearNp = (NumberPicker) view.findViewById(R.id.num_one);
		monthNp = (NumberPicker) view.findViewById(R.id.num_two);
		dayNp = (NumberPicker) view.findViewById(R.id.num_three);

		// 年: 2000..2099
		String[] yearLabels = new String[100];
		for (int i = 0; i < yearLabels.length; i++) {
			yearLabels[i] = String.format("%04d", 2000 + i);
		}
		yearNp.setDisplayedValues(yearLabels);
		yearNp.setMinValue(0);
		yearNp.setMaxValue(yearLabels.length - 1);
		// The picker value is the year offset 0..99, the same as date[0]. A stored value outside
		// that range is clamped, so 150 shows as 2099.
		yearNp.setValue(Math.max(0, Math.min(yearLabels.length - 1, Config.newRule.date[0])));

		String[] monthLabels = new String[12];
		for (int i = 0; i < monthLabels.length; i++) {
			monthLabels[i] = String.format("%02d", i + 1);
		}
		monthNp.setDisplayedValues(monthLabels);
		// NumberPicker shows displayedValues[value - min], so month value 3 shows the label 03.
		monthNp.setMinValue(1);
		monthNp.setMaxValue(12);
		monthNp.setValue(Math.max(1, Math.min(12, Config.newRule.date[1])));

		String[] dayLabels = new String[31];
		for (int i = 0; i < dayLabels.length; i++) {
			dayLabels[i] = String.format("%02d", i + 1);
		}
		dayNp.setDisplayedValues(dayLabels);
		dayNp.setMinValue(1);
		// updateDayMax reads yearNp and monthNp, so it must run after their values are set and
		// before the day value is chosen.
		updateDayMax();
		// The stored day is clamped to the month's length. For example, a stored 31st (date[2] =
		// 30) in April shows as 30.
		dayNp.setValue(Math.max(1, Math.min(dayNp.getMaxValue(), Config.newRule.date[2] + 1)));

		// 年月改变时更新当月天数
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayMax();
			}
		};
		// Only year and month affect the number of days, so the day picker needs no listener.
		yearNp.setOnValueChangedListener(listener);
		monthNp.setOnValueChangedListener(listener);

		builder = new CustomDialog.Builder(this);
		builder.setContentView(view);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Nothing is written on cancel. The day is stored as the picker value
						// minus one, so day 15 becomes date[2] = 14.
						Config.newRule.date[0] = yearNp.getValue();
						Config.newRule.date[1] = monthNp.getValue();
						Config.newRule.date[2] = dayNp.getValue() - 1;
						showDate();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// 日的最大值为所选年月的天数
	private void updateDayMax() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Calendar months are zero-based, hence the -1. clear() first drops the current time's
		// fields. Year 24 with month 2 gives February 2024, so the day maximum becomes 29.
		calendar.set(2000 + yearNp.getValue(), monthNp.getValue() - 1, 1);
		dayNp.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 选择时间
	 */
	private void eventTime() {
		View view = getLayoutInflater().inflate(R.layout.dialog_choose_two_num, null);
		hourNp = (NumberPicker) view.findViewById(R.id.num_one);
		minuteNp = (NumberPicker) view.findViewById(R.id.num_two);
		TextView signTv = (TextView) view.findViewById(R.id.num_sign);
		signTv.setText(":");
		String[] hourLabels = new String[24];
		for (int i = 0; i < hourLabels.length; i++) {
			hourLabels[i] = String.format("%02d", i);
		}
		hourNp.setDisplayedValues(hourLabels);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(hourLabels.length - 1);
		hourNp.setValue(Config.newRule.time[0]);
		String[] minuteLabels = new String[60];
		for (int i = 0; i < minuteLabels.length; i++) {
			minuteLabels[i] = String.format("%02d", i);
		}
		minuteNp.setDisplayedValues(minuteLabels);
		minuteNp.setMinValue(0);
		minuteNp.setMaxValue(minuteLabels.length - 1);
		minuteNp.setValue(Config.newRule.time[1]);

		builder = new CustomDialog.Builder(this);
		builder.setContentView(view);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Config.newRule.time[0] = hourNp.getValue();
						Config.newRule.time[1] = minuteNp.getValue();
						showTime();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 保存: 发送0x13, 添加为0, 修改为1
	 */
	private void eventDone() {
		// 新添加的规则默认启用
		if (!isEdit) {
			Config.newRule.isEnable = true;
		}
		// Sub-command 1 when editing and 0 when adding. The enabled byte comes from isEnable,
		// which is forced to true just above for a new rule.
		byte[] order = ruleFrame(isEdit ? 1 : 0, Config.newRule, Config.newRule.isEnable);
		// No handler is passed and the screen closes right after queuing, so this screen does not
		// wait for the plug's answer.
		Config.sendMsg(null, Config.WRITE_BLE_DATA, Config.flagItem, order);
		defaultFinish();
	}

	/**
	 * 规则命令0x13: sub 0添加, 1修改; enabled 为要写入的启用状态
	 */
	public static byte[] ruleFrame(int sub, Config.rule rule, boolean enabled) {
		// Bytes 14..16 are never set and stay zero, but they still enter the checksum loop.
		byte[] order = new byte[20];
		int sum = 1;
		order[0] = 0x0F;
		order[1] = 0x10;
		order[2] = 0x13;
		order[3] = 0;
		order[4] = (byte) sub;
		// Each field is cast to one byte and keeps only its low eight bits, so a rule.id of 260
		// would go out as 4.
		order[5] = (byte) rule.id;
		order[6] = (byte) (enabled ? 1 : 0);
		order[7] = (byte) (rule.isOpen ? 1 : 0);
		order[8] = (byte) rule.weekday;
		order[9] = (byte) rule.date[0];
		order[10] = (byte) rule.date[1];
		order[11] = (byte) rule.date[2];
		order[12] = (byte) rule.time[0];
		order[13] = (byte) rule.time[1];
		// 校验和: 1 + 第2..16字节
		for (int i = 2; i < 17; i++) {
			// Bytes are signed, so 0xA0 adds -96, but the low byte of the total matches unsigned
			// addition. Example: 1 + 19,0,0,2,1,1,62,24,5,9,8,30 = 162, so order[17] = 0xA2.
			sum = sum + order[i];
		}
		order[17] = (byte) (sum & 0x00ff);
		order[18] = (byte) 0xff;
		order[19] = (byte) 0xff;
		return order;
	}
}
