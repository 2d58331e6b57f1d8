package com.zenvetia.fileexplorer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileExplorerMainActivity extends Activity {
	// View
	private ActionBar mActionBar;
	private ImageView mViewZoomBtn, mSortBtn, mExViewZoomBtn, mExSortBtn,
			mPreviousBtn;
	private TextView mNoFile, mExNoFile;
	private TextView mFileCount;

	private FrameLayout mLoadFrame;
	private ImageView mCheckAllBtn, mExCheckAllBtn;

	private LanguageAdapter mLanguageAdapter;
	private ListAdapter mAdapter, mExternalAdapter;
	private FileAdapter mFileAdapter;
	private FEExternalFileAdapter mFEExternalFileAdapter;

	private Dialog mShowSortDialog;

	private TextView mFileNameTV, mFileDateTV;

	private PopupWindow mLanguagePopWindow;
	private View mLanguagePopWindow_layout;
	private ListView mLanguagePopWindowListView;

	private ListView mInternalSDListViewShowFile, mExternalSDListViewShowFile;
	private LinearLayout mLinearInternalSDListView, mLinearExternalSDListView;

	// TextView
	private TextView mTextViewItemCount, mTextViewInternalBarPathTitle;
	private TextView mTextViewExItemCount, mTextViewExternalBarPathTitle;

	private TextView mTitleTV;

	private ArrayList<String> mFilterFile, mExternalFilterFile;

	public static final String FILE_PATH = "FilePath";
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private static final String DIR_FILE_TYPE = "dir";
	private static final String FILE_FILE_TYPE = "file";
	private static final String IMAGE_FILE_TYPE = "image";
	private final int DIR_MODE = 0;
	private final int FILE_MODE = 1;

	public static final String JPG_EXT_FILE_NAME = ".jpg";
	public static final String PNG_EXT_FILE_NAME = ".png";

	private String mJpgFileExtension = ".jpg";
	private String mPngFileExtension = ".png";

	// checking variable
	private boolean mHasTakeFile, mHasSetMaxCount, mIsHiddenInternalFile,
			mIsInternalFirstSetAdapter, mIsExternalFirstSetAdapter;
	/**
	 * Static, so this flag is shared by every instance of the activity and survives recreation
	 * within the same process.
	 */
	public static boolean mHasCheckAllLimit, mHasCheckExAllLimit;

	// Byte array for language
	private ArrayList<Byte> mDatabaseByteLanguage;

	private boolean mInternalCheckAll, mExternalCheckAll, mIsInternalTop,
			mIsExternalTop, mIsInternalDown, mIsExternalDown, mIsNameDesc,
			mIsDateDesc, mIsExNameDesc, mIsExDateDesc, mHasFile,
			mIsDefaultDialog, mHasGetIntent;

	// Integer ArrayList hosting /res/drawable/ int
	private ArrayList<Integer> mDatabaseLanguage;
	private int mAdapterLayout, mSortIconDrawable,
			mStaticTriangleNegativeDrawable, mStaticTrianglePositionDrawable,
			mInternalFileNumber, mInternalCheckFileNumber,
			mExternalFileNumber, mExternalCheckFileNumber,
			mExternalForSetProgress, mForSetProgress, mWhich;
	public int mMaxCount;
	/**
	 * Static and shared across instances; whichever instance writes it last decides the mode for
	 * all.
	 */
	public static int mChooseMode;
	public static int mGlobalFileIconDrawable, mGlobalDirIconDrawable,
			mGlobalJpgBackgroundDrawable;
	public int mCheckAllDrawable, mReverseCheckAllDrawable;

	private int mMode, mFileListSize, mExternalFileListSize, mCountItem,
			mExternalCountItem, mDefaultLanguage;
	private String mInternalSDCardPath;
	private String mDCIMInternalPath, mDCIMExternalPath;
	private String mExternalSDCardPath;

	private byte mDefaultByteLanguage;

	private File mMainPathFile, mSelectFile, mExternalSelectFile,
			mExternalMainPathFile;

	private FEPref mFEPref;
	private LinearLayout mEngBtn, mLoadBtn;

	private TextView mEngTV;

	private ArrayList<fileItem> mFileItemsArrayListTempForDir,
			mFileItemsArrayListTempForFile, mFileItemsArrayList,
			mExternalFileItemsArrayList,
			mExternalFileItemsArrayListTempForDir,
			mExternalFileItemsArrayListTempForFile;
	private ArrayList<String> mTraversedDirectories,
			mExternalTraversedDirectories;
	/**
	 * Holds exactly two sort options; the array itself always exists, but each slot stays null
	 * until it is filled.
	 */
	private dialogItem[] mDialogItemForSort = new dialogItem[2];
	/**
	 * Static, so the limit is shared by every instance.
	 */
	public static int mInternalFileNumberMaxCount;
	public static int mExternalFileNumberMaxCount;

	public Handler mShowClickBoxHandler = null;

	/**
	 * Public and mutable so that other classes can read and change the selection; it is created
	 * here and never null.
	 */
	public ArrayList<chooseFilePath> mAllFilePath = new ArrayList<chooseFilePath>();
	private LinearLayout mLinearLayoutLoad;

	public FileExplorerMainActivity() {
		// Runs at construction, before onCreate, so these paths are fixed once per instance and
		// reflect storage state at that moment; the trailing "/" lets child names be appended
		// directly.
		mInternalSDCardPath = Environment.getExternalStorageDirectory() + "/";
		mDCIMInternalPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getPath();
		// External paths start empty rather than null, so string operations on them never throw
		// before a real path is assigned.
		mDCIMExternalPath = "";
		mExternalSDCardPath = "";
		// Starts in FILE_MODE (1), not DIR_MODE (0).
		mMode = 1;
		// The item and history lists are created here and never left null, so list code can add to
		// them without checks.
		mFileItemsArrayListTempForDir = new ArrayList<fileItem>();
		mFileItemsArrayListTempForFile = new ArrayList<fileItem>();
		mFileItemsArrayList = new ArrayList<fileItem>();
		mTraversedDirectories = new ArrayList<String>();
		mExternalFileItemsArrayList = new ArrayList<fileItem>();
		mExternalFileItemsArrayListTempForDir = new ArrayList<fileItem>();
		mExternalFileItemsArrayListTempForFile = new ArrayList<fileItem>();
		mExternalTraversedDirectories = new ArrayList<String>();
	}

	/**
	 * Inner (non-static) class, so each item keeps a reference to its activity; the type field
	 * holds one of the *_FILE_TYPE strings, and setCheck is the item's selection state.
	 */
	public class fileItem {
		public String path, fileName, date;
		public Bitmap iv;
		/**
		 * Raw timestamp kept next to the formatted date string so sorting by date does not have to
		 * parse the text.
		 */
		public long dataTime;
		public String type;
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

		@Override
		public String toString() {
			// Returns the file name so list adapters that rely on toString show only the name.
			return fileName;
		}
	}

	public class dialogItem {
		public String text;

		dialogItem(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Records one chosen path along with its list position and a separate string used as the sort
	 * key.
	 */
	public class chooseFilePath {
		public String usr_choosePath, mForSortString;
		public int mPosition;

		chooseFilePath(String usr_choosePath, int mPosition,
				String mForSortString) {
			this.usr_choosePath = usr_choosePath;
			this.mPosition = mPosition;
			this.mForSortString = mForSortString;
		}
	}

}
