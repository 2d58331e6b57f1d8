package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base for screens that build their fragments from the intent in onCreate. No instance state is
 * kept: onSaveInstanceState does not mark the fragment manager as saved (a transaction committed
 * before the screen stops does not throw IllegalStateException), and a re-created screen starts
 * again from its intent instead of restoring fragments whose fields were never saved.
 */
public abstract class FragmentStateLossActivity extends FragmentActivity {

	/**
	 * Leaving out super also drops the saved view hierarchy state, so text fields and scroll
	 * positions come back empty after re-creation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super is left out on purpose: nothing is saved.
	}
}
