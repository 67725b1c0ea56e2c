/*
 * Drives the meter's settings screen end to end under Robolectric. open starts the app through
 * CoverActivity, waits for the main list and reaches DeviceSettingsActivity either by long press
 * and the action sheet or by a row tap in edit mode. Each test first sets the StandInMeter's
 * public fields, then acts through clicks and dialogs and checks both the meter's fields and the
 * texts shown. Host.run advances the app after every step, and waits for the meter's answers poll
 * in 100 ms steps with a bounded count.
 */
package com.welnotro.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.meter.activity.ChooseIconActivity;
import com.welnotro.meter.activity.CoverActivity;
import com.welnotro.meter.activity.DeviceSettingsActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.view.CustomToastRe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device settings of a meter, opened from the main list.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	static final String ADDRESS = "A4:C1:38:00:00:01";
	/**
	 * Shared with the static helpers; each test assigns it before opening the screen, so no value
	 * carries over from an earlier test.
	 */
	static StandInMeter meter;
	/**
	 * Set by open to the main screen, so settings can read the main list after renaming.
	 */
	static Activity main;

	/**
	 * Runs both before and after each test, so no leftover activity or meter in range reaches the
	 * next test.
	 */
	@Before
	@After
	public void clean() {
		Host.reset();
		StandInMeter.clearRange();
	}

	@Test
	public void settings() {
		meter = StandInMeter.placeInRange(ADDRESS);
		meter.ordinaryCents = 45;
		meter.limitW = 2000;
		meter.icon = 3;
		meter.randomOn = true;
		meter.randomStartMinute = 30;
		meter.lightOff = true;
		// The fields above are set before opening, so the screen's first read already sees them;
		// false opens by long press.
		Activity s = open(false);
		assertEquals(StandInMeter.DEFAULT_NAME, text(s, R.id.activity_setting_name));
		assertEquals("1.2", text(s, R.id.activity_setting_version_tv));
		assertEquals("2000", text(s, R.id.activity_setting_overPower));
		// ordinaryCents 45 is shown as EUR 0.45.
		assertEquals("EUR 0.45", text(s, R.id.activity_setting_tariff));
		// the summary comes with the meter's answer to the screen's request
		for (int i = 0; i < 50 && text(s, R.id.activity_setting_random).isEmpty(); i++) {
			// At most 50 steps of 100 ms, 5 s in all; the assert below fails if the summary is
			// still empty.
			Host.run(100);
		}
		assertEquals("18:30-23:00", text(s, R.id.activity_setting_random));
		assertEquals(R.drawable.ic_appliance3, icon(s));

		// rename: the meter keeps it, settings and the main list show it
		click(s, R.id.activity_setting_name_rl);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text_name)).setText("Lamp");
		// confirm runs 1 s of looper time so the new name reaches the meter and both screens
		// before the checks.
		confirm();
		assertEquals("Lamp", meter.name);
		assertEquals("Lamp", text(s, R.id.activity_setting_name));
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		// The row is built fresh from the adapter with no recycled view, so it reflects the
		// adapter's current data.
		assertEquals("Lamp", text(list.getAdapter().getView(0, null, list).findViewById(R.id.main_item_name)));
		// typing past the name's 18 bytes: the last key is taken back, the cursor stays at the end
		click(s, R.id.activity_setting_name_rl);
		EditText entry = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text_name);
		entry.getText().append("-0123456789abcd");
		// Appending 15 characters to the 4 of Lamp gives 19; past the 18 byte limit the last key,
		// d, is taken back, leaving 18 one-byte characters.
		assertEquals("Lamp-0123456789abc", entry.getText().toString());
		assertEquals(18, entry.getSelectionStart());
		assertEquals(s.getString(R.string.name_limit), ShadowToast.getTextOfLatestToast());
		// Cancel leaves the meter's name as Lamp.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();

		// icon: chosen, taken by the meter when leaving, shown
		click(s, R.id.activity_setting_icon_rl);
		Activity choose = Host.current();
		assertTrue(choose instanceof ChooseIconActivity);
		GridView grid = (GridView) choose.findViewById(R.id.fragment_choose_icon_gridview);
		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		// Leaving by the title's left button is what sends icon 5 to the meter, checked before the
		// result reaches settings.
		click(choose, R.id.title_left);
		assertEquals(5, meter.icon);
		assertTrue(Host.current() == s);
		// Robolectric does not deliver the chooser's result by itself, so it is passed to the
		// settings screen here; only then does the icon change.
		shadowOf(s).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(),
				shadowOf(choose).getResultIntent());
		assertEquals(R.drawable.ic_appliance5, icon(s));

		// the light shown off: a tap puts it on; overload limit 2500
		click(s, R.id.activity_setting_led_switch);
		// lightOff was set true before opening, so one tap clears it.
		assertFalse(meter.lightOff);
		overload(s, "2500");
		assertEquals(2500, meter.limitW);
		assertEquals("2500", text(s, R.id.activity_setting_overPower));

		// clear history, then factory reset: settings read again
		reset(s, R.id.btn_reset_history);
		// The sum is zero here only because the newest entry of each history array was cleared.
		assertEquals(0, meter.dayWh[23] + meter.monthWh[29] + meter.yearWh[11]);
		reset(s, R.id.btn_reset_all_settings);
		assertEquals(StandInMeter.DEFAULT_NAME, meter.name);
		// After the factory reset the limit and tariff show 3680 and EUR 0.30, and the icon
		// returns to appliance 0.
		assertEquals("3680", text(s, R.id.activity_setting_overPower));
		assertEquals("EUR 0.30", text(s, R.id.activity_setting_tariff));
		assertEquals(R.drawable.ic_appliance0, icon(s));
		// the name, read again from the meter, replaces "Lamp"
		for (int i = 0; i < 150 && !StandInMeter.DEFAULT_NAME.equals(text(s, R.id.activity_setting_name)); i++) {
			// Up to 150 steps of 100 ms, 15 s, for the name to be read back from the meter.
			Host.run(100);
		}
		assertEquals(StandInMeter.DEFAULT_NAME, text(s, R.id.activity_setting_name));
	}

	@Test
	public void overloadRefused() {
		meter = StandInMeter.placeInRange(ADDRESS);
		Activity s = open(true);
		// An empty entry is refused with input_none and 999 with overpower_hint; neither reaches
		// the meter, so limitW stays DEFAULT_LIMIT_W.
		overload(s, "");
		assertEquals(s.getString(R.string.input_none), ShadowToast.getTextOfLatestToast());
		overload(s, "999");
		assertEquals(s.getString(R.string.overpower_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(StandInMeter.DEFAULT_LIMIT_W, meter.limitW);
		assertEquals("3680", text(s, R.id.activity_setting_overPower));
	}

	// the app started to its main screen, then the meter's settings: by long press and the
	// action sheet, or in edit mode by a row tap
	static Activity open(boolean edit) {
		// 12 s of looper time lets the cover screen hand over to the main list before its first
		// row is read.
		Host.up();
		Host.start(CoverActivity.class);
		Host.run(12000);
		main = Host.current();
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		View row = list.getAdapter().getView(0, null, list).findViewById(R.id.main_item_rl);
		if (edit) {
			// title_left puts the main screen in edit mode, where a row tap leads to the settings
			// screen.
			main.findViewById(R.id.title_left).performClick();
			row.performClick();
		} else {
			// The long press shows an action sheet whose first entry in lLayout_content opens
			// settings; the 100 ms run lets the sheet appear.
			row.performLongClick();
			Host.run(100);
			((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
		}
		Host.run(1000);
		// Fails the calling test if neither path reached the settings screen within 1 s.
		assertTrue(Host.current() instanceof DeviceSettingsActivity);
		return Host.current();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// 1 s of looper time after each click lets the resulting screen, dialog or meter exchange
		// finish.
		Host.run(1000);
	}

	// the confirm button of the dialog on top
	static void confirm() {
		// Acts on the dialog shown last, so callers open exactly one dialog before confirming.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		Host.run(1000);
	}

	static void toast(Activity a, int id) {
		Dialog toast = ShadowDialog.getLatestDialog();
		assertTrue(toast instanceof CustomToastRe);
		assertEquals(a.getString(id), text(toast.findViewById(R.id.customtoast_message)));
	}

	/**
	 * Opens the overload dialog, types watts and confirms; an empty string tests the no-input
	 * path.
	 */
	private static void overload(Activity s, String watts) {
		click(s, R.id.activity_setting_overPower_rl);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_overpower_value)).setText(watts);
		confirm();
	}

	static void reset(Activity s, int button) {
		click(s, R.id.activity_setting_reset);
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(button).performClick();
		confirm();
		// Confirming must close the reset sheet as well; 2 s more lets the screen read the
		// settings again.
		assertFalse(sheet.isShowing());
		Host.run(2000);
	}

	private static int icon(Activity s) {
		// getCreatedFromResId gives the drawable resource the ImageView was set from, for
		// comparison with R.drawable ids.
		return shadowOf(((ImageView) s.findViewById(R.id.activity_setting_icon)).getDrawable()).getCreatedFromResId();
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static String text(View v) {
		// Throws ClassCastException when the view is not a TextView.
		return ((TextView) v).getText().toString();
	}
}
