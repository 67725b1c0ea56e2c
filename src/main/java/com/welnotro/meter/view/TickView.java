/*
 * Draws a circular timer dial: a full gray disc, a sector swept clockwise from 12 o'clock by
 * degree, the dial bitmap, and an icon bitmap rotated by degree. The bitmaps load when the view is
 * built, but setScale has to run before anything appears, since onDraw skips drawing while timerbg
 * is null. setdata turns a data/range fraction into degrees and requests a redraw. Each draw also
 * updates pointx and pointy to the point on the rim where the sector ends.
 */
package com.welnotro.meter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.welnotro.meter.R;

@SuppressLint("DrawAllocation")
public class TickView extends View {
	private int w = 300;// 屏幕宽度
	private int h = 300;//  屏幕高度
	private Bitmap timerbg = null;
	private Bitmap timericon = null;
	private float scale = 1.0f;
	private int raduis = 580;
	int degree = 0;
	boolean moveflag = false;
	int ptx = 0;
	int pty = 0;
	int pointx = 0;
	int pointy = 0;
	private int olddegree = 0;
	private int rangedegree = 345;
	Handler mHandler = new Handler();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * These field initializers call getResources() while the view is being constructed, so the
	 * resources load once per instance.
	 */
	private Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timerbg);
	private Bitmap bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timer_remove_icon);


	// 监听
	private onAngleListener onAngleListener;

	public TickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScale(int width, int height) {
		this.w = width;
		this.h = height;
		mPaint.setAntiAlias(true);
		mPaint.setColor(getResources().getColor(R.color.graytextcolor));
		mPaint.setStyle(Paint.Style.FILL);
		scale = this.w / (float)bitmapOrg.getWidth();
		
		// The radius is 9/20 of the background bitmap width; a 600 px bitmap gives 270.
		raduis = bitmapOrg.getWidth() * 9 / 20;
		System.out.printf("getwidth=%d %d\n",bitmapOrg.getWidth(),bitmapOrg.getHeight());
				
		Matrix matrixbg = new Matrix();
		// The bitmaps are built rotated by the degree held when setScale runs, about the point
		// (scale, scale).
		matrixbg.postRotate(degree, scale, scale);
		timerbg = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(),bitmapOrg.getHeight(), matrixbg, false);
		timericon = Bitmap.createBitmap(bitmapIcon, 0, 0, bitmapIcon.getWidth(),bitmapIcon.getHeight(), matrixbg, false);

		System.out.printf("2222222222 getwidth=%d %d\n",timerbg.getWidth(),timerbg.getHeight());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(timerbg!=null){ 
			ptx = timerbg.getWidth() / 2 - (timerbg.getWidth() - w) / 2;
			pty = timerbg.getHeight() / 2 - (timerbg.getWidth() - w) / 2;
			RectF rect = new RectF(ptx - raduis, pty - raduis, ptx + raduis, pty + raduis);
			//底色扇形
			mPaint.setColor(getResources().getColor(R.color.graytextcolor)); 
			canvas.drawArc(rect, 0, 360, true, mPaint);

			//扇形
			mPaint.setColor(getResources().getColor(R.color.tick_view_background));
			// -90 is 12 o'clock, so degree 90 fills the top-right quarter.
			canvas.drawArc(rect, -90, degree, true, mPaint);
			Matrix matrixbg = new Matrix();
			matrixbg.postRotate(degree, scale, scale);
			canvas.drawBitmap(timerbg, -(timerbg.getWidth() - w) / 2,-(timerbg.getWidth() - w) / 2, mPaint);
			
			// The icon is rebuilt from the source on every draw with the current rotation, so it
			// turns with the sector.
			timericon = Bitmap.createBitmap(bitmapIcon, 0, 0, bitmapIcon.getWidth(),bitmapIcon.getHeight(), matrixbg, false);
			canvas.drawBitmap(timericon, -(timericon.getWidth() - w) / 2,-(timericon.getWidth() - w) / 2, mPaint);

			GetXY(ptx, pty, degree);

			super.onDraw(canvas);
		}

	}

	private void GetXY(int ptx, int pty, int degree) {
		// Converts a clockwise-from-top angle to a standard math angle. For degree 90, deg is 0,
		// which gives (ptx + raduis, pty), the 3 o'clock point. Sine is negated because canvas y
		// grows downward.
		final int deg = 90-degree;
		pointx = (int) (ptx + raduis*Math.cos(deg*Math.PI/180));
		pointy = (int) (pty + raduis*-Math.sin(deg*Math.PI/180));
	}

	public void setdata(int data, int range){
		// A zero data or range resets everything to zero, which also keeps range out of the
		// divisions below.
		if(data == 0 || range == 0){
			rangedegree = 0;
			olddegree = 0;
			degree = 0;
		}else{
			// For data 15 of range 60 the sweep is 90 degrees; data above range sweeps past 360.
			// rangedegree is the angle of the last step: 360*59/60 = 354.
			degree = 360*data / range;
			olddegree = degree;
			rangedegree = 360*(range-1) / range;
			System.out.printf("rangedegree=%d\n",rangedegree);
		}
		invalidate();
	}
	

	public void setOnAngleListener(onAngleListener onAngleListener) {
		this.onAngleListener = onAngleListener;
	}

	public interface onAngleListener {
		public void onAngle(float Angle);
	}

}
