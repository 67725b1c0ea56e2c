package com.welnotro.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnotro.meter.activity.CoverActivity;
import com.welnotro.meter.activity.EditRulesActivity;
import com.welnotro.meter.activity.MyFragmentActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.view.CustomToastRe;
import com.welnotro.meter.view.ProgressDialog;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Schedule tab lists the meter's rules (pages of 4), adds, changes,
 * enables, disables and deletes them on the meter.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTabTest {
	private StandInMeter meter;
	private Activity tabs;
	private ListView list;

	@Before
	public void setUp() {
		StandInMeter.clearRange();
		Host.reset();
		// Every add in setUp appends to this meter's rule list, and the tests expect the rows in
		// that same id order, 0 to 5.
		meter = StandInMeter.placeInRange("A4:C1:38:00:00:01");
		// id, enabled, action, weekdays, date (year-2000, month, day-1), hour, minute
		add(0, true, 1, 0x3E, 0, 0, 0, 7, 30);
		// Sun-Wed, in March: the page's second 20-byte piece starts 0F 1F 03, like a whole reply
		add(1, true, 0, 0x0F, 31, 3, 0, 22, 0);
		add(2, false, 1, 0x41, 0, 0, 0, 9, 15);
		// Weekday mask 0 with a date: stored day 19 is shown as the 20th, so the row reads the
		// date 2031-05-20 ahead of its time, as listAddEdit checks.
		add(3, true, 0, 0, 31, 5, 19, 18, 45);
		add(4, true, 1, 0x7F, 0, 0, 0, 12, 0);
		add(5, false, 0, 0x14, 0, 0, 0, 23, 59);
	}

	@After
	public void tearDown() {
		Host.reset();
		StandInMeter.clearRange();
	}

	@Test
	public void listAddEdit() {
		open();
		assertEquals(6, list.getCount());
		assertEquals("07:30", time(0));
		assertEquals(tabs.getString(R.string.RuleOn), text(row(0).findViewById(R.id.schedulle_item_status)));
		assertEquals(date(2031, 5, 20) + "  18:45", time(3));

		// add: switch off, Mon and Wed, 06:05, on the default date (tomorrow)
		((View) list.getParent()).findViewById(R.id.fragment_title_right).performClick();
		waitFor(500);
		Activity edit = Host.current();
		assertTrue(edit instanceof EditRulesActivity);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The add screen's date field starts at tomorrow in yyyy-MM-dd form, which %tF produces
		// from the Calendar.
		assertEquals(String.format("%tF", tomorrow), text(edit.findViewById(R.id.edit_rules_date)));
		edit.findViewById(R.id.edit_rules_turn_on_cb).performClick();
		edit.findViewById(R.id.edit_rules_repeat_mon).performClick();
		edit.findViewById(R.id.edit_rules_repeat_wed).performClick();
		edit.findViewById(R.id.edit_rules_time).performClick();
		pick(6, 5);
		edit.findViewById(R.id.edit_rules_done_ly).performClick();
		waitFor(2000);
		assertSame(tabs, Host.current());
		// The new rule takes the next id, 6. Its date is stored with day minus one, so a tomorrow
		// of the 15th is saved as 14. The mask 0x0A is the Monday and Wednesday bits, 1 << 1 plus
		// 1 << 3.
		StandInMeter.Rule added = rule(6);
		assertTrue(added.enabled);
		assertEquals(0, added.action);
		assertEquals(0x0A, added.weekdays);
		assertArrayEquals(new int[] { tomorrow.get(Calendar.YEAR) - 2000, tomorrow.get(Calendar.MONTH) + 1,
				tomorrow.get(Calendar.DAY_OF_MONTH) - 1 }, added.date);
		assertEquals(6 * 60 + 5, added.hour * 60 + added.minute);
		assertEquals(7, list.getCount());
		// time builds a fresh row from the adapter, so position 6 can be read even when it is
		// below the visible rows.
		assertEquals("06:05", time(6));

		// change: tap the dated rule, pick 29.02.2032
		list.performItemClick(row(3), 3, 3);
		waitFor(500);
		edit = Host.current();
		assertTrue(edit instanceof EditRulesActivity);
		edit.findViewById(R.id.edit_rules_date).performClick();
		// Year picker 32 stands for 2032, a leap year, so 29 February is a valid day, and it is
		// stored as 28 by the day-minus-one rule.
		pick(32, 2, 29);
		edit.findViewById(R.id.edit_rules_done_ly).performClick();
		waitFor(2000);
		assertSame(tabs, Host.current());
		assertArrayEquals(new int[] { 32, 2, 28 }, rule(3).date);
		assertEquals(18 * 60 + 45, rule(3).hour * 60 + rule(3).minute);
		// Still seven rules: the edit changed rule 3's fields without adding a rule.
		assertEquals(7, meter.rules.size());
		assertEquals(date(2032, 2, 29) + "  18:45", time(3));
	}

	@Test
	public void enableAndDisable() {
		open();
		assertFalse(toggle(2).isChecked());
		toggle(2).performClick();
		waitFor(1000);
		assertTrue(rule(2).enabled);
		assertTrue(toggle(2).isChecked());

		assertTrue(toggle(0).isChecked());
		toggle(0).performClick();
		waitFor(1000);
		assertFalse(rule(0).enabled);
		assertFalse(toggle(0).isChecked());
		// Disabling changes only the enabled flag; the time and the Monday-to-Friday mask 0x3E
		// stay as setUp gave them.
		assertEquals(7 * 60 + 30, rule(0).hour * 60 + rule(0).minute);
		assertEquals(0x3E, rule(0).weekdays);
	}

	@Test
	public void deleteBySwipeAndLongPress() {
		open();
		// swipe row 1 left: its menu opens; item 0 deletes rule 1
		View row = row(1);
		// Vertical middle of the row in list coordinates, so the touches sent to the list land on
		// this row.
		float y = row.getTop() + row.getHeight() / 2f;
		// A leftward drag from x 200 to x 20, 180 pixels, ended by an up, opens the row's menu.
		touch(MotionEvent.ACTION_DOWN, 200, y);
		touch(MotionEvent.ACTION_MOVE, 150, y);
		touch(MotionEvent.ACTION_MOVE, 20, y);
		touch(MotionEvent.ACTION_UP, 20, y);
		// The row's second child is its menu; a scroll equal to the menu's width means the menu is
		// fully revealed.
		View menu = ((ViewGroup) row).getChildAt(1);
		assertEquals(menu.getWidth(), row.getScrollX());
		((ViewGroup) menu).getChildAt(0).performClick();
		waitFor(1000);
		assertNull(rule(1));
		assertEquals(5, list.getCount());
		// With rule 1 gone, every later row moves up one, so position 1 now shows rule 2 at 09:15.
		assertEquals("09:15", time(1));

		// long press row 3 (rule 4): the action sheet's delete
		y = row(3).getTop() + row(3).getHeight() / 2f;
		// Rows are now rules 0, 2, 3, 4 and 5, so position 3 is rule 4. Holding down for a second
		// before the up makes the touch a long press.
		touch(MotionEvent.ACTION_DOWN, 20, y);
		waitFor(1000);
		touch(MotionEvent.ACTION_UP, 20, y);
		ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
		// The action sheet is searched by its delete label, not by index, so the order of its
		// items does not matter.
		for (int i = 0; i < sheet.getChildCount(); i++) {
			View item = sheet.getChildAt(i);
			if (item instanceof TextView && ((TextView) item).getText().toString().equals(tabs.getString(R.string.delete))) {
				item.performClick();
			}
		}
		waitFor(1000);
		assertSame(tabs, Host.current());
		assertNull(rule(4));
		assertEquals(4, meter.rules.size());
		assertEquals(4, list.getCount());
		// Position 3 now holds rule 5, the last one, at 23:59.
		assertEquals("23:59", time(3));
	}

	@Test
	public void addRefusedAtTwelveRules() {
		// Rules 6 to 11, at hours 6 to 11, bring the meter to twelve rules. At that count the add
		// button shows only the hint toast and opens no edit screen.
		for (int i = 6; i < 12; i++) {
			add(i, true, 1, 0x01, 0, 0, 0, i, 0);
		}
		open();
		assertEquals(12, list.getCount());
		((View) list.getParent()).findViewById(R.id.fragment_title_right).performClick();
		waitFor(500);
		assertSame(tabs, Host.current());
		Dialog toast = ShadowDialog.getLatestDialog();
		assertTrue(toast instanceof CustomToastRe);
		assertEquals(tabs.getString(R.string.schedulle_hint1), text(toast.findViewById(R.id.customtoast_message)));
	}

	// app start, the meter's row on the main screen, then the Schedule tab
	private void open() {
		Host.up();
		Host.start(CoverActivity.class);
		// Twelve seconds of Host time carry the app past the splash and the first search to the
		// main list, whose first row is this meter.
		Host.run(12000);
		ListView meters = (ListView) Host.current().findViewById(R.id.main_listview);
		meters.getChildAt(0).findViewById(R.id.main_item_rl).performClick();
		waitFor(500);
		tabs = Host.current();
		assertTrue(tabs instanceof MyFragmentActivity);
		tabs.findViewById(R.id.activity_fragment_schedulle).performClick();
		waitFor(2000);
		list = (ListView) tabs.findViewById(R.id.schedulle_listview);
	}

	// the user waits: the app's threads get real time, and the loading spinner goes
	private static void waitFor(long ms) {
		// Each step adds 100 to t while sleeping 50 real milliseconds and running 100 ms of Host
		// time. Once t passes ms, the loop goes on only while the spinner shows, up to a t of
		// 10000. For example, waitFor(500) with no spinner runs five steps, and a spinner that
		// never closes stops the loop at 100 steps.
		for (long t = 0; t < ms || ProgressDialog.isshow() && t < 10000; t += 100) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt becomes an unchecked exception, which fails the test instead of
				// cutting the wait short.
				throw new IllegalStateException(e);
			}
			Host.run(100);
		}
	}

	private void add(int id, boolean enabled, int action, int weekdays, int y, int m, int d, int hour, int minute) {
		StandInMeter.Rule r = new StandInMeter.Rule();
		r.id = id;
		r.enabled = enabled;
		r.action = action;
		r.weekdays = weekdays;
		r.date = new int[] { y, m, d };
		r.hour = hour;
		r.minute = minute;
		meter.rules.add(r);
	}

	/**
	 * Looks a rule up by id, not by position, and returns null once it is deleted, which the
	 * delete checks rely on.
	 */
	private StandInMeter.Rule rule(int id) {
		for (StandInMeter.Rule r : meter.rules) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	// the latest dialog's number pickers set, then its confirm button
	private static void pick(int... values) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Values go to the pickers in order, so pick(6, 5) sets only the first two pickers and
		// pick(32, 2, 29) sets all three.
		int[] ids = { R.id.num_one, R.id.num_two, R.id.num_three };
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) dialog.findViewById(ids[i])).setValue(values[i]);
		}
		dialog.findViewById(R.id.confirm_btn).performClick();
		waitFor(200);
	}

	private View row(int position) {
		// ListView children are indexed from the first visible position, so the position is
		// shifted by it; a position off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private ToggleButton toggle(int position) {
		return (ToggleButton) row(position).findViewById(R.id.schedulle_item_enable_switch);
	}

	private String time(int position) {
		return text(list.getAdapter().getView(position, null, list).findViewById(R.id.schedulle_item_time));
	}

	private String date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear zeroes the time fields, and month - 1 converts to Calendar's zero-based months. So
		// date(2031, 5, 20) is 20 May 2031 in the device's short date format.
		c.clear();
		c.set(year, month - 1, day);
		return DateFormat.getDateFormat(tabs).format(c.getTime());
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
