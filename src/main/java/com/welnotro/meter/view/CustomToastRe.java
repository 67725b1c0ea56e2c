/*
 * Dialog shown as a centered message box. createDialog applies the custom style and layout, and
 * setMessage writes the text.
 */
package com.welnotro.meter.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.welnotro.meter.R;

public class CustomToastRe extends Dialog{

	public CustomToastRe(Context context, int theme) {
		super(context, theme);
	}

	public static CustomToastRe createDialog(Context context){
		CustomToastRe dialog = new CustomToastRe(context, R.style.CustomToast);
		dialog.setContentView(R.layout.customtoast);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		
		return dialog;
	}
	
	public void setMessage(String message){
		// Needs the content view set by createDialog; otherwise no text view is found.
		TextView tv = (TextView)findViewById(R.id.customtoast_message);
		tv.setText(message);
	}
}
