/*
 * Lets the user pick groups from a list backed by CategoryPickerAdapter, add new groups and
 * confirm the choice. The add button opens a dialog whose OK handler checks the name, writes a new
 * group row and its sync record, then appends the group to the adapter. The done button acts on
 * mMode. In mode 0 it returns the chosen group IDs to the calling activity. In mode 1 it starts
 * SetGroupsTask, which rewrites the groups of each existing card in the static
 * CategoryPickerActivity.mCardList and then finishes the activity. Both paths read the adapter's
 * to-insert list, so the adapter must be built in onCreateView before either button can act.
 */
package com.zenvetia.bcr.worldcard.interfaces.categorypicker;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;

public class CategoryPickerFragment extends Fragment {

    /**
     * Built in onCreateView from mCategoryIDList; the add handler appends new groups to it, and
     * the done handler reads the selection from it.
     */
    private CategoryPickerAdapter mCategoryPickerAdapter;

    /**
     * Set in onAttach and passed to the adapter and the layout manager; the click handlers use
     * getActivity() instead.
     */
    private Activity mActivity;

    /**
     * Group IDs handed to the adapter as its starting list. After the system recreates the
     * fragment it is null until onCreateView reads it back from the arguments.
     */
    private ArrayList<Integer> mCategoryIDList;

    /**
     * Chooses the done action: 0 returns IDs to the caller and 1 runs SetGroupsTask; any other
     * value makes the done button do nothing.
     */
    private int mMode;

    /**
     * Builds the fragment and clones the ID list, so later changes by the caller do not reach the
     * adapter. The list must not be null. The fields are also stored in the arguments, so they
     * are restored if the system recreates the fragment.
     */
    public static synchronized CategoryPickerFragment newInstance(int mode, ArrayList<Integer> categoryIDList) {

        CategoryPickerFragment cardListFragment;
        cardListFragment = new CategoryPickerFragment();
        cardListFragment.mMode = mode;
        // The field copy and the argument copy are separate clones, so the two never share one
        // list object.
        cardListFragment.mCategoryIDList = (ArrayList<Integer>) categoryIDList.clone();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putIntegerArrayList("category_id_list", (ArrayList<Integer>) categoryIDList.clone());
        cardListFragment.setArguments(args);
        return cardListFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_categorypicker, container, false);

        Bundle args = getArguments();
        // Only newInstance sets the fields, and it does so on the original object. A recreated
        // instance starts with a null list, so both mode and IDs are reloaded from the arguments
        // here.
        if (mCategoryIDList == null && args != null) {
            mMode = args.getInt("mode");
            mCategoryIDList = args.getIntegerArrayList("category_id_list");
        }

        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout_BackButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves with RESULT_CANCELED and no ID list.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        TextView textViewTitle = (TextView) rootView.findViewById(R.id.textView_Title);
        textViewTitle.setText(R.string.Tip_selector_change_category_title);

        frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout_AddButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input field for the new name. The length filter stops typing past 40 characters,
                // and the OK handler checks the same limit again on the trimmed text.
                final EditText editText = new EditText(getActivity());
                editText.setText("");
                editText.setSingleLine(true);
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
                // The builder's OK and Cancel listeners are empty. Cancel simply dismisses the
                // dialog, while OK gets its real handler below, attached after show() because
                // getButton only returns the button once the dialog is shown.
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage(R.string.Data_AddNewGroup).setView(editText)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

