/*
 * Shows and drives a countdown timer for the meter selected by Config.flagItem, talking to it
 * through Config.sendMsg with WRITE_BLE_DATA frames. onCreateView finds the views, wires the
 * listeners, then inits publishes the handler as Config.timerHandler, asks the meter for its
 * current timer and arms timeout message 328. Replies arrive on that handler: BLE_GET_TIMER is
 * parsed by analyTimer and starts the tick loop, and TIMER_START_OR_STOP switches to the running
 * view (message 5) or back to the pickers (message 4). Message 3 runs msgCountDownRun once a
 * second, keeping hour, min, sec, pastSec and countSec in step with the digits and the TickView.
 */
package com.welnotro.meter.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.utils.StaticUtil;
import com.welnotro.meter.view.CustomNumberPicker;
import com.welnotro.meter.view.CustomToast;
import com.welnotro.meter.view.ProgressDialog;
import com.welnotro.meter.view.TickView;

import java.util.Calendar;

@SuppressLint({ "NewApi", "HandlerLeak", "ResourceAsColor" })
public class TimerFragment extends Fragment implements View.OnClickListener,
		NumberPicker.OnScrollListener, CompoundButton.OnCheckedChangeListener {

	private ImageView titleLeftIv, titleRightIv, titleImageIv;
	private TextView titleNameTv, statusTv;
	private CheckBox statusCb;
	private Activity mContext;
	private CustomNumberPicker hourNp, minNp;
	private TickView tickView;
	private TextView hourTv, minTv, secTv;
	private TextView startTv, stopTv, time1mTv, time5mTv, time30mTv, time30sTv;
	// hour, min and sec are the remaining time shown in the digits; countSec is the full length
	// and pastSec the seconds already gone, so countSec - pastSec is what TickView draws; delay is
	// the remaining seconds taken from the meter's reply.
	private int hour, min, sec, pastSec, countSec, delay;
	// isStartButton records whether the last frame sent was start or stop; isOnclick30s marks the
	// 30-second preset for one eventStart call; flagStatus holds the checkbox state when the
	// countdown began.
	private boolean flag = true, isStartButton, isOnclick30s, flagStatus;
	private RelativeLayout numberPickerRl, tickViewRl;
	private LinearLayout keyRl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timer, container, false);
		mContext = getActivity();
		// Order matters: views must be found before listeners are attached and before inits reads
		// tickView's layout params and sends the first query.
		initViews(view);
		initEvents();
		inits();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.timer_30s:
			// The 30-second preset has no picker value, so this flag makes eventStart use 0h 0m
			// 30s instead of the pickers; eventStart clears it after sending.
			isOnclick30s = true;
			hourNp.setValue(0);
			minNp.setValue(0);
			eventStart();
			break;
		// Minute presets load the pickers and let eventStart read them back, so the pickers still
		// show the chosen duration once the countdown ends.
		case R.id.timer_1m:
			hourNp.setValue(0);
			minNp.setValue(1);
			eventStart();
			break;
		case R.id.timer_5m:
			hourNp.setValue(0);
			minNp.setValue(5);
			eventStart();
			break;
		case R.id.timer_30m:
			hourNp.setValue(0);
			minNp.setValue(30);
			eventStart();
			break;
		case R.id.timer_status_start:// timer start
			eventStart();
			break;
		case R.id.timer_status_stop:// timer stop
			eventStop();
			break;
		case R.id.fragment_title_left:// timer back
			getActivity().finish();
			StaticUtil.exitAnimation(getActivity());
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.timer_turn_on_cb:// 定时开关选择
			if (isAdded()) {
				// Checked reads as on and unchecked as off; the isAdded guard keeps getResources
				// from running on a detached fragment.
				if (isChecked) {
					statusCb.setText(getResources().getString(R.string.on));
				} else {
					statusCb.setText(getResources().getString(R.string.off));
				}
			}
			break;
		}
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		switch (scrollState) {
		case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
		case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
		case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Whatever the scroll state, a 0h 0m choice is raised to 1 minute so a zero-length
			// timer cannot be picked.
			if (minNp.getValue() == 0 && hourNp.getValue() == 0) {
				minNp.setValue(1);
			}
			break;
		default:
			break;
		}
	}

	private void inits() {
		ViewGroup.LayoutParams layoutParams = tickView.getLayoutParams();
		tickView.setScale(layoutParams.width, layoutParams.height);
		// Published so meter replies can be posted to this handler from outside the fragment;
		// onDestroy clears it.
		Config.timerHandler = handler;
		// The title icon is the drawable named after the meter's iconName with "_white" appended.
		int resId = StaticUtil.getIdByName(getActivity(), "drawable",
				Config.meters.get(Config.flagItem).iconName
						+ "_white");
		titleImageIv.setImageResource(resId);
		titleNameTv.setText(Config.meters.get(Config.flagItem).name);
		titleRightIv.setVisibility(View.INVISIBLE);
		// The checkbox starts opposite to the meter's isOn, and its label follows the same
		// checked-means-on rule as onCheckedChanged.
		statusCb.setChecked(!Config.meters.get(Config.flagItem).isOn);
		statusCb.setText(Config.meters.get(Config.flagItem).isOn 
				? getResources().getString(R.string.off)
				: getResources().getString(R.string.on));
		initNumberPicker();
		// The reply arrives as BLE_GET_TIMER, which removes the pending 328, so the disconnect
		// toast only shows when nothing answers within 6 seconds.
		getTime();
		// connection timeout
		handler.sendEmptyMessageDelayed(328, 6000);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(false);
		// Becoming visible again refreshes the checkbox from the meter list and re-queries the
		// timer, with a longer 15-second timeout.
		if (hidden == false) {
			statusCb.setChecked(!Config.meters.get(Config.flagItem).isOn);
			statusCb.setText(Config.meters.get(Config.flagItem).isOn 
					? getResources().getString(R.string.off)
							: getResources().getString(R.string.on));
			getTime();
			handler.sendEmptyMessageDelayed(328, 15000);
		}
	}

	// Byte 4 non-zero means the meter has a timer set, 1 for turning on and 2 for turning off,
	// matching what eventStart writes there; when it is zero the fields are left as they are.
	private void analyTimer(byte[] datas) {
		if (datas[4] != 0) {
			startTv.setVisibility(View.GONE);
			stopTv.setVisibility(View.VISIBLE);
			numberPickerRl.setVisibility(View.GONE);
			tickViewRl.setVisibility(View.VISIBLE);
			keyRl.setVisibility(View.GONE);
			statusCb.setVisibility(View.GONE);
			statusTv.setVisibility(View.VISIBLE);
			if (datas[4] == 1) {
				statusTv.setText(getResources().getText(R.string.turn_on));
			} else if (datas[4] == 2) {
				statusTv.setText(getResources().getText(R.string.turn_off));
			}
			// Java bytes are signed, so each is masked to 0..255 before use as a date part or
			// count.
			int[] val = new int[datas.length];
			for (int i = 0; i < datas.length; i++) {
				val[i] = datas[i] & 0xFF;
			}
			Calendar target = Calendar.getInstance();
			// Bytes 5 to 10 are second, minute, hour, day, month and year minus 2000, the order
			// eventStart writes them; month is lowered by one because Calendar months start at 0.
			target.set(val[10] + 2000, val[9] - 1, val[8], val[7], val[6], val[5]);
			Calendar cur = Calendar.getInstance();
			// Seconds left until the target time; a target already past is clamped to 0.
			delay = (int) ((target.getTimeInMillis() - cur.getTimeInMillis()) / 1000);
			if (delay < 0) {
				delay = 0;
			}
			// Example: delay 3725 gives hour 1, min 2 and sec 5.
			hour = delay / 60 / 60;
			min = delay % 3600 / 60;
			sec = delay % 60;
			// Bytes 11 to 13 form a big-endian 24-bit total, e.g. 0, 14, 16 gives 14*256+16 = 3600
			// seconds.
			countSec = val[11] * 256 * 256 + val[12] * 256 + val[13];
			hourTv.setText(String.format("%02d", hour));
			minTv.setText(String.format("%02d", min));
			secTv.setText(String.format("%02d", sec));
			// pastSec is chosen so countSec - pastSec equals delay, letting the dial carry on from
			// where the meter is.
			pastSec = countSec - delay;
			tickView.setdata(delay, countSec);
		}
	}

	private void getTime() {
		ProgressDialog.show(getActivity());
		// Fixed query frame for the selected meter; the answer comes back to the handler as
		// BLE_GET_TIMER.
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem,
				new byte[] { 0x0F, 0x05, 0x09, 0x00, 0x00, 0x00, 0x0A, (byte) 0xFF,
						(byte) 0xFF });
	}

	private void initNumberPicker() {
		// Two-digit labels 00 to 23 and 00 to 59 match the ranges set just after; the default is
		// 0h 1m.
		String[] values = new String[24];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.format("%02d", i);
		}
		hourNp.setDisplayedValues(values);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(23);
		hourNp.setValue(0);
		hourNp.setNumberPickerDividerColor(hourNp);
		hourNp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		values = new String[60];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.format("%02d", i);
		}
		minNp.setDisplayedValues(values);
		minNp.setMinValue(0);
		minNp.setMaxValue(59);
		minNp.setValue(1);
		minNp.setNumberPickerDividerColor(minNp);
		minNp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minNp.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				// Same rule as onScrollStateChange: 0h 0m is raised to 1 minute.
				if (newVal == 0 && hourNp.getValue() == 0) {
					minNp.setValue(1);
				}
			}
		});
	}

	private void initEvents() {
		titleLeftIv.setOnClickListener(this);
		time30sTv.setOnClickListener(this);
		time1mTv.setOnClickListener(this);
		time5mTv.setOnClickListener(this);
		time30mTv.setOnClickListener(this);
		hourNp.setOnScrollListener(this);
		minNp.setOnScrollListener(this);
		startTv.setOnClickListener(this);
		stopTv.setOnClickListener(this);
		statusCb.setOnCheckedChangeListener(this);
	}

	private void initViews(View view) {
		titleLeftIv = (ImageView) view.findViewById(R.id.fragment_title_left);
		titleRightIv = (ImageView) view.findViewById(R.id.fragment_title_right);
		titleNameTv = (TextView) view.findViewById(R.id.fragment_title_name);
		titleImageIv = (ImageView) view.findViewById(R.id.fragment_title_image);
		statusTv = (TextView) view.findViewById(R.id.timer_status_tv);
		statusCb = (CheckBox) view.findViewById(R.id.timer_turn_on_cb);
		hourNp = (CustomNumberPicker) view
				.findViewById(R.id.timer_hour_np);
		minNp = (CustomNumberPicker) view.findViewById(R.id.timer_min_np);
		tickView = (TickView) view.findViewById(R.id.timer_tickview);

		hourTv = (TextView) view.findViewById(R.id.timer_hour);
		minTv = (TextView) view.findViewById(R.id.timer_min);
		secTv = (TextView) view.findViewById(R.id.timer_sec);
		startTv = (TextView) view.findViewById(R.id.timer_status_start);
		stopTv = (TextView) view.findViewById(R.id.timer_status_stop);
		numberPickerRl = (RelativeLayout) view
				.findViewById(R.id.timer_numberPicker_rl);
		tickViewRl = (RelativeLayout) view
				.findViewById(R.id.timer_tickView_rl);
		keyRl = (LinearLayout) view.findViewById(R.id.timer_keyly);
		time30sTv = (TextView) view.findViewById(R.id.timer_30s);
		time1mTv = (TextView) view.findViewById(R.id.timer_1m);
		time5mTv = (TextView) view.findViewById(R.id.timer_5m);
		time30mTv = (TextView) view.findViewById(R.id.timer_30m);
	}

	// Builds and sends a 15-byte start frame for the chosen duration; the view only switches once
	// TIMER_START_OR_STOP arrives and isStartButton routes it to message 5.
	private void eventStart() {
		ProgressDialog.show(getActivity());
		isStartButton = true;
		hourTv.setText("00");
		minTv.setText("00");
		secTv.setText("00");
		
		if (!isOnclick30s) {
			sec = 0;
			hour = hourNp.getValue();
			// Same 0h 0m guard as the pickers' own listeners.
			if (minNp.getValue() == 0 && hourNp.getValue() == 0) {
				min = 1;
			} else {
				min = minNp.getValue();
			}
			hourTv.setText(String.format("%02d", hour));
			minTv.setText(String.format("%02d", min));
		} else {
			hour = 0;
			min = 0;
			sec = 30;
			secTv.setText(String.format("%02d", sec));
		}
		
		// This local delay shadows the field; the meter gets an absolute end time of now plus the
		// duration plus one second, e.g. the 1-minute preset gives 61 seconds ahead.
		int delay = hour * 3600 + min * 60 + sec + 1;
		Calendar cur = Calendar.getInstance();
		cur.add(Calendar.SECOND, delay);

		// Layout as written here: bytes 0 to 3 fixed, 4 is 1 for a checked box and 2 otherwise, 5
		// to 10 the end time, 12 the checksum, 13 and 14 fixed.
		byte[] datas = new byte[15];
		datas[0] = 15;
		datas[1] = 11;
		datas[2] = 8;
		datas[3] = 0;

		// 开关
		datas[4] = (byte) ((statusCb.isChecked() ? 1 : 2));
		// 时间
		datas[5] = (byte) cur.get(Calendar.SECOND);
		datas[6] = (byte) cur.get(Calendar.MINUTE);
		datas[7] = (byte) cur.get(Calendar.HOUR_OF_DAY);
		datas[8] = (byte) cur.get(Calendar.DATE);
		datas[9] = (byte) (cur.get(Calendar.MONTH) + 1);
		// The year is stored minus 2000 to fit one byte; analyTimer adds it back.
		datas[10] = (byte) (cur.get(Calendar.YEAR) - 2000);

		datas[11] = 0x00;
		datas[12] = 0x00;

		datas[13] = (byte) 0xff;
		datas[14] = (byte) 0xff;
		
		// Checksum: 1 plus the signed bytes 2 to 11, with the low 8 bits kept in byte 12, which
		// lies outside the summed range.
		int sum = 1;
		for (int i = 2; i < 12; i++) {
			sum += datas[i];
		}
		datas[12] = (byte) (sum & 0xFF);

		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem,
				datas);
		// Cleared after the frame is built so the next picker or preset start is not taken as 30
		// seconds.
		isOnclick30s = false;
		handler.sendEmptyMessageDelayed(328, 6000);
	}

	// Removing any queued 3 before posting the next keeps a single tick loop even when
	// BLE_GET_TIMER posts one while a loop is already running.
	private void msgCountDownRun() {
		handler.removeMessages(3);
		handler.sendEmptyMessageDelayed(3, 1000);
		// flag turns false on the first real decrement, telling a natural finish (message 1) apart
		// from a timer that was already at zero (message 4); both set it back to true.
		if (sec > 0) {
			flag = false;
			pastSec++;
			tickView.setdata(countSec - pastSec, countSec);
			secTv.setText(String.format("%02d", --sec));
		} else if (sec == 0) {
			// Borrowing as a clock does: 1:00 becomes 0:59 on this tick and 1:00:00 becomes
			// 0:59:59, while pastSec still advances so the dial keeps moving.
			if (min > 0) {
				minTv.setText(String.format("%02d", --min));
				sec = 59;
				secTv.setText(String.format("%02d", 59));
			} else if (min == 0 && hour > 0) {
				hourTv.setText(String.format("%02d", --hour));
				min = 59;
				minTv.setText(String.format("%02d", 59));
				sec = 59;
				secTv.setText(String.format("%02d", 59));
			}
			pastSec++;
			tickView.setdata(countSec - pastSec, countSec);
		}
		// Messages 1 and 4 both remove the message 3 posted at the top of this method, which is
		// what ends the loop.
		if (min == 0 && hour == 0 && sec == 0) {
			if (!flag) {
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(4);
			}
		}
	}

	// Single dispatcher for ticks (3), view switches (1, 4, 5), the connection timeout (328) and
	// the meter's replies.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:// reset to the picker
				handler.removeMessages(3);
				flag = true;
				hour = 0;
				min = 0;
				sec = 0;
				pastSec = 0;
				countSec = 0;
				delay = 0;
				// A 0-minute value is raised to 1 before the pickers are shown again.
				if (minNp.getValue() == 0) {
					minNp.setValue(1);
				}
				startTv.setVisibility(View.VISIBLE);
				stopTv.setVisibility(View.GONE);
				numberPickerRl.setVisibility(View.VISIBLE);
				tickViewRl.setVisibility(View.GONE);
				keyRl.setVisibility(View.VISIBLE);
				statusCb.setVisibility(View.VISIBLE);
				statusTv.setVisibility(View.GONE);
				tickView.setdata(1, 1);
				break;
			case 1:// countdown finished
				handler.removeMessages(3);
				flag = true;
				hour = 0;
				min = 0;
				sec = 0;
				pastSec = 0;
				countSec = 0;
				delay = 0;
				startTv.setVisibility(View.VISIBLE);
				stopTv.setVisibility(View.GONE);
				numberPickerRl.setVisibility(View.VISIBLE);
				tickViewRl.setVisibility(View.GONE);
				keyRl.setVisibility(View.VISIBLE);
				statusCb.setVisibility(View.VISIBLE);
				statusTv.setVisibility(View.GONE);
				tickView.setdata(1, 1);
				// The checkbox is flipped from the state it had when the countdown began.
				statusCb.setChecked(flagStatus ? false : true);
				break;
			case 3:// countdown tick
				msgCountDownRun();
				break;
			case 5:// countdown started
				startTv.setVisibility(View.GONE);
				stopTv.setVisibility(View.VISIBLE);
				numberPickerRl.setVisibility(View.GONE);
				tickViewRl.setVisibility(View.VISIBLE);
				keyRl.setVisibility(View.GONE);
				statusCb.setVisibility(View.GONE);
				statusTv.setVisibility(View.VISIBLE);
				statusTv.setText(statusCb.isChecked() ? getResources().getString(
						R.string.turn_on) : getResources().getString(
						R.string.turn_off));
				// The total comes from the hour, min and sec set by eventStart; the dial starts
				// full and ticking begins one second later.
				countSec = hour * 3600 + min * 60 + sec;
				tickView.setdata(countSec, countSec);
				flagStatus = statusCb.isChecked() ? true : false;
				handler.sendEmptyMessageDelayed(3, 1000);
				break;
			case Config.BLE_GET_TIMER:// timer data received from the meter
				ProgressDialog.dismiss(getActivity());
				handler.removeMessages(328);
				byte[] datas = msg.getData().getByteArray("DATA");
				analyTimer(datas);
				// Ticking starts at once whether or not analyTimer found a running timer; with all
				// fields at zero the first tick resets to the pickers through message 4.
				handler.sendEmptyMessage(3);
				break;
			case Config.TIMER_START_OR_STOP:// order sent
				ProgressDialog.dismiss(getActivity());
				handler.removeMessages(328);
				// isStartButton is set by eventStart and cleared by eventStop, so the same reply
				// leads to either the running view or the pickers.
				if (isStartButton) {
					handler.sendEmptyMessage(5);
				} else {
					handler.sendEmptyMessage(4);
				}
				break;
			case 328:// connection timeout
				// Only reached when no reply removed it in time; it hides the dialog and shows a
				// disconnect toast, leaving the view as it is.
				ProgressDialog.dismiss(getActivity());
				CustomToast.makeText(getActivity(), getResources().getString(R.string.disconnect_msg));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// No tick, timeout or reply reaches the closed screen.
		Config.timerHandler = null;
		handler.removeCallbacksAndMessages(null);
	}

	// Sends the stop frame with bytes 4 to 11 zero, so the checksum is 1 + 8 = 9 in byte 12; the
	// view returns to the pickers through message 4 once TIMER_START_OR_STOP comes back.
	private void eventStop() {
		ProgressDialog.show(getActivity());
		isStartButton = false;
		byte[] datas = { 0x0F, 0x0B, 0x08, 0x00, 
				0x00, 0x00, 0x00, 0x00, 0x00, 
				0x00, 0x00, 0x00, 0x00, 
				(byte) 0xFF, (byte) 0xFF };
		int sum = 1;
		for (int i = 2; i < 12; i++) {
			sum += datas[i];
		}
		datas[12] = (byte) (sum & 0xFF);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem,
				datas);
		handler.sendEmptyMessageDelayed(328, 6000);
	}
}
