package com.welnotro.meter.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.welnotro.meter.R;

/**
 * 加载中对话框, 同一时间只有一个
 */
public class ProgressDialog
{
	private static Dialog dialog;
	// 显示对话框的界面
	private static Context owner;

	/**
	 * Closes the one already showing, then shows a new one over the given context.
	 */
	public static void show(Context context)
	{
		dismiss(context);
		owner = context;
		dialog = new Dialog(context, R.style.progressDialog);
		dialog.setContentView(R.layout.dialog_progress);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Safe when none shows; a dialog whose activity is already destroyed (its window is gone) is
	 * only forgotten. The context may be null (a detached fragment's activity).
	 */
	public static void dismiss(Context context)
	{
		if (dialog != null && dialog.isShowing())
		{
			if (!(owner instanceof Activity) || !((Activity) owner).isDestroyed())
			{
				dialog.dismiss();
			}
		}
		dialog = null;
		owner = null;
	}

	public static boolean isshow()
	{
		return dialog != null && dialog.isShowing();
	}
}
