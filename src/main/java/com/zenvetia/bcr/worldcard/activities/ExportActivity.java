/*
 * Hosts an ExportFragment for the card ids passed in the launch intent, and sets MainActivity's
 * stop-sync flag when created. Nothing in this class clears that flag again.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.exportPage.ExportFragment;
import com.zenvetia.bcr.worldcard.lite.R;

public class ExportActivity extends FragmentStateLossActivity {

	// Request codes and extra id
	static final public int REQUEST_CODE_EXPORT = 9017;
	public static final String INTENT_ID_CARD_ID_LIST = "card_id_list";
	
	static public int mClickedPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_export);

		// Suspend background sync
		MainActivity.mIsStopSync = true;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frameLayout_ExportFragment, 
		                            ExportFragment.newInstance(getIntent().getStringArrayListExtra(INTENT_ID_CARD_ID_LIST)));
		fragmentTransaction.commit();
	}
}
