/*
 * Finds groups of duplicate business cards, shows them in a two-tab pager for merging or deleting,
 * and applies the chosen action to the card database, sync records and image files. onCreate wires
 * the toolbar buttons and both list adapters, then starts a background search. Its result replaces
 * the static group list and is pushed into both adapters, after which a handler either previews a
 * card or shows a not-found warning. The visible tab sets a static mode that the done button
 * reads; after confirmation a background task deletes the checked cards or merges each group's
 * checked cards into the first one by date, broadcasts the changed ids, and a second handler
 * clears state and finishes.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.DateComparator;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.DeleteContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.DuplicatedFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.MergeContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.slidingtab.SlidingTabLayout;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The static fields below are shared by every instance of the activity and by the static
 * WarningFragment. onCreate and the search tasks overwrite them, so a second launch replaces the
 * adapters and groups of the first.
 */
public class DuplicatedContactsActivity extends FragmentActivity {

    /**
     * Intent extra read in onCreate. MODE_DUPLICATED_NAME_CONTACT switches to the name-based
     * search and header text; any other value, or no extra, keeps the default search.
     */
    public static final String DUPLICATED_CONTACT_MODE = "duplicated_contact_mode";
    public static final int MODE_DUPLICATED_CONTACT = 0;
    public static final int MODE_DUPLICATED_NAME_CONTACT = 1;
    public static final int REQUEST_CODE_DUPLICATED_CONTACTS = 9020;
    /**
     * Values of mMode and of the argument to showComfirmDialog and HandleActionTask. Pager tab 0
     * maps to MODE_MERGE and tab 1 to MODE_DELETE.
     */
    public static final int MODE_DELETE = 0;
    public static final int MODE_MERGE = 1;
    /**
     * Assigned in loadViewerPagerAndSlidingTab and read by that method's layout listener.
     */
    public static ViewPager mMainViewPager;
    public static SlidingTabLayout mSlidingTabLayout;
    /**
     * Both list adapters are built in onCreate around the group list and filled by the search
     * tasks in onPostExecute. The done button and HandleActionTask read them to find checked
     * entries.
     */
    public static DeleteContactsAdapter mDeleteCardAdapter;
    public static MergeContactsAdapter mMergeCardAdapter;
    public static int mMode = MODE_MERGE; //0 = Delete, 1 = Merge
    public static DuplicatedFragmentPagerAdapter mMainFragmentPagerAdapter;
    /**
     * The search task reassigns this to its query result. Every later reader (click handlers, the
     * merge loop, the card viewer loader) sees that list, and each way of leaving the activity
     * clears it.
     */
    private static ArrayList<ArrayList<CardModel>> mDuplicatedContacts = new ArrayList(); //All duplicated contacts in total.
    /**
     * Static so that the static nested WarningFragment can read it directly when choosing its
     * message.
     */
    private static int mDuplicatedMode = MODE_DUPLICATED_CONTACT;
    private CardViewerPagerFragment mCardViewerPagerFragment;
    /**
     * Id of the card the user last tapped. When StringUtil.isValid rejects it,
     * loadCardViewerIfExist picks the first card of the first group instead.
     */
    public String mSelectedGroupCardID;
    /**
     * Id and modified time of the card now shown in the embedded viewer. loadCardViewerIfExist
     * compares them with the selection and skips a reload when neither changed.
     */
    private String mLastSelectedGroupCardID;
    private String mLastSelectedGroupCardModifiedTime;
    /**
     * Message codes: the search tasks post FIND_DUPLICATED_FINISH to mHandler, and the action task
     * posts ACTION_DUPLICATED_FINISH to mActionHandler.
     */
    private static final int FIND_DUPLICATED_FINISH = 100;
    private static final int ACTION_DUPLICATED_FINISH = 101;
    private ProgressDialog mProgressDialog = null;
    /**
     * Set by the pager's global layout listener once the layout has been measured. Until then
     * loadCardViewerIfExist returns false without touching the viewer.
     */
    public boolean mIsCardViewerLayoutExist = false;
    private ImageView mDoneImageView = null;

