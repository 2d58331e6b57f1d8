/*
 * Lets the user edit the shared backup list and, when BackupRestoreActivity's list reason is 1,
 * upload the prepared backup zip to the signed-in cloud store. The fragment holds no list data of
 * its own: it reuses the adapter and lists that BackupRestoreActivity keeps in static fields. It
 * turns the adapter's edit flag on once its views exist and off again in onDestroyView. UploadTask
 * creates or finds the cloud backup folder and starts the upload from inside that folder callback.
 * Its worker thread polls two volatile flags until both callbacks have finished. onPostExecute
 * then records the backup in preferences, deletes the temp zip and removes this fragment, unless
 * the result code is -4.
 */
package com.zenvetia.bcr.worldcard.interfaces.backuprestore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.text.ParseException;
import java.util.TimeZone;

/**
 * Requires BackupRestoreActivity.mBackupRestoreEditorAdapter to be built before onActivityCreated
 * runs, because it is used there without a null check.
 */
public class BackupRestoreEditorFragment extends Fragment {

    private static final String TAG = "BackupRestoreEditor";

    /**
     * Set in onAttach and used as the Context for the progress dialog, toasts, the network check
     * and every cloud and preference call, including those made from UploadTask.
     */
    private Activity mActivity;

    private RecyclerView mRecyclerViewCardList;
    private TextView mTextViewBackup;

    /**
     * Takes no arguments. The synchronized modifier only locks the class object while the instance
     * is constructed.
     */
    public static synchronized BackupRestoreEditorFragment newInstance() {
        return new BackupRestoreEditorFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backuprestoreeditor, container, false);

