/*
 * Builds the import screen, which offers phone contacts, local files and three cloud drives as
 * sources, and loads the chosen source's card files in AsyncTasks before pushing
 * ImportSelectorFragment. Cloud work goes through the process-wide CloudStorageManager, whose
 * active provider is a static setting, so each block calls setServiceProvider right before using
 * getInstance(). ListFilesTask sets no provider and lists from whichever one the info task that
 * started it selected. Results pass through static fields on ImportActivity (mClickedPosition, the
 * local and cloud file lists, mImportAdapter), and account names and tokens persist in
 * AppPreferenceManager and are restored when the view is built. A selector push that finishes
 * while the fragment is paused is deferred through mIsUpdate until onResume.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.ImportContactMain;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Every task is a non-static inner class, so each can read mActivity, the account views and the
 * pause flags of the fragment that started it.
 */
public class ImportFragment extends Fragment {
    private static final String TAG = "ImportFragment";
    /**
     * Assigned in onAttach and used by every view, preference, toast and cloud call in this file,
     * including the cloud checks made inside doInBackground on pool threads.
     */
    private Activity mActivity;

    /**
     * Account-name labels and logout buttons for each cloud service. onCreateView, the logout
     * listeners and the info tasks keep each button visible only while that service counts as
     * logged in.
     */
    private TextView mTextNameDropbox;
    private Button mButtonLogoutDropbox;
    private TextView mTextNameGoogleDrive;
    private Button mButtonLogoutGoogleDrive;
    private TextView mTextNameOneDrive;
    private Button mButtonLogoutOneDrive;

    /**
     * True between onPause and onResume. Tasks that finish in that window set mIsUpdate instead of
     * committing a fragment transaction.
     */
    private boolean mIsPause = false;
    /**
     * A pending request to show ImportSelectorFragment. onResume consumes it and clears it.
     */
    private boolean mIsUpdate = false;

    public ImportFragment() {
        // Empty constructor is required for Fragment re-creation.
        // Use `newInstance` instead.
    }

    /**
     * Builds the fragment with no arguments bundle, and nothing in this class reads arguments.
     */
    public static synchronized ImportFragment newInstance() {
        ImportFragment fragment = new ImportFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onCreateView and every task dereference mActivity, so they rely on attachment having
        // happened first.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id looked up below, because each result is used at once
        // for setText, setVisibility or a click listener.
        View view = inflater.inflate(R.layout.fragment_import, container, false);

        // region Show account name
        mTextNameDropbox = view.findViewById(R.id.textView_SecondaryText_Dropbox);
        mButtonLogoutDropbox = view.findViewById(R.id.textView_ActionButton_Dropbox);
        mTextNameGoogleDrive = view.findViewById(R.id.textView_SecondaryText_GoogleDrive);
        mButtonLogoutGoogleDrive = view.findViewById(R.id.textView_ActionButton_GoogleDrive);
        mTextNameOneDrive = view.findViewById(R.id.textView_SecondaryText_OneDrive);
        mButtonLogoutOneDrive = view.findViewById(R.id.textView_ActionButton_OneDrive);
        // endregion

        // region Back button
        FrameLayout frameLayout = view.findViewById(R.id.frameLayout_BackButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports RESULT_CANCELED to whatever started the host activity and then closes
                // it, so no import result is returned.
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });
        // endregion

