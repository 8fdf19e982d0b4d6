/*
 * Keeps two parallel lists, fragments and their ids, which addItem and clear change together;
 * getItem and getItemId read them at the same position.
 */
package com.calledor.kscpt.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a list of fragments that stay in the FragmentManager. Every page reports
 * POSITION_NONE and each added fragment gets its own item id, so that after clear and new adds
 * the pager shows the new fragments rather than re-attaching old ones.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private ArrayList<Long> mIds = new ArrayList<Long>();
	/**
	 * Never reset by clear, so fragments added after a clear get fresh ids, such as 0,1 then 2,3,
	 * and the pager does not find old fragments under them.
	 */
	private long mNextId = 0;

	public MyFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addItem(Fragment f) {
		mFragments.add(f);
		mIds.add(mNextId++);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public long getItemId(int position) {
		return mIds.get(position);
	}

	public void clear() {
		mFragments.clear();
		mIds.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
