/*
 * Shows a two-page swipe guide and keeps a row of dot indicators in step with the current page.
 * inits inflates the pages and takes the dots from the children of the dot layout, and
 * onPageSelected moves the enabled state from the old dot to the new one.
 */
package com.welnotro.meter.activity;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnotro.meter.R;
import com.welnotro.meter.adapter.GuideAdapter;
import com.welnotro.meter.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private LinearLayout dotLy;
	private GuideAdapter guideAdapter;
	private ImageView[] dotIv;
	private List<View> views;
	private int currentIndex;

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_guide);
	}

	@Override
	protected void initViews() {
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		dotLy = (LinearLayout) findViewById(R.id.guide_ly);
	}

	@Override
	protected void initEvents() {
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void inits() {
		LayoutInflater layoutInflater = getLayoutInflater();
		views = new ArrayList<View>();

		views.add(layoutInflater.inflate(R.layout.viewpager_guide1, null));
		views.add(layoutInflater.inflate(R.layout.viewpager_guide2, null));

		guideAdapter = new GuideAdapter(views, this);
		viewPager.setAdapter(guideAdapter);

		initDots();
	}

	private void initDots() {
		// Uses the first views.size() children of the dot layout as ImageViews, so the layout must
		// hold at least that many ImageView children, in page order.
		dotIv = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			dotIv[i] = (ImageView) dotLy.getChildAt(i);
			dotIv[i].setEnabled(false);
		}

		// Page 0 is shown first, so only its dot starts enabled.
		currentIndex = 0;
		dotIv[currentIndex].setEnabled(true);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// currentIndex keeps the previous page so that only one dot stays enabled: going from page
		// 0 to page 1 enables dot 1 and disables dot 0.
		dotIv[position].setEnabled(true);
		dotIv[currentIndex].setEnabled(false);
		currentIndex = position;
	}

}
