/*
 * Lists the contacts of one account and group so the user can pick some to import. When the host
 * activity is ready, a background task queries raw contacts and builds a ContactAdapter. A
 * QUERY_CONTACT_FINISH message on mHandler then attaches that adapter to the list view. The host
 * drives the rest through mHandler: select-all toggling, reported back to ContactListActivity as
 * message 3001, and import. Import hands the selected ids to ImportContactCategory and finishes
 * the host if that returns RESULT_OK. mAdapter stays null until the query finishes, so the toggle
 * and import messages rely on it having run.
 */
package com.zenvetia.bcr.worldcard.interfaces.exchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ContactListActivity;
import com.zenvetia.bcr.worldcard.activities.ImportContactCategory;
import com.zenvetia.bcr.worldcard.activities.ImportContactMain;
import com.zenvetia.bcr.worldcard.lite.R;

import java.util.ArrayList;

public class ContactListFragment extends Fragment {
    private LinearLayout mRootLayoutView;
    /**
     * Set in onAttach and used by the handler, the background task and every content query.
     */
    private Activity mActivity;
    /**
     * Assigned on the task's worker thread in doInBackground and read on the handler's thread.
     */
    private ArrayAdapter<ContactItem> mAdapter;
    public static final int WHAT_SELECT_STATUS = 1001;
    public static final int QUERY_CONTACT_FINISH = 1003;
    public static final int ACTIVITY_REQUSET_CODE=100;
    public static final int WHAT_IMPORT_STATUS = 1002;
    /**
     * Intent extra keys for two parallel String arrays; index i of both arrays comes from the same
     * selected item.
     */
    public static final String CONTACT_ID="CONTACT_ID";
    public static final String RAW_CONTACT_ID="RAW_CONTACT_ID";
    public static final int ARG1_CHECK = 2000;

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that constructs the
     * fragment. The casts below assume mAdapter is a ContactAdapter and mActivity a
     * ContactListActivity.
     */
    public Handler mHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case WHAT_SELECT_STATUS:
                    ((ContactAdapter) mAdapter).toggle();
                    // Reports the new selection to the host as message 3001, with arg1 the
                    // selected count and arg2 the total rows. This is the same shape the adapter
                    // sends for single taps.
                    int count = ((ContactAdapter) mAdapter).fetchCheckedNumber();
                    Message message = new Message();
                    message.what = 3001;
                    message.arg1 = count;
                    message.arg2 = mAdapter.getCount();
                    ((ContactListActivity) mActivity).mHandler.sendMessage(message);
                    break;
                case WHAT_IMPORT_STATUS:
                    int number = ((ContactAdapter) mAdapter).fetchCheckedNumber();
                    // With at least one selection, copies each selected item's two ids into
                    // same-indexed arrays. It then starts ImportContactCategory for a result,
                    // which comes back to onActivityResult.
                    if (number > 0) {
                        ArrayList<ContactItem> checkAccount = ((ContactAdapter) mAdapter).fetchRawContactID();
                        String[] stringContactID=new String[checkAccount.size()];
                        String[] stringRawContactID=new String[checkAccount.size()];
                        int tmpCount=0;
                        for(ContactItem item :checkAccount){
                            stringContactID[tmpCount]=item.getContactID();
                            stringRawContactID[tmpCount]=item.getRawContactID();
                            tmpCount++;
                        }
                        Intent intent = new Intent(mActivity, ImportContactCategory.class);
                        intent.putExtra(CONTACT_ID, stringContactID);
                        intent.putExtra(RAW_CONTACT_ID,stringRawContactID);
                        mActivity.startActivityForResult(intent, ACTIVITY_REQUSET_CODE);
                    } else {
                        // Nothing selected, so a warning dialog is shown instead of starting the
                        // import.
                        AlertDialog warningAlertDialog = new AlertDialog.Builder(mActivity).setMessage(R.string.Tip_find_duplicate_message_not_selected_duplicate_contact).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back dismisses the dialog and is consumed. Menu and Search are
                                // consumed with no action, and other keys pass through.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    return true;
                                }
                                return keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH;
                            }
                        }).show();
                    }
                    break;
                case QUERY_CONTACT_FINISH:
                    // Attaching the adapter here, after the query has finished, is what makes the
                    // list appear.
                    ListView listView = mRootLayoutView.findViewById(R.id.contact_listview);
                    listView.setAdapter(mAdapter);
                    break;
                default:
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootLayoutView = (LinearLayout) inflater.inflate(R.layout.contact_list, null);
        return mRootLayoutView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The account name and the account category come from the fragment arguments. The category
        // is a group row id, or "-1" for no group filter, as isGroup reads it. The arguments must
        // be set before this runs.
        String selectedAccount=getArguments().getString(ImportContactMain.ACCOUNT_NAME);
        String selectedAccountType=getArguments().getString(ImportContactMain.ACCOUNT_CATEGORY);

        QueryContactTask task = new QueryContactTask();
        // Runs on the shared thread pool instead of the default serial executor, so it does not
        // wait behind other AsyncTasks. The account name is passed first and the category second.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,selectedAccount,selectedAccountType);

    }


    @Override
    public void onDestroy(){
       super.onDestroy();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only RESULT_OK from the import request closes the host; any other result code leaves the
        // list open.
        if(requestCode==ACTIVITY_REQUSET_CODE){
            if(resultCode==Activity.RESULT_OK){
                mActivity.finish();
            }
        }
    }
    /**
     * Shows a blocking progress dialog, builds the contact list off the main thread, then
     * dismisses the dialog and posts QUERY_CONTACT_FINISH.
     */
    public class QueryContactTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mActivity);
            String message = getResources().getString(R.string.Tip_network_loading_data);
            mProgressDialog.setMessage(message);
            // Neither back nor an outside tap can close it, so the list cannot be used before the
            // adapter exists.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();

        }
        @Override
        protected Boolean doInBackground(String... input) {
            // input[0] is the account name and input[1] the category, in the order passed to
            // executeOnExecutor.
            ArrayList<ContactItem> arry = queryContacts(input[0], input[1]);
            mAdapter = new ContactAdapter(mActivity, arry);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                // Dismisses only while the fragment is still attached and its activity is not
                // finishing. Any exception from dismiss is swallowed, and the reference is dropped
                // either way.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }
            Message m = new Message();
            m.what = QUERY_CONTACT_FINISH;
            mHandler.sendMessage(m);
            super.onPostExecute(result);
        }
    }


    /**
     * Returns one ContactItem per raw contact that is not deleted and passes isGroup for the
     * category, limited to one account name when one is resolved. When type is null or has no "@",
     * the account is resolved from the device's raw contacts. The first row whose account type is
     * in PHONE_ACCOUNT_TYPE_ARRAY gives its account name, and a row with no account type gives
     * null, meaning all accounts. If neither is found, type is used unchanged.
     */
    private ArrayList<ContactItem> queryContacts(String type,String category) {
        ArrayList<ContactItem> arry = new ArrayList<>();
        boolean fitEmail = false;
        String account=type;
        // Without an e-mail account, use the first raw contact whose account is a phone account type (or has no type)
        if (type==null || !type.contains("@")) {
            ArrayList<String> tmp_account_type = new ArrayList<>();
            ArrayList<String> tmp_account_name = new ArrayList<>();
            ContentResolver resolver = mActivity.getContentResolver();
            Cursor cursor = resolver.query(RawContacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String account_type = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                    String account_name = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));

                    tmp_account_type.add(account_type);
                    tmp_account_name.add(account_name);
                }
                cursor.close();
            }

            String[] tmp_acount_category = mActivity.getResources().getStringArray(R.array.PHONE_ACCOUNT_TYPE_ARRAY);

            // count is the index into tmp_account_name that pairs with the current account type.
            int count = 0;

            for (String account_category : tmp_account_type) {
                if (account_category != null) {
                    for (int index = 0; index < tmp_acount_category.length; index++) {
                        // Compared case-insensitively, so a listed type matches whatever letter
                        // case the provider stores.
                        if (tmp_acount_category[index].equalsIgnoreCase(account_category)) {
                            fitEmail = true;
                            account = tmp_account_name.get(count);
                            break;
                        }
                    }
                } else {
                    // A null account type sets account to null, which the query below treats as no
                    // account filter.
                    account = account_category;
                    fitEmail = true;
                }
                count++;
                // Stops at the first row that decided the account. For example, types [an unlisted
                // type, a listed type] give the second row's account name.
                if (fitEmail == true) {
                    break;
                }
            }

        }
        ContentResolver resolver = mActivity.getContentResolver();
        // A null account lists raw contacts of every account; otherwise only rows whose
        // ACCOUNT_NAME equals account are read.
        if (account == null) {
            Cursor cursor = resolver.query(RawContacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String contactID = cursor.getString(cursor.getColumnIndex(RawContacts.CONTACT_ID));
                    String rawContactID = cursor.getString(cursor.getColumnIndex(RawContacts._ID));
                    int deleted = cursor.getInt(cursor.getColumnIndex(RawContacts.DELETED));
                    // Rows marked DELETED are skipped.
                    if (deleted == 0) {
                        if(isGroup(contactID,category)) {
                            // Takes the first non-empty DISPLAY_NAME_PRIMARY among the raw
                            // contacts of the same contact. If every row's name is empty, the
                            // result ends as Com_NoName; if the query returns no rows, it stays an
                            // empty string.
                            Cursor name = resolver.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + "=?", new String[]{contactID}, null);
                            String displayName = "";
                            while (name.moveToNext()) {
                                displayName = name.getString(name.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
                                if (displayName != null && displayName.length() >0 ) {
                                    break;
                                } else {
                                    displayName = getString(R.string.Com_NoName);
                                }
                            }
                            ContactItem item = new ContactItem(displayName, contactID, rawContactID);
                            arry.add(item);
                            name.close();
                        }
                    }
                }
                cursor.close();
            }
        } else {
            Cursor cursor = resolver.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_NAME + "=?", new String[]{account}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String contactID = cursor.getString(cursor.getColumnIndex(RawContacts.CONTACT_ID));
                    String rawContactID = cursor.getString(cursor.getColumnIndex(RawContacts._ID));
                    int deleted = cursor.getInt(cursor.getColumnIndex(RawContacts.DELETED));
                    if (deleted == 0) {
                        if(isGroup(contactID,category)) {
                            // Same name lookup as the all-accounts branch, with the fallback
                            // string resolved through mActivity.
                            Cursor name = resolver.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + "=?", new String[]{contactID}, null);
                            String displayName = "";
                            while (name.moveToNext()) {
                                displayName = name.getString(name.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
                                if (displayName != null && displayName.length() >0 ) {
                                    break;
                                } else {
                                    displayName = mActivity.getString(R.string.Com_NoName);
                                }
                            }
                            ContactItem item = new ContactItem(displayName, contactID, rawContactID);
                            arry.add(item);
                            name.close();
                        }
                    }
                }
                cursor.close();
            }
        }
        return arry;
    }
    /**
     * True only while the activity is set and not finishing, and the fragment is added, not being
     * removed and not detached.
     */
    private boolean isFragmentAlive() {
        return !(mActivity == null || mActivity.isFinishing() || !isAdded() || isRemoving() || isDetached());
    }
    /**
     * A dialog fragment that shows the same nothing-selected warning as the import handler.
     */
    public static class WarningFragment extends DialogFragment {

        @Override
        public void show(FragmentManager manager, String tag) {
            // A show that the fragment manager rejects with IllegalStateException, such as one
            // after the state is saved, is logged and dropped instead of crashing.
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            AlertDialog warningAlertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.Tip_find_duplicate_message_not_selected_duplicate_contact).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }
                    return keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            }).create();
            return warningAlertDialog;
        }
    }
    /**
     * Tells whether a contact belongs to the group with row id groupID by looking for a matching
     * row in the Data table. The special value "-1" drops the group condition, so any Data row for
     * the contact makes it true. For example, contact "12" and group "4" match only if some Data
     * row has CONTACT_ID 12 and GROUP_ROW_ID 4.
     */
    private boolean isGroup(String contactID, String groupID){
        // A missing contact id can never match a row
        if (contactID == null) {
            return false;
        }
        String[] cColumns = new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
        String cSelection = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + "=? AND "  +
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?";
        String[] cSelectionArgs = new String[]{contactID, groupID};
        if(groupID.equalsIgnoreCase("-1")){
            cSelection = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + "=?" ;
            cSelectionArgs = new String[]{contactID};
        }
        Cursor c = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,cColumns,cSelection,cSelectionArgs,null);
        if(c != null)
        {
            // One row is enough to answer true; the cursor is closed on both paths.
            if(c.moveToNext())
            {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }
}
