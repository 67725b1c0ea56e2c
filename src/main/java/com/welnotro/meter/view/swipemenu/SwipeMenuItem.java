package com.welnotro.meter.view.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单中的一项: 背景, 图标, 宽度 (像素)
 */
public class SwipeMenuItem
{
	private Context mContext;
	private Drawable background;
	private Drawable icon;
	private int width;

	public SwipeMenuItem(Context context)
	{
		mContext = context;
	}

	public void setBackground(Drawable background)
	{
		this.background = background;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setIcon(int resId)
	{
		this.icon = mContext.getResources().getDrawable(resId);
	}

	Drawable getBackground()
	{
		return background;
	}

	Drawable getIcon()
	{
		return icon;
	}

	int getWidth()
	{
		return width;
	}
}
