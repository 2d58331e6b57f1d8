/*
 * Shows MainActivity.mGroupCardList in a cover-flow carousel and opens CardViewerActivity on the
 * tapped card. The view and adapter are static, so refreshCoverFlow can reload the adapter from
 * the group list without an instance. A tap copies the whole group list into CardViewerActivity's
 * static list before starting the viewer, so the position extra indexes the same cards. The
 * activity closes itself on a switch to portrait, and ignores back.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

public class CoverFlowActivity extends FragmentActivity {

    /**
     * Static so refreshCoverFlow can reach them; stays null until onCreate runs.
     */
    static public FeatureCoverFlow mCoverFlow;
    static public CoverFlowAdapter mCoverFlowAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_coverflow);
        mCoverFlow = (FeatureCoverFlow)findViewById(R.id.coverFlow);
        mCoverFlowAdapter = new CoverFlowAdapter(this);
        mCoverFlow.setAdapter(mCoverFlowAdapter);
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Store the list to the static object, cardviewer will read it
                // once cardviewer activity is created
                CardViewerActivity.mCustomSimpleCardList.clear();
                // The viewer gets its own list with the same cards, so later changes to the group
                // list do not shift the viewer's indexes.
                for (CardModel card : MainActivity.mGroupCardList) {
                    CardViewerActivity.mCustomSimpleCardList.add(card);
                }

                // pop up the cardviewer to show the card information
                Intent intent = new Intent(CoverFlowActivity.this, CardViewerActivity.class);
                intent.putExtra(CardViewerActivity.INTENT_ID_QUERY_LIST_TYPE,
                                CardViewerActivity.QUERY_LIST_TYPE.NORMAL);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(CardViewerActivity.INTENT_ID_CLICK_POSITION, position);
                startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
            }
        });
        refreshCoverFlow();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Only portrait closes it; other orientations keep the carousel.
                finish();
                break;
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Returning true consumes back, so it neither closes this screen nor reaches the
				// default handling.
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
    
    public static void refreshCoverFlow() {
        // Skips reloading before onCreate has set the view, and when the group list is null or
        // empty; in those cases the adapter keeps its previous items.
        if (mCoverFlow != null && 
            MainActivity.mGroupCardList != null &&
            MainActivity.mGroupCardList.size() > 0) {
            mCoverFlowAdapter.putItem(MainActivity.mGroupCardList);
        }
    }
}
