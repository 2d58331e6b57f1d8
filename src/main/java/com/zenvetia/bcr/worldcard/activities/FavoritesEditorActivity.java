/*
 * Hosts a FavoritesEditorFragment in its layout container. Back always reports RESULT_OK and
 * closes, whether or not anything was changed.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.favoriteseditor.FavoritesEditorFragment;
import com.zenvetia.bcr.worldcard.lite.R;

public class FavoritesEditorActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_favoriteseditor);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frameLayout_FavoritesEditorFragment, FavoritesEditorFragment.newInstance());
		fragmentTransaction.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Returns true after finishing so the default back handling does not also run.
				setResult(RESULT_OK);
		        finish();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
