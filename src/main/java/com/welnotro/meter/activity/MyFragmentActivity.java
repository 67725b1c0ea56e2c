/*
 * Hosts four tab fragments (power, energy, timer, schedule) under a bottom menu and switches
 * between them. Each tab click runs one fragment transaction that resets every tab's icon and
 * color, hides each fragment created so far, then adds the chosen fragment on first use or shows
 * it and posts an update message to its handler in Config. Selecting a tab also sets the shared
 * Config.onOffDeviceStatus. The activity publishes mHandler through Config, so BLE_GET_ENERGY data
 * is routed to whichever of the power or energy fragment is showing.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.fragment.EnergyFragment;
import com.welnotro.meter.fragment.PowerFragment;
import com.welnotro.meter.fragment.ScheduleFragment;
import com.welnotro.meter.fragment.TimerFragment;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.utils.StaticUtil;

public class MyFragmentActivity extends FragmentActivity implements View.OnClickListener{

	private LinearLayout powerLy,energyLy,timerLy,schedulleLy;//底部菜单
	/**
	 * Icon and label of each tab, switched between the normal and pressed look by clearChoice and
	 * setChoiceItem.
	 */
	private ImageView powerIv,energyIv,timerIv,schedulleIv;
	private TextView powerTv,energyTv,timerTv,schedulleTv;
	public LinearLayout rootLl;
	
	/**
	 * Each fragment is created only on the first selection of its tab, so it stays null until
	 * then; hideFragment and mHandler null-check them.
	 */
	private PowerFragment    powerFragment;
	private EnergyFragment   energyFragment;
	private TimerFragment    timerFragment;
	private ScheduleFragment schedulleFragment;
	
	private FragmentManager manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are made anew below, so the fragments of a saved state are not restored too.
		super.onCreate(null);
		setContentView(R.layout.activity_fragment);
		initViews();	
		initEvents();
		inits();
		// Must be set before setChoiceItem(0), which begins a transaction on it; initViews must
		// run before initEvents, which attaches listeners to the views it finds.
		manager = getSupportFragmentManager();
		setChoiceItem(0);
	}
	
	private void inits() {
		// Falls back to "1.00" when no price has been stored; the cast means the stored value is
		// expected to be a String.
		Config.perElectricityPrice  = (String) SharedPreferencesUtil.getData(this, "price_for_electricity", "1.00");	
	}

	private void initViews() {
		powerLy         = (LinearLayout) findViewById(R.id.activity_fragment_power);
		energyLy        = (LinearLayout) findViewById(R.id.activity_fragment_energy);
		timerLy         = (LinearLayout) findViewById(R.id.activity_fragment_timer);
		schedulleLy     = (LinearLayout) findViewById(R.id.activity_fragment_schedulle);
		
		powerIv         = (ImageView) findViewById(R.id.activity_fragment_power_iv);
		energyIv        = (ImageView) findViewById(R.id.activity_fragment_energy_iv);
		timerIv         = (ImageView) findViewById(R.id.activity_fragment_timer_iv);
		schedulleIv     = (ImageView) findViewById(R.id.activity_fragment_schedulle_iv);

		powerTv         = (TextView)  findViewById(R.id.activity_fragment_power_tv);
		energyTv        = (TextView)  findViewById(R.id.activity_fragment_energy_tv);
		timerTv         = (TextView)  findViewById(R.id.activity_fragment_timer_tv);
		schedulleTv     = (TextView)  findViewById(R.id.activity_fragment_schedulle_tv);
		
		rootLl          = (LinearLayout)findViewById(R.id.rootLl);
		// Published so other code can post messages to this activity; cleared in onDestroy.
		Config.MyFragmentActHandler=mHandler;
	}
	
	private void initEvents() {
		powerLy.setOnClickListener(this);
		energyLy.setOnClickListener(this);
		timerLy.setOnClickListener(this);
		schedulleLy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.activity_fragment_power:
			// powerFragment is non-null here because onCreate selects tab 0 first; the other tabs
			// rerun setChoiceItem even when already showing, which resends their update message.
			if(!powerFragment.isVisible())
			   setChoiceItem(0);
			break;
		case R.id.activity_fragment_energy:
			setChoiceItem(1);
			break;
		case R.id.activity_fragment_timer:
			setChoiceItem(2);
			break;
		case R.id.activity_fragment_schedulle:
			setChoiceItem(3);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Index 0 to 3 selects a tab; any other value leaves all tabs gray and all fragments hidden
	 * but still commits. Example: tapping timer a second time finds timerFragment set, so it is
	 * shown and UPDATE_TIMER is sent to Config.timerHandler.
	 */
	private void setChoiceItem(int index){
		FragmentTransaction transaction = manager.beginTransaction();
		clearChoice();
		// Hides the fragment about to be selected as well; the show call later in the same
		// transaction reveals it again.
		hideFragment(transaction);
		switch(index){
		case 0:
			// Power selects status 2; each of the other three tabs selects 3.
			Config.onOffDeviceStatus=2;
			powerIv.setImageResource(R.drawable.ic_power_pressed);
			powerTv.setTextColor(this.getResources().getColor(R.color.maincolor_red));
			if(powerFragment == null){
				powerFragment = new PowerFragment();
				// On first selection the fragment is added rather than shown, and no update
				// message is posted.
				transaction.add(R.id.activity_fragment_content, powerFragment);
			}else{
				transaction.show(powerFragment);
				// Config.powerHandler must be non-null at this point.
				Config.powerHandler.sendEmptyMessage(Config.POWER_UPDATE_DATA);
			}
			break;
		case 1:
			Config.onOffDeviceStatus=3;
			energyIv.setImageResource(R.drawable.ic_energy_pressed);
			energyTv.setTextColor(this.getResources().getColor(R.color.maincolor_red));
			if(energyFragment == null){
				energyFragment = new EnergyFragment();
				transaction.add(R.id.activity_fragment_content, energyFragment);
			}else{
				transaction.show(energyFragment);
			}
			break;
		case 2:
			Config.onOffDeviceStatus=3;
			timerIv.setImageResource(R.drawable.ic_timer_pressed);
			timerTv.setTextColor(this.getResources().getColor(R.color.maincolor_red));
			if(timerFragment == null){
				timerFragment = new TimerFragment();
				transaction.add(R.id.activity_fragment_content, timerFragment);
			}else{
				transaction.show(timerFragment);
				Config.timerHandler.sendEmptyMessage(Config.UPDATE_TIMER);
			}
			break;
		case 3:
			Config.onOffDeviceStatus=3;
			schedulleIv.setImageResource(R.drawable.ic_schedulle_pressed);
			schedulleTv.setTextColor(this.getResources().getColor(R.color.maincolor_red));
			if(schedulleFragment == null){
				schedulleFragment = new ScheduleFragment();
				transaction.add(R.id.activity_fragment_content, schedulleFragment);
			}else{
				transaction.show(schedulleFragment);
				Config.schedulleHandler.sendEmptyMessage(Config.UPDATE_RULE);
			}
			break;
		}
		// commit schedules the transaction; the fragment manager applies it afterwards, not during
		// this call.
		transaction.commit();
	}
	
	private void clearChoice(){
		powerIv.setImageResource(R.drawable.ic_power_normal);
		powerTv.setTextColor(this.getResources().getColor(R.color.graytextcolor));
		
		energyIv.setImageResource(R.drawable.ic_energy_normal);
		energyTv.setTextColor(this.getResources().getColor(R.color.graytextcolor));
		
		timerIv.setImageResource(R.drawable.ic_timer_normal);
		timerTv.setTextColor(this.getResources().getColor(R.color.graytextcolor));
		
		schedulleIv.setImageResource(R.drawable.ic_schedulle_normal);
		schedulleTv.setTextColor(this.getResources().getColor(R.color.graytextcolor));
	}
	
	private void hideFragment(FragmentTransaction transaction){
		if(powerFragment != null){
			transaction.hide(powerFragment);
		}
		if(energyFragment != null){
			transaction.hide(energyFragment);
		}
		if(timerFragment != null){
			transaction.hide(timerFragment);
		}
		if(schedulleFragment != null){
			transaction.hide(schedulleFragment);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity with the exit animation and consumes the event; every
		// other key gets default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
			StaticUtil.exitAnimation(this);
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unpublishing the handler keeps other code from posting to a destroyed activity.
		Config.MyFragmentActHandler = null;
		if(powerFragment != null){
			powerFragment=null;
		}
		if(energyFragment != null){
			energyFragment=null;
		}
		if(timerFragment != null){
			timerFragment=null;
		}
		if(schedulleFragment != null){
			schedulleFragment=null;
		}
	}
	
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, so
	 * messages are handled there.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        switch (msg.what) {	       
	            case Config.BLE_GET_ENERGY:
	            	// Messages that arrive while the activity is finishing or destroyed are
	            	// dropped.
	            	if (!isFinishing()&&(!isDestroyed())) {
						// The byte array under "DATA" goes to the power fragment if it is showing,
						// otherwise to the energy fragment if that is showing; on the timer or
						// schedule tab it is dropped.
						if(powerFragment!=null&&!powerFragment.isHidden())
						   powerFragment.analyYearData(msg.getData().getByteArray("DATA"));
						else if(energyFragment!=null&&!energyFragment.isHidden())
							energyFragment.analyEnergy(msg.getData().getByteArray("DATA"));
					}
					break;
	        }
	    }
	};
	
}
