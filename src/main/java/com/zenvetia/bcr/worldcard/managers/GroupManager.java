package com.zenvetia.bcr.worldcard.managers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

/**
 * GroupManager
 *
 * Manages all of Groups.
 */
public class GroupManager {

    private static CharSequence[] mGroupSelectingItems;

    // Preserve the original status of group selecting dialog.
    private static boolean[] mGroupSelectingCheckedItems;

    private static OnSelectedGroupsListener mSelectedGroupsListener;

    public static abstract class OnSelectedGroupsListener {
        public abstract void onFinish(boolean isChanged, ArrayList<GroupModel> groups);
    }

    public static boolean isDefaultGroupID(String aGroupId) {
        if(aGroupId != null && aGroupId.length() > 0) {
            // The check returns true only for a non-empty ID that equals
            // GroupDefs.STARRED_IN_ANDROID. A null or empty ID gives false.
            return aGroupId.equals(GroupDefs.STARRED_IN_ANDROID);
        }
        return  false;
    }

    /**
     *  GroupID = 1 : All Cards
     *  GroupID = 2 : Starred
     *  GroupID = 100 : Unfiled
     */
    public static boolean isDefaultGroupID(int aGroupId) {
        // The fixed IDs 1 to 7 and 100 are built-in groups, and each has its own label in
        // updateGroupName. Any other ID is a user group.
        return (aGroupId == 1 || aGroupId == 2 || aGroupId == 3 || aGroupId == 4
                || aGroupId == 5 || aGroupId == 6 || aGroupId == 7
                || aGroupId == 100);
    }

    /**
     * Is the given tag group ID?
     * <p>
     * It's a tag group ID
     * either GroupID = 3 : UnVerified
     * or GroupID = 2 : Favorites
     *
     * @param aGroupId The group ID that you judging if it's a tag group ID.
     * @return if the given GroupID is a tag group ID
     */
    public static boolean isTagGroupID(int aGroupId) {
        // Favorites (2) and UnVerified (3) act as tags on a card rather than as folders.
        return (aGroupId == 3 || aGroupId == 2);
    }

    /**
     * This method reset the GroupName and GroupTitle of the given GroupModel according to the GroupID
     *
     * @param aContext
     * @param aGroupModel The GroupModel need to reset
     */
    public static void updateGroupName(final Context aContext, final GroupModel aGroupModel) {
        if (aGroupModel != null) {
            switch (aGroupModel.mID) {
                case GroupDefs.DEFAULT_ID.ALL:
                    aGroupModel.mNameExt = aContext.getResources().getString(R.string.Com_DefaultCategory_All);
                    // mName is the display name followed by the current Unix time, so the same
                    // label gives a different mName on each call. mNameExt keeps the plain label
                    // that the dialog shows.
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;
                case GroupDefs.DEFAULT_ID.FAVORITES:
                    aGroupModel.mNameExt = aContext.getResources().getString(R.string.Com_DefaultGroup_Favorites);
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;
                case GroupDefs.DEFAULT_ID.UNVERIFIED:
                    aGroupModel.mNameExt = aContext.getResources().getString(R.string.Com_DefaultGroup_UnVerified);
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;
                case GroupDefs.DEFAULT_ID.MY_CONTACTS:
                    aGroupModel.mNameExt = aContext.getResources().getString(R.string.Com_DefaultGroup_MyContacts);
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;
                case GroupDefs.DEFAULT_ID.FRIENDS:
                    aGroupModel.mNameExt = aContext.getResources().getString(R.string.Com_DefaultGroup_Friends);
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;
                case GroupDefs.DEFAULT_ID.FAMILY:
                    aGroupModel.mNameExt = aContext.getResources().getString(R.string.Com_DefaultGroup_Family);
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;
                case GroupDefs.DEFAULT_ID.COWORKERS:
                    aGroupModel.mNameExt = aContext.getResources().getString(R.string.Com_DefaultGroup_Coworkers);
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;
                case GroupDefs.DEFAULT_ID.UNFILED:
                    aGroupModel.mNameExt = aContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;

                // For IDs outside the fixed set, the label comes from the model, or from the
                // database when the model's label is null or empty. If both are missing, mNameExt
                // stays as it was.
                default: // User customized group
                    if (StringUtil.isNullOrEmpty(aGroupModel.mNameExt)) {
						/*
						 * The name is empty, so take it from the database.
						 */
                        if (DBManager.mGroup.queryGroup(aGroupModel.mID) != null) {
                            aGroupModel.mNameExt = DBManager.mGroup.queryGroup(aGroupModel.mID).mNameExt;
                        }
                    }
                    aGroupModel.mName = aGroupModel.mNameExt + DateTimeUtil.getCurrentUnixTime();
                    break;
            }
        }
    }

