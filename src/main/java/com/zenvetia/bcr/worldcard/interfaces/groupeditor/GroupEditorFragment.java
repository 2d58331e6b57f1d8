/*
 * Edits the category list in the static mEditableGroupList, which GroupEditorAdapter shares.
 * Dragging a row reorders that list and sets mIsOrderChanged. Adding a category validates the name
 * in a dialog, inserts the group into the database, queues it for sync, appends it to the list and
 * broadcasts an update. saveGroup either closes the screen at once or, when the order changed,
 * runs SaveOrderTask, which merges the new order into the full stored list, writes it, broadcasts
 * and then closes. mActivity, set in onAttach, is used for dialogs, broadcasts and finishing.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.interfaces.normals.dragsort.DragSortListView;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

/**
 * Category editor: lists the user's categories (the drawer's list, without the Favorites and
 * Unverified tags) through GroupEditorAdapter, which renames and deletes them at once. New
 * categories are added here, rows are dragged into a new order, and saveGroup writes that order
 * and closes the screen with RESULT_OK.
 */
public class GroupEditorFragment extends Fragment {
    private static final String TAG = "GroupEditorFragment";

    /**
     * Shared with GroupEditorAdapter, which reloads it when it is created and edits it in place.
     */
    public static ArrayList<GroupModel> mEditableGroupList = new ArrayList<>();

    private GroupEditorAdapter mGroupEditorAdapter = null;
    private Activity mActivity;
    /**
     * Set by a drop that moves a row and cleared after the order is written; saveGroup uses it to
     * decide whether anything must be written.
     */
    private boolean mIsOrderChanged = false;

    public static synchronized GroupEditorFragment newInstance() {
        return new GroupEditorFragment();
    }

    /**
     * Groups in stored order for the current login-sync state, display names refreshed.
     */
    public static ArrayList<GroupModel> loadEditableGroupList(Context context) {
        // The login-sync state decides which groups Group.queryGroups returns.
        boolean isLoginSync = AppPreferenceManager.getInstance().getLoginSyncValue(context);
        ArrayList<GroupModel> groups = new ArrayList<>();
        for (GroupModel group : Group.queryGroups(isLoginSync)) {
            // Tag groups are left out, so the editor never shows or reorders them.
            if (GroupManager.isTagGroupID(group.mID)) {
                continue;
            }
            // The display name is refreshed before the group is listed.
            GroupManager.updateGroupName(context, group);
            groups.add(group);
        }
        return groups;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_groupeditor, container, false);

