/*
 * Edits the isBurglar setting of the meter at Config.meters.get(Config.flagItem): an on/off flag,
 * start and end times as hour/minute pairs, and a weekday bitmask where bit i matches checkbox i
 * (0 Sunday through 6 Saturday). Each edit is written straight into that shared meter object as
 * the user makes it. Done checks the time window and, when enabled, that at least one day is
 * chosen, then packs the fields into a 15-byte frame with a checksum and hands it to
 * Config.sendMsg before closing. initViews must run before initEvents and inits, which use the
 * views it finds.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.view.CustomDialog;
import com.welnotro.meter.view.CustomToast;
import com.welnotro.meter.view.toggleButton.ToggleButton;

import java.util.Calendar;

/**
 * 随机发生器
 */
@SuppressLint({ "DefaultLocale", "NewApi", "HandlerLeak" })
public class RandomGeneratorActivity extends BaseActivity 
{
	private ImageView titleLeftIv, titleRightIv;
	private TextView titleNameTv;
	private ToggleButton eandomTb;
	private RelativeLayout startTimeRl, endTimeRl;
	private TextView startTimeTv, endTimeTv;
	// Index i matches bit i of weekday and Calendar.DAY_OF_WEEK minus 1, since Sunday is 1 there.
	private CheckBox[] weekCb = new CheckBox[7];
	private LinearLayout repeatLy, doneLy;
	// Replaced each time a time dialog opens; the confirm listeners read whichever pickers were
	// made last.
	private NumberPicker hourNp, minuteNp;
	private CustomDialog.Builder builder;
	private TextView dialogSignTv;
	
