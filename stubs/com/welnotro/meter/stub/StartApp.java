/*
 * Resets host and meter state, puts one meter in range, starts CoverActivity, runs 12000 ms, then
 * prints the current screen's name, title, count and list rows.
 */
package com.welnotro.meter.stub;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.activity.CoverActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with one stand-in meter in range and prints the main screen.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host.reset();
		StandInMeter.clearRange();
		StandInMeter.placeInRange("A4:C1:38:00:00:01");
		Host.up();
		Host.start(CoverActivity.class);
		// splash 4 s, search 5 s, then the BLE thread connects
		Host.run(4000 + 5000 + 3000);

		Activity main = Host.current();
		TextView count = (TextView) main.findViewById(R.id.main_count);
		StringBuilder sb = new StringBuilder();
		sb.append("Screen: ").append(main.getClass().getSimpleName()).append('\n');
		sb.append("Title: ").append(((TextView) main.findViewById(R.id.title_name)).getText()).append('\n');
		sb.append("Count: ").append(count.getText()).append('\n');
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			sb.append("Row ").append(i + 1).append(": ")
					.append(((TextView) row.findViewById(R.id.main_item_name)).getText()).append('\n');
		}
		System.out.print(sb);
	}

	@After
	public void tearDown() {
		Host.reset();
		StandInMeter.clearRange();
	}
}
