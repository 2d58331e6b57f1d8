/*
 * Builds a two-level list of contact sources for import: each top row is an account, and its
 * children are that account's contact groups, each with a group ID. onCreateView fills four
 * parallel lists through getAccountExpandList: account names, account types, group titles and
 * group IDs. That method reads raw contacts and groups from the contacts provider and accounts
 * from AccountManager. The first three lists go to InfoDetailsAdapter, and one index addresses the
 * same row in all four, so the ID list picks the group for a tapped child. Tapping a child opens
 * ContactListActivity for that account and group through the host activity's
 * startActivityForResult.
 */
package com.zenvetia.bcr.worldcard.interfaces.exchange;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ContactListActivity;
import com.zenvetia.bcr.worldcard.activities.ImportContactMain;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImportAccountFragment extends Fragment {

    /**
     * Request code the host activity gets back when ContactListActivity, started from a child
     * click, returns.
     */
    public static final int ACTIVITY_REQUSET_CODE = 100;
    /**
     * Sentinel group ID stored for the all-contacts entry in place of a provider group row ID.
     */
    private static final Long LOCAL_CATEGORY_INDEX = (long) -1;
    /**
     * These column positions 0 to 4 follow the order of GROUP_PROJECTION, so changing that array
     * means updating them too.
     */
    private static final int GROUP_ID_INDEX = 4;
    private static final int GROUP_TITLE_INDEX = 3;
    private static final int GROUP_DELETED_INDEX = 2;
    private static final int GROUP_ACCOUNT_NAME_INDEX = 1;
    private static final int GROUP_ACCOUNT_TYPE_INDEX = 0;
    /**
     * Position of the one expanded account; it starts at 0 so the first account opens when the
     * list appears.
     */
    private int mExpandID = 0;
    /**
     * Every groups query here uses this projection, so the cursor column indexes, including the
     * bare 0, 1 and 2 in getCategory, line up with it.
     */
    private String GROUP_PROJECTION[] = {ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.ACCOUNT_NAME,
            ContactsContract.Groups.DELETED, ContactsContract.Groups.TITLE, ContactsContract.Groups._ID};
    private ArrayList<String> mAccountNameList;
    private ArrayList<String> mAccountTypeList;
    private ArrayList<ArrayList<String>> mGroupList;
    /**
     * Group IDs kept in step with mGroupList; they are not given to the adapter and are only read
     * on child clicks.
     */
    private ArrayList<ArrayList<Long>> mGroupIDList;
    private InfoDetailsAdapter mAdapter;
    /**
     * Saved on attach and used as the Context for provider and account queries, and by the adapter
     * to inflate rows.
     */
    private Activity mActivity;
    private ExpandableListView mExpandList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.phone_account_expand_list, null);


        if (view != null) {
            view.setBackgroundColor(Color.WHITE);


            // New lists on each view creation, so rebuilding the view does not append the same
            // accounts twice.
            mAccountNameList = new ArrayList<String>();
            mAccountTypeList = new ArrayList<String>();
            mGroupList = new ArrayList<ArrayList<String>>();
            mGroupIDList = new ArrayList<ArrayList<Long>>();

            getAccountExpandList(mActivity, mAccountNameList,
                    mAccountTypeList, mGroupList, mGroupIDList);

            // Screen density, passed to the adapter to turn its row heights into pixels.
            float dp = getResources().getDisplayMetrics().density;

            mExpandList = (ExpandableListView) view.findViewById(R.id.accountexpand);
            // The adapter holds these same list objects, so the order getAccountExpandList gives
            // them is the order of rows on screen.
            mAdapter = new InfoDetailsAdapter(mActivity, mAccountNameList, mAccountTypeList, mGroupList, dp);

            if ((mExpandList != null) && (mAdapter != null)) {
                mExpandList.setBackgroundColor(Color.WHITE);
                mExpandList.setAdapter(mAdapter);
                // Opens the first account's groups at once.
                mExpandList.expandGroup(mExpandID);
                mExpandList.setOnGroupExpandListener(new OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        // Collapses the open group so at most one account stays expanded:
                        // expanding group 2 while 0 is open collapses 0 and records 2.
                        if (mExpandID != groupPosition) {
                            mExpandList.collapseGroup(mExpandID);
                            mExpandID = groupPosition;
                        }
                    }
                });
                mExpandList.setOnGroupClickListener(new OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Returning false lets the list do its default expand or collapse on tap.
                        return false;
                    }
                });
                mExpandList.setOnChildClickListener(new OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v,
                                                int groupPosition, int childPosition, long id) {
                        Intent intent = new Intent(getActivity(), ContactListActivity.class);
                        intent.putExtra(ImportContactMain.ACCOUNT_NAME, mAccountNameList.get(groupPosition));
                        // The group ID goes as a string; for the all-contacts entry it is "-1".
                        intent.putExtra(ImportContactMain.ACCOUNT_CATEGORY, String.valueOf(mGroupIDList.get(groupPosition).get(childPosition)));
                        // Started from the host activity, not the fragment, so the result reaches
                        // the activity's onActivityResult with ACTIVITY_REQUSET_CODE.
                        getActivity().startActivityForResult(intent, ACTIVITY_REQUSET_CODE);
                        return false;
                    }
                });
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // True if any raw contact has a null account type or one listed as a phone account type.
    private boolean hasPhoneContact() {
        // The set keeps each distinct account type once, so the loop below runs once per type and
        // not once per raw contact.
        HashSet<String> accountList = new HashSet<String>();
        Cursor cursor = getActivity().getContentResolver()
                .query(RawContacts.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String account_type = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                accountList.add(account_type);
            }
            cursor.close();
        }
        // The match ignores case, and a null account type counts as phone storage straight away.
        String[] accountArray = getActivity().getResources().getStringArray(R.array.PHONE_ACCOUNT_TYPE_ARRAY);
        boolean hasPhone = false;
        for (String accountType : accountList) {
            boolean isEqual = false;
            if (accountType != null) {
                for (int i = 0; i < accountArray.length; i++) {
                    if (accountArray[i].equalsIgnoreCase(accountType)) {
                        isEqual = true;
                        break;
                    }
                }

                if (isEqual) {
                    hasPhone = true;
                    break;
                }
            } else {
                hasPhone = true;
                break;
            }
        }

        return hasPhone;
    }

    /**
     * Appends exactly one entry to each of the four lists per account, so they stay the same
     * length and aligned by index. The phone entry comes first when hasPhoneContact is true, then
     * one entry for each account of each type in EXCHANGE_ACCOUNT_TYPE_ARRAY.
     */
    private void getAccountExpandList(Context context,
                                      ArrayList<String> AccountName, ArrayList<String> AccountType,
                                      ArrayList<ArrayList<String>> categoryName,
                                      ArrayList<ArrayList<Long>> categoryID) {
        String LocalType;
        String LocalName;
        String AllContacts = context.getResources().getString(R.string.Com_PhoneContacts);
        String AllContactsAccountType = context.getResources().getString(R.string.Com_AllContacts);

        boolean hasPhone = hasPhoneContact();

        if (hasPhone) {
            AccountName.add(AllContacts);
            // An empty type string, so the phone row's type line shows no text.
            AccountType.add("");

            String[] phoneAccountType = context.getResources().getStringArray(R.array.PHONE_ACCOUNT_TYPE_ARRAY);
            // The local name and type come first from an AccountManager account of a phone type,
            // then from a provider group of such a type; failing both, the resource strings are
            // used.
            int posAccount = getLocalTypeIndexOnAccount(context, phoneAccountType);
            if (posAccount != -1) {
                AccountManager amgr = AccountManager.get(context);
                if (amgr != null) {
                    Account[] accounts = amgr.getAccounts();
                    if (accounts != null) {
                        // posAccount is an index into the getAccounts array, as counted in
                        // getLocalTypeIndexOnAccount.
                        LocalName = accounts[posAccount].name;
                        LocalType = accounts[posAccount].type;
                    } else {
                        LocalName = AllContacts;
                        LocalType = AllContactsAccountType;
                    }
                } else {
                    LocalName = AllContacts;
                    LocalType = AllContactsAccountType;
                }
            } else {
                int posGroup = getLocalTypeIndexOnGroup(context, phoneAccountType);
                if (posGroup != -1) {
                    Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI,
                            GROUP_PROJECTION, null, null, Groups._ID);
                    if (cursor != null) {
                        // posGroup is a row position in a cursor with the same projection and _ID
                        // sort that getLocalTypeIndexOnGroup used, so moving there lands on the
                        // matched group row.
                        cursor.moveToPosition(posGroup);
                        LocalName = cursor.getString(GROUP_ACCOUNT_NAME_INDEX);
                        LocalType = cursor.getString(GROUP_ACCOUNT_TYPE_INDEX);
                        cursor.close();
                    } else {
                        LocalName = AllContacts;
                        LocalType = AllContactsAccountType;
                    }
                } else {
                    LocalName = AllContacts;
                    LocalType = AllContactsAccountType;
                }
            }

            ArrayList<String> gnamesTemp = new ArrayList<String>();
            ArrayList<Long> gids = new ArrayList<Long>();
            // With isPhone true, the all-contacts entry goes first and groups whose account name
            // is "pcsc" are also let in.
            getCategory(context, LocalName, LocalType, gnamesTemp, gids, true);
            categoryName.add(gnamesTemp);
            categoryID.add(gids);
        }
        {
            // Exchange-type accounts are added even when there is no phone entry; a null
            // AccountManager ends the list after the phone entry.
            AccountManager amgr = AccountManager.get(context);
            if (amgr == null) {
                return;
            }
            String[] gmailDisplayAccountType = context.getResources()
                    .getStringArray(R.array.EXCHANGE_ACCOUNT_TYPE_ARRAY);

            if ((gmailDisplayAccountType != null) && (gmailDisplayAccountType.length > 0)) {
                // The outer loop over types sets the order: every account of the first listed type
                // comes before those of the second, each in getAccounts order.
                for (String gmailAccountType : gmailDisplayAccountType) {
                    Account[] account = amgr.getAccounts();
                    for (Account account2 : account) {
                        // Leaves out any account whose name equals the stored value
                        // MySetting.queryData(100) returns.
                        if (account2.type.compareTo(gmailAccountType) == 0 && !account2.name.equals(MySetting.queryData(100))) {
                            AccountName.add(account2.name);
                            AccountType.add(account2.type);
                            ArrayList<String> gnames = new ArrayList<String>();
                            ArrayList<Long> gids = new ArrayList<Long>();
                            getGmailCategory(context, account2.name, account2.type,
                                    gnames, gids);
                            categoryName.add(gnames);
                            categoryID.add(gids);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index in getAccounts of the first account whose type equals a listed type,
     * trying the listed types in array order. Example: types {A, B} and accounts [x:B, y:A] give
     * 1, because A is searched for first. Returns -1 when no account matches or the array is null
     * or empty.
     */
    private int getLocalTypeIndexOnAccount(Context context, String[] localAccountType) {
        AccountManager amgr = AccountManager.get(context);
        if ((localAccountType != null) && (localAccountType.length > 0)) {
            for (int i = 0; i < localAccountType.length; i++) {
                int pos = 0;
                Account[] account = amgr.getAccounts();
                for (Account account2 : account) {
                    if (account2.type.compareTo(localAccountType[i]) == 0) {
                        return pos;
                    }
                    pos++;
                }
            }
        }
        return -1;
    }


    /**
     * Does the same search over provider group rows sorted by _ID, counting only rows whose
     * account type is non-null and matches and whose DELETED is 0. Returns the row position, or
     * -1.
     */
    private int getLocalTypeIndexOnGroup(Context context, String[] localAccountType) {
        if ((localAccountType != null) && (localAccountType.length > 0)) {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                    GROUP_PROJECTION, null, null, ContactsContract.Groups._ID);
            if (cursor != null) {
                for (int i = 0; i < localAccountType.length; i++) {
                    int pos = 0;
                    // Rewinds before each listed type so each type scans all rows from the start.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        if (((cursor.getString(GROUP_ACCOUNT_TYPE_INDEX) != null) && (cursor
                                .getString(GROUP_ACCOUNT_TYPE_INDEX).compareTo(
                                        localAccountType[i]) == 0)) &&
                                (cursor.getLong(GROUP_DELETED_INDEX) == 0)) {
                            // The cursor is closed here because the early return skips the close
                            // below.
                            cursor.close();
                            return pos;
                        }
                        pos++;
                    }
                }
                cursor.close();
            }
        }
        return -1;
    }


    /**
     * Fills gnames and gids in step, one title and one ID per kept group.
     */
    private void getCategory(Context context, String account_name,
                             String account_type, List<String> gnames, List<Long> gids, boolean isPhone) {

        String strAllGroups = context.getResources().getString(
                R.string.Com_AllContacts);
        if (isPhone) {
            gnames.add(strAllGroups);
            gids.add(LOCAL_CATEGORY_INDEX);
        }
        // With a null name or type, no groups are queried and only the fallback at the end
        // applies.
        if (account_name != null && account_type != null) {
            Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI,
                    GROUP_PROJECTION, null, null, ContactsContract.Groups._ID);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Groups of the given account, plus the "pcsc" groups for the phone entry
                    if ((cursor.getString(1) != null && cursor.getString(1).compareTo(
                            account_name) == 0)
                            && cursor.getString(0).compareTo(account_type) == 0
                            || (isPhone && cursor.getString(1) != null && cursor
                            .getString(1).compareTo("pcsc") == 0)) {
                        // Because && binds before ||, a "pcsc" group qualifies whatever its
                        // account type is; only rows with DELETED 0 are kept.
                        if (0 == cursor.getLong(2)) {
                            String strGroupTitle = cursor
                                    .getString(GROUP_TITLE_INDEX);
                            if (strGroupTitle == null) {
                                continue;
                            }

                            // A title such as "System Group: Friends" is shown as "Friends".
                            if (cursor.getString(GROUP_TITLE_INDEX).startsWith(
                                    "System Group: ")) {
                                strGroupTitle = cursor.getString(GROUP_TITLE_INDEX)
                                        .replaceFirst("System Group: ", "");
                            }

                            // The starred, frequent and Favorite_ checks test the raw title, not
                            // the stripped one.
                            if (cursor.getString(GROUP_TITLE_INDEX).compareTo(GroupDefs.STARRED_IN_ANDROID) == 0
                                    || cursor.getString(GROUP_TITLE_INDEX).compareToIgnoreCase("Frequent Contacts") == 0
                                    || cursor.getString(GROUP_TITLE_INDEX).startsWith("Favorite_")) {
                                continue;
                            }

                            gnames.add(strGroupTitle);
                            gids.add(cursor.getLong(GROUP_ID_INDEX));
                        }
                    }
                }
                cursor.close();
            }
        }

        // The list is empty here only when isPhone is false and no group matched; the all-contacts
        // entry gives the account at least one child.
        if (gnames.size() == 0) {
            gnames.add(context.getResources().getString(
                    R.string.Com_AllContacts));
            gids.add(LOCAL_CATEGORY_INDEX);
        }
    }

    /**
     * Always starts with the all-contacts entry, then adds each group row whose account name
     * equals account_name, whatever its account type, except starred ones. Rows come sorted by
     * account type.
     */
    private void getGmailCategory(Context context, String account_name, String account_type,
                                  List<String> gnames, List<Long> gids) {

        gnames
                .add(context.getResources().getString(R.string.Com_AllContacts));
        gids.add(new Long(LOCAL_CATEGORY_INDEX));

        Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI,
                GROUP_PROJECTION, null,
                null, Groups.ACCOUNT_TYPE);

        if ( cursor != null ) {
            while (cursor.moveToNext()) {
                if (cursor.getString(GROUP_ACCOUNT_NAME_INDEX) != null) {
                    if (cursor.getString(GROUP_ACCOUNT_NAME_INDEX).compareTo(account_name) == 0) {
                        if (cursor.getString(GROUP_TITLE_INDEX) != null) {
                            if (cursor.getString(GROUP_TITLE_INDEX).compareTo(GroupDefs.STARRED_IN_ANDROID) != 0) {
                                // replace removes each "System Group:" but keeps the space after
                                // it, so "System Group: Friends" becomes " Friends".
                                gnames.add(cursor.getString(GROUP_TITLE_INDEX).replace("System Group:", ""));
                                gids.add(cursor.getLong(GROUP_ID_INDEX));
                            }
                        }
                    }
                }
            }
            cursor.close();
        }
    }


}
