/*
 * Downloads a firmware image over HTTP and streams it to the selected meter in 20-byte packets,
 * with each step after the download driven by messages on one Handler. inits registers that
 * handler as Config.firmwareUpdateHandler, arms a 15 s failure timeout and starts a thread that
 * fetches the image and writes the opening command. Later steps run as START, SEND and
 * SEND_SUCCEED messages arrive, so the order is: download, start command, checksum check, packet
 * loop, finish command. The image, packet count and packet index are fields shared by that thread
 * and the handler. The Config flags isUpdate and isUpdateSendData mark which phase is active for
 * the back key.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.view.CustomDialog;
import com.welnotro.meter.view.CustomToast;
import com.welnotro.meter.view.FirmwareUpdateView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("HandlerLeak")
public class FirmwareUpdateActivity extends BaseActivity {
	private static final String TAG = "FirmwareUpdateActivity";
	
	private TextView progressPercentTv;
	private TextView statusTv;
	private TextView nameTv;
	private FirmwareUpdateView view;
	private TextView cancelTv;
	
	/**
	 * Firmware image as text; each char is cut to its low 8 bits when packed. It is written on the
	 * download thread, read by the handler, and stays null if the download fails.
	 */
	private char[] updateData;

	/**
	 * pkt is the number of 20-byte packets, rounded up; curpack is the index of the next packet to
	 * send and starts at 0.
	 */
	private int pkt, curpack;
	private CustomDialog.Builder builder;
	/**
	 * Runs on the thread that created the activity, so the view updates in these cases are
	 * allowed; every transfer step after the download enters through this switch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Config.FIRMWARE_UPDATE_START:
				sendUpgradeStartData();
				break;
			case Config.FIRMWARE_UPDATE_SEND:
				prepareUpgrade();
				break;
			case Config.FIRMWARE_UPDATE_SEND_SUCCEED:
				sendCurpack();
				break;
			case Config.FIRMWARE_UPDATE_SUCCEED:
				Config.isUpdate = false;
				Config.isUpdateSendData = false;
				
				CustomToast.makeText(FirmwareUpdateActivity.this, 
						getResources().getString(R.string.firmware_update_hint5));
				statusTv.setText(getResources().getText(R.string.firmware_update_hint5));
				cancelTv.setText(getResources().getText(R.string.firmware_update_hint5));
				// The packet loop tops out at 99, so 100 is only ever shown here.
				progressPercentTv.setText("100");
				view.setAngle(100);
				
				Config.meters.get(Config.flagItem).isName = false;
				Config.meters.get(Config.flagItem).isNewVer = false;
				break;
			case Config.FIRMWARE_UPDATE_FAILURE:
				// Timeout path, reached when no step removes the pending FAILURE message in time:
				// 15 s at start, 5 s between packets.
				Config.isUpdate = false;
				Config.isUpdateSendData = false;
				
				CustomToast.makeLoading(FirmwareUpdateActivity.this, getResources().getString(R.string.firmware_update_hint3));
				break;
			}
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.firmware_update_cancel:
			defaultFinish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing both flags on exit lets the back-key check and other readers treat the update
		// as over, even if it was cut short.
		Config.isUpdateSendData = false;
		Config.isUpdate = false;
		// The meter's later answers and the 15 s timeout no longer reach this screen.
		Config.firmwareUpdateHandler = null;
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_firmware_update);
	}

	@Override
	protected void initViews() {
		progressPercentTv = (TextView) findViewById(R.id.firmware_update_progress_percent);
		statusTv = (TextView) findViewById(R.id.firmware_update_status);
		view = (FirmwareUpdateView) findViewById(R.id.firmware_update_progress);
		nameTv = (TextView) findViewById(R.id.firmware_update_name);
		cancelTv = (TextView) findViewById(R.id.firmware_update_cancel);
	}

	@Override
	protected void initEvents() {
		cancelTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		CustomToast.makeLoading(this, getResources().getString(R.string.load));
		// Covers the download and the start exchange; prepareUpgrade removes it once the checksum
		// passes, and a failed download leaves it to fire.
		handler.sendEmptyMessageDelayed(Config.FIRMWARE_UPDATE_FAILURE, 15000);
		// Set before the download thread starts, so it is in place before the first command is
		// written.
		Config.firmwareUpdateHandler = handler;

		view.setScale(view.getLayoutParams().width, view.getLayoutParams().height);
		nameTv.setText(Config.meters.get(Config.flagItem).name);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Config.isUpdate = true;
				visitWeb();
			}
		}).start();
	}

	private void visitWeb() {
		// Spaces in the stored link are encoded as %20 because HttpPost rejects a URI that
		// contains raw spaces.
		String url = Config.meters.get(Config.flagItem).newVerUrl.replaceAll(" ", "%20");
		HttpPost httpRequest = new HttpPost(url);

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			String strResult = EntityUtils.toString(httpResponse.getEntity());
			updateData = new char[strResult.length()];
			updateData = strResult.toCharArray();
			System.out.println("resultByte length:+resultByte.length+,strResult length:"
					+ strResult.length() + ":" + updateData.length);
			System.out.println("update data byte length:" + strResult.getBytes().length
					+ ", char length:" + strResult.toCharArray().length);
			// The opening command goes out only after the whole image is stored; any exception
			// skips it, and the 15 s timeout then reports failure.
			sendUpgradeCancleData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendUpgradeCancleData() {
		byte[] dataBuf = new byte[]{0x0f, 0x06, (byte) 0xff, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff};

		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, dataBuf);
	}

	private void sendUpgradeStartData() {

		byte[] dataBuf = new byte[]{0x0f, 0x06, (byte) 0xff, 0x00, 0x01, 0x00, 0x00, 0x01, (byte) 0xff, (byte) 0xff};

		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, dataBuf);
	}

	private void prepareUpgrade() {
		if (updateData == null) {
			CustomToast.makeText(this, getResources().getString(R.string.firmware_update_hint2));
		} else {
			// Adds every char value into an int and compares the total with the checksum stored
			// for the meter; for example, chars 0x41 and 0x42 give 131.
			int fcheck = 0;
			for (int i = 0; i < updateData.length; i++) {
				fcheck += updateData[i];
			}
			System.out.printf("fcheck=%d\n", fcheck);

			if (fcheck != Config.meters.get(Config.flagItem).newVerChecksum) {
				System.out.println("checksum error");
				
				CustomToast.makeText(this, getResources().getString(R.string.firmware_update_hint2));
			} else {
				// Ceiling division: 45 chars give 45 / 20 = 2 with remainder 5, so pkt = 3, which
				// is two full packets and one of 5.
				pkt = updateData.length / 20;
				if (updateData.length % 20 != 0) {
					pkt++;
				}

				// From here until the last packet, the back key asks for confirmation before
				// leaving.
				Config.isUpdateSendData = true;

				// Only the first packet is sent here; each later packet goes out when a
				// SEND_SUCCEED message arrives.
				sendCurpack();
				CustomToast.dismiss();
				handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
			}
		}
	}

	private void sendCurpack() {
		// The last packet holds the remainder, or a full 20 bytes when the length is a multiple of
		// 20. It clears the timeout and the sending flag, then sends the finish command.
		if (curpack == pkt - 1) {
			handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);

			Config.isUpdateSendData = false;

			byte[] data = new byte[updateData.length - curpack * 20];

			for (int j = 0; j < updateData.length - curpack * 20; j++) {
				data[j] = (byte) (updateData[j + curpack * 20] & 0xff);
			}

			Config.sendMsg(handler, Config.WRITE_BLE_DATA_NO_RETURN, Config.flagItem, data);

			sendUpgradeFinishData();
		} else {
			byte[] data = new byte[20];
			for (int j = 0; j < 20; j++) {
				data[j] = (byte) (updateData[j + curpack * 20] & 0xff);
			}

			Config.sendMsg(handler, Config.WRITE_BLE_DATA_NO_RETURN, Config.flagItem, data);
			curpack += 1;

			handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
			// Progress is scaled to 99: with pkt = 3 it shows 33, then 66, leaving 100 for the
			// success message.
			progressPercentTv.setText(String.valueOf(curpack * 99 / pkt));
			view.setAngle(curpack * 99 / pkt);

			// Each full packet re-arms a 5 s timeout, which the next SEND_SUCCEED removes before
			// arming its own.
			handler.sendEmptyMessageDelayed(Config.FIRMWARE_UPDATE_FAILURE, 5000);
		}
	}

	private void sendUpgradeFinishData() {
		try {
			// Sleeps on the handler's thread, so the screen is blocked for 300 ms between the last
			// packet and the finish command.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] dataBuf_2 = new byte[10];
		dataBuf_2[0] = 0x0f;
		dataBuf_2[1] = 0x06;
		dataBuf_2[2] = (byte) 0xff;
		dataBuf_2[3] = (byte) 0x0;
		dataBuf_2[4] = 0x02;
		// Bytes 5 and 6 carry newVerChecksum + 1 as high and low byte: 4999 + 1 = 5000 gives 19
		// and 136.
		dataBuf_2[5] = (byte) (((Config.meters.get(
				Config.flagItem).newVerChecksum + 1) / 256) & 0xff);
		dataBuf_2[6] = (byte) (((Config.meters.get(Config.flagItem).newVerChecksum + 1) % 256) & 0xff);
		dataBuf_2[7] = 0x00;
		dataBuf_2[8] = (byte) 0xff;
		dataBuf_2[9] = (byte) 0xff;

		// Byte 7 is 1 plus the signed values of bytes 2 to 6, cut to 8 bits; byte 2 (0xff) adds -1
		// here, and 136 in byte 6 adds -120.
		int sum = 1;
		for (int i = 2; i < 7; i++) {
			sum += dataBuf_2[i];
		}

		dataBuf_2[7] = (byte) (sum & 0xff);

		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, dataBuf_2);
	}

	private void confirmFinish() {
		builder = new CustomDialog.Builder(this);
		builder.setMessage(R.string.firmware_update_hint4);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				defaultFinish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back during the packet loop asks for confirmation; in any other phase it leaves at
			// once.
			if (Config.isUpdateSendData) {
				confirmFinish();
			} else {
				defaultFinish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
