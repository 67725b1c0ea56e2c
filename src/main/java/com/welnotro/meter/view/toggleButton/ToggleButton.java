package com.welnotro.meter.view.toggleButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welnotro.meter.R;

/**
 * 开关: 点一下切换并通知监听; 开时主色底, 圆点在右; 关时灰色底, 圆点在左
 */
public class ToggleButton extends View
{
	private boolean toggleOn = false;
	private int onColor, offColor, spotColor;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();
	private OnToggleChanged listener;

	public interface OnToggleChanged
	{
		void onToggle(boolean on);
	}

	public ToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		onColor = getResources().getColor(R.color.maincolor);
		offColor = getResources().getColor(R.color.shallow_gray);
		spotColor = getResources().getColor(R.color.white);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleOn = !toggleOn;
				invalidate();
				if (listener != null)
				{
					listener.onToggle(toggleOn);
				}
			}
		});
	}

	public void setOnToggleChanged(OnToggleChanged onToggleChanged)
	{
		listener = onToggleChanged;
	}

	/**
	 * 只改状态, 不通知监听
	 */
	public void setToggleOn()
	{
		toggleOn = true;
		invalidate();
	}

	public void setToggleOff()
	{
		toggleOn = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// wrap_content 时默认 50x30dp
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();
		float radius = h / 2f;
		paint.setColor(toggleOn ? onColor : offColor);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// 圆点比底小一圈
		float spotRadius = radius - h / 10f;
		paint.setColor(spotColor);
		canvas.drawCircle(toggleOn ? w - radius : radius, radius, spotRadius, paint);
	}
}
