/*
 * Backs the list of a group editor: each row shows a group's name and card count, with a remove
 * button and a drag handle, and lets the user delete or rename non-system groups. Rows are read
 * from the static GroupEditorFragment.mEditableGroupList, which the constructor reloads, so the
 * fragment and this adapter share one list. Renaming writes the database and sync record on the UI
 * thread and patches the shared list in place. Deleting runs in DeleteTask, which moves affected
 * cards, removes the group, then drops it from the shared list. Both paths send an update
 * broadcast carrying the group ID.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

/**
 * Rows map one to one onto GroupEditorFragment.mEditableGroupList, so every position argument
 * indexes that shared list, and any change to it must be followed by notifyDataSetChanged.
 */
public class GroupEditorAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Building a new adapter reloads the shared list from storage, so unsaved in-memory changes to
     * it from an earlier adapter are replaced.
     */
    public GroupEditorAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        GroupEditorFragment.mEditableGroupList = GroupEditorFragment.loadEditableGroupList(context);
    }

    public int getGroupID(int position) {
        return GroupEditorFragment.mEditableGroupList.get(position).mID;
    }

    public String getGroupName(int position) {
        return GroupEditorFragment.mEditableGroupList.get(position).mNameExt;
    }

    @Override
    public int getCount() {
        return GroupEditorFragment.mEditableGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return GroupEditorFragment.mEditableGroupList.get(position);
    }

    /**
     * The position doubles as the ID, so IDs are not stable across deletions or reordering and do
     * not equal the group's database ID.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewTag tag;

        // Recycled rows reuse the ViewTag holder, so the four findViewById lookups run once per
        // inflated row rather than on every bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_groupeditor_entry, null);

            FrameLayout removeButton = (FrameLayout) convertView.findViewById(R.id.click_remove);
            TextView title = (TextView) convertView.findViewById(R.id.textView_GroupName);
            TextView count = (TextView) convertView.findViewById(R.id.textView_NumberOfCards);
            FrameLayout sortButton = (FrameLayout) convertView.findViewById(R.id.drag_handle);

            tag = new ViewTag(removeButton, title, count, sortButton);
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();

        }

        // A group counts as a system group when either its ID or its name matches a default group,
        // so a user group named like a default one is also protected.
        final boolean isSystemGroup = GroupManager.isDefaultGroupID(getGroupID(position)) ||
                GroupManager.isDefaultGroupID(getGroupName(position));

        // INVISIBLE rather than GONE keeps the button's space, so system and user rows stay
        // aligned. The listener below is still set, but an invisible view receives no clicks.
        tag.mRemoveButton.setVisibility(isSystemGroup ? View.INVISIBLE : View.VISIBLE);
        tag.mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setCancelable(false)
                        .setTitle(R.string.Data_AskDeleteGroup)
                        .setMessage(R.string.Data_WarnDeleteGroup)
                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeleteTask deleteTask = new DeleteTask();
                                // The captured position is read again when the user confirms, so
                                // the ID comes from the list as it is at that moment.
                                // THREAD_POOL_EXECUTOR lets the task run alongside other
                                // AsyncTasks instead of queueing behind them.
                                deleteTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, getGroupID(position));
                            }
                        })
                        .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        final GroupModel group = (GroupModel)getItem(position);

        // Refresh the display name of the group
        GroupManager.updateGroupName(mContext, group);
        String name = group.mNameExt;
        tag.mTextViewGroupName.setText(name);
        tag.mTextViewGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecked at click time against the current list entry, so a recycled row whose
                // group has become a system group does not open the editor.
                boolean isSystemGroup = GroupManager.isDefaultGroupID(getGroupID(position)) ||
                        GroupManager.isDefaultGroupID(getGroupName(position));
                if (isSystemGroup) {
                    return;
                }
                final EditText editText = new EditText(mContext);
                editText.setText(name);
                editText.setSingleLine(true);
                // The filter stops typing past 40 characters; the length check in the OK handler
                // uses the same limit.
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                        40) });
                // Both buttons get empty listeners here; the positive button's real handler is
                // attached after show().
                final AlertDialog editGroupName = new AlertDialog.Builder(mContext)
                        .setCancelable(false)
                        .setMessage(R.string.Tip_RenameGroup)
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
                // getButton only returns a button once the dialog is shown. Replacing its click
                // listener stops the automatic dismiss, so the dialog stays open after a rejected
                // name and closes only through the explicit dismiss on success.
                Button ok = editGroupName.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupModel group = (GroupModel)getItem(position);
                        String newName = editText.getText().toString().trim();
                        // Input is trimmed first, so a name of only spaces goes to the
                        // StringUtil.isValid branch, and leading or trailing spaces are never
                        // stored.
                        if(StringUtil.isValid(newName)) {
                            if (newName.length() <= 40) {
                                boolean isNameDuplicated = false;
                                boolean isLogingState = AppPreferenceManager.getInstance().getLoginSyncValue(mContext);
                                // Candidates come from queryGroups for the current login-sync
                                // state, and names are compared after trimming.
                                for (GroupModel eachGroup : DBManager.mGroup.queryGroups(isLogingState)) {
                                    if (eachGroup.mNameExt.trim().equals(newName.trim())) {
                                        // Skipping the group's own ID allows saving an unchanged
                                        // name. Example: renaming group 7 from "Work" to " Work "
                                        // trims to "Work", matches only group 7, and is accepted.
                                        if(eachGroup.mID != group.mID) {
                                            isNameDuplicated = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isNameDuplicated) {
                                    // Update the group name.
                                    group.mNameExt = newName;
                                    GroupManager.updateGroupName(mContext, group);
                                    DBManager.mGroup.updateGroupName(group);

                                    // Update group sync info
                                    String nowDate = DateTimeUtil.getSyncNowDate();
                                    // The group's sync record is stamped with the current sync
                                    // date and flag value 1; deletion uses value 3 for the same
                                    // call.
                                    DBManager.mSync.updateGroupSyncByLocal(group.mID, nowDate,
                                            1);

                                    // Only the name in the editable list changes here, not the group ID.
                                    GroupEditorFragment.mEditableGroupList.get(position).mNameExt = newName;
                                    notifyDataSetChanged();

                                    // Update major lists.
                                    String[] byGroupNames = {String.valueOf(group.mID)};
                                    Intent updateBroadcast = new Intent();
                                    updateBroadcast.setAction("com.zenvetia.update");
                                    updateBroadcast.putExtra(
                                            "card_category", byGroupNames);
                                    mContext.sendBroadcast(updateBroadcast);

                                    // Reached only on success; every rejected input leaves the
                                    // dialog open with a toast.
                                    editGroupName.dismiss();
                                } else {
                                    Toast.makeText(mContext,
                                            R.string.Tip_DuplicatedCategoryName, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(
                                        mContext,
                                        String.format(mContext.getString(R.string.Tip_InvalidCategoryNameLength),
                                                40),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mContext, R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        // System groups get a fixed color value; all other groups use the black color resource.
        int nameResColor = isSystemGroup ?
                -6842473 :
                mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.black);
        tag.mTextViewGroupName.setTextColor(nameResColor);

        // The count is queried from the database on every bind, e.g. 12 cards shows as "(12)".
        int cardCountInt = DBManager.mGroup.queryGroupSize(
                GroupEditorFragment.mEditableGroupList.get(position).mID);
        String cardCount = "(" +cardCountInt+ ")";
        tag.mTextViewNumberOfCards.setText(cardCount);
        int countResColor = isSystemGroup ?
                -6842473 : mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.black);
        tag.mTextViewNumberOfCards.setTextColor(countResColor);

        return convertView;
    }


    /**
     * Holds the row's child views so recycled rows skip lookups; it is stored as the row view's
     * tag.
     */
    class ViewTag {
        private FrameLayout mRemoveButton;
        private TextView mTextViewGroupName;
        private TextView mTextViewNumberOfCards;
        private FrameLayout mSortButton;

        public ViewTag(FrameLayout removeButton, TextView textViewGroupName,
                       TextView textViewNumberOfCards, FrameLayout sortButton) {
            this.mRemoveButton = removeButton;
            this.mTextViewGroupName = textViewGroupName;
            this.mTextViewNumberOfCards = textViewNumberOfCards;
            this.mSortButton = sortButton;
        }
    }

    /**
     * Shows a spinner while it detaches every card from the group and deletes the group in the
     * background, then removes the group's row on the UI thread. It takes a single group ID as its
     * only parameter.
     */
    public class DeleteTask extends AsyncTask<Integer, Integer, Void> {

        private ProgressDialog mProgressDialog = null;
        /**
         * Carries the ID from doInBackground to onPostExecute, which runs on the UI thread after
         * the background work ends.
         */
        private int mDeletedGroupID;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... groupID) {
            int deletedGroupID = groupID[0];

            // Each card from querySimpleCardList for the group is rewritten with its group list
            // minus the deleted group.
            for (CardModel card : DBManager.mCard
                    .querySimpleCardList(mContext, deletedGroupID, true)) {
                ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
                // Stays true unless the card keeps at least one group that is not a tag group, so
                // a card left with only tag groups, or none, gets the group with ID 100.
                boolean isAddDefaultGroup = true;
                for (GroupModel group : DBManager.mCard.queryGroupsOfCard(card.mID)) {
                    if (group.mID != deletedGroupID) {
                        groups.add(group);
                        if (!GroupManager.isTagGroupID(group.mID)) {
                            isAddDefaultGroup = false;
                        }
                    }
                }
                // Example: a card in the deleted group 5 and one tag group keeps only the tag
                // group, so ID 100 is added. A card in groups 5 and 7, where 7 is not a tag group,
                // keeps just 7.
                if (isAddDefaultGroup) { // create defaultGroup
                    GroupModel defaultGroup = new GroupModel();
                    defaultGroup.mID = 100;
                    groups.add(defaultGroup);
                }
                // Cards are moved before the group record is deleted.
                DBManager.mCard.updateGroupsOfCard(card, groups);
            }

            // Remove the group record.
            DBManager.mGroup.deleteGroup(deletedGroupID);

            // ### Update Group related Sync Record
            DBManager.mSync.updateGroupSyncByLocal(deletedGroupID,
                    DateTimeUtil.getSyncNowDate(),
                    3);

            // The deleted group is removed from the "Groups" on the UI thread in onPostExecute.
            mDeletedGroupID = deletedGroupID;

            // Update major lists.
            String[] byGroupNames = {String.valueOf(deletedGroupID)};
            Intent updateBroadcast = new Intent();
            updateBroadcast.setAction("com.zenvetia.update");
            updateBroadcast.putExtra("card_category", byGroupNames);
            mContext.sendBroadcast(updateBroadcast);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (null != mProgressDialog && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception ex) {
            } finally {
                mProgressDialog = null;
            }

            // Remove the deleted group in the "Groups"
            for (GroupModel group : GroupEditorFragment.mEditableGroupList) {
                if (group.mID == mDeletedGroupID) {
                    GroupEditorFragment.mEditableGroupList.remove(group);
                    break;
                }
            }

            // The adapter is refreshed after the removal from the editable list, so the
            // deleted row disappears.
            notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

}
