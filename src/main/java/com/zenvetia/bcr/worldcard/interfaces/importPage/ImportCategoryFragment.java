/*
 * Lets the user choose a target category, then imports cards from a vCard file, a WCXF file or
 * selected device contacts into the card database. newInstance fixes the data type, file path and
 * delete flag, and onCreateView builds the category chooser whose selection is kept in
 * mSelectedPosition. The import button starts ImportContactTask or ImportFileTask on the thread
 * pool, and both read mCategoryList and mSelectedPosition from the background thread. Contact
 * import calls saveContact2DB once per contact, which builds a CardModel from the contact's Data
 * rows, inserts it, records sync data and, when an earlier card is mapped to the same contact,
 * folds the new card into it through doMergeCards. File import hands the path to WCXF_IO or
 * VCard_IO and shows progress through a Handler.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Hosted by ImportActivity: onResume clears the static ImportActivity.mImportAdapter and
 * onDestroyView refills it, so the activity's list is empty while this fragment is showing and is
 * rebuilt when it goes away.
 */
public class ImportCategoryFragment extends Fragment {
    /**
     * The low two digits of the type passed to newInstance pick one of these three sources. Adding
     * TYPE_OPEN_IN (100) only sets mIsFinish, so 101 means a WCXF import that also finishes the
     * activity when Back is pressed.
     */
    public static final int TYPE_VCF = 0;
    public static final int TYPE_WCXF = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_OPEN_IN = 100;
    /**
     * Saved in onAttach and used in onCreateView to load groups and build the adapter, before the
     * background tasks run.
     */
    private Activity mActivity;
    /**
     * Holds type % 100, so it is TYPE_VCF, TYPE_WCXF or TYPE_CONTACT whenever newInstance was
     * given one of the documented values.
     */
    private int mDataType;
    /**
     * Visible groups loaded in onCreateView. The tasks turn mSelectedPosition into a group id by
     * indexing this list, and any out-of-range position falls back to the task's default group.
     */
    private ArrayList<GroupModel> mCategoryList;
    private ImportCategoryAdapter mImportCategoryAdapter;
    // position of ListView item clicked
    private int mSelectedPosition;
    // the path of import file
    private String mImportFilePath;

    /**
     * When true, ImportFileTask deletes mImportFilePath in onPostExecute, whether or not the
     * import succeeded.
     */
    private boolean mIsDeleteFile = false;
    /**
     * Static, so it is shared by all instances. Only newInstance writes it, and only to true; the
     * Back button then finishes the activity as well as removing the fragment.
     */
    private static boolean mIsFinish = false;

