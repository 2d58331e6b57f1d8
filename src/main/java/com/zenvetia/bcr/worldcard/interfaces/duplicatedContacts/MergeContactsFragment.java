/*
 * Shows the duplicate-contacts list. onCreateView inflates the layout and gives its RecyclerView a
 * linear layout manager. onActivityCreated scrolls the list to the top and attaches the adapter
 * kept in the static DuplicatedContactsActivity.mMergeCardAdapter, so that adapter must already
 * exist when the activity is created.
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

// 合併通訊錄片段類別
public class MergeContactsFragment extends Fragment {

    private Activity mActivity;

    private RecyclerView mRecyclerViewCardList;

    public static synchronized MergeContactsFragment newInstance() {
        MergeContactsFragment fragment = new MergeContactsFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept so that onCreateView, which runs after onAttach, can build the layout manager with
        // the activity.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_duplicatedcontacts, container, false);

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);

        //Card list
        mRecyclerViewCardList = (RecyclerView)rootView.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(linearLayoutManager);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resets the scroll position to the first row before the adapter is attached.
        mRecyclerViewCardList.scrollToPosition(0);

        mRecyclerViewCardList.setAdapter(DuplicatedContactsActivity.mMergeCardAdapter);
    }
}
