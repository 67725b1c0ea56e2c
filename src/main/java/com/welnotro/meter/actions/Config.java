/*
 * Holds app-wide state in static fields: command and reply codes used as Message.what values,
 * display metrics, the worker threads and the Handlers of open screens, the list of known meters
 * with their per-device readings and settings, and rules. The sendMsg overloads pack a command
 * code, the caller's Handler and an optional payload into a Message and post it to the BLE
 * thread's handler, so screens can reach that thread through this class alone. writeList saves the
 * address and name of each entry in meters to SharedPreferences as a JSON array. Every field here
 * is a shared mutable static, so bleThread, sharedPreferences and any Handler must be assigned
 * before code that reads them runs.
 */
package com.welnotro.meter.actions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welnotro.meter.service.BluetoothService;
import com.welnotro.meter.thread.BleThread;
import com.welnotro.meter.thread.NetThread;

import java.util.ArrayList;

/**
 * 
 * 变量文件
 *
 */
public class Config {
	/**
	 * Codes from here down are compared against msg.what in handler switches, so each value must
	 * stay distinct from every other code in this class.
	 */
	public static final int BLE_SCAN_START = 1007; // 开始扫描设备
	public static final int BLE_SYNC = 1008;
	public static final int UPDATA_LIST = 1009;
	public static final int WRITE_BLE_DATA = 1010;
	public static final int BLE_CTRL_RESET = 1011;

	/**
	 * Display metrics start at 0 and are not set anywhere in this class.
	 */
	public static float density;
	public static float densityDpi;
	public static float heightPixels;
	public static float widthPixels;

	public static final int STATE_CONNECTED = 1000;
	public static final int STATE_DISCONNECTED = 1001;
	public static final int GATT_SUCCESS = 1002; // 蓝牙连接服务成功
	public static final int BLE_GET_ENERGY = 1016;
	public static final int BLE_UPDATE = 1017;
	public static final int URL_GETVER = 1018;
	public static final int POWER_GET_DATA = 1019; // 获取电量
	public static final int POWER_UPDATE_DATA = 1020;
	public static final int BLE_GET_TIMER = 1021;
	public static final int BLE_SET_NAME = 1013;
	public static final int BLE_GET_RULE = 1014;
	public static final int UPDATE_RULE = 1015;
	public static final int UPDATA_FIRMWARE_HINT = 1022;
	public static final int FIRMWARE_UPDATE_SEND = 1024;
	public static final int FIRMWARE_UPDATE_START = 1023;
	public static final int FIRMWARE_UPDATE_SUCCEED = 1025;
	public static final int FIRMWARE_UPDATE_FAILURE = 1026;
	public static final int FIRMWARE_UPDATE_SEND_SUCCEED = 1027;
	public static final int INIT_APP_VERSION = 1028;
	public static final int BLE_GET_BURGLAR = 1029;

	public static final int ACTION_DATA_AVAILABLE = 1005;
	public static final int ACTION_DATA_NAME = 1003;
	public static final int ACTION_DATA_VER = 1004;

	public static final int BLUETOOTHSERVICE = 1035;
	public static final int TIMER_UPDATE_DATA = 1036;
	public static final int TIMER_START_OR_STOP = 1038;
	public static final int RULE_REMOVE = 1039;
	public static final int RULE_START = 1040;
	public static final int UPDATE_TIMER = 1041;
	public static final int CONNECT = 1006; // 连接蓝牙
	public static final String BLUETOOTHNAME = "Voltcraft";

	public static final String CURRENCY_SYMBOL_KEY = "Currency symbol";

	public static String CURRENCY_SYMBOL = "EUR";

	public static final int WRITE_BLE_DATA_NO_RETURN = 1034;

	public static final int SETSUCCEEDRULE = 1030;

	public static final int IS_SET_SUCCEED_RULE = 1031;
	public static final int IS_SETSUCCEED_TIMER = 1033;
	public static final int SETSUCCEEDNAME = 1042;