    /**
     * The framework needs a no-argument constructor; callers use newInstance so that type, path
     * and delete flag get set.
     */
    public ImportCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Synchronized on the class because it writes the static mIsFinish. Example: type 102 gives
     * mDataType 102 % 100 = 2 (TYPE_CONTACT) and, since 102 / 100 = 1, sets mIsFinish; type 0
     * gives TYPE_VCF and leaves mIsFinish as it was.
     */
    public synchronized static ImportCategoryFragment newInstance(int type, String importFilePath, boolean deleteFile) {
        ImportCategoryFragment importcategory_fragment = new ImportCategoryFragment();
        // set argument
        importcategory_fragment.mDataType = type % 100;
        importcategory_fragment.mImportFilePath = importFilePath;
        // Remove the file after import
        importcategory_fragment.mIsDeleteFile = deleteFile;
        // Integer division already truncates, so any type from 100 upward sets the flag and any
        // value below 100 leaves it alone.
        if ((int)(type / 100) > 0) {
            mIsFinish = true;
        }
        return importcategory_fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_importcategory, container, false);
        // initial button of Back
        FrameLayout backButton = (FrameLayout)view.findViewById(R.id.frameLayout_BackButton);
        // Removing the fragment alone returns to the rest of the activity. For contact imports, or
        // when newInstance set mIsFinish, the whole activity is closed instead.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove fragment
                getActivity().getSupportFragmentManager().beginTransaction().remove(ImportCategoryFragment.this).commit();
                if (mDataType == TYPE_CONTACT || mIsFinish) {
                    getActivity().finish();
                }
            }
        });
        // initial button of Import
        FrameLayout importButton = (FrameLayout)view.findViewById(R.id.frameLayout_ImportButton);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Import is allowed when the license check passes or when JNISDK_LITE.GetCount
                // returns nonzero for the private root path. Otherwise only the lite warning
                // dialog is shown and no task starts. Both tasks repeat the same test later.
                if (ProtectionUtil.checkLicense(getActivity())
                        || JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2) != 0) {
                    if (mDataType == TYPE_CONTACT) {
                        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task on the shared
                        // pool rather than the serial default executor, so it does not wait behind
                        // other queued AsyncTasks.
                        new ImportContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        // The import path reaches doInBackground as params[0]. Both file branches
                        // check it with FileUtil.isReadableFile before reading.
                        new ImportFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mImportFilePath);
                    }
                }
                else {
                    VersionManager.showDialogLiteWarning(getActivity(), true);
                }
            }
        });
        // initial linearLayout_SelectImportCategory
        int iMode = 0;
        // Only WCXF imports offer keep original categories, so only they get the two-option
        // chooser.
        if (mDataType == TYPE_WCXF) {
            iMode = 1;
        }
        TextView textView_Section_SelectImportCategoryMode = (TextView)view.findViewById(R.id.textView_Section_SelectImportCategoryMode);
        // The mode heading is shown only in the WCXF chooser and hidden for vCard and contact
        // imports.
        textView_Section_SelectImportCategoryMode.setVisibility(iMode == 0 ? View.GONE:View.VISIBLE);
        // initial recyclerview
        mCategoryList = GroupManager.loadVisibleGroups(mActivity);
        // Example: visible group ids [5, 100, 7] in vCard mode select position 1. In WCXF mode the
        // value -1 fails the tasks' range check, so the task keeps its default group id.
        mSelectedPosition = iMode == 0 ? getUnFiledCategoryPosition(): -1;
        mImportCategoryAdapter = new ImportCategoryAdapter(mActivity, mCategoryList, mSelectedPosition);
        // set onClickListener for GroupListAdapter
        mImportCategoryAdapter.setOnItemClickListener(new ImportCategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int itemSize, int position, int itemType) {
                // This position is read on the background thread when the import starts, so
                // changes after the import button is pressed may not affect that import.
                mSelectedPosition = position;
                // update GroupListAdapter
                mImportCategoryAdapter.putItems(getActivity(), mCategoryList, mSelectedPosition);
                mImportCategoryAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onItemLongClick(View view, int itemSize, int position, int itemType) {
                // Returning false leaves long presses unconsumed, so they have no effect here.
                return false;
            }
        });
        // LayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        RecyclerView recyclerView_CategoryList = (RecyclerView) view.findViewById(R.id.recyclerView_CategoryList);
        recyclerView_CategoryList.setLayoutManager(linearLayoutManager);
        // scroll to top
        recyclerView_CategoryList.scrollToPosition(0);
        recyclerView_CategoryList.setAdapter(mImportCategoryAdapter);
        // Visible only in vCard and contact mode. In WCXF mode it appears only after the select
        // category choice is tapped.
        recyclerView_CategoryList.setVisibility(iMode == 0 ? View.VISIBLE:View.GONE);

        TextView textView_Section_SelectImportCategory = (TextView)view.findViewById(R.id.textView_Section_SelectImportCategory);
        textView_Section_SelectImportCategory.setVisibility(iMode == 0 ? View.VISIBLE:View.GONE);

        CheckBox checkBox_RemainOriginalCategory = (CheckBox)view.findViewById(R.id.checkBox_RemainOriginalCategory);
        // These starting states match mSelectedPosition = -1 in WCXF mode. In the other mode both
        // option rows are hidden, so the checkboxes are never seen.
        checkBox_RemainOriginalCategory.setChecked(true);
        CheckBox checkBox_SelectImportCategory = (CheckBox)view.findViewById(R.id.checkBox_SelectImportCategory);
        checkBox_SelectImportCategory.setChecked(false);
        LinearLayout linearLayout_RemainOriginalCategory = (LinearLayout)view.findViewById(R.id.linearLayout_RemainOriginalCategory);
        linearLayout_RemainOriginalCategory.setVisibility(iMode == 0 ? View.GONE:View.VISIBLE);
        // Keep original: unchecks the other choice, hides the list and sets the position to -1.
        // ImportFileTask then passes -1 as the group to importWCXF.
        linearLayout_RemainOriginalCategory.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View view) {
                checkBox_RemainOriginalCategory.setChecked(true);
                checkBox_SelectImportCategory.setChecked(false);
                // keeping the original categories, hide the category list
                textView_Section_SelectImportCategory.setVisibility(View.GONE);
                recyclerView_CategoryList.setVisibility(View.GONE);
                // -1 lies outside every valid index, so the task's range check falls through to
                // its default group id.
                mSelectedPosition = -1;
            }
        });
        LinearLayout linearLayout_SelectImportCategory = (LinearLayout)view.findViewById(R.id.linearLayout_SelectImportCategory);
        linearLayout_SelectImportCategory.setVisibility(iMode == 0 ? View.GONE:View.VISIBLE);
        // Select category: shows the list and reselects the unfiled group, so a valid group is
        // chosen again after keep original had set -1.
        linearLayout_SelectImportCategory.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View view) {
                checkBox_SelectImportCategory.setChecked(true);
                checkBox_RemainOriginalCategory.setChecked(false);
                // selecting a category, show the category list
                textView_Section_SelectImportCategory.setVisibility(View.VISIBLE);
                recyclerView_CategoryList.setVisibility(View.VISIBLE);
                // Resets to the unfiled row (or row 0 if there is none) rather than restoring an
                // earlier pick, so every switch to this option starts from the same selection.
                mSelectedPosition = getUnFiledCategoryPosition();
                // update view
                mImportCategoryAdapter.putItems(getActivity(), mCategoryList, mSelectedPosition);
                mImportCategoryAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Emptied while this fragment covers the activity; onDestroyView calls putItems to rebuild
        // it.
        ImportActivity.mImportAdapter.clearItems();
    }

    @Override
    public void onDestroyView() {
        // remove files
        FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_download.wcxf");
        FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_download.vcf");
        // refresh actionImport
        ImportActivity.mImportAdapter.putItems();
        ImportActivity.mImportAdapter.notifyDataSetChanged();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Linear scan of mCategoryList for group id 100, the unfiled group. Returns 0 when the list is
     * null or empty, or when no group has id 100, so the first row is selected then. Example: ids
     * [3, 8, 100] return 2.
     */
    private int getUnFiledCategoryPosition() {
        if (mCategoryList != null && mCategoryList.size() > 0) {
            for (int i = 0; i < mCategoryList.size(); i++) {
                // 100 is the unfiled group
                if (mCategoryList.get(i).mID == 100) {
                    return i;
                }
            }
        }
        return 0;
    }

    /*
    * Function: saveContact2DB
    * Parameter: Google conctact id, Google raw contact id, group id
    * Return: insert contact into db is successful or not
    * */
    @SuppressLint({"Range", "Recycle", "SimpleDateFormat"})
    private boolean saveContact2DB(String contactId, String rawcontactId, int groupId) {
        // Returns false, importing nothing, when contactId is null or empty or when the Data query
        // yields no cursor. Otherwise it builds one CardModel from the rows of rawcontactId,
        // inserts it, writes the sync record, merges it into any mapped card and returns true.
        // contactId selects the Data rows and rawcontactId selects the raw contact rows and
        // filters the Data rows.
        if (contactId != null && contactId.length() > 0) {
            ContentResolver cr = getActivity().getContentResolver();
            // Data rows are queried by CONTACT_ID, which returns the rows of every raw contact
            // joined under that contact. The loop below keeps only the rows whose RAW_CONTACT_ID
            // equals rawcontactId.
            Cursor contactInfoCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    null, Data.CONTACT_ID + "=?", new String[]{contactId}, null);
            // query raw id
            String rawID = "";
            // Reads SYNC1 of the raw contact into rawID. A null column becomes "", so the later
            // equals calls on rawID cannot throw, and an empty value counts as no sync id.
            Cursor rawContactCursor = cr.query(RawContacts.CONTENT_URI,
                    new String[]{RawContacts.SYNC1}, RawContacts._ID + "=?", new String[]{rawcontactId}, null);
            if (rawContactCursor.moveToNext()) {
                rawID = rawContactCursor.getString(0);
                if (rawID == null) {
                    rawID = "";
                }
            }
            rawContactCursor.close();
            // query account
            String account = "";
            // The raw contact's account name. If no row matches, it stays "", which never equals a
            // nonempty sync account setting.
            Cursor accountCursor = cr.query(RawContacts.CONTENT_URI,
                    new String[]{RawContacts.ACCOUNT_NAME}, RawContacts._ID + "=?", new String[]{rawcontactId}, null);
            if (accountCursor.moveToNext()) {
                account = accountCursor.getString(0);
            }
            accountCursor.close();
            // query account sync setting
            boolean isAccountSyncSame = true;
            // The sync path applies only when all three hold: the raw contact has a SYNC1 value,
            // setting 100 is nonempty, and that setting equals this raw contact's account name.
            // Example: an empty rawID sets isAccountSyncSame to false even when the accounts
            // match.
            String syncAccount = MySetting.queryData(100);
            if (rawID.equals("") || syncAccount.equals("") || !syncAccount.equals(account)) {
                isAccountSyncSame = false;
            }
            // query mappingCardID
            String mappingCardID = "";
            // An earlier card mapped to this contact is looked up by sync id through the card
            // table, or through the mapping table otherwise. "" means none was found.
            if (isAccountSyncSame) {
                mappingCardID = DBManager.mCard.getCardId(rawID, rawcontactId);
            }
            else {
                mappingCardID = DBManager.mMapping.queryCardId(rawcontactId, rawID, getContext());
            }

            if (contactInfoCursor != null) {
                // declare CardModel
                CardModel cardModel = new CardModel();
                // The new card always gets a fresh 10-character unique id. The branches differ
                // only in what happens to mappingCardID: case 1 has none, case 2 keeps it so the
                // new card is merged into the earlier one, and case 3 clears it and the sync flag,
                // so the contact is imported as a separate card.
                if (mappingCardID.equals("")) {
                    // case 1: not mapping
                    cardModel.mID = CardModelManager.createUniqueID(10);
                } else {
                    // before query card
                    String beforeGoogleID = DBManager.mMapping.queryTargetGoogleId(mappingCardID, rawcontactId, getContext());
                    if (beforeGoogleID.equals("") || beforeGoogleID.equals(rawID)) {
                        // case 2: contact edit, not change Google account
                        if (beforeGoogleID.equals("") && !rawID.equals("")) {
                            // Fills in a missing stored target id when the raw contact now has
                            // one, so the next import compares against it.
                            DBManager.mMapping.updateTargetGoogleId(mappingCardID, rawcontactId, rawID, getContext());
                        }
                        cardModel.mID = CardModelManager.createUniqueID(10);
                    } else {
                        // case 3: contact edit, change Google account
                        cardModel.mID = CardModelManager.createUniqueID(10);
                        mappingCardID = "";
                        isAccountSyncSame = false;
                    }
                }
                // set setModifiedTime, setRecognizedTime
                String timeString = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                cardModel.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), timeString);
                cardModel.mRecognizedTime = cardModel.mCreatedTime;
                cardModel.mModifiedTime = cardModel.mCreatedTime;
                // initial recognized language
                cardModel.mFrontRecognizedLang = String.valueOf(3);
                cardModel.mRearRecognizedLang = String.valueOf(3);
                // set group info
                GroupModel groupModel = new GroupModel();
                // A group id of -1 takes the group from MainActivity.mGroupID, with 1 replaced by
                // the unfiled group 100. Any other id is used as given.
                if (groupId == -1) {
                    if (MainActivity.mGroupID == 1) {
                        groupModel.mID = 100;
                    }
                    else {
                        groupModel.mID = MainActivity.mGroupID;
                    }
                }
                else {
                    groupModel.mID = groupId;
                }
                // after merge CardModel Group
                cardModel.mGroups.add(groupModel);
                if (!mappingCardID.equals("") && groupModel.mID != 100) {
                    // before merge CardModel Group
                    for (GroupModel group: DBManager.mCard.queryGroupsOfCard(mappingCardID)) {
                        if (group.mID != groupModel.mID && group.mID != 100) {
                            cardModel.mGroups.add(group);
                        }
                    }
                }
                // temp field
                String strDisplayName = "";
                String strDisplayAddress = "";
                String strDisplayCompanyName = "";
                String strDisplayJobTitle = "";
                String strNickName = "";
                String strFirstName = "";
                String strLastName = "";
                // Each row of contactInfoCursor holds one piece of contact info.
                while (contactInfoCursor.moveToNext()) {
                    String contactInfoMimeType = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Data.MIMETYPE));
                    // raw id
                    String rawContactId = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Data.RAW_CONTACT_ID));
                    // only rows of the requested raw contact
                    if (!rawcontactId.equalsIgnoreCase(rawContactId)) {
                        continue;
                    }
                    // Name
                    // Prefix, First, Middle, Surname, Suffix, Phonetic first, Phonetic surname
                    if (contactInfoMimeType.equalsIgnoreCase(StructuredName.CONTENT_ITEM_TYPE)) {
                        // Name parts go into list 0 as one type-1 field. mData slots: 0 prefix, 1
                        // given, 2 middle, 3 family, 4 suffix, 5 phonetic given, 7 phonetic
                        // family. Slot 6 is not set here.
                        String strLastName1 = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredName.FAMILY_NAME));
                        String strFirstName1 = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredName.GIVEN_NAME));
                        String strMiddleName1 = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredName.MIDDLE_NAME));
                        String strPhoneticLastName1 = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
                        String strPhoneticFirstName1 = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
                        String strPrefixName1 = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredName.PREFIX));
                        String strSuffixName1 = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredName.SUFFIX));
                        // insert into CardFieldModel
                        CardFieldModel cardFieldModel = new CardFieldModel();
                        cardFieldModel.mSource = 0;
                        cardFieldModel.mType = 1;
                        cardFieldModel.mData[3] = strLastName1;
                        cardFieldModel.mData[1] = strFirstName1;
                        cardFieldModel.mData[2] = strMiddleName1;
                        cardFieldModel.mData[7] = strPhoneticLastName1;
                        cardFieldModel.mData[5] = strPhoneticFirstName1;
                        cardFieldModel.mData[0] = strPrefixName1;
                        cardFieldModel.mData[4] = strSuffixName1;
                        cardModel.mNormalizedFields.get(0).add(cardFieldModel);
                        // bind name into Cardmodel
                        if (strDisplayName == null || strDisplayName.length() == 0) {
                            strDisplayName = CardModelManager.getCombinedFullName(getActivity(), strFirstName1, strMiddleName1, strLastName1);
                            // section titles from the phonetic names
                            char strFirstSection = 255;
                            char strLastSection = 255;
                            if (strPhoneticFirstName1 != null && strPhoneticFirstName1.length() > 0) {
                                strFirstSection = strPhoneticFirstName1.charAt(0);
                            }
                            if (strFirstName1 != null && strFirstName1.length() > 0) {
                                cardModel.mFirstNameSectionTitle = CardModelManager.getPhoneticSection(getActivity(), strFirstName1.toCharArray(), strFirstSection);
                            }
                            if (strPhoneticLastName1 != null && strPhoneticLastName1.length() > 0) {
                                strLastSection = strPhoneticLastName1.charAt(0);
                            }
                            if (strLastName1 != null && strLastName1.length() > 0) {
                                cardModel.mLastNameSectionTitle = CardModelManager.getPhoneticSection(getActivity(), strLastName1.toCharArray(), strLastSection);
                            }
                            strFirstName = strFirstName1;
                            strLastName = strLastName1;
                        }
                    }
                    // Nick Name
                    else if (contactInfoMimeType.equalsIgnoreCase(Nickname.CONTENT_ITEM_TYPE)) {
                        // Nickname rows overwrite each other, so only the last one in cursor order
                        // is used, after the loop.
                        strNickName = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Nickname.NAME));
                    }
                    // Organization
                    // company, phonetic company, department, job title
                    else if (contactInfoMimeType.equalsIgnoreCase(Organization.CONTENT_ITEM_TYPE)) {
                        // The organization goes into list 3 as a type-100 field with mData slots 1
                        // company, 2 phonetic company, 4 department and 6 job title. Every
                        // organization row adds a field.
                        String strCompanyName = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Organization.COMPANY));
                        String strPhoneticCompanyName = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Organization.PHONETIC_NAME));
                        String strDepartment = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Organization.DEPARTMENT));
                        String strJobTitle = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Organization.TITLE));
                        // insert into CardFieldModel
                        CardFieldModel cardFieldModel = new CardFieldModel();
                        cardFieldModel.mSource = 0;
                        cardFieldModel.mType = 100;
                        cardFieldModel.mData[1] = strCompanyName;
                        cardFieldModel.mData[2] = strPhoneticCompanyName;
                        cardFieldModel.mData[4] = strDepartment;
                        cardFieldModel.mData[6] = strJobTitle;
                        cardModel.mNormalizedFields.get(3).add(cardFieldModel);
                        // bind job title into Cardmodel
                        if (strDisplayJobTitle == null || strDisplayJobTitle.length() == 0) {
                            strDisplayJobTitle = strJobTitle;
                        }
                        // bind company name into Cardmodel
                        if (strDisplayCompanyName == null || strDisplayCompanyName.length() == 0) {
                            if (strCompanyName != null && strCompanyName.length() > 0) {
                                char strPhoneticCompanySection = 255;
                                if (strPhoneticCompanyName != null && strPhoneticCompanyName.length() > 0) {
                                    strPhoneticCompanySection = strPhoneticCompanyName.charAt(0);
                                }
                                strDisplayCompanyName = strCompanyName;
                                cardModel.mCompanySectionTitle = CardModelManager.getPhoneticSection(getActivity(), CardModelManager.getTrimCompany(strCompanyName).toCharArray(), strPhoneticCompanySection);
                            }
                        }
                    }
                    // Email address
                    else if (contactInfoMimeType.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)) {
                        // Emails go into list 2 as type 7. The subtype is 701 for work and 702 for
                        // home, and every other type, custom included, becomes 703.
                        String strAddress = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Email.ADDRESS));
                        int iAddressType = contactInfoCursor.getInt(contactInfoCursor.getColumnIndex(Email.TYPE));
                        CardFieldModel cardFieldModel = new CardFieldModel();
                        cardFieldModel.mSource = 0;
                        cardFieldModel.mType = 7;
                        cardFieldModel.mValue = strAddress;
                        switch (iAddressType) {
                            case Email.TYPE_HOME:
                                cardFieldModel.mSubtype = 702;
                                break;
                            case Email.TYPE_WORK:
                                cardFieldModel.mSubtype = 701;
                                break;
                            case Email.TYPE_OTHER:
                                cardFieldModel.mSubtype = 703;
                                break;
                            default:
                                cardFieldModel.mSubtype = 703;
                                break;
                        }
                        // insert CardFieldModel
                        cardModel.mNormalizedFields.get(2).add(cardFieldModel);
                    }
                    // Phone Number
                    else if (contactInfoMimeType.equalsIgnoreCase(Phone.CONTENT_ITEM_TYPE)) {
                        // Phones go into list 1 as type 6. Main and company main both map to 604,
                        // custom and other to 609. Types the switch does not list keep the subtype
                        // CardFieldModel starts with.
                        String strPhoneNumber = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Phone.NUMBER));
                        int iPhoneType = contactInfoCursor.getInt(contactInfoCursor.getColumnIndex(Phone.TYPE));
                        CardFieldModel cardFieldModel = new CardFieldModel();
                        cardFieldModel.mSource = 0;
                        cardFieldModel.mType = 6;
                        cardFieldModel.mValue = strPhoneNumber;
                        switch (iPhoneType) {
                            case Phone.TYPE_COMPANY_MAIN:
                            case Phone.TYPE_MAIN:
                                cardFieldModel.mSubtype = 604;
                                break;
                            case Phone.TYPE_CUSTOM:
                            case Phone.TYPE_OTHER:
                                cardFieldModel.mSubtype = 609;
                                break;
                            case Phone.TYPE_FAX_HOME:
                                cardFieldModel.mSubtype = 608;
                                break;
                            case Phone.TYPE_FAX_WORK:
                                cardFieldModel.mSubtype = 607;
                                break;
                            case Phone.TYPE_HOME:
                                cardFieldModel.mSubtype = 602;
                                break;
                            case Phone.TYPE_WORK:
                                cardFieldModel.mSubtype = 601;
                                break;
                            case Phone.TYPE_MOBILE:
                                cardFieldModel.mSubtype = 603;
                                break;
                            case Phone.TYPE_PAGER:
                                cardFieldModel.mSubtype = 606;
                                break;
                        }
                        cardModel.mNormalizedFields.get(1).add(cardFieldModel);
                    }
                    // Postal Address
                    // street, city, region, country, post code
                    else if (contactInfoMimeType.equalsIgnoreCase(StructuredPostal.CONTENT_ITEM_TYPE)) {
                        // Addresses go into list 4 as type 3 with mData slots 0 street, 1 city, 2
                        // region, 3 post code, 4 country. The value is the combined full address,
                        // and the first address row also gives the map-searchable display address.
                        CardFieldModel cardFieldModel = new CardFieldModel();
                        cardFieldModel.mSource = 0;
                        cardFieldModel.mType = 3;
                        String strStreet = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredPostal.STREET));
                        String strCity = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredPostal.CITY));
                        String strRegion = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredPostal.REGION));
                        String strCountry = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredPostal.COUNTRY));
                        String strPostCode = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(StructuredPostal.POSTCODE));
                        cardFieldModel.mData[0] = strStreet;
                        cardFieldModel.mData[1] = strCity;
                        cardFieldModel.mData[2] = strRegion;
                        cardFieldModel.mData[4] = strCountry;
                        cardFieldModel.mData[3] = strPostCode;

                        cardFieldModel.mValue = CardModelManager.getCombinedFullAddress(cardFieldModel.mData);
                        // bind address into Cardmodel
                        if (strDisplayAddress == null || strDisplayAddress.length() == 0) {
                            strDisplayAddress = CardModelManager.getMapSearchableAddress(cardFieldModel.mData);
                        }
                        int iAddressType = contactInfoCursor.getInt(contactInfoCursor.getColumnIndex(StructuredPostal.TYPE));
                        // Work maps to 301, home to 302 and other to 303. Any other type keeps the
                        // subtype CardFieldModel starts with.
                        switch (iAddressType) {
                            case StructuredPostal.TYPE_WORK:
                                cardFieldModel.mSubtype = 301;
                                break;
                            case StructuredPostal.TYPE_HOME:
                                cardFieldModel.mSubtype = 302;
                                break;
                            case StructuredPostal.TYPE_OTHER:
                                cardFieldModel.mSubtype = 303;
                            default:
                                break;
                        }
                        cardModel.mNormalizedFields.get(4).add(cardFieldModel);
                    }
                    // Website
                    else if (contactInfoMimeType.equalsIgnoreCase(Website.CONTENT_ITEM_TYPE)) {
                        // Rows with an empty or null URL are dropped. The rest go into list 5 as
                        // type 8, with blog, homepage, profile, work and home mapped to their own
                        // subtypes and every other type to 804.
                        String strWebSite = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Website.URL));
                        if (strWebSite != null && strWebSite.length() > 0) {
                            int iWebSiteType = contactInfoCursor.getInt(contactInfoCursor.getColumnIndex(Website.TYPE));
                            String strWebLabel = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Data.MIMETYPE));
                            CardFieldModel cardFieldModel = new CardFieldModel();
                            cardFieldModel.mSource = 0;
                            cardFieldModel.mType = 8;
                            cardFieldModel.mValue = strWebSite;
                            switch (iWebSiteType) {
                                case Website.TYPE_BLOG:
                                    cardFieldModel.mSubtype = 809;
                                    cardModel.mNormalizedFields.get(5).add(cardFieldModel);
                                    break;
                                case Website.TYPE_HOMEPAGE:
                                    cardFieldModel.mSubtype = 801;
                                    cardModel.mNormalizedFields.get(5).add(cardFieldModel);
                                    break;
                                case Website.TYPE_PROFILE:
                                    cardFieldModel.mSubtype = 810;
                                    cardModel.mNormalizedFields.get(5).add(cardFieldModel);
                                    break;
                                case Website.TYPE_WORK:
                                    cardFieldModel.mSubtype = 802;
                                    cardModel.mNormalizedFields.get(5).add(cardFieldModel);
                                    break;
                                case Website.TYPE_HOME:
                                    cardFieldModel.mSubtype = 803;
                                    cardModel.mNormalizedFields.get(5).add(cardFieldModel);
                                    break;
                                default:
                                    cardFieldModel.mSubtype = 804;
                                    cardModel.mNormalizedFields.get(5).add(cardFieldModel);
                                    break;
                            }
                        }
                    }
                    // Social Network
                    else if (contactInfoMimeType.equalsIgnoreCase(Im.CONTENT_ITEM_TYPE)) {
                        // IM handles are read from DATA1, and empty ones are dropped. The rest go
                        // into list 6 as type 9, each listed protocol maps to a subtype from 901
                        // to 908, and other protocols are added without setting a subtype.
                        String strIM = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Im.DATA1));
                        if (strIM != null && strIM.length() > 0) {
                            int iIMType = contactInfoCursor.getInt(contactInfoCursor.getColumnIndex(Im.PROTOCOL));
                            CardFieldModel cardFieldModel = new CardFieldModel();
                            cardFieldModel.mSource = 0;
                            cardFieldModel.mType = 9;
                            cardFieldModel.mValue = strIM;
                            switch (iIMType) {
                                case Im.PROTOCOL_AIM:
                                    cardFieldModel.mSubtype = 908;
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                                case Im.PROTOCOL_GOOGLE_TALK:
                                    cardFieldModel.mSubtype = 907;
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                                case Im.PROTOCOL_ICQ:
                                    cardFieldModel.mSubtype = 904;
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                                case Im.PROTOCOL_JABBER:
                                    cardFieldModel.mSubtype = 906;
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                                case Im.PROTOCOL_MSN:
                                    cardFieldModel.mSubtype = 902;
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                                case Im.PROTOCOL_QQ:
                                    cardFieldModel.mSubtype = 905;
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                                case Im.PROTOCOL_SKYPE:
                                    cardFieldModel.mSubtype = 901;
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                                case Im.PROTOCOL_YAHOO:
                                    cardFieldModel.mSubtype = 903;
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                                default:
                                    cardModel.mNormalizedFields.get(6).add(cardFieldModel);
                                    break;
                            }
                        }
                    }
                    // Event
                    else if (contactInfoMimeType.equalsIgnoreCase(Event.CONTENT_ITEM_TYPE)) {
                        // Events are type 10 with the start date as value. Birthday (1001) goes to
                        // list 7, anniversary (1002) and other (1003) go to list 8, and other
                        // event types are dropped.
                        String eventDate = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Event.START_DATE));
                        int iEventType = contactInfoCursor.getInt(contactInfoCursor.getColumnIndex(Event.TYPE));
                        CardFieldModel cardFieldModel = new CardFieldModel();
                        cardFieldModel.mSource = 0;
                        cardFieldModel.mType = 10;
                        cardFieldModel.mValue = eventDate;
                        switch (iEventType) {
                            case Event.TYPE_BIRTHDAY:
                                cardFieldModel.mSubtype = 1001;
                                // birthday goes to list 7
                                cardModel.mNormalizedFields.get(7).add(cardFieldModel);
                                break;
                            case Event.TYPE_ANNIVERSARY:
                                cardFieldModel.mSubtype = 1002;
                                // anniversary goes to list 8
                                cardModel.mNormalizedFields.get(8).add(cardFieldModel);
                                break;
                            case Event.TYPE_OTHER:
                                cardFieldModel.mSubtype = 1003;
                                // other event goes to list 8
                                cardModel.mNormalizedFields.get(8).add(cardFieldModel);
                                break;
                        }
                    }
                    // Note
                    else if (contactInfoMimeType.equalsIgnoreCase(Note.CONTENT_ITEM_TYPE)) {
                        String strNoteData = contactInfoCursor.getString(contactInfoCursor.getColumnIndex(Note.NOTE));
                        CardFieldModel cardFieldModel = new CardFieldModel();
                        cardFieldModel.mSource = 0;
                        cardFieldModel.mType = 11;
                        cardFieldModel.mValue = strNoteData;
                        // insert CardFieldModel
                        cardModel.mNormalizedFields.get(8).add(cardFieldModel);
                    }
                    // Photo
                    else if (contactInfoMimeType.equalsIgnoreCase(Photo.CONTENT_ITEM_TYPE)) {
                        // A nonempty photo blob is written to IMAGES_PATH as the card id followed
                        // by Photo.jpg, replacing any file already there. A write failure is only
                        // printed and the import goes on without the photo.
                        byte[] bytePhoto = contactInfoCursor.getBlob(contactInfoCursor.getColumnIndex(Photo.PHOTO));
                        if (bytePhoto != null && bytePhoto.length > 0) {
                            // file of photo
                            File file_photo = new File(FileManager.IMAGES_PATH, cardModel.mID + "Photo.jpg");
                            if (file_photo.exists()) {
                                file_photo.delete();
                            }
                            // save contact picture
                            try {
                                FileOutputStream fos = new FileOutputStream(file_photo.getPath());
                                fos.write(bytePhoto);
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // update nick name
                if (strNickName != null && strNickName.length() > 0) {
                    // The nickname goes into list 9, which insertCompletedCard copies into slot 8
                    // of every name field. If the contact has no name row, a name field is
                    // created to hold it.
                    CardFieldModel nickNameField = CardModelManager.createDefaultNormalizedField(9);
                    nickNameField.mValue = strNickName;
                    cardModel.mNormalizedFields.get(9).add(nickNameField);
                    if (cardModel.mNormalizedFields.get(0).size() == 0) {
                        CardFieldModel cardFieldModel = new CardFieldModel();
                        cardFieldModel.mSource = 0;
                        cardFieldModel.mType = 1;
                        cardModel.mNormalizedFields.get(0).add(cardFieldModel);
                    }
                }
                // Display fields come from the first matching rows found in the loop. GPS and
                // reserved 1 are set to "0" and reserved 2 to "".
                cardModel.mDisplayCompany = strDisplayCompanyName;
                cardModel.mDisplayName = strDisplayName;
                cardModel.mFirstName = strFirstName;
                cardModel.mLastName = strLastName;
                cardModel.mDisplayAddress = strDisplayAddress;
                cardModel.mDisplayGPS = String.valueOf(0);
                cardModel.mReserved1 = String.valueOf(0);
                cardModel.mReserved2 = "";

                // insert CardModel
                DBManager.mCard.insertCompletedCard(getActivity(), cardModel,true, true, false);
                // update sync related info
                DBManager.mSync.insertSyncContact(cardModel.mID, rawcontactId, rawID, account, isAccountSyncSame, getContext(), mappingCardID);
                // merge card
                if (!mappingCardID.equals("")) {
                    // The order matters: doMergeCards keeps the first existing card and folds the
                    // others into it, so the earlier mapped card survives and the card just
                    // inserted is deleted after its fields, groups and images are moved over.
                    ArrayList<String> cardIdList = new ArrayList<>();
                    cardIdList.add(mappingCardID);
                    cardIdList.add(cardModel.mID);
                    doMergeCards(cardIdList);
                    cardIdList.clear();
                }
                // close query
                contactInfoCursor.close();
                // The result does not depend on the insert or merge succeeding; it is true
                // whenever the Data cursor was non-null.
                return true;
            }
        }
        return false;
    }

    /*
     * Function: doMergeCards
     * Parameter: merge card list
     * */
    private void doMergeCards(ArrayList<String> cardidList) {
        // get card list data
        ArrayList<CardModel> cardModel_list = new ArrayList<>();
        // Only ids for which queryCardExist(id, 1) holds and queryCompletedCard returns a model
        // are kept, in the given order. With fewer than two such cards the method does nothing, so
        // a mapped card that has since been deleted leaves the new card as it is.
        for(String cardID: cardidList) {
            // check the card is exist or not
            if (DBManager.mCard.queryCardExist(cardID, 1)) {
                // query normal card
                CardModel cardModel = DBManager.mCard.queryCompletedCard(getContext(), cardID);
                if (cardModel != null) {
                    cardModel_list.add(cardModel);
                }
            }
        }
        // more than 1 card can doMergeCards
        if (cardModel_list.size() > 1) {
            // decide front image, back image, profile existing
            boolean frontImageExist = FileUtil.isFileExists(ImageManager.getCardImagePath(cardModel_list.get(0).mID, true));
            boolean backImageExist = FileUtil.isFileExists(ImageManager.getCardImagePath(cardModel_list.get(0).mID, false));
            boolean profileImageExist = FileUtil.isFileExists(ImageManager.getProfileImagePath(cardModel_list.get(0).mID));
            // store new group info
            String strAllGroups = "";
            for (GroupModel group : cardModel_list.get(0).mGroups) {
                strAllGroups += String.valueOf(group.mID) + "|";
            }
            // Each later card is folded into card 0 in turn: groups, field lists, then images.
            // After that it is deleted.
            for (int i = 1; i < cardModel_list.size(); i++) {
                CardModel cardModel = cardModel_list.get(i);
                if (cardModel != null) {
                    // merge group info
                    for (GroupModel group : cardModel.mGroups) {
                        String strGroupID = String.valueOf(group.mID) + "|";
                        if (!strAllGroups.contains(strGroupID)) {
                            cardModel_list.get(0).mGroups.add(group);
                            strAllGroups += (strGroupID + "|");
                        }
                    }
                    // merge contact info
                    cardModel_list.get(0).mNormalizedFields.get(0).addAll(cardModel.mNormalizedFields.get(0));
                    cardModel_list.get(0).mNormalizedFields.get(1).addAll(cardModel.mNormalizedFields.get(1));
                    cardModel_list.get(0).mNormalizedFields.get(2).addAll(cardModel.mNormalizedFields.get(2));
                    cardModel_list.get(0).mNormalizedFields.get(3).addAll(cardModel.mNormalizedFields.get(3));
                    cardModel_list.get(0).mNormalizedFields.get(4).addAll(cardModel.mNormalizedFields.get(4));
                    cardModel_list.get(0).mNormalizedFields.get(5).addAll(cardModel.mNormalizedFields.get(5));
                    cardModel_list.get(0).mNormalizedFields.get(6).addAll(cardModel.mNormalizedFields.get(6));
                    cardModel_list.get(0).mNormalizedFields.get(8).addAll(cardModel.mNormalizedFields.get(8));
                    cardModel_list.get(0).mNormalizedFields.get(9).addAll(cardModel.mNormalizedFields.get(9));
                    cardModel_list.get(0).mNormalizedFields.get(10).addAll(cardModel.mNormalizedFields.get(10));
                    cardModel_list.get(0).mNormalizedFields.get(11).addAll(cardModel.mNormalizedFields.get(11));
                    cardModel_list.get(0).mNormalizedFields.get(12).addAll(cardModel.mNormalizedFields.get(12));
                    cardModel_list.get(0).mNormalizedFields.get(7).addAll(cardModel.mNormalizedFields.get(7));
                    // lang info
                    if (cardModel_list.get(0).mNormalizedFields.get(14).size() == 0) {
                        cardModel_list.get(0).mNormalizedFields.get(14).addAll(cardModel.mNormalizedFields.get(14));
                    }
                    if (cardModel_list.get(0).mNormalizedFields.get(13).size() == 0) {
                        cardModel_list.get(0).mNormalizedFields.get(13).addAll(cardModel.mNormalizedFields.get(13));
                    }
                    // delete merged  card
                    DBManager.mCard.deleteCompletedCard(cardModel.mID);
                    // remove sync record of the merged card
                    DBManager.mSync.deleteSyncContact(cardModel.mID);
                    // deal with image
                    if (frontImageExist && backImageExist && profileImageExist) {
                        // delete non-sharing image
                        ImageManager.deleteCardAllImage(cardModel.mID);
                    } else {
                        if (!frontImageExist) {
                            frontImageExist = FileUtil.isFileExists(ImageManager.getCardImagePath(cardModel.mID, true));
                            if (frontImageExist) {
                                FileUtil.renameFile(ImageManager.getCardImagePath(cardModel.mID, true), ImageManager.getCardImagePath(cardModel_list.get(0).mID, true));
                                FileUtil.renameFile(ImageManager.getCardBitmapPath(cardModel.mID, true), ImageManager.getCardBitmapPath(cardModel_list.get(0).mID, true));
                            }
                        }
                        else {
                            FileUtil.deleteFile(ImageManager.getCardImagePath(cardModel.mID, true));
                            FileUtil.deleteFile(ImageManager.getCardBitmapPath(cardModel.mID, true));
                        }
                        if (!backImageExist) {
                            backImageExist = FileUtil.isFileExists(ImageManager.getCardImagePath(cardModel.mID, false));
                            if (backImageExist) {
                                FileUtil.renameFile(ImageManager.getCardImagePath(cardModel.mID, false), ImageManager.getCardImagePath(cardModel_list.get(0).mID, false));
                                FileUtil.renameFile(ImageManager.getCardBitmapPath(cardModel.mID, false), ImageManager.getCardBitmapPath(cardModel_list.get(0).mID, false));
                            }
                        }
                        else {
                            FileUtil.deleteFile(ImageManager.getCardImagePath(cardModel.mID, false));
                            FileUtil.deleteFile(ImageManager.getCardBitmapPath(cardModel.mID, false));
                        }
                        if (!profileImageExist) {
                            profileImageExist = FileUtil.isFileExists(ImageManager.getProfileImagePath(cardModel.mID));
                            if (profileImageExist) {
                                FileUtil.renameFile(ImageManager.getProfileImagePath(cardModel.mID), ImageManager.getProfileImagePath(cardModel_list.get(0).mID));
                            }
                        }
                        else {
                            ImageManager.deleteProfileImage(cardModel.mID);
                        }
                            // The merged card's thumbnail is deleted in this branch, whether or
                            // not any image was moved.
                            ImageManager.deleteThumbnail(cardModel.mID);
                    }
                }
            }

            // drop the unfiled group (100) when the card also has a regular group
            if (cardModel_list.get(0).mGroups.size() > 1) {
                // Groups 100, 2 and 3 are counted as special. Group 100 is removed only when at
                // least one group is not special. Example: [100, 5] becomes [5], while [100, 2]
                // stays as it is.
                boolean unFileFlag = false;
                int specialGroupCount = 0;
                for (GroupModel group : cardModel_list.get(0).mGroups) {
                    if (group.mID == 100) {
                        ++specialGroupCount;
                        unFileFlag = true;
                    }
                    else if ( group.mID == 2
                            || group.mID == 3) {
                        ++specialGroupCount;
                    }
                }

                if (unFileFlag == true && specialGroupCount != cardModel_list.get(0).mGroups.size()) {
                    for (GroupModel group : cardModel_list.get(0).mGroups)
                        if (group.mID == 100) {
                            // Breaking right after remove ends the for-each loop before its
                            // iterator is used again on the changed list, which would throw
                            // ConcurrentModificationException.
                            cardModel_list.get(0).mGroups.remove(group);
                            break;
                        }
                }
            }
            // process duplicate fields
            CardModelManager.filterEmptyOrDuplicateFields(cardModel_list.get(0).mNormalizedFields);
            String mergeNote = "";
            // fields beyond each limit are moved into the note
            // Name
            if (cardModel_list.get(0).mNormalizedFields.get(0).size() > 4) {
                for(int i = 4; i < cardModel_list.get(0).mNormalizedFields.get(0).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(0).get(i);
                    if (field_orig.mData[0] != null && field_orig.mData[0].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_PrefixName) + ":" + field_orig.mData[0] + "\n");
                    }
                    if (field_orig.mData[1] != null && field_orig.mData[1].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_FirstName) + ":" + field_orig.mData[1] + "\n");
                    }
                    if (field_orig.mData[3] != null && field_orig.mData[3].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_LastName) + ":" + field_orig.mData[3] + "\n");
                    }
                    if (field_orig.mData[5] != null && field_orig.mData[5].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_FirstPhoneticName) + ":" + field_orig.mData[5] + "\n");
                    }
                    if (field_orig.mData[7] != null && field_orig.mData[7].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_LastPhoneticName) + ":" + field_orig.mData[7] + "\n");
                    }
                    if (field_orig.mData[4] != null && field_orig.mData[4].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_SuffixName) + ":" + field_orig.mData[4] + "\n");
                    }
                }
                // Re-reads the size each pass and removes the last field until the size equals the
                // limit. Example: 6 name fields remove index 5, then index 4, and stop at 4.
                for (int i = cardModel_list.get(0).mNormalizedFields.get(0).size(); i > 4; i = cardModel_list.get(0).mNormalizedFields.get(0).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(0).remove(i - 1);
                }
            }
            // Phone Number
            if (cardModel_list.get(0).mNormalizedFields.get(1).size() > 16) {
                for(int i = 16; i < cardModel_list.get(0).mNormalizedFields.get(1).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(1).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        switch (field_orig.mSubtype) {
                            case 601:
                                mergeNote += (getString(R.string.Com_FieldSubType_Work) + ":" + field_orig.mValue + "\n");
                                break;
                            case 602:
                                mergeNote += (getString(R.string.Com_FieldSubType_Home) + ":" + field_orig.mValue + "\n");
                                break;
                            case 603:
                                mergeNote += (getString(R.string.Com_FieldSubType_Mobile) + ":" + field_orig.mValue + "\n");
                                break;
                            case 604:
                                mergeNote += (getString(R.string.Com_FieldSubType_Main) + ":" + field_orig.mValue + "\n");
                                break;
                            case 606:
                                mergeNote += (getString(R.string.Com_FieldSubType_Pager) + ":" + field_orig.mValue + "\n");
                                break;
                            case 608:
                                mergeNote += (getString(R.string.Com_FieldSubType_HomeFax) + ":" + field_orig.mValue + "\n");
                                break;
                            case 607:
                                mergeNote += (getString(R.string.Com_FieldSubType_WorkFax) + ":" + field_orig.mValue + "\n");
                                break;
                            case 605:
                                mergeNote += (getString(R.string.Com_FieldSubType_IPhone) + ":" + field_orig.mValue + "\n");
                                break;
                            case 611:
                                mergeNote += (getString(R.string.Com_FieldSubType_GoogleVoice) + ":" + field_orig.mValue + "\n");
                                break;
                            default:
                                mergeNote += (getString(R.string.Com_FieldSubType_Other) + ":" + field_orig.mValue + "\n");
                                break;
                        }
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(1).size(); i > 16; i = cardModel_list.get(0).mNormalizedFields.get(1).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(1).remove(i - 1);
                }
            }
            // Email address
            if (cardModel_list.get(0).mNormalizedFields.get(2).size() > 6) {
                for(int i = 6; i < cardModel_list.get(0).mNormalizedFields.get(2).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(2).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        switch (field_orig.mSubtype) {
                            case 701:
                                mergeNote += (getString(R.string.Com_FieldSubType_Work) + ":" + field_orig.mValue + "\n");
                                break;
                            case 702:
                                mergeNote += (getString(R.string.Com_FieldSubType_Home) + ":" + field_orig.mValue + "\n");
                                break;
                            default:
                                mergeNote += (getString(R.string.Com_FieldSubType_Other) + ":" + field_orig.mValue + "\n");
                                break;
                        }
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(2).size(); i > 6; i = cardModel_list.get(0).mNormalizedFields.get(2).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(2).remove(i - 1);
                }
            }
            // Organization
            if (cardModel_list.get(0).mNormalizedFields.get(3).size() > 6) {
                for(int i = 6; i < cardModel_list.get(0).mNormalizedFields.get(3).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(3).get(i);
                    if (field_orig.mData[1] != null && field_orig.mData[1].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_CompanyName) + ":" + field_orig.mData[1] + "\n");
                    }
                    if (field_orig.mData[2] != null && field_orig.mData[2].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_CompanyPhoneticName) + ":" + field_orig.mData[2] + "\n");
                    }
                    if (field_orig.mData[4] != null && field_orig.mData[4].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_Department) + ":" + field_orig.mData[4] + "\n");
                    }
                    if (field_orig.mData[6] != null && field_orig.mData[6].length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldData_JobTitle) + ":" + field_orig.mData[6] + "\n");
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(3).size(); i > 6; i = cardModel_list.get(0).mNormalizedFields.get(3).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(3).remove(i - 1);
                }
            }
            // Address
            if (cardModel_list.get(0).mNormalizedFields.get(4).size() > 6) {
                for(int i = 6; i < cardModel_list.get(0).mNormalizedFields.get(4).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(4).get(i);
                    String strAddressTemp = CardModelManager.getCombinedFullAddress(field_orig.mData);
                    switch (field_orig.mSubtype) {
                        case 301:
                            mergeNote += (getString(R.string.Com_FieldSubType_Work) + ":" + strAddressTemp + "\n");
                            break;
                        case 302:
                            mergeNote += (getString(R.string.Com_FieldSubType_Home) + ":" + strAddressTemp + "\n");
                            break;
                        default:
                            mergeNote += (getString(R.string.Com_FieldSubType_Other) + ":" + strAddressTemp + "\n");
                            break;
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(4).size(); i > 6; i = cardModel_list.get(0).mNormalizedFields.get(4).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(4).remove(i - 1);
                }
            }
            // Website
            if (cardModel_list.get(0).mNormalizedFields.get(5).size() > 6) {
                for(int i = 6; i < cardModel_list.get(0).mNormalizedFields.get(5).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(5).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        switch (field_orig.mSubtype) {
                            case 801:
                                mergeNote += (getString(R.string.Com_FieldSubType_Homepage) + ":" + field_orig.mValue + "\n");
                                break;
                            case 809:
                                mergeNote += (getString(R.string.Com_FieldSubType_Blog) + ":" + field_orig.mValue + "\n");
                                break;
                            case 810:
                                mergeNote += (getString(R.string.Com_FieldSubType_Profile) + ":" + field_orig.mValue + "\n");
                                break;
                            case 802:
                                mergeNote += (getString(R.string.Com_FieldSubType_Work) + ":" + field_orig.mValue + "\n");
                                break;
                            case 803:
                                mergeNote += (getString(R.string.Com_FieldSubType_Home) + ":" + field_orig.mValue + "\n");
                                break;
                            default:
                                mergeNote += (getString(R.string.Com_FieldSubType_Other) + ":" + field_orig.mValue + "\n");
                                break;
                        }
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(5).size(); i > 6; i = cardModel_list.get(0).mNormalizedFields.get(5).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(5).remove(i - 1);
                }
            }
            // Social Network
            if (cardModel_list.get(0).mNormalizedFields.get(6).size() > 10) {
                for(int i = 10; i < cardModel_list.get(0).mNormalizedFields.get(6).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(6).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        switch (field_orig.mSubtype) {
                            case 908:
                                mergeNote += (getString(R.string.Com_FieldSubType_AIM) + ":" + field_orig.mValue + "\n");
                                break;
                            case 907:
                                mergeNote += (getString(R.string.Com_FieldSubType_GoogleTalk) + ":" + field_orig.mValue + "\n");
                                break;
                            case 904:
                                mergeNote += (getString(R.string.Com_FieldSubType_ICQ) + ":" + field_orig.mValue + "\n");
                                break;
                            case 906:
                                mergeNote += (getString(R.string.Com_FieldSubType_Jabber) + ":" + field_orig.mValue + "\n");
                                break;
                            case 902:
                                mergeNote += (getString(R.string.Com_FieldSubType_MSN) + ":" + field_orig.mValue + "\n");
                                break;
                            case 905:
                                mergeNote += (getString(R.string.Com_FieldSubType_QQ) + ":" + field_orig.mValue + "\n");
                                break;
                            case 901:
                                mergeNote += (getString(R.string.Com_FieldSubType_Skype) + ":" + field_orig.mValue + "\n");
                                break;
                            case 903:
                                mergeNote += (getString(R.string.Com_FieldSubType_Yahoo) + ":" + field_orig.mValue + "\n");
                                break;
                            default:
                                mergeNote += (getString(R.string.Com_FieldSubType_Other) + ":" + field_orig.mValue + "\n");
                                break;
                        }
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(6).size(); i > 10; i = cardModel_list.get(0).mNormalizedFields.get(6).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(6).remove(i - 1);
                }
            }
            // Birthday
            if (cardModel_list.get(0).mNormalizedFields.get(7).size() > 1) {
                for(int i = 1; i < cardModel_list.get(0).mNormalizedFields.get(7).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(7).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldSubType_Birthday) + ":" + DateTimeUtil.convertViewerDateToString(field_orig.mValue) + "\n");
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(7).size(); i > 1; i = cardModel_list.get(0).mNormalizedFields.get(7).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(7).remove(i - 1);
                }
            }
            // Anniversary and other events
            if (cardModel_list.get(0).mNormalizedFields.get(8).size() > 4) {
                for(int i = 4; i < cardModel_list.get(0).mNormalizedFields.get(8).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(8).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        if (field_orig.mSubtype == 1002) {
                            mergeNote += (getString(R.string.Com_FieldSubType_Anniversary) + ":" + DateTimeUtil.convertViewerDateToString(field_orig.mValue) + "\n");
                        }
                        else {
                            mergeNote += (getString(R.string.Com_FieldSubType_Other) + ":" + DateTimeUtil.convertViewerDateToString(field_orig.mValue) + "\n");
                        }
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(8).size(); i > 4; i = cardModel_list.get(0).mNormalizedFields.get(8).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(8).remove(i - 1);
                }
            }
            // NickName
            if (cardModel_list.get(0).mNormalizedFields.get(9).size() > 1) {
                for(int i = 1; i < cardModel_list.get(0).mNormalizedFields.get(9).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(9).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldType_Nickname) + ":" + field_orig.mValue + "\n");
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(9).size(); i > 1; i = cardModel_list.get(0).mNormalizedFields.get(9).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(9).remove(i - 1);
                }
            }
            // Company registration number
            if (cardModel_list.get(0).mNormalizedFields.get(10).size() > 1) {
                for(int i = 1; i < cardModel_list.get(0).mNormalizedFields.get(10).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(10).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldType_CompanyRegistrationNumber) + ":" + field_orig.mValue + "\n");
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(10).size(); i > 1; i = cardModel_list.get(0).mNormalizedFields.get(10).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(10).remove(i - 1);
                }
            }
            // Custom fields, labelled by their own name
            if (cardModel_list.get(0).mNormalizedFields.get(12).size() > 16) {
                for(int i = 16; i < cardModel_list.get(0).mNormalizedFields.get(12).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(12).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        mergeNote += (field_orig.mData[0] + ":" + field_orig.mValue + "\n");
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(12).size(); i > 16; i = cardModel_list.get(0).mNormalizedFields.get(12).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(12).remove(i - 1);
                }
            }
            // Note
            if (cardModel_list.get(0).mNormalizedFields.get(11).size() > 1) {
                for(int i = 1; i < cardModel_list.get(0).mNormalizedFields.get(11).size(); i++) {
                    CardFieldModel field_orig = cardModel_list.get(0).mNormalizedFields.get(11).get(i);
                    if (field_orig.mValue != null && field_orig.mValue.length() > 0) {
                        mergeNote += (getString(R.string.Com_FieldType_Note) + ":" + field_orig.mValue + "\n");
                    }
                }
                for (int i = cardModel_list.get(0).mNormalizedFields.get(11).size(); i > 1; i = cardModel_list.get(0).mNormalizedFields.get(11).size()) {
                    cardModel_list.get(0).mNormalizedFields.get(11).remove(i - 1);
                }
            }
            // merge fields into first Note
            if (mergeNote != null && mergeNote.length() > 0) {
                // date convert to string
                String mergeTime = DateTimeUtil.getNoteDate();
                // The title holds the date from getNoteDate. Because mergeNote already ends with a
                // newline, prepending it plus another newline leaves a blank line before the
                // existing note text.
                String mergeTitle = String.format(getString(R.string.Tip_find_duplicate_merge_title), mergeTime);
                // put the title before the merged fields
                mergeNote = mergeTitle + "\n" + mergeNote;
                if (cardModel_list.get(0).mNormalizedFields.get(11).size() > 0) {
                    cardModel_list.get(0).mNormalizedFields.get(11).get(0).mValue = (mergeNote + "\n" + cardModel_list.get(0).mNormalizedFields.get(11).get(0).mValue);
                }
                else {
                    // With no note left, a new one is made: id one above the current maximum field
                    // id, type 11, order 0, marked main, holding only the merge text.
                    CardFieldModel cardFieldModel_temp = new CardFieldModel();
                    cardFieldModel_temp.mCardID = cardModel_list.get(0).mID;
                    cardFieldModel_temp.mID = DBManager.mCard.getMaxFieldID() + 1;
                    cardFieldModel_temp.mSource = 0;
                    cardFieldModel_temp.mType = 11;
                    cardFieldModel_temp.mOrder = 0;
                    cardFieldModel_temp.mIsMain = true;
                    cardFieldModel_temp.mValue = mergeNote;
                    cardModel_list.get(0).mNormalizedFields.get(11).add(cardFieldModel_temp);
                }
            }
            // update CardModel
            if (cardModel_list.get(0).mNormalizedFields.get(0).size() > 0) {
                cardModel_list.get(0).mFirstName = cardModel_list.get(0).mNormalizedFields.get(0).get(0).mData[1];
                cardModel_list.get(0).mLastName = cardModel_list.get(0).mNormalizedFields.get(0).get(0).mData[3];
                cardModel_list.get(0).mDisplayName = CardModelManager.getCombinedFullName(getContext(), cardModel_list.get(0).mFirstName, cardModel_list.get(0).mNormalizedFields.get(0).get(0).mData[2], cardModel_list.get(0).mLastName);
                if (cardModel_list.get(0).mFirstName != null && cardModel_list.get(0).mFirstName.length() > 0) {
                    CardFieldModel firstNameField = cardModel_list.get(0).mNormalizedFields.get(0).get(0);
                    char strFirstSection = '\uffff';
                    if (firstNameField.mData[5] != null && firstNameField.mData[5].length() > 0) {
                        strFirstSection = firstNameField.mData[5].charAt(0);
                    }
                    cardModel_list.get(0).mFirstNameSectionTitle = CardModelManager.getPhoneticSection(getContext(), cardModel_list.get(0).mFirstName.toCharArray(), strFirstSection);
                }
                if (cardModel_list.get(0).mLastName != null && cardModel_list.get(0).mLastName.length() > 0) {
                    CardFieldModel lastNameField = cardModel_list.get(0).mNormalizedFields.get(0).get(0);
                    char strLastSection = '\uffff';
                    if (lastNameField.mData[7] != null && lastNameField.mData[7].length() > 0) {
                        strLastSection = lastNameField.mData[7].charAt(0);
                    }
                    cardModel_list.get(0).mLastNameSectionTitle = CardModelManager.getPhoneticSection(getContext(), cardModel_list.get(0).mLastName.toCharArray(), strLastSection);
                }
            }
            // The display company and its section title come from the first organization field,
            // using its phonetic company slot as hint.
            if (cardModel_list.get(0).mNormalizedFields.get(3).size() > 0) {
                cardModel_list.get(0).mDisplayCompany = cardModel_list.get(0).mNormalizedFields.get(3).get(0).mData[1];
                if (cardModel_list.get(0).mDisplayCompany != null && cardModel_list.get(0).mDisplayCompany.length() > 0) {
                    CardFieldModel companyField = cardModel_list.get(0).mNormalizedFields.get(3).get(0);
                    char strCompanySection = '\uffff';
                    if (companyField.mData[2] != null && companyField.mData[2].length() > 0) {
                        strCompanySection = companyField.mData[2].charAt(0);
                    }
                    cardModel_list.get(0).mCompanySectionTitle = CardModelManager.getPhoneticSection(getContext(), CardModelManager.getTrimCompany(cardModel_list.get(0).mDisplayCompany).toCharArray(), strCompanySection);
                }
            }

            // The display address comes from the first address field. Reserved 2 takes that
            // field's mData slot 5, and GPS and reserved 1 are reset to "0". With no address,
            // these fields keep their loaded values.
            if (cardModel_list.get(0).mNormalizedFields.get(4).size() > 0) {
                CardFieldModel contactField = cardModel_list.get(0).mNormalizedFields.get(4).get(0);
                cardModel_list.get(0).mDisplayAddress = CardModelManager.getMapSearchableAddress(contactField.mData);
                cardModel_list.get(0).mDisplayGPS = String.valueOf(0);
                cardModel_list.get(0).mReserved1 = String.valueOf(0);
                cardModel_list.get(0).mReserved2 = contactField.mData[5];
            }
            // update normal CardModel in DB
            DBManager.mCard.updateCompletedCard(getContext(), cardModel_list.get(0));
            // update sync related table
            DBManager.mSync.updateSyncContact(cardModel_list.get(0).mID,  false);
        }
    }

    /**
     * Imports the contacts listed in the hosting activity's intent, calling saveContact2DB once
     * per entry while a horizontal progress dialog shows. The screen is kept on for the whole
     * import.
     */
    public class ImportContactTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog mProgressDialog = null;
        private int mNumberOfImportLimitBeforeImport = 0;
        private int mNumberOfImportCard = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // set screen always on
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // progress dialog
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgressNumberFormat("");
            // Not cancelable and not dismissed by outside touches, so the user cannot leave the
            // screen while contacts are still being written.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();
            // Saved before any import, to be shown in the finish message if the gate test fails
            // afterwards.
            mNumberOfImportLimitBeforeImport = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // get group id
            int group_id = 100;
            if (mCategoryList != null) {
                if (mSelectedPosition >= 0 && mSelectedPosition < mCategoryList.size()) {
                    group_id = mCategoryList.get(mSelectedPosition).mID;
                }
            }
            // Index i of the CONTACT_ID and RAW_CONTACT_ID extras describes the same contact, so
            // both arrays are read by the same index.
            String[] googleContactIdStringArray = getActivity().getIntent().getStringArrayExtra("CONTACT_ID");
            String[] googleRawContactIdStringArray = getActivity().getIntent().getStringArrayExtra("RAW_CONTACT_ID");
            mNumberOfImportCard = googleContactIdStringArray.length;
            for(int i = 0; i < mNumberOfImportCard; i++) {
                // check license
                if (ProtectionUtil.checkLicense(getActivity())
                        || JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2) != 0) {
                    saveContact2DB(googleRawContactIdStringArray[i], googleContactIdStringArray[i], group_id);
                    // Integer percentage. Example: 3 contacts give 33, 66 and 100 after each save.
                    int progressValue = (i + 1) * 100 / mNumberOfImportCard;
                    mProgressDialog.setProgress(progressValue);
                }
                else {
                    break;
                }
            }
            // function completed
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // doInBackground always returns true, so only the gate decides the outcome. On success
            // it shows the requested count, broadcasts a refresh, sets RESULT_OK and finishes.
            // Otherwise it shows the count saved before import plus the lite warning and leaves
            // the activity open.
            if (ProtectionUtil.checkLicense(getActivity())
                    || JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2) != 0) {
                Toast.makeText(getActivity(), String.format(getString(R.string.Tip_ImportFinished), mNumberOfImportCard), Toast.LENGTH_SHORT).show();
                Intent Intent_importClearInbox = new Intent();
                // The "com.zenvetia.update" broadcast with import_data tells the listeners to
                // reload their card lists.
                Intent_importClearInbox.setAction("com.zenvetia.update");
                Intent_importClearInbox.putExtra("import_data", true);
                getActivity().sendBroadcast(Intent_importClearInbox);
                // import successful
                getActivity().setResult(Activity.RESULT_OK);
                // close Activity
                getActivity().finish();
            }
            else {
                Toast.makeText(getActivity(), String.format(getString(R.string.Tip_ImportFinished), mNumberOfImportLimitBeforeImport), Toast.LENGTH_LONG).show();
                VersionManager.showDialogLiteWarning(getActivity(), true);
            }
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Imports one WCXF or vCard file whose path arrives as params[0]. Progress comes from the
     * importer through mHandler, and results are reported in onPostExecute.
     */
    public class ImportFileTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog mProgressDialog = null;
        private int mNumberOfImportLimitBeforeImport = 0;
        private int mNumberOfImportCard = 0;

        /**
         * Package-private constructor, used by the import button listener in this file.
         */
        ImportFileTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progress dialog
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgressNumberFormat("");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();
            Log.i("ImportDebug", "FileManager.PRIVATE_ROOT_PATH=" + FileManager.PRIVATE_ROOT_PATH);
            // Saved before the import, for the finish message when the gate fails afterwards.
            mNumberOfImportLimitBeforeImport = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            // WCXF: the card count comes from getWCXFRecordNumber, the default group is -1 (keep
            // the file's categories), and any return value of importWCXF of 0 or more counts as
            // success. An unreadable path leaves the result false.
            if (mDataType == TYPE_WCXF) {
                Log.i("ImportDebug", "params[0]=" + params[0]);
                if (FileUtil.isReadableFile(params[0])) {
                    mNumberOfImportCard = WCXF_IO.getWCXFRecordNumber(params[0]);
                    Log.i("ImportDebug", "mNumberOfImportCard=" + mNumberOfImportCard);
                    // get selected group id
                    int selectedGroupId = -1;
                    if (mCategoryList != null) {
                        if (mSelectedPosition >= 0 && mSelectedPosition < mCategoryList.size()) {
                            selectedGroupId = mCategoryList.get(mSelectedPosition).mID;
                        }
                    }
                    if (WCXF_IO.importWCXF(getActivity(), mHandler, params[0], selectedGroupId, true, true) >= 0) {
                        result = true;
                    }
                }
            } else {
                // vCard: the count shown is fixed at 1, the default group is 100, and the result
                // is importVCard's own boolean.
                if (FileUtil.isReadableFile(params[0])) {
                    mNumberOfImportCard = 1;
                    // get selected category id
                    int selectedGroupId = 100;
                    if (mCategoryList != null) {
                        if (mSelectedPosition >= 0 && mSelectedPosition < mCategoryList.size()) {
                            selectedGroupId = mCategoryList.get(mSelectedPosition).mID;
                        }
                    }
                    if (VCard_IO.importVCard(getActivity(), mHandler, params[0], selectedGroupId, false)) {
                        result = true;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissal sits in try because the dialog's window may already be gone. Any exception
            // is dropped and the field is cleared in finally.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }
            // remove the imported file if requested
            if (mIsDeleteFile) {
                FileUtil.deleteFile(mImportFilePath);
            }
            // notify the list to refresh
            Intent intent = new Intent();
            intent.setAction("com.zenvetia.update");
            intent.putExtra("import_data", true);
            getActivity().sendBroadcast(intent);
            // Success with the gate passing shows the count, sets RESULT_OK and finishes. Success
            // with the gate failing shows the pre-import count and stays. Failure shows only the
            // failed message.
            if (result) {
                if (ProtectionUtil.checkLicense(getActivity())
                || JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2) != 0) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.Tip_ImportFinished), mNumberOfImportCard), Toast.LENGTH_SHORT).show();
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
                else {
                    Toast.makeText(getActivity(), String.format(getString(R.string.Tip_ImportFinished), mNumberOfImportLimitBeforeImport), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.Tip_ImportFailed, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

        /**
         * Created with the no-argument Handler constructor as the task is built in the import
         * button listener, so it is bound to the main looper and its messages run on the UI
         * thread.
         */
        private Handler mHandler = new Handler() {
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                // WCXF Handler
                boolean isWCXF = (mDataType == TYPE_WCXF);
                if (isWCXF) {
                    // 1000: progress step, 1001: lite limit reached
                    if (msg.what == 1000) {
                        mProgressDialog.setProgress(msg.arg1);
                    }
                    else if (msg.what == 1001) {
                        // show dialog message
                        VersionManager.showDialogLiteWarning(getActivity(), true);
                    }
                }
                else {
                    // VCF Handler
                    if (msg.what == VCard_IO.MESSAGE_VCARD_STEP_COUNT) {
                        // Setting progress
                        mProgressDialog.setProgress(msg.arg1);
                    }
                }

                super.handleMessage(msg);
            }
        };
    }
}