        FrameLayout backButton = layoutView.findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroup();
            }
        });

        FrameLayout addButton = layoutView.findViewById(R.id.frameLayout_AddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddGroupDialog();
            }
        });

        mGroupEditorAdapter = new GroupEditorAdapter(mActivity);
        DragSortListView listViewItemList = layoutView.findViewById(R.id.listView_ItemList);
        listViewItemList.setAdapter(mGroupEditorAdapter);
        listViewItemList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping a row on its own slot changes nothing and leaves the flag unset.
                if (from == to) {
                    return;
                }
                // to is an index in the list after removal. For [A, B, C, D] dropped from 0 to 2,
                // the list becomes [B, C, D] and then [B, C, A, D].
                GroupModel group = mEditableGroupList.remove(from);
                mEditableGroupList.add(to, group);
                mIsOrderChanged = true;
                mGroupEditorAdapter.notifyDataSetChanged();
            }
        });

        return layoutView;
    }

    /**
     * Writes a changed order, then closes the editor with RESULT_OK. Renames, deletes and new
     * categories were saved when they were made.
     */
    public void saveGroup() {
        if (mIsOrderChanged) {
            // The task finishes the editor itself in onPostExecute, after the write completes.
            new SaveOrderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            finishEditor();
        }
    }

    private void finishEditor() {
        // Before onAttach has run there is no activity, and nothing happens.
        if (mActivity != null) {
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        }
    }

    /**
     * Same checks as the category picker: a trimmed name of 1 to 40 characters not used by another
     * group. The dialog stays open until a valid name is given or it is cancelled.
     */
    private void showAddGroupDialog() {
        final EditText editText = new EditText(mActivity);
        editText.setSingleLine(true);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
        // The button listeners are left empty here; back cannot cancel the dialog, and Cancel
        // closes it with the default behaviour.
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setCancelable(false)
                .setMessage(R.string.Data_AddNewGroup)
                .setView(editText)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

        // getButton returns the button only once the dialog is shown, which is why this follows
        // show(). Replacing the click listener keeps a failed check from dismissing the dialog.
        Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString().trim();
                if (!StringUtil.isValid(name)) {
                    Toast.makeText(mActivity, R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
                    return;
                }
                // The LengthFilter already caps input at 40, so this check is only a second guard
                // after trimming.
                if (name.length() > 40) {
                    Toast.makeText(mActivity,
                            String.format(getString(R.string.Tip_InvalidCategoryNameLength), 40),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                boolean isLoginSync = AppPreferenceManager.getInstance().getLoginSyncValue(mActivity);
                // The trimmed name is compared exactly and case-sensitively with every group
                // stored for the current login-sync state, tag groups included.
                for (GroupModel group : Group.queryGroups(isLoginSync)) {
                    if (group.mNameExt != null && group.mNameExt.trim().equals(name)) {
                        Toast.makeText(mActivity, R.string.Tip_DuplicatedCategoryName, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                GroupModel group = new GroupModel();
                // The new ID is one past the highest stored ID, so a maximum of 7 gives 8.
                group.mID = Group.getMaxGroupID() + 1;
                group.mNameExt = name;
                GroupManager.updateGroupName(mActivity, group);
                // The list and the rest of the app are only updated when the insert succeeds; on
                // failure the dialog closes without a message.
                if (Group.insertGroup(group)) {
                    // Queued so the next sync creates the group remotely.
                    Sync.insertGroupSync(String.valueOf(group.mID), 1, 2);
                    mEditableGroupList.add(group);
                    mGroupEditorAdapter.notifyDataSetChanged();

                    Intent updateBroadcast = new Intent();
                    // Tells receivers of this action that the categories changed, so they can
                    // reload them.
                    updateBroadcast.setAction("com.zenvetia.update");
                    updateBroadcast.putExtra("update_category", true);
                    mActivity.sendBroadcast(updateBroadcast);
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * The edited list takes the slots of its own groups in the full stored order; groups not shown
     * here (tags, and the defaults hidden without login sync) keep their slots.
     */
    public class SaveOrderTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown only while the fragment is still attached and its
            // activity is not finishing.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<Integer> editedIDs = new ArrayList<>();
            for (GroupModel group : mEditableGroupList) {
                editedIDs.add(group.mID);
            }
            ArrayList<GroupModel> orderedGroups = new ArrayList<>();
            int next = 0;
            // The full stored list is walked, and each slot held by an edited group is filled with
            // the next group in edited order. Stored [T, A, B, C] with T a tag and edited [C, A,
            // B] gives [T, C, A, B]; the size check stops next from running past the edited list.
            for (GroupModel group : Group.queryGroups(true)) {
                if (editedIDs.contains(group.mID) && next < mEditableGroupList.size()) {
                    orderedGroups.add(mEditableGroupList.get(next++));
                } else {
                    orderedGroups.add(group);
                }
            }
            // The whole merged list is written, so hidden groups keep their slots.
            Group.updateGroupsOrder(orderedGroups);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Dismisses only a dialog that is still showing in a live fragment. Exceptions
                // from dismiss are swallowed, and the reference is always cleared.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignored
            } finally {
                mProgressDialog = null;
            }
            // Resetting the flag keeps a later saveGroup from writing the same order again.
            mIsOrderChanged = false;

            Intent updateBroadcast = new Intent();
            updateBroadcast.setAction("com.zenvetia.update");
            updateBroadcast.putExtra("update_category", true);
            mActivity.sendBroadcast(updateBroadcast);

            // Closes with RESULT_OK whether or not the progress dialog could be dismissed.
            finishEditor();
            super.onPostExecute(result);
        }
    }

    private boolean isFragmentAlive() {
        // True only while an activity is attached and not finishing, and the fragment is added and
        // neither being removed nor detached.
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }
}
