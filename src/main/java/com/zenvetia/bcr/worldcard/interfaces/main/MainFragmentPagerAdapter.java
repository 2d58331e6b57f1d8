/*
 * Supplies the two main tabs, card holder and favorites, to a ViewPager with fragment state
 * saving, and exposes each tab's live fragment through public fields. getItem creates a fragment
 * only when its field is null. instantiateItem overwrites the field with whichever fragment the
 * pager actually attaches, including one restored from saved state. getItemPosition returns
 * POSITION_NONE, so notifyDataSetChanged makes the pager rebuild both pages.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderFragment;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesFragment;
import com.zenvetia.bcr.worldcard.lite.R;

public class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Indexed by tab position, so this order must match the cases in getItem.
     */
    public static int[] mTabIconIDs = new int[]{
            R.drawable.selector_slidingtab_contacts,
            R.drawable.selector_slidingtab_favorites
    };

    public CardHolderFragment mCardHolderFragment;
    public FavoritesFragment mFavoritesFragment;

    public MainFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Fragments are cached so callers can reach them through the public fields, which
                // instantiateItem also sets to the copies the pager restores from saved state.
                if (mCardHolderFragment == null) {
                    mCardHolderFragment = CardHolderFragment.newInstance();
                }
                return mCardHolderFragment;
            case 1:
                if (mFavoritesFragment == null) {
                    mFavoritesFragment = FavoritesFragment.newInstance();
                }
                return mFavoritesFragment;
            default:
                // Unreachable through the pager, since getCount limits positions to 0 and 1.
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns an existing or restored fragment, or calls getItem; the fields
        // are then synced to that result.
        Object item = super.instantiateItem(container, position);
        if (item instanceof CardHolderFragment) {
            mCardHolderFragment = (CardHolderFragment) item;
        } else if (item instanceof FavoritesFragment) {
            mFavoritesFragment = (FavoritesFragment) item;
        }
        return item;
    }

    /**
     * A position outside 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    public int getTabIconID(int position) { return mTabIconIDs[position]; }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as changed makes the pager destroy and re-instantiate pages on each
        // notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }
}
