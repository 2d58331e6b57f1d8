package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchContactsFragment;
import com.zenvetia.bcr.worldcard.lite.R;

/**
 * Hosts the advanced search conditions. The fragment reads the LOCAL_MODE extra and leaves the
 * conditions in its static lists; RESULT_OK tells the caller to run them.
 */
public class AdvancedSearchContactsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_advancedsearch);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// This runs on every creation, also after a restore of state, so any restored fragment is
		// replaced by a fresh instance.
		fragmentTransaction.replace(R.id.frameLayout_AdvancedSearchContactsFragment,
				AdvancedSearchContactsFragment.newInstance());
		fragmentTransaction.commit();
	}
}
