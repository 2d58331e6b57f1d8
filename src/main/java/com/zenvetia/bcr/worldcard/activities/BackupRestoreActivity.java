package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.interfaces.backuprestore.BackupRestoreEditorAdapter;
import com.zenvetia.bcr.worldcard.interfaces.backuprestore.BackupRestoreFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.database.DBHelper;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Hosts the backup/restore screen. The fragments share their state through the statics here: the
 * checked storage (0 local, 1 Dropbox, 2 Google Drive, 3 OneDrive, -1 none), the listed backups and
 * the adapter over them. Restore puts a listed backup back: a ".zip" replaces the database and the
 * image folders, a ".wcbk" is imported through WCXF_IO.
 */
public class BackupRestoreActivity extends FragmentActivity {
	private static final String TAG = "BackupRestoreActivity";
	private static final String TAG_BACKUP_RESTORE_FRAGMENT = "backup_restore_fragment";

	public static int mCheckedPosition = 0;
	/**
	 * 0: the list was asked for by Restore (selector), 1: by a full cloud after a backup (editor).
	 */
	public static int mListFileReason = 0;
	public static ArrayList<File> mLocalFileList = null;
	/**
	 * Never null: the cloud listing clears and refills it in place.
	 */
	public static ArrayList<CloudEntry> mCloudEntryList = new ArrayList<>();
	public static BackupRestoreEditorAdapter mBackupRestoreEditorAdapter = null;
	public static String mRecordBackupTime = "";
	public static long mRecordBackupFileSize = 0;

