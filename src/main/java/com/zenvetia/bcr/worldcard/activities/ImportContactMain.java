/*
 * Hosts the phone-contact import flow. It shows a back button, places an ImportAccountFragment in
 * its container and reports to its caller through the activity result. The back button returns
 * CANCELED. An OK result under request code 100, from a screen started from here, is passed on as
 * OK and closes the activity.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.exchange.ImportAccountFragment;
import com.zenvetia.bcr.worldcard.lite.R;

public class ImportContactMain extends FragmentActivity {

	public static final int REQUEST_CODE_IMPORT = 9020;

	/**
	 * Extra keys that are static but not final, so any class can reassign them.
	 */
	public static String ACCOUNT_CATEGORY = "ACCOUNT_CATEGORY";
	public static String ACCOUNT_NAME ="ACCOUNT_NAME";

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_phone_contact);

		FrameLayout frameLayout_BackButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
		frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		
		FragmentManager fm = getSupportFragmentManager();
		// Runs on every onCreate, recreation included. Because it uses replace, the container ends
		// up holding a single new account fragment.
		FragmentTransaction ft = fm.beginTransaction(); 						
		ImportAccountFragment importAccountFragment = new ImportAccountFragment();
		ft.replace(R.id.linearLayout_container, importAccountFragment);
		ft.commit();
		
	}

	public void onDestroy()
	{
		super.onDestroy();
		
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 100 is handled; any other code, or a non-OK result, leaves this screen
		// open.
		if (requestCode == 100) 
		{  
			if (resultCode == RESULT_OK) 
			{  
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
}
