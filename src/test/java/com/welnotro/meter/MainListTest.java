package com.welnotro.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.meter.activity.CoverActivity;
import com.welnotro.meter.activity.MainActivity;
import com.welnotro.meter.activity.MyFragmentActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.view.CustomDialog;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The meters on the main screen (connect and list, switch, delete, password gate),
 * with stand-in meters.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
	/**
	 * ends 11 and 12, apart from the nine addresses ending 01:01 to 01:09
	 */
	private static final String FIRST = "A4:C1:38:00:00:11";
	private static final String SECOND = "A4:C1:38:00:00:12";

	@Before
	public void setUp() {
		StandInMeter.clearRange();
		Host.reset();
	}

	@After
	public void tearDown() {
		Host.reset();
		StandInMeter.clearRange();
	}

	@Test
	public void connectAndList() {
		StandInMeter meter = StandInMeter.placeInRange(FIRST);
		meter.icon = 7;
		Host.up();
		Host.start(CoverActivity.class);
		// the search lists it under the model name; the meter itself holds another
		Host.run(4000);
		meter.name = "Kitchen";
		// the row is read again on each pass, as the list may rebuild its views
		until(() -> row(0) != null && "Kitchen".equals(text(row(0), R.id.main_item_name)));

		TextView name = (TextView) row(0).findViewById(R.id.main_item_name);
		// the online colour, an enabled switch and no lock mark a connected meter
		assertEquals(Host.current().getResources().getColor(R.color.textcolor_item_online), name.getCurrentTextColor());
		assertTrue(row(0).findViewById(R.id.main_item_switch).isEnabled());
		assertEquals(R.drawable.ic_appliance7,
				shadowOf(((ImageView) row(0).findViewById(R.id.main_item_photo)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, row(0).findViewById(R.id.main_item_lock).getVisibility());
		// connected over listed, as also in (0/9) and (0/1)
		assertEquals("(1/1)", text(Host.current().findViewById(R.id.main_count)));
		// the meter got the time and the password check
		assertTrue(sent(meter, 0x01, -1));
		assertTrue(sent(meter, 0x17, 0));
	}

	@Test
	public void switchMeters() {
		final StandInMeter meter = StandInMeter.placeInRange(FIRST);
		start("(1/1)");
		// with one meter the all-plugs row stays hidden
		assertEquals(View.GONE, Host.current().findViewById(R.id.main_allpulugs_rl).getVisibility());
		until(() -> ((CompoundButton) row(0).findViewById(R.id.main_item_switch)).isChecked());
		row(0).findViewById(R.id.main_item_switch).performClick();
		until(() -> !meter.on);
		row(0).findViewById(R.id.main_item_switch).performClick();
		until(() -> meter.on);

		// a second meter found: the all-plugs row switches both
		final StandInMeter second = StandInMeter.placeInRange(SECOND);
		Host.current().findViewById(R.id.main_find_devices).performClick();
		listed("(2/2)");
		assertEquals(View.VISIBLE, Host.current().findViewById(R.id.main_allpulugs_rl).getVisibility());
		final CompoundButton all = (CompoundButton) Host.current().findViewById(R.id.main_switch);
		// both meters are on, so the all-plugs switch ends up checked
		until(() -> all.isChecked());
		all.performClick();
		until(() -> !meter.on && !second.on);
		all.performClick();
		until(() -> meter.on && second.on);
	}

	@Test
	public void searchAgain() {
		StandInMeter.placeInRange(FIRST);
		start("(1/1)");
		// a search left at once, and a new meter searched for before its scan ends
		Host.current().findViewById(R.id.main_find_devices).performClick();
		Host.run(500);
		// back half a second into the search
		Host.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.run(2000);
		StandInMeter.placeInRange(SECOND);
		Host.current().findViewById(R.id.main_find_devices).performClick();
		listed("(2/2)");

		// nine listed, two new ones in range: the search adds one, the list holds ten
		Host.reset();
		StringBuilder nine = new StringBuilder();
		for (int i = 1; i <= 9; i++) {
			// none of these nine is in range; they are saved in the same JSON form saved() reads
			nine.append(i == 1 ? "[" : ",").append("{\"addr\":\"A4:C1:38:00:01:0" + i + "\",\"name\":\"m\"}");
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("MeterList", Activity.MODE_PRIVATE).edit()
				.putString("list", nine.append("]").toString()).commit();
		// the nine are listed and none connects
		start("(0/9)");
		Host.current().findViewById(R.id.main_find_devices).performClick();
		listed("(1/10)");
	}

	@Test
	public void deleteMeter() {
		StandInMeter.placeInRange(FIRST);
		StandInMeter.placeInRange(SECOND);
		start("(2/2)");
		Activity main = Host.current();

		// edit mode: the delete mark removes the meter at once
		assertEquals(View.GONE, row(0).findViewById(R.id.main_item_delete).getVisibility());
		main.findViewById(R.id.title_left).performClick();
		Host.run(200);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.main_item_delete).getVisibility());
		row(0).findViewById(R.id.main_item_delete).performClick();
		Host.run(200);
		assertEquals(1, list().getAdapter().getCount());
		// the stored list keeps the addr and name of each meter left
		assertEquals("[{\"addr\":\"" + SECOND + "\",\"name\":\"" + StandInMeter.DEFAULT_NAME + "\"}]", saved(main));

		// long press: the sheet's delete asks first; the meter stays deleted through the rescans
		row(0).findViewById(R.id.main_item_rl).performLongClick();
		Host.run(200);
		click(ShadowDialog.getLatestDialog(), main.getString(R.string.delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 35 s of looper time for rescans; a deleted meter that is found again must not come back
		Host.run(35000);
		assertEquals(0, list().getAdapter().getCount());
		assertEquals("[]", saved(main));
	}

	@Test
	public void passwordGate() {
		StandInMeter meter = StandInMeter.placeInRange(FIRST);
		meter.password = "1234";
		SharedPreferencesUtil.setData(RuntimeEnvironment.getApplication(), "language", 0); // English
		start("(1/1)");
		until(() -> row(0).findViewById(R.id.main_item_lock).getVisibility() == View.VISIBLE);

		row(0).findViewById(R.id.main_item_rl).performClick();
		Host.run(200);
		final Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof CustomDialog);
		EditText entry = (EditText) ask.findViewById(R.id.dialog_edit_text_name);
		// digits only, and too short
		type(entry, "1.2");
		// the period key is dropped and the digits kept
		assertEquals("12", entry.getText().toString());
		ask.findViewById(R.id.confirm_btn).performClick();
		assertTrue(shows(ShadowDialog.getLatestDialog(), Host.current().getString(R.string.password_format)));
		// the format message names the required length, four
		assertTrue(Host.current().getString(R.string.password_format).contains("4"));
		// wrong
		entry.setText("5678");
		ask.findViewById(R.id.confirm_btn).performClick();
		// the entry dialog closes at once, and the refusal comes with the meter's answer
		assertFalse(ask.isShowing());
		until(() -> shows(ShadowDialog.getLatestDialog(), Host.current().getString(R.string.input_password_error)));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.main_item_lock).getVisibility());

		// right: the lock goes and the meter opens
		row(0).findViewById(R.id.main_item_rl).performClick();
		Host.run(200);
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.dialog_edit_text_name)).setText("1234");
		again.findViewById(R.id.confirm_btn).performClick();
		until(() -> row(0).findViewById(R.id.main_item_lock).getVisibility() == View.GONE);
		row(0).findViewById(R.id.main_item_rl).performClick();
		Host.run(200);
		assertTrue(Host.current() instanceof MyFragmentActivity);
	}

	@Test
	public void lockedAndOffline() {
		StandInMeter.placeInRange(FIRST).password = "1234";
		start("(1/1)");
		until(() -> row(0).findViewById(R.id.main_item_lock).getVisibility() == View.VISIBLE);
		// a locked meter's sheet offers delete, not its settings
		row(0).findViewById(R.id.main_item_rl).performLongClick();
		Host.run(200);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(shows(sheet, Host.current().getString(R.string.delete)));
		assertFalse(shows(sheet, Host.current().getString(R.string.setting)));
		sheet.findViewById(R.id.txt_cancel).performClick();

		// out of range at the next start: listed greyed, no switch, a tap says why
		Host.reset();
		StandInMeter.clearRange();
		start("(0/1)");
		assertFalse(row(0).findViewById(R.id.main_item_switch).isEnabled());
		row(0).findViewById(R.id.main_item_rl).performClick();
		Host.run(200);
		assertTrue(shows(ShadowDialog.getLatestDialog(), Host.current().getString(R.string.main_hint1)));
		assertTrue(Host.current() instanceof MainActivity);
	}

	// types on the keys
	private static void type(EditText entry, String keys) {
		for (char c : keys.toCharArray()) {
			// only digits and '.' map to the right keys; any other character gives a wrong key
			// code
			int code = c == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + c - '0';
			// both down and up, as in a real key press
			entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	// starts the app and waits for the main screen to count the meters connected
	private static void start(final String count) {
		Host.up();
		Host.start(CoverActivity.class);
		listed(count);
	}

	// waits for the main screen to count the meters connected
	private static void listed(final String count) {
		until(() -> Host.current() instanceof MainActivity
				&& count.equals(text(Host.current().findViewById(R.id.main_count))) && row(0) != null);
	}

	// runs the app until the check holds (the BLE thread runs in real time), at most 40 s
	private static void until(BooleanSupplier check) {
		// 400 × 100 ms = 40 s of looper time; the final assert fails the test on a timeout
		for (int i = 0; i < 400 && !check.getAsBoolean(); i++) {
			Host.run(100);
		}
		assertTrue(check.getAsBoolean());
	}

	private static ListView list() {
		return (ListView) Host.current().findViewById(R.id.main_listview);
	}

	// the main list's row i, as the screen shows it
	private static View row(int i) {
		// getChildAt gives the laid-out row, not an adapter view: null when the screen on top has
		// no list or the row is not laid out
		return list() == null ? null : list().getChildAt(i);
	}

	private static String saved(Activity main) {
		return main.getSharedPreferences("MeterList", Activity.MODE_PRIVATE).getString("list", null);
	}

	// whether the meter got a frame with this command (and first payload byte, unless -1)
	private static boolean sent(StandInMeter meter, int cmd, int sub) {
		for (byte[] f : meter.frames) {
			// f[2] is the command and f[4] the first payload byte; the command is read unsigned
			// but f[4] stays signed, so only a sub of 0..127 can match
			if ((f[2] & 0xFF) == cmd && (sub < 0 || f[4] == sub)) {
				return true;
			}
		}
		return false;
	}

	// taps the view in the dialog that shows this text
	private static void click(Dialog dialog, String label) {
		// throws NullPointerException when no view shows the label
		find(dialog.getWindow().getDecorView(), label).performClick();
	}

	private static boolean shows(Dialog dialog, String label) {
		// false once the dialog is closed, whatever it holds
		return dialog.isShowing() && find(dialog.getWindow().getDecorView(), label) != null;
	}

	private static View find(View v, String label) {
		// exact text, searched depth first; the first match wins
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
