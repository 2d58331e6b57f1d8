/*
 * Lists the notifications stored in the database and opens the one the user taps. On a layout with
 * a card viewer pane, loadCardViewerIfExist shows the selected notification's card next to the
 * list. Without the pane, tapping a card notification starts CardViewerActivity. Both routes pass
 * the card through CardViewerActivity's static mCustomSimpleCardList, which is cleared and filled
 * with that single card. Type 0 notifications open BackupRestoreActivity instead. The list and
 * adapter are static; when the card viewer returns OK, the list is queried again and pushed to the
 * adapter.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyAdapter;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

public class NotifyActivity extends FragmentActivity {

    /**
     * Request code 9020; this class never reads it.
     */
    public static final int REQUEST_CODE_NOTIFY = 9020;

    public static ArrayList<NotifyModel> mNotifyList;
    public static NotifyAdapter mNotifyAdapter;


    /**
     * Cached viewer fragment. loadCardViewerIfExist builds a new one only while this is null, so
     * clearing it forces a rebuild.
     */
    private CardViewerPagerFragment mCardViewerPagerFragment;
    /**
     * True only when the current layout contains the card viewer container.
     */
    public boolean mIsCardViewerLayoutExist = false;
    /**
     * ID of the notification shown in the pane; when it is not valid, loadCardViewerIfExist picks
     * the first notification.
     */
    public String mSelectedNotifyID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notify);


        mIsCardViewerLayoutExist = ((FrameLayout) findViewById(R.id.frameLayout_CardViewerFragment) != null);


        // Queried before loadCardViewerIfExist so that the pane can choose a notification from the
        // list.
        mNotifyList = DBManager.mNotify.queryNotify(this);
        loadCardViewerIfExist();

        mNotifyAdapter = new NotifyAdapter(this, mNotifyList);
        mNotifyAdapter.setOnItemClickListener(new NotifyAdapter.OnItemClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position, int mode, int clickNumber) {
                return false;
            }

            @Override
            public void onItemClick(View view, int mode, String tag, String notifyID) {

                // Only mode 0 clicks act. IDs are matched ignoring case, unlike the exact match in
                // loadCardViewerIfExist, and a click whose ID is not in mNotifyList does nothing.
                if(mode == 0) {
                    NotifyModel shownNotifyModel = null;
                    for (NotifyModel notify : mNotifyList) {

                        if (notify.mNotifyID.compareToIgnoreCase(notifyID) == 0) {
                            shownNotifyModel = notify;

                            break;
                        }
                    }

                    if (shownNotifyModel != null) {
                        mSelectedNotifyID = shownNotifyModel.mNotifyID;

                        // Type 0 notifications open backup/restore
                        if (shownNotifyModel.mNotifyType == 0) {
                            // onActivityResult has no case for 9011, so returning from
                            // backup/restore refreshes nothing.
                            startActivityForResult(
                                    new Intent(
                                            NotifyActivity.this,
                                            BackupRestoreActivity.class
                                    ),
                                    9011
                            );

                        } else {
                            // With a pane, the viewer fragment is rebuilt for the new selection
                            // and the list is refreshed.
                            mCardViewerPagerFragment = null;
                            if (loadCardViewerIfExist()) {
                                mNotifyAdapter.notifyDataSetChanged();
                            } else {
                                // Path without a pane: the viewer gets a one-card list at position
                                // 0, and an OK result under 9001 reloads the notifications.
                                CardViewerActivity.mCustomSimpleCardList.clear();
                                CardViewerActivity.mCustomSimpleCardList.add(shownNotifyModel.mCardModel);

                                Intent intent = new Intent(NotifyActivity.this, CardViewerActivity.class);
                                intent.putExtra("query_list_type", 0);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("click_position", 0);
                                startActivityForResult(intent, 9001);
                            }
                        }
                    }
                }
            }
        });

        // Added only on first creation, since after recreation the fragment manager restores the
        // list fragment. The viewer pane, by contrast, is replaced on every onCreate because the
        // cached field starts out null.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            NotifyFragment notifyFragment = NotifyFragment.newInstance();
            ft.add(R.id.frameLayout_NotifyFragment, notifyFragment);
            ft.commit();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back always returns OK to the caller.
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only OK results act: 9001 reloads the list from the database into the adapter, while
        // 9002 only redraws the adapter.
        if(resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 9001:
                    mNotifyList = DBManager.mNotify.queryNotify(this);
                    mNotifyAdapter.putItems(mNotifyList);
                    mNotifyAdapter.notifyDataSetChanged();
                    break;

                case 9002:
                    mNotifyAdapter.notifyDataSetChanged();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false when the layout has no pane. Otherwise it settles mSelectedNotifyID,
     * defaulting to the first entry. If no viewer is cached, it puts that notification's card
     * alone into the shared card list at pager position 0 and replaces the pane with a new viewer.
     * With an empty list or an ID that is not found, it uses the card of a newly constructed
     * NotifyModel.
     */
    private boolean loadCardViewerIfExist() {

        if (mIsCardViewerLayoutExist == true) {
            NotifyModel shownNotifyModel = new NotifyModel();

            if ((mNotifyList != null) && (mNotifyList.size() > 0)) {

                if (StringUtil.isValid(mSelectedNotifyID) == false) {
                    mSelectedNotifyID = mNotifyList.get(0).mNotifyID;
                }

                for (NotifyModel notify : mNotifyList) {

                    if (notify.mNotifyID.equals(mSelectedNotifyID)) {
                        shownNotifyModel = notify;

                        break;
                    }
                }
            }

            if (mCardViewerPagerFragment == null) {

                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(shownNotifyModel.mCardModel);
                CardViewerActivity.mPagerPosition = 0;
                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment);
                ft.commit();

            }

            // True whenever the pane exists, even when a cached fragment meant nothing was
            // reloaded.
            return true;

        } else {

            return false;
        }
    }
}
