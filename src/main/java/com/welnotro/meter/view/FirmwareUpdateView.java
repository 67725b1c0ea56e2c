/*
 * Draws a progress ring: a dim full circle with a white arc growing clockwise from the top. Its
 * size comes only from setScale, not from measurement, so it draws nothing meaningful until
 * setScale is called. setAngle turns a 0–100 percent into degrees of sweep.
 */
package com.welnotro.meter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welnotro.meter.R;

public class FirmwareUpdateView extends View {
	private Paint paintCircle;
	private Paint paintArc;
	private int viewWidth;
	private int viewHeight;
	private int angle;
	private int strokeWidth = 5;
	
	public FirmwareUpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintCircle = new Paint();
		paintCircle.setAntiAlias(true);
		paintCircle.setColor(getResources().getColor(R.color.white90));
		paintCircle.setStrokeWidth(strokeWidth);
		paintCircle.setStyle(Style.STROKE);
		
		paintArc = new Paint();
		paintArc.setAntiAlias(true);
		paintArc.setColor(Color.WHITE);
		paintArc.setStrokeWidth(strokeWidth);
		paintArc.setStyle(Style.STROKE);
	}
	
	public void setScale(int width, int height){
		this.viewWidth = width;
		this.viewHeight = height;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The radius comes from the width alone, inset by the stroke width.
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - strokeWidth, paintCircle);
		
		RectF oval = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
		// A start of -90 degrees is the top of the oval, and a positive sweep goes clockwise.
		canvas.drawArc(oval, -90, angle, false, paintArc);
	}
	
	public void setAngle(int progress){
		// Integer arithmetic truncates; for example, 50 gives 180, and 33 gives 11880 / 100 = 118.
		angle = progress * 360 / 100;
		invalidate();
	}
	
	
}
