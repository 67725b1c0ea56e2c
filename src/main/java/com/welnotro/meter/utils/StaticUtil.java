package com.welnotro.meter.utils;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.welnotro.meter.R;

public class StaticUtil
{
	private static final int MIN_CLICK_DELAY_TIME = 1000;
	// 上次点击时间, 初值让第一次点击总能通过
	private static long lastClickTime = -MIN_CLICK_DELAY_TIME;
	// 货币符号, 下标同语言: 英, 德, 法, 意, 西
	private static final String[] SYMBOLS = { "£", "€", "€", "€", "€" };

	/**
	 * 进入新界面的动画: 从右边滑入
	 */
	public static void enterAnimation(Activity activity)
	{
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 退出界面的动画: 向右边滑出
	 */
	public static void exitAnimation(Activity activity)
	{
		activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * True when at least a second has passed since the previous call; every call records its time.
	 */
	public static boolean isClickAllowed()
	{
		long time = SystemClock.uptimeMillis();
		boolean allowed = time - lastClickTime >= MIN_CLICK_DELAY_TIME;
		lastClickTime = time;
		return allowed;
	}

	/**
	 * 语言下标对应的货币符号
	 */
	public static String getSymbol(int languageItem)
	{
		return SYMBOLS[languageItem];
	}

	/**
	 * 按名字取资源 id, 没有时为 0
	 */
	public static int getIdByName(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * 德语等把小数点写成逗号, 转回点号才能 Float.valueOf
	 */
	public static String dot(String value)
	{
		return value.replace(',', '.');
	}
}
