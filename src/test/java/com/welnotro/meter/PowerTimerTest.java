package com.welnotro.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welnotro.meter.actions.Config;
import com.welnotro.meter.activity.CoverActivity;
import com.welnotro.meter.activity.MainActivity;
import com.welnotro.meter.activity.MyFragmentActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.view.CustomToastRe;
import com.welnotro.meter.view.PowerPanelView;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A main list row opens the meter's tabs; the Power tab and the Timer tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerTimerTest {
	private StandInMeter meter;
	private Activity main;

	@Before
	public void setUp() {
		StandInMeter.clearRange();
		Host.reset();
		meter = StandInMeter.placeInRange("A4:C1:38:00:00:05");
		Host.up();
	}

	@After
	public void tearDown() {
		Host.reset();
		StandInMeter.clearRange();
	}

	@Test
	public void powerTab() throws Exception {
		// a 46 W load at 230 V drawing 0.4 A: power factor 0.5
		meter.powerMw = 46000;
		meter.currentMa = 400;
		Activity tabs = openMeter();
		Host.run(3000);
		// mW is shown as W with two decimals, mA as A with three
		assertEquals(String.format("%.2f", meter.powerMw / 1000f), text(tabs, R.id.power_value));
		assertEquals(String.format("%.3f", meter.currentMa / 1000f), text(tabs, R.id.tv_amp_value));
		assertEquals(String.format("%.2f", 0.5f), text(tabs, R.id.tv_factor_value));
		assertEquals(String.valueOf(meter.volts), text(tabs, R.id.tv_voltage_value));
		assertEquals(String.valueOf(meter.hz), text(tabs, R.id.tv_frequency_value));
		// total energy and CO2 of the year history (0x0C, joined from 20-byte notifications)
		float kwh = 0;
		for (int wh : meter.yearWh) {
			kwh += wh / 1000f;
		}
		// summed in float; 246000 Wh gives 246.00 with the defaults
		assertEquals(String.format("%.2f", kwh), text(tabs, R.id.tv_energy_value));
		// 246.00 × 0.532 = 130.87
		assertEquals(String.format("%.2f", kwh * 0.532), text(tabs, R.id.tv_carbon_value));

		// off: the meter switches off, power 0
		tabs.findViewById(R.id.power_status_on).performClick();
		// 4 s of looper time for the switch to reach the meter and be answered
		Host.run(4000);
		assertFalse(meter.on);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.power_status_off).getVisibility());
		assertEquals(String.format("%.2f", 0f), text(tabs, R.id.power_value));

		// on again: the load's power comes back, now right on the dial's first mark (3680 W / 150)
		meter.powerMw = 24000;
		tabs.findViewById(R.id.power_status_off).performClick();
		Host.run(3000);
		assertTrue(meter.on);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.power_status_on).getVisibility());
		assertEquals(String.format("%.2f", meter.powerMw / 1000f), text(tabs, R.id.power_value));
		// the needle stands on that mark
		Field degree = PowerPanelView.class.getDeclaredField("degree");
		degree.setAccessible(true);
		assertEquals(68, degree.getInt(tabs.findViewById(R.id.power_panelview)));

		// the screen rebuilt from its saved state (a rotation): one Power tab
		Bundle saved = new Bundle();
		// a separate activity, built only to fill the bundle and then torn down
		Robolectric.buildActivity(MyFragmentActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
		ActivityController<MyFragmentActivity> again = Robolectric.buildActivity(MyFragmentActivity.class).setup(saved);
		// the restored screen must not add a second Power tab over the one restored
		assertEquals(1, ((ViewGroup) again.get().findViewById(R.id.activity_fragment_content)).getChildCount());
		again.pause().stop().destroy();
	}

	@Test
	public void timerTab() {
		Activity tabs = openMeter();
		tabs.findViewById(R.id.activity_fragment_timer).performClick();
		Host.run(1000);
		// no timer on the meter: the pickers
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.timer_numberPicker_rl).getVisibility());

		// a preset while the meter is on: switch off in 5 minutes
		tabs.findViewById(R.id.timer_5m).performClick();
		Host.run(1000);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.timer_tickView_rl).getVisibility());
		assertEquals(tabs.getString(R.string.turn_off), text(tabs, R.id.timer_status_tv));
		assertNear(300, shown(tabs));
		// timerAction 2 goes with turn_off, 1 with turn_on, 0 with no timer
		assertEquals(2, meter.timerAction);
		// within 3 s of 5 min, by the meter's own due time
		assertNear(300, left());

		// stop: the pickers again, the meter's timer cleared
		tabs.findViewById(R.id.timer_status_stop).performClick();
		Host.run(1000);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.timer_numberPicker_rl).getVisibility());
		assertEquals(0, meter.timerAction);

		// the pickers: switch on in 1 h 2 min
		((NumberPicker) tabs.findViewById(R.id.timer_hour_np)).setValue(1);
		((NumberPicker) tabs.findViewById(R.id.timer_min_np)).setValue(2);
		// the checkbox chooses switching on rather than off
		tabs.findViewById(R.id.timer_turn_on_cb).performClick();
		tabs.findViewById(R.id.timer_status_start).performClick();
		Host.run(1000);
		assertEquals(tabs.getString(R.string.turn_on), text(tabs, R.id.timer_status_tv));
		assertEquals(1, meter.timerAction);
		// 1 h 2 min = 3600 + 120 = 3720 s
		assertNear(3720, left());

		// back, and the meter opened again: its running timer (0x09) counts down
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.run(1000);
		// a new tabs screen, so the timer must come back from the meter
		tabs = tapRow();
		tabs.findViewById(R.id.activity_fragment_timer).performClick();
		Host.run(1000);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.timer_tickView_rl).getVisibility());
		assertEquals(tabs.getString(R.string.turn_on), text(tabs, R.id.timer_status_tv));
		int before = shown(tabs);
		// the countdown starts from the meter's set moment, by the phone's clock
		assertNear(until(), before);
		Host.run(3000);
		// 3 s of looper time take 3 s off the count
		assertNear(before - 3, shown(tabs));
	}

	@Test
	public void meterGone() {
		Activity tabs = openMeter();
		Host.run(1000);
		// the meter leaves range: its link drops
		StandInMeter.clearRange();
		((ShadowBluetoothGatt) Shadow.extract(Config.meters.get(0).mBluetoothGatt)).notifyDisconnection(meter.address);
		Host.run(500);

		// the switch is refused
		tabs.findViewById(R.id.power_status_on).performClick();
		assertEquals(tabs.getString(R.string.device_disconnect), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.power_status_on).getVisibility());

		// the timer tab gets no answer: after 6 s it says so, the pickers stay
		tabs.findViewById(R.id.activity_fragment_timer).performClick();
		// 6.5 s, past the 6 s wait
		Host.run(6500);
		Dialog toast = ShadowDialog.getLatestDialog();
		assertTrue(toast instanceof CustomToastRe && toast.isShowing());
		assertEquals(tabs.getString(R.string.disconnect_msg),
				((TextView) toast.findViewById(R.id.customtoast_message)).getText().toString());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.timer_numberPicker_rl).getVisibility());

		// the timer tab shown again, and back before its wait ends: nothing is left running
		tabs.findViewById(R.id.activity_fragment_power).performClick();
		tabs.findViewById(R.id.activity_fragment_timer).performClick();
		Host.run(500);
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// 16 s for any pending wait to run out; the main screen must still be on top
		Host.run(16000);
		assertTrue(Host.current() instanceof MainActivity);
	}

	// the app started, the main screen with the meter connected, its row tapped
	private Activity openMeter() {
		Host.start(CoverActivity.class);
		Host.run(12000);
		main = Host.current();
		assertTrue(main instanceof MainActivity);
		return tapRow();
	}

	private Activity tapRow() {
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		// row 0 as laid out; the list has been drawn by then
		list.getChildAt(0).findViewById(R.id.main_item_rl).performClick();
		Host.run(1000);
		Activity tabs = Host.current();
		assertTrue(tabs instanceof MyFragmentActivity);
		return tabs;
	}

	// the countdown shown, in seconds
	private static int shown(Activity tabs) {
		// e.g. 1:02:00 gives 3600 + 120 = 3720
		return Integer.parseInt(text(tabs, R.id.timer_hour)) * 3600
				+ Integer.parseInt(text(tabs, R.id.timer_min)) * 60 + Integer.parseInt(text(tabs, R.id.timer_sec));
	}

	// seconds until the meter's timer fires (looper time)
	private int left() {
		// timerDueAt is in uptime ms, which the looper advances
		return (int) ((meter.timerDueAt - SystemClock.uptimeMillis()) / 1000);
	}

	// seconds from now (the phone's clock) to the moment the meter's timer is set for
	private int until() {
		Calendar now = Calendar.getInstance();
		Calendar due = Calendar.getInstance();
		int[] w = meter.timerWhen;
		// w holds second, minute, hour, day, month from 1 and year from 2000; Calendar months
		// count from 0
		due.set(2000 + w[5], w[4] - 1, w[3], w[2], w[1], w[0]);
		return (int) ((due.getTimeInMillis() - now.getTimeInMillis()) / 1000);
	}

	private static void assertNear(int expected, int actual) {
		// 3 s either way, for whole-second truncation and the looper's steps
		assertTrue("expected about " + expected + " s, was " + actual, Math.abs(expected - actual) <= 3);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
