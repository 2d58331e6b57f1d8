/*
 * Hosts a card pager fragment that shows cards from the static mCustomSimpleCardList, opened at a
 * clicked position. Callers fill that list, then start the activity with a query list type and a
 * click position as extras. On recreation these come from saved state instead. Before adding the
 * fragment, onCreate checks in DBManager that the card at the position still exists and finishes
 * if it does not. onActivityResult rechecks that card when child screens return, then finishes,
 * resumes the fragment or refreshes the pager adapter.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

public class CardViewerActivity extends FragmentActivity {
static final private String TAG = "CardViewerActivity";

	/**
	 * Stays null when onCreate finishes early, so the result handlers check it before use.
	 */
	private CardViewerPagerFragment mCardViewerPagerFragment = null;
	private int mQueryListType;
	
	// Request codes, extra id and constants
	static final public int REQUEST_CODE_CARD_VIEWER = 9001;
	public static final String INTENT_ID_QUERY_LIST_TYPE = "query_list_type";
	public static final String INTENT_ID_GROUP_ID = "group_id";
	public static final String INTENT_ID_CLICK_POSITION = "click_position";
	
	// Card list shared with the pager
	static public LinkedList<CardModel> mCustomSimpleCardList = new LinkedList<CardModel>();
	
	// Hold the position number of the click card
	static public int mPagerPosition = -1;
	
	/**
	 * Values passed as INTENT_ID_QUERY_LIST_TYPE and forwarded to
	 * CardViewerPagerFragment.newInstance; NORMAL is the default when the extra is missing.
	 */
	static public final class QUERY_LIST_TYPE {
		public static final int NORMAL = 0;
		public static final int TRANSLATE = 1;
		public static final int READ_ONLY = 2;
		public static final int ACTION_ONLY = 3;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "CardViewerActivity onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity reopens with the same list type and position instead of
		// reading the launch intent again.
		outState.putInt("mQueryListType", mQueryListType);
		outState.putInt("mPagerPosition", mPagerPosition);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "CardViewerActivity onCreate");
		
		setContentView(R.layout.activity_cardviewer);
		
		mQueryListType = QUERY_LIST_TYPE.NORMAL;
		// Reset to 0 on each create, so a missing click-position extra opens the first card rather
		// than keeping a value left in the static field.
		mPagerPosition = 0;
		if (null == savedInstanceState) {
    		if (getIntent() != null) {
    			mQueryListType = getIntent().getIntExtra(INTENT_ID_QUERY_LIST_TYPE, mQueryListType);
    			mPagerPosition = getIntent().getIntExtra(INTENT_ID_CLICK_POSITION, mPagerPosition);
			}
		} else {
			mQueryListType = savedInstanceState.getInt("mQueryListType");
			mPagerPosition = savedInstanceState.getInt("mPagerPosition");
		}
		
		// Guards the list lookup: an empty list, or a position past its end such as position 3
		// with 3 cards, finishes the activity without a message.
		if (mPagerPosition < mCustomSimpleCardList.size()) {
			if (DBManager.mCard.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, 1) == false) {
				// The toast shows only on first launch; on recreation from saved state the
				// activity finishes silently.
				if (null == savedInstanceState) {
					Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
				}
				finish();
			} else {
				mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(mQueryListType);
				getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment)
					.commit();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back always reports RESULT_OK to the caller before closing, and returning true
				// keeps the default back handling from also running.
				setResult(RESULT_OK);
		        finish();
				return true; 
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					// These three request codes share one path: a "return_to_main" extra set to
					// true closes this viewer with RESULT_OK, otherwise the current card is
					// rechecked.
					case 2001:
					case CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER:
					case 9002:
						if (data != null) {
							if (data.hasExtra("return_to_main")) {
								if (data.getBooleanExtra("return_to_main", false) == true) {
									setResult(RESULT_OK);
									finish();
									return ;
								}
							}
						}
						// If the card at mPagerPosition was removed while the child screen was
						// open, the viewer closes; the static position is the same index set in
						// onCreate.
						if (DBManager.mCard.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, 1) == false) {
							finish();	
						} else { 
							// Request 2001 calls the fragment's onResume, while the other two
							// codes only notify the pager adapter that its data changed.
							if (requestCode == 2001) {
								if (mCardViewerPagerFragment != null) {
									mCardViewerPagerFragment.onResume();
								}
							} else {
								if (mCardViewerPagerFragment != null) {
									if (mCardViewerPagerFragment.mCardViewerPagerAdapter != null) {
										mCardViewerPagerFragment.mCardViewerPagerAdapter.notifyDataSetChanged();
									}
								}
							}
						}
					break;
					case 9003:
						if (DBManager.mCard.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, 1) == false) {
							finish();
						}
					break;
				}
			break;
			// A cancelled child screen refreshes the adapter only for request 9002 and only when
			// the card still exists; other cancelled requests leave the pager as it is.
			case Activity.RESULT_CANCELED:
				if (DBManager.mCard.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, 1) == true
						&& requestCode == 9002) {
					if (mCardViewerPagerFragment != null) {
						if (mCardViewerPagerFragment.mCardViewerPagerAdapter != null) {
							mCardViewerPagerFragment.mCardViewerPagerAdapter.notifyDataSetChanged();
						}
					}
				}
			break;
		}
	}
}