	public static final int CLICKMAINITEM = 1043;
	public static final int LONGCLICKMAINITEM = 1044;
	public static final int BLE_SYNC_REMOVE = 1012;
	public static final int CMD_HINT_UPGRADE = 1045;
	public static final int CMD_GET_SN = 1046;
	public static final int CHANGE_PASSWORD = 1047;
	public static final int CHANGE_PASSWORD_BACK = 1048;
	public static final int SET_PRICE_SUCCESS = 1049;
	public static final int SET_ICON_SUCCESS = 1050;
	public static final int PASSWORD_IS_ERROR = 1051;
	public static final int SET_OVERPOWER_SUCCESS = 1052;
	public static final int CLEAR_HISTORY_DATA = 1053;
	public static final int REMOVE_PROCMD = 1054;
	public static final int RESTORE_NAME_BACK = 1055;
	public static final int BLUETOOTH_DISCONNECT_PROMPT = 1056;

	/**
	 * Used as an index into R.array.languageArray, as AppSettingsActivity reads it; the default 1
	 * selects the second entry.
	 */
	public static int flaglanguageItem = 1;// 语言
	public static int flaglanguageItemNoSave = 1;// 语言
	public static byte newmodule = 0;
	/**
	 * Every sendMsg overload checks this field and drops its message while it is null.
	 */
	public static BleThread bleThread = null;
	public static NetThread netThread = null;
	public static Handler coverHandler = null;
	public static Handler mainHandler = null;
	public static Handler settingHandler = null;
	public static Handler randomGeneratorHandler = null;
	public static Handler firmwareUpdateHandler = null;
	public static Handler MyFragmentActHandler = null;
	public static Handler powerHandler = null;

	public static Handler energyHandler = null;
	public static Handler timerHandler = null;
	public static Handler schedulleHandler = null;
	/**
	 * Connection state values; onOffDeviceStatus and meter.connectionState both start at 0, which
	 * matches DISCONNECTED.
	 */
	public static final int DISCONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static int onOffDeviceStatus = 0;

	public static BluetoothAdapter bluetoothAdapter = null;
	// 蓝牙后台服务
	public static BluetoothService bluetoothService = null;
	public static boolean isUpdate = false;
	public static boolean isUpdateSendData = false;
	public static boolean isAppOpenBle = false;

	public static boolean isFirstSearch = true;

	public static String contact = "";
	public static SharedPreferences sharedPreferences;
	public static String feedBack = "";

	public static token token = null;
	public static boolean isFistUpgrade = true;

	public static int flagItem;

	/**
	 * meters holds the devices that writeList persists; newmeters is a second list of the same
	 * type.
	 */
	public static ArrayList<meter> meters = new ArrayList<meter>();
	public static ArrayList<meter> newmeters = new ArrayList<meter>();
	/**
	 * Per-device state for one meter: identity and link flags, switch and sensor flags, the GATT
	 * objects used to talk to it, firmware-update details, live electrical readings, and tariff
	 * and overload settings with the defaults set below.
	 */
	public static class meter {
		public String name = "Voltcraft";
		public String ver = "";
		public String sn = "ML012130102F81B0";
		public int isLink = 0;

		public boolean isOn = false;
		public float power = 0;
		public boolean isLed = false;
		public boolean isNfc = false;
		public boolean isBurglar = false;

		public int weekday = 0;
		public int[] startTime = new int[2];
		public int[] endTime = new int[2];
		public boolean isFind = false;
		public String address = "";

		// 是否修改了名字
		public boolean isName = false;
		// 密码数据
		public boolean isPwdData = false;
		// 是否修改了密码
		public boolean isPwd = false;
		// 是否修改了时间
		public boolean isTime = false;
		// 是否配过网
		public boolean isConfig = false;

		// 是否得到连接状态
		public boolean isGetStatus = false;
		public int connectionState = 0;

		// gatt服务
		public BluetoothGattCharacteristic mGattServer = null;
		// gatt写数据
		public BluetoothGattCharacteristic mGattWrite = null;
		public BluetoothGattCharacteristic mGattReadVer = null;
		// gatt通知
		public BluetoothGattCharacteristic mGattNotify = null;
		// gatt服务
		public BluetoothGatt mBluetoothGatt = null;

