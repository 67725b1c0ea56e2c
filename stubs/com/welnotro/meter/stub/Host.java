package com.welnotro.meter.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.welnotro.meter.actions.Config;
import com.welnotro.meter.service.BluetoothService;
import com.welnotro.meter.service.ScanService;
import com.welnotro.meter.utils.StaticUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part that Robolectric leaves to a test: Bluetooth on, LE present, the
 * BluetoothService that CoverActivity binds, each ScanService and activity the app starts,
 * the main looper run in steps while the app's own threads (BleThread, NetThread) run for real,
 * and setting back the Config statics an app start leaves behind.
 */
public class Host {
	// main looper step and the real time the app's threads get per step
	public static final long STEP_MS = 100;
	public static final long THREAD_MS = 10;

	private static ActivityController<? extends Activity> current;
	private static final ArrayList<ActivityController<? extends Activity>> launched = new ArrayList<ActivityController<? extends Activity>>();
	private static ServiceController<ScanService> scan;
	private static int startId;

	/** Bluetooth on, FEATURE_BLUETOOTH_LE present, BluetoothService ready to bind. */
	public static void up() {
		// frames come at each vsync as the looper is run, as on a device (not all at once: the
		// search screen's endless animation would never let an idle end)
		ShadowChoreographer.setPaused(true);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothService.class),
				service.onBind(new Intent(app, BluetoothService.class)));
	}

	/** Starts the app as the launcher does. */
	public static Activity start(Class<? extends Activity> cls) {
		launch(Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)));
		return current();
	}

	/** The activity on top. */
	public static Activity current() {
		return current == null ? null : current.get();
	}

	/** Runs the main looper for ms (fake time), in steps, serving what the app asks for. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += STEP_MS) {
			serve();
			shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
			serve();
			try {
				// Android runs the app's threads alongside the main thread. Here they get only 10
				// ms of real time per 100 ms step of fake looper time, so their work can lag
				// several steps behind.
				Thread.sleep(THREAD_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Starts the services and activities the app asked for. */
	public static void serve() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		if (scan != null && shadowOf(scan.get()).isStoppedBySelf()) {
			scan.destroy();
			scan = null;
		}
		Intent intent;
		// Only ScanService starts are served. Any other service the app starts is dropped, where
		// Android would start it.
		while ((intent = app.getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& ScanService.class.getName().equals(intent.getComponent().getClassName())) {
				// a running service gets the new start, as on Android
				if (scan == null) {
					scan = Robolectric.buildService(ScanService.class, intent).create();
				}
				scan.withIntent(intent).startCommand(0, ++startId);
			}
		}
		while ((intent = app.getNextStartedActivity()) != null) {
			// broadcasts sent before the start wait behind the screen's next frame: run to it, so
			// they reach their receivers before the started activity is built, as on a device
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class
						.forName(intent.getComponent().getClassName());
				launch(Robolectric.buildActivity(cls, intent));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// the screen on top finished: the one below it comes back, as on Android
		if (current != null && current.get().isFinishing()) {
			ActivityController<? extends Activity> top = current;
			current = null;
			for (int i = launched.size() - 1; i >= 0 && current == null; i--) {
				Activity a = launched.get(i).get();
				if (launched.get(i) != top && !a.isFinishing() && !a.isDestroyed()) {
					current = launched.get(i);
				}
			}
			top.pause();
			if (current != null) {
				current.restart().resume();
			}
			top.stop();
			top.destroy();
		}
	}

	private static void launch(ActivityController<? extends Activity> next) {
		ActivityController<? extends Activity> previous = current;
		if (previous != null && !previous.get().isDestroyed()) {
			previous.pause();
		}
		next.setup();
		current = next;
		launched.add(next);
		if (previous != null && !previous.get().isDestroyed()) {
			previous.stop();
			if (previous.get().isFinishing()) {
				previous.destroy();
			}
		}
	}

	/**
	 * The app's process ends: its screens stop posting, its threads quit, and the Config
	 * statics are set back to what a fresh process has. Saved preferences and the meters in
	 * range stay.
	 */
	public static void reset() {
		for (ActivityController<? extends Activity> c : launched) {
			Activity a = c.get();
			try {
				Object h = a.getClass().getField("handler").get(a);
				if (h instanceof Handler) {
					((Handler) h).removeCallbacksAndMessages(null);
				}
			} catch (ReflectiveOperationException e) {
				// a screen without a public handler
			}
			if (!a.isDestroyed()) {
				if (c == current) {
					c.pause();
					c.stop();
				}
				c.destroy();
			}
		}
		launched.clear();
		current = null;
		if (scan != null) {
			scan.destroy();
			scan = null;
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// drop services asked for by the ended process
		}
		quit(Config.bleThread == null ? null : Config.bleThread.getHandler(), Config.bleThread);
		quit(Config.netThread == null ? null : Config.netThread.getHandler(), Config.netThread);

		Config.bleThread = null;
		Config.netThread = null;
		Config.meters = new ArrayList<Config.meter>();
		Config.newmeters = new ArrayList<Config.meter>();
		Config.rules = new ArrayList<Config.rule>();
		Config.newRule = null;
		Config.coverHandler = null;
		Config.mainHandler = null;
		Config.settingHandler = null;
		Config.randomGeneratorHandler = null;
		Config.firmwareUpdateHandler = null;
		Config.MyFragmentActHandler = null;
		Config.powerHandler = null;
		Config.energyHandler = null;
		Config.timerHandler = null;
		Config.schedulleHandler = null;
		Config.editScheduleHandler = null;
		Config.ruleListAdapterHandler = null;
		Config.changePasswordHandler = null;
		Config.setIconHandler = null;
		Config.tariffHandler = null;
		Config.bluetoothAdapter = null;
		Config.bluetoothService = null;
		Config.sharedPreferences = null;
		Config.token = null;
		Config.isUpdate = false;
		Config.isUpdateSendData = false;
		Config.isAppOpenBle = false;
		Config.isFirstSearch = true;
		Config.isFistUpgrade = true;
		Config.flagItem = 0;
		Config.flagruleItem = 0;
		Config.onOffDeviceStatus = 0;
		Config.newmodule = 0;
		Config.flaglanguageItem = 1;
		Config.flaglanguageItemNoSave = 1;
		Config.CURRENCY_SYMBOL = "EUR";
		Config.contact = "";
		Config.feedBack = "";
		Config.perElectricityPrice = null;
		// StaticUtil's last click, as a fresh process has it
		try {
			Field last = StaticUtil.class.getDeclaredField("lastClickTime");
			last.setAccessible(true);
			last.setLong(null, -1000);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void quit(Handler handler, Thread thread) {
		if (handler != null) {
			handler.getLooper().quit();
		}
		if (thread != null) {
			try {
				// A thread that does not end within 2 s is left running, where a real process end
				// would stop it.
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
