/*
 * Holds the fragments in one list that addItem appends to and clear empties. Each change calls
 * notifyDataSetChanged, so the pager re-reads getCount and, through POSITION_NONE, drops every
 * current page.
 */
package com.calledor.kscpt.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a list of fragments that are destroyed (state kept) when off screen. Every
 * page reports POSITION_NONE so that after clear and new adds the pager rebuilds its pages.
 */
public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	public MyFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addItem(Fragment f) {
		mFragments.add(f);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// Called by the pager when a page is created; a position outside the list throws
		// IndexOutOfBoundsException.
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	public void clear() {
		mFragments.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
