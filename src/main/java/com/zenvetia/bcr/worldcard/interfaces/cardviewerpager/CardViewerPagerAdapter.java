/*
 * Supplies one CardViewerFragment per entry of a card list to a ViewPager, building each page from
 * the card's mID, the list type passed in and the page index. The page count follows the list's
 * size, and every page is reported as gone on a data change, so the pager rebuilds all pages.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer.CardViewerFragment;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

public class CardViewerPagerAdapter extends FragmentStatePagerAdapter {
    private int mType = 0; // Default
    private LinkedList<CardModel> mSimpleCardList = new LinkedList<>();
    /**
     * Set by getItem to the fragment it built last. A ViewPager also builds neighbouring pages, so
     * this need not be the page on screen.
     */
    public CardViewerFragment mCurrentCardViewerFragment;
    public CardViewerPagerAdapter(FragmentManager fm, int type, LinkedList<CardModel> cardList) {
        super(fm);
        mType = type;
        mSimpleCardList = cardList;
    }

    @Override
    public Object instantiateItem (ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem (int position) {
        mCurrentCardViewerFragment = CardViewerFragment.newInstance(
                mSimpleCardList.get(position).mID, mType, position);
        return mCurrentCardViewerFragment;
    }

    @Override
    public int getCount() {
        return mSimpleCardList.size();
    }

    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }
}
