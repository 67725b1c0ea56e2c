/*
 * Passes a click on to onNoDoubleClick only when at least MIN_CLICK_DELAY_TIME ms of uptime have
 * passed since the last accepted click.
 */
package com.welnotro.meter.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止连击: 距上次点击不足一秒的点击被忽略
 */
public abstract class NoDoubleClickListener implements View.OnClickListener
{
	private static final int MIN_CLICK_DELAY_TIME = 1000;
	/**
	 * Starting at -1000 lets the first click through even at uptime 500, since 500 - (-1000) =
	 * 1500.
	 */
	private long lastClickTime = -MIN_CLICK_DELAY_TIME;

	@Override
	public void onClick(View v)
	{
		long time = SystemClock.uptimeMillis();
		if (time - lastClickTime >= MIN_CLICK_DELAY_TIME)
		{
			lastClickTime = time;
			onNoDoubleClick(v);
		}
	}

	protected abstract void onNoDoubleClick(View v);
}