        // region Import from phone contacts.
        LinearLayout linearLayoutPhoneContacts = view.findViewById(R.id.linearLayout_PhoneContacts);
        linearLayoutPhoneContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 marks phone contacts in the static field shared with ImportActivity.
                // Each tile writes its own number: 1 local, 2 Dropbox, 3 Google Drive, 4 OneDrive.
                ImportActivity.mClickedPosition = 0;
                Intent intent = new Intent(mActivity, ImportContactMain.class);
                // Started through the activity rather than the fragment, so the result for request
                // code 9020 goes to the host activity's onActivityResult.
                mActivity.startActivityForResult(intent, 9020);
            }
        });
        // endregion

        // region Import from local storage.
        TextView textViewStorageSpace = view.findViewById(R.id.textView_SecondaryText_LocalStorage);
        textViewStorageSpace.setText(FileManager.SDCARD_PATH);
        TextView textViewLocalAvailable = view.findViewById(R.id.textView_TertiaryText_LocalStorage);
        // The label shows SDCARD_PATH as the location, but the free space shown is measured on
        // BACKUP_PATH. Both values are computed once when the view is built and are not refreshed
        // later.
        textViewLocalAvailable.setText(mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " " + FileManager.getFileSizeString(FileUtil.getAvailableStorageSpace(FileManager.BACKUP_PATH)));

        LinearLayout linearLayoutLocalStorage = view.findViewById(R.id.linearLayout_LocalStorage);
        linearLayoutLocalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportActivity.mClickedPosition = 1;
                // THREAD_POOL_EXECUTOR runs this alongside other tasks instead of queueing it on
                // the serial default executor. The cloud tasks block their threads while polling,
                // so on the serial executor they would hold up everything behind them.
                new LocalStorageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // endregion

        // region Import from Dropbox.
        CloudStorageManager.setServiceProvider(6);
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutDropbox.setVisibility(View.VISIBLE);
            String username = AppPreferenceManager.getInstance().getUsernameDropbox(mActivity);
            mTextNameDropbox.setText(username);
        } else {
            mButtonLogoutDropbox.setVisibility(View.GONE);
        }

        mButtonLogoutDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The provider is selected again on click because the Google Drive region, run
                // last in onCreateView, and any task may have changed the shared selection since.
                CloudStorageManager.setServiceProvider(6);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudListener cloudListener = new CloudListener() {
                        @Override
                        public void onReturn(int service, int response, String msg, Object caller) {
                            // Clears the label and hides the button whatever response arrives.
                            // Unlike the other two services, no stored Dropbox preference is
                            // cleared here.
                            mTextNameDropbox.setText("");
                            mButtonLogoutDropbox.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int service, long bytesLeft, long bytesLength) {

                        }
                    };
                    CloudStorageManager.getInstance().logout(mActivity, 0, cloudListener);
                }
            }
        });

        LinearLayout linearLayoutDropbox = view.findViewById(R.id.linearLayout_Dropbox);
        linearLayoutDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, only a short toast is shown and mClickedPosition is left
                // unchanged.
                if (NetworkUtil.isConnected(mActivity)) {
                    ImportActivity.mClickedPosition = 2;
                    CloudStorageManager.setServiceProvider(6);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        // An existing session goes straight to fetching drive info, which chains
                        // into ListFilesTask on success.
                        new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudListener cloudListener = new CloudListener() {
                            @Override
                            public void onReturn(int service, int response, String msg, Object caller) {
                                // A cancelled login ends silently. Any non-zero response other
                                // than cancel shows the login-failed toast, and only 0 proceeds to
                                // drive info.
                                if (response == -2) { // CANCEL
                                    return;
                                }

                                if (0 == response) { // SUCCESS
                                    new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                else {
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onProgress(int service, long bytesLeft, long bytesLength) {

                            }
                        };

                        // The click handler returns at once, and everything after sign-in happens
                        // in the listener above.
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, cloudListener);
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Hides the whole Dropbox section when VersionManager.isKddiVersion is true. The listeners
        // above stay attached but cannot be reached.
        if (VersionManager.isKddiVersion(mActivity)) {
            LinearLayout linearLayoutDropboxSection = view.findViewById(R.id.linearLayout_Dropbox_section);
            linearLayoutDropboxSection.setVisibility(View.GONE);
        }
        // endregion

        // region Import from OneDrive.
        String accountOneDrive = AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity);
        String tokenOneDrive = AppPreferenceManager.getInstance().getTokenOneDrive(mActivity);
        // A stored non-empty OneDrive token is handed back to provider 8 along with the stored
        // username, so the logged-in row shown here comes from preferences. A null or empty token
        // hides the logout button.
        if (tokenOneDrive != null && tokenOneDrive.length() > 0) {
            CloudStorageManager.setServiceProvider(8);
            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, accountOneDrive, tokenOneDrive);
            mButtonLogoutOneDrive.setVisibility(View.VISIBLE);
            mTextNameOneDrive.setText(accountOneDrive);
        } else {
            mButtonLogoutOneDrive.setVisibility(View.GONE);
        }

        mButtonLogoutOneDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(8);
                // With a live session, the provider logout runs and its listener clears the label,
                // the button and the stored account and token whatever the response. With no
                // session, the same local state is cleared immediately, the manual token is
                // removed and the offline-logout flag is set.
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudListener cloudListener = new CloudListener() {
                        @Override
                        public void onReturn(int service, int response, String msg, Object caller) {
                            mTextNameOneDrive.setText("");
                            mButtonLogoutOneDrive.setVisibility(View.GONE);
                            AppPreferenceManager.getInstance().setAccountOneDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, "");
                        }

                        @Override
                        public void onProgress(int service, long bytesLeft, long bytesLength) {

                        }
                    };

                    CloudStorageManager.getInstance().logout(mActivity, 0, cloudListener);
                } else {
                    mTextNameOneDrive.setText("");
                    mButtonLogoutOneDrive.setVisibility(View.GONE);
                    AppPreferenceManager.getInstance().setAccountOneDrive(mActivity, "");
                    AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, "");
                    CloudStorageManager.getInstance().setAccessTokenManually(mActivity, null, null);
                    // This flag makes the next OneDrive tile click go through OneDriveLogoutTask
                    // instead of a plain login.
                    AppPreferenceManager.getInstance().setOfflineLogoutOneDrive(mActivity, true);
                }
            }
        });

        LinearLayout linearLayoutOneDrive = view.findViewById(R.id.linearLayout_OneDrive);
        linearLayoutOneDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    // Unlike the other clouds, OneDrive has three outcomes here: an existing
                    // session fetches drive info, a pending offline logout runs
                    // OneDriveLogoutTask, and otherwise a normal login starts.
                    ImportActivity.mClickedPosition = 4;
                    CloudStorageManager.setServiceProvider(8);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        if (AppPreferenceManager.getInstance().isOfflineLogoutOneDrive(mActivity)) {
                            // Since user has logged out, we must show log in page.
                            new OneDriveLogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            CloudListener cloudListener = new CloudListener() {
                                @Override
                                public void onReturn(int service, int response, String msg, Object caller) {
                                    if (response == -2) { // CANCEL
                                        return;
                                    }

                                    if (0 == response) { // SUCCESS
                                        new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onProgress(int service, long bytesLeft, long bytesLength) {

                                }
                            };

                            // Same response handling as the other tiles: cancel (-2) is silent, 0
                            // fetches drive info and any other code shows the login-failed toast.
                            CloudStorageManager.getInstance().login(mActivity, mActivity, 0, cloudListener);
                        }
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // endregion

        // region Import from Google Drive.
        CloudStorageManager.setServiceProvider(3);
        // Each time the view is created, provider 3 is logged out with a listener that ignores the
        // result, and only then are the stored account and token applied. isLoggedIn below is
        // asked after both steps.
        CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
            @Override
            public void onReturn(int i, int i1, String s, Object o) {

            }

            @Override
            public void onProgress(int i, long bytesLeft, long bytesLength) {

            }
        });

        String accountGoogleDrive = AppPreferenceManager.getInstance().getAccountGoogleDrive(mActivity);
        String tokenGoogleDrive = AppPreferenceManager.getInstance().getTokenGoogleDrive(mActivity);

        // The token is applied only when an account name is stored, and it is passed exactly as
        // read from preferences.
        if (accountGoogleDrive != null && accountGoogleDrive.length() > 0) {
            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, accountGoogleDrive, tokenGoogleDrive);
        }

        // This region runs last in onCreateView, so provider 3 stays the shared selection
        // afterwards until a click or task selects another.
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
            String username = AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity);
            mTextNameGoogleDrive.setText(username);
        } else {
            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
        }

        mButtonLogoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(3);
                // Only a live session is logged out, and without one the click does nothing. The
                // listener clears the label, the button and the stored Google Drive account and
                // token whatever the response.
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudListener cloudListener = new CloudListener() {
                        @Override
                        public void onReturn(int service, int response, String msg, Object caller) {
                            mTextNameGoogleDrive.setText("");
                            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                            AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                        }

                        @Override
                        public void onProgress(int service, long bytesLeft, long bytesLength) {

                        }
                    };

                    CloudStorageManager.getInstance().logout(mActivity, 0, cloudListener);
                }
            }
        });

        LinearLayout linearLayoutGoogleDrive = view.findViewById(R.id.linearLayout_GoogleDrive);
        linearLayoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    // Position 3 is recorded only when the network check passes. The flow then
                    // matches the other clouds: the info task runs for an existing session, and a
                    // login runs otherwise.
                    ImportActivity.mClickedPosition = 3;
                    CloudStorageManager.setServiceProvider(3);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudListener cloudListener = new CloudListener() {
                            @Override
                            public void onReturn(int service, int response, String msg, Object caller) {
                                if (response == -2) { // CANCEL
                                    return;
                                }
                                if (0 == response) { // SUCCESS
                                    // A successful login goes on to GoogleDriveInfoTask, which
                                    // saves the new account and token for the next view creation.
                                    new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                else {
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onProgress(int service, long bytesLeft, long bytesLength) {

                            }
                        };

                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, cloudListener);
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // endregion

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        // Replays a selector push that a task deferred while paused. The flag is cleared first so
        // the push happens once. Committing a fragment transaction after the host has saved its
        // state throws IllegalStateException, which is why the push was held back.
        if (mIsUpdate) {
            mIsUpdate = false;
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_ImportFragment, ImportSelectorFragment.newInstance()).addToBackStack(null).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before the host may save its state, so any task finishing from now on defers its
        // fragment transaction to onResume.
        mIsPause = true;
    }

    /**
     * Free space is total minus used. For example, mTotalSpace 1000 and mUsedSpace 250 send 750 to
     * getFileSizeString, prefixed with the Stor_CloudStorageAvailable text and a space.
     */
    private String getCloudSpaceString(CloudInfo driveInfo) {
        return mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " " + FileManager.getFileSizeString(driveInfo.mTotalSpace - driveInfo.mUsedSpace);
    }

    /**
     * Gathers readable .wcxf and .vcf files from the two local folders into ImportActivity's
     * static lists. It then fills the adapter and opens the selector, or reports that nothing was
     * found.
     */
    public class LocalStorageTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Stays null when the fragment was not alive at start, so onPostExecute checks for null
         * before dismissing.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show progress dialog.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                // The spinner is non-cancelable, ignores outside touches and keeps the screen on,
                // so the scan cannot be interrupted from the dialog.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // FileUtil returns the files ordered by last-modified time. Files failing
            // FileUtil.isReadableFile are dropped, so the selector sees only files that pass that
            // check.
            File[] files = FileUtil.listFilesByLastModifiedTime(new String[] {FileManager.WCXF_PATH}, new String[] {".wcxf"});
            // Each scan assigns a new list, so repeated clicks replace earlier results instead of
            // adding duplicates.
            ImportActivity.mLocalWCXFList = new ArrayList<>();
            for (File file : files) {
                if (FileUtil.isReadableFile(file)) {
                    ImportActivity.mLocalWCXFList.add(file);
                }
            }

            // The same scan is repeated for .vcf files in V_CARD_PATH, and its results go into the
            // separate VCF list.
            files = FileUtil.listFilesByLastModifiedTime(new String[] {FileManager.V_CARD_PATH}, new String[] {".vcf"});
            ImportActivity.mLocalVCFList = new ArrayList<>();
            for (File file : files) {
                if (FileUtil.isReadableFile(file)) {
                    ImportActivity.mLocalVCFList.add(file);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismiss progress dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            // Both lists empty gives the file-not-found toast. One non-empty list is enough, so 0
            // .wcxf files and 2 .vcf files still open the selector.
            if (ImportActivity.mLocalWCXFList.size() <= 0 && ImportActivity.mLocalVCFList.size() <= 0) {
                Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
            } else {
                // putItems reads the static lists filled in doInBackground, so it runs only after
                // the scan has completed.
                ImportActivity.mImportAdapter.putItems();
                // While paused, the transaction is not committed, and mIsUpdate hands it to
                // onResume instead.
                if (!mIsPause) {
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_ImportFragment, ImportSelectorFragment.newInstance()).addToBackStack(null).commit();
                } else {
                    mIsUpdate = true;
                }
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Lists .wcxf and then .vcf files in the WorldCard/data_exchange folder of the currently
     * selected cloud provider, storing them in ImportActivity's static cloud lists. It selects no
     * provider itself and relies on the info task that started it.
     */
    public class ListFilesTask extends AsyncTask<Void, Integer, Boolean> {
        ProgressDialog mProgressDialog = null;
        /**
         * Outcome fields written by the cloud callbacks and read after the wait loop.
         * mIsSuccessful turns false on any failure, and mIsNotFound is set when the folder is
         * missing or both lists are empty. mReturnCode and mListFilePath change only when a
         * listing step fails, so mReturnCode otherwise stays -1.
         */
        boolean mIsSuccessful = true;
        boolean mIsNotFound = false;
        /**
         * One busy flag per asynchronous step. They are volatile so the polling background thread
         * sees the writes made by the callbacks.
         */
        volatile boolean mIsGettingFolder = false;
        volatile boolean mIsListingWCXFs = false;
        volatile boolean mIsListingVCFs = false;
        int mReturnCode = -1;
        String mListFilePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // When not logged in, all cloud calls are skipped and false is returned. With
            // mReturnCode still -1, that leads to the generic list-failed toast.
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingFolder = true;
                // A false return from getFolder is treated as a failed start: success is cleared
                // and the busy flag is dropped at once, so the wait loop exits immediately.
                if (!CloudStorageManager.getInstance().getFolder(mActivity, "WorldCard", "data_exchange", 0, new CloudListener() {
                    @Override
                    public void onReturn(int service, int response, String msg, Object caller) {

                        if (0 == response) { // SUCCESS
                            // A successful response with no folder object counts as not-found
                            // rather than as a failure.
                            if (caller != null) {
                                final CloudEntry parentFolder = (CloudEntry) caller;
                                // The busy flag takes listFiles' boolean return, so a listing that
                                // fails to start leaves it false and is not waited on. It is
                                // assigned before mIsGettingFolder clears at the end of this
                                // callback, so the poll keeps waiting across the hand-off.
                                mIsListingWCXFs = CloudStorageManager.getInstance().listFiles(mActivity, parentFolder, ".wcxf", 0, new CloudListener() {
                                    @Override
                                    public void onReturn(int service, int response, String msg, Object caller) {
                                        if (0 == response) { // SUCCESS
                                            // The WCXF list is kept even if the following VCF
                                            // listing fails.
                                            ImportActivity.mCloudWCXFList = (ArrayList<CloudEntry>) caller;
                                            // The VCF listing starts only after the WCXF listing
                                            // succeeded, and its busy flag is set the same way
                                            // before mIsListingWCXFs clears.
                                            mIsListingVCFs = CloudStorageManager.getInstance().listFiles(mActivity, parentFolder, ".vcf", 0, new CloudListener() {
                                                @Override
                                                public void onReturn(int service, int response, String msg, Object caller) {
                                                    if (0 == response) { // SUCCESS
                                                        ImportActivity.mCloudVCFList = (ArrayList<CloudEntry>) caller;
                                                        // Either cloud list being non-null and non-empty
                                                        // fills the adapter. Null or empty for both sets
                                                        // mIsNotFound, which onPostExecute reports as a
                                                        // toast rather than a failure.
                                                        if ((ImportActivity.mCloudWCXFList != null && ImportActivity.mCloudWCXFList.size() > 0) || (ImportActivity.mCloudVCFList != null && ImportActivity.mCloudVCFList.size() > 0)) {
                                                            ImportActivity.mImportAdapter.putItems();
                                                        } else {
                                                            mIsNotFound = true;
                                                        }
                                                    } else {
                                                        mIsSuccessful = false;
                                                        mReturnCode = response;
                                                        // The folder path passes through
                                                        // StringUtil.filterNull and is kept for the -7 alert
                                                        // text.
                                                        mListFilePath = StringUtil.filterNull(parentFolder.mPath);
                                                    }
                                                    mIsListingVCFs = false;
                                                }

                                                @Override
                                                public void onProgress(int service, long bytesLeft, long bytesLength) {

                                                }
                                            });
                                        } else {
                                            mIsSuccessful = false;
                                            mReturnCode = response;
                                            mListFilePath = StringUtil.filterNull(parentFolder.mPath);
                                        }
                                        mIsListingWCXFs = false;
                                    }

                                    @Override
                                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                                    }
                                });
                            } else {
                                mIsNotFound = true;
                            }
                        } else {
                            mIsSuccessful = false;
                        }
                        // Cleared last in this callback, after any nested listing flag has been
                        // set.
                        mIsGettingFolder = false;
                    }

                    @Override
                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                    }
                })) {
                    mIsSuccessful = false;
                    mIsGettingFolder = false;
                }

                // Blocks this pool thread, checking every 100 ms, until the callback chain has
                // cleared all three flags. An interrupt only prints a stack trace and the loop
                // continues.
                while (mIsGettingFolder || mIsListingWCXFs || mIsListingVCFs) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mIsSuccessful = false;
            }

            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismiss progress dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }
            // result carries mIsSuccessful. Not-found still counts as success and gets its own
            // toast instead of the failure messages.
            if (result) {
                if (mIsNotFound) {
                    Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
                } else {
                    if (!mIsPause) {
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_ImportFragment, ImportSelectorFragment.newInstance()).addToBackStack(null).commit();
                    } else {
                        mIsUpdate = true;
                    }
                }
            } else {
                // Code -7 from either listing shows a non-cancelable alert with mListFilePath
                // formatted into the message. Any other failure shows the toast, including -1 when
                // the failure came before listing, such as not being logged in or getFolder
                // failing.
                if (mReturnCode == -7) // failed to get file list
                    new AlertDialog.Builder(mActivity).setMessage(String.format(getString(R.string.Tip_cloud_fail_to_get_file_list), mListFilePath)).setPositiveButton(R.string.Com_Button_OK,null).setCancelable(false).show();
                else
                    Toast.makeText(mActivity, R.string.Tip_ListFilesFailed, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Fetches Dropbox drive info for provider 6 to learn the display name. It then refreshes the
     * Dropbox row and starts ListFilesTask while provider 6 is still the shared selection.
     */
    public class DropboxInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        /**
         * Stays -1 when not logged in or when getDriveInfo does not start, and onPostExecute
         * treats that as a login failure.
         */
        int mReturnCode = -1;
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Selected again on this thread because the shared provider may have changed between
            // the click and the moment this task runs.
            CloudStorageManager.setServiceProvider(6);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service, int response, String msg, Object caller) {
                        mReturnCode = response;
                        if (mReturnCode == 0) {
                            final CloudInfo driveInfo = (CloudInfo) caller;
                            // Only the display name is stored, and the space figures in CloudInfo
                            // are not used by this task.
                            AppPreferenceManager.getInstance().setUsernameDropbox(mActivity, driveInfo.mDisplayName);
                        }

                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                    }
                })) {
                    mIsGettingDriveInfo = false;
                }
            }

            // Polls every 100 ms until the callback clears the flag. If no request was started,
            // the flag is already false and the loop is skipped.
            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismiss progress dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            // On success, the freshly stored name is shown and listing starts, relying on the
            // provider selected in doInBackground.
            if (mReturnCode == 0) {
                String username = AppPreferenceManager.getInstance().getUsernameDropbox(mActivity);
                mTextNameDropbox.setText(username);
                mButtonLogoutDropbox.setVisibility(View.VISIBLE);
                new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Failure only shows a toast, and the Dropbox session is left as it is, whereas
                // the Google Drive and OneDrive tasks log out.
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Works like the Dropbox task but for provider 3. On success it also persists the current
     * access token, so onCreateView can restore the session later.
     */
    public class GoogleDriveInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(3);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service, int response, String msg, Object caller) {
                        // The raw response is stored before the check, so any non-zero code
                        // reaches onPostExecute as a failure.
                        mReturnCode = response;
                        if (mReturnCode == 0) {
                            final CloudInfo driveInfo = (CloudInfo) caller;
                            AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, driveInfo.mDisplayName);
                        }

                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                    }
                })) {
                    mIsGettingDriveInfo = false;
                }
            }

            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismiss progress dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            if (mReturnCode == 0) {
                // Index 0 of getAccessToken is saved as the Google Drive account and index 1 as
                // its token. These are the values onCreateView hands back through
                // setAccessTokenManually.
                String[] accessToken = CloudStorageManager.getInstance().getAccessToken(mActivity);
                if (accessToken != null) {
                    String account = accessToken[0];
                    String token = accessToken[1];
                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, account);
                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, token);
                }
                String username = AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity);
                mTextNameGoogleDrive.setText(username);
                mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
                new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // On failure, provider 3 is logged out with a listener that ignores the outcome,
                // and then the login-failed toast is shown.
                CloudStorageManager.setServiceProvider(3);
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service, int response, String msg, Object caller) {

                    }

                    @Override
                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                    }
                });
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Works like the Dropbox task but for provider 8. On success it saves the display name as the
     * OneDrive username and stores the access token.
     */
    public class OneDriveInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(8);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service, int response, String msg, Object caller) {
                        mReturnCode = response;
                        if (mReturnCode == 0) {
                            final CloudInfo driveInfo = (CloudInfo) caller;
                            // onCreateView later passes this stored username as the account
                            // argument to setAccessTokenManually.
                            AppPreferenceManager.getInstance().setUsernameOneDrive(mActivity, driveInfo.mDisplayName);
                        }

                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                    }
                })) {
                    mIsGettingDriveInfo = false;
                }
            }

            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismiss progress dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            if (mReturnCode == 0) {
                // Only index 0 of the access token array is saved, and it is saved as the OneDrive
                // token.
                String[] accessToken = CloudStorageManager.getInstance().getAccessToken(mActivity);
                if (accessToken != null) {
                    String token = accessToken[0];
                    AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, token);
                }
                mTextNameOneDrive.setText(AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity));
                mButtonLogoutOneDrive.setVisibility(View.VISIBLE);
                new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // On failure, provider 8 is logged out with a listener that ignores the outcome,
                // and then the toast is shown.
                CloudStorageManager.setServiceProvider(8);
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service, int response, String msg, Object caller) {

                    }

                    @Override
                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                    }
                });
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Runs after an offline logout. It logs in, logs out and logs in again, waiting for each of
     * the first two steps on this background thread, and hands a successful second login to
     * OneDriveInfoTask.
     */
    private class OneDriveLogoutTask extends AsyncTask<Void, Integer, Integer> {
        private int mReturnCode = -1;
        private boolean mIsWaitingResponse = false;
        private boolean mIsLoginSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(8);

            // The flags are set before login so the wait loop cannot pass before the callback has
            // run.
            mIsWaitingResponse = true;
            mIsLoginSuccess = false;

            // Do log in
            CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                @Override
                public void onReturn(int service, int response, String msg, Object caller) {
                    mIsWaitingResponse = false;

                    // The wait flag is cleared before this return, so a cancel still ends the
                    // wait. mIsLoginSuccess stays false, so the logout and the second login are
                    // skipped.
                    if (response == -2) { // CANCEL
                        return;
                    }
                    if (0 == response) { // SUCCESS
                        mIsLoginSuccess = true;
                    } else {
                        Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onProgress(int service, long bytesLeft, long bytesLength) {

                }
            });

            // Wait for response
            while (mIsWaitingResponse) {
                // Checks every 1 ms. SystemClock.sleep ignores interrupts, so this loop only ends
                // when the callback clears the flag.
                SystemClock.sleep(1);
            }

            // Do log out if log in successfully
            if (mIsLoginSuccess) {
                mIsWaitingResponse = true;

                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service, int response, String msg, Object caller) {
                        mIsWaitingResponse = false;

                        if (response == 0) { // SUCCESS
                            // Only a successful logout clears the offline-logout flag. If it
                            // fails, the next OneDrive tile click comes back into this task.
                            AppPreferenceManager.getInstance().setOfflineLogoutOneDrive(mActivity, false);
                        }
                    }

                    @Override
                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                    }
                });

                // Wait for response
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // Do log in again
                CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service, int response, String msg, Object caller) {
                        if (response == -2) { // CANCEL
                            return;
                        }
                        if (0 == response) { // SUCCESS
                            new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onProgress(int service, long bytesLeft, long bytesLength) {

                    }
                });
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    /**
     * True only while the activity exists and is not finishing, and the fragment is added, not
     * being removed and not detached. Progress dialogs are created and dismissed only under this
     * check.
     */
    private boolean isFragmentAlive() {
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }
}
