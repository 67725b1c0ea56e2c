/*
 * Draws a bar chart of energy or cost over the last 24 hours, 7 days, 30 days or 12 months.
 * setDate sets the bar count and the x labels, ending at the current period, and then redraws.
 * setCount, setMonthCount and setDayCount fill bar heights as the input divided by 1000, and in
 * cost mode they also fill the value labels. None of these three setters calls invalidate, so data
 * set after setDate shows only on the next redraw. onDraw scales every bar against the largest
 * value.
 */
package com.welnotro.meter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;

import java.util.Calendar;

public class EnergyBarChartView extends View {
	private int screenWidth, screenHeight, chartWidth;
	private int fraction = 1;
	private int xBottomMargin = 40;
	private int textMarginBottom = 10;
	/**
	 * Sets chartWidth = width / 18, which is used only for the length of the two horizontal lines.
	 */
	private int containerCount = 18;
	/**
	 * Number of bars and labels; only setDate changes it, so it is 0 until setDate is called.
	 */
	private int count;
	/**
	 * When true, the value labels show powerCountText instead of powerCount.
	 */
	private boolean flagCost;
	private boolean isKwh;
	/**
	 * 30 slots, enough for the longest period, the 30-day month.
	 */
	private String[] xChar = { "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" ,
			"" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" };
	private float[] powerCount = new float[30];
	private double[] powerCountText = new double[30];
	private Paint paint = new Paint(), grayPaint, blackPaint, bluePaint;
	private Rect textBounds;

	public EnergyBarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.graytextcolor));
		paint.setTextSize(26);
		paint.setStrokeWidth(2);

		grayPaint = new Paint();
		grayPaint.setAntiAlias(true);
		grayPaint.setColor(getResources().getColor(R.color.graytextcolor));
		grayPaint.setStrokeWidth(1);

		blackPaint = new Paint();
		blackPaint.setAntiAlias(true);
		blackPaint.setColor(context.getResources().getColor(R.color.graytextcolor));
		blackPaint.setTextSize(36);

		bluePaint = new Paint();
		bluePaint.setAntiAlias(true);
		bluePaint.setColor(getResources().getColor(R.color.graytextcolor));
		bluePaint.setTextSize(26);

		textBounds = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		fraction = 1;
		screenHeight = canvas.getHeight();
		screenWidth = canvas.getWidth();
		chartWidth = screenWidth / containerCount;
		// middle line and x axis
		canvas.drawLine(0, (screenHeight - xBottomMargin) / 2, (chartWidth / 2) +
				count * (chartWidth * 2) + (count - 1) * chartWidth + (chartWidth / 2) ,
				(screenHeight - xBottomMargin) / 2, grayPaint);
		// Both lines end at 3 * count * chartWidth; for example, a width of 1080 gives chartWidth
		// 60, and 7 bars give 1260 px.
		canvas.drawLine(0, screenHeight - xBottomMargin, (chartWidth / 2) +
				count * (chartWidth * 2) + (count - 1) * chartWidth + (chartWidth / 2) ,
				screenHeight - xBottomMargin, paint);
		
		float max = 0;
		for (int i = 0; i < count; i++) {
			if (powerCount[i] > max)
				max = powerCount[i];
		}
		// fraction ends as floor(max) + 2; for example, max 3.5 gives 5, so with height 440 each
		// unit is (440 - 40) / 5 = 80 px and the 3.5 bar is 280 px tall, leaving headroom for its
		// label.
		for (int i = 1; i <= max; i ++){
			fraction ++; 
		}
		fraction ++;
		
		// draw Rect and text
		for (int i = 0; i < count; i++) {
			if(powerCount[i] > 0){
				// Bars sit in fixed 150 px slots starting at i * 150 + 25 and are 100 px wide;
				// zero and negative values draw no bar.
				canvas.drawRect(i * 150 + 25,
						screenHeight - ((screenHeight - xBottomMargin) / fraction)
								* powerCount[i] - xBottomMargin, i * 150 + 25 + 100,
						screenHeight - xBottomMargin, paint);
			}
			// The label is centered under its slot at 75 + i * 150, with its baseline its own
			// height plus 10 px below the axis.
			blackPaint.getTextBounds(xChar[i], 0, xChar[i].length(), textBounds);
			canvas.drawText(xChar[i], 
					150 / 2 - textBounds.width() / 2 + i * 150,
					screenHeight
							- xBottomMargin
							+ textBounds.height() + textMarginBottom, blackPaint);
			// The same three-decimal string that is drawn is measured here so it can be centered;
			// for example, 1.5 becomes "1.500".
			bluePaint.getTextBounds(
					String.format("%.3f", flagCost ? powerCountText[i] : powerCount[i]),
					0,
					String.format("%.3f", flagCost ? powerCountText[i] : powerCount[i]).length(),
					textBounds);
			if(powerCount[i] > 0){
				// The value label's baseline sits 10 px above the top of its bar.
				canvas.drawText(String.format("%.3f", flagCost ? powerCountText[i] : powerCount[i]),
						150 / 2 - textBounds.width() / 2 + i * 150,
						screenHeight
								- ((screenHeight - xBottomMargin) / fraction)
										* powerCount[i] - textMarginBottom - xBottomMargin,
						bluePaint);
				Log.e("shuzi", "zhuxingshuzi" + String.format("%.3f", powerCount[i]));
				Log.e("shuzi", "zhuxingshuzi" + String.format("%.3f", powerCountText[i]));
			}
		}
	}

	/**
	 * Labels run oldest first and end at the current hour, day or month; an unrecognized dateType
	 * leaves count and labels unchanged but still redraws.
	 */
	public void setDate(String dateType) {
		Calendar cal = Calendar.getInstance();
		if (dateType.equals("day")) {

			// Starts 23 hours back; for example, at 14:xx the first label is 15:00 of the previous
			// day and the last is 14:00.
			cal.add(Calendar.HOUR_OF_DAY, -23);
			count = 24;
			for (int i = 0; i < count; i++) {
				xChar[i] = String.format("%02d:00", cal.get(Calendar.HOUR_OF_DAY));
				cal.add(Calendar.HOUR_OF_DAY, 1);
			}
		} else if (dateType.equals("week")) {

			cal.add(Calendar.DAY_OF_MONTH, -6);
			count = 7;
			for (int i = 0; i < count; i++) {
				// Calendar's DAY_OF_WEEK starts at 1 for Sunday, so index 0 of weekArray is used
				// for Sunday.
				xChar[i] = getResources().getStringArray(R.array.weekArray)[cal.get(Calendar.DAY_OF_WEEK) - 1];
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if (dateType.equals("month")) {

			cal.add(Calendar.DAY_OF_MONTH, -29);
			count = 30;
			for (int i = 0; i < count; i++) {
				xChar[i] = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if (dateType.equals("year")) {

			cal.add(Calendar.MONTH, -11);
			count = 12;
			for (int i = 0; i < count; i++) {
				// Calendar.MONTH is zero-based, so adding 1 gives labels 01 to 12.
				xChar[i] = String.format("%02d", cal.get(Calendar.MONTH) + 1);
				cal.add(Calendar.MONTH, 1);
			}
		}
		invalidate();
	}

	/**
	 * data may hold at most 30 entries; slots past data.length keep their earlier values. A
	 * non-numeric perElectricityPrice makes parseFloat throw NumberFormatException.
	 */
	public void setCount(float[] data, boolean isCharge, boolean isKwh) {
		if (!isCharge) {
			flagCost = false;
			for (int i = 0; i < data.length; i++) {
				powerCount[i] = data[i] / 1000;
			}
		} else {
			flagCost = true;
			for (int i = 0; i < data.length; i++) {
					powerCount[i] = data[i] / 1000;
					// For example, data 2000 and price 0.5 give 1000 when isKwh is true and 1.0
					// when it is false.
					powerCountText[i] = isKwh ? data[i] * Float.parseFloat(Config.perElectricityPrice)
							: data[i] / 1000 * Float.parseFloat(Config.perElectricityPrice);
			}

		}
		this.isKwh = isKwh;
	}

	public void setMonthCount(float[] data, boolean isCharge, boolean isKwh,
			float valleyPrice, float ordinaryPrice, boolean isUseTimePrice, float[] valleyPercent) {
		if (!isCharge) {
			flagCost = false;
			for (int i = 0; i < data.length; i++) {
				powerCount[i] = data[i] / 1000;
			}
		} else {
			flagCost = true;
			for (int i = 0; i < data.length; i++) {
				// For example, data 2000, a 25 percent valley share, valleyPrice 0.3 and
				// ordinaryPrice 0.6 give (15000 + 90000) / 100000 = 1.05.
				if(isUseTimePrice){
						powerCount[i] = data[i] / 1000;
						// valleyPercent holds the valley share in percent
						powerCountText[i] = (data[i] * valleyPercent[i] * valleyPrice +
								data[i] * (100 - valleyPercent[i]) * ordinaryPrice) / 100000.0;
				}else{
						powerCount[i] = data[i] / 1000;
						// For example, 2000 at ordinaryPrice 0.6 gives 1.2.
						powerCountText[i] = data[i] * ordinaryPrice / 1000.0;
				}

			}
		}
		this.isKwh = isKwh;
	}

	/**
	 * Index i stands for the hour 23 - i hours before now, matching the labels from
	 * setDate("day").
	 */
	public void setDayCount(float[] data, boolean isCharge, boolean isKwh, boolean isUseTimePrice,
			float valleyPrice, float ordinaryPrice, int origin, int end) {
		if (!isCharge) {
			flagCost = false;
			for (int i = 0; i < data.length; i++) {
				powerCount[i] = data[i] / 1000;
			}
		} else {
				flagCost = true;
				for (int i = 0; i < data.length; i++) {
					powerCount[i] = data[i] / 1000;
				}
				if(isUseTimePrice){
					// origin > end marks a rate window that wraps past midnight: hours from end up
					// to origin get ordinaryPrice.
					if(origin > end){
						for (int i = 0; i < data.length; i++) {
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.HOUR_OF_DAY, i - 23);
							// For example, origin 22 and end 6: hour 12 is priced at
							// ordinaryPrice, while hours 22 through 05 are priced at valleyPrice.
							if(cal.get(Calendar.HOUR_OF_DAY) >= end && 
									cal.get(Calendar.HOUR_OF_DAY) < origin){
								powerCountText[i] = data[i] * ordinaryPrice / 1000;
							}else{
								powerCountText[i] = data[i] * valleyPrice / 1000;
							}
						}
					}else{
						// Equal origin and end also land here and give an empty valley window, so
						// every hour is priced at ordinaryPrice.
						for (int i = 0; i < data.length; i++) {
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.HOUR_OF_DAY, i - 23);
							// Here the window is origin inclusive to end exclusive, as in the
							// wrapping branch.
							if(origin <= cal.get(Calendar.HOUR_OF_DAY) && 
									cal.get(Calendar.HOUR_OF_DAY) < end){
								// For example, origin 1 and end 7: hours 01 to 06 use valleyPrice,
								// and hour 07 and later use ordinaryPrice.
								powerCountText[i] = data[i] * valleyPrice / 1000;
							}else{
								powerCountText[i] = data[i] * ordinaryPrice / 1000;
							}
						}
					}
				}else{
					for (int i = 0; i < data.length; i++) {
						// Without time pricing, every hour is priced at ordinaryPrice per 1000
						// input units.
						powerCountText[i] = data[i] * ordinaryPrice / 1000;
					}
				}
		}
		this.isKwh = isKwh;
	}
}
