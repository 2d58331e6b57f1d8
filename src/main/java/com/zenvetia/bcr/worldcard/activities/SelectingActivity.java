/*
 * Lets the user check cards from a list that callers place in the static mSelectingCardList before
 * starting it; SelectingFragment shows that list. mCheckedList holds one check flag per card and
 * survives recreation through the saved state. After each click the flags are counted to update
 * the fragment's check-all button and title. The result is RESULT_OK only after a 9022 child
 * returns OK; otherwise back reports RESULT_CANCELED.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.selecting.SelectingAdapter;
import com.zenvetia.bcr.worldcard.interfaces.selecting.SelectingFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;
import java.util.LinkedList;

public class SelectingActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SELECTING = 9018;
    public static LinkedList<CardModel> mSelectingCardList = new LinkedList<CardModel>();
    /**
     * Position to check on entry, read from the click_position extra only on a fresh start; -1
     * means none. Because it is static, it keeps its last value across instances.
     */
    public static int mPosition = -1;
    public SelectingAdapter mCardAdapter;
    public ArrayList<Boolean> mCheckedList;
    public boolean mIsEdited;
    private SelectingFragment mSelectingFragment;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // ArrayList is Serializable, so the flags go into the bundle and are read back in
        // onCreate.
        outState.putSerializable("mCheckedList", mCheckedList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecting);

        if (savedInstanceState == null) {
            if (getIntent() != null) {
                mPosition = getIntent().getIntExtra("click_position", -1);
            }

            mCheckedList = new ArrayList<Boolean>();
        } else {
            mCheckedList = (ArrayList<Boolean>) savedInstanceState.getSerializable("mCheckedList");
        }

        // Reset on every create, so a recreated activity reports RESULT_CANCELED on back unless a
        // 9022 result arrives afterwards.
        mIsEdited = false;

        mCardAdapter = new SelectingAdapter(this, mSelectingCardList);
        mCardAdapter.setOnItemClickListener(new SelectingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int adapterPosition, int cardID, int itemPosition) {
                // For example, 3 of 5 flags set gives isCheckAll false, so setCheckAllButton
                // receives true and the title gets 3; with 5 of 5 it receives false. An empty list
                // counts as all checked, since 0 equals 0.
                int count = 0;
                for (Boolean checked : mCheckedList) {
                    if (checked) {
                        count++;
                    }
                }
                boolean isCheckAll = (count == mCheckedList.size());

                if (mSelectingFragment != null) {
                    mSelectingFragment.setCheckAllButton(!isCheckAll);
                    mSelectingFragment.setTitle(count);
                }
            }

            @Override
            public boolean onItemLongClick(View v, int adapterPosition, int cardID, int itemPosition) {
                return false;
            }
        });

        if (mPosition != -1) {
            mCheckedList.set(mPosition, true);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mSelectingFragment = SelectingFragment.newInstance();
        ft.replace(R.id.frameLayout_SelectingFragment, mSelectingFragment);
        ft.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsEdited) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // An OK from request 9022 marks the selection as edited and closes this screen at
                // once with RESULT_OK.
                case 9022:
                    mIsEdited = true;
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }
}
