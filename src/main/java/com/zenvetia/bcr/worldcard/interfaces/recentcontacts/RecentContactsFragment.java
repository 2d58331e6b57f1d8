/*
 * Hosts the recent contacts screen: a back button and a vertical RecyclerView. Once the activity
 * exists, it attaches the adapter that RecentContactsActivity holds statically. The back button
 * ends the activity with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.interfaces.recentcontacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.RecentContactsActivity;
import com.zenvetia.bcr.worldcard.lite.R;

public class RecentContactsFragment extends Fragment {

    private Activity mActivity = null;

    private RecyclerView mRecyclerViewCardList = null;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public RecentContactsFragment() {
    }

    public static synchronized RecentContactsFragment newInstance() {
        return new RecentContactsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for building the LinearLayoutManager in onCreateView, which runs after attach.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_recentcontacts, container, false);

        FrameLayout backButton = fragmentView.findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList = fragmentView.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(linearLayoutManager);

        return fragmentView;
    }

    /**
     * Uses the adapter the activity built instead of creating one, so mCardAdapter must be set
     * before this runs. The list starts scrolled to the top.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(RecentContactsActivity.mCardAdapter);
    }
}
