/*
 * Serves a growable list of fragments to a pager; appendList adds to the end, ignores null and
 * notifies the pager.
 */
package com.brabeno.kindergarten.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滑动页的Fragment适配器
 */
public class FragmentAdapter extends FragmentPagerAdapter {
	private List<Fragment> list = new ArrayList<Fragment>();

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void appendList(ArrayList<Fragment> list) {
		if (list != null) {
			this.list.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
