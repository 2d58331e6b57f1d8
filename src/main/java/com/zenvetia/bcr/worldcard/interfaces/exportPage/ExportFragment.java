/*
 * Presents the export destinations for a set of card IDs and sends the cards to phone contacts,
 * local storage or one of three cloud drives. onCreateView wires up every destination row. The
 * phone contacts row opens an account and group picker; a child click there stores the chosen
 * target in AppPreferenceManager and starts ExportContactsTask. The local storage row pushes a
 * ShareFragment, and so does a successful cloud check. Cloud rows log in through
 * CloudStorageManager, selecting the provider by a static call before each use, then run an info
 * task that polls a listener flag on a pool thread until the drive answers. The card IDs sit in a
 * static list that newInstance sets and that every export path reads.
 */
package com.zenvetia.bcr.worldcard.interfaces.exportPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.share.ShareFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.util.ArrayList;

/**
 * Fragment holding the export choices. newInstance is the factory that fills the static ID list. A
 * fragment created any other way exports whatever list the last newInstance call left there, or
 * the initial empty list.
 */
public class ExportFragment extends Fragment {

    private static final String TAG = "ExportFragment";

    /**
     * Host activity kept from onAttach. Click handlers and the background tasks use it for
     * resources, preferences, toasts and cloud calls. It is finished by the back control and after
     * a phone contacts export.
     */
    private Activity mActivity;

    /**
     * Static, so every instance shares one list and each newInstance call replaces it. The
     * reference passed in is stored directly, so later changes the caller makes to that list are
     * seen here. It starts empty, so an export before any newInstance call sees zero IDs.
     */
    private static ArrayList<String> mExportedCardIDs = new ArrayList<>();

    /**
     * For each provider there is a logout action and a text with the account's display name.
     * onCreateView sets their visibility and text first; the info tasks and logout listeners
     * update them again.
     */
    private TextView mButtonLogoutDropbox;
    private TextView mButtonLogoutGoogleDrive;
    private TextView mButtonLogoutOneDrive;
    private TextView mTextNameDropbox;
    private TextView mTextNameGoogleDrive;
    private TextView mTextNameOneDrive;

    /**
     * Stores the IDs in the static field rather than in fragment arguments, then returns a new
     * fragment. Because the method is synchronized on the class, concurrent calls run one at a
     * time, and the last call's list is the one every instance uses.
     */
    public static synchronized ExportFragment newInstance(ArrayList<String> exportedCardIDs) {
        ExportFragment fragment = new ExportFragment();
        // setExportedCardIDs
        mExportedCardIDs = exportedCardIDs;
        return fragment;
    }

