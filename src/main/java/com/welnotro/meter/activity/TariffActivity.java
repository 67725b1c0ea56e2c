/*
 * Edits the tariff of the meter at Config.flagItem: the ordinary price, the valley price, and
 * whether a valley period is on along with its start and end hours. inits copies the meter's
 * values into the fields dayPrice, nightPrice, nightStart and nightEnd. The showPop pickers change
 * only those fields and the labels. Saving turns them into two 13-byte BLE commands sent through
 * Config.sendMsg with this activity's handler, which is also published as Config.tariffHandler.
 * Only when SET_PRICE_SUCCESS comes back are the fields copied into the meter object. The activity
 * then returns result 666 and finishes.
 */
package com.welnotro.meter.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.view.CustomNumberPicker;
import com.welnotro.meter.view.CustomToast;
import com.welnotro.meter.view.ProgressDialog;

public class TariffActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;
	private RelativeLayout setTariffRl;
	private RelativeLayout setValleyPeriodRl;
	private RelativeLayout setValleyPeriodElectrovalency;
	private TextView setOrdinaryPeriodElectrovalencyTv;
	private TextView setValleyPeriodElectrovalencyTv;
	private TextView setValleyPeriodTimeTv;
	private CheckBox switchValleyPeriodTb;
	private LinearLayout valleyPeriodLl;
	private Button saveBtn;
	private RelativeLayout rootRl;

	/**
	 * Working copies of the meter's tariff. Prices are whole units plus cents, from 0.00 to 2.55,
	 * and the valley start and end are hours from 0 to 23.
	 */
	private float dayPrice;
	private float nightPrice;
	private int nightStart;
	private int nightEnd;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();
			break;
		case R.id.rl_set_tariff:
			showPop(0, setOrdinaryPeriodElectrovalencyTv);
			break;
		case R.id.rl_set_valley_period_electrovalency:
			showPop(0, setValleyPeriodElectrovalencyTv);
			break;
		case R.id.rl_set_valley_period:
			showPop(1, setValleyPeriodTimeTv);
			break;
		case R.id.btn_save:
			// Equal start and end hours are rejected only while the valley period is switched on.
			// With it off, any hours are saved.
			if (nightStart==nightEnd&&switchValleyPeriodTb.isChecked()) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.time_not_consistent), Toast.LENGTH_SHORT)
						.show();
			} else {
				savaSetting();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * type 0 opens a price picker (integer part, cents and currency) for the label tv, and type 1
	 * opens an hour-range picker. The same three CustomNumberPicker views are reused and
	 * configured differently for each type.
	 */
	private void showPop(final int type, final TextView tv) {
		final PopupWindow pw = new PopupWindow();
		LayoutInflater inflater = (LayoutInflater) TariffActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		final CustomNumberPicker cnpL = (CustomNumberPicker) mMenuView
				.findViewById(R.id.left_np);
		final CustomNumberPicker cnpR = (CustomNumberPicker) mMenuView
				.findViewById(R.id.right_np);
		final CustomNumberPicker cnpSymbol = (CustomNumberPicker) mMenuView
				.findViewById(R.id.symbol_np);
		cnpL.setDescendantFocusability(CustomNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		cnpR.setDescendantFocusability(CustomNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		cnpSymbol.setDescendantFocusability(CustomNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		final View v = (View) mMenuView.findViewById(R.id.v);
		final TextView devideInfoTv = (TextView) mMenuView.findViewById(R.id.tv_devide_info);
		View btnOk = mMenuView.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type == 0) {
					// A price of 0.00 is refused with a toast, and the popup stays open because
					// dismiss is skipped.
					if (cnpL.getValue() == 0 && cnpR.getValue() == 0) {
						CustomToast.makeText(TariffActivity.this, getResources().getString(R.string.price_can_not_be_zero));
					}else {
						// The currency choice is global. It is stored in Config and persisted
						// under "Currency symbol", so it applies to both prices and to later
						// sessions.
						Config.CURRENCY_SYMBOL=cnpSymbol.getValue()==0?"EUR":"USD";
						SharedPreferencesUtil.setData(TariffActivity.this,
								"Currency symbol", Config.CURRENCY_SYMBOL);
						// For example, cnpL 1 and cnpR 5 give 1 + 5/100 = 1.05, shown as "EUR
						// 1.05".
						tv.setText(Config.CURRENCY_SYMBOL+" "+
								String.format("%.2f",cnpL.getValue()+(float)cnpR.getValue()/100));
						if (tv == TariffActivity.this.setOrdinaryPeriodElectrovalencyTv) {
							dayPrice = cnpL.getValue() + cnpR
									.getValue() / 100f;
							// The other price label is rewritten too, so both labels show the
							// newly chosen currency symbol.
							TariffActivity.this.setValleyPeriodElectrovalencyTv
									.setText(Config.CURRENCY_SYMBOL+" "+String.format(
											"%.2f", nightPrice));
						}else if (tv == TariffActivity.this.setValleyPeriodElectrovalencyTv) {
							nightPrice=cnpL.getValue()+cnpR.getValue()/100f;
							TariffActivity.this.setOrdinaryPeriodElectrovalencyTv
									.setText(Config.CURRENCY_SYMBOL+" "+String.format("%.2f", dayPrice));
						}
					}
					
				} else if (1 == type) {
					// Hours are not zero-padded here, so start 22 and end 6 show as "22:00-6:00".
					tv
							.setText(String.format("%s:00-%s:00", cnpL
									.getValue(), cnpR.getValue()));
					nightStart = cnpL.getValue();
					nightEnd = cnpR.getValue();
				}
				pw.dismiss();
			}
		});
		if (type == 0) {
			cnpSymbol.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
			String strs[] = new String[] { "EUR", "USD" };
			cnpSymbol.setDisplayedValues(strs);
			cnpSymbol.setMinValue(0);
			cnpSymbol.setMaxValue(strs.length-1);
			cnpSymbol.setNumberPickerDividerColor(cnpSymbol);
			cnpSymbol.setValue(Config.CURRENCY_SYMBOL.equals("EUR")?0:1);
			// Sets the separator shown between the integer and cents pickers: "," when
			// flaglanguageItem is 1, "." otherwise.
			if (Config.flaglanguageItem == 1) {
				devideInfoTv
						.setText(",");
			} else {
				devideInfoTv
						.setText(".");
			}

			// The integer part is limited to 0, 1 or 2, in keeping with the 2.55 ceiling.
			String sL[] = new String[] { "0", "1", "2" };
			cnpL.setDisplayedValues(sL);
			cnpL.setMinValue(0);
			cnpL.setMaxValue(sL.length - 1);
			cnpL.setNumberPickerDividerColor(cnpL);

			String sR[] = new String[100];
			for (int i = 0; i < sR.length; i++) {
				sR[i] = String.format("%02d", i);
			}
			cnpR.setDisplayedValues(sR);
			cnpR.setMinValue(0);
			// prices are sent as a single byte of cents, so 2.55 is the ceiling
			if (tv == setOrdinaryPeriodElectrovalencyTv) {
				// If the stored price already starts with 2, the cents cap is set to 55 before the
				// current value is applied.
				if (Integer.parseInt(float2Array(dayPrice)[0]) == 2) {
					cnpR.setMaxValue(55);
				} else {
					cnpR.setMaxValue(99);
				}
			} else if (tv == setValleyPeriodElectrovalencyTv) {
				if (Integer.parseInt(float2Array(nightPrice)[0]) == 2) {
					cnpR.setMaxValue(55);
				} else {
					cnpR.setMaxValue(99);
				}

			}

			if (tv == setOrdinaryPeriodElectrovalencyTv) {
				cnpL.setValue(Integer.parseInt(float2Array(dayPrice)[0]));
				cnpR.setValue(Integer.parseInt(float2Array(dayPrice)[1]));
			} else if (tv == setValleyPeriodElectrovalencyTv) {
				cnpL.setValue(Integer.parseInt(float2Array(nightPrice)[0]));
				cnpR.setValue(Integer.parseInt(float2Array(nightPrice)[1]));
			}
			cnpR.setNumberPickerDividerColor(cnpR);
			// Keeps the cap in step while scrolling. Moving the integer part to 2 limits cents to
			// 55, and any other value allows 99.
			cnpL.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

				@Override
				public void onValueChange(NumberPicker picker, int oldVal,
						int newVal) {
					if (newVal == 2) {
						cnpR.setMaxValue(55);
					} else {
						cnpR.setMaxValue(99);
					}

				}
			});
		} else if (1 == type) {
			cnpSymbol.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
			devideInfoTv.setText(getString(R.string.to));
			final String sL[] = new String[24];
			for (int i = 0; i < sL.length; i++) {
				sL[i] = String.format("%02d : 00", i);
			}
			cnpL.setDisplayedValues(sL);
			cnpL.setMinValue(0);
			cnpL.setMaxValue(sL.length - 1);
			cnpL.setNumberPickerDividerColor(cnpL);

			final String sR[] = new String[24];
			for (int i = 0; i < sR.length; i++) {
				sR[i] = String.format("%02d : 00", i);
			}
			cnpR.setDisplayedValues(sR);
			cnpR.setMinValue(0);
			cnpR.setMaxValue(sR.length - 1);
			cnpR.setNumberPickerDividerColor(cnpR);
			// Both pickers open on the currently stored valley hours.
			if (tv == setValleyPeriodTimeTv) {
				cnpL.setValue(nightStart);
				cnpR.setValue(nightEnd);
			}
		}
		pw.setContentView(mMenuView);
		pw.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		pw.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setFocusable(true);
		pw.setAnimationStyle(R.style.dialogStyle);
		// A fully transparent background, so only the inflated layout is visible.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		pw.setBackgroundDrawable(dw);
		// Releasing a touch above the top of ll_choose dismisses the popup. Returning true
		// consumes every touch on the popup view.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = mMenuView.findViewById(R.id.ll_choose).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						pw.dismiss();
					}
				}
				return true;
			}
		});
		// Shown full width at the bottom of rootRl, which initViews must have found first.
		pw.showAtLocation(rootRl, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_tariff);
	}

	@Override
	protected void initViews() {
		rootRl = (RelativeLayout) findViewById(R.id.rootRl);
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		setTariffRl = (RelativeLayout) findViewById(R.id.rl_set_tariff);
		setValleyPeriodRl = (RelativeLayout) findViewById(R.id.rl_set_valley_period);
		setValleyPeriodElectrovalency = (RelativeLayout) findViewById(R.id.rl_set_valley_period_electrovalency);
		valleyPeriodLl = (LinearLayout) findViewById(R.id.ll_valley_period);
		switchValleyPeriodTb = (CheckBox) findViewById(R.id.cb_switch_valley_period);
		setOrdinaryPeriodElectrovalencyTv = (TextView) findViewById(R.id.tv_set_ordinary_period_electrovalency);
		setValleyPeriodElectrovalencyTv = (TextView) findViewById(R.id.tv_set_valley_period_electrovalency);
		setValleyPeriodTimeTv = (TextView) findViewById(R.id.tv_set_valley_period_time);
		saveBtn = (Button) findViewById(R.id.btn_save);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		setValleyPeriodRl.setOnClickListener(this);
		setTariffRl.setOnClickListener(this);
		setValleyPeriodElectrovalency.setOnClickListener(this);
		switchValleyPeriodTb.setOnCheckedChangeListener(this);
		saveBtn.setOnClickListener(this);

	}

	@Override
	protected void inits() {
		// Config.meters must hold an entry at Config.flagItem. Every value on this screen is read
		// from that entry.
		System.out.println(Config.meters.get(Config.flagItem).ordinaryPrice);
		// Publishing the handler lets Config deliver replies for this screen. onDestroy clears the
		// reference again.
		Config.tariffHandler = handler;
		titleNameTv.setText(R.string.tariff);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);

		switchValleyPeriodTb
				.setChecked(Config.meters.get(Config.flagItem).valleyUsed);
		dayPrice = Config.meters.get(Config.flagItem).ordinaryPrice;
		nightPrice = Config.meters.get(Config.flagItem).valleyPrice;
		nightStart = Config.meters.get(Config.flagItem).valleyStart;
		nightEnd = Config.meters.get(Config.flagItem).valleyEnd;
		setOrdinaryPeriodElectrovalencyTv.setText(Config.CURRENCY_SYMBOL+" "+
				String.format("%.2f", Config.meters.get(Config.flagItem).ordinaryPrice));
		setValleyPeriodElectrovalencyTv.setText(Config.CURRENCY_SYMBOL+" "+
				String.format("%.2f", Config.meters.get(Config.flagItem).valleyPrice));
		setValleyPeriodTimeTv.setText(String.format("%s:00-%s:00",
				Config.meters.get(Config.flagItem).valleyStart,
				Config.meters.get(Config.flagItem).valleyEnd));
		if (switchValleyPeriodTb.isChecked()) {
			valleyPeriodLl.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the valley rows' space, so the layout does not
			// shift when the switch is toggled.
			valleyPeriodLl.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			valleyPeriodLl.setVisibility(View.VISIBLE);
		} else {
			valleyPeriodLl.setVisibility(View.INVISIBLE);
		}

	}

	private void savaSetting() {
		// The progress dialog is dismissed only in the handler on SET_PRICE_SUCCESS.
		ProgressDialog.show(this);
		// prices in cents; checksum starts at 1 and sums bytes 2..9 into byte 10
		byte[] priceCmd = new byte[13];
		priceCmd[0] = 0x0f;
		priceCmd[1] = 0x09;
		priceCmd[2] = 0x0f;
		priceCmd[3] = 0x00;
		priceCmd[4] = 0x04;
		// Price times 100 gives cents: 1.25 gives 125, which as a signed byte is stored as -3.
		// Rounded, as truncating the float can drop a cent (1.17 would give 116).
		priceCmd[5] = (byte) Math.round(dayPrice*100);
		priceCmd[6] = (byte) Math.round(nightPrice*100);
		priceCmd[7] = 0x00;
		priceCmd[8] = 0x00;
		priceCmd[9] = 0x00;
		priceCmd[10] = 0x00;
		priceCmd[11] = (byte) 0xff;
		priceCmd[12] = (byte) 0xff;
		int priceChecksum = 0x01;
		// Bytes above 127, such as 2.00 giving 200 and stored as -56, add in as negative numbers.
		// Masking with 0xff still leaves the same low byte as an unsigned sum. With 1.25 and 0.80
		// the sum is 1+15+0+4+125+80 = 225, stored as 0xE1.
		for (int i = 2; i < 10; i++) {
			priceChecksum += priceCmd[i];
		}
		priceCmd[10] = (byte) (priceChecksum & 0xff);
		Config.sendMsg(handler,
				Config.WRITE_BLE_DATA, Config.flagItem,
				priceCmd);

		// Holds the calling thread for 100 ms before the second command is queued.
		SystemClock.sleep(100);

		// valley flag and valley start/end in minutes, same checksum layout
		byte[] valleyCmd = new byte[13];
		valleyCmd[0] = 0x0f;
		valleyCmd[1] = 0x09;
		valleyCmd[2] = 0x0f;
		valleyCmd[3] = 0x00;
		valleyCmd[4] = 0x01;
		valleyCmd[5] = (byte) (switchValleyPeriodTb.isChecked() ? 1 : 0);
		// Each time is a 16-bit big-endian minute count. Start 22 gives 1320 = 0x0528, stored as
		// 0x05 then 0x28. End 6 gives 360 = 0x0168, stored as 0x01 then 0x68.
		valleyCmd[6] = (byte) (nightStart * 60 >> 8);
		valleyCmd[7] = (byte) (nightStart * 60);
		valleyCmd[8] = (byte) (nightEnd * 60 >> 8);
		valleyCmd[9] = (byte) (nightEnd * 60);
		valleyCmd[10] = 0x00;
		valleyCmd[11] = (byte) 0xff;
		valleyCmd[12] = (byte) 0xff;
		// Continuing the example with the valley switched on: 1+15+0+1+1+5+40+1+104 = 168, so byte
		// 10 is 0xA8.
		int valleyChecksum = 0x01;
		for (int i = 2; i < 10; i++) {
			valleyChecksum += valleyCmd[i];
		}
		valleyCmd[10] = (byte) (valleyChecksum & 0xff);
		Config.sendMsg(handler,
				Config.WRITE_BLE_DATA, Config.flagItem,
				valleyCmd);

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The meter object is updated only here, so a save with no success reply leaves the
			// meter unchanged.
			case Config.SET_PRICE_SUCCESS:
				Config.meters.get(Config.flagItem).ordinaryPrice = dayPrice;
				Config.meters.get(Config.flagItem).valleyUsed = switchValleyPeriodTb
						.isChecked();
				Config.meters.get(Config.flagItem).valleyPrice = nightPrice;
				Config.meters.get(Config.flagItem).valleyStart = nightStart;
				Config.meters.get(Config.flagItem).valleyEnd = nightEnd;
				ProgressDialog.dismiss(TariffActivity.this);
				// Result code 666 tells the opening activity that the tariff was saved.
				TariffActivity.this.setResult(666);
				defaultFinish();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Config.tariffHandler = null;
	}

	/**
	 * Splits a price into its integer digit and two cent digits. For example, 1.05 formats to
	 * "1.05" and gives {"1", "05"}, which parse as 1 and 5. substring(2) skips the separator
	 * whether the locale uses "." or ",". This relies on the price being below 10, so the integer
	 * part is one character.
	 */
	public String[] float2Array(float data) {
		String[] dataInfo = new String[2];
		String dataStr = String.format("%.2f", data);
		dataInfo[0] = dataStr.substring(0, 1);
		dataInfo[1] = dataStr.substring(2);
		return dataInfo;
	}
}
