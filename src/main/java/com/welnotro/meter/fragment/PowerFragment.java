/*
 * Live power screen for the meter at Config.flagItem in Config.meters. Its handler is published in
 * Config.powerHandler. Messages on it refresh the readings and start two self-reposting runnables,
 * which move the number and the dial toward the meter's power in band-sized steps. The status
 * buttons send a switch command through Config.sendMsg and pause the animation for three seconds.
 * On start it sends a request and shows a progress dialog, closed by analyYearData or by a
 * five-second timeout message. onDestroy unregisters the handler and stops both runnables.
 */
package com.welnotro.meter.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.utils.StaticUtil;
import com.welnotro.meter.view.PowerPanelView;
import com.welnotro.meter.view.ProgressDialog;

/**
 * 功率显示Fragment
 *
 */
@SuppressLint("HandlerLeak")
public class PowerFragment extends Fragment implements View.OnClickListener {
	
	private ImageView titleImageIv;
	private ImageView titleLeftIv;
	private PowerPanelView panelView;
	
	private ImageView titleRightIv;
	private TextView titleNameTv;
	
	private TextView valueTv;
	private Button statusOnBt;
	private Button statusOffBt;

	/**
	 * When false, update messages draw the dial at zero without starting the animations; updateRun
	 * sets it back after the pause.
	 */
	private boolean isUpdatePower = true;
	private boolean isGetYearData = false;
	/**
	 * displayedPower and dialPower are the current animation positions of the number and the dial.
	 * step is the number's increment, chosen by power band.
	 */
	private float displayedPower;
	private int step;
	private int dialPower;