                // Override the positive button so the dialog stays open on invalid input
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Checks run in this order: StringUtil.isValid on the trimmed text, then a
                        // length of at most 40, then that no existing group has the same trimmed
                        // name. Each failure shows its own toast and leaves the dialog open.
                        String value = editText.getText().toString().trim();
                        if (StringUtil.isValid(value)) {
                            if (value.length() <= 40) {
                                // Check for duplication
                                AppPreferenceManager appPreferenceManager = AppPreferenceManager.getInstance();
                                // The login sync flag is passed to queryGroups, so the duplicate
                                // check runs against whatever groups that query returns for the
                                // current login state.
                                boolean isLogin = appPreferenceManager.getLoginSyncValue(getActivity());
                                boolean isValid = true;
                                ArrayList<GroupModel> groupList = DBManager.mGroup.queryGroups(isLogin);
                                for (GroupModel groupModel : groupList) {
                                    // The comparison is exact after trimming both sides, so names
                                    // that differ only in case, such as Work and work, both pass.
                                    if (groupModel.mNameExt.trim().equals(value.trim())) {
                                        isValid = false;
                                        break;
                                    }
                                }

                                if (isValid) {
                                    GroupModel groupModel = new GroupModel();
                                    // The new ID is one above the largest stored ID: with a
                                    // largest ID of 7, the new group gets 8.
                                    groupModel.mID = DBManager.mGroup.getMaxGroupID() + 1;
                                    groupModel.mNameExt = value;
                                    // The ID and name are set before updateGroupName runs and
                                    // before the row is inserted; the sync record is keyed by the
                                    // ID as a string.
                                    GroupManager.updateGroupName(getActivity(), groupModel);
                                    DBManager.mGroup.insertGroup(groupModel);
                                    DBManager.mSync.insertGroupSync(String.valueOf(groupModel.mID), 1, 2);
                                    // Appending to the adapter and setting the static mIsEdited
                                    // flag make the change visible without a reload. The dialog is
                                    // dismissed only on this success path.
                                    mCategoryPickerAdapter.addNewItem(value, true);
                                    CategoryPickerActivity.mIsEdited = true;
                                    alertDialog.dismiss();
                                } else {
                                    Toast.makeText(getActivity(), R.string.Tip_DuplicatedCategoryName, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // The limit 40 is substituted into the length message's format
                                // string.
                                Toast.makeText(getActivity(), String.format(getString(R.string.Tip_InvalidCategoryNameLength), 40), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout_DoneButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mMode) {
                case 0:
                    // Mode 0 only reports IDs and writes nothing to the database. The caller
                    // receives them under category_id_list with RESULT_OK; an empty selection
                    // still returns RESULT_OK with an empty list.
                    ArrayList<Integer> categoryIDList = new ArrayList<>();
                    ArrayList<GroupModel> toInsertCategoryList = mCategoryPickerAdapter.getToInsertCategoryList();
                    for (GroupModel group : toInsertCategoryList) {
                        categoryIDList.add(group.mID);
                    }

                    Intent intent = new Intent();
                    intent.putIntegerArrayListExtra("category_id_list", categoryIDList);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    break;

                case 1:
                    // 1: Multi-card to set group
                    SetGroupsTask setCardGroupsTask = new SetGroupsTask(getActivity(), mCategoryPickerAdapter.getToInsertCategoryList());
                    // Runs on the shared thread pool rather than the serial executor. The task
                    // finishes the activity itself when it is done.
                    setCardGroupsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                }
            }
        });

        // Initialize the adapter
        mCategoryPickerAdapter = new CategoryPickerAdapter(mActivity, mCategoryIDList);

        // Layout manager is the one controlling how and what items are shown on the screen
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_CardList);
        // Set layout manager to position the items
        recyclerView.setLayoutManager(layoutManager);
        // Starts the list at the top before the adapter is attached.
        recyclerView.scrollToPosition(0);
        recyclerView.setAdapter(mCategoryPickerAdapter);

