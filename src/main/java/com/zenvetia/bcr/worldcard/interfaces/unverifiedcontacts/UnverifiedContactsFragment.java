/*
 * Shows the unverified-contacts screen: a back button, a select button and a vertical card list.
 * The back button finishes the host activity with RESULT_OK. The select button passes a copy of
 * the activity's static unverified list to SelectingActivity through a static field. Views are
 * wired in onCreateView, and onActivityCreated attaches the adapter that
 * UnverifiedContactsActivity holds statically, so that adapter must exist before then.
 */
package com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.activities.UnverifiedContactsActivity;
import com.zenvetia.bcr.worldcard.lite.R;

import java.util.LinkedList;

public class UnverifiedContactsFragment extends Fragment {

    private Activity mActivity;
    private RecyclerView mRecyclerViewCardList;

    /**
     * Takes no arguments, so every instance starts the same and reads its data from the activity's
     * static fields.
     */
    public static synchronized UnverifiedContactsFragment newInstance() {
        UnverifiedContactsFragment instance = new UnverifiedContactsFragment();

        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept so that onCreateView can build the layout manager with the activity as its context.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_unverifiedcontacts, container, false);

        FrameLayout frameLayoutBackButton = (FrameLayout) contentView.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving with back still reports RESULT_OK to the caller.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        FrameLayout frameLayoutSelectButton = (FrameLayout) contentView.findViewById(R.id.frameLayout_SelectButton);
        frameLayoutSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clone gives SelectingActivity its own list, so changes to the list there do not
                // change the unverified list, but both lists share the same card objects.
                if (UnverifiedContactsActivity.mUnverifiedContactsList.size() > 0) {
                    SelectingActivity.mSelectingCardList = (LinkedList)UnverifiedContactsActivity.mUnverifiedContactsList.clone();

                    Intent intent = new Intent(getActivity(), SelectingActivity.class);
                    // Started from the activity, not the fragment, so the result for request code
                    // 9018 arrives in the activity's onActivityResult.
                    getActivity().startActivityForResult(intent, 9018);
                }
                else {
                    Toast.makeText(getActivity(), R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);

        mRecyclerViewCardList = (RecyclerView) contentView.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(layoutManager);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resets the list to the top before the shared adapter is attached.
        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(UnverifiedContactsActivity.mCardAdapter);
    }
}