        FrameLayout frameLayout_BackButton = view.findViewById(R.id.frameLayout_BackButton);
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the fragment runs onDestroyView, which switches the shared adapter back
                // out of edit mode.
                getActivity().getSupportFragmentManager().beginTransaction().remove(BackupRestoreEditorFragment.this).commit();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_FieldList);
        mRecyclerViewCardList.setLayoutManager(linearLayoutManager);
        // Starts the list at its top each time the view is created.
        mRecyclerViewCardList.scrollToPosition(0);

        mTextViewBackup = view.findViewById(R.id.textView_BackupButton);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is shared with the selector fragment, so edit mode is set here and cleared
        // in onDestroyView. Setting it before setAdapter means the first bind already sees edit
        // mode.
        BackupRestoreActivity.mBackupRestoreEditorAdapter.mIsEditMode = true;
        mRecyclerViewCardList.setAdapter(BackupRestoreActivity.mBackupRestoreEditorAdapter);
        // After each delete, the fragment closes itself only when both lists exist and are empty.
        // A null list keeps it open. commitAllowingStateLoss lets the removal go through even
        // after the activity has saved its state.
        BackupRestoreActivity.mBackupRestoreEditorAdapter.setOnDeleteItemClickListener(new BackupRestoreEditorAdapter.OnDeleteItemClickListener() {
            @Override
            public void onDelete() {
                if (BackupRestoreActivity.mLocalFileList != null) {
                    if (BackupRestoreActivity.mLocalFileList.size() == 0) {
                        if (BackupRestoreActivity.mCloudEntryList != null) {
                            if (BackupRestoreActivity.mCloudEntryList.size() == 0) {
                                getActivity().getSupportFragmentManager().beginTransaction().remove(BackupRestoreEditorFragment.this).commitAllowingStateLoss();
                            }
                        }
                    }
                }
            }
        });

        // Reason 0 hides the backup button. Reason 1 shows it and wires the upload. Any other
        // value leaves the button as the layout defines it, with no click handler.
        if (BackupRestoreActivity.mListFileReason == 0) {
            mTextViewBackup.setVisibility(View.GONE);

        } else if (BackupRestoreActivity.mListFileReason == 1) {
            mTextViewBackup.setVisibility(View.VISIBLE);
            mTextViewBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connectivity is checked once, on the click. The task itself does not check
                    // it again.
                    if (NetworkUtil.isConnected(mActivity)) {
                        UploadTask uploadTask = new UploadTask();
                        // THREAD_POOL_EXECUTOR runs the task in parallel rather than queuing it
                        // behind other AsyncTasks on the default serial executor.
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Clears edit mode and asks for a full rebind, so any list still bound to the shared
        // adapter redraws in normal mode.
        BackupRestoreActivity.mBackupRestoreEditorAdapter.mIsEditMode = false;
        BackupRestoreActivity.mBackupRestoreEditorAdapter.notifyDataSetChanged();
        super.onDestroyView();
    }

    /**
     * An inner class, so it reads the fragment's mActivity and can remove the fragment. Its
     * Integer result is the upload callback's code, or -1 when the user is not logged in, the
     * folder step fails or the upload never starts.
     */
    public class UploadTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * The zip under FileManager.TEMP_PATH that is uploaded and later deleted. The task only
         * reads it, so it has to exist before the task runs.
         */
        public static final String TEMP_FILE_NAME = "cloud_upload.zip";

        /**
         * Stays null when the fragment was not alive in onPreExecute.
         */
        ProgressDialog mProgressDialog = null;

        /**
         * Stays -1 unless the upload callback runs, which stores its result code here.
         */
        int mReturnCode = -1;

        /**
         * Both flags are written from callbacks and polled by doInBackground, so they are volatile.
         */
        volatile boolean mIsCreatingFolder = false;
        volatile boolean mIsUploadingFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // An empty number format hides the "current/max" count, leaving only the
                // percentage on the bar.
                mProgressDialog.setProgressNumberFormat("");
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Provider 4 uses an empty root folder name. Every other provider places the Backup
            // folder under WorldCard.
            String cloudStorageNecessaryRootFolderName = CloudStorageManager.getServiceProvider() == 4 ? "" : "WorldCard";

            // When not logged in, no cloud call is made and the task returns -1.
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                // The wait flag is set before createFolder is called, so a callback that fires
                // first is not overwritten; if the call does not start the loop below ends at once.
                mIsCreatingFolder = true;
                // A false return means no callback will come, so the flag is cleared here.
                // mIsUploadingFile is still false, so the wait loop exits straight away with -1.
                if (!CloudStorageManager.getInstance().createFolder(mActivity, cloudStorageNecessaryRootFolderName, "Backup", 0, new CloudListener() {

                    @Override
                    public void onReturn(int _iRequestID, int _iResultCode, String _strMsg, Object _obj) {
                        Log.d(TAG, "returnCode = " + _iResultCode + ", message: " + _strMsg);
                        // Codes 0 and -6 both count as having a usable folder. The folder arrives
                        // as _obj and is passed on as the upload's target CloudEntry.
                        if (_iResultCode == 0 || _iResultCode == -6) {
                            String backupFileName = "";
                            try {
                                // Converts mRecordBackupTime from a UTC stamp in
                                // yyyy-MM-dd'T'HH:mm:ss'Z' form to local yyyyMMdd_HHmmss, which
                                // becomes the cloud file name. If parsing fails, the name stays
                                // empty and the file is uploaded as just ".zip".
                                backupFileName = DateTimeUtil.changeDateFormat(BackupRestoreActivity.mRecordBackupTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyyMMdd_HHmmss", TimeZone.getDefault());

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // The flag takes uploadFile's return value. True keeps the loop
                            // waiting until the upload callback clears it. False lets the loop end
                            // with mReturnCode still -1. It is set before mIsCreatingFolder is
                            // cleared below, so the loop never sees both flags false in between.
                            mIsUploadingFile = CloudStorageManager.getInstance().uploadFile(mActivity, (CloudEntry) _obj, backupFileName + ".zip", FileManager.TEMP_PATH + TEMP_FILE_NAME, 0, new CloudListener() {

                                @Override
                                public void onReturn(int _iRequestID, int _iResultCode, String _strMsg, Object _obj) {
                                    Log.d(TAG, "returnCode = " + _iResultCode + ", message: " + _strMsg);
                                    // The upload's own result code is passed on to onPostExecute
                                    mReturnCode = _iResultCode;
                                    mIsUploadingFile = false;
                                }

                                @Override
                                public void onProgress(int _iRequestID, long _iLoadedSize, long _iTotalSize) {
                                    // Whole-percent progress, for example 512 of 2048 bytes gives
                                    // (int) 25.0 = 25.
                                    mProgressDialog.setProgress((int) (_iLoadedSize * 100.0 / _iTotalSize));
                                }
                            });

                        } else {
                            mReturnCode = -1;
                        }

                        // Cleared last, after any upload flag is already set.
                        mIsCreatingFolder = false;
                    }

                    @Override
                    public void onProgress(int _iRequestID, long _iLoadedSize, long _iTotalSize) {
                    }
                })) {
                    mIsCreatingFolder = false;
                }

                // Wait until the folder and upload callbacks have finished
                while (mIsCreatingFolder || mIsUploadingFile) {
                    try {
                        Thread.sleep(100);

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
        protected void onPostExecute(Integer resultCode) {
            try {
                // The dialog is dismissed only while the fragment is still alive, and any
                // exception from dismissing is swallowed. The finally block drops the reference
                // either way.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {

                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }

            } catch (Exception e) {

            } finally {
                mProgressDialog = null;
            }

            switch (resultCode) {
                case 0:
                    // On success, the backup's time and size come from BackupRestoreActivity's
                    // static record fields and are stored together with the current provider.
                    AppPreferenceManager.getInstance().setLastBackupTime(mActivity, BackupRestoreActivity.mRecordBackupTime);
                    AppPreferenceManager.getInstance().setLastBackupFileSize(mActivity, BackupRestoreActivity.mRecordBackupFileSize);
                    AppPreferenceManager.getInstance().setLastBackupStorage(mActivity, CloudStorageManager.getServiceProvider());
                    String username = "";
                    // Each listed provider code reads its own stored username. Any other code
                    // records an empty string.
                    switch (CloudStorageManager.getServiceProvider()) {
                        case 8:
                            username = AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity);
                            break;
                        case 6:
                            username = AppPreferenceManager.getInstance().getUsernameDropbox(mActivity);
                            break;
                        case 3:
                            username = AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity);
                            break;
                        case 4:
                            username = AppPreferenceManager.getInstance().getUsernameHuaweiDbank(mActivity);
                            break;
                    }

                    AppPreferenceManager.getInstance().setLastBackupStorageUsername(mActivity, username);

                    // On success, the temp zip is deleted before the fragment is removed and the
                    // finished tip is shown.
                    FileUtil.deleteFile(FileManager.TEMP_PATH + UploadTask.TEMP_FILE_NAME);

                    ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction().remove(BackupRestoreEditorFragment.this).commitAllowingStateLoss();
                    Toast.makeText(mActivity, R.string.Tip_BackupFinished, Toast.LENGTH_SHORT).show();
                    break;

                // Code -4 shows the storage tip only. The temp zip and this fragment are both
                // kept.
                case -4:
                    Toast.makeText(mActivity, R.string.Tip_NotEnoughStorage, Toast.LENGTH_SHORT).show();
                    break;

                // Every other code, including -1, deletes the temp zip, closes the fragment and
                // reports failure.
                default:
                    FileUtil.deleteFile(FileManager.TEMP_PATH + UploadTask.TEMP_FILE_NAME);

                    ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction().remove(BackupRestoreEditorFragment.this).commitAllowingStateLoss();
                    Toast.makeText(mActivity, R.string.Tip_BackupFailed, Toast.LENGTH_SHORT).show();
                    break;
            }

            super.onPostExecute(resultCode);
        }
    }

    /**
     * True only when the activity is set and not finishing, and the fragment is added, not being
     * removed and not detached. Used to decide whether the dialog may be shown or dismissed.
     */
    private boolean isFragmentAlive() {
        boolean isFragmentAlive = false;

        if (mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached()) {
            isFragmentAlive = true;
        }

        return isFragmentAlive;
    }
}
