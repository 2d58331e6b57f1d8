/*
 * Shows the list of import sources through the static adapter held by ImportActivity and opens
 * ImportCategoryFragment for the file the user taps. For local files
 * (ImportActivity.mClickedPosition 1), the path comes straight from a combined list of WCXF files
 * followed by VCF files. For cloud sources (2 to 4), DownloadFileTask queries the "data_exchange"
 * folder and downloads the chosen entry to a temp file. Its background thread polls two volatile
 * flags until both cloud callbacks have finished. onPostExecute then opens the category screen on
 * that temp file, or shows a toast and deletes it. The back button removes this fragment, and the
 * edit button stacks ImportEditorFragment on top.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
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

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

public class ImportSelectorFragment extends Fragment {

    private static final String TAG = "ImportSelectorFragment";
	private Activity mActivity;
	private RecyclerView mRecyclerViewCardList;

	/**
	 * Takes no arguments, so every instance is identical; the shown code reads no fragment
	 * arguments.
	 */
	public synchronized static ImportSelectorFragment newInstance() {
		ImportSelectorFragment fragInfo = new ImportSelectorFragment();
		return fragInfo;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as the context for the download task and the network check; isFragmentAlive tests
		// it before any UI work that follows async steps.
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_importselector, container, false);
		// Back button
		FrameLayout frameLayout = (FrameLayout) view
				.findViewById(R.id.frameLayout_BackButton);
		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes this fragment directly rather than popping the back stack, so any
				// fragments stacked on the back stack stay there.
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(ImportSelectorFragment.this).commit();
			}
		});
		// Edit button
		frameLayout = (FrameLayout) view.findViewById(R.id.frameLayout_EditButton);
		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor is added into the same container and pushed on the back stack, so
				// system back removes it and returns to this list.
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.frameLayout_ImportFragment, ImportEditorFragment.newInstance())
						.addToBackStack(null).commit();
			}
		});
		// RecyclerView
		LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
		mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_FieldList);
		mRecyclerViewCardList.setLayoutManager(layoutManager);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The adapter is a shared static, so edit mode is cleared every time this screen attaches
        // it and rows appear in their plain state.
        ImportActivity.mImportAdapter.mIsEditMode = false;
        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(ImportActivity.mImportAdapter);
        // Setting a listener on the shared adapter replaces the previous one, so only the screen
        // that set it last receives clicks.
        ImportActivity.mImportAdapter
                .setOnItemClickListener(new ImportAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int viewType, int itemPosition, int typePosition) {
                        // Item layout
                        if (viewType == 0) {
                            // Values of mClickedPosition other than 1 to 4 do nothing.
                            switch (ImportActivity.mClickedPosition) {
                                // Local files
                                case 1:
                                    boolean isWCXF;
                                    String path;
                                    // typePosition indexes WCXF entries first, then VCF entries.
                                    // With 3 WCXF files and typePosition 4, isWCXF is false and
                                    // the VCF index is 4 - 3 = 1.
                                    if (typePosition < ImportActivity.mLocalWCXFList.size()) {
                                        isWCXF = true;
                                        path = ImportActivity.mLocalWCXFList.get(typePosition).getAbsolutePath();
                                    } else {
                                        isWCXF = false;
                                        path = ImportActivity.mLocalVCFList.get(typePosition - ImportActivity.mLocalWCXFList.size()).getAbsolutePath();
                                    }
                                    // Passes 1 for WCXF or 0 for VCF, plus false for a local path;
                                    // the cloud path in onPostExecute passes true for the
                                    // downloaded temp file.
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .add(R.id.frameLayout_ImportFragment,
                                                    ImportCategoryFragment.newInstance(isWCXF ? 1 : 0,
                                                            path,
                                                            false))
                                            .addToBackStack(null)
                                            .commit();
                                    break;
                                // Cloud storage
                                case 2:
                                case 3:
                                case 4:
                                    // Connectivity is checked before the task starts; the row's
                                    // typePosition becomes the task's single parameter.
                                    if (NetworkUtil.isConnected(mActivity)) {
                                        // THREAD_POOL_EXECUTOR keeps the long sleep-polling
                                        // doInBackground off the default serial executor, which
                                        // would otherwise hold up other AsyncTasks queued there.
                                        new DownloadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                typePosition);
                                    } else {
                                        Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                            }
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View view, int viewType, int itemPosition, int typePosition) {
                        return false;
                    }
                });
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}

	/**
	 * Check if Activity is alive or not
	 * @return alive: return true, otherwise return false
	 */
	private boolean isFragmentAlive() {
		// All five conditions must hold. Callers use this before touching the dialog or the
		// fragment manager after asynchronous work, when the fragment may already be gone.
		if (mActivity != null &&
				!mActivity.isFinishing() &&
				isAdded() &&
				!isRemoving() &&
				!isDetached()) {
			return true;
		}
		return false;
	}

    /**
     * The parameter is the row's position in the combined cloud list (WCXF entries, then VCF
     * entries). The result is false on any failure and true on success or when the folder is not
     * found.
     */
    public class DownloadFileTask extends AsyncTask<Integer, Integer, Boolean> {
        ProgressDialog mProgressDialog = null;

        /**
         * Starts true and is only ever cleared by failure paths, so any one failure makes the
         * result false.
         */
        boolean mIsSuccessful = true;
        /**
         * Set when the folder query reports status 0 with a null result; onPostExecute treats it
         * as a distinct outcome even though the task returns true.
         */
        boolean mIsNotFound = false;
        /**
         * Set before getFolder is called and cleared in its callback or when the call returns
         * false; stays true while the folder query runs.
         */
        volatile boolean mIsGettingFolder = false;
        /**
         * Volatile, like mIsGettingFolder, so the polling loop in doInBackground sees a change
         * made by a callback on another thread.
         */
        volatile boolean mIsDownloadingFiles = false;
        /**
         * Set inside the folder callback and read in onPostExecute to rebuild the temp path. It
         * stays false if the folder query fails, so the ".vcf" path is the one deleted.
         */
        boolean mIsWCXF;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                // The dialog is only created while the fragment is alive; otherwise it stays null,
                // and onPostExecute checks for that before dismissing.
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // An empty number format hides the current/max counter, leaving only the
                // percentage bar.
                mProgressDialog.setProgressNumberFormat("");
                // The dialog cannot be dismissed by the user while the background thread waits for
                // the download.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(final Integer... params) {
            String workingDirectory = "";
            // Provider 4 uses the storage root as the working directory; every other provider uses
            // the "WorldCard" folder.
            if (CloudStorageManager.getServiceProvider() == 4) {
                workingDirectory = "";
            } else {
                workingDirectory = "WorldCard";
            }

            // If not logged in, no cloud call is made and the task fails at once.
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {

                // Raised before the call, so a callback that clears it cannot be overwritten
                // afterwards and leave the wait loop spinning.
                mIsGettingFolder = true;
                // A false return means the query was not started, so the flags are cleared here
                // instead of in the callback.
                if (!CloudStorageManager.getInstance().getFolder(mActivity,
                        workingDirectory,
                        "data_exchange",
                        0,
                        new CloudListener() {

                            @Override
                            public void onProgress(int arg0, long arg1, long arg2) {
                            }

                            @Override
                            public void onReturn(int arg0, int status, String message, Object obj) {
                                // Status 0 with an object means the folder exists, status 0 with
                                // null means not found, and any other status is a failure.
                                if (status == 0 && obj != null) {

                                    // Same ordering as the local list. With 2 cloud WCXF entries,
                                    // params[0] = 2 gives a VCF entry at index 2 - 2 = 0.
                                    mIsWCXF = (params[0] < ImportActivity.mCloudWCXFList.size());
                                    CloudEntry cloudEntry;

                                    cloudEntry = mIsWCXF ?
                                            ImportActivity.mCloudWCXFList.get(params[0]) :
                                            ImportActivity.mCloudVCFList.get(params[0] - ImportActivity.mCloudWCXFList.size());

                                    // Set before downloadFile and cleared in its callback or when
                                    // the call returns false, which keeps the wait loop running
                                    // until the file is written.
                                    mIsDownloadingFiles = true;
                                    // The target is a fixed temp name with the extension chosen by
                                    // type, so each download overwrites the previous one of the
                                    // same type.
                                    if (!CloudStorageManager.getInstance().downloadFile(
                                            mActivity,
                                            FileManager.TEMP_PATH + "cloud_download" + (mIsWCXF ? ".wcxf" : ".vcf"),
                                            cloudEntry,
                                            0,
                                            new CloudListener() {

                                                @Override
                                                public void onReturn(int arg0, int status, String message, Object obj) {
                                                    if (status != 0) {
                                                        mIsSuccessful = false;
                                                    }
                                                    mIsDownloadingFiles = false;
                                                }

                                                @Override
                                                public void onProgress(int arg0, long arg1, long arg2) {
                                                    // Converts bytes to a percentage: 512 of 2048 bytes
                                                    // gives 512 * 100.0 / 2048 = 25.
                                                    mProgressDialog.setProgress((int) (arg1 * 100.0 / arg2));
                                                }
                                            })) {
                                        mIsSuccessful = false;
                                        mIsDownloadingFiles = false;
                                    }
                                } else if (status == 0 && obj == null) {
                                    mIsNotFound = true;
                                } else {
                                    mIsSuccessful = false;
                                }
                                // Cleared last, after mIsDownloadingFiles has been raised, so the
                                // wait loop never sees both flags false between the folder step
                                // and the download step.
                                mIsGettingFolder = false;
                            }

                        })) {
                    mIsSuccessful = false;
                    mIsGettingFolder = false;
                }
                // Wait until the folder query and the download have finished
                while (mIsGettingFolder || mIsDownloadingFiles) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                mIsSuccessful = false;
            }
            // In the not-found case this is still true; onPostExecute separates that case using
            // mIsNotFound.
            return mIsSuccessful;

        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            // Dismisses only a dialog that exists, is showing, and belongs to a live fragment.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                mProgressDialog.dismiss();

            // Rebuilt from mIsWCXF so it names the same file downloadFile wrote.
            final String path = FileManager.TEMP_PATH + "cloud_download" + (mIsWCXF ? ".wcxf" : ".vcf");
            if (isSuccessful) {
                // Not found counts as success here, so the temp file is removed and a tip is shown
                // instead of the failure toast.
                if (mIsNotFound) {
                    FileUtil.deleteFile(path);
                    Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_SHORT).show();
                } else if (isFragmentAlive()) {
                    // commitAllowingStateLoss is used because this runs after an async download,
                    // possibly after the activity has saved its state, when plain commit would
                    // throw. The true argument marks the path as the downloaded temp file.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(
                                    mIsWCXF ? 1 : 0,
                                    path, true))
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }
            } else {
                // On any failure the partial or stale temp file is deleted before the toast.
                FileUtil.deleteFile(path);
                Toast.makeText(mActivity, R.string.Tip_ImportFailed, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(isSuccessful);
        }
    }
}
