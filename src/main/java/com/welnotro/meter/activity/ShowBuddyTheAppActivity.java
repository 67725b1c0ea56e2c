/*
 * Shows a static screen whose title bar has a back arrow, which finishes the activity, and a
 * hidden right icon. initEvents relies on titleLeftIv, which initViews finds, so it must run after
 * initViews.
 */
package com.welnotro.meter.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.base.BaseActivity;

public class ShowBuddyTheAppActivity extends BaseActivity {
	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_show_buddy_the_app);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.show_buddy_the_app);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		// INVISIBLE rather than GONE keeps the right icon's space, so the title layout stays the
		// same as on other screens.
		titleRightIv.setVisibility(View.INVISIBLE);
	}

}