    /**
     * Load the groups shown in the group selecting dialog
     * (all groups except All Cards, Favorites and UnVerified).
     *
     * @param aContext
     * @return
     */
    public static ArrayList<GroupModel> loadVisibleGroups(final Context aContext) {
        boolean aIsLoggedIn = AppPreferenceManager.getInstance().getLoginSyncValue(aContext);
        ArrayList<GroupModel> aAllGroups = DBManager.mGroup.queryGroups(aIsLoggedIn);
        ArrayList<GroupModel> aVisibleGroups = new ArrayList<>();
        for (final GroupModel aGroupModel : aAllGroups) {
            // IDs 1 (All Cards), 2 (Favorites) and 3 (UnVerified) are never offered for selection.
            if (aGroupModel.mID != 1 &&
                    aGroupModel.mID != 2 &&
                    aGroupModel.mID != 3) {
                aVisibleGroups.add(aGroupModel);
            }
        }
        return aVisibleGroups;
    }


    /**
     * Refresh group items.
     *
     * @param aContext
     * @param aCardIDs
     * @param aKeepOriginSelecting If keeping the selecting status while refreshing.
     */
    private static void refreshGroupSelectingDialogItems(final Context aContext, final ArrayList<String> aCardIDs, final boolean aKeepOriginSelecting) {
        ArrayList<GroupModel> aVisibleGroups = loadVisibleGroups(aContext);

        // The empty array is a placeholder, so the copy below copies nothing when the old
        // selection is not kept.
        boolean[] aOriginSelectingItem = new boolean[0];
        if (aKeepOriginSelecting)
            aOriginSelectingItem = mGroupSelectingCheckedItems.clone();

        mGroupSelectingCheckedItems = new boolean[aVisibleGroups.size()];

        // The new array may be longer after a group is added. Old flags fill the front, and the
        // extra slots start as false.
        if (aKeepOriginSelecting)
            System.arraycopy(aOriginSelectingItem, 0, mGroupSelectingCheckedItems, 0, aOriginSelectingItem.length);

        ArrayList<GroupModel> aOriginSelectedGroups = new ArrayList<>();

        // Existing memberships are pre-checked only when one card is edited. With several cards,
        // everything starts unchecked, and Unfiled is then checked below.
        if (aCardIDs.size() == 1) {
            aOriginSelectedGroups = DBManager.mCard.queryGroupsOfCard(aCardIDs.get(0));
        }

        // By default, nothing is selected in group selection dialog.
        ArrayList<CharSequence> aGroupTitles = new ArrayList<>();
        for (int i = 0; i < aVisibleGroups.size(); i++) {
            GroupModel aGroup = aVisibleGroups.get(i);
            GroupManager.updateGroupName(aContext, aGroup);
            aGroupTitles.add(aGroup.mNameExt);
            // Rows with kept flags are left as copied; other rows are reset here before they are
            // matched against the card's existing groups.
            if (aKeepOriginSelecting && i < aOriginSelectingItem.length) continue;
            mGroupSelectingCheckedItems[i] = false;

            // If the group has contained in it, we should mark as selected.
            for (GroupModel aOriginSelectedGroup : aOriginSelectedGroups) {

                if (aGroup.mID == aOriginSelectedGroup.mID) {
                    mGroupSelectingCheckedItems[i] = true;
                    break; // the loop that checks all the groups if they're contained in
                }
            }
        }
        // when all checkboxes are none-checked, you have to check the "Unfiled" item.
        boolean isNoSelectedItem = true;
        for (boolean aSelectedItem : mGroupSelectingCheckedItems) {
            if (aSelectedItem) {
                isNoSelectedItem = false;
                break;
            }
        }
        // If there are none of the item selected, we should auto select the default tag.
        mGroupSelectingCheckedItems[0] = isNoSelectedItem;
        mGroupSelectingItems = aGroupTitles.toArray(new CharSequence[aGroupTitles.size()]);
    }

