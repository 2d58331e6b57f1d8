/*
 * Shows ShareFragment for the card ids passed in the card_id_list extra; without that extra the
 * activity stays empty. Files listed in mSharedFilePathShouldBeDelete are deleted whenever a
 * started activity returns. A return from request REQUEST_CODE_URI also closes this screen.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.share.ShareFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.util.ArrayList;

public class ShareActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SHARE = 9016;
    public static final int REQUEST_CODE_URI = 9966;
    public static final String INTENT_ID_CARD_ID_LIST = "card_id_list";
    /**
     * Nothing in this class adds to this list; it is emptied after each activity result.
     */
    public ArrayList<String> mSharedFilePathShouldBeDelete = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        if (getIntent() != null && getIntent().hasExtra(INTENT_ID_CARD_ID_LIST)) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = ShareFragment.newInstance(getIntent().getStringArrayListExtra(INTENT_ID_CARD_ID_LIST), 0);
            ft.replace(R.id.frameLayout_ShareFragment, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // No result is set, so the caller receives the default RESULT_CANCELED.
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Deletion runs for every request and result code, canceled ones included. The list is
        // then cleared so no path is deleted twice.
        for (String filePath : mSharedFilePathShouldBeDelete) {
            FileUtil.deleteFile(filePath);
        }
        mSharedFilePathShouldBeDelete.clear();

        // Only REQUEST_CODE_URI ends this screen; other results return to the share fragment.
        if (requestCode == REQUEST_CODE_URI) {
            finish();
        }
    }
}
