/*
 * Pager adapter over a fragment list that can be swapped for a single page and later restored from
 * a backup list. change and backPressed build the new list, then updateList removes the old
 * fragments from the FragmentManager and notifies the pager. Because getItemPosition returns
 * POSITION_NONE, every notify rebuilds all pages.
 */
package com.zenletor.songtaste.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.zenletor.songtaste.fragment.TuijianFragment;

import java.util.ArrayList;
import java.util.List;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> list;
	private FragmentManager fm;

	public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.fm = fm;
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	private List<Fragment> backup = new ArrayList<Fragment>();

	/**
	 * A non-null frag appends the current pages to backup and shows frag alone. A null frag
	 * removes nothing and only notifies.
	 */
	public void change(Fragment frag) {
		ArrayList<Fragment> temp = new ArrayList<Fragment>();
		if (frag != null) {
			backup.addAll(list);
			temp.addAll(list);

			list = new ArrayList<Fragment>();
			list.add(frag);
		}

		updateList(temp);
	}

	public void backPressed() {
		// Worked example: pages [A,B,C] and change(D) give backup [A,B,C] and pages [D].
		// backPressed then takes C as the only page, leaving backup [A,B]. A second call shows
		// [A,B] and clears backup.
		if(backup.size() >= 3){
			ArrayList<Fragment> temp = new ArrayList<Fragment>();
			temp.addAll(list);
			Fragment fragment = backup.remove(backup.size() - 1);

			list = new ArrayList<Fragment>();
			list.add(fragment);

			updateList(temp);
		}else{
			ArrayList<Fragment> temp = new ArrayList<Fragment>();
			temp.addAll(list);

			list = new ArrayList<Fragment>();
			list.addAll(backup);
			backup.clear();
			
			updateList(temp);
		}
		
	}

	/**
	 * Each old fragment is removed, along with a TuijianFragment's two child fragments. The
	 * transaction runs at once, so the removals finish before notifyDataSetChanged asks the pager
	 * for items again.
	 */
	private void updateList(ArrayList<Fragment> temp) {
		if (temp != null) {
			FragmentTransaction ft = fm.beginTransaction();
			for (Fragment f : temp) {
				if (f instanceof TuijianFragment) {
					ft.remove(((TuijianFragment) f).songFragment);
					ft.remove(((TuijianFragment) f).albumFragement);
				}
				ft.remove(f);
			}
			ft.commit();
			fm.executePendingTransactions();
		}
		notifyDataSetChanged();
	}
}
