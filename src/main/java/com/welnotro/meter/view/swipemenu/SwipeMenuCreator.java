package com.welnotro.meter.view.swipemenu;

/**
 * 为每一行建立侧滑菜单
 */
public interface SwipeMenuCreator
{
	void create(SwipeMenu menu);
}
