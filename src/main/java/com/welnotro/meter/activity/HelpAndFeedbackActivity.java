/*
 * Collects a contact and a feedback text and keeps them as a draft in Config.contact and
 * Config.feedBack between visits. inits fills the fields from the draft, and leaving by the left
 * title button or the back key writes the fields back. The right button checks both fields and the
 * network state before showing a result.
 */
package com.welnotro.meter.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.view.CustomToast;

public class HelpAndFeedbackActivity extends BaseActivity {
	private ImageView titleLeftIv;
	private TextView titleRightTv;
	private EditText contactEt;
	private EditText feedBackEt;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();

			// The draft is saved on the way out, so the next opening restores it through inits.
			Config.contact = contactEt.getText().toString();
			Config.feedBack = feedBackEt.getText().toString();
			break;
		case R.id.title_right:
			eventSend();
			break;
		}
	}

	private void eventSend() {
		// Contact is checked before feedback, so when both are empty only the contact hint
		// appears.
		if (TextUtils.isEmpty(contactEt.getText())) {
			CustomToast.makeText(HelpAndFeedbackActivity.this,
					getResources().getString(R.string.help_hint2));
		} else if (TextUtils.isEmpty(feedBackEt.getText())) {
			CustomToast.makeText(HelpAndFeedbackActivity.this,
					getResources().getString(R.string.help_hint3));
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			// A null active network counts as no connection. The method itself sends nothing: with
			// a connection it shows hint4 and clears both fields.
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				CustomToast.makeText(HelpAndFeedbackActivity.this,
						getResources().getString(R.string.help_hint4));
				// Because the fields are cleared, the saved draft becomes empty the next time the
				// user leaves.
				contactEt.setText("");
				feedBackEt.setText("");
			} else {
				CustomToast.makeText(HelpAndFeedbackActivity.this,
						getResources().getString(R.string.help_hint5));
			}
		}
	}
	
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_help_and_feedback);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightTv = (TextView) findViewById(R.id.title_right);
		contactEt = (EditText) findViewById(R.id.help_contact);
		feedBackEt = (EditText) findViewById(R.id.help_feed_back);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		titleRightTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		contactEt.setText(Config.contact);
		feedBackEt.setText(Config.feedBack);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();

			// The same draft save as the left title button, so both ways out keep the text.
			Config.contact = contactEt.getText().toString();
			Config.feedBack = feedBackEt.getText().toString();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
