/*
 * Runs the backup and restore screen. The user picks where backups go (a local folder, Dropbox,
 * Google Drive or OneDrive) and which format to write (a zip package or an exchange wcbk file),
 * then starts a backup or opens a list of existing backups. The checked destination is kept in the
 * static BackupRestoreActivity.mCheckedPosition: 0 is local, 1 to 3 are the cloud drives, and -1
 * means nothing is checked. Click handlers, the info tasks and the backup and list tasks all read
 * and write that value. CloudStorageManager is one shared client whose target drive is switched
 * with setServiceProvider, so each cloud action selects its provider first. A cloud backup runs as
 * BackupTask and then UploadTask, a restore runs as ListFilesTask, and when the activity is
 * started with the WCC_IMPORT extra, ExportTask exports every card and returns the file to the
 * caller.
 */
package com.zenvetia.bcr.worldcard.interfaces.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * The inner task classes are non-static, so they read and change this fragment's views, mActivity
 * and mBackupProgressDialog directly. They wait for cloud callbacks by polling volatile flags on a
 * pool thread and touch the views only from onPostExecute, which runs on the main thread.
 */
public class BackupRestoreFragment extends Fragment {

    private final static String TAG = "BackupRestoreFragment";

    private Button mButtonBackup;
    private Button mButtonRestore;
    private RadioButton mRadioButtonLocalStorage;
    private RadioButton mRadioButtonDropbox;
    private RadioButton mRadioButtonGoogleDrive;
    private RadioButton mRadioButtonOneDrive;
    private TextView mTextNameDropbox;
    private TextView mTextNameGoogleDrive;
    private TextView mTextNameOneDrive;
    private Button mButtonLogoutDropbox;
    private Button mButtonLogoutGoogleDrive;
    private Button mButtonLogoutOneDrive;
    /**
     * Held by the fragment rather than by a task because a cloud backup is split across two tasks.
     * BackupTask creates and shows the dialog, and UploadTask keeps advancing it and then
     * dismisses it. ExportTask uses the same field for its own dialog.
     */
    private ProgressDialog mBackupProgressDialog = null;
    private TextView mTextViewLastBackupTime;
    private TextView mTextViewLastBackupStorage;
    private TextView mTextViewLastRestoreTime;
    private TextView mTextViewLastRestoreFileName;
    private TextView mTextViewLastRestoreStorage;
    /**
     * Share of the progress bar given to the upload. The local zip or export step fills the
     * remaining share, 1 - 0.7, so a cloud backup shows 0 to 30 while building the file and 30 to
     * 100 while uploading.
     */
    private final double PERCENTAGE_OF_CLOUD_PROGRESS = 0.7;

    private RadioButton mRadioButtonLocalFormat;
    private RadioButton mRadioButtonExchangeFormat;
    /**
     * Set from the WCC_IMPORT intent extra in onCreateView. When true, the back button is hidden
     * and ExportTask starts as soon as the view is built.
     */
    private boolean mWccImport = false;
    /**
     * Captured in onAttach and used instead of getActivity() almost everywhere, including inside
     * cloud listeners and doInBackground, so those calls do not depend on the fragment still being
     * attached at that moment.
     */
    private Activity mActivity;

    /**
     * Creates a new instance of this fragment.
     */
    public static synchronized BackupRestoreFragment newInstance() {
        BackupRestoreFragment fragment = new BackupRestoreFragment();
        return fragment;
    }

    public BackupRestoreFragment() {
        // Required empty public constructor
    }

