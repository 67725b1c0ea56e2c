/*
 * Draws a power gauge: a backdrop disc, a green-to-red gradient sector whose sweep follows the
 * current reading, the dial bitmap over it, and five scale labels around the rim. setScale has to
 * run first, because onDraw draws nothing while panelbg is null, and it fixes the view size and
 * the radius from the bitmap width. setdata turns a reading and its maximum into a sweep over four
 * 68-degree bands and rewrites the four upper labels. It does not call invalidate, so a redraw is
 * needed to show the new values.
 */
package com.welnotro.meter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.welnotro.meter.R;

@SuppressLint("HandlerLeak")
public class PowerPanelView extends View {
	private int w = 300;// 屏幕宽度
	private int h = 300;//  屏幕高度
	private Bitmap panelbg = null;
	private float scale = 1.0f;
	private int raduis = 580;
	int degree = 0;
	boolean moveflag = false;
	int ptx = 0;
	int pty = 0;
	int pointx = 0;
	int pointy = 0;
	private int panelRadian = 70 ; 
	private int startAngle = 134;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String firstValue = "25",secondValue = "246",thirdValue = "1232",fourthValue = "3680";// 表盘样上四个数值
	
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Bitmap bitmapOrg;
	private Rect textBounds;
	
	public PowerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(36);
		textPaint.setColor(getResources().getColor(R.color.graytextcolor));
		bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_power_panel);	
		textBounds = new Rect();
	}

	public void setScale(int width, int height) {
		this.w = width;
		this.h = height;
		scale = this.w / (float)bitmapOrg.getWidth();
		
		// The radius is 9/20 of the source bitmap width, so a 600 px wide dial gives 270.
		raduis = bitmapOrg.getWidth() * 9 / 20;
				
		Matrix matrixbg = new Matrix();
		// The matrix is the identity, so the bitmap is taken whole with no scaling or rotation.
		panelbg = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(),bitmapOrg.getHeight(), matrixbg, false);	
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if(panelbg!=null){ 
			// This is the bitmap centre moved by the same offset used when the dial is drawn
			// below. For a 600 px bitmap in a 400 px view it gives 300 - 100 = 200. The y value
			// also subtracts a width-based offset, which matches the y offset in the draw call.
			ptx = panelbg.getWidth() / 2 - (panelbg.getWidth() - w) / 2;
			pty = panelbg.getHeight() / 2 - (panelbg.getWidth() - w) / 2;
			RectF rect = new RectF(ptx - raduis, pty - raduis, ptx + raduis, pty + raduis);
			//底色扇形
			mPaint.setColor(getResources().getColor(R.color.tick_view_background)); 

			// A full 360-degree sweep fills the whole circle as the unfilled backdrop.
			canvas.drawArc(rect, 0, 360, true, mPaint);
			//扇形
			Paint p = new Paint();

			Matrix matrixbg = new Matrix();
			SweepGradient mColorShader = new SweepGradient(ptx, pty, new int[] {Color.GREEN,Color.YELLOW, Color.RED }, null);
			// A sweep gradient starts at 3 o'clock. Rotating it 90 degrees about the centre moves
			// its seam to the bottom, where the gap between the arc's start (134) and its end (at
			// most 406, which is 46) lies. Green therefore sits at the start of the arc and red at
			// its end.
			matrixbg.setRotate(90, ptx, pty);
			mColorShader.setLocalMatrix(matrixbg);
			p.setShader(mColorShader);
			// Sector starts at startAngle degrees (clockwise from 3 o'clock) and spans degree, which
			// setdata keeps within 0..272.
			canvas.drawArc(rect, startAngle, degree, true, p);

			// The dial is shifted by the same offset used for ptx and pty, so its centre lands on
			// the sector centre.
			canvas.drawBitmap(panelbg, -(panelbg.getWidth() - w) / 2,-(panelbg.getWidth() - w) / 2, mPaint);
	
			String zero = "0";
			textPaint.getTextBounds(zero, 0, zero.length(), textBounds);
			// Each label sits at distance raduis along a fixed angle, with y subtracted because
			// canvas y grows downward. It is then nudged by its measured text bounds and by a
			// fraction of w or h.
			canvas.drawText("0", (int)(ptx + raduis * Math.cos(3.979350694547071) + textBounds.width()*5), (int) (pty - raduis * Math.sin(3.979350694547071) - h/10), textPaint);

			textPaint.getTextBounds(firstValue, 0, firstValue.length(), textBounds);
			canvas.drawText(firstValue, (int)(ptx + raduis * Math.cos(2.792526803190927) + w/6 - textBounds.width()), (int) (pty - raduis * Math.sin(2.7576202181510405) + textBounds.height()*2), textPaint);

			textPaint.getTextBounds(secondValue, 0, secondValue.length(), textBounds);
			canvas.drawText(secondValue, (int)(ptx + raduis * Math.cos(1.5707963267948966) - textBounds.width()/2), (int) (pty - raduis * Math.sin(1.5707963267948966) + w/6), textPaint);

			textPaint.getTextBounds(thirdValue, 0, thirdValue.length(), textBounds);	
			canvas.drawText(thirdValue, (int)(ptx + raduis * Math.cos(0.3141592653589793) - w/6 - textBounds.width()/2), (int) (pty - raduis * Math.sin(0.29670597283903605)  + textBounds.height()), textPaint);
			
			textPaint.getTextBounds(fourthValue, 0, fourthValue.length(), textBounds);
			
			canvas.drawText(fourthValue, (int) (ptx + raduis * Math.cos(-0.9424777960769379) - 1.5*textBounds.width()), (int) (pty - raduis * Math.sin(-0.9424777960769379) - h/8), textPaint);
			super.onDraw(canvas);
		}

	}	
	
	public void setdata(int data,int overPower){
		// The marks are fractions 1/150, 1/15 and 1/3 of overPower, plus overPower itself. For
		// 3000 they are 20, 200, 1000 and 3000.
		int first = overPower / 150;
		int second = overPower / 15;
		int third = overPower/3;
		int forth = overPower;
		// A reading above overPower leaves the labels and the sweep unchanged.
		if(data <= overPower){
			firstValue = String.valueOf(first);
			secondValue = String.valueOf(second);
			thirdValue = String.valueOf(third);
			fourthValue = String.valueOf(forth);
			// A value on a mark starts the band above it; forth itself ends the last band at 272.
			if( data == 0 ) degree = 0;
			else if( data < first ) degree = data * 68/first;
			else if( data>=first && data<second )
				degree = (data - first) * 68/(second-first) + 68;
			else if( data>=second && data<third )
				degree = (data - second) * 68/(third-second) + 136;
			else if( data>=third && data<=forth )
				degree = (data - third) * 68/(forth-third) + 204;
				
		}	
	}
}
