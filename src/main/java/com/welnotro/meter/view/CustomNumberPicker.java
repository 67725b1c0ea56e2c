package com.welnotro.meter.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.welnotro.meter.R;

import java.lang.reflect.Field;

public class CustomNumberPicker extends NumberPicker
{
	public CustomNumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * 选中项上下的分割线改成主色; NumberPicker 没有公开的设置方法, 只能改它的 mSelectionDivider
	 */
	public void setNumberPickerDividerColor(NumberPicker numberPicker)
	{
		try
		{
			Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
			field.setAccessible(true);
			field.set(numberPicker, new ColorDrawable(getResources().getColor(R.color.maincolor)));
			numberPicker.invalidate();
		}
		catch (NoSuchFieldException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}
}
