package com.welnotro.meter.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welnotro.meter.actions.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The stand-in meter: a stand-in for the real Bluetooth LE energy-meter plug, written from
 * shared/protocol.md beside the project, that the app talks to under Robolectric. It answers
 * every frame of that page from the state it keeps below.
 *
 * Hook: {@link Radio} (shadow of BluetoothAdapter) lets an LE scan find every meter in range
 * and gives each meter's BluetoothDevice its name and a connection; {@link Link} (shadow of
 * BluetoothGatt) answers reads, writes and notifications. Both are named in
 * src/test/resources/robolectric.properties. Callbacks run on the calling thread.
 *
 * GATT: one service 0xFFF0 with 0x2A00 (read: name, UTF-8), 0xFFF1 (read: 13 bytes, [11]
 * major, [12] minor; written without response: firmware data, kept), 0xFFF3 (write: frames,
 * a frame may come in several writes), 0xFFF4 (notify: replies; descriptor 0x2902). Replies
 * to 0x0A, 0x0B, 0x0C and 0x14 come in notifications of at most 20 bytes, the others whole.
 * Notifications are sent only after the app wrote 0x2902 with notifications on. A frame with
 * a bad checksum is ignored (counted in badFrames).
 *
 * Defaults (the DEFAULT_ constants; a factory reset, 0x0F sub 0, sets name, prices, valley,
 * light, icon, limit, password, history, timer, rules and random switching back to them):
 * name Config.BLUETOOTHNAME, version 1.2, serial "SIM0000000000001", switched on, a 60 W load
 * (60000 mW, 261 mA) at 230 V 50 Hz, 12345 Wh in all, valley period off 22:00-06:00, prices
 * 30 and 15 cents, light on, icon 0, overload limit 3680 W, password 0000, no timer, no rules,
 * random switching off (weekdays 0, 18:00-23:00), history: hour i 20 + 5*i Wh, day i
 * 500 + 10*i Wh with 20 % valley, month i 15000 + 1000*i Wh with 25 % valley (oldest first).
 * Clock: the host's time until the app sets it (0x01); it runs with the wall clock, as the
 * app's Calendar does; a timer (0x08) fires on the main looper, its length after it was set,
 * as the test idles it.
 */
public class StandInMeter {
	public static final String DEFAULT_NAME = Config.BLUETOOTHNAME;
	public static final int DEFAULT_MAJOR = 1;
	public static final int DEFAULT_MINOR = 2;
	public static final String DEFAULT_SERIAL = "SIM0000000000001";
	public static final boolean DEFAULT_ON = true;
	public static final int DEFAULT_POWER_MW = 60000;
	public static final int DEFAULT_VOLTS = 230;
	public static final int DEFAULT_CURRENT_MA = 261;
	public static final int DEFAULT_HZ = 50;
	public static final long DEFAULT_TOTAL_WH = 12345;
	public static final boolean DEFAULT_VALLEY_ON = false;
	public static final int DEFAULT_VALLEY_START = 22 * 60;
	public static final int DEFAULT_VALLEY_END = 6 * 60;
	public static final int DEFAULT_ORDINARY_CENTS = 30;
	public static final int DEFAULT_VALLEY_CENTS = 15;
	public static final boolean DEFAULT_LIGHT_OFF = false;
	public static final int DEFAULT_ICON = 0;
	public static final int DEFAULT_LIMIT_W = 3680;
	public static final String DEFAULT_PASSWORD = "0000";
	public static final int DEFAULT_RANDOM_START_HOUR = 18;
	public static final int DEFAULT_RANDOM_END_HOUR = 23;
	public static final int DEFAULT_MONTH_VALLEY = 20;
	public static final int DEFAULT_YEAR_VALLEY = 25;

	static final UUID SERVICE = uuid(0xFFF0);
	static final UUID NAME = uuid(0x2A00);
	static final UUID VERSION = uuid(0xFFF1);
	static final UUID WRITE = uuid(0xFFF3);
	static final UUID NOTIFY = uuid(0xFFF4);
	static final UUID CCC = uuid(0x2902);

	// meters in range, by address
	private static final Map<String, StandInMeter> RANGE = new LinkedHashMap<String, StandInMeter>();

