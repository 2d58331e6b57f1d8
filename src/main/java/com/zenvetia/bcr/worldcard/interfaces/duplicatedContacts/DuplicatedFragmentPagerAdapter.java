/*
 * Supplies the two tabs of the duplicate-contacts pager, merge at position 0 and delete at
 * position 1. Both fragments are created once in the constructor and handed back by getItem, and
 * tab titles come from an array in the same order.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.lite.R;

public class DuplicatedFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Title IDs are indexed by tab position and must stay in the same order as getItem.
     */
    public static int[] mTabTitleIDs = {R.string.Com_find_duplicate_merge, R.string.Com_find_duplicate_delete};

    public int mTextSelectorID = -1;

    public MergeContactsFragment mMergeFragment;
    public DeleteContactsFragment mDeleteFragment;

    public DuplicatedFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

        mTextSelectorID = R.color.selector_slidingtab_selectedtext;

        mMergeFragment = MergeContactsFragment.newInstance();
        mDeleteFragment = DeleteContactsFragment.newInstance();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return mMergeFragment;
            case 1:
                return mDeleteFragment;
        }

        // Only positions 0 and 1 exist, matching getCount; any other position returns null.
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // refresh all fragments when data set changed
        return POSITION_NONE;
    }

    public int getTabTitleID(int position) {
        // A position outside 0 to 1 throws ArrayIndexOutOfBoundsException.
        return mTabTitleIDs[position];
    }

    public int getTabSelectorID() {
        return mTextSelectorID;
    }
}
