package com.welnotro.meter.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class CustomToast
{

	private static final int CLOSETIMEMESSAGE = 1;
	private static final int CLOSETIME = 2000;

	private static Context context;

	private static CustomToastRe toast;

	/**
	 * Created on the class-loading thread's Looper, so this class must first be used from the main
	 * thread.
	 */
	private static Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// Only the toast the timer was started for: a newer toast or loading dialog stays.
			if (msg.what == CLOSETIMEMESSAGE && msg.obj == toast)
			{
				dismiss();
			}
		};
	};
	
	/**
	 * Shows the message and closes it after two seconds.
	 */
	public static void makeText(Context context, String message){
		// Only one dialog exists at a time; a new call closes the previous one first.
		dismiss();
		setToast(context, message, true);
		if(toast != null){
			toast.show();
			// Each call starts its own timer, which closes only this toast.
			dismissAfter2s();
		}
	}

	/**
	 * Stays on screen until dismiss() is called.
	 */
	public static void makeLoading(Context context, String message)
	{
		dismiss();
		setToast(context, message, true);
		if(toast != null){
			toast.show();
		}
	}

	private static void setToast(Context ctx, String message, boolean cancelable)
	{
		context = ctx;
		if (isContextValid())
		{
			toast = CustomToastRe.createDialog(ctx);
			toast.setMessage(message);
			toast.setCanceledOnTouchOutside(false);
			toast.setCancelable(cancelable);
		}
	}

	/**
	 * 
	 * @return true if context is valid
	 */
	private static boolean isContextValid()
	{
		// A finishing Activity counts as invalid, since showing or dismissing a dialog over it
		// fails.
		if (context != null)
		{
			if (context instanceof Activity)
			{
				Activity act = (Activity)context;
				if (act.isFinishing())
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * dismiss the dialog
	 */
	public static void dismiss()
	{
		if (isContextValid() && toast != null && toast.isShowing())
		{
			toast.dismiss();
		}
		// The reference is cleared even when the dialog was not dismissed.
		toast = null;
	}

	private static void dismissAfter2s()
	{
		final CustomToastRe shown = toast;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// make it sleep for a while
					Thread.sleep(CLOSETIME);
					handler.obtainMessage(CLOSETIMEMESSAGE, shown).sendToTarget();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
}
