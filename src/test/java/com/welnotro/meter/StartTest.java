package com.welnotro.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.meter.actions.Config;
import com.welnotro.meter.activity.CoverActivity;
import com.welnotro.meter.activity.MainActivity;
import com.welnotro.meter.activity.SearchingActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.view.CustomToastRe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (splash, search, main screen) and searching again, with stand-in meters.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String FIRST = "A4:C1:38:00:00:01";
	private static final String SECOND = "A4:C1:38:00:00:02";

	@Before
	public void setUp() {
		// Clearing both before and after keeps meters and screens from carrying over between
		// tests.
		StandInMeter.clearRange();
		Host.reset();
	}

	@After
	public void tearDown() {
		Host.reset();
		StandInMeter.clearRange();
	}

	@Test
	public void start() {
		StandInMeter.placeInRange(FIRST);
		Host.up();
		Host.start(CoverActivity.class);

		// splash, then the first search: no way back, one marker for the meter found
		Host.run(4000);
		Activity search = Host.current();
		assertTrue(search instanceof SearchingActivity);
		// On the first search the back button is hidden; a search started from find devices shows
		// it.
		assertEquals(View.INVISIBLE, search.findViewById(R.id.title_left).getVisibility());
		Host.run(1000);
		// One marker for the one meter in range, after one more second of searching.
		assertEquals(1, markers(search));

		// main screen lists it and connects
		Host.run(4000);
		Activity main = Host.current();
		assertTrue(main instanceof MainActivity);
		Host.run(3000);
		assertEquals(1, rows(main).length);
		assertEquals(Config.BLUETOOTHNAME, rows(main)[0]);
		// The count reads (1/1) here and (0/1) after a restart with the meter out of range. Its
		// second number follows the listed meters, and its first drops when the meter is gone.
		assertEquals("(1/1)", text(main, R.id.main_count));

		// the app starts again with the meter out of range: it is listed from the saved list
		Host.reset();
		StandInMeter.clearRange();
		// No meter is in range at this start, so the search draws no marker.
		Host.up();
		Host.start(CoverActivity.class);
		Host.run(5000);
		assertTrue(Host.current() instanceof SearchingActivity);
		assertEquals(0, markers(Host.current()));
		Host.run(5000);
		main = Host.current();
		assertTrue(main instanceof MainActivity);
		assertEquals(1, rows(main).length);
		assertEquals(Config.BLUETOOTHNAME, rows(main)[0]);
		assertEquals("(0/1)", text(main, R.id.main_count));
	}

	@Test
	public void noBluetoothLe() {
		Host.up();
		// The LE feature is switched off after Host.up but before the cover starts, so the cover
		// finishes as soon as it launches.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		Activity cover = Host.start(CoverActivity.class);
		assertTrue(cover.isFinishing());
		// the app ends there: no search screen after the splash's time
		Host.run(6000);
		// null: no screen is left on top.
		assertNull(Host.current());
	}

	@Test
	public void searchAgain() {
		StandInMeter.placeInRange(FIRST);
		Host.up();
		Host.start(CoverActivity.class);
		Host.run(12000);
		Activity main = Host.current();
		assertTrue(main instanceof MainActivity);

		// a second meter comes in range; find devices searches again, with a way back
		StandInMeter.placeInRange(SECOND);
		// The second meter is placed after the main screen is up, so only this find devices search
		// can find it.
		main.findViewById(R.id.main_find_devices).performClick();
		Host.run(1000);
		Activity search = Host.current();
		assertTrue(search instanceof SearchingActivity);
		assertEquals(View.VISIBLE, search.findViewById(R.id.title_left).getVisibility());
		assertEquals(1, markers(search));

		Host.run(4000);
		main = Host.current();
		assertTrue(main instanceof MainActivity);
		Host.run(3000);
		assertEquals(2, rows(main).length);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_count).getVisibility());
		// Both meters are listed and both are counted, shown as (2/2).
		assertEquals("(2/2)", text(main, R.id.main_count));
	}

	@Test
	public void searchRefusedWithTenMeters() {
		for (int i = 0; i < 10; i++) {
			// %02X writes i as two hex digits, 00 to 09, giving ten distinct addresses.
			StandInMeter.placeInRange(String.format("A4:C1:38:00:01:%02X", i));
		}
		Host.up();
		Host.start(CoverActivity.class);
		Host.run(12000);
		Activity main = Host.current();
		assertTrue(main instanceof MainActivity);
		assertEquals(10, rows(main).length);

		// With ten meters listed, find devices is refused: the main screen stays, and a
		// CustomToastRe dialog shows main_hint2.
		main.findViewById(R.id.main_find_devices).performClick();
		Host.run(200);
		assertTrue(Host.current() == main);
		assertFalse(main.isFinishing());
		Dialog toast = ShadowDialog.getLatestDialog();
		assertTrue(toast instanceof CustomToastRe);
		assertTrue(toast.isShowing());
		assertEquals(main.getString(R.string.main_hint2), text(toast.findViewById(R.id.customtoast_message)));
	}

	// the markers the search screen drew for meters found
	private static int markers(Activity search) {
		ViewGroup area = (ViewGroup) search.findViewById(R.id.searchingRl);
		int n = 0;
		for (int i = 0; i < area.getChildCount(); i++) {
			// Every child of the search area except the pointer view counts as a marker.
			if (area.getChildAt(i).getId() != R.id.scearching_pointer) {
				n++;
			}
		}
		return n;
	}

	// the names the main list shows
	private static String[] rows(Activity main) {
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		ListAdapter adapter = list.getAdapter();
		String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++) {
			// A null convertView makes the adapter build each row fresh, so rows below the screen
			// are read too.
			View row = adapter.getView(i, null, list);
			names[i] = text(row.findViewById(R.id.main_item_name));
		}
		return names;
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
