/*
 * Lets the user change the password of the meter at Config.flagItem, or reset it to "0000", by
 * sending requests to the Bluetooth thread and acting on its replies. inits publishes the handler
 * as Config.changePasswordHandler and loads the stored password into savedPassword. eventConfirm
 * checks the three fields against that copy and posts a CHANGE_PASSWORD message with arg1 1. The
 * forgot-password dialog posts the same message with arg1 2 and both passwords "0000". Replies
 * come back as CHANGE_PASSWORD_BACK or RESTORE_NAME_BACK, and only a success reply writes the
 * preference keyed by "newPassword" plus the meter address.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.view.CustomToast;
import com.welnotro.meter.view.RestoreNameDialog;

@SuppressLint("HandlerLeak")
public class ChangePasswordActivity extends BaseActivity {

	private final static String TAG = "ChangePasswordActivity";
	private ImageView titleLeftIv;// 返回按钮
	private TextView titleRightTv;// 确定保存按钮
	private TextView titleNameTv;// 标题

	private String currentPassword;// 当前密码
	private String newPassword;// 新密码
	private String confirmPassword;// 确认密码
	/**
	 * Copy of the stored password for the selected meter. inits fills it, using "0000" when
	 * nothing is stored, and a successful restore sets it back to "0000".
	 */
	private String savedPassword;
	private EditText currentPasswordEt;
	private EditText newPasswordEt;
	private EditText confirmPasswordEt;

	private InputMethodManager manager;
	private TextView mForgetPsdTv;
	private RestoreNameDialog mRestoreNameDialog;

	/**
	 * Receives the Bluetooth thread's replies once it is published as
	 * Config.changePasswordHandler. It is built with the activity, so it runs on the main thread
	 * and may touch the views.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Config.CHANGE_PASSWORD_BACK:
				// An arg1 of 0 means success: the new password typed at the last confirm press is
				// stored under the meter's key and the screen closes. Any other arg1 leaves the
				// screen open without a message.
				if (msg.arg1 == 0) {
					// Only eventConfirm sets newPassword, so a success reply before any confirm
					// press stores nothing and does not close the screen.
					if (newPassword != null) {
						SharedPreferencesUtil.setData(
								ChangePasswordActivity.this, "newPassword"
										+ Config.meters.get(Config.flagItem).address,
								newPassword);
						defaultFinish();
					}
				}
				break;
			case Config.RESTORE_NAME_BACK:
				// On success the saved password, its copy checked by eventConfirm and the
				// current-password field are all set back to "0000"; arg1 of 1 only shows a failure toast.
				if (msg.arg1 == 0) {
					CustomToast.makeText(
							ChangePasswordActivity.this,
							getResources().getString(
									R.string.clear_history_data_success));
					SharedPreferencesUtil.setData(
							ChangePasswordActivity.this, "newPassword"
									+ Config.meters.get(Config.flagItem).address,
							"0000");
					savedPassword = "0000";
					currentPasswordEt.setText("0000");
				} else if (msg.arg1 == 1) {
					CustomToast.makeText(
							ChangePasswordActivity.this,
							getResources()
									.getString(R.string.OperationFailed));
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_change_password);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightTv = (TextView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		currentPasswordEt = (EditText) findViewById(R.id.change_password_current_password);
		newPasswordEt = (EditText) findViewById(R.id.change_password_new_password);
		confirmPasswordEt = (EditText) findViewById(R.id.change_password_confirm_new_password);
		mForgetPsdTv = (TextView) findViewById(R.id.forget_psd);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		titleRightTv.setOnClickListener(this);
		mForgetPsdTv.setOnClickListener(this);
		newPasswordEt.addTextChangedListener(new MyTextWatcher(newPasswordEt));
		currentPasswordEt
				.addTextChangedListener(new MyTextWatcher(currentPasswordEt));
		confirmPasswordEt.addTextChangedListener(new MyTextWatcher(
				confirmPasswordEt));
	}

	@Override
	protected void inits() {
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		titleNameTv.setText(R.string.input_password);
		// Publishing the handler here is what lets reply messages reach this screen. onDestroy
		// sets it back to null.
		Config.changePasswordHandler = handler;
		// The saved password is read once at start (and set again by a restore); eventConfirm checks
		// the typed current password against this copy, not against a fresh read.
		savedPassword = (String) SharedPreferencesUtil.getData(
				ChangePasswordActivity.this, "newPassword"
						+ Config.meters.get(Config.flagItem).address, "0000");
		// Only the factory value is pre-filled, so a user who never changed the password can
		// confirm without typing the current one.
		if (savedPassword.equals("0000")) {
			currentPasswordEt.setText("0000");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();
			break;
		case R.id.title_right:
			eventConfirm();
			break;
		case R.id.forget_psd:
			// 忘记密码,恢复默认密码
			mRestoreNameDialog = new RestoreNameDialog(this);
			mRestoreNameDialog.show();
			restoreNameShow();
			break;
		}

	}

	/**
	 * Confirm sends the reset request and then closes the dialog, while cancel only closes it. The
	 * outcome arrives later as RESTORE_NAME_BACK.
	 */
	private void restoreNameShow() {
		mRestoreNameDialog
				.setOnRestoreNameOnclickListener(new RestoreNameDialog.onRestoreNameOnclickListener() {

					@Override
					public void onCancel() {
						mRestoreNameDialog.dismiss();
					}

					@Override
					public void onConfirm() {
						toRestoreName();
						mRestoreNameDialog.dismiss();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Config.changePasswordHandler = null;
		super.onDestroy();
	}

	/**
	 * 确定修改密码按钮
	 */
	private void eventConfirm() {
		// Checks run in this order: current or new empty, then current against savedPassword, then
		// new against confirm. The first failure shows its toast and nothing is sent. Example:
		// with saved "0000" and fields "0000", "1234", "1234", all three checks pass and the
		// request goes out. An empty confirm field with a non-empty new one fails the last check.
		currentPassword = currentPasswordEt.getText().toString();
		newPassword = newPasswordEt.getText().toString();
		confirmPassword = confirmPasswordEt.getText().toString();
		if (currentPassword.isEmpty() || newPassword.isEmpty()) {
			CustomToast.makeText(this, getResources()
					.getString(R.string.password_format));
		} else {
			if (!currentPassword.equals(savedPassword)) {
				CustomToast.makeText(this, getResources().getString(
						R.string.input_password_error));
			} else {
				if (!newPassword.equals(confirmPassword)) {
					CustomToast.makeText(this, getResources().getString(
							R.string.new_password_error));
				} else {
					// arg1 1 marks a change request and arg2 carries the selected meter index. The
					// bundle holds both passwords exactly as typed.
					Message message = new Message();
					message.what = Config.CHANGE_PASSWORD;
					message.arg1 = 1;
					message.arg2 = Config.flagItem;
					Bundle data = new Bundle();
					data.putString("currentPassword",
							currentPasswordEt.getText().toString());
					data.putString("newPassword", newPasswordEt.getText()
							.toString());
					message.setData(data);
					Config.bleThread.getHandler().sendMessage(message);
				}
			}
		}
	}

	/**
	 * 恢复默认密码(0000)
	 */
	private void toRestoreName() {
		// Same message kind as a change, but with arg1 2 and "0000" for both passwords, so the
		// typed current password is never checked.
		Message message = new Message();
		message.what = Config.CHANGE_PASSWORD;
		message.arg1 = 2;
		message.arg2 = Config.flagItem;
		Bundle data = new Bundle();
		data.putString("currentPassword", "0000");
		data.putString("newPassword", "0000");
		message.setData(data);
		Config.bleThread.getHandler().sendMessage(message);
	}

	/**
	 * 点击外界收起输入法
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no view consumed reach the activity. The keyboard is hidden on the
		// first down event when some view holds focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null) {
				if (this.getCurrentFocus().getWindowToken() != null)
					// 隐藏输入法
					manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 输入框监控
	 */
	public class MyTextWatcher implements TextWatcher {
		private EditText editText;

		public MyTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (editText == currentPasswordEt) {
			} else if (editText == newPasswordEt) {
			} else if (editText == confirmPasswordEt) {

			}
		}
	}
}
