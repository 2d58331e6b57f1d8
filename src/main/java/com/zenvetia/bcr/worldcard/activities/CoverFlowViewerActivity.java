/*
 * Shows one card, given by id, in a CoverFlowViewerFragment. The id comes from the launch intent
 * on first create and from saved state on recreation, and onSaveInstanceState saves it again under
 * the same key. If DBManager reports the card missing, the activity finishes, showing a toast only
 * on first launch.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowViewerFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;

public class CoverFlowViewerActivity extends FragmentActivity {
    
    public String mCardId;
    public static final String INTENT_ID_CARD_ID = "card_id";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coverflowviewer);
                
        // Stays null when there is no intent or no id extra, and the existence check then receives
        // null.
        mCardId = null;
        if (null == savedInstanceState) {
            if (getIntent() != null) {
                mCardId = getIntent().getStringExtra(INTENT_ID_CARD_ID);
            }
        } else {
            mCardId = savedInstanceState.getString("mCardID");
        }
        if (DBManager.mCard.queryCardExist(mCardId, 1) == false) {
            if (null == savedInstanceState) {
                Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }
            finish();
        } else {
            CoverFlowViewerFragment coverFlowViewerFragment = CoverFlowViewerFragment.newInstance(mCardId);
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frameLayout_CoverFlowViewerFragment, coverFlowViewerFragment)
                .commit();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate, or a recreated viewer would look up a null
        // id.
        outState.putString("mCardID", mCardId);
    }
}
