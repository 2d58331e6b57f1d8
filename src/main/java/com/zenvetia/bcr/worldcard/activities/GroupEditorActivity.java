/*
 * Hosts a GroupEditorFragment and keeps a reference to it so back can ask it to save. When the
 * fragment exists, back calls saveGroup and does not finish the activity itself. Only when the
 * reference is null does the activity set RESULT_OK and finish.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.groupeditor.GroupEditorFragment;
import com.zenvetia.bcr.worldcard.lite.R;

public class GroupEditorActivity extends FragmentActivity {
	/**
	 * Assigned in onCreate before the transaction, so the null branch in onKeyDown runs only if
	 * onCreate never reached that assignment.
	 */
	private GroupEditorFragment mGroupEditorFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_groupeditor);
		
		mGroupEditorFragment = GroupEditorFragment.newInstance();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frameLayout_GroupEditorFragment, mGroupEditorFragment);
		fragmentTransaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mGroupEditorFragment != null) {
					mGroupEditorFragment.saveGroup();
				} else {
					setResult(RESULT_OK);
			        finish();
				}
				// Back is consumed in both branches, so the default handling never closes this
				// screen.
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
