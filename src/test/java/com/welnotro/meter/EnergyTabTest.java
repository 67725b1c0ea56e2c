/*
 * Checks the figures the Energy tab of MyFragmentActivity shows for one StandInMeter with its
 * default history. open reaches the tab from the main list, then tap, pick and settle switch
 * period, mode and date range and wait for the meter's answer. Expected strings are worked out
 * from the class comment's defaults and formatted with three decimals, as the tab shows them.
 * Every lookup runs under energy, the tab's root view, so ids resolve inside that tab. The tariff
 * and export tests pass through TariffActivity and the share chooser, handing results back by
 * hand.
 */
package com.welnotro.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnotro.meter.activity.CoverActivity;
import com.welnotro.meter.activity.MyFragmentActivity;
import com.welnotro.meter.activity.TariffActivity;
import com.welnotro.meter.stub.Host;
import com.welnotro.meter.stub.StandInMeter;
import com.welnotro.meter.view.ProgressDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Energy tab, from the stand-in meter's history (defaults: hour i 20+5i Wh,
 * day i 500+10i Wh with 20 % valley, month i 15000+1000i Wh with 25 % valley; prices 0.30 and
 * 0.15, valley 22-6 off).
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyTabTest {
	/**
	 * Created fresh in setUp, so each test can change its history or prices before open.
	 */
	private StandInMeter meter;
	private Activity tabs;
	/**
	 * The tab's root view, set by open.
	 */
	private View energy;

	@Before
	public void setUp() {
		StandInMeter.clearRange();
		Host.reset();
		meter = StandInMeter.placeInRange("A4:C1:38:00:00:01");
	}

	@After
	public void tearDown() {
		Host.reset();
		StandInMeter.clearRange();
	}

	@Test
	public void energyAndCost() {
		open();
		// Hours 0..23 at 20+5i Wh: 480 + 5×276 = 1860 Wh, shown as 1.860.
		assertEquals(kwh(1.860), shown());
		// the chart takes the day's width in its scroll view
		assertEquals(3600, energy.findViewById(R.id.energy_chartview).getMeasuredWidth());
		tap(R.id.cost_rb);
		// Cost at 0.30 with the valley off: 1.860 × 0.30 = 0.558.
		assertEquals(kwh(0.558), shown());
		assertEquals("EUR", text(R.id.energy_sign_tv));
		tap(R.id.energy_week_rb);
		// The week is days 23..29: 3500 + 10×182 = 5320 Wh, and × 0.30 = 1.596.
		assertEquals(kwh(1.596), shown());
		tap(R.id.energy_month_rb);
		// All 30 days: 15000 + 10×435 = 19350 Wh, and × 0.30 = 5.805.
		assertEquals(kwh(5.805), shown());
		tap(R.id.energy_year_rb);
		// Twelve months: 180000 + 1000×66 = 246000 Wh, and × 0.30 = 73.800; switching back to
		// energy then shows 246.000.
		assertEquals(kwh(73.800), shown());
		tap(R.id.energy_rb);
		assertEquals(kwh(246.000), shown());

		// refresh asks the meter again
		meter.yearWh[11] += 10000;
		tap(R.id.refresh);
		// The newest month grows by 10000 Wh, so 256.000 appears only if refresh reads the meter
		// again.
		assertEquals(kwh(256.000), shown());
	}

	@Test
	public void valleyPeriodOn() {
		meter.valleyOn = true;
		open();
		tap(R.id.cost_rb);
		// the valley 22-6: hours 22 to 5 at 0.15, the others (6 to 21) at 0.30
		Calendar c = Calendar.getInstance();
		// Starting 23 hours back makes index 23 the current hour, so h is the hour of day of index
		// i.
		c.add(Calendar.HOUR_OF_DAY, -23);
		double cost = 0;
		for (int i = 0; i < 24; i++, c.add(Calendar.HOUR_OF_DAY, 1)) {
			int h = c.get(Calendar.HOUR_OF_DAY);
			cost += meter.dayWh[i] * (h >= 6 && h < 22 ? 0.30 : 0.15) / 1000;
		}
		// the app sums in float: at a half cent-tenth the two may round apart
		assertEquals(cost, Double.parseDouble(shown()), 0.001);
		// 20 % of each day at 0.15
		tap(R.id.energy_week_rb);
		// 0.8 × 0.30 + 0.2 × 0.15 = 0.27 per kWh over the week's 5.320 kWh.
		assertEquals(kwh(5.320 * 0.27), shown());
	}

	@Test
	public void dateRange() {
		open();
		tap(R.id.energy_week_rb);
		// Indexes 4..6 of the seven labels are days 27..29: 1500 + 10×84 = 2340 Wh.
		String[] days = pick(4, 6);
		assertEquals(days[4] + "  " + tabs.getString(R.string.to) + "  " + days[6], text(R.id.energy_date));
		assertEquals(kwh(2.340), shown());
		// valley off: the range costs the ordinary price
		tap(R.id.cost_rb);
		// 2.340 × 0.30 = 0.702; widening to 0..6 gives the whole week again, 1.596.
		assertEquals(kwh(0.702), shown());
		pick(0, 6);
		assertEquals(kwh(1.596), shown());
	}

	@Test
	public void tariffChangeRecomputes() {
		open();
		tap(R.id.btn_choose_tariff);
		Activity tariff = Host.current();
		assertTrue(tariff instanceof TariffActivity);
		tariff.findViewById(R.id.rl_set_tariff).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((NumberPicker) pw.getContentView().findViewById(R.id.left_np)).setValue(0);
		((NumberPicker) pw.getContentView().findViewById(R.id.right_np)).setValue(45);
		// Left picker 0 and right 45 set the ordinary price to 0.45, which the meter stores as 45
		// cents once saved.
		pw.getContentView().findViewById(R.id.btn_ok).performClick();
		tariff.findViewById(R.id.btn_save).performClick();
		for (int i = 0; i < 50 && !tariff.isFinishing(); i++) {
			Host.run(100); // till the meter's answer closes the tariff screen
		}
		assertTrue(tariff.isFinishing());
		assertEquals(45, meter.ordinaryCents);
		// The tariff result is handed to the tabs by hand; settle lets the tab recompute before
		// cost is read.
		shadowOf(tabs).receiveResult(tariff.getIntent(), shadowOf(tariff).getResultCode(), null);
		settle(1500);
		tap(R.id.cost_rb);
		assertEquals(kwh(1.860 * 0.45), shown());
	}

	@Test
	public void exportCsvAndShare() throws Exception {
		open();
		tap(R.id.energy_week_rb);
		tap(R.id.cost_rb);
		energy.findViewById(R.id.fragment_title_right).performClick();
		Intent chooser = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Read as GBK; row 3 holds the week's total cost, 1.596, and row 5 the currency.
		List<String> rows = Files.readAllLines(file.toPath(), Charset.forName("GBK"));
		assertTrue(Math.abs(Double.parseDouble(rows.get(3).split(",")[1]) - 1.596) < 1e-5);
		assertEquals("EUR", rows.get(5).split(",")[1]);
		// seven days, oldest first: date, weekday, cost
		assertEquals(10 + 7, rows.size());
		// Row 16, the last, is today, day 29: 790 Wh × 0.30 = 0.237; its weekday label is looked
		// up at DAY_OF_WEEK - 1, Sunday first.
		String[] today = rows.get(16).split(",");
		int[] names = { R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat };
		assertEquals(tabs.getString(names[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]), today[1]);
		assertTrue(Math.abs(Double.parseDouble(today[2]) - 0.237) < 1e-5);
	}

	// from the app's start to the meter's Energy tab, day and energy fetched
	private void open() {
		// 12 s of looper time lets the cover screen reach the main list.
		Host.up();
		Host.start(CoverActivity.class);
		Host.run(12000);
		ListView list = (ListView) Host.current().findViewById(R.id.main_listview);
		list.getAdapter().getView(0, null, list).findViewById(R.id.main_item_rl).performClick();
		Host.run(1000);
		tabs = Host.current();
		assertTrue(tabs instanceof MyFragmentActivity);
		tabs.findViewById(R.id.activity_fragment_energy).performClick();
		settle(1500);
		energy = tabs.findViewById(R.id.energy_num_tv);
		// Climbs from the number to the child of activity_fragment_content, so energy is the whole
		// tab and later lookups stay inside it.
		while (((View) energy.getParent()).getId() != R.id.activity_fragment_content) {
			energy = (View) energy.getParent();
		}
	}

	// the date popup: picks indexes from..to, gives the labels
	private String[] pick(int from, int to) {
		tap(R.id.energy_date);
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		NumberPicker left = (NumberPicker) pop.findViewById(R.id.left_np);
		left.setValue(from);
		((NumberPicker) pop.findViewById(R.id.right_np)).setValue(to);
		pop.findViewById(R.id.btn_ok).performClick();
		// The left picker's labels, which the caller compares with the date text.
		return left.getDisplayedValues();
	}

	private void tap(int id) {
		energy.findViewById(id).performClick();
		settle(1500);
	}

	// runs the looper until the app's wait dialog is gone (the meter answered)
	private static void settle(long ms) {
		Host.run(ms);
		// At most 50 more steps of 100 ms while the wait dialog shows, so 5 s past ms.
		for (int i = 0; i < 50 && ProgressDialog.isshow(); i++) {
			Host.run(100);
		}
	}

	private String shown() {
		return text(R.id.energy_num_tv);
	}

	private String text(int id) {
		return ((TextView) energy.findViewById(id)).getText().toString();
	}

	private static String kwh(double v) {
		// Three decimals in the default locale, the form shown() is compared in.
		return String.format("%.3f", v);
	}
}
