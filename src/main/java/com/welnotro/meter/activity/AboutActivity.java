/*
 * Shows the About screen: the installed version name, a version line, and rows that open the
 * website, dial support or open the email support address. On start, inits sends a request message
 * to Config.netThread carrying this screen's handler in msg.obj. A reply with code
 * INIT_APP_VERSION delivers the raw response text, which AnalyGetVer parses. The call row first
 * checks whether the device has a phone radio and shows a toast instead of dialing when it does
 * not.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.view.CustomToast;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
	private ImageView titleLeftIv, titleRightIv;
	private TextView titleNameTv;

	private TextView versionCurrentTv;
	private TextView versionNewTv;
	private RelativeLayout updateRl;
	private RelativeLayout websiteRl;
	private RelativeLayout callRl;
	private RelativeLayout emailRl;

	/**
	 * Created on the UI thread, so replies posted here from the network thread run on that thread
	 * and may touch the views directly.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case Config.INIT_APP_VERSION:
					String response = msg.getData().getString("response");

					AnalyGetVer(response);
					break;

				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.about_website_rl:
				startActivity(Intent.ACTION_VIEW, getString(R.string.website_msg));
				break;
			case R.id.about_call_rl:
				if (!isCall()) {
					CustomToast.makeText(this, getResources().getString(R.string.about_hint1));
				} else {
					startActivity(Intent.ACTION_DIAL, "tel:" + getString(R.string.call_support_msg));
				}
				break;
			case R.id.about_email_rl:
				startActivity(Intent.ACTION_VIEW, "https://" + getString(R.string.email_support_msg));
				break;
			case R.id.title_left:
				defaultFinish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void initViews() {
		titleLeftIv = findViewById(R.id.title_left);
		titleRightIv = findViewById(R.id.title_right);
		titleNameTv = findViewById(R.id.title_name);

		versionCurrentTv = findViewById(R.id.about_version_current_msg);
		versionNewTv = findViewById(R.id.about_version_new_msg);
		updateRl = findViewById(R.id.about_update_rl);
		websiteRl = findViewById(R.id.about_website_rl);
		callRl = findViewById(R.id.about_call_rl);
		emailRl = findViewById(R.id.about_email_rl);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);

		updateRl.setOnClickListener(this);
		websiteRl.setOnClickListener(this);
		callRl.setOnClickListener(this);
		emailRl.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.about);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);
		try {
			// A missing package only prints the stack trace, leaving the current-version text as
			// the layout set it.
			versionCurrentTv.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionNewTv.setText(R.string.app_current);

		initVersion();
	}

	private void initVersion() {
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.obj = handler;
		msg.what = Config.INIT_APP_VERSION;
		String query = "";
		// The JSON is URL-encoded before it goes into the query: package com.welnotro.meter
		// becomes %7B%22package%22%3A%22com.welnotro.meter%22%7D, so the query is ?cmd=602&json=
		// followed by that text.
		String json = "{\"package\":\"" + getPackageName() + "\"}";
		json = URLEncoder.encode(json);
		query = String.format("?cmd=%d&json=%s", 602, json);
		data.putString("msg", query);
		data.putString("url", "http://server.vendor.example/services/ajax.html");
		msg.setData(data);
		// Config.netThread must already be assigned, or this throws NullPointerException before
		// any request is queued.
		Config.netThread.getHandler().sendMessage(msg);
	}

	private void AnalyGetVer(String response) {

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response);
			int code = jsonObject.getInt("code");
			// Only code 400 changes the text, and it sets the same app_current string inits
			// already shows; other codes and unparseable JSON leave the view unchanged.
			if (400 == code) {
				versionNewTv.setText(R.string.app_current);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private boolean isCall() {
		// PHONE_TYPE_NONE means the device has no telephony radio, so calling is reported as
		// unavailable.
		TelephonyManager manager = (TelephonyManager) getSystemService(AboutActivity.this.TELEPHONY_SERVICE);
		int phoneType = manager.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

}