		public String sixteenCode = "";

		public String newVer = "";
		public int newVerChecksum = 0;
		public String newVerUrl = "";
		public boolean isNewVer = false;
		// 是否读取版本号
		public boolean isReadVer = false;
		// 图标的名字
		public String iconName = "";
		// 电压
		public int voltage = 220;
		// 电流
		public float current = 0;
		// 频率
		public int frequency = 50;
		// 功率因数
		public float factor = 0.0f;
		// 电能
		public float totalEnergy = 0;

		// 普通电价
		public float ordinaryPrice = 2.0f;
		// 谷电电价
		public float valleyPrice = 0.2f;
		// 谷电开始时间
		public int valleyStart;
		// 谷电结束时间
		public int valleyEnd;
		// 是否使用谷电
		public boolean valleyUsed;
		// 过载保护
		public int powerProtect = 3680;

	}

	public static Handler editScheduleHandler = null;
	public static Handler ruleListAdapterHandler = null;
	public static Handler changePasswordHandler = null;
	public static Handler setIconHandler = null;

	public static int flagruleItem;
	public static ArrayList<rule> rules = new ArrayList<rule>();
	public static rule newRule;

	/**
	 * A rule entry: date holds three ints and time two; isOpen starts true and isEnable false.
	 */
	public static class rule {
		public boolean isOpen = true;
		public int id = 0;
		public int weekday = 0;
		public int[] date = new int[3];
		public int[] time = new int[2];
		public boolean isEnable;
	}

	public static Handler tariffHandler = null;
	public static String perElectricityPrice;

	public static class newmeter {
		public String address = "";
	}

	/**
	 * Posts a bare command: msg.obj carries the caller's Handler and msg.what the code, with no
	 * Bundle; if bleThread is still null the message is built and silently dropped.
	 */
	public static void sendMsg(Handler handler, int what) {
		Message msg = new Message();
		msg.obj = handler;
		msg.what = what;
		if (bleThread != null) {
			bleThread.getHandler().sendMessage(msg);
		}
	}

	/**
	 * The byte goes into the Bundle under the key data, the same key the array overloads use, so
	 * the receiver must read the right type for each code.
	 */
	public static void sendMsg(Handler handler, int what, byte data) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = handler;
		msg.what = what;
		bundle.putByte("data", data);
		msg.setData(bundle);
		if (bleThread != null) {
			bleThread.getHandler().sendMessage(msg);
		}
	}

	public static void sendMsg(Handler handler, int what, byte[] data) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = handler;
		msg.what = what;
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		if (bleThread != null) {
			bleThread.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Same as the byte-array variant, with tag carried in msg.arg1.
	 */
	public static void sendMsg(Handler handler, int what, int tag,
							   byte[] data) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = handler;
		msg.arg1 = tag;
		msg.what = what;
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		if (bleThread != null) {
			bleThread.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Builds the JSON text by hand: each meter adds an entry that begins with a comma, and
	 * substring(1) drops that first comma once any entry exists. Two meters give
	 * [{"addr":"A","name":"X"},{"addr":"B","name":"Y"}]; an empty list gives [].
	 */
	public static void writeList() {
		StringBuffer sb = new StringBuffer();
		String result = "[";
		for (int i = 0; i < meters.size(); i++) {
			String entry = String.format(",{\"addr\":\"%s\",\"name\":\"%s\"}",
					meters.get(i).address, meters.get(i).name);
			sb.append(entry);
		}
		if (meters.size() > 0) {
			result += sb.substring(1);
		}
		result += "]";

		// Config.sharedPreferences must be assigned first, or edit() throws NullPointerException;
		// commit writes synchronously and replaces any earlier value under the key list.
		SharedPreferences.Editor editor = Config.sharedPreferences.edit();
		editor.putString("list", result);
		editor.commit();
	}
}
