/*
 * Edits the import file list by showing ImportActivity's shared adapter in its own RecyclerView
 * with mIsEditMode on, so rows show remove buttons. The back button removes the fragment.
 * onDestroyView then detaches the adapter, turns edit mode off and refreshes it, so the activity's
 * own list rebinds in normal mode.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.lite.R;

public class ImportEditorFragment extends Fragment {
    private static final String TAG = "ImportEditorFragment";

    private Activity mActivity;

    private RecyclerView mRecyclerViewCardList;

    public static synchronized ImportEditorFragment newInstance() {
        ImportEditorFragment importEditorFragment = new ImportEditorFragment();
        return importEditorFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_importeditor, container, false);

        ((FrameLayout)view.findViewById(R.id.frameLayout_BackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the fragment leads to onDestroyView, which restores the shared adapter.
                getActivity().getSupportFragmentManager().beginTransaction().remove(ImportEditorFragment.this).commit();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);

        mRecyclerViewCardList = (RecyclerView)view.findViewById(R.id.recyclerView_FieldList);
        mRecyclerViewCardList.setLayoutManager(linearLayoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag is set before the adapter is attached, so the first bind here already shows
        // remove buttons and sets no click listeners.
        ImportActivity.mImportAdapter.mIsEditMode = true;

        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(ImportActivity.mImportAdapter);
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached first. The refresh then rebinds the activity's list with click
        // listeners and without remove buttons.
        mRecyclerViewCardList.setAdapter(null);
        ImportActivity.mImportAdapter.mIsEditMode = false;
        ImportActivity.mImportAdapter.notifyDataSetChanged();

        super.onDestroyView();
    }
}
