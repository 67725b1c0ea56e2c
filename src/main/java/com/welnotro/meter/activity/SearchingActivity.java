/*
 * Runs a timed search screen that shows meters as they appear in Config.newmeters, then moves to
 * MainActivity. inits starts two timers on one Handler. A repeating runnable first runs after 200
 * ms and then every 500 ms, adding at most one icon per tick. A single GO_MAINACTIVITY message
 * fires after 5 s, opens MainActivity and asks Config for a BLE sync. Leaving early through the
 * title back arrow or the Back key cancels both timers, so the timed jump cannot open MainActivity
 * a second time.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.utils.StaticUtil;

@SuppressLint("HandlerLeak")
public class SearchingActivity extends BaseActivity {
	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;
	private RelativeLayout titleParentRl;
	private ImageView searchingPointerIv;
	private RelativeLayout searchingRl;
	private ViewGroup.LayoutParams layayoutParams;

	private static final String TAG = "SearchingActivity";
	private static final int START_SEARCH_DELAY_MILLIS = 200;
	private static final int GO_MAINACTIVITY_DELAY_MILLIS = 5000;
	private static final int GO_MAINACTIVITY = 1;
	private Bitmap bitmap;
	/**
	 * Number of meter icons already drawn. It is compared with Config.newmeters.size(), so each
	 * new meter gets exactly one icon.
	 */
	private int searchnum;
	/**
	 * Read from the intent extra "IsFirstSearching", which defaults to true when the extra is
	 * absent. It decides whether Back leaves the app flow or returns to MainActivity.
	 */
	private Boolean isFirstSearching;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			startActivity(com.welnotro.meter.activity.MainActivity.class);
			defaultFinish();
			// Without these removals, the pending GO_MAINACTIVITY message would still start
			// MainActivity again after the 5 s delay.
			handler.removeCallbacks(runnable);
			handler.removeMessages(GO_MAINACTIVITY);
			break;

		default:
			break;
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_searching);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		titleParentRl = (RelativeLayout) findViewById(R.id.title_parent);
		searchingRl = (RelativeLayout) findViewById(R.id.searchingRl);
		searchingPointerIv = (ImageView) findViewById(R.id.scearching_pointer);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);

	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.searching);
		titleRightIv.setVisibility(View.INVISIBLE);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		initLanguage();
		isFirstSearching = getIntent().getBooleanExtra("IsFirstSearching", true);
		// In first-search mode the back arrow is hidden, so the hardware Back key in onKeyDown is
		// the only early exit.
		if (isFirstSearching) {
			titleLeftIv.setVisibility(View.INVISIBLE);
			Config.isFirstSearch = true;
			searchnum = 0;
		} else {
			Config.isFirstSearch = false;
		}
		imgRotote();
		// The runnable starts after 200 ms, and GO_MAINACTIVITY ends the search at 5000 ms. That
		// gives roughly ten 500 ms ticks to draw icons.
		handler.postDelayed(runnable, START_SEARCH_DELAY_MILLIS);
		handler.sendEmptyMessageDelayed(GO_MAINACTIVITY,
				GO_MAINACTIVITY_DELAY_MILLIS);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token clears every pending runnable and message on this handler, so nothing runs
		// after the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_MAINACTIVITY:
				startActivity(com.welnotro.meter.activity.MainActivity.class);
				defaultFinish();
				StaticUtil.enterAnimation(SearchingActivity.this);
				// Stops the icon ticks once the screen has been left. The message itself is
				// one-shot and is not re-sent.
				handler.removeCallbacks(runnable);
				Config.sendMsg(null, Config.BLE_SYNC, null);
				break;
			}
		}
	};
	Runnable runnable = new Runnable() {
		public void run() {
			updateSearch();
			// Reposts itself, so the tick repeats every 500 ms until it is removed with
			// removeCallbacks.
			handler.postDelayed(this, 500);
		}

	};

	/**
	 * Decodes ic_search and copies it at scale 1 into the pointer view. It then attaches the
	 * R.anim.searching animation set to that view with a linear interpolator.
	 */
	private void imgRotote() {
		bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_search);
		layayoutParams = searchingRl.getLayoutParams();
		Matrix matrix = new Matrix();
		matrix.setScale(1f, 1f);
		Bitmap rematrixBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		searchingPointerIv.setImageBitmap(rematrixBitmap);
		AnimationSet animationSet = (AnimationSet) AnimationUtils
				.loadAnimation(this, R.anim.searching);
		searchingPointerIv.setAnimation(animationSet);
		animationSet.setInterpolator(new LinearInterpolator());
	}

	private void updateSearch() {
		// Adds only one icon per tick. If three meters arrive at once, the icons appear over the
		// next three ticks as searchnum catches up.
		if (Config.newmeters.size() > searchnum) {
			ImageView imgplug = new ImageView(this);
			imgplug.setImageResource(R.drawable.ic_scanplug);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// Offsets are 800 px plus a random share of a quarter of the screen. With widthPixels
			// 1080, leftMargin falls between 800 and 1069.
			params.leftMargin = (int) (800 + Math.random() * Config.widthPixels
					/ 4);
			params.topMargin = (int) (800 + Math.random() * Config.heightPixels
					/ 4);
			searchingRl.addView(imgplug, params);
			searchnum++;
		}
		Log.i(TAG, "Config.newmeters.size()=" + Config.newmeters.size());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFinish = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On a first search, Back turns Bluetooth off only if the app had switched it on. It
			// then drops the service and the meter list and finishes without opening MainActivity.
			if (isFirstSearching) {
				if (Config.isAppOpenBle) {
					Config.bluetoothAdapter.disable();
				}
				Config.isAppOpenBle = false;
				Config.bluetoothService = null;
				defaultFinish();
				Config.meters.clear();
			} else {
				startActivity(com.welnotro.meter.activity.MainActivity.class);
				defaultFinish();
			}
			handler.removeCallbacks(runnable);
			handler.removeMessages(GO_MAINACTIVITY);
		} else {
			// Keys other than Back get the default handling. Back is always consumed by returning
			// true.
			isFinish = super.onKeyDown(keyCode, event);
		}
		return isFinish;
	}
}
