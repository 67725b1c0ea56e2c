package com.welnotro.meter;

import static com.welnotro.meter.DeviceSettingsTest.click;
import static com.welnotro.meter.DeviceSettingsTest.confirm;
import static com.welnotro.meter.DeviceSettingsTest.open;
import static com.welnotro.meter.DeviceSettingsTest.reset;
import static com.welnotro.meter.DeviceSettingsTest.text;
import static com.welnotro.meter.DeviceSettingsTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.welnotro.meter.activity.ChangePasswordActivity;
import com.welnotro.meter.activity.RandomGeneratorActivity;
import com.welnotro.meter.activity.TariffActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.utils.SharedPreferencesUtil;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tariff, random switching and password, opened from the device settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Weekday box ids in Sunday-first order, so index i matches bit i of the mask that week takes.
	 */
	private static final int[] WEEK = { R.id.random_repeat_sun, R.id.random_repeat_mon, R.id.random_repeat_tue,
			R.id.random_repeat_wed, R.id.random_repeat_thu, R.id.random_repeat_fri, R.id.random_repeat_sat };
	private StandInMeter meter;
	private Activity settings;

	@Before
	public void setUp() {
		// Runs the @After cleanup first as well, so a test starts with no Host state or meter left
		// over from another.
		clean();
		meter = StandInMeter.placeInRange(DeviceSettingsTest.ADDRESS);
	}

	@After
	public void clean() {
		Host.reset();
		StandInMeter.clearRange();
	}

	@Test
	public void tariff() {
		settings = open(false);
		Activity t = screen(R.id.activity_setting_tariff_rl, TariffActivity.class);
		// Left picker 1 and right picker 17 make 1.17, which the meter keeps as 117 cents.
		pick(t, R.id.rl_set_tariff, 1, 17, 1); // USD
		// 0 and 59 give a valley price of 0.59, that is 59 cents.
		pick(t, R.id.rl_set_valley_period_electrovalency, 0, 59);
		t.findViewById(R.id.cb_switch_valley_period).performClick();
		// 23 to 7 is a valley that crosses midnight, stored in minutes as 23 * 60 = 1380 and 7 *
		// 60 = 420.
		pick(t, R.id.rl_set_valley_period, 23, 7);
		click(t, R.id.btn_save);
		untilBack();
		assertTrue(meter.valleyOn);
		assertArrayEquals(new int[] { 117, 59, 23 * 60, 7 * 60 },
				new int[] { meter.ordinaryCents, meter.valleyCents, meter.valleyStart, meter.valleyEnd });
		assertTrue(Host.current() == settings);
		// The finished tariff screen's result is handed to settings directly, so that its tariff
		// row updates to the new price.
		shadowOf(settings).receiveResult(t.getIntent(), shadowOf(t).getResultCode(), null);
		assertEquals("USD 1.17", text(settings, R.id.activity_setting_tariff));

		// closed, it takes no later acknowledgement: factory reset, then the light
		reset(settings, R.id.btn_reset_all_settings);
		click(settings, R.id.activity_setting_led_switch);
		t = screen(R.id.activity_setting_tariff_rl, TariffActivity.class);
		// After the factory reset the price is back to 0.30, but the currency is still USD.
		assertEquals("USD 0.30", text(t, R.id.tv_set_ordinary_period_electrovalency));
		// the currency is kept through a restart
		Host.reset();
		settings = open(false);
		assertEquals("USD 0.30", text(settings, R.id.activity_setting_tariff));
	}

	@Test
	public void randomSwitching() {
		settings = open(true);
		Activity r = screen(R.id.activity_setting_random_rl, RandomGeneratorActivity.class);
		// A tap on eandom_switch flips random switching; here it turns it on.
		click(r, R.id.eandom_switch);
		time(r, R.id.random_start_time_rl, 19, 30);
		time(r, R.id.random_end_time_rl, 22, 15);
		week(r, 0x0A); // Monday, Wednesday
		click(r, R.id.random_done_ly);
		assertTrue(meter.randomOn);
		// 0x0A has bits 1 and 3, Monday and Wednesday; start and end reach the meter as separate
		// hours and minutes.
		assertArrayEquals(new int[] { 0x0A, 19, 30, 22, 15 }, new int[] { meter.randomWeekdays,
				meter.randomStartHour, meter.randomStartMinute, meter.randomEndHour, meter.randomEndMinute });
		assertTrue(Host.current() == settings);
		// the summary comes with the meter's answer to the settings screen's request
		for (int i = 0; i < 50 && !"19:30-22:15".equals(text(settings, R.id.activity_setting_random)); i++) {
			Host.run(100);
		}
		assertEquals("19:30-22:15", text(settings, R.id.activity_setting_random));

		// off, then on again with no day tapped: today's box is the only day sent
		r = screen(R.id.activity_setting_random_rl, RandomGeneratorActivity.class);
		click(r, R.id.eandom_switch);
		click(r, R.id.random_done_ly);
		assertFalse(meter.randomOn);
		r = screen(R.id.activity_setting_random_rl, RandomGeneratorActivity.class);
		click(r, R.id.eandom_switch);
		time(r, R.id.random_start_time_rl, 8, 0);
		time(r, R.id.random_end_time_rl, 17, 0);
		click(r, R.id.random_done_ly);
		assertTrue(meter.randomOn);
		// Subtraction binds tighter than the shift, so this is 1 << (DAY_OF_WEEK - 1): Sunday,
		// which is 1, gives bit 0, and Wednesday, which is 4, gives 1 << 3 = 0x08.
		assertEquals(1 << Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, meter.randomWeekdays);
	}

	@Test
	public void tariffAndRandomRefused() {
		settings = open(false);
		Activity t = screen(R.id.activity_setting_tariff_rl, TariffActivity.class);
		// A price of 0.00 is refused with a toast, and the shown price stays at the default EUR
		// 0.30.
		pick(t, R.id.rl_set_tariff, 0, 0);
		toast(t, R.string.price_can_not_be_zero);
		assertEquals("EUR 0.30", text(t, R.id.tv_set_ordinary_period_electrovalency));
		t.findViewById(R.id.cb_switch_valley_period).performClick();
		// Start and end both set to 5 make an empty valley. It is refused on save, and the refusal
		// is read through ShadowToast as a platform Toast.
		pick(t, R.id.rl_set_valley_period, 5, 5);
		click(t, R.id.btn_save);
		assertEquals(t.getString(R.string.time_not_consistent), ShadowToast.getTextOfLatestToast());
		// The back button leaves the tariff screen without saving; a second of Host time returns
		// to settings.
		t.findViewById(R.id.title_left).performClick();
		Host.run(1000);

		Activity r = screen(R.id.activity_setting_random_rl, RandomGeneratorActivity.class);
		click(r, R.id.eandom_switch);
		time(r, R.id.random_start_time_rl, 10, 0);
		// A window of 10:00 to 10:59 is refused with random_hint4, and the screen stays open for
		// another try.
		time(r, R.id.random_end_time_rl, 10, 59);
		click(r, R.id.random_done_ly);
		toast(r, R.string.random_hint4);
		time(r, R.id.random_end_time_rl, 9, 0);
		// With the end at 9:00 and every day box cleared, this second submit shows OperationFailed
		// and leaves the screen on top.
		week(r, 0);
		click(r, R.id.random_done_ly);
		toast(r, R.string.OperationFailed);
		assertTrue(Host.current() == r);
		// Nothing was saved: neither valley nor random switching is on at the meter.
		assertFalse(meter.valleyOn || meter.randomOn);
	}

	@Test
	public void changePassword() {
		settings = open(false);
		Activity p = screen(R.id.activity_setting_password_rl, ChangePasswordActivity.class);
		// The current password field starts filled with 0000 while no other password has been
		// saved.
		assertEquals("0000", text(p, R.id.change_password_current_password));
		// A wrong current password, then a mismatched confirmation, are each refused with their
		// own toast before the valid change goes through.
		passwords(p, "1111", "1234", "1234");
		toast(p, R.string.input_password_error);
		passwords(p, "0000", "1234", "4321");
		toast(p, R.string.new_password_error);
		passwords(p, "0000", "1234", "1234");
		untilBack();
		// The new password is set on the meter and also saved in the app's preferences, which
		// saved reads back.
		assertEquals("1234", meter.password);
		assertEquals("1234", saved());
		assertTrue(Host.current() == settings);

		// forgot: restored to 0000 on both
		p = screen(R.id.activity_setting_password_rl, ChangePasswordActivity.class);
		// Once the password has changed, the current field is no longer prefilled.
		assertEquals("", text(p, R.id.change_password_current_password));
		click(p, R.id.forget_psd);
		// queren_tv confirms the dialog that the forgot link opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.queren_tv).performClick();
		Host.run(1000);
		assertEquals(StandInMeter.DEFAULT_PASSWORD, meter.password);
		assertEquals("0000", saved());
		assertEquals("0000", text(p, R.id.change_password_current_password));
		// and the restored 0000 is the current password on the same screen
		passwords(p, "0000", "4321", "4321");
		assertEquals("4321", meter.password);
	}

	// a tap in settings and the screen it opens
	private Activity screen(int row, Class<? extends Activity> cls) {
		// Fails at once if the tap opened a screen other than cls.
		click(settings, row);
		assertTrue(cls.isInstance(Host.current()));
		return Host.current();
	}

	// runs till the meter's answer has closed the screen on top of settings
	private void untilBack() {
		// Stops after 50 steps even if settings is not back on top; callers check the outcome
		// afterwards.
		for (int i = 0; i < 50 && Host.current() != settings; i++) {
			Host.run(100);
		}
	}

	// the tariff's picker popup: its values (left, right, currency) and OK
	private static void pick(Activity t, int row, int... values) {
		t.findViewById(row).performClick();
		// The picker is a PopupWindow, taken as the latest one the application's shadow tracked.
		// Values fill left, right and currency in that order, so two values leave the currency
		// unchanged.
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int[] ids = { R.id.left_np, R.id.right_np, R.id.symbol_np };
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) pop.findViewById(ids[i])).setValue(values[i]);
		}
		pop.findViewById(R.id.btn_ok).performClick();
		Host.run(100);
	}

	private static void time(Activity r, int row, int hour, int minute) {
		click(r, row);
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.num_one)).setValue(hour);
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.num_two)).setValue(minute);
		// confirm from DeviceSettingsTest closes the time dialog whose hour and minute pickers
		// were just set.
		confirm();
	}

	// the weekday boxes tapped to match the mask (bit 0 Sunday)
	private static void week(Activity r, int mask) {
		for (int i = 0; i < 7; i++) {
			CheckBox box = (CheckBox) r.findViewById(WEEK[i]);
			// Only boxes whose state differs from their mask bit are tapped. So mask 0 clears
			// every box, including one already ticked, and 0x0A ends with just indexes 1 and 3
			// ticked.
			if (box.isChecked() != ((mask >> i & 1) == 1)) {
				box.performClick();
			}
		}
	}

	private static void passwords(Activity p, String current, String fresh, String again) {
		((EditText) p.findViewById(R.id.change_password_current_password)).setText(current);
		((EditText) p.findViewById(R.id.change_password_new_password)).setText(fresh);
		((EditText) p.findViewById(R.id.change_password_confirm_new_password)).setText(again);
		// title_right submits the three fields.
		click(p, R.id.title_right);
	}

	private String saved() {
		// Reads the key newPassword plus the meter's address, falling back to 0000 when nothing is
		// stored.
		return (String) SharedPreferencesUtil.getData(settings, "newPassword" + meter.address, "0000");
	}
}