	public final String address;
	public String name = DEFAULT_NAME;
	public int major = DEFAULT_MAJOR;
	public int minor = DEFAULT_MINOR;
	public String serial = DEFAULT_SERIAL;
	// switched on; power and current are what the load draws while on
	public boolean on = DEFAULT_ON;
	public int powerMw = DEFAULT_POWER_MW;
	public int volts = DEFAULT_VOLTS;
	public int currentMa = DEFAULT_CURRENT_MA;
	public int hz = DEFAULT_HZ;
	public long totalWh = DEFAULT_TOTAL_WH;
	// settings
	public boolean valleyOn;
	public int valleyStart;
	public int valleyEnd;
	public int ordinaryCents;
	public int valleyCents;
	public boolean lightOff;
	public int icon;
	public int limitW;
	public String password;
	// history, oldest first; a day hour below 0 has no data (FF FF)
	public int[] dayWh = new int[24];
	public int[] monthWh = new int[30];
	public int[] monthValley = new int[30];
	public int[] yearWh = new int[12];
	public int[] yearValley = new int[12];
	// timer: action 0 none, 1 on, 2 off; when = second, minute, hour, day, month, year-2000
	public int timerAction;
	public int[] timerWhen = new int[6];
	public long timerDueAt; // SystemClock.uptimeMillis() when it fires
	public long timerLength; // its length in seconds, as set
	public final List<Rule> rules = new ArrayList<Rule>();
	// random switching
	public boolean randomOn;
	public int randomWeekdays;
	public int randomStartHour;
	public int randomStartMinute;
	public int randomEndHour;
	public int randomEndMinute;
	// firmware data written to 0xFFF1 since the last "make ready"
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	// every frame with a good checksum, and how many were ignored
	public final List<byte[]> frames = new ArrayList<byte[]>();
	public int badFrames;
	// clock: meter time in ms at clockAt (the phone's wall clock, ms: the app's Calendar runs in
	// real time, not on the looper's fake time)
	public long clockMillis = Calendar.getInstance().getTimeInMillis();
	public long clockAt = clockMillis;

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private Handler clock;

	public static class Rule {
		public int id;
		public boolean enabled;
		public int action; // 1 on, 0 off
		public int weekdays; // bit 0 Sunday
		public int[] date = new int[3]; // as Config.rule.date: year-2000, month 1..12, day of month-1
		public int hour;
		public int minute;
	}

	public StandInMeter(String address) {
		this.address = address;
		factoryReset();
	}

	/** Puts a new meter in range under this address (replacing one there). */
	public static StandInMeter placeInRange(String address) {
		StandInMeter meter = new StandInMeter(address);
		synchronized (RANGE) {
			RANGE.put(address, meter);
		}
		return meter;
	}

	/** The meter in range under this address, or null. */
	public static StandInMeter find(String address) {
		synchronized (RANGE) {
			return RANGE.get(address);
		}
	}

	public static List<StandInMeter> inRange() {
		synchronized (RANGE) {
			return new ArrayList<StandInMeter>(RANGE.values());
		}
	}

	/** No meter in range any more (between tests). */
	public static void clearRange() {
		for (StandInMeter meter : inRange()) {
			meter.cancelTimer();
		}
		synchronized (RANGE) {
			RANGE.clear();
		}
	}