    /**
     * Keeps the activity for later use. Every handler and task below dereferences mActivity, so
     * they all depend on this having run before the view is created.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Inflates the export layout and attaches listeners to the back control and all five
     * destination rows. It also restores cloud sessions from saved preferences. Each provider
     * section therefore selects its service provider before checking login state, since the
     * selection is one static setting shared by every section.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_export, container, false);

        //get TextViews
        mTextNameDropbox = (TextView) view.findViewById(R.id.textView_SecondaryText_Dropbox);
        // The action views are cast to Button but stored in TextView fields. Only text, visibility
        // and click listener methods are used on them, which Button inherits from TextView.
        mButtonLogoutDropbox = (Button) view.findViewById(R.id.textView_ActionButton_Dropbox);
        mTextNameGoogleDrive =
                (TextView) view.findViewById(R.id.textView_SecondaryText_GoogleDrive);
        mButtonLogoutGoogleDrive =
                (Button) view.findViewById(R.id.textView_ActionButton_GoogleDrive);
        mTextNameOneDrive =
                (TextView) view.findViewById(R.id.textView_SecondaryText_OneDrive);
        mButtonLogoutOneDrive =
                (Button) view.findViewById(R.id.textView_ActionButton_OneDrive);

        // Back to previous page button
        FrameLayout frameLayoutBackButton =
                (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        // The back control finishes the whole host activity instead of popping a fragment from the
        // back stack.
        frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        // Export to phone contacts
        LinearLayout linearLayoutPhoneContacts =
                (LinearLayout) view.findViewById(R.id.linearLayout_PhoneContacts);
        // Builds a fresh account picker dialog on each click, so account changes since the last
        // click show up.
        linearLayoutPhoneContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the chosen destination on the host activity's static field: 0 phone
                // contacts, 1 local storage, 2 Dropbox, 3 Google Drive, 4 OneDrive. The cloud rows
                // set it only when a network is available.
                ExportActivity.mClickedPosition = 0;
                // The four lists are replaced on every click so entries from an earlier dialog
                // cannot carry over. AccountUtil fills them in parallel by group position: one
                // account name, one account type, one list of category names and one list of
                // matching category IDs per group.
                mAccountNameList = new ArrayList<>();
                mAccountTypeList = new ArrayList<>();
                mGroupList = new ArrayList<>();
                mGroupIDList = new ArrayList<>();
                // The value stored under key 100 is passed unchanged as AccountUtil's last
                // argument. The index AccountUtil returns becomes mExpandID, the group opened when
                // the dialog appears.
                String accountdef = MySetting.queryData(100);
                mExpandID = AccountUtil.getAccountExpandList(mActivity,
                        "",
                        mAccountNameList,
                        mAccountTypeList,
                        mGroupList,
                        mGroupIDList,
                        accountdef);

                // Inflated with no parent because the layout becomes the AlertDialog's content
                // view below.
                LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                LinearLayout layoutinflater =
                        (LinearLayout) layoutInflater
                                .inflate(R.layout.account_expand_list, null);
                // If inflation yields null, the list setup is skipped. The dialog below is still
                // shown, with a title and no content view.
                if (layoutinflater != null) {
                    layoutinflater.setBackgroundResource(
                            com.zenvetia.tipsmanager.R.color.white);

                    // init expand list
                    float dpF =
                            mActivity.getResources().getDisplayMetrics().density;
                    // The screen density is passed to the adapter unchanged; the adapter uses it
                    // for its own sizing.
                    mExpandList = (ExpandableListView)
                            layoutinflater.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(
                            com.zenvetia.tipsmanager.R.color.white);
                    mInfoDetailsAdapter = new InfoDetailsAdapter(
                            mActivity, mAccountNameList, mAccountTypeList, mGroupList, dpF);

                    // expandGroup opens the initial group before the expand listener is attached.
                    // That first expansion therefore does not pass through the collapse logic
                    // below.
                    if (mExpandList != null) {
                        mExpandList.setAdapter(mInfoDetailsAdapter);
                        mExpandList.expandGroup(mExpandID);
                        // group expand listeners
                        mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                            @Override
                            public void onGroupExpand(int groupPosition1) {
                                // Keeps at most one group open. Expanding a different group
                                // collapses the one recorded in mExpandID and records the new
                                // index. Example: with group 0 open, expanding group 2 collapses 0
                                // and sets mExpandID to 2. Re-expanding the recorded group changes
                                // nothing.
                                if (mExpandID != groupPosition1) {
                                    mExpandList.collapseGroup(mExpandID);
                                    mExpandID = groupPosition1;
                                }
                            }
                        });
                        mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            @Override
                            public boolean onGroupClick(ExpandableListView parent, View v,
                                                        int groupPosition, long id) {


                                // Returning false leaves group clicks to the list's default expand
                                // and collapse handling, which then fires the expand listener
                                // above.
                                return false;
                            }
                        });
                        mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v,
                                                        int groupPosition, int childPosition,
                                                        long id) {
                                // Group 0 stores an empty account name and type.
                                // ExportContactsTask later passes true to Contact_IO when the
                                // stored name is empty. Any other group stores that group's
                                // account name and type. In both cases the category name and ID
                                // come from the clicked child, so mGroupList and mGroupIDList must
                                // share the same shape.
                                if (groupPosition == 0) {
                                    AppPreferenceManager.getInstance()
                                            .setTargetAccountName(mActivity, "");
                                    AppPreferenceManager.getInstance()
                                            .setTargetAccountType(mActivity, "");
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(
                                            mActivity,
                                            mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance()
                                            .setTargetAccountCategoryID(
                                                    mActivity, mGroupIDList.get(
                                                            groupPosition).get(childPosition));
                                } else {
                                    AppPreferenceManager.getInstance().setTargetAccountName(
                                            mActivity, mAccountNameList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountType(
                                            mActivity, mAccountTypeList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(
                                            mActivity,
                                            mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance()
                                            .setTargetAccountCategoryID(mActivity,
                                                    mGroupIDList.get(
                                                            groupPosition).get(childPosition));
                                }

                                // The export runs on the pool executor and reads the target
                                // account back from preferences. The setter calls above run first
                                // on this same thread, so the task sees the account just chosen.
                                new ExportContactsTask().executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);

                                // mExportDialog is assigned when the dialog is shown, so by the
                                // time a child can be clicked it refers to this dialog. Dismissal
                                // only happens while the fragment is still alive.
                                if (mExportDialog != null && mExportDialog.isShowing() && isFragmentAlive())
                                    mExportDialog.dismiss();
                                return false;
                            }
                        });
                    }
                }

                // The dialog reference is kept in a field so the child click listener can close
                // the picker after starting the export.
                mExportDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.Menu_export_contact_title)
                        .setView(layoutinflater)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                // Back closes the picker. The search and menu keys are consumed so
                                // they have no effect while the picker is open. Every other key
                                // returns false and keeps its default handling.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    return true;
                                } else if (keyCode == KeyEvent.KEYCODE_SEARCH ||
                                        keyCode == KeyEvent.KEYCODE_MENU) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        })
                        .show();
            }
        });

        // Export to the local storage
        // Get Backup folder
        FileManager.initDir(getContext());
        // Logs the backup path read just after initDir. The free space figure below is measured on
        // this same path.
        Log.i("DevTrace", "ExportFragment FileManager.BACKUP_PATH=" + FileManager.BACKUP_PATH);

        // Show data path
        TextView textViewSecondaryTextLocalStorage =
                (TextView) view.findViewById(R.id.textView_SecondaryText_LocalStorage);
        // The row shows ROOT_PATH, while the free space line beneath it is measured on
        // BACKUP_PATH.
        textViewSecondaryTextLocalStorage.setText(FileManager.ROOT_PATH);

        // Show storage size available
        TextView textViewTertiaryText =
                (TextView) view.findViewById(R.id.textView_TertiaryText_LocalStorage);
        // Shows the label text, a space, then the formatted count of bytes available at
        // BACKUP_PATH.
        textViewTertiaryText.setText(mActivity.getResources()
                .getString(R.string.Stor_CloudStorageAvailable) + " "
                + FileManager.getFileSizeString(
                FileUtil.getAvailableStorageSpace(FileManager.BACKUP_PATH)));

        LinearLayout linearLayoutLocalStorage = (LinearLayout) view.findViewById(R.id.linearLayout_LocalStorage);
        linearLayoutLocalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local storage needs no login. The ShareFragment is added with the static IDs and
                // a second argument of 1, the same call continueInSharePage makes. It goes on the
                // back stack, so back returns to this screen.
                ExportActivity.mClickedPosition = 1;
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs,1))
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Team Dropbox Setting
        CloudStorageManager.setServiceProvider(6);
        // Every Dropbox path in this class selects provider 6 first. The logout action is shown,
        // with the stored display name, only when a session already exists; otherwise it is
        // hidden.
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutDropbox.setVisibility(View.VISIBLE);
            mTextNameDropbox.setText(
                    AppPreferenceManager.getInstance()
                            .getUsernameDropbox(mActivity));
        } else {
            // hide dropbox logoff button
            mButtonLogoutDropbox.setVisibility(View.GONE);
        }

        mButtonLogoutDropbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The provider is selected again at click time, because later sections and tasks
                // switch the same static setting after onCreateView.
                CloudStorageManager.setServiceProvider(6);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance()
                            .logout(mActivity, 0, new CloudListener() {

                                @Override
                                public void onReturn(int requestType, int returnCode,
                                                     String message, Object data) {
                                    // The listener clears the name and hides the action for any
                                    // return code. Unlike the Google Drive and OneDrive listeners,
                                    // it does not clear stored preferences.
                                    mTextNameDropbox.setText("");
                                    mButtonLogoutDropbox.setVisibility(View.GONE);
                                }

                                @Override
                                public void onProgress(int requestType, long current,
                                                       long outOf9) {
                                }

                            });
                }
            }
        });

        // Dropbox login button
        LinearLayout buttonLoginDropbox = (LinearLayout) view.findViewById(R.id.linearLayout_Dropbox);
        buttonLoginDropbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a connection only the network toast is shown, and the clicked position
                // is left unchanged.
                if (NetworkUtil.isConnected(mActivity)) {
                    ExportActivity.mClickedPosition = 2;
                    CloudStorageManager.setServiceProvider(6);
                    // An existing session skips login and goes straight to fetching drive info,
                    // which opens the share page when the drive answers with code 0.
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new DropboxInfoTask()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {

                            @Override
                            public void onReturn(int requestType, int returnCode, String message,
                                                 Object data) {
                                // Return code -2 is ignored.
                                if (returnCode != -2) {
                                    // Code 0 counts as success and starts DropboxInfoTask. Any
                                    // other code except -2 shows the login failure toast and
                                    // stops.
                                    if (returnCode != 0) {
                                        Toast.makeText(mActivity,
                                                R.string.Sync_sentence_LoginFailed,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    new DropboxInfoTask()
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            @Override
                            public void onProgress(int requestType, long current,
                                                   long outOf8) {
                            }

                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // When VersionManager's check returns true, the whole Dropbox section is hidden; the
        // listeners attached above stay on views that cannot be reached.
        if (VersionManager.isKddiVersion(mActivity)) {
            view.findViewById(R.id.linearLayout_Dropbox_section).setVisibility(View.GONE);
        }

        //Team Google drive login button
        // Always logout from Google account.

        CloudStorageManager.setServiceProvider(3);
        // Google Drive, provider 3, is logged out at the start of each onCreateView. The session
        // is then rebuilt from the account and token saved in preferences, so the login check
        // below reflects only what GoogleDriveInfoTask last stored.
        CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
            @Override
            public void onReturn(int requestType, int returnCode, String message, Object data) {

            }

            @Override
            public void onProgress(int requestType, long current, long outOf) {

            }
        });

        String account = AppPreferenceManager.getInstance().getAccountGoogleDrive(mActivity);
        String token = AppPreferenceManager.getInstance().getTokenGoogleDrive(mActivity);
        // The session is restored only when the saved account is non-empty. With none saved it
        // stays logged out, and the logout action below is hidden.
        if (account != null && account.length() > 0) {
            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, account, token);
        }

        // isLoggedIn now reflects the restored token. When it is true, the saved Google Drive
        // display name is shown beside the logout action.
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
            mTextNameGoogleDrive.setText(
                    AppPreferenceManager.getInstance()
                            .getUsernameGoogleDrive(mActivity));
        } else {
            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
        }

        // A successful logout callback also clears the saved account and token, so the next
        // onCreateView has nothing to restore.
        mButtonLogoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(3);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {

                        @Override
                        public void onReturn(int requestType, int returnCode, String message,
                                             Object data) {
                            mTextNameGoogleDrive.setText("");
                            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                            AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                        }

                        @Override
                        public void onProgress(int requestType, long current, long outOf) {
                        }
                    });
                }
            }
        });

        LinearLayout buttonLoginGoogleDrive =
                (LinearLayout) view.findViewById(R.id.linearLayout_GoogleDrive);
        // Follows the Dropbox flow but with provider 3 and GoogleDriveInfoTask. That task logs out
        // again if the drive info request does not return 0.
        buttonLoginGoogleDrive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    ExportActivity.mClickedPosition = 3;
                    CloudStorageManager.setServiceProvider(3);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new GoogleDriveInfoTask()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {

                            @Override
                            public void onReturn(int requestType, int returnCode, String message,
                                                 Object data) {
                                // Return code -2 is ignored.
                                if (returnCode != -2) {
                                    // Code 0 starts GoogleDriveInfoTask. Any other code except -2
                                    // shows the failure toast, and the session stays as the login
                                    // left it.
                                    if (returnCode != 0) {
                                        Toast.makeText(mActivity,
                                                R.string.Sync_sentence_LoginFailed,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        new GoogleDriveInfoTask()
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            }

                            @Override
                            public void onProgress(int requestType, long current,
                                                   long outOf9) {
                            }

                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable,
                            Toast.LENGTH_LONG).show();
                }
            }
        });


        //Team OneDrive login button
        CloudStorageManager.setServiceProvider(8);

        // OneDrive, provider 8, decides visibility from the saved token alone. A non-empty token
        // is restored together with the saved display name, and the logout action is shown without
        // calling isLoggedIn.
        String humanNameOneDrive = AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity);
        String tokenOneDrive = AppPreferenceManager.getInstance().getTokenOneDrive(mActivity);
        if (tokenOneDrive != null && tokenOneDrive.length() > 0) {
            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, humanNameOneDrive,
                    tokenOneDrive);
            mButtonLogoutOneDrive.setVisibility(View.VISIBLE);
            mTextNameOneDrive.setText(humanNameOneDrive);
        } else {
            mButtonLogoutOneDrive.setVisibility(View.GONE);
        }

        // With a live session, the remote logout callback clears the stored account, token and
        // name. Without one, the same preferences are cleared on the spot, the session's token is
        // reset to null, and the offline logout flag is raised.
        mButtonLogoutOneDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(8);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {

                        @Override
                        public void onReturn(int requestType, int returnCode, String message,
                                             Object data) {
                            mTextNameOneDrive.setText("");
                            mButtonLogoutOneDrive.setVisibility(View.GONE);
                            AppPreferenceManager.getInstance().setAccountOneDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setUsernameOneDrive(mActivity, "");
                        }

                        @Override
                        public void onProgress(int requestType, long current, long outOf) {
                        }
                    });
                } else {
                    mTextNameOneDrive.setText("");
                    mButtonLogoutOneDrive.setVisibility(View.GONE);
                    AppPreferenceManager.getInstance().setAccountOneDrive(mActivity, "");
                    AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, "");
                    CloudStorageManager.getInstance().setAccessTokenManually(mActivity, null, null);
                    AppPreferenceManager.getInstance().setUsernameOneDrive(mActivity, "");
                    // The login row below reads this flag to route the next login through
                    // OneDriveLogoutTask. That task clears the flag only after a remote logout
                    // returns 0.
                    AppPreferenceManager.getInstance().setOfflineLogoutOneDrive(mActivity, true);
                }
            }
        });

        LinearLayout buttonLoginOneDrive =
                (LinearLayout) view.findViewById(R.id.linearLayout_OneDrive);
        buttonLoginOneDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    ExportActivity.mClickedPosition = 4;
                    CloudStorageManager.setServiceProvider(8);
                    // Handles three cases. An existing session goes straight to OneDriveInfoTask.
                    // A pending offline logout runs OneDriveLogoutTask, which logs in, logs out
                    // remotely and logs in again. Otherwise a plain login runs, and
                    // OneDriveInfoTask starts on code 0.
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (AppPreferenceManager.getInstance().isOfflineLogoutOneDrive(mActivity)) {
                        new OneDriveLogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int requestType, int returnCode, String message,
                                                 Object data) {
                                // Return code -2 is ignored.
                                if (returnCode != -2) {
                                    if (returnCode != 0) {
                                        Toast.makeText(mActivity,
                                                R.string.Sync_sentence_LoginFailed,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        new OneDriveInfoTask().executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            }

                            @Override
                            public void onProgress(int requestType, long current,
                                                   long outOf9) {
                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    private String getCloudSpaceString(CloudInfo cloudInfo) {
        return mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " "
                + FileManager.getFileSizeString(cloudInfo.mTotalSpace - cloudInfo.mUsedSpace);
    }

    //For ExportContactsDialog
    private Dialog mExportDialog;
    /**
     * Index of the group currently open in the account picker. Each dialog resets it from
     * AccountUtil's result, and the expand listener then updates it.
     */
    private int mExpandID = 0;