    /**
     * Created without a looper argument during construction on the main thread, so messages sent
     * by the search tasks are handled there. msg.obj carries a Boolean: true shows the first
     * duplicate in the viewer pane, false shows the not-found warning, whose OK button closes the
     * activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FIND_DUPLICATED_FINISH) {
                if ((boolean) msg.obj) {
                    DuplicatedContactsActivity.this.loadCardViewerIfExist();
                } else {
                    WarningFragment warningFragment = new WarningFragment();
                    warningFragment.show(getFragmentManager(), "warning");
                }
            }
        }
    };
    /**
     * Runs on the main thread after the delete or merge work has finished. It empties every group
     * and the outer list, refreshes both adapters, then finishes with RESULT_OK.
     */
    private Handler mActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_DUPLICATED_FINISH) {
                if (null != mDuplicatedContacts) {
                    for (ArrayList duplicatedCard : mDuplicatedContacts) {
                        duplicatedCard.clear();
                    }
                    mDuplicatedContacts.clear();
                }
                mDeleteCardAdapter.notifyDataSetChanged();
                mMergeCardAdapter.notifyDataSetChanged();
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset first because the field is static and may still hold the mode of an earlier
        // launch. An intent without the extra falls back to the default search.
        mDuplicatedMode = MODE_DUPLICATED_CONTACT;
        if (null != DuplicatedContactsActivity.this.getIntent()) {
            mDuplicatedMode = DuplicatedContactsActivity.this.getIntent().getIntExtra(
                    DuplicatedContactsActivity.DUPLICATED_CONTACT_MODE,
                    MODE_DUPLICATED_CONTACT);
        }
        setContentView(R.layout.activity_duplicatedcontacts);
        FrameLayout backButtonLayout = (FrameLayout) this.findViewById(R.id.frameLayout_BackButton);
        // The toolbar back button drops the group list and finishes with RESULT_CANCELED without
        // changing any card.
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mDuplicatedContacts) {
                    mDuplicatedContacts.clear();
                }
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The done icon starts in merge style to match tab 0, which the pager shows first.
        // onPageScrolled swaps the icon once tab 1 is reached.
        mDoneImageView = (ImageView) findViewById(R.id.imageView_doneButton);
        mDoneImageView.setBackgroundResource(R.drawable.selector_toolbar_button_done);
        // Name mode only replaces the header text; for the normal search the layout's own header
        // stays.
        if (mDuplicatedMode == MODE_DUPLICATED_NAME_CONTACT) {
            TextView headerTextView = (TextView) this.findViewById(R.id.textView_GroupName);
            if (headerTextView != null) {
                headerTextView.setText(getResources().getString(R.string.Com_DuplicateNameContacts));
            }
        }
        FrameLayout doneButtonLayout = (FrameLayout) this.findViewById(R.id.frameLayout_doneButton);
        // The done button asks for confirmation only when the current tab's adapter has a checked
        // entry. Otherwise it shows the not_selected warning, whose OK button leaves the activity
        // open.
        doneButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //mMode = 0: delete, 1: merge
                if (mMode == MODE_MERGE) {
                    if (mMergeCardAdapter.hasSelectedItem()) {
                        showComfirmDialog(mMode);
                    } else {
                        WarningFragment warningFragment = new WarningFragment();
                        warningFragment.show(getFragmentManager(), "not_selected");
                    }
                } else {
                    if (mDeleteCardAdapter.hasSelectedItem()) {
                        showComfirmDialog(mMode);
                    } else {
                        WarningFragment warningFragment = new WarningFragment();
                        warningFragment.show(getFragmentManager(), "not_selected");
                    }
                }
            }
        });
        //Deal with the viewpager related
        FragmentManager fm = getSupportFragmentManager();
        // The adapters are created before loadViewerPagerAndSlidingTab and before the search task
        // starts, because the task calls sortItems on both in the background and fills them in
        // onPostExecute.
        mMainFragmentPagerAdapter = new DuplicatedFragmentPagerAdapter(fm);
        mMergeCardAdapter = new MergeContactsAdapter(DuplicatedContactsActivity.this, mDuplicatedContacts);
        // In both adapters a click with mode 0 is a card entry; other modes are ignored here.
        mMergeCardAdapter.setOnItemClickListener(new MergeContactsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int mode, int position, int groupPosition,
                    int childPosition) {
                // Card entry clicked
                if (mode == 0) {
                    // groupPosition and childPosition index mDuplicatedContacts directly, so they
                    // must follow the same order the search task sorted the list into.
                    mSelectedGroupCardID = mDuplicatedContacts.get(groupPosition).get((childPosition))
                            .mID;
                    // With the side viewer pane present, the tapped card is shown in place and
                    // both lists are redrawn. Without the pane, the whole group is handed to
                    // CardViewerActivity through its static list.
                    if (loadCardViewerIfExist()) {
                        mMergeCardAdapter.notifyDataSetChanged();
                        mDeleteCardAdapter.notifyDataSetChanged();
                    } else {
                        // Clear CardViewerActivity.mCustomSimpleCardList
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        // The full group is copied so the viewer can page through all duplicates
                        // of the tapped card. click_position then opens it on the tapped card: for
                        // example, childPosition 2 in a group of 3 opens the third card.
                        for (CardModel card:mDuplicatedContacts.get(groupPosition)) {
                            CardViewerActivity.mCustomSimpleCardList.add(card);
                        }
                        Intent intent = new Intent(DuplicatedContactsActivity.this,
                                CardViewerActivity.class);
                        // query_list_type 2 is passed to CardViewerActivity.
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of it to the front
                        // and closes the activities above it.
                        intent.putExtra("query_list_type", 2);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("click_position", childPosition);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View v, int id, int cardPosition, int groupPosition,
                    int childPosition) {
                // Returning false leaves long presses unconsumed; nothing else is done with them
                // here.
                return false;
            }
        });
        // Uses the same click handling as the merge list, so tapping a card on either tab selects
        // and shows it the same way.
        mDeleteCardAdapter = new DeleteContactsAdapter(DuplicatedContactsActivity.this, mDuplicatedContacts);
        mDeleteCardAdapter.setOnItemClickListener(new DeleteContactsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int mode, int position, int groupPosition,
                    int childPosition) {
                // Card entry clicked
                if (mode == 0) {
                    mSelectedGroupCardID = mDuplicatedContacts.get(groupPosition).get((childPosition))
                            .mID;
                    if (loadCardViewerIfExist()) {
                        mMergeCardAdapter.notifyDataSetChanged();
                        mDeleteCardAdapter.notifyDataSetChanged();
                    } else {
                        // Clear CardViewerActivity.mCustomSimpleCardList
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        for (CardModel card:mDuplicatedContacts.get(groupPosition)) {
                            CardViewerActivity.mCustomSimpleCardList.add(card);
                        }
                        Intent intent = new Intent(DuplicatedContactsActivity.this,
                                CardViewerActivity.class);
                        intent.putExtra("query_list_type", 2);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("click_position", childPosition);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View v, int id, int cardPosition, int groupPosition,
                    int childPosition) {
                return false;
            }
        });
        //Deal with the viewpager and sliding tab related
        loadViewerPagerAndSlidingTab();
        //Do find duplicated.
        if (mDuplicatedMode == MODE_DUPLICATED_CONTACT) {
            // Only one search runs per launch, picked from mDuplicatedMode. Both kinds run on the
            // thread pool executor and report back through mHandler.
            FindDuplicatedTask findDuplicatedTask = new FindDuplicatedTask(DuplicatedContactsActivity.this,
                    mHandler);
            findDuplicatedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            FindDuplicatedNameTask findDuplicatedNameTask = new FindDuplicatedNameTask(
                    DuplicatedContactsActivity.this, mHandler);
            findDuplicatedNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebinds the pager and re-arms the layout listener, so the tab strip and the presence of the
     * viewer pane are checked again for the new size. Each call adds one more page-change
     * listener; all of them write the same mode and icon.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        //Deal with the UI related display for resizing.
        //Deal with the viewpager and sliding tabs related
        loadViewerPagerAndSlidingTab();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key clears the groups and finishes. -1 is the value of RESULT_OK,
        // while the toolbar back button reports RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != mDuplicatedContacts) {
                mDuplicatedContacts.clear();
            }
            setResult(-1);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Merges the given card ids into one card; the action task calls it once per group, off the
     * main thread. The cards are loaded in full and sorted with DateComparator; the first becomes
     * the target, and each later card is folded into it, deleted from the card and sync tables,
     * and has its images moved or removed. The target's lists are then capped, with the surplus
     * written into a note, its display fields rebuilt, and the card saved. An empty list, or one
     * whose ids all fail to load, does nothing.
     */
    private void doMergeCards(ArrayList<String> duplicatedList) {
        // Load the cards to merge
        ArrayList<CardModel> modifyCardList = new ArrayList<CardModel>();
        final Card cardDB = DBManager.mCard;
        CardModel cardModel;
        for (String cardID : duplicatedList) {
            // Ids whose query returns null are skipped, and the remaining cards are still merged.
            cardModel = cardDB.queryCompletedCard(DuplicatedContactsActivity.this, cardID);
            if (null != cardModel) {
                modifyCardList.add(cardModel);
            }
        }
        if (modifyCardList.size() > 0) {
            //Sort to get correct order: from created first to later
            Collections.sort(modifyCardList, new DateComparator());
            CardModel targetCard = modifyCardList.get(0);
            // These flags record whether the target already has a big image, an OCR result image
            // and a profile image. The first later card that has a missing image gives it to the
            // target by rename and sets the flag. Once all three flags are set, every later card's
            // images are deleted. Example: the target lacks only a profile image; card 2 has one,
            // so it is moved and the flag set, and card 3 then takes the delete-all branch.
            boolean hasAllBigImage = false;
            boolean hasAllOCRResultImage = false;
            boolean hasAllProfileImage = false;
            if (FileUtil.isFileExists(
                    ImageManager.getCardImagePath(targetCard.mID, true))) {
                hasAllBigImage = true;
            }
            if (FileUtil.isFileExists(
                    ImageManager.getCardImagePath(targetCard.mID, false))) {
                hasAllOCRResultImage = true;
            }
            if (FileUtil.isFileExists(ImageManager.getProfileImagePath(
                    targetCard.mID))) {
                hasAllProfileImage = true;
            }
            //Get all exist group id
            String groupIdList = "|";
            // groupIdList is a bar-separated set that stops a group from being added twice, and
            // the bars keep id 10 from matching 100. Example: target groups 5 and 100 give
            // "|5|100|". A source group 10 is looked up as "|10|", is not found, is added to the
            // target, and the string becomes "|5|100|10||", which still matches a later 10.
            for (GroupModel targetGroupId : targetCard.mGroups) {
                groupIdList = groupIdList + targetGroupId.mID + "|";
            }
            // Starts at 1 because index 0 is the target; every later card is folded in and then
            // removed.
            for (int i = 1; i < modifyCardList.size(); i++) {
                CardModel sourceCard = modifyCardList.get(i);
                if (null == sourceCard) {
                    continue;
                }
                for (GroupModel sourceGroupId : sourceCard.mGroups) {
                    String sourceGroupIdStr = sourceGroupId.mID + "|";
                    if (!groupIdList.contains("|" + sourceGroupIdStr)) {
                        targetCard.mGroups.add(sourceGroupId);
                        groupIdList = groupIdList + sourceGroupIdStr + "|";
                    }

                }
                //0 ArrayList<CardFieldModel>  #0 Name List
                targetCard.mNormalizedFields.get(0).addAll(
                        sourceCard.mNormalizedFields.get(0));
                //1 ArrayList<CardFieldModel>  #1 Phone List
                targetCard.mNormalizedFields.get(1).addAll(
                        sourceCard.mNormalizedFields.get(1));
                //2 ArrayList<CardFieldModel>  #2 Email List
                targetCard.mNormalizedFields.get(2).addAll(
                        sourceCard.mNormalizedFields.get(2));
                //3 ArrayList<CardFieldModel>  #3 Company List
                targetCard.mNormalizedFields.get(3).addAll(
                        sourceCard.mNormalizedFields.get(3));
                //4 ArrayList<CardFieldModel>  #4 Address List
                targetCard.mNormalizedFields.get(4).addAll(
                        sourceCard.mNormalizedFields.get(4));
                //5 ArrayList<CardFieldModel>  #5 Web Site List
                targetCard.mNormalizedFields.get(5).addAll(
                        sourceCard.mNormalizedFields.get(5));
                //6 ArrayList<CardFieldModel>  #6 IM List
                targetCard.mNormalizedFields.get(6).addAll(
                        sourceCard.mNormalizedFields.get(6));
                //8 ArrayList<CardFieldModel>  #8 Anniversary List
                targetCard.mNormalizedFields.get(8).addAll(
                        sourceCard.mNormalizedFields.get(8));
                //9 ArrayList<CardFieldModel>  #9 Nick Name List
                targetCard.mNormalizedFields.get(9).addAll(
                        sourceCard.mNormalizedFields.get(9));
                //10 ArrayList<CardFieldModel>  #10 CompanyRegistrationNumber List
                targetCard.mNormalizedFields.get(10).addAll(
                        sourceCard.mNormalizedFields.get(10));
                //11 ArrayList<CardFieldModel> #11 Note List
                targetCard.mNormalizedFields.get(11).addAll(
                        sourceCard.mNormalizedFields.get(11));
                //12 ArrayList<CardFieldModel> #12 Custom List
                targetCard.mNormalizedFields.get(12).addAll(
                        sourceCard.mNormalizedFields.get(12));
                //7 ArrayList<CardFieldModel>  #7 Birthday List
                targetCard.mNormalizedFields.get(7).addAll(
                        sourceCard.mNormalizedFields.get(7));
                //14 ArrayList<CardFieldModel> #14 Sex List
                if (targetCard.mNormalizedFields.get(14).size() == 0) {
                    // The sex list and list 13 each take the source's entries only while the
                    // target has none, so the earliest card that has such entries supplies them.
                    targetCard.mNormalizedFields.get(14).addAll(
                            sourceCard.mNormalizedFields.get(14));
                }
                //13 ArrayList<CardFieldModel> #13 PP Account List
                if (targetCard.mNormalizedFields.get(13).size() == 0) {
                    targetCard.mNormalizedFields.get(13).addAll(
                            sourceCard.mNormalizedFields.get(13));
                }
                //Remove source card data from database
                cardDB.deleteCompletedCard(sourceCard.mID);
                // The source card's sync record is deleted together with its card row, before its
                // image files are handled.
                final Sync syncDB = DBManager.mSync;
                syncDB.deleteSyncContact(sourceCard.mID);
                //Delete image
                if (hasAllBigImage && hasAllOCRResultImage && hasAllProfileImage) {
                    //Go ahead to delete image
                    ImageManager.deleteCardAllImage(sourceCard.mID);
                } else {
                    //Move Image to target folder
                    if (!hasAllBigImage) {
                        //Move big image
                        if (FileUtil.isFileExists(
                                ImageManager.getCardImagePath(sourceCard.mID, true))) {
                            // The flag is set before the rename, so later sources delete their own
                            // big image instead of replacing the moved one. The bitmap file is
                            // moved along with it under the target's id.
                            hasAllBigImage = true;
                            FileUtil.renameFile(
                                    ImageManager.getCardImagePath(sourceCard.mID, true),
                                    ImageManager.getCardImagePath(targetCard.mID, true)
                            );
                            FileUtil.renameFile(
                                    ImageManager.getCardBitmapPath(sourceCard.mID, true),
                                    ImageManager.getCardBitmapPath(targetCard.mID, true)
                            );
                        }
                    } else {
                        //Delete image
                        FileUtil.deleteFile(
                                ImageManager.getCardImagePath(sourceCard.mID, true));
                        // The target already has a big image, so the source's copy and its bitmap
                        // are deleted.
                        FileUtil.deleteFile(
                                ImageManager.getCardBitmapPath(sourceCard.mID, true));
                    }
                    // The OCR result image and its bitmap follow the same move-or-delete rule.
                    if (!hasAllOCRResultImage) {
                        //Move OCR result image
                        if (FileUtil.isFileExists(
                                ImageManager.getCardImagePath(sourceCard.mID, false))) {
                            hasAllOCRResultImage = true;
                            FileUtil.renameFile(
                                    ImageManager.getCardImagePath(sourceCard.mID, false),
                                    ImageManager.getCardImagePath(targetCard.mID, false)
                            );
                            FileUtil.renameFile(
                                    ImageManager.getCardBitmapPath(sourceCard.mID, false),
                                    ImageManager.getCardBitmapPath(targetCard.mID, false)
                            );
                        }
                    } else {
                        //Delete image
                        FileUtil.deleteFile(
                                ImageManager.getCardImagePath(sourceCard.mID, false));
                        FileUtil.deleteFile(
                                ImageManager.getCardBitmapPath(sourceCard.mID, false));
                    }
                    // The profile image follows the same rule, with deleteProfileImage for the
                    // delete case.
                    if (!hasAllProfileImage) {
                        //Check profile image
                        if (FileUtil.isFileExists(ImageManager.getProfileImagePath(
                                sourceCard.mID))) {
                            hasAllProfileImage = true;
                            FileUtil.renameFile(
                                    ImageManager.getProfileImagePath(sourceCard.mID),
                                    ImageManager.getProfileImagePath(targetCard.mID)
                            );
                        }
                    } else {
                        //Remove profile image
                        ImageManager.deleteProfileImage(sourceCard.mID);
                    }
                    //Remove thumbnail
                    ImageManager.deleteThumbnail(sourceCard.mID);
                }
            }
            //Clear group id 100 for target card if it also belongs to another group
            if (targetCard.mGroups.size() > 1) {
                // Runs only when the merged card belongs to more than one group. Group 100 is
                // dropped when it is present together with at least one group other than 100, 2 or
                // 3. Example: groups {100, 7} give primaryTotal 1 against size 2, so 100 is
                // removed; groups {100, 2} give 2 against 2, so it stays.
                boolean hasPrimaryGroup = false;
                int primaryTotal = 0;
                for (GroupModel groupModel : targetCard.mGroups) {
                    if (groupModel.mID == 100) {
                        hasPrimaryGroup = true;
                        primaryTotal++;
                    } else if (groupModel.mID == 2
                            || groupModel.mID == 3) {
                        primaryTotal++;
                    }
                }
                if (hasPrimaryGroup == true && primaryTotal != targetCard.mGroups.size()) {
                    for (GroupModel groupModel : targetCard.mGroups) {
                        if (groupModel.mID == 100) {
                            // The break right after remove ends the loop before the iterator is
                            // used again, and only the first entry with id 100 is removed.
                            targetCard.mGroups.remove(groupModel);
                            break;
                        }
                    }
                }
            }

            //Transfer all overflow data into Note column for reference.
            String emptyValue = "";
            // Runs before the caps below, so each cap applies to the lists as this call leaves
            // them.
            CardModelManager
                    .filterEmptyOrDuplicateFields(targetCard.mNormalizedFields);
            //0 Name List
            if (targetCard.mNormalizedFields.get(0).size() > 4) {
                // Names keep 4 entries. For each entry from index 4 on, its non-empty parts at
                // data indices 0, 1, 3, 5, 7 and 4 are appended to the note text as label:value
                // lines, in that order; indices 2 and 6 are not copied.
                for (int i = 4; i < targetCard.mNormalizedFields.get(0).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(0)
                            .get(i);
                    if (null != cardFieldModel.mData[0]
                            && cardFieldModel.mData[0].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldData_PrefixName)
                                + ":" + cardFieldModel.mData[0] + "\n";
                    }
                    if (null != cardFieldModel.mData[1]
                            && cardFieldModel.mData[1].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                .Com_FieldData_FirstName)
                                + ":" + cardFieldModel.mData[1] + "\n";
                    }
                    if (null != cardFieldModel.mData[3]
                            && cardFieldModel.mData[3].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                .Com_FieldData_LastName)
                                + ":" + cardFieldModel.mData[3] + "\n";
                    }
                    if (null != cardFieldModel.mData[5]
                            && cardFieldModel.mData[5].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldData_FirstPhoneticName)
                                + ":" + cardFieldModel.mData[5] + "\n";
                    }
                    if (null != cardFieldModel.mData[7]
                            && cardFieldModel.mData[7].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldData_LastPhoneticName)
                                + ":" + cardFieldModel.mData[7] + "\n";
                    }
                    if (null != cardFieldModel.mData[4]
                            && cardFieldModel.mData[4].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldData_SuffixName)
                                + ":" + cardFieldModel.mData[4] + "\n";
                    }
                }
                // The loop has no increment: each remove shifts the next entry down to index 4, so
                // it repeats until the size is 4. Every list below is trimmed with the same
                // pattern.
                for (int i = 4; i < targetCard.mNormalizedFields.get(0).size(); ) {
                    targetCard.mNormalizedFields.get(0).remove(i);
                }
            }
            //1 Phone List
            if (targetCard.mNormalizedFields.get(1).size() > 16) {
                // Phones keep 16 entries. Each later phone with a value goes into the note as a
                // subtype label and value; subtypes not listed get the Other label. Example: 18
                // phones send entries 16 and 17 to the note and leave 16.
                for (int i = 16; i < targetCard.mNormalizedFields.get(1).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(1)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        switch (cardFieldModel.mSubtype) {
                            case 601:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Work)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 602:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Home)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 603:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Mobile)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 604:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Main)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 605:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_IPhone)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 606:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Pager)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 607:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_WorkFax)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 608:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_HomeFax)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 611:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_GoogleVoice)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            default:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_Other)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                        }
                    }
                }
                for (int i = 16; i < targetCard.mNormalizedFields.get(1).size(); ) {
                    targetCard.mNormalizedFields.get(1).remove(i);
                }
            }
            //2 Email List
            if (targetCard.mNormalizedFields.get(2).size() > 6) {
                // Emails keep 6 entries; subtypes 701 and 702 get the work and home labels, and
                // every other subtype gets Other.
                for (int i = 6; i < targetCard.mNormalizedFields.get(2).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(2)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        switch (cardFieldModel.mSubtype) {
                            case 701:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Work)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 702:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Home)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            default:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_Other)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                        }
                    }
                }
                for (int i = 6; i < targetCard.mNormalizedFields.get(2).size(); ) {
                    targetCard.mNormalizedFields.get(2).remove(i);
                }
            }
            //3 Company List
            if (targetCard.mNormalizedFields.get(3).size() > 6) {
                // Companies keep 6 entries. For each surplus entry, the non-empty company name,
                // phonetic name, department and job title parts go into the note.
                for (int i = 6; i < targetCard.mNormalizedFields.get(3).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(3)
                            .get(i);
                    if (null != cardFieldModel.mData[1]
                            && cardFieldModel.mData[1].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                .Com_FieldData_CompanyName)
                                + ":" + cardFieldModel.mData[1] + "\n";
                    }
                    if (null != cardFieldModel.mData[2]
                            && cardFieldModel.mData[2].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldData_CompanyPhoneticName)
                                + ":" + cardFieldModel.mData[2] + "\n";
                    }
                    if (null != cardFieldModel.mData[4]
                            && cardFieldModel.mData[4].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldData_Department)
                                + ":" + cardFieldModel.mData[4] + "\n";
                    }
                    if (null != cardFieldModel.mData[6]
                            && cardFieldModel.mData[6].length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldData_JobTitle)
                                + ":" + cardFieldModel.mData[6] + "\n";
                    }
                }
                for (int i = 6; i < targetCard.mNormalizedFields.get(3).size(); ) {
                    targetCard.mNormalizedFields.get(3).remove(i);
                }
            }
            //4 Address List
            if (targetCard.mNormalizedFields.get(4).size() > 6) {
                // Addresses keep 6 entries. Unlike the other lists, a surplus address is written
                // with no check for empty values, as the text built by getCombinedFullAddress.
                for (int i = 6; i < targetCard.mNormalizedFields.get(4).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(4)
                            .get(i);
                    String fullAddress = CardModelManager.getCombinedFullAddress(
                            cardFieldModel.mData);
                    switch (cardFieldModel.mSubtype) {
                        case 301:
                            emptyValue += DuplicatedContactsActivity.this
                                    .getString(R.string.Com_FieldSubType_Work)
                                    + ":" + fullAddress + "\n";
                            break;
                        case 302:
                            emptyValue += DuplicatedContactsActivity.this
                                    .getString(R.string.Com_FieldSubType_Home)
                                    + ":" + fullAddress + "\n";
                            break;
                        default:
                            emptyValue += DuplicatedContactsActivity.this
                                    .getString(R.string.Com_FieldSubType_Other)
                                    + ":" + fullAddress + "\n";
                            break;
                    }
                }
                for (int i = 6; i < targetCard.mNormalizedFields.get(4).size(); ) {
                    targetCard.mNormalizedFields.get(4).remove(i);
                }
            }
            //5 Web Site List
            if (targetCard.mNormalizedFields.get(5).size() > 6) {
                // Web sites keep 6 entries: 801, 809 and 810 get the homepage, blog and profile
                // labels, 802 and 803 get work and home, and the rest get Other.
                for (int i = 6; i < targetCard.mNormalizedFields.get(5).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(5)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        switch (cardFieldModel.mSubtype) {
                            case 801:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Homepage)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 809:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Blog)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 810:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Profile)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 802:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Work)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 803:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Home)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            default:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_Other)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                        }
                    }
                }
                for (int i = 6; i < targetCard.mNormalizedFields.get(5).size(); ) {
                    targetCard.mNormalizedFields.get(5).remove(i);
                }
            }
            //6 IM List
            if (targetCard.mNormalizedFields.get(6).size() > 10) {
                // IM accounts keep 10 entries, and each surplus account is labelled by its service
                // subtype.
                for (int i = 10; i < targetCard.mNormalizedFields.get(6).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(6)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        switch (cardFieldModel.mSubtype) {
                            case 901:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Skype)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 902:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_MSN)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 903:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Yahoo)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 904:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_ICQ)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 905:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_QQ)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 906:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Jabber)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 907:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_GoogleTalk)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            case 908:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_AIM)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                            default:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_Other)
                                        + ":" + cardFieldModel.mValue + "\n";
                                break;
                        }
                    }
                }
                for (int i = 10; i < targetCard.mNormalizedFields.get(6).size(); ) {
                    targetCard.mNormalizedFields.get(6).remove(i);
                }
            }
            //7 Birthday List
            if (targetCard.mNormalizedFields.get(7).size() > 1) {
                // Only one birthday is kept. Extra birthdays go into the note after
                // DateTimeUtil.convertViewerDateToString formats their stored value.
                for (int i = 1; i < targetCard.mNormalizedFields.get(7).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(7)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                .Com_FieldSubType_Birthday)
                                + ":" + DateTimeUtil.convertViewerDateToString(
                                cardFieldModel.mValue)
                                + "\n";
                    }
                }
                for (int i = 1; i < targetCard.mNormalizedFields.get(7).size(); ) {
                    targetCard.mNormalizedFields.get(7).remove(i);
                }
            }
            //8 Anniversary List
            if (targetCard.mNormalizedFields.get(8).size() > 4) {
                // Anniversaries keep 4 entries. Surplus dates are formatted the same way and
                // labelled Anniversary for subtype 1002, Other for any other subtype.
                for (int i = 4; i < targetCard.mNormalizedFields.get(8).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(8)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        switch (cardFieldModel.mSubtype) {
                            case 1002:
                                emptyValue += DuplicatedContactsActivity.this.getString(R.string
                                        .Com_FieldSubType_Anniversary)
                                        + ":" + DateTimeUtil.convertViewerDateToString(
                                        cardFieldModel.mValue)
                                        + "\n";
                                break;
                            default:
                                emptyValue += DuplicatedContactsActivity.this
                                        .getString(R.string.Com_FieldSubType_Other)
                                        + ":" + DateTimeUtil.convertViewerDateToString(
                                        cardFieldModel.mValue)
                                        + "\n";
                                break;
                        }
                    }
                }
                for (int i = 4; i < targetCard.mNormalizedFields.get(8).size(); ) {
                    targetCard.mNormalizedFields.get(8).remove(i);
                }
            }
            //9 ArrayList<CardFieldModel>  #9 Nick Name List
            if (targetCard.mNormalizedFields.get(9).size() > 1) {
                // The nickname and registration number lists keep one entry each; the rest are
                // written to the note under the field type label.
                for (int i = 1; i < targetCard.mNormalizedFields.get(9).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(9)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldType_Nickname)
                                + ":" + cardFieldModel.mValue + "\n";
                    }
                }
                for (int i = 1; i < targetCard.mNormalizedFields.get(9).size(); ) {
                    targetCard.mNormalizedFields.get(9).remove(i);
                }
            }
            //10 ArrayList<CardFieldModel>  #10 CompanyRegistrationNumber List
            if (targetCard.mNormalizedFields.get(10).size() > 1) {
                for (int i = 1; i < targetCard.mNormalizedFields.get(10).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(10)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldType_CompanyRegistrationNumber)
                                + ":" + cardFieldModel.mValue + "\n";
                    }
                }
                for (int i = 1; i < targetCard.mNormalizedFields.get(10).size(); ) {
                    targetCard.mNormalizedFields.get(10).remove(i);
                }
            }
            //12 Custom List
            if (targetCard.mNormalizedFields.get(12).size() > 16) {
                // Custom fields keep 16 entries. A surplus custom field is labelled with its own
                // mData[0] text rather than a resource string.
                for (int i = 16; i < targetCard.mNormalizedFields.get(12).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(12)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        emptyValue += cardFieldModel.mData[0] + ":"
                                + cardFieldModel.mValue + "\n";
                    }
                }
                for (int i = 16; i < targetCard.mNormalizedFields.get(12).size(); ) {
                    targetCard.mNormalizedFields.get(12).remove(i);
                }
            }
            //11 Note List
            if (targetCard.mNormalizedFields.get(11).size() > 1) {
                // Notes are trimmed last, after all other overflow has been gathered. Extra notes
                // from merged cards therefore land in the same text that is then attached to the
                // first note.
                for (int i = 1; i < targetCard.mNormalizedFields.get(11).size(); i++) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields.get(11)
                            .get(i);
                    if (null != cardFieldModel.mValue
                            && cardFieldModel.mValue.length() > 0) {
                        emptyValue += DuplicatedContactsActivity.this
                                .getString(R.string.Com_FieldType_Note)
                                + ":" + cardFieldModel.mValue + "\n";
                    }
                }
                for (int i = 1; i < targetCard.mNormalizedFields.get(11).size(); ) {
                    targetCard.mNormalizedFields.get(11).remove(i);
                }
            }
            // emptyValue grows only through the overflow steps above, so a merge note is written
            // only when some list went over its cap.
            if (null != emptyValue && emptyValue.length() > 0) {
                // The title comes from a format resource filled with DateTimeUtil.getNoteDate(),
                // so every merge note starts with a dated title line.
                String mergedNoteTitle = String.format(DuplicatedContactsActivity.this
                        .getString(R.string.Tip_find_duplicate_merge_title),
                        DateTimeUtil.getNoteDate()) + "\n";
                emptyValue = mergedNoteTitle + emptyValue;
                // If a first note exists, the overflow block goes in front of its text, followed
                // by an empty line, because every block line already ends in a newline. Otherwise
                // a new main note is built for the target.
                if (targetCard.mNormalizedFields.get(11).size() > 0) {
                    CardFieldModel cardFieldModel = targetCard.mNormalizedFields
                            .get(11).get(0);
                    cardFieldModel.mValue = emptyValue + "\n" + cardFieldModel.mValue;
                } else {
                    CardFieldModel cardFieldModel = new CardFieldModel();
                    cardFieldModel.mCardID = targetCard.mID;
                    // The new field id is one above the value getMaxFieldID returns. Type 11
                    // matches the note list index the field is added to.
                    cardFieldModel.mID = cardDB.getMaxFieldID() + 1;
                    cardFieldModel.mSource = 0;
                    cardFieldModel.mType = 11;
                    cardFieldModel.mOrder = 0;
                    cardFieldModel.mIsMain = true;
                    cardFieldModel.mValue = emptyValue;
                    targetCard.mNormalizedFields.get(
                            11).add(cardFieldModel);
                }
            }
            //Update basic info
            if (targetCard.mNormalizedFields.get(0).size() > 0) {
                // Display fields are rebuilt from the first name entry: mData[1] and mData[3]
                // become the first and last names, and mData[2] is passed between them to
                // getCombinedFullName.
                targetCard.mFirstName = targetCard.mNormalizedFields.get(0).get(0).mData[1];
                targetCard.mLastName = targetCard.mNormalizedFields.get(0).get(0).mData[3];
                targetCard.mDisplayName = CardModelManager
                        .getCombinedFullName(DuplicatedContactsActivity.this, targetCard.mFirstName,
                                targetCard.mNormalizedFields.get(0).get(0).mData[2],
                                targetCard.mLastName);
                if (targetCard.mFirstName != null && !targetCard.mFirstName.isEmpty()) {
                    // The section title takes the first character of the phonetic part (mData[5]
                    // for the first name, mData[7] for the last) when that part is present, and
                    // Character.MAX_VALUE otherwise. It is computed only for a non-empty name.
                    char phoneticFirstName = (targetCard.mNormalizedFields.get(0).get(0).mData[5]
                            == null
                            || targetCard.mNormalizedFields.get(0).get(0).mData[5].length() <= 0)
                            ? Character.MAX_VALUE :
                            targetCard.mNormalizedFields.get(0).get(0).mData[5].charAt(0);
                    targetCard.mFirstNameSectionTitle = CardModelManager.getPhoneticSection(
                            DuplicatedContactsActivity.this, targetCard.mFirstName.toCharArray(),
                            phoneticFirstName);
                }
                if (targetCard.mLastName != null && !targetCard.mLastName.isEmpty()) {
                    char phoneticLastName = (targetCard.mNormalizedFields.get(0).get(0).mData[7]
                            == null
                            || targetCard.mNormalizedFields.get(0).get(0).mData[7].length() <= 0)
                            ? Character.MAX_VALUE :
                            targetCard.mNormalizedFields.get(0).get(0).mData[7].charAt(0);
                    targetCard.mLastNameSectionTitle = CardModelManager.getPhoneticSection(
                            DuplicatedContactsActivity.this, targetCard.mLastName.toCharArray(),
                            phoneticLastName);
                }
            }
            if (targetCard.mNormalizedFields.get(3).size() > 0) {
                // The display company comes from mData[1] of the first company entry. Its section
                // title is computed on the getTrimCompany result, with the first character of
                // mData[2] as the phonetic hint.
                targetCard.mDisplayCompany = targetCard.mNormalizedFields.get(3).get(0).mData[1];
                if (targetCard.mDisplayCompany != null && !targetCard.mDisplayCompany.isEmpty()) {
                    String trimCompany = CardModelManager.getTrimCompany(targetCard.mDisplayCompany);
                    char phoneticCompany = (targetCard.mNormalizedFields.get(3).get(0).mData[2]
                            == null
                            || targetCard.mNormalizedFields.get(3).get(0).mData[2].length() <= 0)
                            ? Character.MAX_VALUE :
                            targetCard.mNormalizedFields.get(3).get(0).mData[2].charAt(0);
                    targetCard.mCompanySectionTitle = CardModelManager.getPhoneticSection(
                            DuplicatedContactsActivity.this, trimCompany.toCharArray(),
                            phoneticCompany);
                }
            }
            if (targetCard.mNormalizedFields.get(4).size() > 0) {
                // When the card has no address entry, these display fields are left as they were
                // loaded.
                CardFieldModel cardFieldAddressModel = targetCard.mNormalizedFields.get(4).get(0);
                targetCard.mDisplayAddress = CardModelManager
                        .getMapSearchableAddress(cardFieldAddressModel.mData);
                targetCard.mDisplayGPS = String.valueOf(0);
                targetCard.mReserved1 = String.valueOf(0);
                targetCard.mReserved2 = cardFieldAddressModel.mData[5];
            }
            //Update to database
            cardDB.updateCompletedCard(DuplicatedContactsActivity.this, targetCard);
            // The target is written back only after every source has been deleted and every list
            // trimmed; updateSyncContact is then called for the target's id.
            final Sync syncDB = DBManager.mSync;
            syncDB.updateSyncContact(targetCard.mID, false);
        }
    }

    /**
     * Sets the confirm text and the positive button label from the mode. Confirming starts
     * HandleActionTask, cancelling only closes the dialog, and the back key closes the whole
     * activity.
     */
    private void showComfirmDialog(final int mode) {
        String message = getResources().getString(R.string.Tip_find_duplicate_delete_message);
        int buttonMsgId;
        if (mode == MODE_MERGE) {
            message = getResources().getString(R.string.Tip_find_duplicate_merge_message);
            buttonMsgId = R.string.Com_find_duplicate_done_merge;
        } else {
            buttonMsgId = R.string.Com_find_duplicate_done_delete;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(buttonMsgId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        HandleActionTask handleActionTask = new HandleActionTask();
                        // The task gets mMode as it is when the button is pressed. execute uses
                        // AsyncTask's default serial executor, while the search tasks use the
                        // thread pool.
                        handleActionTask.execute(mMode);
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back here cancels the whole activity with RESULT_CANCELED. Menu and
                        // search are consumed, so they do nothing while the dialog is open.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MENU
                                || keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                })
                .create()
                .show();
    }

    /**
     * Runs the chosen delete or merge off the main thread behind a progress dialog. The activity
     * closes through the ACTION_DUPLICATED_FINISH message, not through onPostExecute.
     */
    private class HandleActionTask extends AsyncTask<Integer, Void, Integer> {

        private ProgressDialog mActionProgressDialog;

        @Override
        protected void onPreExecute() {
            mActionProgressDialog = new ProgressDialog(DuplicatedContactsActivity.this);
            mActionProgressDialog.setMessage(DuplicatedContactsActivity.this.getString(R.string
                    .Tip_find_duplicate_message_action_wait));
            mActionProgressDialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays up until the background work returns.
            mActionProgressDialog.setCancelable(false);
            mActionProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // params[0] is the mode passed from the confirm dialog; the returned 0 is not used.
            handleDialog(params[0]);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Errors while dismissing are ignored, and the field is cleared either way. The finish
            // message posted from the background may already have closed the activity by this
            // point.
            try {
                if (mActionProgressDialog != null) {
                    mActionProgressDialog.dismiss();
                }
            } catch (Exception ignored) {
            } finally {
                mActionProgressDialog = null;
            }
        }

        /**
         * Both branches build a Thread but call run() directly. The work therefore runs
         * synchronously on the task's background thread and ends before onPostExecute.
         */
        private void handleDialog(int mode) {
            if (mode == MODE_DELETE) {
                final Thread deleteRun = new Thread() {
                    @Override
                    public void run() {
                        // Counts entry rows (view type 0) to size the id array. Only checked
                        // entries fill it, from the front, so unchecked entries leave null slots
                        // at the end. Example: 5 entries with 2 checked give an array of 5 with
                        // slots 2 to 4 null.
                        ArrayList<DeleteContactsAdapter.Item> items = mDeleteCardAdapter.getItems();
                        if (null != items) {
                            int total = 0;
                            for (DeleteContactsAdapter.Item item : items) {
                                // Entry item
                                if (item.mViewType == 0) {
                                    total++;
                                }
                            }
                            String[] modifiedCardID = new String[total];
                            int i = 0;
                            for (DeleteContactsAdapter.Item item : items) {
                                if (item.mViewType == 0) {
                                    DeleteContactsAdapter.EntryItem entryItem =
                                            (DeleteContactsAdapter.EntryItem) item;
                                    // Each checked card is removed from the card table, then the
                                    // sync table, then the image store.
                                    if (entryItem.mIsChecked) {
                                        modifiedCardID[i] = entryItem.mCardID;
                                        final Card cardDBHelper = DBManager.mCard;
                                        cardDBHelper.deleteCompletedCard(entryItem.mCardID);
                                        final Sync syncDB = DBManager.mSync;
                                        syncDB.deleteSyncContact(entryItem.mCardID);
                                        //Remove SD Card Image
                                        ImageManager.deleteCardAllImage(entryItem.mCardID);
                                        i++;
                                    }
                                }
                            }
                            Intent intent = new Intent();
                            // Listeners for "com.zenvetia.update" receive the affected ids in
                            // "card_modified".
                            intent.setAction("com.zenvetia.update");
                            intent.putExtra("card_modified", modifiedCardID);
                            sendBroadcast(intent);
                        }
                        // Sent even when the adapter returns no items, so the activity finishes
                        // after any confirmed action.
                        mActionHandler.sendEmptyMessage(ACTION_DUPLICATED_FINISH);
                    }
                };
                deleteRun.run();
            } else {
                final Thread mergeRun = new Thread() {
                    @Override
                    public void run() {
                        ArrayList<MergeContactsAdapter.Item> items = mMergeCardAdapter.getItems();
                        if (null != items) {
                            // Counting pass: for each card in each group, the first checked entry
                            // with the same id (compared ignoring case) counts once. This sizes
                            // the id array exactly as the second pass fills it.
                            int total = 0;
                            for (ArrayList<CardModel> cardModelList : mDuplicatedContacts) {
                                for (CardModel cardModel : cardModelList) {
                                    for (MergeContactsAdapter.Item item : items) {
                                        // Entry item
                                        if (item.mViewType == 0) {
                                            MergeContactsAdapter.EntryItem entryItem =
                                                    (MergeContactsAdapter.EntryItem) item;
                                            if (entryItem.mIsChecked
                                                    && cardModel.mID.equalsIgnoreCase(entryItem.mCardID)) {
                                                total++;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            String[] modifiedCardID = new String[total];
                            int i = 0;
                            // duplicatedList is reused for every group and cleared at the start of
                            // each. doMergeCards reads it only during the call, so a merge never
                            // joins cards from different groups.
                            ArrayList<String> duplicatedList = new ArrayList<String>();
                            for (ArrayList<CardModel> cardModelList : mDuplicatedContacts) {
                                duplicatedList.clear();
                                for (CardModel cardModel : cardModelList) {
                                    for (MergeContactsAdapter.Item item : items) {
                                        if (item.mViewType == 0) {
                                            MergeContactsAdapter.EntryItem entryItem =
                                                    (MergeContactsAdapter.EntryItem) item;
                                            if (entryItem.mIsChecked
                                                    && cardModel.mID.equalsIgnoreCase(entryItem.mCardID)) {
                                                // Ids are collected in group order; doMergeCards
                                                // sorts them by date again before picking the
                                                // target.
                                                duplicatedList.add(cardModel.mID);
                                                modifiedCardID[i] = entryItem.mCardID;
                                                i++;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Called for every group. A group with no checked card loads
                                // nothing and returns; a group with one checked card still has
                                // that card capped, noted and saved.
                                doMergeCards(duplicatedList);
                            }
                            Intent intent = new Intent();
                            intent.setAction("com.zenvetia.update");
                            intent.putExtra("card_modified", modifiedCardID);
                            sendBroadcast(intent);
                        }
                        mActionHandler.sendEmptyMessage(ACTION_DUPLICATED_FINISH);
                    }
                };
                mergeRun.run();
            }
        }
    }

    //Find duplicated contacts and fill both adapters.
    private class FindDuplicatedTask extends AsyncTask<Void, Void, Void> {
        /**
         * mHasDuplicatedContact and the two item lists are written in doInBackground and read in
         * onPostExecute, which AsyncTask runs after the background step has completed.
         */
        private Context mContext;
        private Handler mHandler;
        private boolean mHasDuplicatedContact = false;
        private List<DeleteContactsAdapter.Item> mDeleteItems = null;
        private List<MergeContactsAdapter.Item> mMergeItems = null;
        private ProgressDialog mProgressDialog = null;

        /**
         * The constructor runs on the calling main thread, so the progress dialog is up before the
         * task starts. It also keeps the screen on during the search.
         */
        private FindDuplicatedTask(Context context, Handler handler) {
            mContext = context;
            mHandler = handler;

            mProgressDialog = new ProgressDialog(DuplicatedContactsActivity.this);
            mProgressDialog.setMessage(DuplicatedContactsActivity.this.getString(R.string
                    .Tip_find_duplicate_message_wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Card cardDB = DBManager.mCard;
            // Replaces the static group list with the query result; from here on the rest of the
            // activity reads the groups from this list.
            mDuplicatedContacts = cardDB.queryDuplicatedCardList(mContext);
            if (mDuplicatedContacts.size() > 0) {
                mHasDuplicatedContact = true;
                //Sort mDuplicatedCards inside to get correct order: from created first to later
                for (ArrayList<CardModel> cardModelList : mDuplicatedContacts) {
                    // Cards within each group are ordered with DateComparator, and groups with
                    // NameComparator. The click handlers index groups by position, so this must be
                    // the order the adapters' sortItems sees.
                    Collections.sort(cardModelList, new DateComparator());
                }
                //Sort mDuplicatedList for card group.
                Collections.sort(mDuplicatedContacts, new NameComparator());
                //Sort mDuplicatedCards.
                mDeleteItems =  mDeleteCardAdapter.sortItems(mDuplicatedContacts);
                // Row lists are built here off the main thread, but they reach the adapters only
                // in onPostExecute, on the main thread.
                mMergeItems = mMergeCardAdapter.sortItems(mDuplicatedContacts);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mHasDuplicatedContact) {
                //Update delete adapter
                mDeleteCardAdapter.putItems(mDeleteItems);
                mDeleteCardAdapter.notifyDataSetChanged();
                //Update merge adapter
                mMergeCardAdapter.putItems(mMergeItems);
                mMergeCardAdapter.notifyDataSetChanged();
            }
            try {
                // Dismissed only while it is still showing and the activity is not finishing; the
                // screen-on flag is cleared first, and any error is swallowed.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !DuplicatedContactsActivity.this.isFinishing()) {
                    mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mProgressDialog.dismiss();
                }
            } catch (Exception ignored) {
            } finally {
                mProgressDialog = null;
            }
            if (mHandler != null) {
                Message message = new Message();
                message.what = FIND_DUPLICATED_FINISH;
                // In mHandler this Boolean decides between previewing the first duplicate and
                // showing the not-found warning.
                message.obj = mHasDuplicatedContact;
                mHandler.sendMessage(message);
            }
            super.onPostExecute(result);
        }
    }

    //Find contacts with duplicated names and fill both adapters.
    private class FindDuplicatedNameTask extends AsyncTask<Void, Void, Void> {
        /**
         * Follows the same flow as FindDuplicatedTask, but uses the name-based query and does not
         * keep the screen on.
         */
        private Context mContext;
        private Handler mHandler;
        private boolean mHasDuplicatedContact = false;
        private List<DeleteContactsAdapter.Item> mDeleteItems = null;
        private List<MergeContactsAdapter.Item> mMergeItems = null;
        private ProgressDialog mProgressDialog = null;

        private FindDuplicatedNameTask(Context context, Handler handler) {
            mContext = context;
            mHandler = handler;

            mProgressDialog = new ProgressDialog(DuplicatedContactsActivity.this);
            mProgressDialog.setMessage(DuplicatedContactsActivity.this.getString(R.string
                    .Tip_find_duplicate_message_wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Card cardDB = DBManager.mCard;
            // Name-based query; its result is sorted and fed to the adapters exactly as in the
            // default search.
            mDuplicatedContacts = cardDB.queryDuplicatedNameCardList(mContext);
            if (mDuplicatedContacts.size() > 0) {
                mHasDuplicatedContact = true;
                //Sort mDuplicatedCards inside to get correct order: from created first to later
                for (ArrayList<CardModel> cardModelList : mDuplicatedContacts) {
                    Collections.sort(cardModelList, new DateComparator());
                }
                //Sort mDuplicatedList for card group.
                Collections.sort(mDuplicatedContacts, new NameComparator());
                //Sort mDuplicatedCards.
                mDeleteItems =  mDeleteCardAdapter.sortItems(mDuplicatedContacts);
                mMergeItems = mMergeCardAdapter.sortItems(mDuplicatedContacts);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mHasDuplicatedContact) {
                //Update delete adapter
                mDeleteCardAdapter.putItems(mDeleteItems);
                mDeleteCardAdapter.notifyDataSetChanged();
                //Update merge adapter
                mMergeCardAdapter.putItems(mMergeItems);
                mMergeCardAdapter.notifyDataSetChanged();
            }
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && !DuplicatedContactsActivity.this.isFinishing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception ignored) {
            } finally {
                mProgressDialog = null;
            }
            if (mHandler != null) {
                Message message = new Message();
                message.what = FIND_DUPLICATED_FINISH;
                message.obj = mHasDuplicatedContact;
                mHandler.sendMessage(message);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Message dialog for both the not-found case and the nothing-selected case, told apart by the
     * fragment tag.
     */
    public static class WarningFragment extends DialogFragment {

        /**
         * Catches IllegalStateException, which the fragment manager throws when the activity's
         * state has already been saved, so a late show call does not crash the activity.
         */
        @Override
        public void show(android.app.FragmentManager manager, String tag) {
            try {
                //Start DialogFragment
                super.show(manager, tag);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Not cancelable, and the key listener consumes back, menu and search, so only the OK
            // button closes it.
            this.setCancelable(false);
            int warningMsgId = R.string.Tip_find_duplicate_message_not_found_duplicate_contact;
            // The not-found text depends on the search kind; the not_selected tag overrides it
            // with the nothing-selected text.
            if (mDuplicatedMode == MODE_DUPLICATED_NAME_CONTACT) {
                warningMsgId = R.string.Tip_find_duplicate_message_not_found_duplicate_name_contact;
            }
            if (null != this.getTag() && this.getTag().equalsIgnoreCase("not_selected")) {
                warningMsgId = R.string.Tip_find_duplicate_message_not_selected_duplicate_contact;
            }
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(false)//for only click button to dismiss
                    .setMessage(warningMsgId)
                    .setPositiveButton(R.string.Com_Button_OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // OK always sets RESULT_OK. Only a non-null tag other than
                                    // not_selected, such as warning, also finishes the activity,
                                    // so after an empty selection the user stays on the lists.
                                    getActivity().setResult(RESULT_OK);
                                    if (null != getTag() && !getTag()
                                            .equalsIgnoreCase("not_selected")) {
                                        //Not from "Delete" or "Merge"
                                        //Exit duplicated contact.
                                        getActivity().finish();
                                    }
                                }
                            }
                    )
                    .setOnKeyListener(
                            new DialogInterface.OnKeyListener() {
                                public boolean onKey(DialogInterface dialog, int keyCode,
                                        KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        return true;
                                    } else if (keyCode == KeyEvent.KEYCODE_MENU
                                            || keyCode == KeyEvent.KEYCODE_SEARCH) {
                                        return true;
                                    }
                                    return false;
                                }
                            }
                    ).create();
        }
    }

    /**
     * When the layout has a viewer pane, shows the selected card there and returns true. Otherwise
     * it returns false and changes nothing, and the click handlers then open CardViewerActivity
     * instead.
     */
    private boolean loadCardViewerIfExist() {
        if (mIsCardViewerLayoutExist) {
            // Starts as a blank CardModel, which is what gets shown when there are no groups or
            // the selected id is not found.
            CardModel selectedCard = new CardModel();
            if (null != mDuplicatedContacts && mDuplicatedContacts.size() > 0) {
                // An empty first group resets the last-shown id and time, which sends an existing
                // viewer into the reload branch below.
                if (null == mDuplicatedContacts.get(0) || mDuplicatedContacts.get(0).size() <= 0) {
                    //mDuplicatedContacts.get(0) is empty
                    mLastSelectedGroupCardID = null;
                    mLastSelectedGroupCardModifiedTime = null;
                } else {
                    // With no valid selection, the first card of the first group is chosen, and
                    // the last-shown values are reset so it is loaded.
                    if (!StringUtil.isValid(mSelectedGroupCardID)) {
                        //Pick up the first card from first group to show in the beginning.
                        mSelectedGroupCardID = mDuplicatedContacts.get(0).get(0).mID;
                        mLastSelectedGroupCardID = null;
                        mLastSelectedGroupCardModifiedTime = null;
                    }
                    // The break leaves only the inner loop. The scan goes on through later groups,
                    // and a later card with the same id would replace selectedCard.
                    for (ArrayList<CardModel> cardModelArrayList : mDuplicatedContacts) {
                        for (CardModel card : cardModelArrayList) {
                            if (card.mID.equals(mSelectedGroupCardID)) {
                                selectedCard = card;
                                break;
                            }
                        }
                    }
                }
            } else {
                mLastSelectedGroupCardID = null;
                mLastSelectedGroupCardModifiedTime = null;
            }
            // The first call creates the viewer fragment around a one-card list at position 0.
            // Later calls reuse it and reload only when the id or modified time differs from the
            // last shown, or either stored value is invalid, so tapping the same unchanged card
            // again does nothing.
            if (mCardViewerPagerFragment == null) {
                // Add the fragment to the activity.
                // Clear CardViewerActivity.mCustomSimpleCardList
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(selectedCard);
                CardViewerActivity.mPagerPosition = 0;
                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment)
                        .commit();
            } else {
                //CardViewerPager fragment already exist, need to refresh it.
                if (!StringUtil.isValid(mLastSelectedGroupCardID)
                        || !mLastSelectedGroupCardID.equals(selectedCard.mID)
                        || (!StringUtil.isValid(mLastSelectedGroupCardModifiedTime)
                        || !mLastSelectedGroupCardModifiedTime.equals(selectedCard.mModifiedTime))) {
                    //Contact is different, need to reload.
                    // Clear CardViewerActivity.mCustomSimpleCardList
                    CardViewerActivity.mCustomSimpleCardList.clear();
                    CardViewerActivity.mCustomSimpleCardList.add(selectedCard);
                    CardViewerActivity.mPagerPosition = 0;
                    mCardViewerPagerFragment.loadSimpleCardListTask(true);
                }
            }
            //Renew id and modified time
            mLastSelectedGroupCardID = selectedCard.mID;
            mLastSelectedGroupCardModifiedTime = selectedCard.mModifiedTime;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds the pager to the fragment adapter and tracks the visible tab in mMode and the done
     * icon. Tab strip and viewer setup wait for a one-shot layout listener.
     */
    private void loadViewerPagerAndSlidingTab() {
        mMainViewPager = (ViewPager) findViewById(R.id.viewPager_Main);
        mMainViewPager.setAdapter(mMainFragmentPagerAdapter);
        mMainViewPager.setCurrentItem(0);
        mMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost page on screen. The mode therefore turns to delete only
                // once tab 1 fills the screen, and turns back to merge as soon as tab 0 starts to
                // show.
                switch (position) {
                    case 0:
                        mMode = MODE_MERGE;
                        mDoneImageView.setBackgroundResource(R.drawable.selector_toolbar_button_done);
                        break;
                    case 1:
                        mMode = MODE_DELETE;
                        mDoneImageView.setBackgroundResource(R.drawable.actionbar_delete_contact);
                        break;

                }
            }

            public void onPageSelected(int p) {
            }
        });
        mMainViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Waits until the pager is as wide as the display, then removes itself so the
                // setup below runs once per call; layout passes before that point do nothing.
                if (mMainViewPager.getWidth() == getResources().getDisplayMetrics()
                        .widthPixels) {
                    // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older
                    // versions use the deprecated method name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                        mMainViewPager.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    } else {
                        mMainViewPager.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                    //Deal with the Toolbar
                    mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTab_Main);
                    // The tab strip uses the custom tab layout, follows mMainViewPager, and draws
                    // transparent dividers.
                    mSlidingTabLayout.setCustomTabView(R.layout.item_duplicate_tab, R.id.textView_Tab);
                    mSlidingTabLayout.setViewPager(mMainViewPager);
                    mSlidingTabLayout.setDividerColors(getResources().getColor(R.color.transparent));
                    mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.background_slidingtab_selectedindicator));
                    mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.background_toolbar));
                    //Deal with the card viewer.
                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout_CardViewerFragment);
                    // Whether the viewer pane exists depends on whether the current layout
                    // contains its frame. The viewer is loaded right after, which also covers a
                    // search result that arrived before the layout was measured.
                    mIsCardViewerLayoutExist = (frameLayout != null);
                    //Load card viewer.
                    loadCardViewerIfExist();
                }
            }
        });
    }
}
