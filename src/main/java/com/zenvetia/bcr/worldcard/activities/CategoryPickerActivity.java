/*
 * Hosts a CategoryPickerFragment, passing it a mode and a list of category ids to pre-check, both
 * read from the launch intent. The static fields mIsEdited, mCardList and mIsXor are public and
 * can be read or set from outside this class. On every launch onCreate resets mIsEdited and sets
 * mIsXor from the intent. Back always reports RESULT_CANCELED.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.categorypicker.CategoryPickerFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;

public class CategoryPickerActivity extends FragmentActivity {
    
    /**
     * Request code callers use with startActivityForResult; CardViewerActivity checks it in its
     * result handling.
     */
    static final public int REQUEST_CODE_CATEGORY_PICKER = 9022;
    public static final String INTENT_ID_MODE = "mode";
    public static final String INTENT_ID_CATEGORY_ID_LIST = "category_id_list";
    public static final String INTENT_ID_UNFILED_XOR = "INTENT_ID_UNFILED_XOR";
    
    /**
     * Cleared on each create so an edit flag from an earlier launch does not carry over.
     */
    static public boolean mIsEdited = false;
    static public ArrayList<CardModel> mCardList = null;
    static public boolean mIsXor = true;
    
    static public final class MODE {
        /**
         * RETURN_CATEGORY_ID_LIST is the default when the intent has no mode extra.
         */
        public static final int RETURN_CATEGORY_ID_LIST  = 0;
        public static final int SAVE_TO_DB_AFTER_PRESS_DONE = 1;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_categorypicker);
        
        int mode = MODE.RETURN_CATEGORY_ID_LIST;
        mIsEdited = false;
        // Starts empty so the fragment gets a non-null list when no ids are passed.
        ArrayList<Integer> checkedList = new ArrayList<Integer>();
        
        // The fragment is added only inside this check, so without an intent the layout stays
        // empty.
        if (getIntent() != null) {
            if (getIntent().hasExtra(INTENT_ID_MODE)) {
                mode = getIntent().getIntExtra(INTENT_ID_MODE, MODE.RETURN_CATEGORY_ID_LIST);
            } 
            if (getIntent().hasExtra(INTENT_ID_CATEGORY_ID_LIST)) {
                checkedList = getIntent().getIntegerArrayListExtra(INTENT_ID_CATEGORY_ID_LIST);
            } 
            if (getIntent().hasExtra(INTENT_ID_UNFILED_XOR)) {
                mIsXor = getIntent().getBooleanExtra(INTENT_ID_UNFILED_XOR, true);
            } else {
                // Reset to true when the extra is absent, because the static field would otherwise
                // keep the value from an earlier launch.
                mIsXor = true;
            }
                    
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frameLayout_CategoryPickerFragment, 
                                        CategoryPickerFragment.newInstance(mode, checkedList));
            fragmentTransaction.commit();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back reports RESULT_CANCELED regardless of what was picked.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