	/**
	 * Filled by analyYearData: each month's energy, each month's fourth record byte divided by
	 * 100, and the yearly sum.
	 */
	private float[] yearMonth = new float[12];
	private float[] yearMonthPercent = new float[12];
	private float totalYear = 0.0f;
	private TextView currentTv;
	private TextView factorTv;
	private TextView voltageTv;
	private TextView frequencyTv;
	private TextView totalEnergyTv;
	private TextView carbonTv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_power, container,false);

		initViews(view);
		initEvents();
		inits();

		return view;
	}
	
	//初始化控件
	private void initViews(View view){
		
		titleLeftIv = (ImageView)view.findViewById(R.id.fragment_title_left);
		titleRightIv = (ImageView)view.findViewById(R.id.fragment_title_right);
		titleNameTv = (TextView)view.findViewById(R.id.fragment_title_name);
		titleImageIv = (ImageView)view.findViewById(R.id.fragment_title_image);
		panelView = (PowerPanelView)view.findViewById(R.id.power_panelview);
		valueTv = (TextView) view.findViewById(R.id.power_value);
		statusOnBt = (Button) view.findViewById(R.id.power_status_on);
		statusOffBt = (Button) view.findViewById(R.id.power_status_off);

		currentTv = (TextView)view.findViewById(R.id.tv_amp_value);
		factorTv = (TextView)view.findViewById(R.id.tv_factor_value);
		voltageTv = (TextView)view.findViewById(R.id.tv_voltage_value);
		frequencyTv = (TextView)view.findViewById(R.id.tv_frequency_value);
		totalEnergyTv = (TextView)view.findViewById(R.id.tv_energy_value);
		carbonTv = (TextView)view.findViewById(R.id.tv_carbon_value);
	}
	
	//初始化事件
	private void initEvents(){
		titleLeftIv.setOnClickListener(this);
		
		statusOnBt.setOnClickListener(this);
		statusOffBt.setOnClickListener(this);
	}
	
	//初始化数据
	private void inits(){
		displayedPower = 0;
		dialPower = 0;
		// Requires an entry at Config.flagItem; every handler branch below reads that same entry.
		titleNameTv.setText(Config.meters.get(Config.flagItem).name);
		titleRightIv.setVisibility(View.INVISIBLE);

		// Publishes this handler through Config so code outside the fragment can post to it;
		// onDestroy clears it.
		Config.powerHandler = handler;


		// Looks up the drawable named after the meter's icon plus "_white", so icon "lamp" loads
		// "lamp_white".
		int resId = StaticUtil.getIdByName(this.getActivity(), "drawable", Config.meters.get(Config.flagItem).iconName + "_white"); 
		titleImageIv.setImageResource(resId);
		
		ViewGroup.LayoutParams param = panelView.getLayoutParams();
		
		panelView.setScale(param.width, param.height);
		
		// Shows the stored readings at once, before the on/off state below is applied.
		handler.sendEmptyMessage(Config.POWER_GET_DATA);
		if(Config.meters.get(Config.flagItem).isOn){
			statusOnBt.setVisibility(View.VISIBLE);
			statusOffBt.setVisibility(View.GONE);
		}else{
			// A switched-off meter shows zero and blocks the animations for three seconds, as
			// pressing the off button does.
			statusOnBt.setVisibility(View.INVISIBLE);
			statusOffBt.setVisibility(View.VISIBLE);
			isUpdatePower = false;
			Config.meters.get(Config.flagItem).power = 0;
			handler.postDelayed(updateRun, 3000);
			valueTv.setText(String.format("%.2f", 0.0f));
			panelView.setdata(0, Config.meters.get(Config.flagItem).powerProtect);
			panelView.invalidate();
		}

		getLinshiTotal();
	}
	@Override
	public void onResume() {
		super.onResume();

		 Handler mHandler = new Handler();
		 // After 500 ms, runs the full update path, which also requests the meter's status if it
		 // has not been fetched yet.
		 mHandler.postDelayed(new Runnable() {
           @Override 
        public void run()
    	    { 
			handler.sendEmptyMessage(Config.POWER_UPDATE_DATA);
    	    } 
		 }, 500);
	}

	private void getLinshiTotal() {
		ProgressDialog.show(this.getActivity());

		// The progress dialog is shown first. Message 1, five seconds later, closes it if
		// analyYearData has not already done so.
		Config.sendMsg(handler,Config.WRITE_BLE_DATA,Config.flagItem, new byte[]{0x0f, 0x05, 0x0c, 0x00, 0x00, 0x00, 0x0d, (byte) 0xff, (byte) 0xff});
		handler.sendEmptyMessageDelayed(1, 5000);
	}

	
	/**
	 * Ends the three-second pause started when an off meter is shown or switched off.
	 */
	Runnable updateRun = new Runnable(){
		
		@Override
		public void run() {
			isUpdatePower = true;
		}
	};

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// Restarts both animations from zero. A power of 250 falls in the 100 to 500 band, so
			// step is 50; the number climbs 50, 100, 150, 200, then snaps to 250.
			case Config.POWER_UPDATE_DATA:
				if(!Config.meters.get(Config.flagItem).isGetStatus){
					GetStatus(Config.flagItem);
				}
				displayedPower = 0;
				dialPower = 0;
				if(Config.meters.get(Config.flagItem).power <= 10){
					step = 1;
				}else if(10 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 100){
					step = 10;
				}else if(100 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 500){
					step = 50;
				}else if(500 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 1500){
					step = 150;
				}else if(1500 < Config.meters.get(Config.flagItem).power){
					step = 450;
				}
				
				//当前功率实时显示
				panelView.setdata(0, Config.meters.get(Config.flagItem).powerProtect);
				panelView.invalidate();
				
				if(isUpdatePower){
					handler.post(gradientRun);
					handler.post(gradientViewRun);
				}
				
				// Message 1000 only syncs the on and off buttons with the meter's isOn flag.
				handler.sendEmptyMessage(1000);

				break; 
			case 1000:
				if(Config.meters.get(Config.flagItem).isOn){
					statusOnBt.setVisibility(View.VISIBLE);
					statusOffBt.setVisibility(View.GONE);
				}else{
					statusOnBt.setVisibility(View.INVISIBLE);
					statusOffBt.setVisibility(View.VISIBLE);
				}

				break; 
				
			// Both runnables repost themselves, so they are removed before being posted again to
			// keep only one copy running. The positions are not reset here, so the animation
			// continues from where it was.
			case Config.POWER_GET_DATA:

				//清空吧
				handler.removeCallbacks(gradientRun);
				handler.removeCallbacks(gradientViewRun);
				//初始化重新赋值

				if(Config.meters.get(Config.flagItem).power <= 10){
					step = 1;
				}else if(10 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 100){
					step = 10;
				}else if(100 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 500){
					step = 50;
				}else if(500 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 1500){
					step = 150;
				}else if(1500 < Config.meters.get(Config.flagItem).power){
					step = 450;
				}
				if(isUpdatePower){
					handler.post(gradientRun);
					handler.post(gradientViewRun);
				}
				// Current shows three decimals and power factor two; voltage and frequency use
				// their default string form.
				currentTv.setText(String.format("%.3f", Config.meters.get(Config.flagItem).current));
				factorTv.setText(String.format("%.2f", Config.meters.get(Config.flagItem).factor));
				voltageTv.setText(String.valueOf(Config.meters.get(Config.flagItem).voltage));
				frequencyTv.setText(String.valueOf(Config.meters.get(Config.flagItem).frequency));
				handler.sendEmptyMessage(1000);
				break;
				
			case 1:
				// Timeout from getLinshiTotal. If the flag is set, it is consumed instead of
				// closing the dialog.
				if(isGetYearData){
					isGetYearData = false;
				}else{
					ProgressDialog.dismiss(getActivity());
				}
				break;
			}

		}
		
	};
	
	Runnable gradientRun = new Runnable() {
		
		@Override
		public void run() {
			// The target is the power formatted to two decimals and passed through StaticUtil.dot.
			// When the next step would reach it, the value snaps to the target. It keeps polling
			// every 100 ms, so later power changes are followed.
			if(displayedPower + step < Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power)))){
				displayedPower += step;
				valueTv.setText(String.format("%.2f",formatFloat(displayedPower, 6)));
				handler.postDelayed(this, 100);
			}else if(displayedPower + step >= Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power)))){
				displayedPower = Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power)));
				valueTv.setText(String.format("%.2f",formatFloat(displayedPower, 6)));
				handler.postDelayed(this, 100);
			}
		}
	};
	
	Runnable gradientViewRun = new Runnable() {
		
		@Override
		public void run() {
			// Every 50 ms the dial adds the band step (1, 10, 50, 150 or 450) until it reaches or
			// passes the power. It then draws the exact integer power and stops reposting. A power
			// of 0 or below is drawn at once.
			if(dialPower < Config.meters.get(Config.flagItem).power){
				if(0 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 10){
					dialPower += 1;
					panelView.setdata(dialPower, Config.meters.get(Config.flagItem).powerProtect);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				}else if(10 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 100){
					dialPower += 10;
					panelView.setdata(dialPower, Config.meters.get(Config.flagItem).powerProtect);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				}else if(100 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 500){
					dialPower += 50;
					panelView.setdata(dialPower, Config.meters.get(Config.flagItem).powerProtect);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				}else if(500 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 1500){
					panelView.setdata(dialPower, Config.meters.get(Config.flagItem).powerProtect);
					dialPower += 150;
					panelView.setdata(dialPower, Config.meters.get(Config.flagItem).powerProtect);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				}else if(1500 < Config.meters.get(Config.flagItem).power){
					dialPower += 450;
					panelView.setdata(dialPower, Config.meters.get(Config.flagItem).powerProtect);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				}
			}else{
				panelView.setdata((int)(Config.meters.get(Config.flagItem).power), Config.meters.get(Config.flagItem).powerProtect);
				panelView.invalidate();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fragment_title_left:
			getActivity().finish();
			StaticUtil.exitAnimation(this.getActivity());
			break;
		
		case R.id.power_status_on:
			// The off command is sent only while the meter is connected; otherwise a toast appears
			// and nothing changes.
			if(Config.meters.get(Config.flagItem).connectionState == Config.CONNECTED){
				statusOnBt.setVisibility(View.INVISIBLE);
				statusOffBt.setVisibility(View.VISIBLE);
				
				// After sending, it holds the animations for three seconds and zeroes the stored
				// power so the display drops to 0 at once.
				eventSwitch(false);
				isUpdatePower = false;
				Config.meters.get(Config.flagItem).power = 0;
				handler.postDelayed(updateRun, 3000);
				valueTv.setText(String.format("%.2f", 0.0f));
				panelView.setdata(0, Config.meters.get(Config.flagItem).powerProtect);
				panelView.invalidate();
				
				displayedPower = 0;
				dialPower = 0;
				
			}else{
				Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.device_disconnect), Toast.LENGTH_SHORT).show();
			}
			
			break;
			
		case R.id.power_status_off:
			statusOnBt.setVisibility(View.VISIBLE);
			statusOffBt.setVisibility(View.GONE);
			
			eventSwitch(true);
			
			// Clearing isGetStatus makes the update message below send a fresh status request.
			Config.meters.get(Config.flagItem).isGetStatus = false;
			handler.sendEmptyMessage(Config.POWER_UPDATE_DATA);
			
			break;
			
		}
		
	}
	
	private void GetStatus(int index) {
		
		Config.sendMsg(handler,Config.WRITE_BLE_DATA,index, new byte[]{0x0f, 0x05, 0x04, 0x00, 0x00, 0x00, 0x05, (byte) 0xff, (byte) 0xff});

	}
	
	private void eventSwitch(boolean isEvt) {
		
		// Ten-byte command where byte 4 carries the on/off flag. Byte 7 holds the low eight bits
		// of 1 plus bytes 2 to 6: on gives 1+3+0+1+0+0 = 5, off gives 4.
		byte[] cmd = new byte[10];
		cmd[0] = 0x0f;
		cmd[1] = 0x06;
		cmd[2] = 0x03;
		cmd[3] = 0x00;
		cmd[4] = isEvt ? (byte)0x01 : (byte)0x00;
		cmd[5] = 0x00;
		cmd[6] = 0x00;
		cmd[7] = 0x00;
		cmd[8] = (byte)0xff;
		cmd[9] = (byte)0xff;
		
		int sum = 1;
		for(int i = 2; i < 7; i++){
			sum += cmd[i];
		}
		cmd[7] = (byte) (sum & 0x00ff);
		
		Config.sendMsg(handler,Config.WRITE_BLE_DATA,Config.flagItem, cmd);
	}
	
	/**
	 * Cuts the value's decimal string to max characters (one fewer with a single leading digit),
	 * pads shorter strings with zeros, and parses it back. 3.14159f becomes "3.141", 123456.7f
	 * becomes "123456", and 12.5f pads to "12.500".
	 */
	public float formatFloat(float value, int max) {

		String strf = String.valueOf(value);

		if (strf.indexOf('.') == 1){
			max = max -1;
		}

		StringBuilder sb= null;

		if (strf.length() > max) {
			strf = strf.substring(0, max);
			sb = new StringBuilder(strf);
		} else if (strf.length() == max) {
			sb = new StringBuilder(strf);
		} else {
			sb = new StringBuilder(strf);
			if(strf.contains(".")){
                while (sb.length() < max) {
                    sb.append('0');
                }
			}else{
                sb.append(".");
                while (sb.length() < max) {
                    sb.append('0');
                }
			}

		}

		// A cut ending on the dot, like "12345." from 12345.6f, drops the dot before parsing.
		if (sb.charAt(sb.length() - 1) == '.') {
			sb.deleteCharAt(sb.length() - 1);
		}

		return Float.parseFloat(sb.toString());
	}


	@Override
	public void onDestroy() {

		super.onDestroy();
		// The Config field no longer points at this destroyed fragment's handler, and both
		// runnables stop reposting.
		Config.powerHandler = null;
		handler.removeCallbacks(gradientRun);
		handler.removeCallbacks(gradientViewRun);

	}

	public void analyYearData(byte[] value) {
		// Needs at least 52 bytes: twelve four-byte records from offset 4. A record's first three
		// bytes form a big-endian value, so 0x00 0x01 0x2C gives 300. A record starting 0xff 0xff
		// counts as zero.
		for (int i = 0; i < 12; i++) {
			float monthEnergy = 0;
			if((value[4 + i * 4] & 0xff) == 0xff && (value[i * 4 + 5] & 0xff) == 0xff){
				monthEnergy = 0;
			}else{
				monthEnergy = ((short)(value[4 + i * 4] & 0xff) * 0x10000) + (short)(value[5 + i * 4] & 0xff) * 0x100 + (short)(value[6 + i * 4] & 0xff);
			}
			yearMonth[i] = monthEnergy;
			yearMonthPercent[i] = (short)(value[7 + i * 4] & 0xff) / 100f;
		}

		totalYear = 0;
		for (int j = 0; j < yearMonth.length; j++) {
			totalYear += yearMonth[j];
		}

		// The sum is shown divided by 1000, so a total of 300 shows "0.30"; the carbon figure
		// multiplies that by 0.532.
		totalEnergyTv.setText(String.format("%.2f", totalYear / 1000));

		carbonTv.setText(String.format("%.2f", (totalYear / 1000) * 0.532));
		// The pending five-second timeout is removed because the dialog is closed here.
		handler.removeMessages(1);
		ProgressDialog.dismiss(this.getActivity());
	}
}