    /**
     * <h1>Multi-choice Dialog of selecting Group</h1>
     * <p>
     * Purpose: <br>
     * Show an AlertDialog that contains multi items for the BizCard to select groups.
     * <p>
     * Parameter: <br>
     * aContext - the context where this dialog presents <br>
     * aCardIDs - the selected BizCard IDs<br>
     * <p>
     */
    public static void showGroupSelectingDialog(final Context aContext, final ArrayList<String> aCardIDs, final boolean aToSaveDB, final boolean aKeepOriginSelecting, final OnSelectedGroupsListener aListener) {
        // The listener is kept in a static field so that SetGroupsTask.onPostExecute and the
        // Cancel button can reach it. Showing another dialog replaces it for any task still
        // running.
        mSelectedGroupsListener = aListener; // For async task to callback.
        // With no context or no cards, the listener is told right away that nothing changed, and
        // it receives an empty list. No dialog is shown.
        if (aContext == null || aCardIDs == null || aCardIDs.size() == 0) {
            mSelectedGroupsListener.onFinish(false, new ArrayList<GroupModel>());
            return;
        }

        refreshGroupSelectingDialogItems(aContext, aCardIDs, aKeepOriginSelecting);

        // Listener of multi-choices dialog
        DialogInterface.OnMultiChoiceClickListener aMultiOnClickListener = new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(final DialogInterface aDialogInterface, final int aWhich, final boolean aIsChecked) {
                // Checking Unfiled clears every other group. Unchecking it is undone by the next
                // line, so Unfiled can only be left by checking another group.
                if (aWhich == 0) { // Unfiled is clicked
                    if (aIsChecked) { // Unfiled is checked
                        for (int i = 0; i < mGroupSelectingCheckedItems.length; ++i) {
                            mGroupSelectingCheckedItems[i] = false;
                        }
                    }
                    mGroupSelectingCheckedItems[aWhich] = true; // Unfiled
                } else { // Any other group checkbox is checked/unchecked.
                    if (!aIsChecked) { // This checkbox is unchecked.
                        // This group is unchecked.
                        mGroupSelectingCheckedItems[aWhich] = false;

                        // The "Unfiled" group is checked automatically.
                        mGroupSelectingCheckedItems[0] = true;
                        // The search starts at 1 so that Unfiled itself is skipped. Unfiled stays
                        // checked only when no real group remains checked.
                        for (int i = 1; i < mGroupSelectingCheckedItems.length; ++i) {
                            if (mGroupSelectingCheckedItems[i]) {
                                // if anyone of the group is checked, we should uncheck the "Unfiled" item.
                                mGroupSelectingCheckedItems[0] = false;
                                break; // the loop that finds out if anyone of thr groups it checked
                            }
                        }
                    } else { // This checkbox is checked.
                        // This group is checked.
                        mGroupSelectingCheckedItems[aWhich] = true;
                        // The "Unfiled" group is unchecked automatically.
                        mGroupSelectingCheckedItems[0] = false;
                    }
                }
                // Refresh check status of the Dialog.
                AlertDialog aAlterDialog = (AlertDialog) aDialogInterface;
                // The flags are pushed back into the ListView by hand, because the changes to the
                // other rows made above are not shown otherwise.
                for (int i = 0; i < mGroupSelectingCheckedItems.length; ++i) {
                    aAlterDialog.getListView().setItemChecked(i, mGroupSelectingCheckedItems[i]);
                }
            }
        };

