package com.welnotro.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welnotro.meter.actions.Config;
import com.welnotro.meter.activity.AboutActivity;
import com.welnotro.meter.activity.AppSettingsActivity;
import com.welnotro.meter.activity.CoverActivity;
import com.welnotro.meter.activity.GuideActivity;
import com.welnotro.meter.activity.HelpAndFeedbackActivity;
import com.welnotro.meter.activity.LanguageActivity;
import com.welnotro.meter.activity.MainActivity;
import com.welnotro.meter.activity.ShowBuddyTheAppActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.utils.PickerViewAnimateUtil;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.view.CustomDialog;
import com.welnotro.meter.view.CustomToastRe;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The screens that need no meter (settings, language, price, about, help, guide, exit).
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	@Before
	@After
	public void clean() {
		Host.reset();
		StandInMeter.clearRange();
	}

	@Test
	public void language() {
		Activity main = main();
		Activity settings = open(main, R.id.title_right);
		assertTrue(settings instanceof AppSettingsActivity);
		assertEquals("Deutsch", text(settings, R.id.activity_settings_language));

		// five languages, the tick follows a tap; back keeps the language
		Activity lang = open(settings, R.id.activity_settings_language_rl);
		assertTrue(lang instanceof LanguageActivity);
		ListView list = (ListView) lang.findViewById(R.id.language_lv);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(1, ticked(list));
		shadowOf(list).performItemClick(4);
		assertEquals(4, ticked(list));
		back(lang);
		assertTrue(lang.isFinishing());
		assertEquals(-1, SharedPreferencesUtil.getData(main, "language", -1));

		// opened again it ticks the language in use; save stores the tapped one
		lang = open(settings, R.id.activity_settings_language_rl);
		list = (ListView) lang.findViewById(R.id.language_lv);
		assertEquals(1, ticked(list));
		shadowOf(list).performItemClick(4);
		lang.findViewById(R.id.title_right).performClick();
		Host.run(500);
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
		Activity again = Host.current();
		assertTrue(again instanceof MainActivity && again != main);
		assertEquals(4, SharedPreferencesUtil.getData(main, "language", -1));
		assertEquals(new Locale("es", "ES"), again.getResources().getConfiguration().locale);
		// the screen built after Save is in the new language
		assertEquals("Mis medidores", text(again, R.id.title_name));
		assertEquals("Buscar dispositivos nuevos",
				((TextView) ((ViewGroup) again.findViewById(R.id.main_find_devices)).getChildAt(0)).getText().toString());
		settings = open(again, R.id.title_right);
		assertEquals("Configuración de la aplicación", text(settings, R.id.title_name));
		assertEquals("Español", text(settings, R.id.activity_settings_language));
	}

	@Test
	public void price() {
		Activity main = main();
		Activity settings = open(main, R.id.title_right);
		assertEquals("€1.00", text(settings, R.id.activity_settings_price));
		settings.findViewById(R.id.activity_settings_price_rl).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		NumberPicker one = (NumberPicker) d.findViewById(R.id.num_one);
		NumberPicker two = (NumberPicker) d.findViewById(R.id.num_two);
		assertEquals(2, one.getMaxValue());
		assertEquals(99, two.getMaxValue());
		one.setValue(1);
		two.setValue(5);
		d.findViewById(R.id.confirm_btn).performClick();
		assertFalse(d.isShowing());
		assertEquals("€1.05", text(settings, R.id.activity_settings_price));
		assertEquals("1.05", SharedPreferencesUtil.getData(main, "price_for_electricity", ""));

		settings.findViewById(R.id.title_left).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("€1.05", text(open(main, R.id.title_right), R.id.activity_settings_price));
	}

	@Test
	public void settingsLinks() {
		Activity settings = open(main(), R.id.title_right);
		settings.findViewById(R.id.activity_settings_help_rl).performClick();
		view(settings, Intent.ACTION_VIEW, settings.getString(R.string.support_website));
		assertTrue(open(settings, R.id.activity_settings_about_rl) instanceof AboutActivity);
		Activity buddy = open(settings, R.id.activity_settings_show_rl);
		assertTrue(buddy instanceof ShowBuddyTheAppActivity);
		buddy.findViewById(R.id.title_left).performClick();
		assertTrue(buddy.isFinishing());
	}

	@Test
	public void aboutLinks() {
		Activity about = open(open(main(), R.id.title_right), R.id.activity_settings_about_rl);
		about.findViewById(R.id.about_website_rl).performClick();
		view(about, Intent.ACTION_VIEW, about.getString(R.string.website_msg));
		about.findViewById(R.id.about_email_rl).performClick();
		view(about, Intent.ACTION_VIEW, "https://" + about.getString(R.string.email_support_msg));

		// dial where there is telephony, the toast where there is none
		TelephonyManager phone = (TelephonyManager) about.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		about.findViewById(R.id.about_call_rl).performClick();
		view(about, Intent.ACTION_DIAL, "tel:" + about.getString(R.string.call_support_msg));
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		about.findViewById(R.id.about_call_rl).performClick();
		assertNull(shadowOf(about).getNextStartedActivity());
		toast(about, R.string.about_hint1);
	}

	@Test
	public void helpAndFeedback() {
		Activity help = Host.start(HelpAndFeedbackActivity.class);
		EditText contact = (EditText) help.findViewById(R.id.help_contact);
		EditText feedBack = (EditText) help.findViewById(R.id.help_feed_back);
		View send = help.findViewById(R.id.title_right);
		send.performClick();
		toast(help, R.string.help_hint2);
		contact.setText("me@example.com");
		send.performClick();
		toast(help, R.string.help_hint3);
		feedBack.setText("works");

		ConnectivityManager net = (ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(net).setActiveNetworkInfo(null);
		send.performClick();
		toast(help, R.string.help_hint5);
		assertEquals("works", feedBack.getText().toString());
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		send.performClick();
		toast(help, R.string.help_hint4);
		assertEquals("", contact.getText().toString());
		assertEquals("", feedBack.getText().toString());

		// back keeps the draft for the next opening
		contact.setText("me");
		feedBack.setText("draft");
		back(help);
		assertTrue(help.isFinishing());
		help = Host.start(HelpAndFeedbackActivity.class);
		assertEquals("me", text(help, R.id.help_contact));
		assertEquals("draft", text(help, R.id.help_feed_back));
	}

	@Test
	public void guide() {
		Activity guide = Host.start(GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.guide_ly);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		pager.setCurrentItem(1);
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(1).isEnabled());
		pager.setCurrentItem(0);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
	}

	@Test
	public void exit() {
		StandInMeter.placeInRange("A4:C1:38:00:00:01");
		Activity main = main();
		BluetoothGatt gatt = Config.meters.get(0).mBluetoothGatt;
		assertNotNull(gatt);

		back(main);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof CustomDialog);
		assertEquals(main.getString(R.string.firmware_update_hint4), text(d.findViewById(R.id.message)));
		d.findViewById(R.id.cancel_btn).performClick();
		assertFalse(d.isShowing());
		assertFalse(main.isFinishing());
		assertFalse(shadowOf(gatt).isClosed());

		back(main);
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.confirm_btn).performClick();
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(Config.meters.isEmpty());
		assertTrue(Config.newmeters.isEmpty());
	}

	@Test
	public void pickerAnimations() {
		Context c = RuntimeEnvironment.getApplication();
		int in = PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, true);
		int out = PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, false);
		assertEquals(R.anim.slide_in_bottom, in);
		assertEquals(R.anim.slide_out_bottom, out);
		assertNotNull(AnimationUtils.loadAnimation(c, in));
		assertNotNull(AnimationUtils.loadAnimation(c, out));
		assertEquals(-1, PickerViewAnimateUtil.getAnimationResource(Gravity.TOP, true));
	}

	// the app from its start to the main screen
	private static Activity main() {
		Host.up();
		Host.start(CoverActivity.class);
		Host.run(12000);
		assertTrue(Host.current() instanceof MainActivity);
		return Host.current();
	}

	// taps a view and returns the screen on top after it
	private static Activity open(Activity a, int id) {
		a.findViewById(id).performClick();
		Host.run(100);
		return Host.current();
	}

	private static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	// the intent a tap started outside the app
	private static void view(Activity a, String action, String uri) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	private static void toast(Activity a, int id) {
		Dialog toast = ShadowDialog.getLatestDialog();
		assertTrue(toast instanceof CustomToastRe);
		assertEquals(a.getString(id), text(toast.findViewById(R.id.customtoast_message)));
	}

	// the row that shows the tick
	private static int ticked(ListView list) {
		int n = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.item_language_tick_iv)
					.getVisibility() == View.VISIBLE) {
				assertEquals(-1, n);
				n = i;
			}
		}
		return n;
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
