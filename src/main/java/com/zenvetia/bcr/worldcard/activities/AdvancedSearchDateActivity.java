package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchDateFragment;
import com.zenvetia.bcr.worldcard.lite.R;

/**
 * Hosts the date-range condition. The fragment reads INTENT_DATE_TYPE/START/END from this intent
 * and returns the chosen range with the same extras and INTENT_DATE_VALUE_TYPE.
 */
public class AdvancedSearchDateActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_date);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// This runs on every creation, also after a restore of state, so any restored fragment is
		// replaced by a fresh instance.
		fragmentTransaction.replace(R.id.frameLayout_AdvancedSearchDateFragment,
				AdvancedSearchDateFragment.newInstance());
		fragmentTransaction.commit();
	}
}
