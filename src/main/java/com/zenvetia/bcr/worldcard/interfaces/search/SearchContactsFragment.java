/*
 * Hosts the search results list. It inflates a layout holding a RecyclerView with a linear layout
 * manager, then attaches the adapter held in SearchContactsActivity's static mCardAdapter once the
 * activity is created. The activity must set that adapter before onActivityCreated runs, since the
 * fragment never creates one itself.
 */
package com.zenvetia.bcr.worldcard.interfaces.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.lite.R;

public class SearchContactsFragment extends Fragment {

    // ****************************************
    // GLOBAL VARIABLES
    // ****************************************

    private Activity mActivity;

    // Views
    private RecyclerView mRecyclerViewCardList      = null;


    // ****************************************
    // CONSTRUCTOR
    // ****************************************

    public static synchronized SearchContactsFragment newInstance() {
        // Creates a fragment with no arguments. The synchronized keyword only makes calls to this
        // factory run one at a time.
        SearchContactsFragment instance = new SearchContactsFragment();
        return instance;
    }


    // ****************************************
    // LIFE CYCLE
    // ****************************************

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored because onCreateView builds the layout manager from it, and onAttach runs before
        // onCreateView in the fragment lifecycle.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searchcontacts, container, false);

        // ****************************************
        // Initialize views
        // ****************************************
        // Set up the RecyclerView
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        // The layout must contain recyclerView_CardList, or the next line fails on a null view.
        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(mLayoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set precondition.
        mRecyclerViewCardList.scrollToPosition(0);
        // Scrolling to the top first makes each attach start at the first row. This relies on
        // onCreateView having already assigned mRecyclerViewCardList, which it has, since
        // onActivityCreated runs after it.
        mRecyclerViewCardList.setAdapter( SearchContactsActivity.mCardAdapter );
    }
}