    /**
     * Lists indexed in parallel by group position. mGroupList and mGroupIDList hold one inner list
     * per group, with category names and IDs matched by child position.
     */
    private ArrayList<String> mAccountNameList;
    private ArrayList<String> mAccountTypeList;
    private ArrayList<ArrayList<String>> mGroupList;
    private ArrayList<ArrayList<Long>> mGroupIDList;
    /**
     * Replaced each time the picker is built, so it always refers to the most recent dialog's list
     * and adapter.
     */
    private InfoDetailsAdapter mInfoDetailsAdapter;
    private ExpandableListView mExpandList;

    /**
     * Exports the cards to the phone contacts.
     */
    public class ExportContactsTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Horizontal 0 to 100 progress dialog for the phone contacts export. It is created only
         * while the fragment is alive and cannot be cancelled by the user, so the export runs to
         * completion or to its first failing batch.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Keeps the screen on during the export. onPostExecute clears the same flag on the
            // activity's window.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(
                        mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The target account name saved by the picker decides the last argument to Contact_IO:
            // true when the name is empty, as after a group 0 choice.
            String targetAccount = AppPreferenceManager.getInstance()
                    .getTargetAccountName(mActivity);
            int result = 0;

            publishProgress(0);
            // Fewer than 4 IDs go out in a single call, including an empty list. The result is
            // whatever Contact_IO returns, and progress jumps from 0 to 100.
            if (mExportedCardIDs.size() < 4) {
                ArrayList<String> tmpList = new ArrayList<>();
                for (String id : mExportedCardIDs) {
                    tmpList.add(id);
                }
                result = Contact_IO.exportContact(mActivity, tmpList, null, targetAccount.length() == 0);
                publishProgress(100);
            } else {
                // at least 4 batches, about 100 cards per batch
                int count = mExportedCardIDs.size() / 100 + 1 >= 4 ? mExportedCardIDs.size() / 100 + 1 : 4;
                // The batch count is size/100+1, raised to at least 4. Example: 250 IDs give 3,
                // raised to 4, with boundaries 0, 62, 125, 187 and 250, so the batches hold 62,
                // 63, 62 and 63 cards. With 1050 IDs the count is 11 and each batch holds about 95
                // cards.
                for (int i = 0; i < count; i++) {
                    try {
                        // Short pause before each batch. An interruption is only logged and the
                        // loop continues.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ArrayList<String> tmpList = new ArrayList<>();
                    // Each batch runs from size*i/count up to size*(i+1)/count with integer
                    // division, so consecutive batches meet exactly and together cover every index
                    // once. Example: 5 IDs over 4 batches give boundaries 0, 1, 2, 3 and 5.
                    for (int j = mExportedCardIDs.size() * i / count; j < mExportedCardIDs.size() * (i + 1) / count; j++) {
                        tmpList.add(mExportedCardIDs.get(j));
                    }
                    result = Contact_IO.exportContact(mActivity, tmpList, null, targetAccount.length() == 0);
                    // A negative result from any batch ends the task with that code. Batches
                    // already sent are not repeated or undone here.
                    if (result < 0) {
                        return result;
                    } else {
                        // Progress is reported after each batch. With 4 batches the values are 25,
                        // 50, 75 and 100.
                        publishProgress((i + 1) * 100 / count);
                    }
                }
                // When every batch succeeds, the result is the total ID count, not a sum of
                // Contact_IO's return values.
                result = mExportedCardIDs.size();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread with each published percentage and moves the horizontal bar.
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.v("devtest", "result" + result);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            // A non-negative result counts as success, and the license check then chooses between
            // the lite warning and the finished message. -2 shows the no card toast, and any other
            // negative value shows the export failure toast.
            if (result >= 0) {
                if (!ProtectionUtil.checkLicense(getActivity())) {
                    Toast.makeText(getActivity(), R.string.Prot_lite_warning_detail,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (result == -2) {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(mActivity, R.string.Tip_ExportFailed, Toast.LENGTH_SHORT)
                        .show();
            }

            // The host activity is finished after every outcome, so the user leaves the export
            // screen whether the export worked or not.
            mActivity.finish();

            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the Dropbox display name on a pool thread while a non-cancellable spinner covers the
     * screen. On code 0 it shows the name and opens the share page; otherwise it shows the login
     * failure toast without logging out.
     */
    public class DropboxInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        /**
         * Stays -1 unless the drive info listener reports a code, so every path that never reaches
         * the listener ends in the failure branch.
         */
        int mReturnCode = -1;

        /**
         * volatile so that a write from the listener, on whatever thread it runs, is seen by the
         * polling loop in doInBackground.
         */
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                // Keeps the screen on only while the spinner is showing, through the dialog's own
                // window.
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Selects provider 6 again on the worker thread, because another section or task may
            // have switched the shared setting since the click.
            CloudStorageManager.setServiceProvider(6);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = true;
                // When getDriveInfo returns false, the flag is cleared here so the loop below does
                // not wait. The task then returns -1 unless the listener has already set a code.
                if (!CloudStorageManager.getInstance()
                        .getDriveInfo(mActivity, 0, new CloudListener() {

                            @Override
                            public void onReturn(int requestType, int returnCode, String message,
                                                 Object data) {
                                mReturnCode = returnCode;
                                if (mReturnCode == 0) {
                                    String username = ((CloudInfo) data).mDisplayName;
                                    AppPreferenceManager.getInstance()
                                            .setUsernameDropbox(mActivity, username);
                                }

                                mIsGettingDriveInfo = false;
                            }

                            @Override
                            public void onProgress(int requestType, long current, long outOf9) {

                            }
                        })) {
                    mIsGettingDriveInfo = false;
                }
            }

            // Polls every 100 ms until the listener clears the flag. Without a session the flag
            // was never set, so the loop exits at once and the task returns -1.
            while (true) {
                if (mIsGettingDriveInfo) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {

                    break;
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            // Reads mReturnCode directly; it holds the same value doInBackground returned as
            // result.
            if (mReturnCode == 0) {
                mTextNameDropbox.setText(
                        AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
                mButtonLogoutDropbox.setVisibility(View.VISIBLE);

                // Opens the share page only if the fragment is still alive after the wait.
                continueInSharePage();

            } else {
                Toast.makeText(mActivity,R.string.Sync_sentence_LoginFailed,Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    // determine whether the fragment is alive or not
    private boolean isFragmentAlive() {
        // The fragment counts as alive when it has an activity that is not finishing and it is
        // added, not being removed and not detached. Tasks check this because they may finish
        // after the user has left the screen.
        return mActivity != null && !mActivity.isFinishing() &&
                isAdded() && !isRemoving() && !isDetached();
    }

    /**
     * Continues in the share page, unless this screen has been closed meanwhile.
     */
    private void continueInSharePage() {
        if (isFragmentAlive()) {
            // Same navigation as the local storage row: the ShareFragment, with the static IDs and
            // second argument 1, goes on the back stack so back returns to this screen.
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs,1))
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Has the same polling shape as DropboxInfoTask, using provider 3. On success it also saves
     * the account and access token that onCreateView restores later. On failure it logs out before
     * showing the toast.
     */
    public class GoogleDriveInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;

        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(3);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance()
                        .getDriveInfo(mActivity, 0, new CloudListener() {

                            @Override
                            public void onReturn(int requestType, int returnCode, String message,
                                                 Object data) {
                                mReturnCode = returnCode;
                                if (mReturnCode == 0) {
                                    String username = ((CloudInfo) data).mDisplayName;
                                    AppPreferenceManager.getInstance()
                                            .setUsernameGoogleDrive(mActivity, username);
                                }

                                mIsGettingDriveInfo = false;
                            }

                            @Override
                            public void onProgress(int requestType, long current, long outOf9) {

                            }
                        })) {
                    // Same early exit as in DropboxInfoTask: a false return from getDriveInfo
                    // clears the flag so the wait loop ends at once.
                    mIsGettingDriveInfo = false;
                }
            }

            while (true) {

                if (mIsGettingDriveInfo) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {

                    break;
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            if (mReturnCode == 0) {
                // The first element of the returned array is saved as the account and the second
                // as the token; onCreateView reads both back. Nothing is saved if the array is
                // null, though the name and navigation still proceed.
                String[] tokenGoogleDrive = CloudStorageManager.getInstance()
                        .getAccessToken(mActivity);
                if (tokenGoogleDrive != null) {
                    String account = tokenGoogleDrive[0];
                    String token = tokenGoogleDrive[1];
                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, account);
                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, token);
                }
                mTextNameGoogleDrive.setText(
                        AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
                mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);

                continueInSharePage();
            } else {
                // Unlike DropboxInfoTask, a failure here selects provider 3 and logs out before
                // the toast. The callback's result is not examined.
                CloudStorageManager.setServiceProvider(3);
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {

                    @Override
                    public void onReturn(int requestType, int returnCode, String message,
                                         Object data) {

                    }

                    @Override
                    public void onProgress(int requestType, long current, long outOf) {

                    }
                });

                Toast.makeText(mActivity,R.string.Sync_sentence_LoginFailed,Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Has the same polling shape with provider 8. It also sets the keep-screen-on flag on the
     * activity window before the spinner appears. Success saves only the first element of the
     * access token array, as the token onCreateView checks.
     */
    public class OneDriveInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;

        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(8);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance()
                        .getDriveInfo(mActivity, 0, new CloudListener() {

                            @Override
                            public void onReturn(int requestType, int returnCode, String message,
                                                 Object data) {
                                mReturnCode = returnCode;
                                if (mReturnCode == 0) {
                                    String username = ((CloudInfo) data).mDisplayName;
                                    AppPreferenceManager.getInstance()
                                            .setUsernameOneDrive(mActivity, username);
                                }

                                mIsGettingDriveInfo = false;
                            }

                            @Override
                            public void onProgress(int requestType, long current, long outOf9) {

                            }
                        })) {
                    mIsGettingDriveInfo = false;
                }
            }

            while (true) {

                if (mIsGettingDriveInfo) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {

                    break;
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            if (mReturnCode == 0) {
                String[] tokenOneDrive = CloudStorageManager.getInstance()
                        .getAccessToken(mActivity);
                if (tokenOneDrive != null) {
                    // Only the first element is stored, as the token whose presence decides
                    // whether onCreateView restores the OneDrive session and shows its logout
                    // action.
                    String token = tokenOneDrive[0];
                    AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, token);
                }
                mTextNameOneDrive.setText(
                        AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity));
                mButtonLogoutOneDrive.setVisibility(View.VISIBLE);

                continueInSharePage();
            } else {
                // On failure, provider 8 is selected again and the session logged out before the
                // login failure toast, matching GoogleDriveInfoTask.
                CloudStorageManager.setServiceProvider(8);
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {

                    @Override
                    public void onReturn(int requestType, int returnCode, String message,
                                         Object data) {

                    }

                    @Override
                    public void onProgress(int requestType, long current, long outOf) {

                    }
                });
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Runs after a local-only OneDrive logout. It blocks a pool thread through a login, a remote
     * logout and a second login, waiting on each listener in a 1 ms sleep loop, and shows no
     * progress dialog.
     */
    private class OneDriveLogoutTask extends AsyncTask<Void, Integer, Integer> {

        private int mReturnCode = -1;
        /**
         * Raised before each awaited call and lowered by that call's listener. It ends the
         * matching sleep loop in doInBackground.
         */
        private boolean mIsWaitingResponse = false;
        /**
         * Set only when the first login returns 0, and it decides whether the remote logout and
         * second login follow.
         */
        private boolean mIsLoginSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(8);

            // The flag is raised before login is called, so the wait loop below cannot miss a
            // listener that answers quickly.
            mIsWaitingResponse = true;
            mIsLoginSuccess = false;
            CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                @Override
                public void onReturn(int requestType, int returnCode, String message, Object data) {
                    // Cleared for every return code, including -2, so the wait ends whatever the
                    // outcome. Only code 0 marks the login as successful.
                    mIsWaitingResponse = false;
                    if (returnCode != -2) {
                        if (returnCode != 0) {
                            Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                        } else {
                            mIsLoginSuccess = true;
                        }
                    }
                }

                @Override
                public void onProgress(int request, long segment, long max) {
                }
            });

            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            // The remote logout runs only after a successful login. A logout returning 0 clears
            // the offline flag, so the next click on the OneDrive row takes the plain login path.
            if (mIsLoginSuccess) {
                mIsWaitingResponse = true;
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int requestType, int returnCode, String message, Object data) {
                        mIsWaitingResponse = false;
                        if (returnCode == 0) {
                            AppPreferenceManager.getInstance().setOfflineLogoutOneDrive(mActivity, false);
                        }
                    }

                    @Override
                    public void onProgress(int request, long segment, long max) {
                    }
                });
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // The second login is not waited on. Its listener starts OneDriveInfoTask on code
                // 0, and that task fetches the name, saves the token and opens the share page.
                CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int requestType, int returnCode, String message, Object data) {
                        if (returnCode != -2) {
                            if (returnCode != 0) {
                                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                            } else {
                                new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }

                    @Override
                    public void onProgress(int requestType, long current, long outOf9) {}
                });
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);
        }
    }
}