	/** The meter's time now. */
	public synchronized Calendar now() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(clockMillis + Calendar.getInstance().getTimeInMillis() - clockAt);
		return c;
	}

	/** The firmware data received since the last "make ready". */
	public synchronized byte[] firmwareData() {
		return firmware.toByteArray();
	}

	private void factoryReset() {
		name = DEFAULT_NAME;
		valleyOn = DEFAULT_VALLEY_ON;
		valleyStart = DEFAULT_VALLEY_START;
		valleyEnd = DEFAULT_VALLEY_END;
		ordinaryCents = DEFAULT_ORDINARY_CENTS;
		valleyCents = DEFAULT_VALLEY_CENTS;
		lightOff = DEFAULT_LIGHT_OFF;
		icon = DEFAULT_ICON;
		limitW = DEFAULT_LIMIT_W;
		password = DEFAULT_PASSWORD;
		for (int i = 0; i < 24; i++) {
			dayWh[i] = 20 + 5 * i;
		}
		for (int i = 0; i < 30; i++) {
			monthWh[i] = 500 + 10 * i;
			monthValley[i] = DEFAULT_MONTH_VALLEY;
		}
		for (int i = 0; i < 12; i++) {
			yearWh[i] = 15000 + 1000 * i;
			yearValley[i] = DEFAULT_YEAR_VALLEY;
		}
		cancelTimer();
		rules.clear();
		randomOn = false;
		randomWeekdays = 0;
		randomStartHour = DEFAULT_RANDOM_START_HOUR;
		randomStartMinute = 0;
		randomEndHour = DEFAULT_RANDOM_END_HOUR;
		randomEndMinute = 0;
	}

	// ---------------------------------------------------------------- GATT side

	/** A new service for one connection. */
	BluetoothGattService newService() {
		BluetoothGattService service = new BluetoothGattService(SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(NAME,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
		service.addCharacteristic(new BluetoothGattCharacteristic(VERSION,
				BluetoothGattCharacteristic.PROPERTY_READ
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		return service;
	}

	/** What a read of this characteristic gives. */
	synchronized byte[] read(UUID uuid) {
		if (NAME.equals(uuid)) {
			return name.getBytes(StandardCharsets.UTF_8);
		}
		if (VERSION.equals(uuid)) {
			byte[] v = new byte[13];
			v[11] = (byte) major;
			v[12] = (byte) minor;
			return v;
		}
		return new byte[0];
	}

	/** Takes a write; gives the notifications it answers with. */
	synchronized List<byte[]> write(UUID uuid, byte[] value) {
		List<byte[]> replies = new ArrayList<byte[]>();
		if (value == null) {
			return replies;
		}
		if (VERSION.equals(uuid)) {
			firmware.write(value, 0, value.length);
			return replies;
		}
		if (!WRITE.equals(uuid)) {
			return replies;
		}
		// a frame starts with 0F; its length is L + 4
		if (pending.size() == 0 && (value.length == 0 || value[0] != 0x0F)) {
			badFrames++;
			return replies;
		}
		pending.write(value, 0, value.length);
		byte[] buf = pending.toByteArray();
		if (buf.length < 2 || buf.length < (buf[1] & 0xFF) + 4) {
			return replies; // the rest comes in the next write
		}
		pending.reset();
		byte[] frame = Arrays.copyOf(buf, (buf[1] & 0xFF) + 4);
		if (!checked(frame)) {
			badFrames++;
			return replies;
		}
		frames.add(frame);
		answer(frame, replies);
		return replies;
	}

	static boolean checked(byte[] f) {
		int l = f[1] & 0xFF;
		if (l < 5) {
			return false;
		}
		int sum = 1;
		for (int i = 2; i <= l; i++) {
			sum += f[i];
		}
		return (sum & 0xFF) == (f[l + 1] & 0xFF);
	}

	// ---------------------------------------------------------------- the frames

	private void answer(byte[] f, List<byte[]> replies) {
		int cmd = f[2] & 0xFF;
		switch (cmd) {
		case 0x01: { // time
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(u(f, 9) * 256 + u(f, 10), u(f, 8) - 1, u(f, 7), u(f, 6), u(f, 5), u(f, 4));
			clockMillis = c.getTimeInMillis();
			clockAt = Calendar.getInstance().getTimeInMillis();
			replies.add(ack(cmd));
			break;
		}
		case 0x02: { // name, zero padded
			int end = 4;
			while (end <= 23 && end <= (f[1] & 0xFF) && f[end] != 0) {
				end++;
			}
			name = new String(f, 4, end - 4, StandardCharsets.UTF_8);
			replies.add(ack(cmd));
			break;
		}
		case 0x03: // switch
			on = u(f, 4) == 1;
			replies.add(ack(cmd));
			break;
		case 0x04: { // status
			int power = on ? powerMw : 0;
			int current = on ? currentMa : 0;
			replies.add(frame(cmd, new byte[] { (byte) (on ? 1 : 0),
					(byte) (power >> 16), (byte) (power >> 8), (byte) power,
					(byte) volts, (byte) (current >> 8), (byte) current, (byte) hz, 0, 0,
					(byte) (totalWh >> 24), (byte) (totalWh >> 16), (byte) (totalWh >> 8), (byte) totalWh }));
			break;
		}
		case 0x05: // overload limit
			limitW = u(f, 4) << 8 | u(f, 5);
			replies.add(ack(cmd));
			break;
		case 0x08: // timer
			setTimer(u(f, 4), new int[] { u(f, 5), u(f, 6), u(f, 7), u(f, 8), u(f, 9), u(f, 10) });
			replies.add(ack(cmd));
			break;
		case 0x09: { // timer request
			long length = timerAction == 0 ? 0 : timerLength;
			byte[] p = new byte[10];
			p[0] = (byte) timerAction;
			for (int i = 0; i < 6; i++) {
				p[1 + i] = (byte) (timerAction == 0 ? 0 : timerWhen[i]);
			}
			p[7] = (byte) (length >> 16);
			p[8] = (byte) (length >> 8);
			p[9] = (byte) length;
			replies.add(frame(cmd, p));
			break;
		}
		case 0x0A: { // day history
			byte[] p = new byte[48];
			for (int i = 0; i < 24; i++) {
				int wh = dayWh[i] < 0 ? 0xFFFF : dayWh[i];
				p[2 * i] = (byte) (wh >> 8);
				p[2 * i + 1] = (byte) wh;
			}
			split(frame(cmd, p), replies);
			break;
		}
		case 0x0B: // month history
			split(frame(cmd, history(monthWh, monthValley)), replies);
			break;
		case 0x0C: // year history
			split(frame(cmd, history(yearWh, yearValley)), replies);
			break;
		case 0x0F: // settings
			switch (u(f, 4)) {
			case 0x00:
				factoryReset();
				break;
			case 0x01:
				valleyOn = u(f, 5) == 1;
				valleyStart = u(f, 6) << 8 | u(f, 7);
				valleyEnd = u(f, 8) << 8 | u(f, 9);
				break;
			case 0x02:
				Arrays.fill(dayWh, 0);
				Arrays.fill(monthWh, 0);
				Arrays.fill(monthValley, 0);
				Arrays.fill(yearWh, 0);
				Arrays.fill(yearValley, 0);
				break;
			case 0x03:
				icon = u(f, 5);
				break;
			case 0x04:
				ordinaryCents = u(f, 5);
				valleyCents = u(f, 6);
				break;
			case 0x05:
				lightOff = u(f, 5) == 1;
				break;
			default:
				break;
			}
			replies.add(ack(cmd));
			break;
		case 0x10: // settings request
			replies.add(frame(cmd, new byte[] { (byte) (valleyOn ? 1 : 0), (byte) ordinaryCents,
					(byte) valleyCents, (byte) (valleyStart >> 8), (byte) valleyStart,
					(byte) (valleyEnd >> 8), (byte) valleyEnd, (byte) (lightOff ? 1 : 0), (byte) icon,
					(byte) (limitW >> 8), (byte) limitW }));
			break;
		case 0x11: // serial number
			replies.add(frame(cmd, Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 16)));
			break;
		case 0x13: // rule
			rule(f);
			replies.add(ack(cmd));
			break;
		case 0x14: { // rules page
			int from = u(f, 4) * 4;
			int n = Math.max(0, Math.min(4, rules.size() - from));
			byte[] p = new byte[1 + 12 * n];
			p[0] = (byte) rules.size();
			for (int i = 0; i < n; i++) {
				Rule r = rules.get(from + i);
				int o = 1 + 12 * i;
				p[o] = (byte) r.id;
				p[o + 1] = (byte) (r.enabled ? 1 : 0);
				p[o + 2] = (byte) r.action;
				p[o + 3] = (byte) r.weekdays;
				p[o + 4] = (byte) r.date[0];
				p[o + 5] = (byte) r.date[1];
				p[o + 6] = (byte) r.date[2];
				p[o + 7] = (byte) r.hour;
				p[o + 8] = (byte) r.minute;
			}
			split(frame(cmd, p), replies);
			break;
		}
		case 0x15: // random switching
			randomOn = u(f, 4) == 1;
			randomWeekdays = u(f, 5);
			randomStartHour = u(f, 6);
			randomStartMinute = u(f, 7);
			randomEndHour = u(f, 8);
			randomEndMinute = u(f, 9);
			replies.add(ack(cmd));
			break;
		case 0x16: // random switching request
			replies.add(frame(cmd, new byte[] { (byte) (randomOn ? 1 : 0), (byte) randomWeekdays,
					(byte) randomStartHour, (byte) randomStartMinute, (byte) randomEndHour,
					(byte) randomEndMinute }));
			break;
		case 0x17: { // password
			int type = u(f, 4);
			String first = digits(f, 5);
			int result = 1;
			if (type == 0) {
				result = first.equals(password) ? 0 : 1;
			} else if (type == 1) {
				if (digits(f, 9).equals(password)) {
					password = first;
					result = 0;
				}
			} else if (type == 2) {
				password = DEFAULT_PASSWORD;
				result = 0;
			}
			replies.add(frame(cmd, new byte[] { (byte) result, (byte) type }));
			break;
		}
		case 0xFF: { // firmware
			int sub = u(f, 4);
			int result = sub;
			if (sub == 0) {
				firmware.reset();
			} else if (sub == 2) {
				int sum = 1;
				for (byte b : firmware.toByteArray()) {
					sum += b & 0xFF;
				}
				result = (sum & 0xFFFF) == (u(f, 5) << 8 | u(f, 6)) ? 2 : 3;
			}
			replies.add(frame(cmd, new byte[] { (byte) result, 0 }));
			break;
		}
		default:
			break;
		}
	}

	private void rule(byte[] f) {
		int sub = u(f, 4);
		int id = u(f, 5);
		Rule found = null;
		for (Rule r : rules) {
			if (r.id == id) {
				found = r;
			}
		}
		if (sub == 2) {
			rules.remove(found);
			return;
		}
		Rule r;
		if (sub == 0) {
			r = new Rule();
			// lowest free id
			r.id = 0;
			boolean taken = true;
			while (taken) {
				taken = false;
				for (Rule o : rules) {
					if (o.id == r.id) {
						taken = true;
						r.id++;
					}
				}
			}
			rules.add(r);
		} else if (sub == 1 && found != null) {
			r = found;
		} else {
			return;
		}
		r.enabled = u(f, 6) == 1;
		r.action = u(f, 7);
		r.weekdays = u(f, 8);
		r.date = new int[] { u(f, 9), u(f, 10), u(f, 11) };
		r.hour = u(f, 12);
		r.minute = u(f, 13);
	}

	private void setTimer(int action, int[] when) {
		cancelTimer();
		if (action == 0) {
			return;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000 + when[5], when[4] - 1, when[3], when[2], when[1], when[0]);
		long length = Math.max(0, c.getTimeInMillis() - now().getTimeInMillis());
		timerAction = action;
		timerWhen = when;
		timerDueAt = SystemClock.uptimeMillis() + length;
		timerLength = (length + 500) / 1000;
		if (clock == null) {
			clock = new Handler(Looper.getMainLooper());
		}
		clock.postAtTime(timerFires, timerDueAt);
	}

	private synchronized void cancelTimer() {
		if (clock != null) {
			clock.removeCallbacks(timerFires);
		}
		timerAction = 0;
		timerWhen = new int[6];
		timerDueAt = 0;
		timerLength = 0;
	}

	// the timer's moment: switch as asked and forget the timer
	private final Runnable timerFires = new Runnable() {
		@Override
		public void run() {
			synchronized (StandInMeter.this) {
				if (timerAction != 0) {
					on = timerAction == 1;
				}
				cancelTimer();
			}
		}
	};

	// ---------------------------------------------------------------- frame helpers

	static UUID uuid(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	// byte i of a frame, unsigned; 0 past its length
	private static int u(byte[] f, int i) {
		return i <= (f[1] & 0xFF) && i < f.length ? f[i] & 0xFF : 0;
	}

	private static String digits(byte[] f, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + 4; i++) {
			sb.append(u(f, i));
		}
		return sb.toString();
	}

	private static byte[] history(int[] wh, int[] valley) {
		byte[] p = new byte[4 * wh.length];
		for (int i = 0; i < wh.length; i++) {
			p[4 * i] = (byte) (wh[i] >> 16);
			p[4 * i + 1] = (byte) (wh[i] >> 8);
			p[4 * i + 2] = (byte) wh[i];
			p[4 * i + 3] = (byte) valley[i];
		}
		return p;
	}

	/** 0F L CMD 00 payload CHK FF FF, payload from byte 4 to L. */
	static byte[] frame(int cmd, byte[] payload) {
		int l = 3 + payload.length;
		byte[] f = new byte[l + 4];
		f[0] = 0x0F;
		f[1] = (byte) l;
		f[2] = (byte) cmd;
		System.arraycopy(payload, 0, f, 4, payload.length);
		int sum = 1;
		for (int i = 2; i <= l; i++) {
			sum += f[i];
		}
		f[l + 1] = (byte) sum;
		f[l + 2] = (byte) 0xFF;
		f[l + 3] = (byte) 0xFF;
		return f;
	}

	static byte[] ack(int cmd) {
		return frame(cmd, new byte[2]);
	}

	// notifications of at most 20 bytes
	private static void split(byte[] f, List<byte[]> replies) {
		for (int i = 0; i < f.length; i += 20) {
			replies.add(Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
		}
	}

	// ---------------------------------------------------------------- the hooks

	// gives the device of a meter in range its name and a connection
	void attach(BluetoothDevice device) {
		ShadowBluetoothDevice shadow = (ShadowBluetoothDevice) Shadow.extract(device);
		shadow.setName(name);
		shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				// out of range by now: no answer
				if (find(address) != StandInMeter.this) {
					return;
				}
				Link link = (Link) Shadow.extract(gatt);
				link.meter = StandInMeter.this;
				link.gatt = gatt;
				link.addDiscoverableService(newService());
				link.notifyConnection(address);
			}
		});
	}

	/** The phone's Bluetooth radio: an LE scan finds every meter in range. */
	@Implements(BluetoothAdapter.class)
	public static class Radio extends ShadowBluetoothAdapter {
		@Implementation
		protected synchronized BluetoothDevice getRemoteDevice(String address) {
			BluetoothDevice device = super.getRemoteDevice(address);
			StandInMeter meter = find(address);
			if (meter != null) {
				meter.attach(device);
			}
			return device;
		}

		@Implementation
		protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
			if (!super.startLeScan(serviceUuids, callback)) {
				return false;
			}
			// The first results reach the callback before startLeScan returns, where Android
			// reports them later.
			hear(callback);
			return true;
		}

		// the meters in range advertise once a second: a running scan hears each of them, also
		// one placed in range after the scan began
		private void hear(final BluetoothAdapter.LeScanCallback callback) {
			if (!getLeScanCallbacks().contains(callback)) {
				return;
			}
			for (StandInMeter meter : inRange()) {
				byte[] name = meter.name.getBytes(StandardCharsets.UTF_8);
				// advertising data: the complete local name
				byte[] record = new byte[2 + name.length];
				record[0] = (byte) (1 + name.length);
				record[1] = 0x09;
				System.arraycopy(name, 0, record, 2, name.length);
				// The RSSI is always -50 here, where Android passes the measured signal strength.
				callback.onLeScan(getRemoteDevice(meter.address), -50, record);
			}
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					hear(callback);
				}
			}, 1000);
		}
	}

	/** A GATT connection to a meter. */
	@Implements(BluetoothGatt.class)
	public static class Link extends ShadowBluetoothGatt {
		StandInMeter meter;
		BluetoothGatt gatt;
		// 0x2902 written with notifications on
		boolean notifying;

		private boolean live() {
			return meter != null && isConnected() && !isClosed();
		}

		@Implementation
		protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (!live()) {
				return false;
			}
			characteristic.setValue(meter.read(characteristic.getUuid()));
			return super.readCharacteristic(characteristic);
		}

		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (!live()) {
				return false;
			}
			List<byte[]> replies = meter.write(characteristic.getUuid(), characteristic.getValue());
			boolean written = super.writeCharacteristic(characteristic);
			// Replies reach onCharacteristicChanged before writeCharacteristic returns. On Android
			// the write only queues, and notifications come later on another thread.
			for (byte[] reply : replies) {
				notifyApp(reply);
			}
			return written;
		}

		private void notifyApp(byte[] value) {
			if (!notifying || !live()) {
				return;
			}
			for (BluetoothGattService service : getServices()) {
				BluetoothGattCharacteristic c = service.getCharacteristic(NOTIFY);
				if (c != null) {
					c.setValue(value);
					getGattCallback().onCharacteristicChanged(gatt, c, value);
				}
			}
		}

		@Implementation
		protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
				boolean enable) {
			// This only checks the notify property and registers nothing, so notifications here
			// depend on the 0x2902 write alone. Android delivers onCharacteristicChanged only for
			// a characteristic enabled by this call.
			return live() && characteristic != null
					&& (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
		}

		@Implementation
		protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
			if (!live()) {
				return false;
			}
			if (CCC.equals(descriptor.getUuid())) {
				byte[] v = descriptor.getValue();
				notifying = v != null && v.length > 0 && (v[0] & 0x01) != 0;
			}
			return super.writeDescriptor(descriptor);
		}

		// as on Android: the disconnection is reported later, and not at all once closed
		@Implementation
		protected void disconnect() {
			if (meter == null) {
				super.disconnect();
				return;
			}
			final String address = meter.address;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!isClosed()) {
						notifyDisconnection(address);
					}
				}
			});
		}
	}
}
