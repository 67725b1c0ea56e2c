/*
 * Shows and edits the settings of the meter picked by Config.flagItem, and sends each change to it
 * as a BLE byte command through Config.sendMsg. Every command ends in two 0xFF bytes, preceded by
 * a check byte equal to 1 plus the sum of the bytes from index 2 up to just before it, masked to
 * 0xff. The shared record Config.meters.get(Config.flagItem) is both read to fill the views and
 * written when the device confirms a change. Replies and timeouts arrive as messages on the
 * handler, which inits publishes as Config.settingHandler; onStart queues the first status query.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.utils.StaticUtil;
import com.welnotro.meter.view.CustomDialog;
import com.welnotro.meter.view.CustomToast;
import com.welnotro.meter.view.ResetDialog;
import com.welnotro.meter.view.toggleButton.ToggleButton;

import java.io.UnsupportedEncodingException;

/**
 * 设备设置
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class DeviceSettingsActivity extends BaseActivity {
    /**
     * 日志标志
     */
    private static final String TAG = "SettingActivity";
    /**
     * 左侧标题栏
     */
    private ImageView titleLeftIv;
    /**
     * 右侧标题栏
     */
    private ImageView titleRightIv;
    /**
     * 标题名字
     */
    private TextView titleNameTv;
    /**
     * 图标
     */
    private ImageView iconIv;
    /**
     * 图标选择
     */
    private RelativeLayout iconRl;
    /**
     * 名字Tv
     */
    private TextView nameTv;
    /**
     * 名字选择
     */
    private RelativeLayout iNameRl;
    /**
     * 激活版本号
     */
    private TextView versionTv;
    /**
     * 最新版本号
     */
    private TextView newversionTv;
    /**
     * 更新Tv
     */
    private TextView updateTv;
    /**
     * 当前版本Tv
     */
    private TextView currentTv;
    /**
     * 电价Tv
     */
    private TextView tariffTv;
    /**
     * 灯Tb
     */
    private ToggleButton LedTb;
    /**
     * 随机电Tv
     */
    private TextView randomTv;
    /**
     * 随机电rl
     */
    private RelativeLayout randomRl;
    /**
     * passwordTv
     */
    private TextView passwordTv;
    /**
     * passwordRl
     */
    private RelativeLayout passwordRl;
    /**
     * 过载功率
     */
    private RelativeLayout overpowerRl;
    /**
     * 电价
     */
    private RelativeLayout tariffRl;
    /**
     * resetBt
     */
    private Button resetBt;
    /**
     * 序列号
     */
    private TextView serialTv;
    // Name typed in the edit dialog; it is copied into the shared meter record only when the
    // handler receives SETSUCCEEDNAME.
    private String deviceName;
    // Kept as a field so the confirm button in eventReset can close it after the second,
    // confirming dialog closes.
    private ResetDialog mResetDialog;
    // Replaced by each dialog method; only the builder from the most recent call is held.
    private CustomDialog.Builder builder;

    /**
     * 清除设备历史数据
     */
    public static final int CLEAR_HISTORY_DATA = 10001;
    /**
     * 出厂设置
     */
    public static final int FACTORY_SETTING_RESET = 10002;
    /**
     * 过载
     */
    private TextView overpowerTv;
    /**
     * 过载
     */
    private int currentOverpower;
    private int GetBurglarTime;
    // Set when the device confirms a history clear; the delayed message 3 checks it to decide
    // whether to show the disconnect toast.
    private boolean isClearHistoryData;
    // Set when the device confirms a reset; the delayed message 2 checks it, and message 4
    // refreshes the views only while it is true.
    private boolean isReset;
    // Runs on the main thread, so each case may touch views directly; all cases read or write the
    // same shared meter record at Config.flagItem.
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Config.BLE_CTRL_RESET:
                    isReset = true;
                    // The check byte 17 is 1 + 16 + 0 + 0 + 0; after the reset is confirmed, this
                    // follow-up command is written to the meter.
                    Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, new byte[]{15, 5, 16, 0, 0, 0, 17, (byte) 0xFF, (byte) 0xFF});
                    // Clears the record's isName flag once the device has reported a reset.
                    Config.meters.get(Config.flagItem).isName = false;
                    CustomToast.makeText(DeviceSettingsActivity.this, getResources().getString(R.string.setting_hint6));
                    break;
                case Config.SETSUCCEEDNAME:
                    // The new name is stored locally only after the device accepts it, then the
                    // list is persisted with writeList.
                    Config.meters.get(Config.flagItem).name = deviceName;
                    Config.writeList();
                    break;
                case Config.BLE_SET_NAME:
                    nameTv.setText(Config.meters.get(Config.flagItem).name);
                    break;
                case Config.BLE_GET_BURGLAR:
                    Log.e("fangdao", "ble_get_burglar");
                    // Drops any status query that is still queued, so a query posted by onStart
                    // does not fire after a reply has arrived.
                    handler.removeCallbacks(getBurglar);
                    analyBurglar(msg.getData().getByteArray("DATA"));
                    if (Config.meters.get(Config.flagItem).isBurglar) {
                        // Start and end are formatted as two-digit pairs; for example, start {8,
                        // 30} and end {17, 5} show as "08:30-17:05".
                        randomTv.setText(String.format("%02d:%02d-%02d:%02d", Config.meters.get(Config.flagItem).startTime[0], Config.meters
                                .get(Config.flagItem).startTime[1], Config.meters.get(Config.flagItem).endTime[0], Config.meters
                                .get(Config.flagItem).endTime[1]));
                    } else {
                        randomTv.setText(getResources().getText(R.string.not_open));
                    }
                    break;
                case Config.CLEAR_HISTORY_DATA:
                    isClearHistoryData = true;
                    CustomToast.makeText(DeviceSettingsActivity.this, getResources().getString(R.string.clear_history_data_success));
                    break;
                case Config.SET_OVERPOWER_SUCCESS:
                    // currentOverpower was saved when the command was sent, so the record changes
                    // only after the device confirms.
                    overpowerTv.setText(currentOverpower + "");
                    Config.meters.get(Config.flagItem).powerProtect = currentOverpower;
                    break;
                case 4:
                    // Repeats the view setup from inits, plus a serial-number request, but only
                    // after a reset reply has set isReset.
                    if (isReset) {
                        tariffTv.setText(Config.CURRENCY_SYMBOL + " " + String.format("%.2f", Config.meters.get(Config.flagItem).ordinaryPrice));
                        titleNameTv.setText(R.string.device_settings);
                        titleLeftIv.setImageResource(R.drawable.title_back_select);
                        titleRightIv.setVisibility(View.INVISIBLE);

                        int resId;
                        resId = StaticUtil.getIdByName(getApplicationContext(), "drawable", Config.meters.get(Config.flagItem).iconName);
                        iconIv.setImageResource(resId);
                        nameTv.setText(Config.meters.get(Config.flagItem).name);
                        versionTv.setText(Config.meters.get(Config.flagItem).ver);
                        overpowerTv.setText(Config.meters.get(Config.flagItem).powerProtect + "");
                        if (Config.meters.get(Config.flagItem).isLed) {
                            LedTb.setToggleOn();
                        } else {
                            LedTb.setToggleOff();
                        }
                        GetSn();
                        if (Config.meters.get(Config.flagItem).isNewVer) {
                            newversionTv.setText(Config.meters.get(Config.flagItem).newVer);
                            currentTv.setVisibility(View.INVISIBLE);
                        } else {
                            updateTv.setVisibility(View.INVISIBLE);
                            newversionTv.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                // Messages 2 and 3 are queued 2000 ms after the factory-reset and clear-history
                // commands. If the matching reply has not set its flag by then, a disconnect toast
                // is shown.
                case 2:
                case 3:
                    if (msg.what == 2 && !isReset) {
                        CustomToast.makeText(DeviceSettingsActivity.this, getResources().getString(R.string.disconnect_msg));
                        return;
                    }
                    if (msg.what == 3 && !isClearHistoryData) {
                        CustomToast.makeText(DeviceSettingsActivity.this, getResources().getString(R.string.disconnect_msg));
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // Posted by onStart with a 500 ms delay and removed when the status reply arrives.
    Runnable getBurglar = new Runnable() {
        public void run() {
            Log.e("fangdao", "run this");
            getBurglar();
        }
    };

    @Override
    public void onClick(View v) {
        // Each settings row maps to a dialog, a child screen or a command; request codes 1001
        // (icon) and 8888 (tariff) are matched in onActivityResult.
        switch (v.getId()) {
            case R.id.title_left:
                defaultFinish();
                break;
            case R.id.activity_setting_icon_rl:
                Intent intent = new Intent();
                intent.setClass(this, ChooseIconActivity.class);
                startActivityForResult(intent, 1001);
                StaticUtil.enterAnimation(this);
                break;
            case R.id.activity_setting_name_rl:
                eventName();
                break;
            case R.id.activity_setting_update:
                eventUpdate();
                break;
            case R.id.activity_setting_password_rl:
                startActivity(ChangePasswordActivity.class);
                break;
            case R.id.activity_setting_overPower_rl:
                eventOverpower();
                break;
            case R.id.activity_setting_tariff_rl:
                Intent i = new Intent();
                i.setClass(this, TariffActivity.class);
                startActivityForResult(i, 8888);
                StaticUtil.enterAnimation(this);
                break;
            case R.id.activity_setting_random_rl:
                startActivity(RandomGeneratorActivity.class);
                break;
            case R.id.activity_setting_reset:
                showResetDialog();
                break;
            default:
                break;
        }
    }

    private void showResetDialog() {
        // The CustomDialog built here is passed on to eventReset; the visible choice comes from
        // ResetDialog, whose two buttons route to eventReset with their type constant.
        final View view = getLayoutInflater().inflate(R.layout.dialog_reset, null);
        builder = new CustomDialog.Builder(this);
        builder.setContentView(view);
        final CustomDialog dialog = builder.create(R.style.resetstyle);

        mResetDialog = new ResetDialog(this);
        mResetDialog.show();
        mResetDialog.setOnResetOnclickListener(new ResetDialog.onResetOnclickListener() {

            @Override
            public void resetHistory() {
                eventReset(CLEAR_HISTORY_DATA, dialog);
            }

            @Override
            public void resetAllSettings() {
                eventReset(FACTORY_SETTING_RESET, dialog);
            }

        });
    }

    @Override
    protected void getLayout() {
        setContentView(R.layout.activity_device_setting);
    }

    @Override
    protected void initViews() {
        titleLeftIv = (ImageView) findViewById(R.id.title_left);
        titleRightIv = (ImageView) findViewById(R.id.title_right);
        titleNameTv = (TextView) findViewById(R.id.title_name);
        iconIv = (ImageView) findViewById(R.id.activity_setting_icon);
        iconRl = (RelativeLayout) findViewById(R.id.activity_setting_icon_rl);

        nameTv = (TextView) findViewById(R.id.activity_setting_name);
        iNameRl = (RelativeLayout) findViewById(R.id.activity_setting_name_rl);

        versionTv = (TextView) findViewById(R.id.activity_setting_version_tv);
        newversionTv = (TextView) findViewById(R.id.activity_setting_newversion);
        updateTv = (TextView) findViewById(R.id.activity_setting_update);
        currentTv = (TextView) findViewById(R.id.activity_setting_current);
        tariffTv = (TextView) findViewById(R.id.activity_setting_tariff);
        LedTb = (ToggleButton) findViewById(R.id.activity_setting_led_switch);
        randomTv = (TextView) findViewById(R.id.activity_setting_random);
        randomRl = (RelativeLayout) findViewById(R.id.activity_setting_random_rl);
        passwordTv = (TextView) findViewById(R.id.activity_setting_password);
        passwordRl = (RelativeLayout) findViewById(R.id.activity_setting_password_rl);
        overpowerRl = (RelativeLayout) findViewById(R.id.activity_setting_overPower_rl);
        tariffRl = (RelativeLayout) findViewById(R.id.activity_setting_tariff_rl);
        resetBt = (Button) findViewById(R.id.activity_setting_reset);
        overpowerTv = (TextView) findViewById(R.id.activity_setting_overPower);
    }

    @Override
    protected void initEvents() {
        titleLeftIv.setOnClickListener(this);
        iconRl.setOnClickListener(this);
        iNameRl.setOnClickListener(this);
        updateTv.setOnClickListener(this);
        randomRl.setOnClickListener(this);
        passwordRl.setOnClickListener(this);
        overpowerRl.setOnClickListener(this);
        tariffRl.setOnClickListener(this);
        resetBt.setOnClickListener(this);
        // The toggle writes the new state into the shared record before sending it. On maps to
        // status 0 and off maps to status 1.
        LedTb.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                Log.i("test", "onToggle: ---" + on);
                Config.meters.get(Config.flagItem).isLed = on;
                sendLedState(Config.meters.get(Config.flagItem).isLed ? 0 : 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode -1 is Activity.RESULT_OK. Any child that returns it, whatever the request
        // code, has its "resName" extra taken as the new icon name and resolved to a drawable id
        // by name.
        super.onActivityResult(requestCode, resultCode, data);
        int resId;
        if (resultCode == -1) {
            Config.meters.get(Config.flagItem).iconName = data.getStringExtra("resName");
            resId = StaticUtil.getIdByName(this, "drawable", Config.meters.get(Config.flagItem).iconName);
            iconIv.setImageResource(resId);
        }
        // The tariff screen signals a change with 666. The price is reread from the shared record
        // and shown with two decimals, for example 0.5 as "0.50".
        if (requestCode == 8888 && resultCode == 666) {
            tariffTv.setText(Config.CURRENCY_SYMBOL + " " + String.format("%.2f", Config.meters.get(Config.flagItem).ordinaryPrice));
        }
    }

    @Override
    protected void inits() {
        // Fills every view from the shared meter record and publishes this handler so that later
        // messages update the views.
        tariffTv.setText(Config.CURRENCY_SYMBOL + " " + String.format("%.2f", Config.meters.get(Config.flagItem).ordinaryPrice));
        titleNameTv.setText(R.string.device_settings);
        titleLeftIv.setImageResource(R.drawable.title_back_select);
        titleRightIv.setVisibility(View.INVISIBLE);

        int resId;
        resId = StaticUtil.getIdByName(this, "drawable", Config.meters.get(Config.flagItem).iconName);
        iconIv.setImageResource(resId);
        nameTv.setText(Config.meters.get(Config.flagItem).name);
        versionTv.setText(Config.meters.get(Config.flagItem).ver);
        overpowerTv.setText(Config.meters.get(Config.flagItem).powerProtect + "");
        if (Config.meters.get(Config.flagItem).isLed) {
            LedTb.setToggleOn();
        } else {
            LedTb.setToggleOff();
        }

        // Messages are routed to this activity's handler through Config.settingHandler.
        Config.settingHandler = handler;

        // With a newer firmware version, the new version is shown and the current label is hidden;
        // without one, the update link and new-version label are hidden.
        if (Config.meters.get(Config.flagItem).isNewVer) {
            newversionTv.setText(Config.meters.get(Config.flagItem).newVer);
            currentTv.setVisibility(View.INVISIBLE);
        } else {
            updateTv.setVisibility(View.INVISIBLE);
            newversionTv.setVisibility(View.INVISIBLE);
        }
    }

    private void GetSn() {
        // The check byte 18 is 1 + 17 + 0 + 0 + 0. No handler is passed for this request.
        Config.sendMsg(null, Config.WRITE_BLE_DATA, Config.flagItem, new byte[]{15, 5, 17, 0, 0, 0, 18, (byte) 0xFF, (byte) 0xFF});
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The status query is delayed by 500 ms; a reply arriving as BLE_GET_BURGLAR cancels it if
        // it is still pending.
        handler.postDelayed(getBurglar, 500);
    }

    /**
     * 过载
     */
    private void eventOverpower() {

        final View view = getLayoutInflater().inflate(R.layout.dialog_edit_overpower, null);
        final EditText powerValueEt = (EditText) view.findViewById(R.id.dialog_edit_overpower_value);
        builder = new CustomDialog.Builder(this);
        builder.setContentView(view);
        builder.setTitle(R.string.edit_overpower_title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty input shows a toast. Values outside 1000 to 4000 inclusive are rejected
                // with another toast before anything is sent.
                if (TextUtils.isEmpty(powerValueEt.getText().toString())) {
                    Toast.makeText(DeviceSettingsActivity.this, getResources().getString(R.string.input_none), Toast.LENGTH_SHORT).show();
                } else {
                    if (Integer.parseInt(powerValueEt.getText().toString()) < 1000
                            || Integer.parseInt(powerValueEt.getText().toString()) > 4000) {
                        Toast.makeText(DeviceSettingsActivity.this, getResources().getString(R.string.overpower_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    currentOverpower = Integer.parseInt(powerValueEt.getText().toString());
                    // The value goes into bytes 4 and 5, high byte first. For 2000, byte 4 is 7
                    // and byte 5 is (byte) 208, that is -48. The check is 1 + 5 + 0 + 7 - 48 + 0 +
                    // 0 = -35, and -35 & 0xff = 221.
                    byte[] data = new byte[]{15, 7, 5, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF};
                    data[4] = (byte) (Integer.parseInt(powerValueEt.getText().toString()) / 256);
                    data[5] = (byte) (Integer.parseInt(powerValueEt.getText().toString()));
                    int check = 1;
                    // Bytes are signed in Java, so a low byte of 128 or more lowers the sum; the
                    // mask at the end still yields the correct low eight bits.
                    for (int j = 2; j < 8; j++) {
                        check += data[j];
                    }
                    data[8] = (byte) (check & 0xff);
                    Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void eventReset(final int type, final CustomDialog customDialog) {
        builder = new CustomDialog.Builder(this);
        // Only the two type constants are handled; any other value gives a dialog without a
        // message whose confirm button just closes both dialogs.
        if (type == FACTORY_SETTING_RESET) {
            builder.setMessage(getString(R.string.restoreconfirm));
        } else if (type == CLEAR_HISTORY_DATA) {
            builder.setMessage(getString(R.string.clearconfirm));
        }
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mResetDialog.dismiss();
                if (type == FACTORY_SETTING_RESET) {
                    // The check bytes 16 and 18 in these two commands equal 1 plus the sum of
                    // bytes 2 through 9.
                    Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, new byte[]{15, 9, 15, 0, 0, 0, 0, 0, 0, 0, 16, (byte) 0xFF, (byte) 0xFF});
                    // The timeout message is queued right after the write. If no reset reply
                    // arrives within 2000 ms, case 2 reports a disconnect.
                    handler.sendEmptyMessageDelayed(2, 2000);
                    // The saved password for this meter's address is set back to "0000" right
                    // after the factory-reset command is sent.
                    SharedPreferencesUtil.setData(DeviceSettingsActivity.this, "newPassword"
                            + Config.meters.get(Config.flagItem).address, "0000");
                } else if (type == CLEAR_HISTORY_DATA) {
                    Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, new byte[]{15, 9, 15, 0, 2, 0, 0, 0, 0, 0, 18, (byte) 0xFF, (byte) 0xFF});
                    handler.sendEmptyMessageDelayed(3, 2000);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void sendLedState(int status) {
        // Status goes in byte 5 and the check byte in byte 10. With LED on (status 0), the check
        // is 1 + 15 + 0 + 5 + 0 = 21; with LED off (status 1), it is 22.
        byte[] data = new byte[]{15, 9, 15, 0, 5, (byte) status, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF};
        int check = 1;
        for (int j = 2; j < 10; j++) {
            check += data[j];
        }
        data[10] = (byte) (check & 0xff);
        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
    }

    private void SetName(String name) {
        deviceName = name;
        // The frame is 27 bytes. Up to 20 name bytes fill indices 4 to 23, the check byte is at
        // 24, and the two trailing 0xFF bytes are at 25 and 26.
        byte[] cmd = {15, 23, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF};
        int sum;
        // getBytes uses the platform default charset; the edit dialog limits UTF-8 input to 18
        // bytes, so a typed name fits within the 20-byte slot.
        byte[] sname = name.getBytes();
        // Copying stops at 20 bytes or at the end of the name; unused slots stay 0 and add nothing
        // to the sum.
        for (int i = 0; i < sname.length && i <= 19; i++) {
            cmd[i + 4] = sname[i];
        }
        sum = 1;
        // The sum covers indices 2 to 23, the command byte plus all name slots. For the name "A"
        // (65), the check is 1 + 2 + 65 = 68.
        for (int z = 2; z < 24; z++) {
            sum += cmd[z];
        }
        cmd[24] = (byte) (sum & 0xff);

        // the command is sent in two packets: first 20 bytes, then the remaining 7
        byte[] value = new byte[20];
        System.arraycopy(cmd, 0, value, 0, 20);
        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, value);
        try {
            // Pauses the calling thread for 50 ms between the two packets before the 7-byte tail
            // is sent.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] value2 = new byte[7];
        System.arraycopy(cmd, 20, value2, 0, 7);
        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, value2);
    }

    private void eventUpdate() {
        startActivity(FirmwareUpdateActivity.class);
    }

    private void getBurglar() {
        Log.e("fangdao", "getburglar");
        // The check byte 23 is 1 + 22 + 0 + 0 + 0. The reply comes back through the handler as
        // BLE_GET_BURGLAR.
        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, new byte[]{15, 5, 22, 0, 0, 0, 23, (byte) 0xFF, (byte) 0xFF});
    }

    private void analyBurglar(byte[] data) {
        Log.e("fangdao", "jiexi");
        // Reads fixed offsets 4 to 9 of the reply: a nonzero byte 4 means enabled, byte 5 is
        // stored as weekday, and bytes 6 to 9 are the start and end pairs shown by the handler.
        Config.meters.get(Config.flagItem).isBurglar = (data[4] == 0 ? false : true);
        Config.meters.get(Config.flagItem).weekday = data[5];
        Config.meters.get(Config.flagItem).startTime[0] = data[6];
        Config.meters.get(Config.flagItem).startTime[1] = data[7];
        Config.meters.get(Config.flagItem).endTime[0] = data[8];
        Config.meters.get(Config.flagItem).endTime[1] = data[9];
    }

    /**
     * 设置名字
     */
    private void eventName() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText nameEt = (EditText) view.findViewById(R.id.dialog_edit_text_name);
        builder = new CustomDialog.Builder(this);
        builder.setContentView(view);
        // The dialog is closed before SetName runs; the shown name changes only when the device
        // later confirms through the handler.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SetName(nameEt.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
        // Text is prefilled after show, with the cursor placed at the end of the current name.
        nameEt.setText(Config.meters.get(Config.flagItem).name);
        nameEt.setSelection(Config.meters.get(Config.flagItem).name.length());

        // The watcher is added after the prefill, so that initial setText is not checked against
        // the limit.
        nameEt.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private int editStart, editEnd;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            public void afterTextChanged(Editable s) {
                editStart = nameEt.getSelectionStart();
                editEnd = nameEt.getSelectionEnd();
                try {
                    // More than 18 UTF-8 bytes is rejected. For example, one 3-byte character
                    // added to a 16-byte name gives 19 bytes, so it is removed.
                    if (temp.toString().getBytes("UTF-8").length > 18) {
                        Toast.makeText(getApplicationContext(), R.string.name_limit, Toast.LENGTH_SHORT).show();
                        // Deletes the one character before the cursor, sets the text back, and
                        // restores the cursor to the saved start index.
                        s.delete(editStart - 1, editEnd);
                        int tempSelection = editStart;
                        nameEt.setText(s);
                        nameEt.setSelection(tempSelection);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