    /**
     * Runs before onCreateView, which relies on mActivity being set when it reads resources,
     * preferences and the login state.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_backuprestore, container, false);

        // The extra defaults to false, so an intent without WCC_IMPORT opens the normal
        // interactive screen.
        if (getActivity().getIntent() != null) {
            mWccImport = getActivity().getIntent().getBooleanExtra("WCC_IMPORT", false);
        }
        Log.i("Trace20210810", "mWccImport=" + mWccImport);

        // Each cloud row has a secondary text that shows the saved account name and a logout
        // button. Their visibility and text are set below from the login state of each provider.
        mTextNameDropbox = rootView.findViewById(R.id.textView_SecondaryText_Dropbox);
        mButtonLogoutDropbox = rootView.findViewById(R.id.textView_ActionButton_Dropbox);
        mTextNameGoogleDrive = rootView.findViewById(R.id.textView_SecondaryText_GoogleDrive);
        mButtonLogoutGoogleDrive = rootView.findViewById(R.id.textView_ActionButton_GoogleDrive);
        mTextNameOneDrive = rootView.findViewById(R.id.textView_SecondaryText_OneDrive);
        mButtonLogoutOneDrive = rootView.findViewById(R.id.textView_ActionButton_OneDrive);

        // Back button of title bar
        FrameLayout frameLayoutBackButton = rootView.findViewById(R.id.frameLayout_BackButton);
        // Leaving through the title bar reports RESULT_CANCELED, so the caller can tell this apart
        // from the RESULT_OK that ExportTask sets.
        frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });
        // INVISIBLE keeps the button's space in the title bar but removes the tap target while the
        // import export runs.
        if (mWccImport) {
            frameLayoutBackButton.setVisibility(View.INVISIBLE);
        }
        // Button of local storage
        mRadioButtonLocalStorage = rootView.findViewById(R.id.radioButton_LocalStorage);
        TextView textViewSecondaryText_LocalStorage =
                rootView.findViewById(R.id.textView_SecondaryText_LocalStorage);
        textViewSecondaryText_LocalStorage.setText(FileManager.BACKUP_PATH);

        TextView textViewTertiaryText_LocalStorage =
                rootView.findViewById(R.id.textView_TertiaryText_LocalStorage);
        // If the backup directory has not been set up yet, initDir fills in FileManager's paths so
        // the free-space lookup below has a real folder to measure.
        if (FileManager.BACKUP_PATH == null || FileManager.BACKUP_PATH.length() == 0) {
            FileManager.initDir(mActivity);
        }
        // Shows the free space of the volume holding BACKUP_PATH after the localized "available"
        // label, formatted by FileManager.getFileSizeString.
        textViewTertiaryText_LocalStorage.setText(
                mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) +
                            " " + FileManager.getFileSizeString(FileUtil.getAvailableStorageSpace(
                            FileManager.BACKUP_PATH)));
        LinearLayout linearLayout_LocalStorage = rootView.findViewById(R.id.linearLayout_LocalStorage);
        // uncheckAllRadioButton resets mCheckedPosition to -1, so the position must be set back to
        // 0 after checking the local row. Otherwise the backup and restore buttons would ignore
        // clicks.
        linearLayout_LocalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckAllRadioButton();
                mRadioButtonLocalStorage.setChecked(true);
                BackupRestoreActivity.mCheckedPosition = 0;
                enableBottomButtons();
            }
        });

        // Dropbox
        CloudStorageManager.setServiceProvider(6);

        // The shared client was just switched to provider code 6, which this screen pairs with
        // Dropbox, so this isLoggedIn and the username lookup refer to Dropbox.
        mRadioButtonDropbox = rootView.findViewById(R.id.radioButton_Dropbox);
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutDropbox.setVisibility(View.VISIBLE);
            mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
        } else {
            mButtonLogoutDropbox.setVisibility(View.GONE);
        }

        // Switches to provider 6 again on each tap because later code in onCreateView, and other
        // handlers, leave the shared client pointed at a different drive.
        mButtonLogoutDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(6);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(
                            mActivity, 0, new CloudListener() {
                                @Override
                                public void onReturn(
                                        int reason, int returnCode, String message, Object obj) {
                                    // The callback does not look at returnCode. The local state is
                                    // reset whenever logout reports back, and if Dropbox was the
                                    // checked destination the selection falls back to local
                                    // storage.
                                    if (mRadioButtonDropbox.isChecked()) {
                                        uncheckAllRadioButton();
                                        mRadioButtonLocalStorage.setChecked(true);
                                        BackupRestoreActivity.mCheckedPosition = 0;
                                    }
                                    // Clearing the saved name matters because DropboxInfoTask
                                    // shows this preference once a new session's drive info has
                                    // arrived.
                                    AppPreferenceManager.getInstance().setUsernameDropbox(mActivity, "");
                                    mTextNameDropbox.setText("");
                                    mButtonLogoutDropbox.setVisibility(View.GONE);
                                }
                                @Override
                                public void onProgress(int reason, long current, long total) {
                                    // Nothing
                                }
                            });
                }
            }
        });

        LinearLayout linearLayout_Dropbox = rootView.findViewById(R.id.linearLayout_Dropbox);
        // With a network, an existing session goes straight to DropboxInfoTask, which checks the
        // Dropbox radio on success. Otherwise an interactive login runs first. Without a network
        // only a toast is shown and the selection is unchanged.
        linearLayout_Dropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(6);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(
                                mActivity, mActivity, 0, new CloudListener() {
                                    @Override
                                    public void onReturn(
                                            int reason, int returnCode, String message, Object obj) {
                                        // Any non-zero code counts as a failed login. The screen
                                        // falls back to local storage and re-enables the buttons
                                        // so the user is not left with nothing checked.
                                        if (returnCode != 0) {
                                            uncheckAllRadioButton();
                                            mRadioButtonLocalStorage.setChecked(true);
                                            BackupRestoreActivity.mCheckedPosition = 0;
                                            enableBottomButtons();
                                            Toast.makeText(
                                                    mActivity, R.string.Sync_sentence_LoginFailed,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            // After a successful login the info task fetches the
                                            // display name and then selects Dropbox. The radio is
                                            // not checked here directly.
                                            new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }
                                    @Override
                                    public void onProgress(int reason, long current, long total) {
                                        // Nothing
                                    }
                                });
                    }
                } else {
                    // Network connection error
                    String toastText = getString(R.string.Net_network_error_unavailable);
                    Toast.makeText(mActivity, toastText, Toast.LENGTH_LONG).show();
                }
            }
        });

        // When VersionManager's check returns true the whole Dropbox section is hidden. Its
        // listeners are still attached but cannot be reached.
        boolean isKDDIVerion = VersionManager.isKddiVersion(mActivity);
        if (isKDDIVerion) {
            LinearLayout linearLayout_Dropbox_section =
                    rootView.findViewById(R.id.linearLayout_Dropbox_section);
            linearLayout_Dropbox_section.setVisibility(View.GONE);
        }

        // Google Drive
        CloudStorageManager.setServiceProvider(3);
        // The Google Drive session is logged out each time the view is built, and then set up
        // again below only from the account and token saved in preferences. What the screen shows
        // therefore depends on those two saved values, not on an older session.
        CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
            @Override
            public void onReturn(int reason, int returnCode, String message, Object obj) {
                // Nothing
            }
            @Override
            public void onProgress(int reason, long current, long total) {
                // Nothing
            }
        });

        // Restore the saved Google Drive account and token
        String accountGoogleDrive
                = AppPreferenceManager.getInstance().getAccountGoogleDrive(mActivity);
        String tokenGoogleDrive
                = AppPreferenceManager.getInstance().getTokenGoogleDrive(mActivity);
        // The token is passed as stored, even if empty, as long as an account name was saved. With
        // no saved account the client stays logged out.
        if (accountGoogleDrive != null && accountGoogleDrive.length() > 0) {
            CloudStorageManager.getInstance().setAccessTokenManually(
                    mActivity, accountGoogleDrive, tokenGoogleDrive);
        }

        // Button of Google Drive
        mRadioButtonGoogleDrive = rootView.findViewById(R.id.radioButton_GoogleDrive);
        // The provider is still 3 here, so this asks about Google Drive and decides whether its
        // logout button and saved username are shown.
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
            mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
        } else {
            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
        }

        // Clears the account, username and token together. View creation rebuilds the session from
        // the account and token, so leaving either one behind would bring the session back on the
        // next visit.
        mButtonLogoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(3);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(
                            mActivity, 0, new CloudListener() {
                                @Override
                                public void onReturn(
                                        int reason, int returnCode, String message, Object obj) {
                                    // As with Dropbox, a checked Google Drive row falls back to
                                    // local storage and position 0 after logout, whatever code the
                                    // callback receives.
                                    if (mRadioButtonGoogleDrive.isChecked()) {
                                        uncheckAllRadioButton();
                                        mRadioButtonLocalStorage.setChecked(true);
                                        BackupRestoreActivity.mCheckedPosition = 0;
                                    }
                                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                                    AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, "");
                                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                                    mTextNameGoogleDrive.setText("");
                                    mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                                }
                                @Override
                                public void onProgress(int reason, long current, long total) {
                                    // Nothing
                                }
                            });
                }
            }
        });

        LinearLayout linearLayout_GoogleDrive = rootView.findViewById(R.id.linearLayout_GoogleDrive);
        // Each tap resets the Google Drive session and then restores the saved credentials before
        // testing isLoggedIn, so the check reflects the saved token rather than whatever session
        // the client held before.
        linearLayout_GoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    // Reset the session, then restore the saved account token
                    CloudStorageManager.setServiceProvider(3);
                    // The code goes on right after calling logout and does not wait for this empty
                    // callback before restoring the token below.
                    CloudStorageManager.getInstance().logout(
                            mActivity, 0, new CloudListener() {
                                @Override
                                public void onProgress(int reason, long current, long totalSize) {
                                    // Nothing
                                }
                                @Override
                                public void onReturn(int reason, int returnCode, String message, Object obj) {
                                    // Nothing
                                }
                            });

                    String accountGoogleDrive
                            = AppPreferenceManager.getInstance().getAccountGoogleDrive(mActivity);
                    String tokenGoogleDrive
                            = AppPreferenceManager.getInstance().getTokenGoogleDrive(mActivity);
                    // Passing null for both values when no account is saved leaves the client
                    // without a session, so the interactive login branch runs.
                    if (accountGoogleDrive != null && accountGoogleDrive.length() > 0) {
                        CloudStorageManager.getInstance().setAccessTokenManually(mActivity, accountGoogleDrive, tokenGoogleDrive);
                    } else {
                        CloudStorageManager.getInstance().setAccessTokenManually(
                                mActivity, null, null);
                    }
                    // A restored session goes to GoogleDriveInfoTask, which saves the refreshed
                    // account and token and checks the radio. Otherwise a login runs, and its
                    // success path leads to the same task.
                    boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (isLoggedIn) {
                        new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(
                                mActivity, mActivity, 0, new CloudListener() {
                                    @Override
                                    public void onReturn(
                                            int reason, int returnCode, String message, Object obj) {
                                        if (returnCode != 0) {
                                            uncheckAllRadioButton();
                                            mRadioButtonLocalStorage.setChecked(true);
                                            BackupRestoreActivity.mCheckedPosition = 0;
                                            enableBottomButtons();
                                            Toast.makeText(
                                                    mActivity, R.string.Sync_sentence_LoginFailed,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }
                                    @Override
                                    public void onProgress(int reason, long current, long total) {
                                        // Nothing
                                    }
                                });
                    }
                } else {
                    // Network connection error
                    String toastText = getString(R.string.Net_network_error_unavailable);
                    Toast.makeText(mActivity, toastText, Toast.LENGTH_LONG).show();
                }
            }
        });

        // OneDrive
        CloudStorageManager.setServiceProvider(8);

        // Button of OneDrive
        mRadioButtonOneDrive = rootView.findViewById(R.id.radioButton_OneDrive);
        // User name and token of OneDrive
        String oneDriveUsername = AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity);
        // Both a saved username and a saved token are needed to restore the OneDrive session. The
        // token is handed over with an empty account string. The logout button's visibility here
        // follows these saved values, not an isLoggedIn call.
        String oneDriveToken = AppPreferenceManager.getInstance().getTokenOneDrive(mActivity);
        if (oneDriveUsername != null && oneDriveUsername.length() > 0
                && oneDriveToken != null && oneDriveToken.length() > 0) {
            // The active provider is 8 at this point, so the token is applied to the OneDrive
            // client.
            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", oneDriveToken);
            mButtonLogoutOneDrive.setVisibility(View.VISIBLE);
            mTextNameOneDrive.setText(oneDriveUsername);
        } else {
            mButtonLogoutOneDrive.setVisibility(View.GONE);
        }

        // Has two paths. With a live session it logs out through the cloud client and clears the
        // saved values in the callback. Without one it clears the same values at once and also
        // sets the offline-logout flag that the row click checks later.
        mButtonLogoutOneDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(8);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(
                            mActivity, 0, new CloudListener() {
                                @Override
                                public void onReturn(int reason, int returnCode, String message, Object obj) {
                                    // A checked OneDrive row falls back to local storage, the same
                                    // way as the other two drives.
                                    if (mRadioButtonOneDrive.isChecked()) {
                                        uncheckAllRadioButton();
                                        mRadioButtonLocalStorage.setChecked(true);
                                        BackupRestoreActivity.mCheckedPosition = 0;
                                    }
                                    AppPreferenceManager.getInstance().setAccountOneDrive(mActivity, "");
                                    AppPreferenceManager.getInstance().setUsernameOneDrive(mActivity, "");
                                    AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, "");
                                    CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", "");
                                    mTextNameOneDrive.setText("");
                                    mButtonLogoutOneDrive.setVisibility(View.GONE);
                                }
                                @Override
                                public void onProgress(int reason, long current, long total) {
                                    // Nothing
                                }
                            });
                } else {
                    // Not logged in, so there is nothing to call. The saved account, username and
                    // token are cleared locally, and the empty token is pushed into the client as
                    // well.
                    if (mRadioButtonOneDrive.isChecked()) {
                        uncheckAllRadioButton();
                        mRadioButtonLocalStorage.setChecked(true);
                        BackupRestoreActivity.mCheckedPosition = 0;
                    }
                    AppPreferenceManager.getInstance().setAccountOneDrive(mActivity, "");
                    AppPreferenceManager.getInstance().setUsernameOneDrive(mActivity, "");
                    AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, "");
                    CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", "");
                    // Records that the cloud session was not ended on the server. The next
                    // OneDrive tap without a session runs OneDriveLogoutTask instead of a plain
                    // login.
                    AppPreferenceManager.getInstance().setOfflineLogoutOneDrive(mActivity, true);
                    mTextNameOneDrive.setText("");
                    mButtonLogoutOneDrive.setVisibility(View.GONE);
                }
            }
        });

        LinearLayout linearLayout_OneDrive = rootView.findViewById(R.id.linearLayout_OneDrive);
        // The guard uses the saved username, not the saved account. setOfflineLogoutOneDrive and
        // the logout handler clear both, but only the username and token decide whether the token
        // is restored here.
        linearLayout_OneDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(8);

                    String accountOneDrive
                            = AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity);
                    String tokenOneDrive
                            = AppPreferenceManager.getInstance().getTokenOneDrive(mActivity);
                    // As at view creation, only the token is passed, with an empty account. With
                    // no saved username, null values leave the client logged out.
                    if (accountOneDrive != null && accountOneDrive.length() > 0) {
                        CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", tokenOneDrive);
                    } else {
                        CloudStorageManager.getInstance().setAccessTokenManually(mActivity, null, null);
                    }

                    boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (isLoggedIn) {
                        new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // When the offline-logout flag is set, OneDriveLogoutTask ends the old
                        // session on the server before a fresh login. Otherwise an ordinary login
                        // starts and leads to OneDriveInfoTask on success.
                        if (AppPreferenceManager.getInstance().isOfflineLogoutOneDrive(mActivity)) {
                            new OneDriveLogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            CloudStorageManager.getInstance().login(
                                    mActivity, mActivity, 0, new CloudListener() {
                                        @Override
                                        public void onReturn(
                                                int reason, int returnCode, String message, Object obj) {
                                            if (returnCode != 0) {
                                                uncheckAllRadioButton();
                                                mRadioButtonLocalStorage.setChecked(true);
                                                BackupRestoreActivity.mCheckedPosition = 0;
                                                enableBottomButtons();
                                                Toast.makeText(
                                                        mActivity, R.string.Sync_sentence_LoginFailed,
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        }
                                        @Override
                                        public void onProgress(int reason, long current, long total) {
                                            // Nothing
                                        }
                                    });
                        }
                    }
                } else {
                    // Network connection error
                    String toastText = getString(R.string.Net_network_error_unavailable);
                    Toast.makeText(mActivity, toastText, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Refresh
        uncheckAllRadioButton();

        // Start with local storage checked; a logged-in cloud storage of the last backup checks itself later
        mRadioButtonLocalStorage.setChecked(true);
        BackupRestoreActivity.mCheckedPosition = 0;
        // The stored code is a long cast to int. Local backups store -1, which matches no case, so
        // local storage stays checked. The shared provider is still OneDrive's code 8 from the
        // block above, so each case switches to its own provider before asking isLoggedIn.
        int backupStorage = (int) AppPreferenceManager.getInstance().getLastBackupStorage(mActivity);
        // A cloud destination is checked again only when a network is available and a session
        // already exists. The info task checks the radio and sets the position when it succeeds,
        // so a failure leaves local storage selected.
        switch (backupStorage) {
            case 6:
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(6);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case 3:
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(3);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case 8:
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(8);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
        }

        // Local File Format
        mRadioButtonLocalFormat = rootView.findViewById(R.id.radioButton_Local_Format);
        // A tap changes the format only when the other option is checked, so repeated taps on the
        // selected row do nothing. The saved value 0 makes BackupTask and UploadTask use the zip
        // package.
        LinearLayout linearLayout_Local_Format = rootView.findViewById(R.id.linearLayout_Local_Format);
        linearLayout_Local_Format.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRadioButtonExchangeFormat.isChecked()) {
                    mRadioButtonExchangeFormat.setChecked(false);
                    mRadioButtonLocalFormat.setChecked(true);
                    // getActivity() is used here instead of mActivity. Both refer to the host
                    // activity while the fragment is attached.
                    AppPreferenceManager.getInstance().setBackupFormat(getActivity(), 0);
                }
            }
        });

        // Exchange File Format
        mRadioButtonExchangeFormat = rootView.findViewById(R.id.radioButton_Exchange_Format);
        // Saves 1 for the exchange format. The backup, upload and restore paths test the
        // preference only for equal to or not equal to 0.
        LinearLayout linearLayout_Exchange_Format = rootView.findViewById(R.id.linearLayout_Exchange_Format);
        linearLayout_Exchange_Format.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRadioButtonLocalFormat.isChecked()) {
                    mRadioButtonLocalFormat.setChecked(false);
                    mRadioButtonExchangeFormat.setChecked(true);
                    AppPreferenceManager.getInstance().setBackupFormat(getActivity(), 1);
                }
            }
        });

        // Apply the saved backup format
        if (AppPreferenceManager.getInstance().getBackupFormat(getActivity()) == 0) {
            mRadioButtonLocalFormat.setChecked(true);
            mRadioButtonExchangeFormat.setChecked(false);
        } else {
            // Any saved value other than 0 checks the exchange option, which matches the != 0
            // tests in BackupTask and UploadTask.
            mRadioButtonLocalFormat.setChecked(false);
            mRadioButtonExchangeFormat.setChecked(true);
        }

        // Button for back up
        mButtonBackup = rootView.findViewById(R.id.button_Backup);
        // Does nothing while the position is -1. A backup starts only when at least one card
        // exists. For a cloud destination the network is checked and the provider is matched to
        // the checked row before BackupTask runs.
        mButtonBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BackupRestoreActivity.mCheckedPosition >= 0) {
                    // Uses the same querySimpleCardList call that BackupTask and ExportTask later
                    // use to collect card IDs, so an empty result here means there is nothing to
                    // write.
                    boolean isAtLeastOneCard = false;
                    LinkedList<CardModel> cardList
                            = Card.querySimpleCardList(mActivity, 1, false);
                    if (cardList.size() > 0) {
                        isAtLeastOneCard = true;
                    }

                    if (isAtLeastOneCard) {
                        // Position 0 builds the zip or wcbk straight into BACKUP_PATH. Positions 1
                        // to 3 build a temporary file that UploadTask sends after BackupTask
                        // finishes.
                        switch (BackupRestoreActivity.mCheckedPosition) {
                            case 0:
                                // Local storage
                                new BackupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                // Cloud storage
                                if (NetworkUtil.isConnected(mActivity)) {
                                    // Required because UploadTask uses whichever provider is
                                    // current when it runs, and the shared client may still point
                                    // at the provider last used during view creation or by another
                                    // row.
                                    applyCheckedServiceProvider();
                                    new BackupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    String toastText = getString(R.string.Net_network_error_unavailable);
                                    Toast.makeText(mActivity, toastText, Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                    } else {
                        Toast.makeText(mActivity, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Button for restore
        mButtonRestore = rootView.findViewById(R.id.button_Restore);
        // Position -1 matches no case, so a tap with nothing checked has no effect. Reason 0 tells
        // ListFilesTask to open the selector fragment on success.
        mButtonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cloud cases select the matching provider before listing, because
                // ListFilesTask asks the shared client for the WorldCard/Backup folder of
                // whichever drive is current.
                switch (BackupRestoreActivity.mCheckedPosition) {
                    case 0:
                        // Local storage
                        BackupRestoreActivity.mListFileReason = 0;
                        new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // Cloud storage
                        if (NetworkUtil.isConnected(mActivity)) {
                            applyCheckedServiceProvider();
                            BackupRestoreActivity.mListFileReason = 0;
                            new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            String toastText = getString(R.string.Net_network_error_unavailable);
                            Toast.makeText(mActivity, toastText, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });

        // The buttons are only ever enabled in this fragment. This call and the ones in the
        // selection paths make sure they can be used once a destination is checked.
        enableBottomButtons();

        // History
        mTextViewLastBackupTime = rootView.findViewById(R.id.textView_LastBackupTime);
        mTextViewLastBackupStorage = rootView.findViewById(R.id.textView_LastBackupStorage);
        mTextViewLastRestoreTime = rootView.findViewById(R.id.textView_LastRestoreTime);
        mTextViewLastRestoreFileName = rootView.findViewById(R.id.textView_LastRestoreFileName);
        mTextViewLastRestoreStorage = rootView.findViewById(R.id.textView_LastRestoreStorage);
        // Runs after all five history views are found. refreshHistoryInfo skips any view that is
        // still null, so calls made before this point do nothing.
        refreshHistoryInfo();

        // The import path opens the card database itself, and ExportTask closes it in
        // onPostExecute. With no cards the activity finishes at once with RESULT_CANCELED, the
        // same result as the back button.
        if (mWccImport) {
            Log.i("Trace20210810", "querySimpleCardList");
            Card.openDatabase(mActivity);
            LinkedList<CardModel> cardList = Card.querySimpleCardList(mActivity, 1, false);
            if (cardList.size() > 0) {
                BackupRestoreActivity.mCheckedPosition = 0;
                Log.i("Trace20210810", "ExportTask");

                // Position 0 is set before the export. The ExportTask handler does not read it,
                // but the value stays consistent with a local destination.
                new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // The toast is shown just before the activity finishes, so it tells the caller's
                // user why the export returned nothing.
                Toast.makeText(mActivity, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                if (mWccImport) {
                    mActivity.setResult(Activity.RESULT_CANCELED);
                    mActivity.finish();
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on resume shows any time, storage or file name recorded while the selector or
        // editor fragment was on top.
        refreshHistoryInfo();
    }

    /**
     * Reads the last backup and restore records from AppPreferenceManager and shows them. Stored
     * times are in UTC in the format written by mRecordBackupTime and are shown in the device's
     * default zone. A storage code becomes the local label or a drive label followed by " / " and
     * the saved account name.
     */
    public void refreshHistoryInfo() {
        // Last backup time
        if (mTextViewLastBackupTime != null) {
            String lastBackupTime = AppPreferenceManager.getInstance().getLastBackupTime(mActivity);
            if (StringUtil.isValid(lastBackupTime)) {
                try {
                    // The literal Z in the input pattern is matched as text while the zone is
                    // fixed to UTC, so the stored instant is parsed as UTC and printed in the
                    // device zone as year/month/day hours:minutes:seconds.
                    lastBackupTime = DateTimeUtil.changeDateFormat(
                            lastBackupTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"),
                            "yyyy'/'MM'/'dd' 'HH':'mm':'ss", TimeZone.getDefault());
                    mTextViewLastBackupTime.setText(lastBackupTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // An invalid or missing stored time shows the "no last backup" text. A parse
                // failure instead leaves the view's previous text unchanged.
                mTextViewLastBackupTime.setText(R.string.Tip_NoLastBackupTime);
            }
        }

        // Last backup storage/account
        if (mTextViewLastBackupStorage != null) {
            int lastBackupStorage
                    = (int) AppPreferenceManager.getInstance().getLastBackupStorage(mActivity);
            String lastBackupStorageUsername
                    = AppPreferenceManager.getInstance().getLastBackupStorageUsername(mActivity);
            // -1 is the code BackupTask stores for a local backup. 6, 3 and 8 are the provider
            // codes UploadTask stores from CloudStorageManager.getServiceProvider(). Any other
            // value clears the label.
            switch (lastBackupStorage) {
                case -1:
                    mTextViewLastBackupStorage.setText(getString(R.string.Stor_LocalStorage));
                    break;
                case 6:
                    mTextViewLastBackupStorage.setText(
                            getString(R.string.Stor_Dropbox) + " / " + lastBackupStorageUsername);
                    break;
                case 3:
                    mTextViewLastBackupStorage.setText(
                            getString(R.string.Stor_GoogleDrive) + " / " + lastBackupStorageUsername);
                    break;
                case 8:
                    mTextViewLastBackupStorage.setText(
                            getString(R.string.Stor_OneDrive) + " / " + lastBackupStorageUsername);
                    break;
                default:
                    mTextViewLastBackupStorage.setText("");
                    break;
            }
        }

        // Last restore storage/account
        if (mTextViewLastRestoreStorage != null) {
            int lastRestoreStorage
                    = (int) AppPreferenceManager.getInstance().getLastRestoreStorage(mActivity);
            String lastRestoreStorageUsername
                    = AppPreferenceManager.getInstance().getLastRestoreStorageUsername(mActivity);
            switch (lastRestoreStorage) {
                case -1:
                    mTextViewLastRestoreStorage.setText(getString(R.string.Stor_LocalStorage));
                    break;
                case 6:
                    mTextViewLastRestoreStorage.setText(
                            getString(R.string.Stor_Dropbox) + " / " + lastRestoreStorageUsername);
                    break;
                case 3:
                    mTextViewLastRestoreStorage.setText(
                            getString(R.string.Stor_GoogleDrive) + " / " + lastRestoreStorageUsername);
                    break;
                case 8:
                    mTextViewLastRestoreStorage.setText(
                            getString(R.string.Stor_OneDrive) + " / " + lastRestoreStorageUsername);
                    break;
                default:
                    mTextViewLastRestoreStorage.setText("");
                    break;
            }

            // Last restore time
            if (mTextViewLastRestoreTime != null) {
                // The restore time is updated only when the storage label just set is non-empty.
                // With an unknown storage code the view keeps whatever text it had before.
                String lastRestoreStorageString = mTextViewLastRestoreStorage.getText().toString();
                if (StringUtil.isValid(lastRestoreStorageString)) {
                    String lastRestoreTime
                            = AppPreferenceManager.getInstance().getLastRestoreTime(mActivity);
                    if (StringUtil.isValid(lastRestoreTime)) {
                        try {
                            lastRestoreTime = DateTimeUtil.changeDateFormat(
                                    lastRestoreTime, "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm':'ss",
                                    TimeZone.getDefault());
                            mTextViewLastRestoreTime.setText(lastRestoreTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mTextViewLastRestoreTime.setText(R.string.Tip_NoLastRestoreTime);
                    }
                }
            }

            // Last restore file name
            if (mTextViewLastRestoreFileName != null) {
                // The same gate applies to the file name. A valid storage but no stored name
                // clears the view rather than keeping old text.
                String lastRestoreStorageString = mTextViewLastRestoreStorage.getText().toString();
                if (StringUtil.isValid(lastRestoreStorageString)) {
                    String lastRestoreFileName
                            = AppPreferenceManager.getInstance().getLastRestoreFileName(mActivity);
                    if (StringUtil.isValid(lastRestoreFileName)) {
                        mTextViewLastRestoreFileName.setText(lastRestoreFileName);
                    } else {
                        mTextViewLastRestoreFileName.setText("");
                    }
                }
            }
        }
    }

    /**
     * Leaves the position at -1. Every caller checks one radio and sets the matching position
     * afterwards, and while it stays -1 the backup and restore buttons ignore taps.
     */
    void uncheckAllRadioButton() {
        mRadioButtonLocalStorage.setChecked(false);
        mRadioButtonDropbox.setChecked(false);
        mRadioButtonGoogleDrive.setChecked(false);
        mRadioButtonOneDrive.setChecked(false);
        BackupRestoreActivity.mCheckedPosition = -1;
    }

    /**
     * Only enables. Both buttons stay enabled once this runs.
     */
    void enableBottomButtons() {
        mButtonBackup.setEnabled(true);
        mButtonRestore.setEnabled(true);
    }

    /**
     * Sets the cloud provider that matches the checked radio position.
     */
    private void applyCheckedServiceProvider() {
        // Maps the radio position to a provider code: 1 to 6, 2 to 3, and 3 to 8. These match the
        // positions set by DropboxInfoTask, GoogleDriveInfoTask and OneDriveInfoTask. Positions 0
        // and -1 leave the current provider unchanged.
        switch (BackupRestoreActivity.mCheckedPosition) {
            case 1:
                CloudStorageManager.setServiceProvider(6);
                break;
            case 2:
                CloudStorageManager.setServiceProvider(3);
                break;
            case 3:
                CloudStorageManager.setServiceProvider(8);
                break;
        }
    }

    /**
     * Free space is total minus used. For example, 15,000 total and 4,000 used bytes give 11,000,
     * which is formatted by getFileSizeString after the localized "available" label.
     */
    private String getCloudSpaceString(CloudInfo info) {
        return mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " "
                + FileManager.getFileSizeString(info.mTotalSpace - info.mUsedSpace);
    }

    /**
     * Every condition must hold: the activity is known and not finishing, and the fragment is
     * added, not being removed and not detached. The spinner dialogs are created and dismissed
     * only when this is true.
     */
    private boolean isFragmentAlive() {
        Activity activity = mActivity;
        return activity != null && !activity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

    /**
     * Confirms a Google Drive session by fetching drive info on a pool thread and saving the
     * display name. On the main thread it then saves the current account and token, shows the name
     * and checks the Google Drive row at position 2. On failure it logs the client out and shows a
     * login-failed toast.
     */
    public class GoogleDriveInfoTask extends AsyncTask<Void, Integer, Integer> {

        ProgressDialog mProgressDialog = null;
        /**
         * Starts at -1, so when no session exists, or when the drive-info call never reports back,
         * onPostExecute takes the failure branch.
         */
        int mReturnCode = -1;
        /**
         * volatile so that a write made by the listener on any thread is seen by the polling loop
         * in doInBackground.
         */
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(
                        mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Sets the provider again on the worker thread because the shared client may have been
            // switched between the click and this task starting.
            CloudStorageManager.setServiceProvider(3);
            boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (isLoggedIn) {
                // The flag is set before getDriveInfo is called, so a callback that fires
                // before the call returns is not overwritten.
                mIsGettingDriveInfo = true;
                boolean isStarted = CloudStorageManager.getInstance().getDriveInfo(
                        mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(
                                    int reason, int returnCode, String message, Object obj) {
                                mReturnCode = returnCode;
                                if (mReturnCode == 0) {
                                    AppPreferenceManager.getInstance().setUsernameGoogleDrive(
                                            mActivity, ((CloudInfo)obj).mDisplayName);
                                    mIsGettingDriveInfo = false;
                                } else {
                                    mIsGettingDriveInfo = false;
                                }
                            }
                            @Override
                            public void onProgress(int reason, long current, long total) {
                                // Nothing
                            }
                        });
                // A false return from getDriveInfo clears the flag so the loop below ends at once
                // and the task reports whatever mReturnCode holds, -1 unless a callback already
                // set it.
                if (!isStarted) {
                    mIsGettingDriveInfo = false;
                }
            }

            // Polls every 10 ms on the pool thread until the listener clears the flag. An
            // interrupt only prints the stack trace and the loop keeps waiting.
            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // The dialog is dismissed only while the fragment is alive. The finally block
                // drops the reference either way, and any exception from dismiss is swallowed.
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignored
            } finally {
                mProgressDialog = null;
            }

            if (mReturnCode == 0) {

                // Needs at least two entries. Element 0 is saved as the account and element 1 as
                // the token, which are the pair passed back through setAccessTokenManually when
                // the view is next built.
                String[] cloudAccessToken=CloudStorageManager.getInstance().getAccessToken(mActivity);
                if(cloudAccessToken!=null && cloudAccessToken.length>=2)
                {
                    String accessAccount=cloudAccessToken[0];
                    String accessToken=cloudAccessToken[1];
                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, accessAccount);
                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, accessToken);
                }
                // The name shown here was written by the listener in doInBackground before the
                // loop ended.
                mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
                mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
                // Check Google Drive
                uncheckAllRadioButton();
                mRadioButtonGoogleDrive.setChecked(true);
                BackupRestoreActivity.mCheckedPosition = 2;
                enableBottomButtons();
            } else {
                // Only the live session is logged out. The saved account and token are kept, so
                // the next tap on the row restores them and tries again.
                CloudStorageManager.setServiceProvider(3);
                CloudStorageManager.getInstance().logout(
                        mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(
                                    int reason, int returnCode, String message, Object obj) {
                                // Nothing
                            }
                            @Override
                            public void onProgress(int reason, long current, long total) {
                                // Nothing
                            }
                        });
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed,
                           Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Follows the same pattern as GoogleDriveInfoTask with provider 6. Success saves the Dropbox
     * display name and checks the Dropbox row at position 1. Failure only shows a toast and leaves
     * the session and saved values as they are.
     */
    public class DropboxInfoTask extends AsyncTask<Void, Integer, Integer> {

        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(
                        mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(6);
            boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (isLoggedIn) {
                // The flag is set before getDriveInfo is called, so a callback that arrives before
                // the call returns does not leave the flag true for ever.
                mIsGettingDriveInfo = true;
                boolean isStarted = CloudStorageManager.getInstance().getDriveInfo(
                        mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(
                                    int reason, int returnCode, String message, Object obj) {
                                mReturnCode = returnCode;
                                if (mReturnCode == 0) {
                                    AppPreferenceManager.getInstance().setUsernameDropbox(
                                            mActivity, ((CloudInfo)obj).mDisplayName);
                                    mIsGettingDriveInfo = false;
                                } else {
                                    mIsGettingDriveInfo = false;
                                }
                            }
                            @Override
                            public void onProgress(int reason, long current, long total) {
                                // Nothing
                            }
                        });
                if (!isStarted) {
                    mIsGettingDriveInfo = false;
                }
            }

            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignored
            } finally {
                mProgressDialog = null;
            }

            // Success depends only on the code stored by the listener. The result passed to this
            // method carries the same value.
            if (mReturnCode == 0) {
                mTextNameDropbox.setText(
                        AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
                mButtonLogoutDropbox.setVisibility(View.VISIBLE);
                // Check Dropbox
                uncheckAllRadioButton();
                mRadioButtonDropbox.setChecked(true);
                BackupRestoreActivity.mCheckedPosition = 1;
                enableBottomButtons();
            } else {
                // The current selection is not changed on failure, so a Dropbox row checked
                // earlier stays checked.
                Toast.makeText(
                        mActivity, R.string.Sync_sentence_LoginFailed,
                        Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Follows the same pattern with provider 8. Success saves the OneDrive display name and the
     * current token and checks the OneDrive row at position 3. Failure logs the client out and
     * shows a toast.
     */
    public class OneDriveInfoTask extends AsyncTask<Void, Integer, Integer> {

        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(
                        mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(8);
            boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (isLoggedIn) {
                mIsGettingDriveInfo = true;
                boolean isStarted = CloudStorageManager.getInstance().getDriveInfo(
                        mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(
                            int reason, int returnCode, String message, Object obj) {
                        mReturnCode = returnCode;
                        if (mReturnCode == 0) {

                            AppPreferenceManager.getInstance().setUsernameOneDrive(
                                    mActivity, ((CloudInfo)obj).mDisplayName);
                            mIsGettingDriveInfo = false;
                        } else {
                            mIsGettingDriveInfo = false;
                        }
                    }
                    @Override
                    public void onProgress(int reason, long current, long total) {
                        // Nothing
                    }
                });
                if (!isStarted) {
                    mIsGettingDriveInfo = false;
                }
            }

            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignored
            } finally {
                mProgressDialog = null;
            }

            if (mReturnCode == 0) {

                // Only a null array is checked for before reading element 0.
                String[] cloudAccessToken = CloudStorageManager.getInstance().getAccessToken(mActivity);
                // The first element is saved as the OneDrive token. View creation and the row
                // click later pass it back through setAccessTokenManually together with an empty
                // account.
                if (cloudAccessToken != null) {
                    String accessToken = cloudAccessToken[0];
                    AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, accessToken);
                }

                mTextNameOneDrive.setText(
                        AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity));
                mButtonLogoutOneDrive.setVisibility(View.VISIBLE);
                // Check OneDrive
                uncheckAllRadioButton();
                mRadioButtonOneDrive.setChecked(true);
                BackupRestoreActivity.mCheckedPosition = 3;
                enableBottomButtons();
            } else {
                // The saved username and token are kept, so a later tap restores them before
                // deciding between the info task and a login.
                CloudStorageManager.setServiceProvider(8);
                CloudStorageManager.getInstance().logout(
                        mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(
                                    int reason, int returnCode, String message, Object obj) {
                                // Nothing
                            }
                            @Override
                            public void onProgress(int reason, long current, long total) {
                                // Nothing
                            }
                        });
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed,
                        Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Collects the available backups for the checked destination into BackupRestoreActivity's
     * static lists and hands them to the shared adapter. onPostExecute then acts on
     * mListFileReason: 0 opens the selector or reports not-found and errors, and 1 quietly opens
     * the editor when files exist.
     */
    public class ListFilesTask extends AsyncTask<Void, Integer, Boolean> {

        ProgressDialog mProgressDialog = null;
        /**
         * Failure and "nothing found" are kept apart. A true result with mIsNotFound set shows a
         * file-not-found toast, while a false result shows an error.
         */
        boolean mIsSuccessful = true;
        /**
         * Set when the folder or file list comes back empty, or when none of the files has a .zip
         * or .wcbk name.
         */
        boolean mIsNotFound = false;
        volatile boolean mIsGettingFolder = false;
        volatile boolean mIsListingFiles = false;
        int mReturnCode = -1;
        /**
         * Filled only when the cloud listing fails, and formatted into the dialog shown for return
         * code -7.
         */
        String mListFilePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(
                        mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The position is read on the worker thread and may differ from the one at click time
            // if the selection changed in between. Position -1 reaches the default branch.
            switch (BackupRestoreActivity.mCheckedPosition) {
                case 0:
                    mIsSuccessful = true;
                    // Only .zip and .wcbk files in BACKUP_PATH are listed, ordered by
                    // last-modified time, and that order is kept inside each of the two groups
                    // below.
                    File[] fileArray =
                            FileUtil.listFilesByLastModifiedTime(
                                    new String[] { FileManager.BACKUP_PATH },
                                    new String[] { ".zip", ".wcbk" });
                    if (fileArray != null && fileArray.length > 0) {
                        // Zip backups first, then wcbk backups
                        BackupRestoreActivity.mLocalFileList = new ArrayList<>();
                        for (File file : fileArray) {
                            // Two passes put every readable zip before every readable wcbk. For
                            // example, files listed as a.wcbk, b.zip, c.zip become b.zip, c.zip,
                            // a.wcbk. Unreadable files are dropped.
                            if (FileUtil.isReadableFile(file) && file.getAbsolutePath().endsWith(".zip")) {
                                BackupRestoreActivity.mLocalFileList.add(file);
                            }
                        }

                        for (File file : fileArray) {
                            if (FileUtil.isReadableFile(file) && file.getAbsolutePath().endsWith(".wcbk")) {
                                BackupRestoreActivity.mLocalFileList.add(file);
                            }
                        }
                        // If files exist but none is readable, the list is empty and the result is
                        // reported as not found, not as a failure.
                        if (BackupRestoreActivity.mLocalFileList != null
                                && BackupRestoreActivity.mLocalFileList.size() > 0) {
                            BackupRestoreActivity.mBackupRestoreEditorAdapter.putItems(true);
                        } else {
                            mIsNotFound = true;
                        }
                    } else {
                        // A missing or empty directory is also "not found", and mIsSuccessful
                        // stays true.
                        mIsNotFound = true;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    // Uses the provider chosen before the task started: the restore click applies
                    // the checked row, and UploadTask's -4 path keeps the provider used for the
                    // upload.
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        // Get WorldCard/Backup folder
                        mIsGettingFolder = true;
                        // The folder names match the ones UploadTask passes to createFolder, so
                        // the listing shows the files that cloud backups were uploaded to.
                        if (!CloudStorageManager.getInstance().getFolder(
                                mActivity, "WorldCard", "Backup", 0,
                                new CloudListener() {
                                    @Override
                                    public void onReturn(
                                            int reason, int returnCode, String message, Object obj) {
                                        if (returnCode == 0) {
                                            if (obj != null) {
                                                final CloudEntry parentFolder = (CloudEntry) obj;
                                                mIsListingFiles =
                                                        CloudStorageManager.getInstance().listFiles(
                                                                mActivity, parentFolder, "", 0,
                                                                new CloudListener() {
                                                                    @Override
                                                                    public void onReturn(
                                                                            int reason, int returnCode, String message, Object obj) {
                                                                        if (returnCode == 0) {

                                                                            // Zip backups first, then wcbk backups
                                                                            if (BackupRestoreActivity.mCloudEntryList != null) {
                                                                                BackupRestoreActivity.mCloudEntryList.clear();
                                                                            }
                                                                            if (obj != null) {
                                                                                // The cast trusts listFiles to deliver an ArrayList
                                                                                // of CloudEntry. Entries are split the same way as
                                                                                // local files: zips first, then wcbk files, and any
                                                                                // other name is skipped.
                                                                                ArrayList<CloudEntry> arrayList = (ArrayList<CloudEntry>) obj;
                                                                                for (CloudEntry entry : arrayList) {
                                                                                    if (entry.mName.endsWith(".zip")) {
                                                                                        BackupRestoreActivity.mCloudEntryList.add(entry);
                                                                                    }
                                                                                }

                                                                                for (CloudEntry entry : arrayList) {
                                                                                    if (entry.mName.endsWith(".wcbk")) {
                                                                                        BackupRestoreActivity.mCloudEntryList.add(entry);
                                                                                    }
                                                                                }

                                                                            }
                                                                            if (BackupRestoreActivity.mCloudEntryList != null
                                                                                    && BackupRestoreActivity.mCloudEntryList.size() > 0) {
                                                                                // false marks the cloud list, as true marks the
                                                                                // local list in the branch above, so the adapter
                                                                                // takes the list that was just filled.
                                                                                BackupRestoreActivity.mBackupRestoreEditorAdapter.putItems(false);
                                                                            } else {
                                                                                mIsNotFound = true;
                                                                            }
                                                                        } else {
                                                                            // Keeps the failing code and the folder's path, with
                                                                            // null turned into an empty string by filterNull,
                                                                            // for the dialog in onPostExecute.
                                                                            mIsSuccessful = false;
                                                                            mReturnCode = returnCode;
                                                                            mListFilePath = StringUtil.filterNull(parentFolder.mPath);
                                                                        }
                                                                        mIsListingFiles = false;
                                                                    }
                                                                    @Override
                                                                    public void onProgress(int reason, long current, long total) {
                                                                        // Nothing
                                                                    }
                                                                });
                                                // A listing that never starts leaves mIsListingFiles
                                                // false, so the wait loop will not hold for it, and
                                                // the task is marked failed here instead.
                                                if (!mIsListingFiles) {
                                                    mIsSuccessful = false;
                                                }
                                            } else {
                                                // The folder call succeeded but returned no entry.
                                                // This counts as "not found" rather than as an
                                                // error.
                                                mIsNotFound = true;
                                            }
                                        } else {
                                            mIsSuccessful = false;
                                        }
                                        mIsGettingFolder = false;
                                    }

                                    @Override
                                    public void onProgress(int reason, long current, long total) {
                                        // Nothing
                                    }
                                })) {
                            // getFolder did not start, so neither flag is set and the loop below
                            // ends at once with the task marked failed.
                            mIsGettingFolder = false;
                            mIsSuccessful = false;
                        }

                        // This loop waits for both nested callbacks. getFolder clears its flag
                        // only after listFiles has been started and has set its own flag, so the
                        // loop cannot end between the two calls. If either call does not start,
                        // its flag is false and the task fails.
                        while (mIsGettingFolder || mIsListingFiles) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        mIsSuccessful = false;
                    }
                    break;
                default:
                    // Returns false before any listing. For reason 0 this shows the generic
                    // list-failed toast, since mReturnCode is still -1.
                    return false;
            }

            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignored
            } finally {
                mProgressDialog = null;
            }

            // Reason 0 comes from the restore button and reason 1 from UploadTask after a
            // not-enough-storage result. A value outside both shows nothing.
            switch (BackupRestoreActivity.mListFileReason) {
                case 0:
                    if (result) {
                        if (mIsNotFound) {
                            Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
                        } else {
                            ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.frameLayout_BackupRestoreFragment, BackupRestoreSelectorFragment.newInstance())
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }
                    } else {
                        // Only -7 gets a dialog with the folder path formatted into the message.
                        // Every other failure shows a toast.
                        if (mReturnCode == -7) {
                            new AlertDialog.Builder(mActivity)
                                    .setMessage(
                                            String.format(
                                                    getString(R.string.Tip_cloud_fail_to_get_file_list),
                                                    mListFilePath))
                                    .setPositiveButton(R.string.Com_Button_OK, null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            Toast.makeText(
                                    mActivity, R.string.Tip_ListFilesFailed,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 1:
                    // For reason 1 the editor fragment opens only when backups were found.
                    // Failures and empty lists show nothing beyond UploadTask's own toast.
                    if (result && (!mIsNotFound)) {
                        ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction()
                                .add(R.id.frameLayout_BackupRestoreFragment, BackupRestoreEditorFragment.newInstance())
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Builds the backup file on a pool thread, either a zip of the image folders holding a copy of
     * the card database or a wcbk export of every card, and reports progress through a Handler.
     * For a local destination it records history and finishes. For a cloud destination it leaves
     * the dialog open and starts UploadTask.
     */
    public class BackupTask extends AsyncTask<Void, Integer, Boolean> {

        private Handler mHandler = null;
        /**
         * 1 - 0.7 in double arithmetic is slightly above 0.3, so the int cast of, say, 100 *
         * 0.3000... gives 30.
         */
        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - PERCENTAGE_OF_CLOUD_PROGRESS;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBackupProgressDialog = new ProgressDialog(mActivity);
            mBackupProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mBackupProgressDialog.setProgressNumberFormat("");
            mBackupProgressDialog.setCancelable(false);
            mBackupProgressDialog.setCanceledOnTouchOutside(false);
            mBackupProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mBackupProgressDialog.show();

            // Created in onPreExecute, which runs on the main thread, so the no-argument Handler
            // is bound to the main looper and handleMessage can touch the dialog while zipFiles or
            // exportWCXF posts messages from the worker.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mBackupProgressDialog != null) {
                        switch (BackupRestoreActivity.mCheckedPosition) {
                            case 0:
                                // Local backups use the reported value directly as progress.
                                mBackupProgressDialog.setProgress(msg.arg1);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                // Cloud backups scale it into the first 30 percent. For example,
                                // arg1 50 gives (int)(50 * 0.3000...) = 15, which leaves the rest
                                // of the bar for UploadTask.
                                mBackupProgressDialog.setProgress(
                                        (int) (msg.arg1 * PERCENTAGE_OF_LOCAL_PROGRESS));
                                break;
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            // The preference is read on the worker thread at run time. 0 builds the zip package,
            // and any other value builds a wcbk export.
            if (AppPreferenceManager.getInstance().getBackupFormat(getActivity()) == 0) {
                // Package database copy
                String srcpath3 = FileManager.PRIVATE_DB_PATH + "worldcard.sqlite";
                String destpath3_m = FileManager.IMAGES_PATH + "worldcard_tmp.sqlite";
                String destpath3_p = FileManager.IMAGES_PATH + "worldcard.sqlite";
                File folder_m = new File(destpath3_m);
                File folder_p = new File(destpath3_p);

                // Keep the previous copy aside until the new one is in place
                if (FileUtil.isFileExists(folder_p)) {
                    FileUtil.deleteFile(folder_m);
                    // If the old copy cannot be moved aside, result turns false, no new copy is
                    // made and the backup fails.
                    result = folder_p.renameTo(folder_m);
                }
                if (result) {
                    // After a successful copy the set-aside file is removed. After a failed copy
                    // the partial file is deleted and the old copy is renamed back, so IMAGES_PATH
                    // ends up holding either the old copy or the new one.
                    result = FileUtil.copyFile(srcpath3, destpath3_p);
                    if (result) {
                        FileUtil.deleteFile(folder_m);
                    } else {
                        FileUtil.deleteFile(folder_p);
                        folder_m.renameTo(folder_p);
                    }
                }

                // Zipping starts only once a fresh database copy sits in IMAGES_PATH, so the
                // archive includes it along with the images.
                if (result) {
                    // Zip
                    ArrayList<String> paths = new ArrayList<>();
                    // The archive covers the image, bitmap and thumbnail folders. IMAGES_PATH also
                    // holds worldcard.sqlite at this point.
                    paths.add(FileManager.IMAGES_PATH);
                    paths.add(FileManager.BITMAPS_PATH);
                    paths.add(FileManager.THUMBNAILS_PATH);
                    // Stored in the static field so that onPostExecute and UploadTask record the
                    // same instant as the last backup time and derive the same file name from it.
                    BackupRestoreActivity.mRecordBackupTime
                            = DateTimeUtil.getCurrentDate(
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
                    String backupTime = "";
                    try {
                        backupTime = DateTimeUtil.changeDateFormat(
                                        BackupRestoreActivity.mRecordBackupTime, "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                        TimeZone.getTimeZone("UTC"), "yyyyMMdd_HHmmss",
                                        TimeZone.getDefault());
                    } catch (ParseException e) {
                        // If parsing fails, backupTime stays empty and the file is named
                        // android_.zip.
                        e.printStackTrace();
                    }

                    switch (BackupRestoreActivity.mCheckedPosition) {
                        case 0:
                            // Writes android_ followed by the local-time stamp and .zip straight
                            // into BACKUP_PATH. Its size is recorded for history on success, and a
                            // partial file is removed on failure.
                            result = FileUtil.zipFiles(
                                    paths, FileManager.BACKUP_PATH,
                                    "android_" + backupTime + ".zip", mHandler);
                            if (result) {
                                BackupRestoreActivity.mRecordBackupFileSize
                                        = FileUtil.getFileSize(
                                        FileManager.BACKUP_PATH + "android_" + backupTime + ".zip");
                            }
                            // Because the file name contains the stamp down to the second, this
                            // deletes only this run's partial archive and not earlier backups.
                            if (!result) {
                                FileUtil.deleteFile(
                                        FileManager.BACKUP_PATH + "android_" + backupTime + ".zip");
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            // Cloud backups use the fixed name cloud_upload.zip in TEMP_PATH, so
                            // each run overwrites the last one. UploadTask uploads it under the
                            // timestamped name and deletes it after a successful upload.
                            result = FileUtil.zipFiles(
                                    paths, FileManager.TEMP_PATH,
                                    "cloud_upload.zip", mHandler);
                            if (result) {
                                BackupRestoreActivity.mRecordBackupFileSize
                                        = FileUtil.getFileSize(
                                        FileManager.TEMP_PATH + "cloud_upload.zip");
                            }
                            if (!result) {
                                FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_upload.zip");
                            }
                            break;
                    }
                    // The temporary database copy is removed whether or not zipping succeeded. It
                    // is needed only inside the archive.
                    FileUtil.deleteFile(destpath3_p);
                }
            } else {
                // Export WCBK
                BackupRestoreActivity.mRecordBackupTime
                        = DateTimeUtil.getCurrentDate(
                        "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
                // The local wcbk name comes from a separate clock read in the device zone, while
                // history uses mRecordBackupTime. The two can differ when the reads fall on
                // different seconds.
                String backupTime
                        = DateTimeUtil.getCurrentDate(
                        "yyyyMMdd_HHmmss", TimeZone.getDefault());
                backupTime = "android_" + backupTime + ".wcbk";
                String outputPath = FileManager.BACKUP_PATH + backupTime;
                // Any cloud position writes to the fixed temporary wcbk path that UploadTask
                // reads.
                if (BackupRestoreActivity.mCheckedPosition != 0) {
                    outputPath = FileManager.TEMP_PATH + "cloud_upload.wcbk";
                }
                // Exports the cards returned by the same query the backup button used to check
                // that at least one card exists.
                LinkedList<CardModel> cardModelList
                        = Card.querySimpleCardList(getActivity(), 1, false);
                ArrayList<String> cardIDs = new ArrayList<>();
                for (CardModel cardModel : cardModelList) {
                    cardIDs.add(cardModel.mID);
                }

                // A negative code from the export counts as failure. The size is read from
                // whatever file the export left.
                result = WCXF_IO.exportWCXF(getActivity(), cardIDs, false, mHandler, outputPath) >= 0;

                BackupRestoreActivity.mRecordBackupFileSize = FileUtil.getFileSize(outputPath);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a local backup dismisses the dialog here and stores the time, the size and
            // storage code -1. A cloud backup hands the open dialog and the recorded time and size
            // on to UploadTask.
            if (result) {
                switch (BackupRestoreActivity.mCheckedPosition) {
                    case 0:
                        try {
                            if (mBackupProgressDialog != null && mBackupProgressDialog.isShowing()) {
                                mBackupProgressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            // Ignored
                        } finally {
                            mBackupProgressDialog = null;
                        }

                        AppPreferenceManager.getInstance().setLastBackupTime(
                                mActivity, BackupRestoreActivity.mRecordBackupTime);
                        AppPreferenceManager.getInstance().setLastBackupFileSize(
                                mActivity, BackupRestoreActivity.mRecordBackupFileSize);
                        // -1 is the value refreshHistoryInfo shows as the local storage label.
                        AppPreferenceManager.getInstance().setLastBackupStorage(mActivity, -1L);
                        refreshHistoryInfo();

                        Toast.makeText(mActivity, R.string.Tip_BackupFinished, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // Runs on the provider already selected by the backup button, since
                        // applyCheckedServiceProvider ran before BackupTask started.
                        new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            } else {
                // A failure shows only the toast. The history preferences are not changed.
                Toast.makeText(mActivity, R.string.Tip_BackupFailed, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Sends the temporary backup file to the WorldCard/Backup folder of the current provider and
     * moves the shared dialog through its last 70 percent. It records history only when the upload
     * returns 0. For return code -4 it reopens the list of cloud backups with reason 1.
     */
    public class UploadTask extends AsyncTask<Void, Integer, Integer> {

        int mReturnCode = -1;
        volatile boolean mIsCreatingFolder = false;
        volatile boolean mIsUploadingFile = false;
        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - PERCENTAGE_OF_CLOUD_PROGRESS;

        @Override
        protected Integer doInBackground(Void... params) {
            // The session is checked for the provider chosen by applyCheckedServiceProvider before
            // BackupTask. With no session the task returns -1 and the generic failure toast is
            // shown.
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsCreatingFolder = true;
                if (!CloudStorageManager.getInstance().createFolder(
                        mActivity, "WorldCard", "Backup", 0,
                        new CloudListener() {
                            @Override
                            public void onReturn(int reason, int returnCode, String message, Object obj) {
                                Log.d(TAG, "returnCode = " + returnCode + ", message: " + message);
                                // An already existing folder is also fine
                                if (returnCode == 0
                                        || returnCode == -6) {
                                    // Rebuilt from the same mRecordBackupTime as in BackupTask, so
                                    // a zip is uploaded under the name android_ followed by the
                                    // local stamp and .zip.
                                    String backupTime = "";
                                    try {
                                        backupTime = DateTimeUtil.changeDateFormat(
                                                BackupRestoreActivity.mRecordBackupTime, "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                                TimeZone.getTimeZone("UTC"), "yyyyMMdd_HHmmss",
                                                TimeZone.getDefault());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    String localFilePath
                                            = FileManager.TEMP_PATH + "cloud_upload.zip";
                                    String cloudFileName
                                            = "android_" + backupTime + ".zip";
                                    // Reads the same preference BackupTask used, so the file
                                    // picked here is the temporary file BackupTask just wrote.
                                    if (AppPreferenceManager.getInstance().getBackupFormat(getActivity())!=0) {
                                        // Exchange format backup
                                        localFilePath
                                                = FileManager.TEMP_PATH + "cloud_upload.wcbk";
                                        cloudFileName
                                                = "android_" + backupTime + ".wcbk";
                                    }
                                    mIsUploadingFile = true;
                                    // The folder entry returned by createFolder becomes the parent
                                    // of the upload. The local temporary path is uploaded under
                                    // the timestamped cloud name.
                                    boolean isUploadStarted = CloudStorageManager.getInstance().uploadFile(
                                            mActivity, (CloudEntry) obj, cloudFileName, localFilePath, 0,
                                            new CloudListener() {
                                                @Override
                                                public void onProgress(int reason, long current, long total) {
                                                    if (mBackupProgressDialog != null) {
                                                        // Maps upload bytes into 30 to 100. For example, 250
                                                        // of 1000 bytes gives (250 * 0.7 / 1000 + 0.3000...)
                                                        // * 100 = 47.5, which the cast turns into 47.
                                                        mBackupProgressDialog.setProgress((int) ((current
                                                                * PERCENTAGE_OF_CLOUD_PROGRESS / total
                                                                + PERCENTAGE_OF_LOCAL_PROGRESS) * 100.0));
                                                    }
                                                }
                                                @Override
                                                public void onReturn(int reason, int returnCode, String message, Object obj) {
                                                    Log.d(TAG, "returnCode = " + returnCode + ", message: " + message);
                                                    // The upload's own code becomes the task result, and
                                                    // clearing the flag lets the wait loop end once the
                                                    // folder flag is also clear.
                                                    mReturnCode = returnCode;
                                                    mIsUploadingFile = false;
                                                }
                                            });
                                    // An upload that never starts clears its flag so the loop does
                                    // not wait for it, and mReturnCode keeps its value, -1 unless
                                    // a callback already set it.
                                    if (!isUploadStarted) {
                                        mIsUploadingFile = false;
                                    }
                                } else {
                                    // Any folder result other than 0 or -6 fails the task with -1
                                    // and no upload is attempted.
                                    mReturnCode = -1;
                                }
                                // Cleared only after mIsUploadingFile is set, so the loop cannot
                                // see both flags false between the two calls.
                                mIsCreatingFolder = false;
                            }

                            @Override
                            public void onProgress(int reason, long current, long total) {
                                // Nothing
                            }
                        })) {
                    // If createFolder does not start, neither callback runs and the task returns
                    // the initial -1.
                    mIsCreatingFolder = false;
                }

                // The worker thread polls until both callbacks have cleared their flags. If
                // createFolder does not start, its flag is cleared and the loop ends at once,
                // returning -1. If the upload never starts, only the folder flag holds the loop.
                while (mIsCreatingFolder || mIsUploadingFile) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mReturnCode = -1;
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // Dismisses the dialog that BackupTask opened, whatever the result.
                if (mBackupProgressDialog != null && mBackupProgressDialog.isShowing()) {
                    mBackupProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignored
            } finally {
                mBackupProgressDialog = null;
            }

            // 0 records history and deletes the temporary file. -4 reports low storage and lists
            // the cloud backups. Every other code shows the generic failure toast and leaves the
            // temporary file in TEMP_PATH.
            switch (result) {
                case 0:
                    AppPreferenceManager.getInstance().setLastBackupTime(
                            mActivity, BackupRestoreActivity.mRecordBackupTime);
                    AppPreferenceManager.getInstance().setLastBackupFileSize(
                            mActivity, BackupRestoreActivity.mRecordBackupFileSize);
                    // Stores the provider code itself (6, 3 or 8), which refreshHistoryInfo maps
                    // back to the drive's label.
                    AppPreferenceManager.getInstance().setLastBackupStorage(
                            mActivity, CloudStorageManager.getServiceProvider());

                    String username = "";
                    // Pairs the stored code with the account name saved for that drive, so the
                    // history line reads label / name.
                    switch (CloudStorageManager.getServiceProvider()) {
                        case 6:
                            username
                                    = AppPreferenceManager.getInstance().getUsernameDropbox(mActivity);
                            break;
                        case 3:
                            username
                                    = AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity);
                            break;
                        case 8:
                            username
                                    = AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity);
                            break;
                    }
                    AppPreferenceManager.getInstance().setLastBackupStorageUsername(
                            mActivity, username);
                    refreshHistoryInfo();

                    Toast.makeText(mActivity, R.string.Tip_BackupFinished, Toast.LENGTH_SHORT).show();
                    // Deletes whichever temporary file matches the current format preference.
                    if (AppPreferenceManager.getInstance().getBackupFormat(getActivity()) != 0) {
                        FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_upload.wcbk");
                    } else {
                        FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_upload.zip");
                    }
                    break;
                case -4:
                    // Not enough cloud storage
                    Toast.makeText(mActivity, R.string.Tip_NotEnoughStorage, Toast.LENGTH_SHORT).show();

                    // Reason 1 makes ListFilesTask open BackupRestoreEditorFragment instead of the
                    // selector, and only when backups are found in the same drive's folder.
                    BackupRestoreActivity.mListFileReason = 1;
                    new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    Toast.makeText(mActivity, R.string.Tip_BackupFailed, Toast.LENGTH_SHORT).show();
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Used only when the activity is started with WCC_IMPORT. It exports every card into a wcbk
     * file in the app's files directory, has the media scanner index it, and finishes the activity
     * with the file's path and URI as the result.
     */
    public class ExportTask extends AsyncTask<Void, Integer, Boolean> {
        private Handler mHandler = null;
        private ArrayList<String> mCardIDs = new ArrayList<>();
        private String mWcxfPath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBackupProgressDialog = new ProgressDialog(mActivity);
            mBackupProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mBackupProgressDialog.setProgressNumberFormat("");
            mBackupProgressDialog.setCancelable(false);
            mBackupProgressDialog.setCanceledOnTouchOutside(false);
            mBackupProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mBackupProgressDialog.show();

            // Progress messages from exportWCXF are shown as they are, with no cloud share, since
            // this export is never uploaded.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mBackupProgressDialog != null) {
                        mBackupProgressDialog.setProgress(msg.arg1);
                    }
                    super.handleMessage(msg);
                }
            };
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BackupRestoreActivity.mRecordBackupTime
                    = DateTimeUtil.getCurrentDate(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
            String backupTime
                    = DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault());
            backupTime = "android_" + backupTime + ".wcbk";
            mWcxfPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + backupTime;
            // Export into the app's own files directory
            mWcxfPath = getActivity().getFilesDir().getPath()+ File.separator+"zenvetia.wcbk";
            Log.i("Trace20210901", "ExportTask getDataDir="+ getActivity().getFilesDir().getPath());
            // Cleared before filling, so the list holds exactly the card IDs returned by this
            // run's query.
            mCardIDs.clear();
            Log.i("Trace20210810", "ExportTask mWcxfPath=" + mWcxfPath);
            LinkedList<CardModel> cardList = Card.querySimpleCardList(getActivity(), 1, false);
            for (CardModel cardModel : cardList) {
                mCardIDs.add(cardModel.mID);
            }

            // Any negative code from exportWCXF counts as failure. Zero or positive counts as
            // success.
            int errorCode = WCXF_IO.exportWCXF(getActivity(), mCardIDs, false, mHandler, mWcxfPath);
            if (errorCode < 0)
                return false;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the database opened in onCreateView for the import path. This runs before
            // either branch, so it happens on success and on failure.
            Card.closeDatabase();
            if (result) {
                try {
                    if (mBackupProgressDialog != null && mBackupProgressDialog.isShowing()) {
                        mBackupProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    // Ignored
                } finally {
                    mBackupProgressDialog = null;
                }

                // The local Uri built here is only logged. The URI returned to the caller is the
                // one the media scanner passes to its listener.
                File file = new File(mWcxfPath);
                Uri uri =  Uri.fromFile(file);
                String uriPath = uri.toString();
                Log.i(TAG, (uriPath));
                // The listener's uri parameter hides the local variable of the same name, so the
                // result carries the scanner's URI, and the activity finishes only after the scan
                // completes.
                MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent();
                        // The caller reads the file through the WCBK_PATH and WCBK_URI extras.
                        intent.putExtra("WCBK_PATH", mWcxfPath);
                        intent.putExtra("WCBK_URI", uri);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                });
            }
            else {
                // On failure the activity still finishes with RESULT_OK, but the intent has no
                // WCBK_PATH or WCBK_URI extras.
                Toast.makeText(mActivity, R.string.Tip_ImportFailed,
                        Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Runs when OneDrive's saved credentials were cleared without a live session. It logs in, logs
     * out to end that session and clear the offline-logout flag, then starts a fresh login whose
     * success runs OneDriveInfoTask. All three steps run one after another on a pool thread.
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
            // Both flags are reset before login so the loop below waits for this login's callback
            // only.
            mIsWaitingResponse = true;
            mIsLoginSuccess = false;
            CloudStorageManager.getInstance().login(
                    mActivity, mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int reason, int returnCode, String message, Object obj) {
                            mIsWaitingResponse = false;
                            // A return code of -2 ends the wait with no message. Any other
                            // non-zero code shows the login-failed toast, and 0 allows the logout
                            // step.
                            if (returnCode != -2) {
                                if (returnCode == 0) {
                                    // Login success
                                    mIsLoginSuccess = true;
                                } else {
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        @Override
                        public void onProgress(int reason, long current, long total) {
                            // Nothing
                        }
                    });

            // Polls every millisecond until the login listener reports back. Only a successful
            // login moves on to the logout.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            // With no successful first login the task ends here, and the offline-logout flag stays
            // set for the next tap.
            if (mIsLoginSuccess) {
                mIsWaitingResponse = true;
                CloudStorageManager.getInstance().logout(
                        mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int reason, int returnCode, String message, Object obj) {
                                mIsWaitingResponse = false;
                                if (returnCode == 0) {
                                    // The flag is cleared only when logout returns 0. Otherwise
                                    // the next OneDrive tap without a session runs this task
                                    // again.
                                    AppPreferenceManager.getInstance()
                                            .setOfflineLogoutOneDrive(mActivity, false);
                                }
                            }
                            @Override
                            public void onProgress(int reason, long current, long total) {
                                // Nothing
                            }
                        });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // The second login is not waited on. Its listener starts OneDriveInfoTask, which
                // saves the new name and token and checks the OneDrive row.
                CloudStorageManager.getInstance().login(
                        mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int reason, int returnCode, String message, Object obj) {
                                if (returnCode != -2) {
                                    if (returnCode == 0) {
                                        // Login success
                                        new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            @Override
                            public void onProgress(int reason, long current, long total) {
                                // Nothing
                            }
                        });
            }

            // mReturnCode is never set in this task, so it returns -1, and onPostExecute only
            // calls the superclass.
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }
}
