/*
 * Base class for the app's activities. onCreate runs four subclass hooks in a fixed order. The
 * startActivity overloads and the back key add the StaticUtil enter and exit animations to each
 * transition. Loader helpers copy saved settings and the stored meter list into static Config
 * fields for other screens.
 */
package com.welnotro.meter.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.welnotro.meter.actions.Config;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.utils.StaticUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters: the layout must exist before initViews looks up controls, and the
		// controls must exist before initEvents and inits use them.
		getLayout();
		initViews();
		initEvents();
		inits();
	}

	/**
	 * 填充布局
	 *
	 */
	protected void getLayout(int id){
		setContentView(id);
	}

	/**
	 * 子类填充布局
	 */
	protected abstract void getLayout();
	/**
	 * 初始化控件
	 */
	protected abstract void initViews();
	/**
	 * 初始化控件事件
	 */
	protected abstract void initEvents();
	/**
	 * 初始化其他配置项
	 */
	protected abstract void inits();
	
	/**
	 * 默认的启动Activity的方法
	 */
	protected void startActivity(Class<?> cls){
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startActivity(intent);
		StaticUtil.enterAnimation(this);
	}
	
	/**
	 * 带Bundle参数启动的方法
	 * @param cls
	 * @param bundle
	 */
	protected void startActivity(Class<?> cls,Bundle bundle){
		Intent intent = new Intent();
		intent.setClass(this, cls);
		// A null bundle starts the activity with no extras instead of failing.
		if(bundle != null)
			intent.putExtras(bundle);
		startActivity(intent);
		StaticUtil.enterAnimation(this);
	}
	/**
	 * 按Action和Uri启动的方法
	 * @param action
	 * @param uriMsg
	 */
	protected void startActivity(String action, String uriMsg){
		Uri uri = Uri.parse(uriMsg);
		Intent intent = new Intent(action,uri);
		startActivity(intent);
		StaticUtil.enterAnimation(this);
	}

	/******************退出动画*********************/
	protected void defaultFinish(){
		// Calls super.finish directly and then plays the exit animation; the back key also comes
		// through here.
		super.finish();
		StaticUtil.exitAnimation(this);
	}
	
	//返回键带动画退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			defaultFinish();
			// Returning true consumes the back key, so the default finish without animation does
			// not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化语言配置
	 */
	protected void initLanguage() {

		// Falls back to 1 (German) when nothing is stored. The value is also copied into the
		// unsaved field, so both start equal.
		Config.flaglanguageItem = (Integer)SharedPreferencesUtil.getData(this, "language", 1);
		Config.flaglanguageItemNoSave = Config.flaglanguageItem;
		// Only indexes 0 to 4 are mapped; any other stored value leaves the locale unchanged.
		switch (Config.flaglanguageItem){

			case 0:
				this.switchLanguage(Locale.ENGLISH);
				break;
			case 1:
				this.switchLanguage(Locale.GERMAN);
				break;
			case 2:
				this.switchLanguage(Locale.FRENCH);
				break;
			case 3:
				this.switchLanguage(Locale.ITALIAN);
				break;
			case 4:
				this.switchLanguage(new Locale("es" , "ES"));
				break;
		}
	}

	protected void initperElectricityPrice() {
		Config.perElectricityPrice = (String)SharedPreferencesUtil.getData(this, "price_for_electricity", "1.00");
	}

	protected void initCurrencySymbol() {
		Config.CURRENCY_SYMBOL = (String)SharedPreferencesUtil.getData(this, Config.CURRENCY_SYMBOL_KEY, "EUR");
	}
	/**
	 * 初始化设备列表
	 */
	protected void initDeviceList() {

		// Cleared first so repeated calls rebuild the list rather than append duplicates.
		Config.meters.clear();

		Config.sharedPreferences = getSharedPreferences("MeterList", Activity.MODE_PRIVATE);

		// The stored value is a JSON array of objects with "addr" and "name"; an empty store
		// yields no meters.
		String listJson = Config.sharedPreferences.getString("list", "[]");
		// A missing key or malformed entry throws out of the loop, so meters read before it are
		// kept and later ones are dropped.
		try {
			JSONArray array = new JSONArray(listJson);
			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);

				Config.meter meter = new Config.meter();
				meter.address = obj.getString("addr");
				meter.name = obj.getString("name");
				meter.isFind = true;
				Config.meters.add(meter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 切换语言
	 * @param locale 国家编码
	 */
	private void switchLanguage(Locale locale) {

		Resources resources = getResources();
		Configuration cfg = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Writes the locale into the shared Configuration so later string lookups use it; views
		// already inflated keep their text.
		cfg.locale = locale;
		resources.updateConfiguration(cfg, dm);
	}

}
