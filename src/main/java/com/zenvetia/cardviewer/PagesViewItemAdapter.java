/*
 * Feeds the card pager one PageFragment per CardCount entry. getItem picks which of the entry's
 * three image paths the page shows from its mWhichShow value, and it may change that value in the
 * shared list before choosing.
 */
package com.zenvetia.cardviewer;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.util.ArrayList;

public class PagesViewItemAdapter extends FragmentStatePagerAdapter {

	private ArrayList<CardCount> mCardPath = null;

	/**
	 * The list is held by reference, so getCount reports its current size; after changing it, the
	 * owner has to notify the adapter so the pager refreshes.
	 */
	public PagesViewItemAdapter(FragmentManager fragmentManager, ArrayList<CardCount> path) {
		super(fragmentManager);
		mCardPath = path;
	}

	@Override
	public int getCount() {
		return mCardPath.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public Fragment getItem(int position) {

		if (!FileUtil.isFileExists(mCardPath.get(position).mVirtualCard)) {
			mCardPath.get(position).mWhichShow = 0;
		}

		// 0: virtual card, 1: positive card, 2: negative card
		switch (mCardPath.get(position).mWhichShow) {
		case 0:
			return PageFragment.newInstance(mCardPath.get(position).mVirtualCard);
		case 1:
			return PageFragment.newInstance(mCardPath.get(position).mPositiveCard);
		case 2:
			return PageFragment.newInstance(mCardPath.get(position).mNegativeCard);
		default:
			// Any value other than 0, 1 or 2 shows the positive card, the same as 1.
			return PageFragment.newInstance(mCardPath.get(position).mPositiveCard);
		}

	}
}