        final AlertDialog selectingDialog = new AlertDialog.Builder(aContext)
                .setCancelable(false)
                .setMultiChoiceItems(mGroupSelectingItems, mGroupSelectingCheckedItems, aMultiOnClickListener)
                .setNeutralButton(R.string.Data_Add, new DialogInterface.OnClickListener() { //  The ADD button must overwrite later
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface aDialog, final int aId) {
                        final ArrayList<GroupModel> aSelectedGroups = new ArrayList<>();
                        // The groups are reloaded, and index i is matched against the checked
                        // flags built when the dialog was filled. This holds only while the group
                        // list and its order are the same as when the dialog was built.
                        final ArrayList<GroupModel> aVisibleGroups = loadVisibleGroups(aContext);
                        for (int i = 0; i < aVisibleGroups.size(); ++i) {
                            GroupModel aGroupModel = aVisibleGroups.get(i);

                            // If this group is checked/selected, we should insert it to our insert array.
                            if (mGroupSelectingCheckedItems[i]) {
                                GroupModel aInsertGroup = new GroupModel();
                                aInsertGroup.mID = aGroupModel.mID;
                                aInsertGroup.mNameExt = aGroupModel.mNameExt;
                                GroupManager.updateGroupName(aContext, aInsertGroup);
                                aSelectedGroups.add(aInsertGroup);
                            }
                        }
                        // The task runs on the thread pool executor, so it does not wait behind
                        // other AsyncTasks on the default serial executor. Every selected card ID
                        // is passed to it as varargs.
                        new SetGroupsTask(aContext, aSelectedGroups, aToSaveDB).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aCardIDs.toArray(new String[aCardIDs.size()]));
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface aDialog, final int aId) {
                        // Cancel reports no change with an empty list, and the database is not
                        // touched.
                        mSelectedGroupsListener.onFinish(false, new ArrayList<GroupModel>()); // Canceled.
                    }
                })
                .show();

        // For new group name; set after show() so the dialog stays open when the button is clicked.
        selectingDialog.getButton(-3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText aNewGroupNameEdit = new EditText(aContext);
                new AlertDialog.Builder(aContext)
                        .setCancelable(false)
                        .setMessage(R.string.Data_AddNewGroup)
                        .setView(aNewGroupNameEdit)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface aDialog, final int aId) {
                                // Surrounding spaces are trimmed, so a name of only spaces creates
                                // no group.
                                final String aGroupName = aNewGroupNameEdit.getText().toString().trim();

                                // Create a new group only make sense when the input name is avaliable.
                                if (StringUtil.isValid(aGroupName)) {

                                    // new the GroupModel and insert it to database
                                    GroupModel aNewGroup = new GroupModel();
                                    // The new ID is one above the current maximum; for example,
                                    // with a maximum of 105 the new group gets 106.
                                    aNewGroup.mID = DBManager.mGroup.getMaxGroupID() + 1;
                                    aNewGroup.mNameExt = aGroupName;
                                    GroupManager.updateGroupName(aContext, aNewGroup);
                                    DBManager.mGroup.insertGroup(aNewGroup);

                                    ListAdapter aAdapter = selectingDialog.getListView().getAdapter();
                                    Log.d("*****", "getAdapter().getCount() = " + aAdapter.getCount());
                                    Log.d("*****", "mGroupSelectingItems.length = " + mGroupSelectingItems.length);
                                    Log.d("*****", "mGroupSelectingCheckedItems.length = " + mGroupSelectingCheckedItems.length);

                                    // Refresh items to update the new group then keep checked the original groups with the new group !
                                    refreshGroupSelectingDialogItems(aContext, aCardIDs, true);

                                    // check the new group(the last item) by assuming there was no checked item originally
                                    int aLastItemIdx = mGroupSelectingCheckedItems.length - 1;
                                    // The new group sits last, so it is checked and Unfiled is
                                    // unchecked. The dialog is then rebuilt to show the added row.
                                    mGroupSelectingCheckedItems[0] = false; // Unfiled
                                    mGroupSelectingCheckedItems[aLastItemIdx] = true; // new group
                                    selectingDialog.dismiss();
                                    // re-show the update dialog
                                    GroupManager.showGroupSelectingDialog(aContext, aCardIDs, aToSaveDB, true, aListener);
                                }
                            }
                        })
                        .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface aDialog, final int aId) {
                                // do nothing
                            }
                        }).show();
            }
        });
    }

    // For saving group items into database asynchronously.
    public static class SetGroupsTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog mProgressDialog = null;
        private Context mContext = null;
        private ArrayList<GroupModel> mToInsertGroups = null;
        private boolean mToSaveDB;

        // Constructor
        SetGroupsTask(final Context aContext, final ArrayList<GroupModel> aToInsertGroups, final boolean aToSaveDB) {
            mContext = aContext;
            mToInsertGroups = aToInsertGroups;
            mToSaveDB = aToSaveDB;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled, so the user cannot interact until
            // onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(final String... aCardIDs) {
            boolean isNeedUpdate = false;
            final ArrayList<GroupModel> aSelectedGroups = new ArrayList<>(mToInsertGroups);
            boolean isFavoriteReported = false;
            for (String aCardID : aCardIDs) {
                CardModel aCardModel = DBManager.mCard.queryCompletedCard(mContext, aCardID);
                ArrayList<GroupModel> aCardGroups = new ArrayList<>(aSelectedGroups);

                // If the BizCard we are going to save has been marked as "Starred", we should insert the Starred group too.
                if (CardModelManager.isFavorite(aCardModel.mGroups)) {
                    GroupModel aGroupModel = new GroupModel();
                    aGroupModel.mID = 2;
                    GroupManager.updateGroupName(mContext, aGroupModel);
                    aCardGroups.add(aGroupModel);
                    if (!isFavoriteReported) {
                        mToInsertGroups.add(aGroupModel);
                        isFavoriteReported = true;
                    }
                }

                if (mToSaveDB) {
						 /*
						  * Delete before insert or replace again.
                          */
                    aCardModel.mGroups.clear();
                    // The card's groups are cleared and then refilled with the chosen list, so any
                    // group not chosen is dropped from the card.
                    aCardModel.mGroups.addAll(aCardGroups);

                    // The old row is deleted before the card is inserted again with its new
                    // groups. A successful delete marks the result as changed even if the insert
                    // below then fails.
                    if (DBManager.mCard.deleteCard(aCardID)) isNeedUpdate = true;
                    if (!DBManager.mCard.insertCard(aCardModel, aCardModel.mGroups)) continue;
                }
                // When the database is not written, any card passed in counts as a change, so the
                // listener receives true.
                isNeedUpdate = true;
            }
            return isNeedUpdate;
        }

        @Override
        protected void onPostExecute(final Boolean aResult) {
            // The dialog is dismissed only if it was created and is still showing.
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            if (mSelectedGroupsListener != null) {
                // The listener receives the same list the task built, including any Favorites
                // entries added in doInBackground.
                mSelectedGroupsListener.onFinish(aResult, mToInsertGroups);
            }
            super.onPostExecute(aResult);
        }
    }
}
