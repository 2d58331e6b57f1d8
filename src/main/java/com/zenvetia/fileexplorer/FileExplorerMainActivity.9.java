package com.zenvetia.fileexplorer;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExplorerMainActivity extends Activity {

	/**
	 * One row in the file list. type is "dir", "image" or "file" here, and setCheck starts false
	 * for every item built in this class.
	 */
	public class fileItem {
		public String path, fileName, date, type;
		public long dataTime;
		public Bitmap iv;
		public boolean setCheck;

		fileItem(String path, String fileName, String date, Bitmap iv,
				long dataTime, String type, boolean setCheck) {
			this.path = path;
			this.fileName = fileName;
			this.date = date;
			this.iv = iv;
			this.dataTime = dataTime;
			this.type = type;
			this.setCheck = setCheck;
		}

		public String toString() {
			return fileName;
		}
	}

	private int mMode = 0; /* Mode for inner app(0) or outside(1) */
	private int mAdapterLayout = 0; /* Adapter loaded from activity or dialog */

	/* The flag for dynamic text size in single row in list */
	private boolean mDynamicTextSize = false;

	/* External SD card root dir path */
	private String mExternalSDCardPath;

	/* External DCIM dir path */
	private String mDCIMExternalPath;

	/* Initial File object for external dir path */
	private File mExternalSelectFile;

	/* External root directory object */
	private File mExternalMainPathFile;

	/* Number of files found in the external dir */
	private int mExternalCheckFileNumber;

	/* Number of files to pass between progress updates when loading files */
	private int mExternalForSetProgress;

	/* Array list for store the external SD root dir name object */
	private ArrayList<String> mExternalFilterFile = null;

	/* The flag to enable adapter the first time */
	private boolean mIsExternalFirstSetAdapter = false;
	private FEExternalFileAdapter mFEExternalFileAdapter = null;

	/* The flag for sort by date ascend or descend */
	private boolean mIsExDateDesc = false;

	/* The external check list handler */
	public Handler mShowClickBoxHandler;

	/* UI for external SD card */
	private ListView mExternalSDListViewShowFile;
	private TextView mTextViewExItemCount;

	/* Check all button */
	private ImageView mExCheckAllBtn;

	/* Show no file label */
	private TextView mExNoFile;

	/* External data temp self-sort object */
	private ArrayList<fileItem> mExternalFileItemsArrayListTempForDir;
	private ArrayList<fileItem> mExternalFileItemsArrayListTempForFile;
	private ArrayList<fileItem> mExternalFileItemsArrayList;

	/* Input path record */
	public ArrayList<chooseFilePath> mAllFilePath;

	/* Filter image format */
	private String mJpgFileExtension;
	private String mPngFileExtension;

	/**
	 * Loads the current folder off the UI thread. onPostExecute then merges the sorted results
	 * into the list shown by the adapter.
	 */
	class ExternalReadDataAsyncTask extends AsyncTask<Void, Integer, String> {
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			// Only the temporary lists are reset here. mExternalFileItemsArrayList is not cleared,
			// and onPostExecute appends to it.
			mExternalCheckFileNumber = 0;
			mExternalFileItemsArrayListTempForDir.clear();
			mExternalFileItemsArrayListTempForFile.clear();
			mDialog = new ProgressDialog(FileExplorerMainActivity.this);
			mDialog.setMessage(getString(R.string.Com_FEimage_process_prograss_title));
			mDialog.setCancelable(false);
			// DCIM in mode 0 and every load in mode 1 get a spinner, because only the non-DCIM
			// mode 0 branch of doInBackground publishes progress values for a horizontal bar.
			if (mMode == 0) {
				if (mMode == 0
						&& mExternalMainPathFile != null
						&& mExternalMainPathFile.getPath().equals(mDCIMExternalPath)) {
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				} else {
					mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				}
			} else if (mMode == 1) {
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			// show() can throw if the activity window is no longer valid. The exception is caught
			// so the load still runs.
			try {
				mDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			if (mMode == 0
					&& mExternalMainPathFile != null
					&& mExternalMainPathFile.getPath().equals(mDCIMExternalPath)) {
				if (mExternalMainPathFile.exists()) {
					searchInternalAllFile(mExternalMainPathFile, 1);
				}
			} else if (mMode == 0 && mExternalMainPathFile != null
					&& !mExternalMainPathFile.getPath().equals(mDCIMExternalPath)) {
				if (mExternalMainPathFile.exists()) {
					FilenameFilter filenameFilter = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							// This filter runs on the background thread and overwrites
							// mExternalSelectFile on every entry it examines. The field ends up
							// holding the last entry listed.
							mExternalSelectFile = new File(dir, filename);
							return ((mExternalSelectFile.isFile()
									|| mExternalSelectFile.isDirectory()) && !mExternalSelectFile.isHidden());
						}
					};

					mExternalFilterFile = new ArrayList<String>();
					// File.list returns null when the path is not a readable directory. In that
					// case mExternalFilterFile stays empty and no items are added.
					String[] tempFile = mExternalMainPathFile.list(filenameFilter);

					if (tempFile != null) {
						for (int i = 0; i < tempFile.length; i++) {
							File currFile = new File(mExternalMainPathFile,
									tempFile[i]);
							// Directories are kept without the extension check. Only plain files
							// must pass judgeFileV2.
							if (currFile.isDirectory()) {
								mExternalFilterFile.add(tempFile[i]);

							} else if (judgeFileV2(tempFile[i])) {
								mExternalFilterFile.add(tempFile[i]);
							}
						}
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					int progress = 1;
					int picTotalNumber = 0;
					for (int j = 0; j < mExternalFilterFile.size(); j++) {
						File currFile = new File(mExternalMainPathFile,
								mExternalFilterFile.get(j));
						boolean directory = currFile.isDirectory();
						if (directory) {
							mExternalFileItemsArrayListTempForDir
									.add(new fileItem(
											mExternalSDCardPath
													+ mExternalFilterFile.get(j),
											mExternalFilterFile.get(j),
											dateFormat.format(currFile
													.lastModified()),
											null, currFile.lastModified(),
											"dir", false));
						} else {
							// Counts files only, not directories. setFileListLengthForCheckAll in
							// onPostExecute runs after this count is complete.
							mExternalCheckFileNumber++;
							if (mJpgFileExtension.equals(".jpg")
									|| mPngFileExtension.equals(".png")) {
								mExternalFileItemsArrayListTempForFile
										.add(new fileItem(
												mExternalSDCardPath
														+ mExternalFilterFile
																.get(j),
												mExternalFilterFile.get(j),
												dateFormat.format(currFile
														.lastModified()),
												null, currFile.lastModified(),
												"image", false));
							} else {
								mExternalFileItemsArrayListTempForFile
										.add(new fileItem(
												mExternalSDCardPath
														+ mExternalFilterFile
																.get(j),
												mExternalFilterFile.get(j),
												dateFormat.format(currFile
														.lastModified()),
												null, currFile.lastModified(),
												"file", false));
							}
							// The last published index only moves when progress is published
							if (picTotalNumber == 0) {
								// While the last published index is still 0 (first file at j = 0),
								// every file publishes. The bar therefore counts update steps, not
								// files.
								progress++;
								publishProgress(progress);
								picTotalNumber = j;
							} else if ((j - picTotalNumber) > mExternalForSetProgress) {
								progress++;
								publishProgress(progress);
								picTotalNumber = j;
							}
						}
					}
				}
			} else if (mMode == 1) {
				if (mExternalMainPathFile != null
						&& mExternalMainPathFile.exists()) {
					searchInternalAllFile(mExternalMainPathFile, 1);
				}
			}
			return "ok";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("ok")) {
				if (mMode == 0) {
					setFileListLengthForCheckAll(1);
					FileDateSortDesc dateComparator = new FileDateSortDesc();

					if (mExternalMainPathFile != null
							&& !mExternalMainPathFile.getPath().equals(mDCIMExternalPath)) {
						// Directories are sorted and listed only outside the DCIM path. The DCIM
						// and mode 1 loads go through searchInternalAllFile and show files only.
						Collections.sort(mExternalFileItemsArrayListTempForDir,
								dateComparator);

					}
					Collections.sort(mExternalFileItemsArrayListTempForFile,
							dateComparator);

					// The lists were just sorted newest first. This flag tracks that order for
					// later sort toggles.
					mIsExDateDesc = false;
					if (mExternalMainPathFile != null
							&& !mExternalMainPathFile.getPath().equals(mDCIMExternalPath)) {
						// Directories are appended before files, so all folders sit above all
						// files, each group newest first.
						for (int i = 0; i < mExternalFileItemsArrayListTempForDir
								.size(); i++) {
							mExternalFileItemsArrayList
									.add(mExternalFileItemsArrayListTempForDir
											.get(i));
						}
					}

					for (int j = 0; j < mExternalFileItemsArrayListTempForFile
							.size(); j++) {
						mExternalFileItemsArrayList
								.add(mExternalFileItemsArrayListTempForFile
										.get(j));
					}

					if (mFEExternalFileAdapter == null) {
						mFEExternalFileAdapter = new FEExternalFileAdapter(
								FileExplorerMainActivity.this,
								mExternalFileItemsArrayList,
								mShowClickBoxHandler, mAllFilePath,
								1, mAdapterLayout, mDynamicTextSize);
					}
					// The adapter is attached to the ListView once. Later loads reuse the same
					// list object, so resetting bitmaps and notifying is enough.
					if (mIsExternalFirstSetAdapter == false) {
						mExternalSDListViewShowFile
								.setAdapter(mFEExternalFileAdapter);
						mIsExternalFirstSetAdapter = true;
					} else {
						mFEExternalFileAdapter.resetBitmap();
						mFEExternalFileAdapter.notifyDataSetChanged();
					}
					mTextViewExItemCount.setText(mExternalSDCardPath);

					// The handler is told after the list and path label are updated, so it sees
					// the new item set.
					Message msg = new Message();
					msg.what = R.id.check_external_dir;
					mShowClickBoxHandler.sendMessage(msg);
					setTitles(1);
				} else if (mMode == 1) {
					FileDateSortDesc dateComparator = new FileDateSortDesc();
					Collections.sort(mExternalFileItemsArrayListTempForFile,
							dateComparator);
					mIsExDateDesc = false;

					for (int j = 0; j < mExternalFileItemsArrayListTempForFile
							.size(); j++) {
						mExternalFileItemsArrayList
								.add(mExternalFileItemsArrayListTempForFile
										.get(j));
					}

					// In mode 1 the adapter is created and attached only on the first load. Later
					// loads change only the shared list.
					if (mFEExternalFileAdapter == null) {

						mFEExternalFileAdapter = new FEExternalFileAdapter(
								FileExplorerMainActivity.this,
								mExternalFileItemsArrayList,
								mShowClickBoxHandler, mAllFilePath,
								1, mAdapterLayout, mDynamicTextSize);
						mExternalSDListViewShowFile
								.setAdapter(mFEExternalFileAdapter);
					}
				}
			}// end of "ok"
			// This runs whatever the result, so the empty label and check-all button reflect the
			// list even if loading did not return "ok".
			if (mExternalFileItemsArrayList.size() == 0) {
				mExNoFile.setVisibility(View.VISIBLE);
				mExCheckAllBtn.setVisibility(View.INVISIBLE);
			} else {
				mExNoFile.setVisibility(View.GONE);
			}

			// The dialog is dismissed last, after the list and labels are updated.
			mDialog.dismiss();
		}
	}

	public class FileDateSortDesc implements Comparator<fileItem> {
		public int compare(fileItem fia, fileItem fib) {
			long dataA = "".equals(fia.dataTime) ? 0 : fia.dataTime;
			long dataB = "".equals(fib.dataTime) ? 0 : fib.dataTime;

			// Newer timestamps sort first. Equal timestamps return 0, so Collections.sort keeps
			// their listing order.
			return dataA > dataB ? -1 : dataA < dataB ? 1 : 0;
		}
	}

	public class FileDateSort implements Comparator<fileItem> {
		public int compare(fileItem fia, fileItem fib) {
			long dataA = "".equals(fia.dataTime) ? 0 : fia.dataTime;
			long dataB = "".equals(fib.dataTime) ? 0 : fib.dataTime;
			// Oldest first. This is the reverse of FileDateSortDesc.
			return dataA > dataB ? 1 : dataA < dataB ? -1 : 0;
		}
	}

	public class FileNameSort implements Comparator<fileItem> {
		public int compare(fileItem fia, fileItem fib) {
			String fileA = fia.fileName;
			String fileB = fib.fileName;

			// String.compareTo is case-sensitive, so "B" sorts before "a".
			return ((fileA.compareTo(fileB)) < 0) ? -1
					: ((fileA.compareTo(fileB)) > 0) ? 1 : 0;
		}
	}

	public class FileNameSortDesc implements Comparator<fileItem> {
		public int compare(fileItem fia, fileItem fib) {
			String fileA = fia.fileName;
			String fileB = fib.fileName;

			// Reverse name order, also case-sensitive.
			return ((fileA.compareTo(fileB)) > 0) ? -1
					: ((fileA.compareTo(fileB)) < 0) ? 1 : 0;
		}
	}

}
