/*
 * Shows the shared backup list so the user can pick a backup to restore, and can open the editor
 * fragment on top of it. Tapping an item either restores straight from a local file or, for cloud
 * sources, runs DownloadFileTask to fetch the chosen cloud entry into a temp file first. The task
 * looks up the cloud backup folder and starts the download from that folder callback. It then
 * waits on two volatile flags and passes the temp path and the entry's name to
 * BackupRestoreActivity.Restore. Item positions index BackupRestoreActivity's static lists, which
 * must still hold the tapped entry when the callbacks run.
 */
package com.zenvetia.bcr.worldcard.interfaces.backuprestore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

public class BackupRestoreSelectorFragment extends Fragment {

    private Activity mActivity;

    private RecyclerView mRecyclerViewCardList;

    /**
     * Takes no arguments. The synchronized modifier only locks the class object during
     * construction.
     */
    public static synchronized BackupRestoreSelectorFragment newInstance() {
        return new BackupRestoreSelectorFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backuprestoreselector, container, false);

        FrameLayout frameLayout_BackButton = view.findViewById(R.id.frameLayout_BackButton);
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes only this fragment. The activity underneath stays as it is.
                getActivity().getSupportFragmentManager().beginTransaction().remove(BackupRestoreSelectorFragment.this).commit();
            }
        });

        FrameLayout frameLayout_EditButton = view.findViewById(R.id.frameLayout_EditButton);
        frameLayout_EditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds the editor into the same container and onto the back stack, so a back press
                // pops it and shows this list again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.frameLayout_BackupRestoreFragment, BackupRestoreEditorFragment.newInstance())
                        .addToBackStack(null).commit();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_FieldList);
        mRecyclerViewCardList.setLayoutManager(linearLayoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Edit mode is cleared here because the editor fragment sets it on the same shared
        // adapter.
        BackupRestoreActivity.mBackupRestoreEditorAdapter.mIsEditMode = false;
        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(BackupRestoreActivity.mBackupRestoreEditorAdapter);
        BackupRestoreActivity.mBackupRestoreEditorAdapter.setOnItemClickListener(new BackupRestoreEditorAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int groupPosition, int childPosition, int viewPosition) {
                // mCheckedPosition selects the source. 0 restores directly from the local file at
                // viewPosition, 1 to 3 download the cloud entry at viewPosition first, and any
                // other value ignores the tap.
                switch (BackupRestoreActivity.mCheckedPosition) {
                    case 0:
                        BackupRestoreActivity.Restore(mActivity,
                                                      BackupRestoreActivity.mLocalFileList.get(viewPosition).getAbsolutePath(),
                                                      BackupRestoreActivity.mLocalFileList.get(viewPosition).getName());
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (NetworkUtil.isConnected(mActivity)) {
                            DownloadFileTask downloadFileTask = new DownloadFileTask();
                            // viewPosition travels as params[0] and is used as an index into
                            // mCloudEntryList inside the callbacks.
                            downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewPosition);

                        } else {
                            Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View view, int groupPosition, int childPosition, int viewPosition) {
                // Long clicks are not consumed.
                return false;
            }

            @Override
            public void onDelete() {
                // The selector closes only when both lists exist and are empty. A null list keeps
                // it open.
                if (BackupRestoreActivity.mLocalFileList != null) {
                    if (BackupRestoreActivity.mLocalFileList.size() == 0) {
                        if (BackupRestoreActivity.mCloudEntryList != null) {
                            if (BackupRestoreActivity.mCloudEntryList.size() == 0) {
                                getActivity().getSupportFragmentManager().beginTransaction().remove(BackupRestoreSelectorFragment.this).commitAllowingStateLoss();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true when the download finished, and also when the folder lookup succeeded without a
     * folder object. mIsNotFound tells those two cases apart in onPostExecute.
     */
    public class DownloadFileTask extends AsyncTask<Integer, Integer, Boolean> {

        /**
         * The temp file is FileManager.TEMP_PATH plus this base name plus one of the two
         * extensions below, chosen from the cloud entry's name.
         */
        public static final String TEMP_FILE_NAME = "cloud_download";
        public static final String TEMP_FILE_EXTENSION_NAME_ZIP = ".zip";
        public static final String TEMP_FILE_EXTENSION_NAME_WCBK = ".wcbk";

        ProgressDialog mProgressDialog = null;

        /**
         * Starts true and is only ever set to false, by any failed step.
         */
        boolean mIsSuccessful = true;

        /**
         * Set when the folder lookup returns code 0 with a null object. In that case nothing is
         * downloaded and the result stays true.
         */
        boolean mIsNotFound = false;

        volatile boolean mIsGettingFolder = false;
        volatile boolean mIsDownloadingFiles = false;

        /**
         * Set only when the download callback reports 0. It is passed to Restore as the name to
         * record.
         */
        String mFilenameToRecord;

        // 0: zip backup, 1: wcbk backup
        int mBackupFormat = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgressNumberFormat("");
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Keeps the screen on while the dialog is showing, so a long download is not
                // interrupted by the display sleeping.
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // Same root folder rule as the upload: provider 4 uses an empty root, and the others
            // use WorldCard.
            String cloudStorageNecessaryRootFolderName = CloudStorageManager.getServiceProvider() == 4 ? "" : "WorldCard";

            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                // Set before getFolder is called, so a callback that clears it first is not
                // overwritten.
                mIsGettingFolder = true;
                if (!CloudStorageManager.getInstance().getFolder(mActivity, cloudStorageNecessaryRootFolderName, "Backup", 0, new CloudListener() {

                    @Override
                    public void onReturn(int _iRequestID, int _iResultCode, String _strMsg, Object _obj) {
                        // The folder object is only null-checked. The entry actually downloaded
                        // comes from mCloudEntryList at params[0].
                        if (_iResultCode == 0) {
                            if (_obj != null) {
                                mBackupFormat = 0;
                                String fullFileName = FileManager.TEMP_PATH + TEMP_FILE_NAME + TEMP_FILE_EXTENSION_NAME_ZIP;
                                String backupFilename = BackupRestoreActivity.mCloudEntryList.get(params[0]).mName;
                                // A name ending in .wcbk switches both the format and the temp
                                // path, for example "x.wcbk" downloads to cloud_download.wcbk. Any
                                // other name, including null, uses cloud_download.zip.
                                if (backupFilename != null && backupFilename.endsWith(TEMP_FILE_EXTENSION_NAME_WCBK)) {
                                    mBackupFormat = 1;
                                    fullFileName = FileManager.TEMP_PATH + TEMP_FILE_NAME + TEMP_FILE_EXTENSION_NAME_WCBK;
                                }
                                // Set before downloadFile and before mIsGettingFolder is cleared
                                // below, so the wait loop keeps running until the download
                                // callback finishes.
                                mIsDownloadingFiles = true;
                                if (!CloudStorageManager.getInstance().downloadFile(mActivity, fullFileName,
                                        BackupRestoreActivity.mCloudEntryList.get(params[0]), 0, new CloudListener() {

                                            @Override
                                            public void onReturn(int _iRequestID, int _iResultCode, String _strMsg, Object _obj) {
                                                if (_iResultCode != 0) {
                                                    mIsSuccessful = false;

                                                } else {
                                                    mFilenameToRecord = BackupRestoreActivity.mCloudEntryList.get(params[0]).mName;
                                                }

                                                mIsDownloadingFiles = false;
                                            }

                                            @Override
                                            public void onProgress(int _iRequestID, long _iLoadedSize, long _iTotalSize) {
                                                // Whole-percent progress, for example 300 of 1200
                                                // bytes gives 25.
                                                mProgressDialog.setProgress((int) (_iLoadedSize * 100.0 / _iTotalSize));
                                            }
                                        })) {
                                    // The download did not start, so no callback will clear the
                                    // flag. The task fails.
                                    mIsDownloadingFiles = false;
                                    mIsSuccessful = false;
                                }

                            } else {
                                mIsNotFound = true;
                            }

                        } else {
                            mIsSuccessful = false;
                        }

                        mIsGettingFolder = false;
                    }

                    @Override
                    public void onProgress(int _iRequestID, long _iLoadedSize, long _iTotalSize) {
                    }
                })) {
                    // The folder lookup did not start. The flag is cleared so the loop ends, and
                    // the task fails.
                    mIsGettingFolder = false;
                    mIsSuccessful = false;
                }

                // Wait until the folder and download callbacks have finished
                while (mIsGettingFolder || mIsDownloadingFiles) {
                    try {
                        Thread.sleep(100);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // Not logged in: no cloud call is made and the task reports failure.
                mIsSuccessful = false;
            }

            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            try {
                // The dialog is dismissed only while the fragment is alive. Errors are swallowed
                // and the reference is always dropped.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {

                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }

            } catch (Exception e) {

            } finally {
                mProgressDialog = null;
            }

            if (isSuccessful) {
                // A missing folder object only shows a tip. No temp file was written, so there is
                // nothing to restore or delete.
                if (mIsNotFound) {
                    Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();

                } else {
                    // Restores from the temp path that matches the format chosen before the
                    // download.
                    if (mBackupFormat == 1) {
                        BackupRestoreActivity.Restore(mActivity, FileManager.TEMP_PATH + TEMP_FILE_NAME + TEMP_FILE_EXTENSION_NAME_WCBK, mFilenameToRecord);

                    } else {
                        BackupRestoreActivity.Restore(mActivity, FileManager.TEMP_PATH + TEMP_FILE_NAME + TEMP_FILE_EXTENSION_NAME_ZIP, mFilenameToRecord);
                    }
                }

            } else {
                // Deletes the temp file for the chosen format. If the task failed before a format
                // was picked, mBackupFormat is still 0, so the .zip path is used.
                if (mBackupFormat == 1) {
                    FileUtil.deleteFile(FileManager.TEMP_PATH + TEMP_FILE_NAME + TEMP_FILE_EXTENSION_NAME_WCBK);

                } else {
                    FileUtil.deleteFile(FileManager.TEMP_PATH + TEMP_FILE_NAME + TEMP_FILE_EXTENSION_NAME_ZIP);
                }
                Toast.makeText(mActivity, R.string.Tip_RestoreFailed, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(isSuccessful);
        }
    }

    /**
     * True only when the activity is set and not finishing, and the fragment is added, not being
     * removed and not detached.
     */
    private boolean isFragmentAlive() {
        boolean isFragmentAlive = false;

        if (mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached()) {
            isFragmentAlive = true;
        }

        return isFragmentAlive;
    }
}
