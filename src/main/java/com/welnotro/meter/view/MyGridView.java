/*
 * GridView that, after the normal measure, gives each child an equal cell: the spec width divided
 * by columns and the spec height divided by rows.
 */
package com.welnotro.meter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

public class MyGridView extends GridView{

	public MyGridView(Context context) {
		super(context);
	}

	@SuppressLint({ "NewApi", "DrawAllocation" })
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int count = getChildCount();
		if(count == 0) return;
		int columuCount = getNumColumns();
		// a partly filled last row still counts as a row
		int rowCount = (count + columuCount - 1) / columuCount;
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		for(int i=0;i<count;i++){
			View view = getChildAt(i);
			// For example, 7 children in 3 columns make 3 rows, so a 900 x 600 spec gives each
			// child a 300 x 200 cell.
			view.setLayoutParams(new AbsListView.LayoutParams(width/columuCount, height/rowCount));
		}
	}

	

}
