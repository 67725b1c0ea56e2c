package com.welnotro.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.meter.actions.Config;
import com.welnotro.meter.activity.AboutActivity;
import com.welnotro.meter.activity.CoverActivity;
import com.welnotro.meter.activity.DeviceSettingsActivity;
import com.welnotro.meter.activity.FirmwareUpdateActivity;
import com.welnotro.meter.activity.MainActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.stub.VendorServer;
import com.welnotro.meter.view.CustomDialog;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The vendor's server: firmware version check, firmware update, app version check.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorServerTest {
	private StandInMeter meter;

	@Before
	public void setUp() throws IOException {
		StandInMeter.clearRange();
		Host.reset();
		// The VendorServer fields are statics and outlive a test, so each one is set back here
		// before the server starts.
		VendorServer.firmwareVersion = "1.0";
		VendorServer.firmware = new byte[130];
		for (int i = 0; i < 130; i++) {
			// Each byte of the fixed pattern wraps modulo 256: for i = 7, 7*37+11 = 270 becomes
			// (byte) 14.
			VendorServer.firmware[i] = (byte) (i * 37 + 11);
		}
		VendorServer.checksumOverride = null;
		VendorServer.lastAppQuery = null;
		VendorServer.start();
		meterInRange();
	}

	@After
	public void tearDown() {
		Host.reset();
		StandInMeter.clearRange();
		VendorServer.stop();
	}

	@Test
	public void versionCheck() {
		// the server holds what the meters run: nothing offered
		StandInMeter.placeInRange("A4:C1:38:00:00:02").minor = 0;
		Activity main = startApp();
		// The loop gives up after 300 steps, 30 s of looper time, and the assertion below then
		// reports the miss.
		for (int t = 0; t < 300 && !"1.0".equals(Config.meters.get(0).newVer); t++) {
			Host.run(100); // till the server's answer came
		}
		assertEquals("1.0", Config.meters.get(0).newVer);
		assertEquals(View.GONE, mark(main, 0));
		assertEquals(0, upgradeDialogs());
		Activity settings = settings(main);
		assertEquals("1.0", text(settings, R.id.activity_setting_version_tv));
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.activity_setting_update).getVisibility());

		// the server holds 1.1, the second meter runs 1.0 too: both marked, one dialog
		Host.reset();
		// Host.reset ends the app but keeps both meters in range. On the next start each of them
		// runs 1.0 against the server's 1.1, yet only one dialog is expected.
		VendorServer.firmwareVersion = "1.1";
		main = startApp();
		awaitMark(main, 0);
		awaitMark(main, 1);
		assertEquals(1, upgradeDialogs());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.firmware_update), text(dialog.findViewById(R.id.message)));
		settings = settings(main);
		assertEquals("1.0", text(settings, R.id.activity_setting_version_tv));
		assertEquals("1.1", text(settings, R.id.activity_setting_newversion));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.activity_setting_update).getVisibility());
		// Backs out of the settings screen before the dialog kept from the main screen is
		// confirmed.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		dialog.findViewById(R.id.confirm_btn).performClick();
		Host.run(200);
		assertTrue(Host.current() instanceof FirmwareUpdateActivity);
	}

	@Test
	public void firmwareUpdate() {
		Activity update = openUpdate();
		// progress rises packet by packet to 100
		int last = 0, steps = 0;
		// The loop stops at 100 % or after 100 steps. A reading must never fall below the previous
		// one.
		for (int i = 0; i < 100 && last < 100; i++) {
			Host.run(100);
			int p = Integer.parseInt(text(update, R.id.firmware_update_progress_percent));
			assertTrue(p >= last);
			steps += p > last ? 1 : 0;
			last = p;
		}
		assertEquals(100, last);
		// At least three separate rises are required, so progress cannot jump straight to 100.
		assertTrue(steps > 2);
		assertEquals(update.getString(R.string.firmware_update_hint5), text(update, R.id.firmware_update_status));
		assertArrayEquals(VendorServer.firmware, meter.firmwareData());
		// Sub-byte 2 in the meter's last firmware frame means the checksum check was the last step
		// sent.
		assertEquals(2, lastFirmwareFrame()[4]);
	}

	@Test
	public void firmwareUpdateRefused() {
		// the download does not match the server's checksum: nothing sent
		VendorServer.checksumOverride = VendorServer.checksum() + 1;
		Activity update = openUpdate();
		Host.run(3000);
		assertEquals(update.getString(R.string.firmware_update_hint2), toast());
		assertEquals(0, meter.firmwareData().length);
		// The app's last firmware frame carries sub 1, and no checksum frame (sub 2) followed it.
		assertEquals(1, lastFirmwareFrame()[4]);

		// a byte reaches the meter garbled: it answers 3, the failure toast
		Host.reset();
		VendorServer.checksumOverride = null;
		meterInRange();
		update = openUpdate();
		// Waits up to 50 steps for the app's first firmware frame to reach the meter.
		for (int i = 0; i < 50 && lastFirmwareFrame() == null; i++) {
			Host.run(100);
		}
		// Holding the meter's lock keeps the app's writes out while the check runs and 0x55 is
		// appended. The meter's sum then differs by 85 at the checksum frame, and it answers 3.
		synchronized (meter) {
			assertTrue(lastFirmwareFrame()[4] < 2);
			meter.firmware.write(0x55);
		}
		Host.run(2000);
		assertEquals(2, lastFirmwareFrame()[4]);
		assertTrue(!"100".equals(text(update, R.id.firmware_update_progress_percent)));
		assertEquals(update.getString(R.string.firmware_update_hint3), toast());

		// the update screen left at once: the meter's later answers start nothing
		Host.reset();
		meterInRange();
		update = openUpdate();
		// Cancelling right away leaves the meter with no firmware data even after 3 s of its
		// answers.
		update.findViewById(R.id.firmware_update_cancel).performClick();
		Host.run(3000);
		assertTrue(Host.current() instanceof MainActivity);
		assertEquals(0, meter.firmwareData().length);
	}

	@Test
	public void about() {
		Activity main = startApp();
		main.findViewById(R.id.title_right).performClick();
		Host.run(200);
		Host.current().findViewById(R.id.activity_settings_about_rl).performClick();
		Host.run(1000);
		Activity about = Host.current();
		assertTrue(about instanceof AboutActivity);
		assertEquals("1.0", text(about, R.id.about_version_current_msg));
		assertEquals(about.getString(R.string.app_current), text(about, R.id.about_version_new_msg));
		// The exact query the app sent for its own version check.
		assertEquals("cmd=602&json={\"package\":\"com.welnotro.meter\"}", VendorServer.lastAppQuery);
	}

	private void meterInRange() {
		meter = StandInMeter.placeInRange("A4:C1:38:00:00:01");
		// With the default major 1, minor 0 reads as version 1.0.
		meter.minor = 0; // the meter runs 1.0
	}

	private Activity startApp() {
		Host.up();
		Host.start(CoverActivity.class);
		// 12 s of looper time for the cover screen to hand over to the main screen.
		Host.run(12000);
		assertTrue(Host.current() instanceof MainActivity);
		return Host.current();
	}

	// the main screen with the server offering 1.1; the row's update mark opens the update
	private Activity openUpdate() {
		VendorServer.firmwareVersion = "1.1";
		Activity main = startApp();
		awaitMark(main, 0);
		row(main).findViewById(R.id.main_item_update).performClick();
		Host.run(100);
		assertTrue(Host.current() instanceof FirmwareUpdateActivity);
		return Host.current();
	}

	// edit mode, then the row opens the device settings
	private static Activity settings(Activity main) {
		main.findViewById(R.id.title_left).performClick();
		row(main).findViewById(R.id.main_item_rl).performClick();
		Host.run(1000);
		assertTrue(Host.current() instanceof DeviceSettingsActivity);
		return Host.current();
	}

	private static View row(Activity main) {
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		// Passing a null convertView makes the adapter build a new row from its current data on
		// every call.
		return list.getAdapter().getView(0, null, list);
	}

	// runs till the row shows the update mark
	private static void awaitMark(Activity main, int i) {
		for (int t = 0; t < 300 && mark(main, i) != View.VISIBLE; t++) {
			Host.run(100);
		}
		assertEquals(View.VISIBLE, mark(main, i));
	}

	// the update mark of a row
	private static int mark(Activity main, int i) {
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		return list.getAdapter().getView(i, null, list).findViewById(R.id.main_item_update).getVisibility();
	}

	private static int upgradeDialogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only CustomDialog instances count. Other shown dialogs, such as those read by
			// toast(), are skipped.
			n += d instanceof CustomDialog ? 1 : 0;
		}
		return n;
	}

	// the last 0xFF frame the meter got
	private byte[] lastFirmwareFrame() {
		byte[] last = null;
		synchronized (meter) {
			for (byte[] f : meter.frames) {
				// All frames are scanned and the last one whose command byte is 0xFF is kept. The
				// result is null if the app sent none.
				last = f[2] == (byte) 0xFF ? f : last;
			}
		}
		return last;
	}

	private static String toast() {
		// The toast is read from the most recently shown dialog, so it must be the last one shown.
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.customtoast_message));
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
