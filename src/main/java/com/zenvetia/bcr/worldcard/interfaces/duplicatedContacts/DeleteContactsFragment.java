/*
 * Shows the duplicate-card delete list in a vertical RecyclerView. onAttach keeps the activity,
 * onCreateView uses it to build the layout manager, and onActivityCreated attaches the adapter
 * held in DuplicatedContactsActivity.mDeleteCardAdapter.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.DuplicatedContactsActivity;
import com.zenvetia.bcr.worldcard.lite.R;

public class DeleteContactsFragment extends Fragment {
    private Activity mActivity;

    private RecyclerView mRecyclerViewCardList;

    public static synchronized DeleteContactsFragment newInstance() {
        DeleteContactsFragment fragment = new DeleteContactsFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The stored activity is needed by onCreateView, which runs after onAttach.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_duplicatedcontacts, viewGroup, false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);

        mRecyclerViewCardList = (RecyclerView) rootView.findViewById(R.id.recyclerView_CardList);

        mRecyclerViewCardList.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scrolling to the top and then reading the static adapter means the activity's field must
        // already be set when this fragment's activity is created.
        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(DuplicatedContactsActivity.mDeleteCardAdapter);
    }
}