	private boolean mWccImport = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_backuprestore);

		// Directories and the card database are set up before the fragment reads or writes them.
		FileManager.createDirs(this);
		DatabaseBase.openDatabase(this);

		mWccImport = getIntent() != null && getIntent().getBooleanExtra("WCC_IMPORT", false);
		// The statics outlive the activity, so each new screen resets them.
		mCheckedPosition = 0;
		mListFileReason = 0;
		mLocalFileList = null;
		mCloudEntryList = new ArrayList<>();
		mBackupRestoreEditorAdapter = new BackupRestoreEditorAdapter(this);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frameLayout_BackupRestoreFragment,
				BackupRestoreFragment.newInstance(), TAG_BACKUP_RESTORE_FRAGMENT);
		fragmentTransaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In WCC import mode the screen ends only through the export result.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWccImport) {
			// Back is consumed, so the activity is not finished by it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Restores the backup file at path in the background and reports the outcome by toast. On
	 * success the restore history is recorded under fileName, the lists are told to reload and the
	 * result becomes RESULT_OK; on failure (no such file, not a backup) nothing is changed.
	 */
	public static void Restore(Activity activity, String path, String fileName) {
		// The thread pool lets the restore run beside other AsyncTasks instead of waiting behind
		// them in the serial queue.
		new RestoreTask(activity, path, fileName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class RestoreTask extends AsyncTask<Void, Integer, Boolean> {
		private final Activity mActivity;
		private final String mPath;
		private final String mFileName;
		private ProgressDialog mProgressDialog = null;
		private Handler mHandler = null;

		RestoreTask(Activity activity, String path, String fileName) {
			mActivity = activity;
			mPath = path;
			mFileName = fileName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Sync stays off while the database is being replaced.
			MainActivity.mIsBackRestore = true;

			mProgressDialog = new ProgressDialog(mActivity);
			// Only the .wcbk import reports progress.
			if (isExchangeFile(mPath)) {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The empty format hides the "current/max" numbers and keeps only the bar.
				mProgressDialog.setProgressNumberFormat("");
			} else {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mProgressDialog.show();

			// Created in onPreExecute on the UI thread, so import messages sent from the
			// background are handled there.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == WCXF_IO.MESSAGE_WCXF_STEP_COUNT) {
						if (mProgressDialog != null) {
							mProgressDialog.setProgress(msg.arg1);
						}
					} else if (msg.what == WCXF_IO.MESSAGE_WCXF_OVER_TIMES) {
						VersionManager.showDialogLiteWarning(mActivity, false);
					}
					super.handleMessage(msg);
				}
			};
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			// A null, missing or unreadable path fails without touching any data.
			if (mPath != null && FileUtil.isReadableFile(mPath)) {
				if (isExchangeFile(mPath)) {
					// A backup always holds at least one card; the cards are merged by card ID.
					if (WCXF_IO.getWCXFRecordNumber(mPath) > 0) {
						// A negative return means the import failed.
						result = WCXF_IO.importWCXF(mActivity, mHandler, mPath, -1, true, false) >= 0;
					}
				} else {
					result = restoreZip(mActivity, mPath);
				}
			}
			// A cloud backup was downloaded into TEMP_PATH only for this restore.
			if (mPath != null && FileManager.TEMP_PATH.length() > 0 && mPath.startsWith(FileManager.TEMP_PATH)) {
				FileUtil.deleteFile(mPath);
			}
			Log.d(TAG, "Restore " + mPath + " result=" + result);
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared first, so sync is allowed again whatever the dialog does.
			MainActivity.mIsBackRestore = false;
			try {
				// Dismissing after the activity is gone can throw, hence the checks and the catch.
				if (mProgressDialog != null && mProgressDialog.isShowing() && !mActivity.isFinishing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				// Ignored
			} finally {
				mProgressDialog = null;
			}

			if (result) {
				recordRestoreHistory(mActivity, mFileName);

				// The whole data set changed: cards and categories are reloaded.
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("import_data", true);
				intent.putExtra("update_category", true);
				mActivity.sendBroadcast(intent);

				mActivity.setResult(Activity.RESULT_OK);
				// Back to the backup/restore screen, which now shows the new restore history.
				if (mActivity instanceof FragmentActivity && !mActivity.isFinishing()) {
					FragmentManager fragmentManager = ((FragmentActivity) mActivity).getSupportFragmentManager();
					// Popping after the state is saved would throw IllegalStateException.
					if (!fragmentManager.isStateSaved()) {
						fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					Fragment fragment = fragmentManager.findFragmentByTag(TAG_BACKUP_RESTORE_FRAGMENT);
					if (fragment instanceof BackupRestoreFragment) {
						((BackupRestoreFragment) fragment).refreshHistoryInfo();
					}
				}
				Toast.makeText(mActivity, R.string.Tip_RestoreFinished, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mActivity, R.string.Tip_RestoreFailed, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * The zip holds the folders "images" (with the database copy "worldcard.sqlite"), "bitmap" and
	 * "thumbnails". It is unpacked aside first; only a zip whose database opens as a card database
	 * replaces the live database and folders. A failed copy puts the old database back.
	 */
	private static boolean restoreZip(Context context, String zipPath) {
		// Unpacked under TEMP_PATH, so the live data stays untouched until the copy is validated.
		String restorePath = FileManager.TEMP_PATH + "restore" + File.separator;
		// Leftovers from an earlier restore must not mix into this one.
		FileUtil.deleteFile(restorePath);
		// unzipFile reports nothing, so the unpacked database decides.
		FileUtil.unzipFile(zipPath, restorePath);
		File restoredDB = new File(restorePath + "images" + File.separator + DBHelper.DATABASE_NAME);
		boolean result = isCardDatabase(restoredDB);

		if (result) {
			String dbPath = FileManager.PRIVATE_DB_PATH + DBHelper.DATABASE_NAME;
			String keptDBPath = FileManager.PRIVATE_DB_PATH + DBHelper.DATABASE_NAME_TMP;

			// Closed before the file is renamed, so no open handle keeps writing to the old file.
			DatabaseBase.closeDatabase();
			new File(FileManager.PRIVATE_DB_PATH).mkdirs();
			FileUtil.deleteFile(keptDBPath);
			FileUtil.renameFile(dbPath, keptDBPath);
			// These are the old database's sidecar files; SQLite would apply a left-over journal
			// or WAL to the restored file.
			FileUtil.deleteFile(dbPath + "-journal");
			FileUtil.deleteFile(dbPath + "-wal");
			FileUtil.deleteFile(dbPath + "-shm");

			result = FileUtil.copyFile(restoredDB.getAbsolutePath(), dbPath);
			if (result) {
				FileUtil.deleteFile(keptDBPath);
				// The database copy is not an image.
				FileUtil.deleteFile(restoredDB);
				// The database copy is already gone, so only card images move into IMAGES_PATH.
				replaceFolder(restorePath + "images", FileManager.IMAGES_PATH);
				replaceFolder(restorePath + "bitmap", FileManager.BITMAPS_PATH);
				replaceFolder(restorePath + "thumbnails", FileManager.THUMBNAILS_PATH);
			} else if (FileUtil.isFileExists(keptDBPath)) {
				FileUtil.deleteFile(dbPath);
				FileUtil.renameFile(keptDBPath, dbPath);
			}

			// Reopen as the app's start does; an older database is upgraded by DBHelper here.
			FileManager.createDirs(context);
			DatabaseBase.openDatabase(context);
			Group.initGroupToDatabase(context);
			Group.updateGroupToDatabase(context);
			MySetting.init();
		}

		// The unpacked folder is removed on success and on failure; when validation fails, the
		// live database was never closed.
		FileUtil.deleteFile(restorePath);
		return result;
	}

	private static boolean isExchangeFile(String path) {
		return path != null && path.toLowerCase().endsWith(".wcbk");
	}

	/**
	 * True when the file opens as SQLite, holds the card table and is not newer than this app's
	 * database, which DBHelper could not open.
	 */
	private static boolean isCardDatabase(File file) {
		if (!FileUtil.isReadableFile(file)) {
			return false;
		}
		SQLiteDatabase db = null;
		try {
			// Read-only, so the check cannot upgrade or otherwise change the file.
			db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { "WCCard" });
			// Only the presence of the WCCard table is checked, not its rows.
			boolean hasCardTable = cursor.moveToFirst() && cursor.getInt(0) > 0;
			cursor.close();
			// getVersion is SQLite's user_version; a file newer than DATABASE_VERSION is rejected.
			return hasCardTable && db.getVersion() <= DBHelper.DATABASE_VERSION;
		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e.getMessage());
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Replaces the content of the folder dstPath by the unpacked folder srcPath. A folder missing
	 * from the backup leaves the current one as it is.
	 */
	private static void replaceFolder(String srcPath, String dstPath) {
		File src = new File(srcPath);
		if (!src.isDirectory() || dstPath == null || dstPath.length() == 0) {
			return;
		}
		File dst = new File(dstPath);
		// The destination is emptied first, so no file from before the restore remains.
		FileUtil.deleteFile(dst);
		moveFolder(src, dst);
	}

	private static void moveFolder(File src, File dst) {
		dst.mkdirs();
		File[] files = src.listFiles();
		// listFiles returns null when the folder cannot be read; it then stays empty.
		if (files == null) {
			return;
		}
		for (File file : files) {
			File target = new File(dst, file.getName());
			if (file.isDirectory()) {
				moveFolder(file, target);
			} else if (!file.renameTo(target)) {
				FileUtil.copyFile(file, target);
			}
		}
	}

	/**
	 * Storage -1 is local; a cloud restore records the current provider and its user name, as the
	 * backup history does.
	 */
	private static void recordRestoreHistory(Context context, String fileName) {
		AppPreferenceManager preferenceManager = AppPreferenceManager.getInstance();
		preferenceManager.setLastRestoreTime(context,
				DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC")));
		preferenceManager.setLastRestoreFileName(context, fileName != null ? fileName : "");

		long storage = -1L;
		String username = "";
		// Position 0 is local storage; any other position records the provider.
		if (mCheckedPosition != 0) {
			storage = CloudStorageManager.getServiceProvider();
			// A provider outside these cases leaves the user name empty.
			switch (CloudStorageManager.getServiceProvider()) {
				case 6:
					username = preferenceManager.getUsernameDropbox(context);
					break;
				case 3:
					username = preferenceManager.getUsernameGoogleDrive(context);
					break;
				case 8:
					username = preferenceManager.getUsernameOneDrive(context);
					break;
			}
		}
		preferenceManager.setLastRestoreStorage(context, storage);
		preferenceManager.setLastRestoreStorageUsername(context, username);
	}
}
