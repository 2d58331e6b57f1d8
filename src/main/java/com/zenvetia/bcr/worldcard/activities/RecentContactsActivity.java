/*
 * Lists recently used cards in a RecentContactsFragment and sends each tap either to the card
 * editor or to a card viewer. The recent list, the unverified list and the adapter are public
 * static fields. The viewer is fed through CardViewerActivity's static card list and pager
 * position. A tapped card that also appears in the unverified list opens CardEditorActivity with
 * request 9002. Any other card opens CardViewerActivity with request 9001 when the layout has no
 * viewer pane, or is shown in the embedded CardViewerPagerFragment when it does. OK results
 * re-query the list that the child may have changed.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.recentcontacts.RecentContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.recentcontacts.RecentContactsFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.LinkedList;

public class RecentContactsActivity extends FragmentActivity {
    public static final int REQUEST_CODE_RECENT_CONTACTS = 9010;
    /**
     * Static and set in onCreate and on a 9001 result in onActivityResult; the adapter is built
     * with whatever it holds.
     */
    public static LinkedList<CardModel> mRecentContactsList;
    public static RecentContactsAdapter mCardAdapter;
    /**
     * Used only to decide, on each click, whether a card goes to the editor instead of the viewer.
     */
    public static LinkedList<CardModel> mUnverifiedContactsList;
    /**
     * Id of the card to show in the viewer pane. When it is not a valid string,
     * loadCardViewerIfExist takes the first recent card.
     */
    public String mSelectedGroupCardID;
    public boolean mIsCardViewerLayoutExist = false;
    /**
     * Stays null until the pane is first loaded. That null state is how loadCardViewerIfExist
     * chooses between creating the fragment and reloading it.
     */
    private CardViewerPagerFragment mCardViewerPagerFragment;
    /**
     * Id and modified time of the card last put in the pane. Both must match the newly chosen card
     * for the reload to be skipped.
     */
    private String mLastSelectedGroupCardID, mLastSelectedGroupCardModifiedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recentcontacts);

        // The card viewer pane exists only in some layouts
        View fl_FrameLayout_CardViewerFragment = findViewById(R.id.frameLayout_CardViewerFragment);
        if (fl_FrameLayout_CardViewerFragment != null) {
            mIsCardViewerLayoutExist = true;
        }

        // Load CardViewer
        if (mIsCardViewerLayoutExist) {
            // This runs before the query below, so the pane is filled from whatever the static
            // recent list holds at this moment. A null or empty list gives the pane an empty
            // CardModel.
            loadCardViewerIfExist();
        }

        // Get unverified contacts list.
        final Card card = DBManager.mCard;
        mRecentContactsList = card.queryRecentContacts(this);
        mUnverifiedContactsList = card.querySimpleCardList(this, 3, false);

        mCardAdapter = new RecentContactsAdapter(this, mRecentContactsList);
        mCardAdapter.setOnItemClickListener(new RecentContactsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int adapterPosition, int cardID, int itemPosition) {
                // Only adapter position 0 is handled; clicks from any other position do nothing.
                switch (adapterPosition) {
                    case 0: {
                        final CardModel cardModel = mRecentContactsList.get(itemPosition);

                        // Detect if the clicked card is in unverified contacts list or not.
                        boolean isUnverified = false;
                        for (CardModel cm : mUnverifiedContactsList) {
                            if (cardModel.mID.equals(cm.mID)) {
                                isUnverified = true;
                                break;
                            }
                        }

                        // Is card in unverified contacts list
                        if (isUnverified) {
                            Intent intent = new Intent(RecentContactsActivity.this, CardEditorActivity.class);
                            intent.putExtra("card_id", cardModel.mID);
                            intent.putExtra("new_mode", 1);
                            startActivityForResult(intent, 9002);

                        } else {
                            mSelectedGroupCardID = cardModel.mID;

                            if (!mIsCardViewerLayoutExist) {
                                // The viewer pages through the whole recent list.
                                CardViewerActivity.mCustomSimpleCardList.clear();
                                for (CardModel cardModelItem : mRecentContactsList) {
                                    CardViewerActivity.mCustomSimpleCardList.add(cardModelItem);
                                }

                                Intent intent = new Intent(RecentContactsActivity.this, CardViewerActivity.class);
                                intent.putExtra("query_list_type", 0);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("click_position", itemPosition);
                                startActivityForResult(intent, 9001);
                            } else {
                                // loadCardViewerIfExist returns true whenever the pane exists, so
                                // the list is redrawn after each such click.
                                if (loadCardViewerIfExist()) {
                                    mCardAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

            }

            @Override
            public boolean onItemLongClick(View v, int adapterPosition, int cardID, int itemPosition) {
                return false;
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = RecentContactsFragment.newInstance();
        ft.replace(R.id.frameLayout_RecentContactsFragment, fragment);
        ft.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9001:
                    final Card card = DBManager.mCard;
                    mRecentContactsList = card.queryRecentContacts(this);
                    // The static field now holds the new query result, and that result is passed
                    // to the adapter so it shows the refreshed list.
                    mCardAdapter.putItems(mRecentContactsList);
                    mCardAdapter.notifyDataSetChanged();

                    break;
                case 9002:
                    final Card card2 = DBManager.mCard;
                    mUnverifiedContactsList = card2.querySimpleCardList(this, 3, false);
                    // Only the unverified list is re-queried here. The recent list and the
                    // adapter's items stay as they were, and only the redraw follows.
                    mCardAdapter.notifyDataSetChanged();
                    break;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts the selected card into the viewer pane and returns true, or returns false without doing
     * anything when the layout has no pane. The card is looked up by mSelectedGroupCardID in the
     * recent list. An empty CardModel is used when that list is null or empty, or when no id
     * matches.
     */
    private boolean loadCardViewerIfExist() {
        if (mIsCardViewerLayoutExist) {
            // Load CardViewer
            CardModel cardModel = new CardModel();
            if (mRecentContactsList != null && mRecentContactsList.size() > 0) {
                // With no valid selection, the first recent card is chosen and the last-shown
                // values are cleared, so the check below cannot skip the load.
                if (!StringUtil.isValid(mSelectedGroupCardID)) {
                    mSelectedGroupCardID = mRecentContactsList.get(0).mID;
                    mLastSelectedGroupCardID = null;
                    mLastSelectedGroupCardModifiedTime = null;
                }
                for (CardModel cardModelItem : mRecentContactsList) {
                    if (cardModelItem.mID.equals(mSelectedGroupCardID)) {
                        cardModel = cardModelItem;
                        break;
                    }
                }
            } else {
                mLastSelectedGroupCardID = null;
                mLastSelectedGroupCardModifiedTime = null;
            }

            // First load: the viewer's static list is set to this single card at pager position 0,
            // and only then is the fragment created and committed.
            if (mCardViewerPagerFragment == null) {
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(cardModel);
                CardViewerActivity.mPagerPosition = 0;

                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commit();
            } else if (!(StringUtil.isValid(mLastSelectedGroupCardID) && mLastSelectedGroupCardID.equals(cardModel.mID)
                    && StringUtil.isValid(mLastSelectedGroupCardModifiedTime) && mLastSelectedGroupCardModifiedTime.equals(cardModel.mModifiedTime))) {
                // Later loads happen only when the chosen card differs from the one last shown.
                // For example, the same id with a newer modified time reloads, while the same id
                // and time, both valid, skip this block.
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(cardModel);
                CardViewerActivity.mPagerPosition = 0;

                mCardViewerPagerFragment.loadSimpleCardListTask(true);
            }
            // Recorded on every call, including skipped reloads, so the next call compares against
            // the card now in the pane.
            mLastSelectedGroupCardID = cardModel.mID;
            mLastSelectedGroupCardModifiedTime = cardModel.mModifiedTime;

            return true;
        } else {
            return false;
        }
    }

}