        return rootView;
    }

    /**
     * Task that assigns the selected categories to the picked cards.
     */
    public class SetGroupsTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * The activity passed in by the done handler. onPreExecute builds the dialog with it, and
         * onPostExecute casts it to Activity to set the result and finish, so it must be an
         * Activity.
         */
        private Context mContext;

        /**
         * Created in onPreExecute and cleared in onPostExecute.
         */
        private ProgressDialog mProgressDialog = null;

        /**
         * The selected groups. The list is cloned per card, so groups added for one card do not
         * carry over to the next.
         */
        private ArrayList<GroupModel> mToInsertCategoryList;

        /**
         * Constructor
         *
         * @param context           The parent context
         */
        SetGroupsTask(Context context, final ArrayList<GroupModel> toInsertCategoryList) {
            this.mContext = context;
            this.mToInsertCategoryList = toInsertCategoryList;
        }

        /**
         * On Pre Execute...
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show progress bar
            mProgressDialog = new ProgressDialog(this.mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(this.mContext.getResources().getString(R.string.Tip_PleaseWait));
            // The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Becomes true once any card's group update succeeds. It stays false if the card list
            // is null, is empty or has no existing cards.
            boolean result = false;
            // Both lists are loaded once before the loop and scanned by ID for each card, so the
            // work grows with the number of cards times the list sizes.
            LinkedList<CardModel> favoritesCardList = DBManager.mCard.queryFavoritesInOrder(mContext);
            LinkedList<CardModel> malFormattedCardList = DBManager.mCard.querySimpleCardList(mContext, 3, false);
            if (CategoryPickerActivity.mCardList != null) {
                // One timestamp string, in the given pattern, is shared by every card updated in
                // this run.
                String modifyTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                int index = 0;
                int successCount = 0;
                // Sized to the whole list but filled only for existing cards, packed from the
                // start. With 5 cards of which 3 exist, slots 0 to 2 hold IDs and slots 3 and 4
                // stay null in the broadcast.
                String[] cardIDArray = new String[CategoryPickerActivity.mCardList.size()];
                for (CardModel cardModel : CategoryPickerActivity.mCardList) {
                    // Cards that queryCardExist rejects are skipped: they get no group change and
                    // are not counted.
                    if (DBManager.mCard.queryCardExist(cardModel.mID, 1)) {
                        successCount = successCount + 1;
                        ArrayList<GroupModel> tempGroupList = (ArrayList<GroupModel>) mToInsertCategoryList.clone();
                        cardIDArray[index++] = cardModel.mID;
                        // Syncing
                        // Add favorites syncing
                        for (CardModel card : favoritesCardList) {
                            // The card's group list is replaced wholesale below. A card found in
                            // the favorites query therefore has group ID 2 added to its selection,
                            // and a card found in the second query likewise has group ID 3 added.
                            if (card.mID.equals(cardModel.mID)) {
                                GroupModel groupModel = new GroupModel();

                                // For favorites syncing
                                groupModel.mID = 2;
                                GroupManager.updateGroupName(mContext, groupModel);
                                tempGroupList.add(groupModel);
                                break;
                            }
                        }

                        // Add Malformatted card syncing
                        for (CardModel card : malFormattedCardList) {
                            if (card.mID.equals(cardModel.mID)) {
                                GroupModel groupModel = new GroupModel();

                                // For malformatted card syncing
                                groupModel.mID = 3;
                                GroupManager.updateGroupName(mContext, groupModel);
                                tempGroupList.add(groupModel);
                                break;
                            }
                        }
                        // Replaces the card's groups with the selection plus any added groups; the
                        // same list object is then passed to updateGroupsOfCard.
                        cardModel.mGroups.clear();
                        cardModel.mGroups.addAll(tempGroupList);
                        cardModel.mModifiedTime = modifyTime;
                        // Only a successful update sets result and marks the card for sync.
                        if (DBManager.mCard.updateGroupsOfCard(cardModel, cardModel.mGroups)) {
                            result = true;
                            DBManager.mSync.updateSyncContact(cardModel.mID, false);
                        }
                    }
                }
                // The broadcast carries the ID array whenever at least one card existed, even if
                // every update failed.
                if (successCount > 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.zenvetia.update");
                    intent.putExtra("card_modified", cardIDArray);
                    mContext.sendBroadcast(intent);
                }
            }
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Checks existence again after the background work. If no card in the list still
            // exists, the Tip_NoCard_Deleted toast is shown; an empty list also gives 0 == 0 and
            // shows it.
            int notExistsCardCount = 0;
            for (CardModel cardModel : CategoryPickerActivity.mCardList) {
                if (!DBManager.mCard.queryCardExist(cardModel.mID, 1)) {
                    notExistsCardCount = notExistsCardCount + 1;
                }
            }

            if (notExistsCardCount == CategoryPickerActivity.mCardList.size()) {
                Toast.makeText(mContext, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }

            // Close progress dialog
            try {
                // Dismissing can throw if the window is gone, so any exception is ignored and the
                // field is cleared either way. After this the activity finishes with RESULT_OK,
                // whatever result holds.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (final Exception e) {
            } finally {
                mProgressDialog = null;
            }
            ((Activity) mContext).setResult(Activity.RESULT_OK);
            ((Activity) mContext).finish();
            super.onPostExecute(result);
        }
    }
}
