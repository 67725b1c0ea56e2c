/*
 * Serves a fixed list of fragments to a view pager by position, so the page count and order are
 * exactly those of the list passed in.
 */
package com.welnotro.meter.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 图标选择分页适配
 */
public class ChooseIconViewPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public ChooseIconViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
