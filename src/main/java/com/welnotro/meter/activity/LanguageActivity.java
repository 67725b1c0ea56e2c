/*
 * Lets the user pick a language from a list, holding the choice in Config.flaglanguageItemNoSave
 * until it is confirmed. The right title button copies it to Config.flaglanguageItem, stores it
 * under the preference key "language", broadcasts a "saveLanguage" intent and opens MainActivity.
 * The left button drops the pending choice.
 */
package com.welnotro.meter.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.adapter.LanguageListAdapter;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.utils.SharedPreferencesUtil;

public class LanguageActivity extends BaseActivity {
	private ImageView titleLeftIv;
	private TextView titleRightTv;
	private ListView languageLv;
	private LanguageListAdapter languageListAdapter;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			// Resetting the pending value to the saved one discards any list taps made on this
			// screen.
			Config.flaglanguageItemNoSave = Config.flaglanguageItem;

			defaultFinish();
			break;
		case R.id.title_right:
			Config.flaglanguageItem = Config.flaglanguageItemNoSave;
			SharedPreferencesUtil.setData(this, "language", Config.flaglanguageItem);
			
			// The broadcast is sent first; the same Intent is then reused to start MainActivity,
			// so that launch also carries the "saveLanguage" action.
			Intent intent = new Intent("saveLanguage");
			this.sendBroadcast(intent);
			
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			defaultFinish();
			break;
		}
	}
	
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_language);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightTv = (TextView) findViewById(R.id.title_right);
		languageLv = (ListView) findViewById(R.id.language_lv);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		titleRightTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		// 打开时勾选正在用的语言 (返回键不会清掉上次未保存的选择)
		Config.flaglanguageItemNoSave = Config.flaglanguageItem;
		initList();
	}

	private void initList() {
		languageListAdapter = new LanguageListAdapter(this, getResources().getStringArray(R.array.languageArray));
		languageLv.setAdapter(languageListAdapter);
		languageLv.setDivider(null);
		languageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the pending value changes here; notifyDataSetChanged redraws the list, and
				// nothing is saved until the right button is pressed.
				Config.flaglanguageItemNoSave = position;
				languageListAdapter.notifyDataSetChanged();
			}
		});
	}
}
