package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportCategoryFragment;
import com.zenvetia.bcr.worldcard.lite.R;

/**
 * Category step of the phone-contacts import: ImportCategoryFragment imports the contacts named by
 * the CONTACT_ID and RAW_CONTACT_ID extras (String[]) into the chosen category and returns
 * RESULT_OK when done.
 */
public class ImportContactCategory extends FragmentStateLossActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_importcontactcategory);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frameLayout_ImportFragment,
				ImportCategoryFragment.newInstance(ImportCategoryFragment.TYPE_CONTACT, null, false));
		fragmentTransaction.commit();
	}
}
