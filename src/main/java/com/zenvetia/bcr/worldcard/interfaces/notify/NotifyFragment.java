/*
 * Drives the notification list screen. onCreateView inflates a layout with a back button, a
 * delete-all button and a vertical RecyclerView. onActivityCreated then binds that list to the
 * adapter held in NotifyActivity's static mNotifyAdapter. Both buttons close the host activity
 * with RESULT_OK, so the caller gets the same result whether or not rows were deleted.
 */
package com.zenvetia.bcr.worldcard.interfaces.notify;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.NotifyActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Notify;

public class NotifyFragment extends Fragment {
    /**
     * Host activity stored in onAttach. onCreateView runs after attach and uses it as the context
     * for the layout manager.
     */
    private Activity mActivity;

    private RecyclerView mRecyclerViewCardList;

    /**
     * Create new Instance
     *
     * @return A new NotifyFragment
     */
    @SuppressWarnings("unused")
    public static synchronized NotifyFragment newInstance() {
        return new NotifyFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout of this fragment
        View view = inflater.inflate(
                R.layout.fragment_notify,
                container,
                false);

        // Back only closes the host. RESULT_OK is still set, so the caller handles it like the
        // delete path.
        FrameLayout topBarBackBtn = (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        topBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        // Deletes every stored notify row before closing, so the screen that started this one can
        // reload an empty list when it sees RESULT_OK.
        FrameLayout topBarDelateBtn = (FrameLayout) view.findViewById(R.id.frameLayout_DeleteButton);
        topBarDelateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Notify.deleteAllNotify();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        // Prepare CardRecyclerView [Start]
        //
        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);

        // LinearLayoutManager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        // A LinearLayoutManager with no orientation given lays the rows out vertically, one per
        // line.
        mRecyclerViewCardList.setLayoutManager(layoutManager);
        //
        // Prepare CardRecyclerView [End]

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is set here, after onCreateView has assigned mRecyclerViewCardList. It is a
        // shared static object owned by NotifyActivity, not by this fragment, so this only
        // attaches it.
        super.onActivityCreated(savedInstanceState);

        // Scroll RecyclerView to top.
        mRecyclerViewCardList.scrollToPosition(0);

        // Set NotifyAdapter
        mRecyclerViewCardList.setAdapter(NotifyActivity.mNotifyAdapter);

    }
}