	// Published as Config.randomGeneratorHandler in inits.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what  = msg.what;
		};
	};
	
	@Override
	protected void getLayout() 
	{
		setContentView(R.layout.activity_random_generator);
	}
	
	@Override
	protected void initViews()
	{
		titleLeftIv   = (ImageView) findViewById(R.id.title_left);
		titleRightIv  = (ImageView) findViewById(R.id.title_right);
		titleNameTv   = (TextView)  findViewById(R.id.title_name);
		eandomTb      = (ToggleButton) findViewById(R.id.eandom_switch);
		startTimeRl   = (RelativeLayout) findViewById(R.id.random_start_time_rl);
		startTimeTv   = (TextView) findViewById(R.id.random_start_time);
		endTimeRl     = (RelativeLayout) findViewById(R.id.random_end_time_rl);
		endTimeTv     = (TextView) findViewById(R.id.random_end_time);
		weekCb[0]     = (CheckBox)  findViewById(R.id.random_repeat_sun);
		weekCb[1]     = (CheckBox)  findViewById(R.id.random_repeat_mon);
		weekCb[2]     = (CheckBox)  findViewById(R.id.random_repeat_tue);
		weekCb[3]     = (CheckBox)  findViewById(R.id.random_repeat_wed);
		weekCb[4]     = (CheckBox)  findViewById(R.id.random_repeat_thu);
		weekCb[5]     = (CheckBox)  findViewById(R.id.random_repeat_fri);
		weekCb[6]     = (CheckBox)  findViewById(R.id.random_repeat_sat);
		repeatLy      = (LinearLayout) findViewById(R.id.random_repeat_ly);
		doneLy        = (LinearLayout) findViewById(R.id.random_done_ly);
	}

	@Override
	protected void initEvents() 
	{
		titleLeftIv.setOnClickListener(this);
		startTimeRl.setOnClickListener(this);
		endTimeRl.setOnClickListener(this);
		for(int i = 0; i < weekCb.length; i ++) {
			weekCb[i].setOnClickListener(this);
		}
		doneLy.setOnClickListener(this);
		eandomTb.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			public void onToggle(boolean on) {
				// Flips the stored flag rather than using on, so the flag and the toggle must
				// start in agreement, which inits ensures through setToggleOn or setToggleOff.
				Config.meters.get(Config.flagItem).isBurglar = !Config.meters.get(Config.flagItem).isBurglar;
				if(Config.meters.get(Config.flagItem).isBurglar) {
					startTimeRl.setVisibility(View.VISIBLE);
					endTimeRl.setVisibility(View.VISIBLE);
					repeatLy.setVisibility(View.VISIBLE);
					startTimeTv.setText(String.format( "%02d:%02d", 
							Config.meters.get(Config.flagItem).startTime[0], Config.meters.get(Config.flagItem).startTime[1]));
					endTimeTv.setText(String.format( "%02d:%02d", 
							Config.meters.get(Config.flagItem).endTime[0], Config.meters.get(Config.flagItem).endTime[1]));
				}
				else {
					startTimeRl.setVisibility(View.GONE);
					endTimeRl.setVisibility(View.GONE);
					repeatLy.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	protected void inits() 
	{
		titleNameTv.setText(R.string.random_generator);
		titleRightIv.setVisibility(View.INVISIBLE);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		// Other code reaches this screen through this handler, until onDestroy.
		Config.randomGeneratorHandler = handler;
		// When enabled, the boxes are restored from the mask. For example, weekday 34 (bits 1 and
		// 5) checks Monday and Friday.
		if(Config.meters.get(Config.flagItem).isBurglar) {
			eandomTb.setToggleOn();
			for(int i = 0; i < 7; i ++) 
				if((Config.meters.get(Config.flagItem).weekday & (1 << i)) != 0) weekCb[i].setChecked(true);
			startTimeTv.setText(String.format( "%02d:%02d", 
					Config.meters.get(Config.flagItem).startTime[0], Config.meters.get(Config.flagItem).startTime[1]));
			endTimeTv.setText(String.format( "%02d:%02d", 
					Config.meters.get(Config.flagItem).endTime[0], Config.meters.get(Config.flagItem).endTime[1]));
		}
		else {
			eandomTb.setToggleOff();
			startTimeRl.setVisibility(View.GONE);
			endTimeRl.setVisibility(View.GONE);
			repeatLy.setVisibility(View.GONE);
			// When disabled, both times reset to 00:00 and only today's box is checked. For
			// example, on a Wednesday DAY_OF_WEEK is 4, so weekCb[3] is checked and weekday
			// becomes 1 << 3 = 8.
			Config.meters.get(Config.flagItem).startTime[0] = 0;
		    Config.meters.get(Config.flagItem).startTime[1] = 0;
		    Config.meters.get(Config.flagItem).endTime[0]   = 0;
		    Config.meters.get(Config.flagItem).endTime[1]   = 0;
		    Calendar calendar = Calendar.getInstance();
		    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		    weekCb[dayOfWeek - 1].setChecked(true);
		    // Today's bit only, as the boxes show: days saved before the feature was turned off are
		    // not sent again unchecked.
		    Config.meters.get(Config.flagItem).weekday =  (weekCb[dayOfWeek-1].isChecked()?1:0) << (dayOfWeek - 1);
		}
	}
	
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) 
		{
			case R.id.title_left:
				defaultFinish();
				break;
			case R.id.random_start_time_rl:
				eventStartTime();
				break;
			case R.id.random_end_time_rl:
				eventEndTime();
				break;
			case R.id.random_repeat_sun:
			case R.id.random_repeat_mon:
			case R.id.random_repeat_tue:
			case R.id.random_repeat_wed:
			case R.id.random_repeat_thu:
			case R.id.random_repeat_fri:
			case R.id.random_repeat_sat:
				// Every day checkbox rebuilds the whole mask from all seven boxes.
				eventWeek();
				break;
			case R.id.random_done_ly:
				if(Config.meters.get(Config.flagItem).isBurglar) {
					// A same-day window must last at least an hour; one ending before it starts is allowed
					int endMinutes   = Config.meters.get(Config.flagItem).endTime  [0] * 60 + Config.meters.get(Config.flagItem).endTime  [1];
					int startMinutes = Config.meters.get(Config.flagItem).startTime[0] * 60 + Config.meters.get(Config.flagItem).startTime[1];
					// Example: start 08:00 is 480 minutes; an end of 08:30 (510) is rejected at 30
					// minutes, and equal times are rejected at 0. An end of 07:00 (420) passes as
					// a window past midnight, as does 09:00.
					if(endMinutes >= startMinutes && endMinutes - startMinutes < 60)  {
						CustomToast.makeText(this, getResources().getString(R.string.random_hint4));
						break;
					}
				}
				eventDone();
				break;
		}
	}

	// Pickers open at the stored start time. Confirm writes the picked values into the meter and
	// refreshes the label; cancel leaves the stored time as it was.
	private void eventStartTime() {
		View view = getLayoutInflater().inflate(R.layout.dialog_choose_two_num, null);
		hourNp = (NumberPicker) view.findViewById(R.id.num_one);
		minuteNp = (NumberPicker) view.findViewById(R.id.num_two);
		dialogSignTv =  (TextView) view.findViewById(R.id.num_sign);
		dialogSignTv.setText(":");
		String[] hourLabels = new String[24];
		int i = 0;
		for (; i < hourLabels.length; i++) {
			hourLabels[i] = String.format("%02d", i);
		}
		// Each label array has one entry per value in the 0-based range set next: 24 for hours, 60
		// for minutes.
		hourNp.setDisplayedValues(hourLabels);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(hourLabels.length - 1);
		hourNp.setValue(Config.meters.get(Config.flagItem).startTime[0]);
		String[] minuteLabels = new String[60];
		for (i = 0; i < minuteLabels.length; i++) {
			minuteLabels[i] = String.format("%02d", i);
		}
		minuteNp.setDisplayedValues(minuteLabels);
		minuteNp.setMinValue(0);
		minuteNp.setMaxValue(minuteLabels.length - 1);
		minuteNp.setValue(Config.meters.get(Config.flagItem).startTime[1]);
		
		builder = new CustomDialog.Builder(this);
		builder.setContentView(view);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Config.meters.get(Config.flagItem).startTime[0] = hourNp.getValue();
						Config.meters.get(Config.flagItem).startTime[1] = minuteNp.getValue();
						startTimeTv.setText(String.format( "%02d:%02d", 
								Config.meters.get(Config.flagItem).startTime[0], Config.meters.get(Config.flagItem).startTime[1]));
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
	
	// Works the same way as eventStartTime but edits endTime and its label.
	private void eventEndTime() {
		View view = getLayoutInflater().inflate(R.layout.dialog_choose_two_num, null);
		hourNp = (NumberPicker) view.findViewById(R.id.num_one);
		minuteNp = (NumberPicker) view.findViewById(R.id.num_two);
		dialogSignTv =  (TextView) view.findViewById(R.id.num_sign);
		dialogSignTv.setText(":");
		String[] hourLabels = new String[24];
		int i = 0;
		for (; i < hourLabels.length; i++) {
			hourLabels[i] = String.format("%02d", i);
		}
		hourNp.setDisplayedValues(hourLabels);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(hourLabels.length - 1);
		hourNp.setValue(Config.meters.get(Config.flagItem).endTime[0]);
		String[] minuteLabels = new String[60];
		for (i = 0; i < minuteLabels.length; i++) {
			minuteLabels[i] = String.format("%02d", i);
		}
		minuteNp.setDisplayedValues(minuteLabels);
		minuteNp.setMinValue(0);
		minuteNp.setMaxValue(minuteLabels.length - 1);
		minuteNp.setValue(Config.meters.get(Config.flagItem).endTime[1]);
		
		builder = new CustomDialog.Builder(this);
		builder.setContentView(view);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Config.meters.get(Config.flagItem).endTime[0] = hourNp.getValue();
						Config.meters.get(Config.flagItem).endTime[1] = minuteNp.getValue();
						endTimeTv.setText(String.format( "%02d:%02d", 
								Config.meters.get(Config.flagItem).endTime[0], Config.meters.get(Config.flagItem).endTime[1]));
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
	
	// Example: with only Sunday and Saturday checked, weekday becomes 1 | 64 = 65.
	private void eventWeek() {
		Config.meters.get(Config.flagItem).weekday = 0;
		for(int i = 0; i < 7; i ++) {
			Config.meters.get(Config.flagItem).weekday |= (weekCb[i].isChecked()?1:0) << i;
		}
	}
	
	// When enabled, at least one day must be checked; when disabled, saving goes ahead whatever
	// the boxes show.
	private void eventDone() {
		boolean canSave = false;
		for(int i = 0; i < 7; i ++) {
			if(weekCb[i].isChecked()) {
				canSave = true; break;
			}
		}
		if(!Config.meters.get(Config.flagItem).isBurglar) canSave = true;
		if(canSave) {
			setData();
			defaultFinish();
		}
		else {
			CustomToast.makeText(RandomGeneratorActivity.this, getResources().getString(R.string.OperationFailed));
		}
	}
	
	/**
	 * Command code: 1010
	 */
	private void setData() {
		// Byte 1 (11) counts the bytes from index 2 through 12 that the checksum covers. Bytes 4
		// to 9 receive the flag, mask and times, byte 12 the checksum, and bytes 10 and 11 stay 0.
		byte[] data = new byte[]{ 0x0f, 11, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xff, (byte)0xff };
		data[4] = (byte) (Config.meters.get(Config.flagItem).isBurglar ? 1 : 0);
		data[5] = (byte) Config.meters.get(Config.flagItem).weekday;
		data[6] = (byte) Config.meters.get(Config.flagItem).startTime[0];
		data[7] = (byte) Config.meters.get(Config.flagItem).startTime[1];
		data[8] = (byte) Config.meters.get(Config.flagItem).endTime  [0];
		data[9] = (byte) Config.meters.get(Config.flagItem).endTime  [1];
		int checksum = 1;
		// Adds data[2] through data[12] to a starting value of 1; data[12] is still 0 at that
		// point. Example: enabled, weekday 8, start 22:00, end 06:30 gives 1+21+0+1+8+22+0+6+30 =
		// 89, stored in data[12].
		for(int i = 2; i < 2+data[1]; i ++) checksum += data[i];
		data[12] = (byte) (checksum & 255);		
		// The frame goes out as WRITE_BLE_DATA along with the index of the selected meter.
		Config.sendMsg(null, Config.WRITE_BLE_DATA, Config.flagItem, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unpublishing the handler stops other code from posting to a destroyed screen.
		Config.randomGeneratorHandler = null;
	}
	
}
