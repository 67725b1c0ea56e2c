/*
 * Runs the app settings screen: rows open other screens or the support website, and the price row
 * opens a two-wheel dialog for the electricity price. inits splits Config.perElectricityPrice into
 * whole and cents parts that seed the pickers, and shows the price after the currency symbol for
 * the current language. Confirming the dialog formats the picked parts back into the same text,
 * shows it and stores it under price_for_electricity. A broadcast receiver registered in inits and
 * removed in onDestroy closes this screen when a saveLanguage broadcast arrives.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.utils.StaticUtil;
import com.welnotro.meter.view.CustomDialog;

public class AppSettingsActivity extends BaseActivity {
    private ImageView titleLeftIv, titleRightIv;
    private TextView titleNameTv;

    private TextView languageTv;
    private RelativeLayout languageRl;

    private TextView priceTv;
    private RelativeLayout priceRl;

    private RelativeLayout helpRl;
    private RelativeLayout aboutRl;
    private RelativeLayout showRl;

    private CustomDialog.Builder builder;

    private NumberPicker priceWholeNp;
    private NumberPicker priceCentsNp;
    /**
     * Last loaded or confirmed price split into parts: priceWhole for the first wheel, and
     * priceCents, from 0 to 99, for the second.
     */
    private int priceWhole;
    private int priceCents;

    private String symbol;

    /**
     * Only the saveLanguage action is registered, so any delivery here finishes the screen.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("saveLanguage")) {
                defaultFinish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Each row id maps to one action; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.activity_settings_language_rl:
                startActivity(LanguageActivity.class);
                break;
            case R.id.activity_settings_show_rl:
                startActivity(ShowBuddyTheAppActivity.class);
                break;
            case R.id.activity_settings_price_rl:
                eventPrice();
                break;
            case R.id.activity_settings_about_rl:
                startActivity(AboutActivity.class);
                break;
            case R.id.activity_settings_help_rl:
                startActivity(Intent.ACTION_VIEW, getString(R.string.support_website));
                break;

            case R.id.title_left:
                defaultFinish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in inits; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
    }

    @SuppressLint("NewApi")
    private void eventPrice() {
        View view = getLayoutInflater().inflate(R.layout.dialog_choose_two_num,
                null);

        priceWholeNp = view.findViewById(R.id.num_one);
        priceCentsNp = view.findViewById(R.id.num_two);

        String[] wholeLabels = new String[10];
        for (int i = 0; i < wholeLabels.length; i++) {
            wholeLabels[i] = String.format("%d", i);
        }
        priceWholeNp.setDisplayedValues(wholeLabels);
        priceWholeNp.setMinValue(0);
        priceWholeNp.setMaxValue(2);
        priceWholeNp.setValue(priceWhole);

        // Labels and picker both run from "00" to "99" for the fractional part.
        String[] centsLabels = new String[100];
        for (int i = 0; i < centsLabels.length; i++) {
            centsLabels[i] = String.format("%02d", i);
        }
        priceCentsNp.setDisplayedValues(centsLabels);
        priceCentsNp.setMinValue(0);
        priceCentsNp.setMaxValue(99);
        priceCentsNp.setValue(priceCents);

        builder = new CustomDialog.Builder(this);

        builder.setContentView(view);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing first is harmless, because the pickers are held in fields and
                        // still return their values; the price fields change only on confirm, so
                        // cancelling leaves them as they were.
                        dialog.dismiss();
                        priceWhole = priceWholeNp.getValue();
                        priceCents = priceCentsNp.getValue();
                        // Cents are zero-padded, so whole 1 and cents 5 show and store as 1.05,
                        // the same form inits parses back into 1 and 5.
                        priceTv.setText(symbol + priceWhole + "."
                                + String.format("%02d", priceCents));
                        SharedPreferencesUtil.setData(AppSettingsActivity.this,
                                "price_for_electricity", priceWhole + "."
                                        + String.format("%02d", priceCents));
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // No reference to the dialog is kept, and builder is replaced on each open.
        builder.create().show();
    }

    @Override
    protected void getLayout() {
        setContentView(R.layout.activity_app_settings);
    }

    @Override
    protected void initViews() {
        titleLeftIv = findViewById(R.id.title_left);
        titleRightIv = findViewById(R.id.title_right);
        titleNameTv = findViewById(R.id.title_name);

        languageTv = findViewById(R.id.activity_settings_language);
        languageRl = findViewById(R.id.activity_settings_language_rl);
        priceTv = findViewById(R.id.activity_settings_price);
        priceRl = findViewById(R.id.activity_settings_price_rl);

        helpRl = findViewById(R.id.activity_settings_help_rl);
        aboutRl = findViewById(R.id.activity_settings_about_rl);
        showRl = findViewById(R.id.activity_settings_show_rl);
    }

    @Override
    protected void initEvents() {
        titleLeftIv.setOnClickListener(this);

        languageRl.setOnClickListener(this);
        priceRl.setOnClickListener(this);

        helpRl.setOnClickListener(this);
        aboutRl.setOnClickListener(this);
        showRl.setOnClickListener(this);
    }

    @Override
    protected void inits() {
        // Runs before the split below reads Config.perElectricityPrice.
        initperElectricityPrice();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("saveLanguage");
        registerReceiver(broadcastReceiver, intentFilter);
        titleNameTv.setText(R.string.app_settings);
        titleLeftIv.setImageResource(R.drawable.title_back_select);
        titleRightIv.setVisibility(View.INVISIBLE);

        // Config.flaglanguageItem indexes R.array.languageArray, so it must stay within that
        // array's length or this throws.
        languageTv.setText(getResources()
                .getStringArray(R.array.languageArray)[Config.flaglanguageItem]);

        // The same index selects the currency symbol that is put before each price shown on this
        // screen.
        symbol = StaticUtil.getSymbol(Config.flaglanguageItem);

        // Config.perElectricityPrice must have the form "int.int"; without a dot, the [1] lookup
        // throws ArrayIndexOutOfBoundsException. For "1.05", priceWhole is 1 and priceCents is 5.
        priceWhole = Integer.parseInt(Config.perElectricityPrice.split("\\.")[0]);
        priceCents = Integer.parseInt(Config.perElectricityPrice.split("\\.")[1]);

        // The label shows Config.perElectricityPrice unchanged after the symbol, while the pickers
        // keep the parsed parts.
        priceTv.setText(symbol + Config.perElectricityPrice);
    }

}
