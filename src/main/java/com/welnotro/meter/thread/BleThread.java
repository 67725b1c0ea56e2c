/*
 * Runs a dedicated looper thread that handles the Bluetooth LE traffic with the meters in
 * Config.meters. Other components post messages to its handler, and the handler's switch sends
 * connection events, characteristic reads and notifications to parsing methods and sends outgoing
 * packets to the write helpers. The synState runnable visits one meter per run. It connects
 * disconnected meters and moves connected ones through a fixed ladder of password, version, time,
 * name, configuration and status requests; each reply sets the flag that advances that meter.
 * Notification packets are either handled at once or reassembled from fragments in a shared buffer
 * first. Results go out as messages to handlers held in Config, several of which are null-checked
 * before use.
 */
package com.welnotro.meter.thread;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welnotro.meter.actions.Config;
import com.welnotro.meter.utils.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BleThread extends Thread {

	private static final String TAG = "BleThread";
	/**
	 * Looper of this thread, created in run(); it exists only after the thread has started.
	 */
	private Looper looper;
	/**
	 * Stays null until run() executes, so getHandler() on a thread that has not started, or has
	 * only just started, returns null.
	 */
	private Handler handler;
	/**
	 * Index into Config.meters of the meter that the next synState run will service; BLE_SYNC
	 * resets it to 0.
	 */
	private int opCurMeter = 0;
	/**
	 * Counts completed synState passes over all meters; every third pass triggers a new scan
	 * request and then resets to 0.
	 */
	private int scanTimes = 0;
	/**
	 * Number of bytes already collected in procmd for a fragmented packet; 0 means no packet is
	 * being assembled.
	 */
	private int lastpos = 0;
	/**
	 * Expected total length of the packet being assembled, taken from its length byte; 0 while
	 * unknown.
	 */
	private int cmdlen = 0;
	/**
	 * Reassembly buffer for notification packets that arrive in several pieces; cleanProcmd
	 * replaces it and resets the two counters.
	 */
	private byte[] procmd = new byte[256];
	private int mAddd;
	private byte[] mLenght;
	private Context mContext;
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public BleThread(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public void run() {
		// Looper.prepare must come before the Handler is built, because the Handler binds to this
		// thread's looper.
		Looper.prepare();
		looper = Looper.myLooper();

		handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				// Each case that touches a meter first checks msg.arg1 < Config.meters.size(), so
				// a message for a meter that has since been removed is ignored.
				switch (msg.what) {
				case Config.STATE_DISCONNECTED:
					if (msg.arg1 < Config.meters.size()) {
						Config.meters.get(msg.arg1).connectionState = Config.DISCONNECTED;
					}
					if (Config.mainHandler != null) {
						Config.mainHandler.sendEmptyMessage(Config.BLUETOOTH_DISCONNECT_PROMPT);
					}
					break;
				case Config.GATT_SUCCESS:
					if (msg.arg1 < Config.meters.size()) {
						analyDiscovered(msg.arg1);
					}
					break;
				case Config.ACTION_DATA_NAME:
					if (msg.arg1 < Config.meters.size()) {
						analyDataName(msg.arg1, msg.getData().getByteArray("EXTRA_DATA"));
					}
					break;
				case Config.ACTION_DATA_VER:
					if (msg.arg1 < Config.meters.size()) {
						analyDataVer(msg.arg1, msg.getData().getByteArray("EXTRA_DATA"));
					}
					break;
				case Config.ACTION_DATA_AVAILABLE:
					if (msg.arg1 < Config.meters.size()) {
						analyAvailable(msg.arg1, msg.getData().getByteArray("EXTRA_DATA"));
					}
					break;
				case Config.BLE_SYNC:
					opCurMeter = 0;
					// Starts a new sync pass at meter 0; synState reposts itself only until the
					// end of that pass.
					handler.post(synState);
					break;
				case Config.WRITE_BLE_DATA:
					if (msg.arg1 < Config.meters.size()) {
						sendBle(msg.arg1, msg.getData().getByteArray("data"));
					}
					break;
					case Config.BLE_SYNC_REMOVE:
					// Cancels any synState run that has been posted but has not yet executed,
					// ending the current pass.
					handler.removeCallbacks(synState);
					break;
				case Config.URL_GETVER:
					if (msg.arg1 < Config.meters.size()) {
						analyBulbVer(msg.arg1, msg.getData().getString("response"));
					}
					break;
				case Config.WRITE_BLE_DATA_NO_RETURN:
					if (msg.arg1 < Config.meters.size()) {
						sendBleNoReturn(msg.arg1, msg.getData().getByteArray("data"));
					}
					break;
					case Config.CHANGE_PASSWORD:
						// arg2 carries the meter index and arg1 the command type; the bundle
						// strings fill bytes 5–8 and 9–12 of the packet, in the order they are
						// passed.
						changePassword(msg.arg2,msg.arg1,msg.getData().getString("newPassword"),msg.getData().getString("currentPassword"));
						break;

					case Config.REMOVE_PROCMD:
						// Drops any half-assembled notification packet.
						cleanProcmd();
						break;

				default:
					break;
				}

			}
		};
		// Blocks here, processing messages one at a time, so every handler method runs
		// sequentially on this thread and shares the reassembly fields without locking.
		Looper.loop();
	}

	/**
	 * Writes a packet to the meter's write characteristic, but only when the characteristic has
	 * been discovered and the meter is CONNECTED. It then notifies UI handlers according to the
	 * command byte data[2] and sub-byte data[4]. These notifications fire as soon as the write is
	 * issued, not when the meter replies. data must have at least 5 bytes for the checks to run.
	 */
	private void sendBle(int tag, byte[] data) {
		if (Config.meters.size()>=tag) {
			synchronized (Config.token) {
				try {
					if (Config.meters.get(tag).mGattWrite != null&&Config.meters.get(tag).connectionState==Config.CONNECTED) {
						Config.meters.get(tag).mGattWrite.setValue(data);
						Config.bluetoothService.writeCharacteristic(tag, Config.meters.get(tag).mGattWrite);
						if(data[2] == 0x0F && data[4] == 0x00){
							Config.settingHandler.sendEmptyMessage(Config.BLE_CTRL_RESET);
							Log.e("fangdao","");
						}
						else if(data[2] == 0x0F && data[4] == 0x02){
							Config.settingHandler.sendEmptyMessage(Config.CLEAR_HISTORY_DATA);
							Log.e("fangdao","");
						}
						else if(data[2] == 0x13 && data[4] == 0x02){
							Config.schedulleHandler.sendEmptyMessage(Config.RULE_REMOVE);
							Log.e("fangdao","");
						}
						else if(data[2] == 0x13 && data[4] == 0x00) {
							Config.schedulleHandler.sendEmptyMessage(Config.SETSUCCEEDRULE);
							Log.e("fangdao","");
						}
						else if(data[2] == 0x13 && data[4] == 0x01){
							Config.schedulleHandler.sendEmptyMessage(Config.SETSUCCEEDRULE);
						}
						else if(data[2] == 0x02){
							Config.settingHandler.sendEmptyMessage(Config.SETSUCCEEDNAME);
							Log.e("fangdao","");
						}
							System.out.println("have receive");
							for (int i = 0; i < data.length; i++) {
								System.out.printf("", data[i]);
							}
							System.out.printf("\n");
							// Pauses this thread for up to 50 ms while releasing the token
							// monitor, which spaces out consecutive writes queued on this looper.
							Config.token.wait(50);
						}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes to the characteristic found under 0xFFF1 with write type 1, which is Android's
	 * no-response write type, so no reply or UI notification follows.
	 */
	private void sendBleNoReturn(int tag, byte[] data) {
		if (Config.meters.get(tag).mGattReadVer != null&&Config.meters.get(tag).connectionState==Config.CONNECTED) {
			Config.meters.get(tag).mGattReadVer.setWriteType(1);
			Config.meters.get(tag).mGattReadVer.setValue(data);
			Config.bluetoothService.writeCharacteristic(tag, Config.meters.get(tag).mGattReadVer);
		}
	}

	private void cleanProcmd(){
		procmd = new byte[256];
		lastpos = 0;
		cmdlen = 0;
	}

	/**
	 * Handles one notification packet. Packets that start with 0x0f and carry a known command byte
	 * in cmd[2] are handled immediately, but only when no fragmented packet is pending. Anything
	 * else is treated as the start or the continuation of a multi-part packet held in procmd.
	 */
	private void analyAvailable(int tag, byte[] cmd) {
		if (cmd == null || cmd.length == 0) {
			return;
		}
		System.out.printf("\n");
		System.out.println("" + byte2string(cmd));

		if (tag <= Config.meters.size()) {
			for (int i = 0; i < lastpos; i++) {
				System.out.printf("", procmd[i]);
			}
			System.out.printf("\n");

			// lastpos == 0 makes fragments of a pending packet always take the reassembly path,
			// even if they happen to match this header pattern.
			if (lastpos == 0 && cmd.length > 2 && cmd[0] == (byte) 0xf && (cmd[2] == 1 || cmd[2] == 2 || cmd[2] == 3 || cmd[2] == 4
					|| cmd[2] == 5 || cmd[2] == 8 || cmd[2] == 9 || cmd[2] == 15
					|| cmd[2] == 16 || cmd[2] == 17 || cmd[2] == 19 || cmd[2] == 21
					||cmd[2] == 22 || cmd[2] == 23 || cmd[2] == -1)) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// A fresh Message and Bundle are built per packet, because a Message object must
				// not be sent twice.
				byte[] command = new byte[cmd.length];
				switch (cmd[2]) {
				// -1 is the signed-byte form of 0xFF, so cmd[4] selects the firmware-update stage,
				// from 0 = start to 3 = failure.
				case -1:
					// 升级界面已关闭时不再处理
					if (cmd.length <= 4 || Config.firmwareUpdateHandler == null) {
						break;
					}
					if(cmd[4] == 0){
						Config.firmwareUpdateHandler.sendEmptyMessage(Config.FIRMWARE_UPDATE_START);
					}
					else if(cmd[4] == 1){
						Config.firmwareUpdateHandler.sendEmptyMessage(Config.FIRMWARE_UPDATE_SEND);
					}
					else if(cmd[4] == 2){
						Config.firmwareUpdateHandler.sendEmptyMessage(Config.FIRMWARE_UPDATE_SUCCEED);
					}
					else if(cmd[4] == 3){
						Config.firmwareUpdateHandler.sendEmptyMessage(Config.FIRMWARE_UPDATE_FAILURE);
					}
					break;
				case 1:
					// Time-sync reply: setting isTime moves this meter past the time step in later
					// sync passes; the stored password is resent if it has not yet been confirmed.
					if (tag < Config.meters.size()) {
						Config.meters.get(tag).isTime = true;
						Config.meters.get(tag).isLink = 0;
						if (!Config.meters.get(tag).isPwdData){
							String password = (String) SharedPreferencesUtil.getData(mContext, "newPassword"+Config.meters.get(tag).address, "0000");
							changePassword(tag, 0, password, "0000");
						}
					}
					break;
				case 2:
					Config.settingHandler.sendEmptyMessage(Config.BLE_SET_NAME);
					Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
					break;
				case 4:
					if (tag < Config.meters.size() && cmd.length > 17) {
						Config.meters.get(tag).isLink = 0;
						// Status reply: bytes 5–7 are a 24-bit big-endian value divided by 1000,
						// e.g. 0x00 0x27 0x10 = 10000 gives power 10.0. Bytes 9–10 give current
						// the same way, and bytes 8 and 11 are used as they are.
						Config.meters.get(tag).isOn = cmd[4] == 1 ? true : false;
						Config.meters.get(tag).power = (float) (((cmd[5] & 0xff)<<16)
								| (cmd[6] & 0xff)<<8
								| cmd[7] & 0xff) / 1000;
						Config.meters.get(tag).voltage = cmd[8] & 0xff;
						Config.meters.get(tag).current = (float) (((cmd[9] & 0xff)<<8)
								| (cmd[10] & 0xff)) / 1000;
						Config.meters.get(tag).frequency = cmd[11] & 0xff;
						// The power factor is power / voltage / current, clamped to 1; a current
						// of zero gives 0 and so avoids a division by zero.
						if (Config.meters.get(tag).current == 0) {
							Config.meters.get(tag).factor = (float) 0;
						} else if (Config.meters.get(tag).power/ Config.meters.get(tag).voltage/ Config.meters.get(tag).current > 1) {
							Config.meters.get(tag).factor = (float) 1;
						} else {
							Config.meters.get(tag).factor = Config.meters.get(tag).power
									/ Config.meters.get(tag).voltage
									/ Config.meters.get(tag).current;
						}
						// Bytes 14–17 form a 32-bit big-endian value in thousandths, e.g. 0x00
						// 0x00 0x03 0xE8 = 1000 gives 1.0.
						Config.meters.get(tag).totalEnergy = (float) (((cmd[14] &  0xff)<<24)
								| ((cmd[15] &  0xff)<<16)
								| ((cmd[16] &  0xff)<<8)
								| (cmd[17] &  0xff)) / 1000;

						// Marks that live data exists for this meter before the power screen is
						// told to refresh.
						Config.meters.get(tag).isGetStatus = true;
						if (Config.powerHandler != null) {
							Config.powerHandler.sendEmptyMessage(Config.POWER_GET_DATA);
						}
					}
					break;
				case 5:
					Config.settingHandler.sendEmptyMessage(Config.SET_OVERPOWER_SUCCESS);
					break;
				case 8:
					msg.what = Config.TIMER_START_OR_STOP;
					if (Config.timerHandler != null) {
						Config.timerHandler.sendMessage(msg);
					}

					break;
				case 9:
					msg.what = Config.BLE_GET_TIMER;
					// The bundle carries the whole received packet, cmd, rather than the command
					// copy.
					System.arraycopy(cmd, 0, command, 0, Math.min(cmdlen, cmd.length));
					bundle.putByteArray("DATA", cmd);
					msg.setData(bundle);
					if (Config.timerHandler != null) {
						Config.timerHandler.sendMessage(msg);
					}
					break;
				case 15:
					if (Config.setIconHandler != null) {
						Config.setIconHandler.sendEmptyMessage(Config.SET_ICON_SUCCESS);
					}
					if (Config.tariffHandler != null) {
						Config.tariffHandler.sendEmptyMessage(Config.SET_PRICE_SUCCESS);
					}
					break;
				case 16:
					// Configuration reply, which needs at least 15 bytes. Prices are stored in
					// hundredths, e.g. 150 gives 1.5. The valley times are 16-bit minute counts
					// divided by 60, e.g. 0x01 0x68 = 360 gives 6.
					if (tag < Config.meters.size() && cmd.length > 14) {
						Config.meters.get(tag).isConfig = true;
						// 灯是否关闭
						Config.meters.get(tag).isLed = (cmd[11] != 1);
						Config.meters.get(tag).valleyUsed = cmd[4] == 1 ? true : false;
						Config.meters.get(tag).ordinaryPrice = (float) (cmd[5] & 0xff) / (float) 100;
						Config.meters.get(tag).valleyPrice = (float) (cmd[6] & 0xff) / (float) 100;
						Config.meters.get(tag).valleyStart = (((cmd[7] & 0xff) << 8) | (cmd[8] & 0xff)) / 60;
						Config.meters.get(tag).valleyEnd = (((cmd[9] & 0xff) << 8) | (cmd[10] & 0xff)) / 60;
						// Icon name is the fixed prefix plus the unsigned icon index from byte 12;
						// it is persisted per meter address.
						Config.meters.get(tag).iconName="ic_appliance"+(cmd[12]&0xff);
						SharedPreferencesUtil.setData(mContext,Config.meters.get(tag).address+"name",Config.meters.get(tag).iconName);
						// A protection value of 0 from the meter is replaced by 3680.
						if ((((cmd[13] & 0xff) << 8) | (cmd[14] & 0xff))==0) {
							Config.meters.get(tag).powerProtect=3680;
						}else{
							Config.meters.get(tag).powerProtect=(((cmd[13] & 0xff) << 8) | (cmd[14] & 0xff));
						}
						if (Config.settingHandler != null) {
							Config.settingHandler.sendEmptyMessage(4);
						}
						// Chains straight into a status request, so a meter that has just been
						// configured reports live values without waiting for the next sync pass.
						GetStatus(tag);
					}
					break;
				case 17:
					if (tag < Config.meters.size() && cmd.length >= 20) {
						StringBuffer sb = new StringBuffer();
						// Bytes 4–19 hold the 16-character serial number, each byte cast directly
						// to a char.
						for(int i =4; i<20;i++) {
							sb.append( String.valueOf((char)cmd[i]));
						}

						Config.meters.get(tag).sn = sb.toString();
						Config.settingHandler.sendEmptyMessage(Config.CMD_GET_SN);

					}
					break;
				case 19:
					break;
				case 22:
					Log.e("fangdao","");
					msg.what = Config.BLE_GET_BURGLAR;
					bundle.putByteArray("DATA", cmd);
					msg.setData(bundle);
					if(Config.settingHandler != null){
						Config.settingHandler.sendMessage(msg);
					}
					break;

				case 23:

					if (cmd.length <= 5) {
						break;
					}
					// A sub-type of 0 or 1 is a password result. cmd[4] == 0 marks the password
					// accepted and refreshes the list; any other value raises the password-error
					// prompt. Either way isPwdData stops the password from being resent.
					if((cmd[5]==0||cmd[5]==1)&&tag<Config.meters.size()) {
						Log.e(TAG,"");
						Config.meters.get(tag).isPwdData = true;
						Config.meters.get(tag).isPwd = cmd[4] == 0;
						if (Config.changePasswordHandler != null) {
							Message message = new Message();
							message.arg1 = cmd[4];
							message.what = Config.CHANGE_PASSWORD_BACK;
							Config.changePasswordHandler.sendMessage(message);
						}
						if (Config.mainHandler != null) {
							if (cmd[4] == 0) {
								Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
							} else {
								Config.mainHandler.sendEmptyMessage(Config.PASSWORD_IS_ERROR);
							}

						}
					}else if(cmd[5]==2){
						if (Config.changePasswordHandler != null) {
							Message message = new Message();
							message.arg1 = cmd[4];
							message.what = Config.RESTORE_NAME_BACK;
							Config.changePasswordHandler.sendMessage(message);
						}
					}

					break;
				default:
					break;
				}
			} else {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// Start of a fragmented packet. cmdlen comes from the length byte cmd[1] plus the
				// header and trailer size, e.g. cmd[1] = 30 gives 34. A first piece longer than
				// procmd is not stored.
				if (lastpos == 0&&cmd.length > 2&&cmd.length <= procmd.length&&cmd[0]==(byte)0xf) {
					if (cmd[2]==4) {
						cmdlen = (cmd[1] & 0xff) + 2;
					}else{
						cmdlen = (cmd[1] & 0xff) + 4;
					}

					System.arraycopy(cmd, 0, procmd, 0, cmd.length);

					lastpos = cmd.length;
				} else if (lastpos != 0 && lastpos + cmd.length < 256) {
					System.arraycopy(cmd, 0, procmd, lastpos, cmd.length);
					lastpos = lastpos + cmd.length;
				}
				byte[] command = new byte[cmdlen];
				// The packet is complete once the collected bytes reach cmdlen. For example, with
				// cmdlen 34, a 20-byte piece followed by another 20 bytes gives lastpos 40 ≥ 34,
				// and only the first 34 bytes are dispatched.
				if ((cmdlen != 0) && (cmdlen <= lastpos)) {
					// 当成完整时则处理数据并清楚缓存区。
					if (lastpos != 0) {
						// Commands 10, 11 and 12 go to the energy-history screen and 20 goes to
						// the schedule screen. Any other command is discarded, but the buffer is
						// still cleared.
						switch (procmd[2]) {
						case 10:
						case 11:
						case 12:

							msg.what = Config.BLE_GET_ENERGY;
							System.arraycopy(procmd, 0, command, 0, cmdlen);
							bundle.putByteArray("DATA", command);
							msg.setData(bundle);
							if (Config.MyFragmentActHandler != null) {
								Config.MyFragmentActHandler.sendMessage(msg);
							}
							System.out.println("" + byte2string(command));
							break;
						case 20:
							msg.what = Config.BLE_GET_RULE;
							System.arraycopy(procmd, 0, command, 0, cmdlen);
							bundle.putByteArray("DATA", command);
							msg.setData(bundle);
							Config.schedulleHandler.sendMessage(msg);
							break;
						default:
							break;
						}
						cleanProcmd();
						lastpos = 0;
						cmdlen = 0;
						System.out.println("");
					}
				} else {
					System.out.println("");
					// 数据不完整时什么也不干表示需要合并
				}

			}

		}

	}

	/**
	 * Version read reply. Bytes 11 and 12 become "major.minor" as signed decimals, e.g. 1 and 5
	 * give "1.5". The whole packet becomes a lowercase hex string with two digits per byte, e.g.
	 * 0x0A gives "0a". That string is sent to the update server, and the configuration is then
	 * requested. A packet shorter than 13 bytes throws and is caught here.
	 */
	private void analyDataVer(int tag, byte[] cmd) {
		try {
			Config.meters.get(tag).isReadVer = true;
			Config.meters.get(tag).ver = String.format("%d.%d",
					cmd[11], cmd[12]);
			Config.meters.get(tag).sixteenCode = "";
			for (int i = 0; i < cmd.length; i++) {
				int high=(cmd[i] & 0xFF)/16;
				Config.meters.get(tag).sixteenCode=Config.meters.get(tag).sixteenCode+Integer.toHexString(high);
				int low=(cmd[i] & 0xFF)%16;
				Config.meters.get(tag).sixteenCode=Config.meters.get(tag).sixteenCode+Integer.toHexString(low);
			}
			getServerVer(tag,Config.meters.get(tag).sixteenCode);
			GetSynConfig(tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Device-name read reply: the raw bytes are decoded as UTF-8 and the meter list is saved
	 * through Config.writeList.
	 */
	private void analyDataName(int tag, byte[] cmd) {
		try {
			Config.meters.get(tag).name = new String(cmd, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Config.meters.get(tag).isName = true;
		Config.meters.get(tag).isLink = 0;

		Config.writeList();
		if (Config.settingHandler != null) {
			Config.settingHandler.sendEmptyMessage(Config.BLE_SET_NAME);
		}
	}

	/**
	 * Runs after service discovery. It maps the characteristics, sends the stored password if it
	 * is not yet confirmed, and starts the first missing sync step: time, then name, then version,
	 * then configuration, otherwise status. Notifications are enabled last, on the characteristic
	 * found under 0xFFF4.
	 */
	private void analyDiscovered(int tag) {
		System.out.printf("Action Gatt services discovered\n");
		displayGattServices(tag,
				Config.bluetoothService.getSupportedGattServices(tag));
		if (!Config.meters.get(tag).isPwdData){
			String password = (String) SharedPreferencesUtil.getData(mContext, "newPassword"+Config.meters.get(tag).address, "0000");
			changePassword(tag, 0, password, "0000");
		}
		if (!Config.meters.get(tag).isTime) {
			SynTime(tag);
		} else if (!Config.meters.get(tag).isName) {
			SynName(tag);
		} else if (Config.meters.get(tag).ver.equals("")) {
			SynVer(tag);
		} else if (!Config.meters.get(tag).isConfig){
			GetSynConfig(tag);
		} else {
			GetStatus(tag);
		}
		if (Config.mainHandler != null) {
			Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
		}

		Config.bluetoothService.setCharacteristicNotification(tag,
				Config.meters.get(tag).mGattNotify, true);
	}

	// Maps the known characteristic UUIDs to the meter's GATT handles.
	private void displayGattServices(int tag,
			List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				System.out.printf("", (int)gattCharacteristic.getUuid().timestamp());
				switch ((int)gattCharacteristic.getUuid().timestamp()) {
				case 0x2A00:
					Config.meters.get(tag).mGattServer = gattCharacteristic;
					break;
				case 0xFFF3:
					Config.meters.get(tag).connectionState=Config.CONNECTED;
					Config.meters.get(tag).isLink = 0;
					Config.meters.get(tag).mGattWrite = gattCharacteristic;
					break;
				case 0xFFF4:
					Config.meters.get(tag).mGattNotify = gattCharacteristic;
					break;
				case 0xFFF1:
					Config.meters.get(tag).mGattReadVer = gattCharacteristic;
					break;

				default:
					break;
				}
			}
		}

	}

	@SuppressLint("NewApi")
	private void SynTime(int tag) {
		// Time packet template: header 0x0f, length 0x0c and command 0x01. Bytes 4–10 are
		// overwritten with second, minute, hour, day, month and the two year bytes, and the
		// checksum goes to index 13 before the two 0xff trailer bytes.
		short[] data = new short[] { 0x0f, 0x0c, 0x01, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x08, 0x07, 0x00, 0x00, 0x00, (short) 0xff,
				(short) 0xff };

		data[4+ 0] =  (short) Calendar.getInstance().get(Calendar.SECOND);
		data[4 + 1] = (short) Calendar.getInstance().get(Calendar.MINUTE);
		data[4 + 2] = (short) Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		data[4 + 3] = (short) Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so 1 is added to send months as 1–12.
		data[4 + 4] = (short) (Calendar.getInstance().get(Calendar.MONTH) + 1);
		data[4 + 5] = (short) (Calendar.getInstance().get(Calendar.YEAR) / 256);
		data[4 + 6] = (short) (Calendar.getInstance().get(Calendar.YEAR) % 256);

		// The checksum starts at 1 and adds bytes 2 through 12, keeping only the low 8 bits; the
		// same rule is used in changePassword.
		int checksum = 1;
		for (int i = 2; i < data.length - 3; i++) {
			checksum = checksum + data[i];
		}
		data[data.length - 3] = (short) (checksum & 0xff);

		if (Config.meters.get(tag).mGattWrite != null) {
			byte[] byteresult = new byte[data.length];

			for (int i = 0; i < data.length; i++) {
				byteresult[i] = (byte) (data[i] & 0xff);
			}
			Config.meters.get(tag).mGattWrite.setValue(byteresult);
			Config.bluetoothService.writeCharacteristic(tag,
					Config.meters.get(tag).mGattWrite);
		}

	}

	/**
	 * Reads the characteristic found under 0xFFF1; the reply arrives as ACTION_DATA_VER and is
	 * parsed by analyDataVer.
	 */
	private void SynVer(int tag) {
		Config.bluetoothService.readCharacteristic(tag, Config.meters.get(tag).mGattReadVer);
	}

	/**
	 * Reads the characteristic found under 0x2A00; the reply arrives as ACTION_DATA_NAME and is
	 * parsed by analyDataName.
	 */
	private void SynName(int tag) {
		Config.bluetoothService.readCharacteristic(tag, Config.meters.get(tag).mGattServer);
	}

	/**
	 * Queues the fixed status request with command byte 0x04; the meter's reply is parsed in case
	 * 4 of analyAvailable.
	 */
	private void GetStatus(int tag) {
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, tag, new byte[]{0x0f, 0x05, 0x04, 0x00, 0x00, 0x00, 0x05, (byte) 0xff, (byte) 0xff});
	}

	/**
	 * Queues the fixed configuration request with command byte 0x10; the meter's reply is parsed
	 * in case 16 of analyAvailable.
	 */
	private void GetSynConfig(int tag){
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, tag, new byte[]{0x0f, 0x05, 0x10, 0x00, 0x00, 0x00, 0x11, (byte) 0xff, (byte) 0xff});
	}

	private void getServerVer(int tag, String sixteenCode ) {
		Message msg = new Message();
		Bundle bundle=new Bundle();
		// The reply handler and meter index travel with the request, so the response can return as
		// URL_GETVER with the same arg1.
		msg.obj = handler;
		msg.arg1 = tag;
		msg.what = Config.URL_GETVER;
		String query = String.format("", sixteenCode);
		bundle.putString("msg", query);
		bundle.putString("url", "http://upgrade.example");
		msg.setData(bundle);
		Config.netThread.getHandler().sendMessage(msg);
	}

	/**
	 * Reads the first element of the server's JSON array and flags an update when its version,
	 * parsed as a float, is greater than the meter's, e.g. "1.5" against "1.4". The upgrade hint
	 * is sent only while Config.isFistUpgrade is true, then the flag is cleared. A non-numeric
	 * version throws NumberFormatException, which this catch does not handle.
	 */
	private void analyBulbVer(int tag, String result) {
		try {
			if (result != null) {
				JSONArray reslutJson = new JSONArray(result);
				JSONObject versionInfo = reslutJson.getJSONObject(0);
				Config.meters.get(tag).newVer = versionInfo.getString("version");
				Config.meters.get(tag).newVerChecksum = versionInfo.getInt("checksum");
				Config.meters.get(tag).newVerUrl = versionInfo.getString("download_url");
				if (Float.parseFloat(Config.meters.get(tag).newVer) > Float.parseFloat(Config.meters.get(tag).ver)) {
					Config.meters.get(tag).isNewVer = true;
					if (Config.isFistUpgrade){
						Message msg = new Message();
						msg.arg1 = tag;
						msg.what = Config.CMD_HINT_UPGRADE;
						if(Config.mainHandler != null) Config.mainHandler.sendMessage(msg);
						Config.isFistUpgrade = false;
					}
				}
				if (Config.mainHandler != null) Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Description:修改密码
	 * tag：该设备在Config.meters下的标记
	 * type：命令类型
	 * curPwd：当前密码
	 * newPwd：新密码
	 */
	private void changePassword(int tag,int type,String curPwd,String newPwd) {
		// Packet layout: command byte 0x17, type in byte 4, the third argument's four digits in
		// bytes 5–8, the fourth argument's four digits in bytes 9–12, and the checksum in byte 13.
		byte[] data = {0x0f, 0x0c, 0x17, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff};
		data[4] = (byte) type;

		// Both strings must have at least four characters, each a decimal digit; otherwise
		// substring or parseInt throws.
		for (int i = 0; i < 4; i++) {
			data[5 + i] = (byte) Integer.parseInt((curPwd.substring(i, i + 1)));
		}
		for (int i = 0; i < 4; i++) {
			data[9 + i] = (byte) Integer.parseInt((newPwd.substring(i, i + 1)));
		}

		// Worked checksum: type 0 with third argument "1234" and fourth "0000" gives 1 + 23 + 0 +
		// 10 + 0 = 34, so byte 13 is 0x22.
		int checksum = 1;
		for (int i = 2; i < 13; i++) {
			checksum = checksum + data[i];
		}

		data[13] = (byte) (checksum & 0xff);

		Config.sendMsg(handler, Config.WRITE_BLE_DATA, tag, data);
	}

	/**
	 * Each run services only meter opCurMeter. A disconnected meter gets a connect attempt with
	 * its sync flags cleared. A connected meter gets its password resent if unconfirmed, plus one
	 * request for its first missing step. The runnable reposts itself after 150 ms until the last
	 * meter, then stops; the next pass needs another BLE_SYNC.
	 */
	Runnable synState = new Runnable() {

		@Override
		public void run() {
			Log.e("BleThread", "opCurMeter="+opCurMeter);
			if (Config.meters.size()!=0&&Config.isUpdate==false) {
				if (Config.bluetoothService != null && Config.bluetoothAdapter != null) {
					if (opCurMeter < Config.meters.size()) {
						// Resetting isTime, isPwd and isPwdData makes a reconnected meter repeat
						// password and time sync.
						if (Config.meters.get(opCurMeter).connectionState == Config.DISCONNECTED) {
							if (Config.bluetoothAdapter.isEnabled()) {
								Config.bluetoothService.connect(opCurMeter,
										Config.meters.get(opCurMeter).address);
								Config.meters.get(opCurMeter).isTime = false;
								Config.meters.get(opCurMeter).isPwd = false;
								Config.meters.get(opCurMeter).isPwdData = false;
							}
						} else if (Config.meters.get(opCurMeter).connectionState == Config.CONNECTED) {
							if( !Config.meters.get(opCurMeter).isPwdData){
								String password = (String) SharedPreferencesUtil.getData(mContext, "newPassword"+Config.meters.get(opCurMeter).address, "0000");

								changePassword(opCurMeter, 0, password, "0000");
							}
							if (opCurMeter<Config.meters.size()) {
								if (!Config.meters.get(opCurMeter).isReadVer) {
									SynVer(opCurMeter);
								} else if (!Config.meters.get(opCurMeter).isTime) {
									SynTime(opCurMeter);
								} else if (!Config.meters.get(opCurMeter).isName) {
									SynName(opCurMeter);
								} else if (Config.meters.get(opCurMeter).ver.equals("")) {
									SynVer(opCurMeter);
								} else if (!Config.meters.get(opCurMeter).isConfig){
									GetSynConfig(opCurMeter);
								}
								else {
									// Once every step is done, onOffDeviceStatus decides whether
									// status is polled for this meter (1), for the meter at
									// Config.flagItem (2), or not at all.
									if (Config.onOffDeviceStatus == 1){
										GetStatus(opCurMeter);
									}
									else if (Config.onOffDeviceStatus == 2){
										GetStatus(Config.flagItem);
									}

								}
							}

						}
					}
					if (Config.mainHandler != null) {
						Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
					}
					opCurMeter++;
					if (opCurMeter < Config.meters.size()) {
						if (Config.mainHandler != null) {
							Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
						}
						handler.postDelayed(this, 150);
					} else {
						scanTimes++;
						opCurMeter = 0;
						// Every third completed pass asks coverHandler to start a new device scan,
						// with arg1 set to 1.
						if (scanTimes >= 3) {
							scanTimes = 0;
							Message ms = new Message();
							ms.what = Config.BLE_SCAN_START;
							ms.arg1 = 1;
							Config.coverHandler.sendMessage(ms);
						}
					}
				} else {
					Log.d(TAG, "Config.bluetoothService==null");
					if (Config.mainHandler != null) {
						Config.mainHandler.sendEmptyMessage(Config.BLUETOOTHSERVICE);
					}
				}
			}else{
				Log.i(TAG, "没有设备停止发送");
			}
		}
	};

	/**
	 * Formats bytes as signed decimals, each followed by two spaces, e.g. {15, -1} gives "15  -1
	 * ".
	 */
	public String byte2string(byte[] cmd) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cmd.length; i++) {
			sb.append(cmd[i]+"  ");
		}
		return sb.toString();
	}

}
