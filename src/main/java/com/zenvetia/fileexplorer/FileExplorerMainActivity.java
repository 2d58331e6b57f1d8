/*
 * Lets a user browse files in two storage panes, select those whose names match the configured
 * extensions, and return their paths to the caller as an FEResult in the "FERESULT" extra.
 * Settings come from a serialized FEPref extra and pass through initProperty, initDrawable, init
 * and setActionbar before the first load. Each pane is filled by its own AsyncTask that scans in
 * the background into temporary lists, then sorts newest first and merges them into the list its
 * adapter shows. Selections from both panes share one list tagged "listview <pane> <row>", which
 * the Load, Back and Previous handlers return or clear.
 */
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
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves as the picker screen itself. The constructor sets path and list defaults, onCreate
 * applies the FEPref settings and wires every listener, and the two loader tasks fill the panes. A
 * result is set with RESULT_OK followed by finish in successReturn, emptyReturn and the Load
 * handler.
 */
public class FileExplorerMainActivity extends Activity {
	// View
	/** Action bar. */
	private ActionBar mActionBar;
	/**
	 * Pane header buttons: names containing Ex belong to the second pane and the others to the
	 * first. mPreviousBtn lives in the action-bar layout and is looked up in setActionbar rather
	 * than in init.
	 */
	private ImageView mViewZoomBtn, mSortBtn, mExViewZoomBtn, mExSortBtn,
			mPreviousBtn;
	/* Show no file label */
	private TextView mNoFile, mExNoFile;
	/**
	 * Selected-file counter in the action bar. It is written only through setFileCount, so it
	 * never shows more than mMaxCount while a cap is set.
	 */
	private TextView mFileCount;

	/**
	 * Frame around the Load button. setActionbar hides it in single-choose mode, where tapping a
	 * file returns at once.
	 */
	private FrameLayout mLoadFrame;
	/* Check all button */
	private ImageView mCheckAllBtn, mExCheckAllBtn;

	/** For FE language Identify. */
	private LanguageAdapter mLanguageAdapter;
	/**
	 * Adapters for the stock sort menu. loadDialog(0) and loadDialog(1) rebuild them, and
	 * onCreateDialog binds them to dialogs 1000 and 1001.
	 */
	private ListAdapter mAdapter, mExternalAdapter;
	/** Adapter. */
	private FileAdapter mFileAdapter;
	/**
	 * Stays null until the second pane has loaded once. Both zoom buttons test it to decide
	 * whether to start ExternalReadDataAsyncTask or only swap the visible pane.
	 */
	private FEExternalFileAdapter mFEExternalFileAdapter = null;

	/**
	 * Only one custom sort dialog is kept at a time; showSortDialog dismisses the previous one
	 * before building a new one.
	 */
	private Dialog mShowSortDialog;

	/**
	 * Labels inside the custom sort dialog, recolored while their row is pressed.
	 */
	private TextView mFileNameTV, mFileDateTV;

	/** Language selection popup. */
	private PopupWindow mLanguagePopWindow;
	/**
	 * Inflated once in setActionbar. onConfigurationChanged wraps this same view in a new
	 * PopupWindow sized for the new display.
	 */
	private View mLanguagePopWindow_layout;
	private ListView mLanguagePopWindowListView;

	/* UI for external SD card */
	private ListView mInternalSDListViewShowFile, mExternalSDListViewShowFile;
	/** Layout. */
	private LinearLayout mLinearInternalSDListView, mLinearExternalSDListView;

	// TextView
	private TextView mTextViewItemCount, mTextViewInternalBarPathTitle;
	private TextView mTextViewExItemCount, mTextViewExternalBarPathTitle;

	/** Textview. */
	private TextView mTitleTV;

	/* Array list for store the external SD root dir name object */
	private ArrayList<String> mFilterFile, mExternalFilterFile;

	/**
	 * Bundle key. setHandler writes the same text as a literal when it passes a picture path to
	 * FEShowPicture.
	 */
	public static final String FILE_PATH = "FilePath";
	/**
	 * The loaders and searchInternalAllFile pass this same pattern, written as a literal, to
	 * SimpleDateFormat for each item's date text.
	 */
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Row type values. The rest of the class compares against the matching literals "dir", "file"
	 * and "image" rather than these constants.
	 */
	private static final String DIR_FILE_TYPE = "dir";
	private static final String FILE_FILE_TYPE = "file";
	private static final String IMAGE_FILE_TYPE = "image";
	private final int DIR_MODE = 0;
	private final int FILE_MODE = 1;

	/**
	 * Public default extensions. judgeFileV2's callers and the loaders compare against the
	 * literals ".jpg" and ".png" directly.
	 */
	public static final String JPG_EXT_FILE_NAME = ".jpg";
	public static final String PNG_EXT_FILE_NAME = ".png";

	/* Filter image format */
	private String mJpgFileExtension = ".jpg";
	/**
	 * Filters used by judgeFileV2; initProperty replaces them only with non-null values. While
	 * either one still equals its default text, the loaders tag matching files "image" instead of
	 * "file", and the picture-preview handler acts.
	 */
	private String mPngFileExtension = ".png";

	/* The flag to enable adapter the first time */
	// checking variable
	/** For constraint select file limit. */
	// for max count
	private boolean mHasTakeFile, mHasSetMaxCount, mIsHiddenInternalFile,
			mIsInternalFirstSetAdapter, mIsExternalFirstSetAdapter;
	/**
	 * Static, so this flag is shared by every instance of the activity and survives recreation
	 * within the same process.
	 * <p>
	 * These are static, so their values are shared by every instance of this activity and can be
	 * read from outside the class. A new activity starts with whatever the last one left here.
	 */
	public static boolean mHasCheckAllLimit, mHasCheckExAllLimit;

	// Byte array for language
	private ArrayList<Byte> mDatabaseByteLanguage;

	/* The flag for sort by date ascend or descend */
	//////////// 匯入 ListView	////////////////
	private boolean mInternalCheckAll, mExternalCheckAll, mIsInternalTop,
			mIsExternalTop, mIsInternalDown, mIsExternalDown, mIsNameDesc,
			mIsDateDesc, mIsExNameDesc, mIsExDateDesc, mHasFile,
			mIsDefaultDialog, mHasGetIntent;

	// Integer ArrayList hosting /res/drawable/ int
	private ArrayList<Integer> mDatabaseLanguage;
	/* Number of files found in the external dir */
	/* Number of files to pass between progress updates when loading files */
	//記錄總檔案數
	/* Adapter loaded from activity or dialog */
	private int mAdapterLayout, mSortIconDrawable,
			mStaticTriangleNegativeDrawable, mStaticTrianglePositionDrawable,
			mInternalFileNumber, mInternalCheckFileNumber,
			mExternalFileNumber, mExternalCheckFileNumber,
			mExternalForSetProgress, mForSetProgress, mWhich;
	/**
	 * Selection cap taken from FEPref. It stays 0 unless initProperty receives a positive value,
	 * and mHasSetMaxCount is true only in that case, so 0 means no limit.
	 */
	public int mMaxCount = 0;
	/** Selection mode. */
	/**
	 * Static and shared across instances; whichever instance writes it last decides the mode for
	 * all.
	 * <p>
	 * These flags are static, so they are shared by every instance of this screen and outlive it;
	 * onDestroy resets the two limit flags to false so a later instance starts clear.
	 */
	public static int mChooseMode = 0;
	/**
	 * Static icon ids, so values set by one instance remain for the next one. initProperty stores
	 * the FEPref ids, and initDrawable replaces any zero with the bundled drawable.
	 */
	public static int mGlobalFileIconDrawable, mGlobalDirIconDrawable,
			mGlobalJpgBackgroundDrawable;
	/**
	 * mCheckAllDrawable marks a pane whose files are all selected. mReverseCheckAllDrawable is the
	 * normal state; it is set again on reverse selection and in onDestroy.
	 */
	public int mCheckAllDrawable, mReverseCheckAllDrawable;

	/** Mode . */
	/* Mode for inner app(0) or outside(1) */
	private int mMode, mFileListSize, mExternalFileListSize, mCountItem,
			mExternalCountItem, mDefaultLanguage;
	/** Storage paths. */
	private String mInternalSDCardPath = null;
	/* External DCIM dir path */
	private String mDCIMInternalPath, mDCIMExternalPath;
	/* External SD card root dir path */
	private String mExternalSDCardPath = null;

	/**
	 * Language byte returned in FEResult by emptyReturn and by Load. The language popup replaces
	 * it with the byte at the same index as the chosen entry.
	 */
	private byte mDefaultByteLanguage;

	/* Initial File object for external dir path */
	/* External root directory object */
	private File mMainPathFile, mSelectFile, mExternalSelectFile,
			mExternalMainPathFile;

	/**
	 * Settings read from the intent. init, setActionbar and onConfigurationChanged read its fields
	 * directly.
	 */
	private FEPref mFEPref;
	/**
	 * mEngBtn opens the language popup and mLoadBtn returns the current selection. Both live
	 * inside the inflated action-bar layout.
	 */
	private LinearLayout mEngBtn, mLoadBtn;

	/**
	 * Shows the current language and serves as the anchor the language popup drops down from.
	 */
	private TextView mEngTV;

	/* External data temp self-sort object */
	/** Arraylist. */
	private ArrayList<fileItem> mFileItemsArrayListTempForDir,
			mFileItemsArrayListTempForFile, mFileItemsArrayList,
			mExternalFileItemsArrayList,
			mExternalFileItemsArrayListTempForDir,
			mExternalFileItemsArrayListTempForFile;
	/**
	 * One stack of directory names per pane. Entering a folder pushes its name and Previous pops
	 * it. Emptiness decides both the title and whether Previous leaves the screen.
	 */
	private ArrayList<String> mTraversedDirectories,
			mExternalTraversedDirectories;
	/**
	 * Two entries: file name, then file date. Their order matches the item indexes 0 and 1 that
	 * the sort dialogs switch on.
	 */
	private dialogItem[] mDialogItemForSort = new dialogItem[2];
	/**
	 * Static copies of the cap. They are set to mMaxCount when a tap reaches the cap or when the
	 * limit dialog selects a whole pane.
	 */
	public static int mInternalFileNumberMaxCount = 0;
	public static int mExternalFileNumberMaxCount = 0;

	/* The external check list handler */
	public Handler mShowClickBoxHandler = null;

	/** The user choose sort list the file path. */
	/* Input path record */
	public ArrayList<chooseFilePath> mAllFilePath = new ArrayList<chooseFilePath>();
	/**
	 * Action-bar custom view, inflated in initProperty. setActionbar finds the title, counter,
	 * Load, Previous and language views inside it.
	 */
	private LinearLayout mLinearLayoutLoad;
	
	/**
	 * Pane indexes, also used as the digit in selection tags: 0 for the first pane, 1 for the
	 * second.
	 */
	private static final int CHOOSE_FILE = 0;
	private static final int CHOOSE_PATH = 1;
	/**
	 * Compared with both mMode and mChooseMode. MULTI_MODE is 0, so mMode 0 means directory
	 * browsing and mChooseMode 0 means several files can be chosen. mChooseMode equal to
	 * SINGLE_MODE returns on the first file tap.
	 */
	private static final int SINGLE_MODE = 1;
	private static final int MULTI_MODE = 0;
	/**
	 * Dialog id for the first pane's stock sort menu. The second pane uses 1001, written as a
	 * literal.
	 */
	private static final int DLG_SORT_KEY = 1000;

	/* The flag for dynamic text size in single row in list */
	/** For UI change between some special phone. */
	private boolean mDynamicTextSize = false;

	/**
	 * Runs before onCreate, so these are fallback values. The first pane starts at primary
	 * storage, and mMode defaults to 1 (the flat list); only initProperty can switch it to 0.
	 */
	public FileExplorerMainActivity() {
		// Paths end with '/' because child paths are built by concatenating this string with file
		// names.
		mInternalSDCardPath = Environment.getExternalStorageDirectory() + "/";
		mDCIMInternalPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getPath();
		// Filled by init once the storage options are known.
		mDCIMExternalPath = "";
		mExternalSDCardPath = "";
		mMode = 1;
		// The lists are created once and reused. Loaders clear the temporary lists, and click
		// handlers clear the shown list, before each reload.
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
	 * <p>
	 * Holds one list row. type is compared against "dir", "image" and "file" elsewhere, and
	 * setCheck marks the row as selected.
	 * <p>
	 * One row of the list; type is "dir", "file" or "image", and toString returns the name so the
	 * item can be shown as plain text.
	 * <p>
	 * One row in the file list. type is "dir", "image" or "file" here, and setCheck starts false
	 * for every item built in this class.
	 */
	// file item for display
	public class fileItem {
		/**
		 * path is the absolute file path, date the formatted modified time, and dataTime the raw
		 * milliseconds that the date comparators use. Every item built here has a null iv.
		 */
		public String path, fileName, date;
		public Bitmap iv;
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
			return fileName;
		}
	}

	/**
	 * Entry in the stock sort menu. ArrayAdapter shows each item through toString, so text is
	 * exactly what appears in the menu.
	 */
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
	 * <p>
	 * This is one selected entry: the chosen path, the row position in its list, and the tag used
	 * to sort the selections.
	 * <p>
	 * Holds one selected path. mForSortString has the form "listview <list> <row>", and its char
	 * at index 9 tells which list the entry came from.
	 */
	public class chooseFilePath {
		public String usr_choosePath, mForSortString;
		/**
		 * mPosition is the item's row index in its pane's list at the moment it was selected.
		 */
		public int mPosition;

		chooseFilePath(String usr_choosePath, int mPosition,
				String mForSortString) {
			this.usr_choosePath = usr_choosePath;
			this.mPosition = mPosition;
			this.mForSortString = mForSortString;
		}
	}
	
	/**
	 * Order matters. initProperty sets the content view and inflates the action bar; initDrawable
	 * fills unset icons; init finds the views and storage roots; setActionbar then uses the
	 * inflated layout. Listeners and the first load come last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Instance flag, so the intent is read once per activity instance.
		if(!mHasGetIntent){
			// read the explorer preferences passed in the intent
	    	mHasGetIntent = true;
	    	if(getIntent().getExtras() != null){
		    		mFEPref = (FEPref)getIntent().getSerializableExtra("FILE_EXPLORER_PREF");
		    		mDynamicTextSize = mFEPref.mDynamicTextSize;
		    		mIsDefaultDialog = mFEPref.mDefaultDialog;
		    		
		    		String mPath = mFEPref.mPath;
		    		mJpgFileExtension = mFEPref.mJpgFileExtension;
		    		mPngFileExtension = mFEPref.mPngFileExtension;
		    		// These locals shadow the fields of the same names. The values reach the
		    		// fields only through initProperty below.
		    		int mChooseMode = mFEPref.mChooseMode;
		    		int mMode = mFEPref.mMode;
		    		int mMaxCount = mFEPref.mMaxCount;
		    		int mMainLayout = mFEPref.mMainLayout;
		    		int mActionBarLayout = mFEPref.mActionBarLayout;
		    		int mAdapterLayout = mFEPref.mAdapterLayout;
		    		int mSortDrawable = mFEPref.mSortDrawable;
		    		int mFileDrawable = mFEPref.mFileDrawable;
		    		int mDirDrawable = mFEPref.mDirDrawable;
		    		int mJpgDrawable = mFEPref.mJpgDrawable;
		    		int mCheckAllDrawable = mFEPref.mCheckAllDrawable;
		    		int mReserveCheckAllDrawable = mFEPref.mReserveCheckAllDrawable;
		    		int mTrianglePositionDrawable = mFEPref.mTrianglePositionDrawable;
		    		int mTriangleNegativeDrawable = mFEPref.mTriangleNegativeDrawable;
		    		// Language data is copied only when this flag is set. setActionbar and
		    		// onConfigurationChanged touch the language lists only under the same flag.
		    		if(mFEPref.mIsIdentIdentification){
			    		mDatabaseLanguage = mFEPref.mDatabaseLanguage;
			    		mDatabaseByteLanguage = mFEPref.mDatabaseByteLanguage;
			    		mDefaultLanguage = mFEPref.mDefaultLanguage;
						mDefaultByteLanguage = mFEPref.mDefaultByteLanguage;
		    		}else{
		    			/*do nothing*/
		    		}
		    		// Arguments follow initProperty's parameter order, which takes the reverse
		    		// check-all drawable before the check-all drawable.
		    		initProperty(mPath, mJpgFileExtension,mPngFileExtension, mChooseMode, mMode, mMaxCount,
		    					 mMainLayout, mActionBarLayout, mAdapterLayout, mSortDrawable, mFileDrawable,
		    					 mDirDrawable,mJpgDrawable, mReserveCheckAllDrawable, mCheckAllDrawable,
		    					 mTrianglePositionDrawable, mTriangleNegativeDrawable);
	    		}else{
	    			/*do nothing*/
	    		}
	    }else{
	    	/*do nothing*/
	    }
		
        // Must come after initProperty, because it only replaces ids that are still 0.
        initDrawable();
		
		init();
		
		// Needs mLinearLayoutLoad from initProperty and mDefaultLanguage from the intent.
		setActionbar();	
		
		// init has already built mMainPathFile. If that folder is missing, a toast is shown and
		// the pane falls back to primary storage.
		if(!mMainPathFile.exists()){
			Toast.makeText(this, getResources().getString(R.string.Data_FEcanNotFindExternalSD), Toast.LENGTH_SHORT).show();
			mInternalSDCardPath = Environment.getExternalStorageDirectory() + "/";
			mMainPathFile = new File(mInternalSDCardPath);
		}else{
			/*do nothing*/
		}
		
		// The top and bottom toasts are attached only in flat mode (mMode 1).
		if(mMode == SINGLE_MODE){
			mInternalSDListViewShowFile.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
			        // Scrolling away from the top arms a flag, and returning to item 0 shows the
			        // top toast once. For example, first-visible positions 0, 3, 0 give exactly
			        // one toast, and a list that starts at 0 never toasts until it has been
			        // scrolled away.
			        if(firstVisibleItem!=0){
			        	mIsInternalTop=true;
			        }else{   
			            if(mIsInternalTop){
			            	Toast.makeText(FileExplorerMainActivity.this, 
			            				   getResources().getString(R.string.Com_FEtop), 
			            				   Toast.LENGTH_SHORT).show();
			            	mIsInternalTop=false;
			            }else{
			            	/*do nothing*/
			            }
			        }   
			        // The list is at its end when first plus visible equals the total. With 40
			        // rows, 32 + 8 = 40 shows the bottom toast once, provided an earlier position
			        // with a smaller sum armed the flag.
			        if(firstVisibleItem+visibleItemCount != totalItemCount){
			        	mIsInternalDown=true;
			        }else{
				        if(mIsInternalDown){
				        	Toast.makeText(FileExplorerMainActivity.this,
				        				   getResources().getString(R.string.Com_FEdown), 
				        				   Toast.LENGTH_SHORT).show();
				        	mIsInternalDown=false;
				        }else{
				        	/*do nothing*/
				        }
			        }
				}
			});
		
			// Same top and bottom toasts for the second pane, using its own flags.
			mExternalSDListViewShowFile.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			        if(firstVisibleItem!=0){
			        	mIsExternalTop=true;
			        }else{   
			            if(mIsExternalTop){
			            	Toast.makeText(FileExplorerMainActivity.this, 
			            				   getResources().getString(R.string.Com_FEtop), 
			            				   Toast.LENGTH_SHORT).show();
			            	mIsExternalTop=false;
			            }else{
			            	/*do nothing*/
			            }
			        }   
			        if(firstVisibleItem+visibleItemCount != totalItemCount){
			        	mIsExternalDown=true;
			        }else{
				        if(mIsExternalDown){
				        	Toast.makeText(FileExplorerMainActivity.this,
				        				   getResources().getString(R.string.Com_FEdown),
				        				   Toast.LENGTH_SHORT).show();
				        	mIsExternalDown=false;
				        }else{
				        	/*do nothing*/
				        }
			        }
				}
			});
		}else{
			/*do nothing*/
		}
		
		// Toggles which pane is visible. If the first pane is shown and the second was never
		// loaded, the second loads only when its root exists; otherwise a toast appears. Once the
		// second is loaded, a tap only swaps panes. If the first pane is hidden, the tap reopens
		// it.
		mViewZoomBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			
				// closeInternal sets mIsHiddenInternalFile and openInternal clears it.
				if(!mIsHiddenInternalFile){
					if(mFEExternalFileAdapter==null){
						if(mExternalMainPathFile!=null && mExternalMainPathFile.exists()){
							setTitles(CHOOSE_PATH);
							closeInternal(CHOOSE_FILE);
							new ExternalReadDataAsyncTask().execute();
						}else{
							Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.Data_FEcanExternalSDEmpty), Toast.LENGTH_SHORT).show();
						}
					}else{
						closeInternal(CHOOSE_FILE);
					}
				}else{
					setTitles(CHOOSE_FILE);
					openInternal(CHOOSE_FILE);
				}
			}
		});
		
		// Same toggle, driven from the second pane's header. While the first pane is hidden and
		// the second was never loaded, a tap does nothing.
		mExViewZoomBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!mIsHiddenInternalFile){
					if(mFEExternalFileAdapter==null){
						if(mExternalMainPathFile!=null && mExternalMainPathFile.exists()){
							closeInternal(CHOOSE_FILE);
							new ExternalReadDataAsyncTask().execute();
						}else{
							Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.Data_FEcanExternalSDEmpty), Toast.LENGTH_SHORT).show();
						}
					}else{
						closeInternal(CHOOSE_PATH);
					}
				}else{
					if(mFEExternalFileAdapter==null){
						/*do nothing*/
					}else{
						setTitles(CHOOSE_FILE);
						openInternal(CHOOSE_PATH);
					}
				}
			}
		});
		
		// Select-all for the first pane; it acts only when several files may be chosen. With a
		// cap, the room left is mMaxCount minus the second pane's selections. The whole pane is
		// selected only if its file count is strictly below that room; otherwise the limit dialog
		// asks.
		mCheckAllBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(mChooseMode == MULTI_MODE && mMode == MULTI_MODE){
					if(!mInternalCheckAll){
						if(mHasSetMaxCount){
							int mInternal_For_Max_Check = get_Internal_File_Size_For_MaxCount();
							if(!mAllFilePath.isEmpty()){
								// Arguments (1, MULTI_MODE) count tags whose pane digit is 1, i.e.
								// the second pane. Example: cap 10 with 4 selected there leaves 6.
								// Five files here select all, while 6 or 7 files open the dialog
								// showing 6.
								mInternalFileNumber = search_Internal_And_External_All_File(1, MULTI_MODE);
								mInternalFileNumber = mMaxCount - mInternalFileNumber;
								if(mInternalFileNumber<=0){
									mInternalFileNumber = 0;
								}else{
									/*do nothing*/
								}
								if(mInternal_For_Max_Check<mInternalFileNumber){
									internalCheckAllStatus(mInternalSDCardPath,MULTI_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(0);
								}
							}else{
								// Nothing is selected yet, so the pane's file count is compared
								// with the full cap; an equal count still goes to the dialog.
								if(mInternal_For_Max_Check<mMaxCount){
									internalCheckAllStatus(mInternalSDCardPath,MULTI_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(1);
								}
							}
						}else{
							// Without a cap, the count label shows the select-all text.
							internalCheckAllStatus(getString(R.string.Menu_FEselect_all),MULTI_MODE);
							setFileCount(mAllFilePath.size());
						}
					}else{
						// Everything was already selected, so this pane's selections are cleared.
						internalReverseCheckAllStatus(mInternalSDCardPath,MULTI_MODE);
						setFileCount(mAllFilePath.size());
					}
				}else if(mChooseMode == MULTI_MODE && mMode == SINGLE_MODE){
					if(!mInternalCheckAll){
						if(mHasSetMaxCount){
							if(!mAllFilePath.isEmpty()){
								// (1, SINGLE_MODE) takes the counting branch that matches any tag
								// with pane digit 1, so this also counts the second pane's
								// selections.
								mInternalFileNumber = search_Internal_And_External_All_File(1, SINGLE_MODE);
								mInternalFileNumber = mMaxCount - mInternalFileNumber;
								if(mInternalFileNumber<=0){
									mInternalFileNumber = 0;
								}else{
									/*do nothing*/
								}
								if(mInternalCheckFileNumber<mInternalFileNumber){
									internalCheckAllStatus(String.valueOf(mInternalCheckFileNumber),SINGLE_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(0);
								}
							}else{
								int mForCheckMaxInternal = get_Internal_File_Size_For_MaxCount();
								if(mForCheckMaxInternal<mMaxCount){
									internalCheckAllStatus(String.valueOf(mInternalCheckFileNumber),SINGLE_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(1);
								}
							}
						}else{
							internalCheckAllStatus(String.valueOf(mInternalCheckFileNumber),SINGLE_MODE);
							setFileCount(mAllFilePath.size());
						}
					}else{
						// Passing 1 as the second argument leaves the static limit flag unchanged.
						internalReverseCheckAllStatus("",SINGLE_MODE);
						setFileCount(mAllFilePath.size());
					}
				}else{
					/*do nothing*/
				}
			}
		});
		
		// Select-all for the second pane. It mirrors the first-pane handler with the pane digits
		// swapped.
		mExCheckAllBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				if(mChooseMode == MULTI_MODE && mMode == MULTI_MODE){
					if(!mExternalCheckAll){
						if(mHasSetMaxCount){
							int mExternal_For_Max_Check = get_External_File_Size_For_MaxCount();
							if(!mAllFilePath.isEmpty()){
								// (MULTI_MODE, MULTI_MODE) is (0, 0), which counts first-pane
								// tags. The room left is kept in mInternalFileNumber and compared
								// with the second pane's file count.
								mInternalFileNumber = search_Internal_And_External_All_File(MULTI_MODE, MULTI_MODE);
								mInternalFileNumber = mMaxCount - mInternalFileNumber;
								if(mInternalFileNumber<=0){
									mInternalFileNumber = 0;
								}else{
									/*do nothing*/
								}
								if(mExternal_For_Max_Check<mInternalFileNumber){
									externalCheckAllStatus(mExternalSDCardPath,MULTI_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(2);
								}
							}else{
								if(mExternal_For_Max_Check<mMaxCount){
									externalCheckAllStatus(mExternalSDCardPath,MULTI_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(3);
								}
							}
						}else{
							externalCheckAllStatus(getString(R.string.Menu_FEselect_all),MULTI_MODE);
							setFileCount(mAllFilePath.size());
						}
					}else{
						externalReverseCheckAllStatus(mExternalSDCardPath);
						setFileCount(mAllFilePath.size());
					}
				}else if(mChooseMode == MULTI_MODE && mMode == SINGLE_MODE){
					if(!mExternalCheckAll){
						if(mHasSetMaxCount){
							if(!mAllFilePath.isEmpty()){
								// (0, 1) counts first-pane tags. The room left is stored in
								// mExternalFileNumber, which the limit dialog shows for case 2.
								mExternalFileNumber = search_Internal_And_External_All_File(MULTI_MODE, SINGLE_MODE);
								mExternalFileNumber = mMaxCount - mExternalFileNumber;
								if(mExternalFileNumber<=0){
									mExternalFileNumber = 0;
								}else{
									/*do nothing*/
								}
								if(mExternalCheckFileNumber<mExternalFileNumber){
									externalCheckAllStatus(String.valueOf(mExternalCheckFileNumber),SINGLE_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(2);
								}
							}else{
								if(mExternalCheckFileNumber<mMaxCount){
									externalCheckAllStatus(String.valueOf(mExternalCheckFileNumber),SINGLE_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(3);
								}
							}
						}else{
							externalCheckAllStatus(String.valueOf(mExternalCheckFileNumber),SINGLE_MODE);
							setFileCount(mAllFilePath.size());
						}
					}else{
						externalReverseCheckAllStatus("");
						setFileCount(mAllFilePath.size());
					}
				}else{
					/*do nothing*/
				}
			}
		});
		
		// With mIsDefaultDialog set, the stock AlertDialog menu is shown through showDialog, which
		// reuses the dialog it created for an id after the first call. Otherwise the custom dialog
		// is rebuilt on every tap.
		mSortBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(mIsDefaultDialog){
					loadDialog(0);
					showDialog(DLG_SORT_KEY);
				}else{
					showSortDialog(0);
				}
			}
		});
		
		mExSortBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mIsDefaultDialog){
					loadDialog(1);
					showDialog(1001);
				}else{
					showSortDialog(1);
				}
			}
		});
		
		// Row taps in the second pane; the branch taken depends on both mode flags. In directory
		// mode folders are entered; in multi-choose files toggle; in single-choose a file returns
		// at once.
		mExternalSDListViewShowFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if(mChooseMode == MULTI_MODE && mMode == MULTI_MODE){
					if(mChooseMode == MULTI_MODE && mExternalFileItemsArrayList.get(position).type.equals("dir") == false){
						// The adapter rows are read before any toggle, so setCheck reflects the
						// state before this tap.
						ArrayList<fileItem> array_list = mFEExternalFileAdapter.getBooleanArray();
						if(mExternalFileItemsArrayList.get(position).type.equals("image") || 
						   mExternalFileItemsArrayList.get(position).type.equals("file")
						   ){
							
							if(mHasSetMaxCount){
	
								// Deselect: drops the tag and lowers the count. When no
								// second-pane tags remain, the sort button reappears and the
								// check-all icon resets.
								if(array_list.get(position).setCheck){
									removePath(CHOOSE_PATH, position);
									mExternalCountItem--;
									if(search_Internal_And_External_All_File(CHOOSE_PATH, MULTI_MODE)==0){
										mExSortBtn.setVisibility(View.VISIBLE);
										if(mExternalCheckAll && mExCheckAllBtn.getVisibility()==View.VISIBLE){
											mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
											mExternalCheckAll = false;
										}else{
											/*do nothing*/
										}
									}else{
										// Some selections remain, so any whole-pane state is
										// cleared. The sort button stays hidden while anything is
										// selected.
										if(mExternalCheckAll && mExCheckAllBtn.getVisibility()!=View.VISIBLE){
											mExternalCheckAll = false;
											mExCheckAllBtn.setVisibility(View.VISIBLE);
										}else if(mExternalCheckAll){
											mExternalCheckAll = false;
											mTextViewExItemCount.setText(mExternalSDCardPath);
											mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
										}else{
											/*do nothing*/
										}
										mExSortBtn.setVisibility(View.INVISIBLE);
									}
									// Toggles the row's checkbox in the adapter after the tag list
									// has been updated.
									mFEExternalFileAdapter.setClickCheckBox(position);
								}else{
									// Reaching the cap does not block the tap. It sets the static
									// limit flag, and Load later cuts the list down to mMaxCount.
									// Example: with cap 5 and 5 chosen, a sixth tap adds a sixth
									// entry and Load returns the first 5.
									if(mAllFilePath.size() >= mMaxCount){
										mExternalFileNumberMaxCount = mMaxCount;
										mHasCheckExAllLimit = true;
									}else{
										mHasCheckExAllLimit = false;
									}
									mFEExternalFileAdapter.setClickCheckBox(position);
									if(mAllFilePath.size() >= mMaxCount || 
									   mAllFilePath.size() <= mMaxCount
									   ){
										mExSortBtn.setVisibility(View.INVISIBLE);
										// Every tag starts with "listview " (9 characters), so
										// charAt(9) is the pane digit: "listview 1 7" gives '1'.
										String mListTag = "listview 1 "+position;
										mAllFilePath.add(new chooseFilePath(mExternalFileItemsArrayList.get(position).path,position,mListTag));
									}else{
										/*do nothing*/
									}
									mExternalCountItem++;
									// Show value 1 updates only the icon and the check-all flag;
									// the checkbox was already toggled above.
									externalClickStatus(1, 0);
								}
								
							}else{
								// Without a cap, a toggle only maintains the tag list and the
								// count. The sort button returns when the count reaches 0.
								if(array_list.get(position).setCheck){
									if(mExternalCheckAll){
										mExternalCheckAll = false;
									}else{
										/*do nothing*/
									}
									removePath(CHOOSE_PATH, position);
									mExternalCountItem--;
									if(mExternalCountItem==0){
										mExSortBtn.setVisibility(View.VISIBLE);
									}else{
										/*do nothing*/
									}
								}else{
									mExSortBtn.setVisibility(View.INVISIBLE);
									String mListTag = "listview 1 "+position;
									mAllFilePath.add(new chooseFilePath(mExternalFileItemsArrayList.get(position).path,position,mListTag));
									mExternalCountItem++;
								}
		
								// Show value 0 makes externalClickStatus also set the label and
								// toggle the checkbox at this row.
								externalClickStatus(0, position);
							}
							
							// Both adapters are refreshed, because both were constructed with the
							// same selection list.
							InternalNotifyDataSetChanged();
							ExternalNotifyDataSetChanged();
						}
					}else{
						externalClickDir(position,MULTI_MODE);
					}
				}else if(mChooseMode == SINGLE_MODE && mMode == MULTI_MODE){
					if(mChooseMode == SINGLE_MODE && mExternalFileItemsArrayList.get(position).type.equals("dir") == false){
						if(mExternalFileItemsArrayList.get(position).type.equals("image") || 
						   mExternalFileItemsArrayList.get(position).type.equals("file")
						   ){
							successReturn(CHOOSE_PATH,position);
						}else{
							/*do nothing*/
						}
					}else{
						externalClickDir(position,SINGLE_MODE);
					}
				}else if(mChooseMode == MULTI_MODE && mMode == SINGLE_MODE){
					
					ArrayList<fileItem> array_list = mFEExternalFileAdapter.getBooleanArray();
					if(mHasSetMaxCount){
						
						if(array_list.get(position).setCheck){
							removePath(CHOOSE_PATH, position);
							mExternalCountItem--;
							if(search_Internal_And_External_All_File(CHOOSE_PATH, SINGLE_MODE)==0){
								mExSortBtn.setVisibility(View.VISIBLE);
							}else{
								if(mExternalCheckAll && mExCheckAllBtn.getVisibility()!=View.VISIBLE){
									mExternalCheckAll = false;
									mExCheckAllBtn.setVisibility(View.VISIBLE);
								}else if(mExternalCheckAll){
									mExternalCheckAll = false;
									mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
									mTextViewExItemCount.setText(getString(R.string.Com_FEall_file));
								}else{
									/*do nothing*/
								}
							}
							mFEExternalFileAdapter.setClickCheckBox(position);
						}else{
							
							if(mAllFilePath.size() >= mMaxCount){
								mExternalFileNumberMaxCount = mMaxCount;
								mHasCheckExAllLimit = true;
								mFEExternalFileAdapter.setClickCheckBox(position);
							}else{
								mHasCheckExAllLimit = false;
								mFEExternalFileAdapter.setClickCheckBox(position);
							}
						
							if(mAllFilePath.size() >= mMaxCount || mAllFilePath.size() <= mMaxCount){
								mExSortBtn.setVisibility(View.INVISIBLE);
								String mListTag = "listview 1 "+position;
								mAllFilePath.add(new chooseFilePath(mExternalFileItemsArrayList.get(position).path,position,mListTag));
							}else{
								/*do nothing*/
							}
							mExternalCountItem++;
						}
						// Flat-mode status with show 0 updates the label but leaves the checkbox
						// alone, since it was toggled above.
						externalClickStatus2(0,0);
					}else{
						
						if(array_list.get(position).setCheck){
							if(mExternalCheckAll){
								mExternalCheckAll = false;
							}else{
								/*do nothing*/
							}
							removePath(CHOOSE_PATH, position);
							mExternalCountItem--;
							if(mExternalCountItem==0){
								mExSortBtn.setVisibility(View.VISIBLE);
							}else{
								/*do nothing*/
							}
						}else{
							mExSortBtn.setVisibility(View.INVISIBLE);
							String mListTag = "listview 1 "+position;
							mAllFilePath.add(new chooseFilePath(mExternalFileItemsArrayList.get(position).path,position,mListTag));
							mExternalCountItem++;
						}
						
						// Show 1 toggles the checkbox at this row inside externalClickStatus2.
						externalClickStatus2(1,position);
					}
					
				}else if(mChooseMode == SINGLE_MODE && mMode == SINGLE_MODE){
					// Single choose in flat mode returns whichever row was tapped.
					successReturn(CHOOSE_PATH,position);
				}else{
					/*do nothing*/
				}
				
				// The counter is clamped to the cap, even while the list holds more entries after
				// the cap was passed.
				if(mHasSetMaxCount){
					if(mAllFilePath.size() >= mMaxCount){
						setFileCount(mMaxCount);
					}else{
						setFileCount(mAllFilePath.size());
					}
				}else{
					setFileCount(mAllFilePath.size());
				}
			}
		});  
		
		// Row taps in the first pane. The structure matches the second pane, using pane digit 0
		// and the first pane's counters.
		mInternalSDListViewShowFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if(mChooseMode == MULTI_MODE && mMode == MULTI_MODE){
					if(mChooseMode == MULTI_MODE && mFileItemsArrayList.get(position).type.equals("dir") == false){
						ArrayList<fileItem> array_list = mFileAdapter.getBooleanArray();
						if(mFileItemsArrayList.get(position).type.equals("image") || 
						   mFileItemsArrayList.get(position).type.equals("file")
						   ){
							
							if(mHasSetMaxCount){
								
								if(array_list.get(position).setCheck){
									removePath(CHOOSE_FILE, position);
									mCountItem--;
									if(search_Internal_And_External_All_File(CHOOSE_FILE, MULTI_MODE)==0){
										mSortBtn.setVisibility(View.VISIBLE);
										if(mInternalCheckAll && mCheckAllBtn.getVisibility()==View.VISIBLE){
											mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
											mInternalCheckAll = false;
										}else{
											/*do nothing*/
										}
									}else{
										if(mInternalCheckAll && mCheckAllBtn.getVisibility()!=View.VISIBLE){
											mInternalCheckAll = false;
											mCheckAllBtn.setVisibility(View.VISIBLE);
										}else if(mInternalCheckAll){
											mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
											mTextViewItemCount.setText(mInternalSDCardPath);
											mInternalCheckAll = false;
										}else{
											/*do nothing*/
										}
										mSortBtn.setVisibility(View.INVISIBLE);
									}
									mFileAdapter.setClickCheckBox(position);
								}else{
									// Reaching the cap sets the static flag. The entry is still
									// added, and Load trims the list later.
									if(mAllFilePath.size() >= mMaxCount){
										mInternalFileNumberMaxCount = mMaxCount;
										mHasCheckAllLimit = true;
										mFileAdapter.setClickCheckBox(position);
									}else{
										mHasCheckAllLimit = false;
										mFileAdapter.setClickCheckBox(position);
									}
									if(mAllFilePath.size() >= mMaxCount || 
									   mAllFilePath.size() <= mMaxCount
									   ){
										mSortBtn.setVisibility(View.INVISIBLE);
										String mListTag = "listview 0 "+position;
										mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(position).path,position,mListTag));
									}else{
										/*do nothing*/
									}
									mCountItem++;
									// The show convention is reversed here: internalClickStatus
									// toggles the checkbox and sets the label only for 1. So 0
									// updates just the icon and flag after the toggle above.
									internalClickStatus(0, position);
								}
								
							}else{
								if(array_list.get(position).setCheck){
									if(mInternalCheckAll){
										mInternalCheckAll = false;
									}else{
										/*do nothing*/
									}
									removePath(CHOOSE_FILE, position);
									mCountItem--;
									if(mCountItem==0){
										mSortBtn.setVisibility(View.VISIBLE);
									}else{
										/*do nothing*/
									}
								}else{
									mSortBtn.setVisibility(View.INVISIBLE);
									String mListTag = "listview 0 "+position;
									mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(position).path,position,mListTag));
									mCountItem++;
								}

								// Show 1 sets the label and toggles this row's checkbox inside
								// internalClickStatus.
								internalClickStatus(1, position);
							}
							InternalNotifyDataSetChanged();
							ExternalNotifyDataSetChanged();
						}
					}else{
						internalClickDir(position,MULTI_MODE);
					}
				}else if(mChooseMode == SINGLE_MODE && mMode == MULTI_MODE){
					if(mChooseMode == SINGLE_MODE && mFileItemsArrayList.get(position).type.equals("dir") == false){
						if(mFileItemsArrayList.get(position).type.equals("image") || 
						   mFileItemsArrayList.get(position).type.equals("file")
						   ){
							mSortBtn.setVisibility(View.VISIBLE);
							successReturn(CHOOSE_FILE,position);
						}else{
							/*do nothing*/
						}
					}else{
						internalClickDir(position,SINGLE_MODE);
					}
				}else if(mChooseMode == MULTI_MODE && mMode == SINGLE_MODE){
					
					ArrayList<fileItem> array_list = mFileAdapter.getBooleanArray();
					if(mHasSetMaxCount){
					
						if(array_list.get(position).setCheck){
							removePath(CHOOSE_FILE, position);
							mCountItem--;
							if(search_Internal_And_External_All_File(CHOOSE_FILE, SINGLE_MODE)==0){
								mSortBtn.setVisibility(View.VISIBLE);
								if(mInternalCheckAll && mCheckAllBtn.getVisibility()==View.VISIBLE){
									mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
									mInternalCheckAll = false;
								}else{
									/*do nothing*/
								}
							}else{
								if(mInternalCheckAll && mCheckAllBtn.getVisibility()!=View.VISIBLE){
									mInternalCheckAll = false;
									mCheckAllBtn.setVisibility(View.VISIBLE);
								}else if(mInternalCheckAll){
									mInternalCheckAll = false;
									mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
									mTextViewItemCount.setText(getString(R.string.Com_FEall_file));
								}else{
									/*do nothing*/
								}
							}
							mFileAdapter.setClickCheckBox(position);
						}else{
							
							if(mAllFilePath.size() >= mMaxCount){
								mInternalFileNumberMaxCount = mMaxCount;
								mHasCheckAllLimit = true;
								mFileAdapter.setClickCheckBox(position);
							}else{
								mHasCheckAllLimit = false;
								mFileAdapter.setClickCheckBox(position);
							}
						
							if(mAllFilePath.size() >= mMaxCount || mAllFilePath.size() <= mMaxCount){
								mSortBtn.setVisibility(View.INVISIBLE);
								String mListTag = "listview 0 "+position;
								mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(position).path,position,mListTag));
							}else{
								/*do nothing*/
							}
							mCountItem++;
						}
						
						// Show 0 updates the label in flat mode without touching the checkbox that
						// was toggled above.
						internalClickStatus2(0,0);
					}else{
						if(array_list.get(position).setCheck){
							if(mInternalCheckAll){
								mInternalCheckAll = false;
							}else{
								/*do nothing*/
							}
							removePath(CHOOSE_FILE, position);
							mCountItem--;
							if(mCountItem==0){
								mSortBtn.setVisibility(View.VISIBLE);
							}else{
								/*do nothing*/
							}
						}else{
							mSortBtn.setVisibility(View.INVISIBLE);
							String mListTag = "listview 0 "+position;
							mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(position).path,position,mListTag));
							mCountItem++;
						}

						// Show 1 toggles the checkbox at this row inside internalClickStatus2.
						internalClickStatus2(1,position);
					}
					
				}else if(mChooseMode == SINGLE_MODE && mMode == SINGLE_MODE){
					successReturn(CHOOSE_FILE,position);
				}else{
					/*do nothing*/
				}
				if(mHasSetMaxCount){
					if(mAllFilePath.size() >= mMaxCount){
						setFileCount(mMaxCount);
					}else{
						setFileCount(mAllFilePath.size());
					}
				}else{
					setFileCount(mAllFilePath.size());
				}
			}
		});
		
		new ReadDataAsyncTask().execute();
	}

	/** Combine the result to string array 、FEResult.class 、Bundle.class. */
	private void successReturn(int listType, int position) {
		// String record - filePathName , positionNumber , String for sort.
		String mForSortString = "listview " + listType + " " + position;

		// Adds the tapped row to the selection list. In single-choose mode the click handlers add
		// nothing else, so the result holds this one path.
		if (listType == 0) {
			mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(position).path, position, mForSortString));
		} else {
			mAllFilePath.add(new chooseFilePath(
					mExternalFileItemsArrayList.get(position).path, position, mForSortString));
		}

		// Paths go out in the order they were added to the selection list.
		String[] result = new String[mAllFilePath.size()];
		for (int i = 0; i < mAllFilePath.size(); i++) {
			result[i] = mAllFilePath.get(i).usr_choosePath;
		}

		// Build the result class.
		FEResult stringArray_result = new FEResult(result);
		// Set the data.
		Bundle bundle = new Bundle();
		// Unlike emptyReturn and the Load handler, this result carries no language byte.
		bundle.putSerializable("FERESULT", stringArray_result);
		// Back result.
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();

	}

	/** Notify item status is changed. */
	private void InternalNotifyDataSetChanged() {
		// Either adapter can still be null before its pane's first load finishes.
		if (mFileAdapter != null)
			mFileAdapter.notifyDataSetChanged();
	}

	/** Notify item status is changed. */
	private void ExternalNotifyDataSetChanged() {
		if (mFEExternalFileAdapter != null)
			mFEExternalFileAdapter.notifyDataSetChanged();
	}

	/** Response the orientation changed event. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the language popup for the new display, but only when languages are enabled and
		// FEPref asks for multi-choose directory mode. The width is half the display width. The
		// height is one row dimension per language, capped at what is left after the action bar,
		// the bottom bar and three progress-row heights.
		if (mFEPref.mIsIdentIdentification) {
			float pixelDialogW = getWindowManager().getDefaultDisplay().getWidth() / 2;
			float pixelDialogH = getResources().getDimension(R.dimen.filexeplorer_language_listview_size_5dp) * mDatabaseLanguage.size();
			if (mFEPref.mChooseMode == 0 && mFEPref.mMode == 0) {
				int H_size = getWindowManager().getDefaultDisplay().getHeight() - getActionBarHeight(this)
						- (int) getResources().getDimension(R.dimen.filexeplorer_bottom_height) - (int) (getResources().getDimension(R.dimen.filexeplorer_pop_process_view_height) * 3.0F);
				// The old popup is dismissed here and re-shown below only if it was showing,
				// because a new PopupWindow replaces it.
				boolean IsPopWindowShow = false;
				if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
					mLanguagePopWindow.dismiss();
					IsPopWindowShow = true;
				}

				// Example: 12 languages at 40 px need 480 px. With 400 px available the popup is
				// fixed at 400 and scrolls; otherwise it wraps its content.
				if (pixelDialogH > H_size) {
					mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, (int) pixelDialogW, H_size);
				} else {
					mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, (int) pixelDialogW,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				// The popup drops one progress-row height below its anchor.
				int dropDownY = (int) (getResources().getDimension(R.dimen.filexeplorer_pop_process_view_height));
				switch (getScrOrientation()) {
					case Configuration.ORIENTATION_PORTRAIT: {
						if (IsPopWindowShow) {
							mLanguagePopWindow.showAsDropDown(mEngTV, 0, dropDownY);
						}
						break;
					}

					case Configuration.ORIENTATION_LANDSCAPE: {
						if (IsPopWindowShow) {
							mLanguagePopWindow.showAsDropDown(mEngTV, getWindowManager().getDefaultDisplay().getWidth(),
									dropDownY);
						}
						break;
					}

					default:
						break;
				}
				// A new PopupWindow must have focus and outside-touch set again, so that a tap
				// outside it closes it.
				mLanguagePopWindow.setFocusable(true);
				mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mLanguagePopWindow.setOutsideTouchable(true);
			}
		}
	}

	/** Get screen orientation. */
	private int getScrOrientation() {
		// When the configuration reports no orientation, the display's sides decide: equal sides
		// give square, a taller display gives portrait, anything else gives landscape.
		int ori = getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_UNDEFINED) {
			Display display = getWindowManager().getDefaultDisplay();
			if (display.getWidth() == display.getHeight()) {
				ori = Configuration.ORIENTATION_SQUARE;
			} else if (display.getWidth() < display.getHeight()) {
				ori = Configuration.ORIENTATION_PORTRAIT;
			} else {
				ori = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return ori;
	}

	/** Get height of actionbar. */
	public static int getActionBarHeight(Context context) {
		// Resolves the theme's actionBarSize attribute into pixels. A theme that lacks it gives 0.
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		return 0;
	}

	/** Check Click. */
	private boolean checkClick(int listviewtype) {
		// True when any selection tag carries the given pane digit. Passing 0 checks the first
		// pane and 1 the second; any other value, or an empty list, gives false.
		boolean endvalue = false;

		if (!mAllFilePath.isEmpty()) {
			switch (listviewtype) {
				// Internal.
				case 0: {
					for (int i = mAllFilePath.size() - 1; i >= 0; i--) {
						if (mAllFilePath.get(i).mForSortString.charAt(9) == '0')
							endvalue = true;
					}
				}
				break;
				// External.
				case 1: {
					for (int i = mAllFilePath.size() - 1; i >= 0; i--) {
						if (mAllFilePath.get(i).mForSortString.charAt(9) == '1')
							endvalue = true;
					}
				}
				break;
				default:
					break;
			}
		}

		return endvalue;
	}

	/** Remove sort list path. */
	private void removePath(int listviewtype, int removeposition) {
		// String record - filePathName , positionNumber , String for sort.
		String mForSortString = "listview " + listviewtype + " " + removeposition;
		for (int i = 0; i < mAllFilePath.size(); i++) {
			if (mAllFilePath.get(i).mForSortString.equals(mForSortString)) {
				mAllFilePath.remove(i);
			}
		}
	}

	/** Show check item number. */
	private int showCheckItemNumber(int listviewtype) {
		// Counts tags that contain the pane prefix; for example, "listview 0 12" contains
		// "listview 0".
		int number = 0;
		for (int i = 0; i < mAllFilePath.size(); i++) {
			// String record - filePathName , positionNumber , String for sort.
			String mForSortString = "listview " + listviewtype;
			if (mAllFilePath.get(i).mForSortString.contains(mForSortString)) {
				number++;
			}
		}
		return number;
	}

	/** Return an empty result. */
	private void emptyReturn() {

		// Setting the result array.
		String[] result = { "" };
		// Build the result class.
		FEResult stringArray_result = new FEResult(result, mDefaultByteLanguage);
		// Set the data.
		Bundle bundle = new Bundle();
		// Leaving without a choice is still reported as RESULT_OK, with one empty-string path plus
		// the current language byte.
		bundle.putSerializable("FERESULT", stringArray_result);
		// Back result.
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/** Set file count number. */
	private void setFileCount(int number) {

		// Clamped while a cap is set: with cap 5, a count of 6 shows 5.
		if (mHasSetMaxCount) {
			if (number > mMaxCount)
				mFileCount.setText(String.valueOf(mMaxCount));
			else
				mFileCount.setText(String.valueOf(number));

		} else {
			mFileCount.setText(String.valueOf(number));

		}
	}

	/** Set Action bar. */
	private void setActionbar() {
		// Every action-bar view comes from mLinearLayoutLoad, which initProperty inflated, so this
		// must run after initProperty.
		mActionBar = getActionBar();
		mTitleTV = (TextView) mLinearLayoutLoad.findViewById(R.id.textview_image_process);
		mFileCount = (TextView) mLinearLayoutLoad.findViewById(R.id.textview_all_file_count);

		// In directory mode, the title tells whether Previous goes up a folder or leaves the
		// screen.
		if (mMode == 0) {
			if (mTraversedDirectories.isEmpty()) {
				mTitleTV.setText(getString(R.string.Menu_FEImport));
			} else {
				mTitleTV.setText(getString(R.string.Com_FEgoto_last));
			}
		}
		mPreviousBtn = (ImageView) mLinearLayoutLoad.findViewById(R.id.imageView_cut_previous);
		mEngBtn = (LinearLayout) mLinearLayoutLoad.findViewById(R.id.linearLayout_ENG);
		// Hidden by default; it is shown below only when language selection is enabled.
		mEngBtn.setVisibility(View.GONE);
		mEngTV = (TextView) mLinearLayoutLoad.findViewById(R.id.textview_eng);
		mLoadBtn = (LinearLayout) mLinearLayoutLoad.findViewById(R.id.linearLayout_load);
		mLoadFrame = (FrameLayout) mLinearLayoutLoad.findViewById(R.id.frameLayout_load);

		// Fixed pixel text sizes unless dynamic text size is enabled.
		if (!mDynamicTextSize) {
			mTitleTV.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.filexeplorer_action_bar_previous_title_size)
			);
			mFileCount.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.filexeplorer_action_bar_all_file_count_size)
			);
			mEngTV.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.filexeplorer_action_bar_language_title_size)
			);
		}

		// Single choose returns on the first file tap, so the Load area is hidden.
		if (mChooseMode == 1) {
			mLoadFrame.setVisibility(View.INVISIBLE);
		}

		if (mFEPref.mIsIdentIdentification) {
			mEngTV.setText(getString(mDefaultLanguage));
			mEngBtn.setVisibility(View.VISIBLE);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mLanguagePopWindow_layout = layoutInflater.inflate(R.layout.file_explorer_language_popwindow_layout, null);
			mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
			mLanguageAdapter = new LanguageAdapter(this, mDatabaseLanguage, mDynamicTextSize);
			mLanguagePopWindowListView.setAdapter(mLanguageAdapter);

			// Uses the same popup sizing as onConfigurationChanged, based on the display at
			// creation time.
			float pixelDialogW = getWindowManager().getDefaultDisplay().getWidth() / 2;
			float pixelDialogH = getResources().getDimension(R.dimen.filexeplorer_language_listview_size_5dp) * mDatabaseLanguage.size();
			int H_size = getWindowManager().getDefaultDisplay().getHeight() - getActionBarHeight(this)
					- (int) getResources().getDimension(R.dimen.filexeplorer_bottom_height) - (int) (getResources().getDimension(R.dimen.filexeplorer_pop_process_view_height) * 3.0F);
			if (pixelDialogH > H_size) {
				mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, (int) pixelDialogW, H_size);
			} else {
				mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, (int) pixelDialogW,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			mLanguagePopWindow.setFocusable(true);
			mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
			mLanguagePopWindow.setOutsideTouchable(true);
			// ListView item select
			mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// The label and the byte use the same index, so the two language lists must
					// have the same length and order.
					mEngTV.setText(getString(mDatabaseLanguage.get(position)));
					mDefaultByteLanguage = mDatabaseByteLanguage.get(position);

					mLanguagePopWindow.dismiss();
				}
			});

			// A long press shows a tooltip toast near the top right, just below the action bar.
			mEngBtn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					int actionBarHeight = getActionBarHeight(FileExplorerMainActivity.this);
					Toast toast = Toast.makeText(FileExplorerMainActivity.this, "ENG", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.RIGHT,
							(int) getResources().getDimension(R.dimen.filexeplorer_action_bar_width_two),
							actionBarHeight);
					toast.show();
					return true;
				}
			});

			mEngBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A tap toggles the popup: it drops below the label when closed and is
					// dismissed when open.
					if (mLanguagePopWindow != null && !mLanguagePopWindow.isShowing()) {
						int dropDownY = (int) (getResources().getDimension(R.dimen.filexeplorer_pop_process_view_height));
						mLanguagePopWindow.showAsDropDown(mEngTV, 0, dropDownY);
					} else {
						mLanguagePopWindow.dismiss();
					}
				}
			});

		}

		// A long press on Load shows its label as a tooltip toast at the top right.
		mLoadBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				int actionBarHeight = getActionBarHeight(FileExplorerMainActivity.this);
				Toast toast = Toast.makeText(FileExplorerMainActivity.this,
						getString(R.string.Menu_FEload), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.RIGHT,
						(int) getResources().getDimension(R.dimen.filexeplorer_action_bar_width_one),
						actionBarHeight);
				toast.show();
				return true;
			}
		});

		mLoadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mAllFilePath.isEmpty()) {
					// When either static limit flag is set, entries from index mMaxCount onward
					// are dropped, working from the end. Example: cap 10 with 4 second-pane tags
					// followed by 8 first-pane tags makes 12 entries. Indexes 11 and 10 are
					// removed, leaving the 4 plus the first 6.
					if (mHasCheckAllLimit || mHasCheckExAllLimit) {

						for (int i = mAllFilePath.size() - 1; i >= mMaxCount; i--) {
							mAllFilePath.remove(i);
						}

						Toast.makeText(FileExplorerMainActivity.this,
								String.format(getResources().getString(R.string.Com_FEupperlimit), mMaxCount),
								Toast.LENGTH_SHORT).show();
					}

					// Paths are returned in selection order.
					String[] result = new String[mAllFilePath.size()];
					for (int i = 0; i < mAllFilePath.size(); i++) {
						result[i] = mAllFilePath.get(i).usr_choosePath;
					}

					FEResult stringArray_result;
					// The language byte is added only when language selection is enabled.
					if (mFEPref.mIsIdentIdentification) {
						// Build the result class.
						stringArray_result = new FEResult(result, mDefaultByteLanguage);
					} else {
						// Build the result class.
						stringArray_result = new FEResult(result);
					}
					// Set the data.
					Bundle bundle = new Bundle();
					bundle.putSerializable("FERESULT", stringArray_result);
					// Back result.
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();

				} else {
					Toast.makeText(FileExplorerMainActivity.this,
							getResources().getString(R.string.Com_FEfile_explorer_select_file),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Previous-listView
		mPreviousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Previous acts on the visible pane. In single choose it goes up one folder, or
				// returns an empty result when the folder stack is empty.
				if (mLinearInternalSDListView.getVisibility() == View.VISIBLE) {
					if (mChooseMode == 1) {
						if (mTraversedDirectories.isEmpty()) {
							emptyReturn();
						} else {
							internalLastDir();
						}

					} else if (mChooseMode == 0) {
						// In multi choose, this pane's selections are cleared first. Then
						// directory mode goes up a folder, or returns at an empty stack, and flat
						// mode returns an empty result. Unlike Back, one tap both clears and moves
						// on.
						boolean checkClick = checkClick(0);
						if (checkClick) {
							if (mChooseMode == 0 && mMode == 0) {
								internalReverseCheckAllStatus(mInternalSDCardPath, 0);
								setFileCount(mAllFilePath.size());
								if (mTraversedDirectories.isEmpty()) {
									emptyReturn();
								} else {
									internalLastDir();
								}

							} else if (mChooseMode == 0 && mMode == 1) {
								internalReverseCheckAllStatus("", 0);
								setFileCount(mAllFilePath.size());
								emptyReturn();
							}
						} else {
							if (mChooseMode == 0 && mMode == 0) {
								if (mTraversedDirectories.isEmpty()) {
									emptyReturn();
								} else {
									internalLastDir();
								}

							} else if (mChooseMode == 0 && mMode == 1) {
								emptyReturn();
							}
						}
					}
				} else {
					if (mChooseMode == 1) {
						if (mExternalTraversedDirectories.isEmpty()) {
							emptyReturn();
						} else {
							externalLastDir();
						}

					} else if (mChooseMode == 0) {

						boolean checkClick = checkClick(1);
						if (checkClick) {
							if (mChooseMode == 0 && mMode == 0) {
								// externalReverseCheckAllStatus does not touch the limit flag, so
								// it is cleared here. The first pane clears its flag by passing
								// reverse value 0.
								mHasCheckExAllLimit = false;
								externalReverseCheckAllStatus(mExternalSDCardPath);
								setFileCount(mAllFilePath.size());
								if (mExternalTraversedDirectories.isEmpty()) {
									emptyReturn();
								} else {
									externalLastDir();
								}

							} else if (mChooseMode == 0 && mMode == 1) {
								externalReverseCheckAllStatus("");
								setFileCount(mAllFilePath.size());
								emptyReturn();
							}
						} else {
							if (mChooseMode == 0 && mMode == 0) {
								if (mExternalTraversedDirectories.isEmpty()) {
									emptyReturn();
								} else {
									externalLastDir();
								}

							} else if (mChooseMode == 0 && mMode == 1) {
								emptyReturn();
							}
						}
					}
				}

			}
		});

		// The inflated layout replaces the whole action bar, and the title and home icon are
		// turned off.
		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true); // 不會顯示log也不會顯示icon
			mActionBar.setCustomView(mLinearLayoutLoad,
					new ActionBar.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT
							)
			);
			mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}

    /**
     * Counts selection tags whose pane digit equals whichListview. With ShowRightSortPath 1 it
     * counts directly. With 0, the three branches (first pane at DCIM, first pane elsewhere,
     * second pane) all count the same way. Any other value of either argument gives 0. Example:
     * tags "listview 0 2", "listview 1 5" and "listview 0 9" with whichListview 0 give 2.
     */
    public int search_Internal_And_External_All_File(int whichListview,
            int ShowRightSortPath)
    {
        int i;

        int count = 0;

        // The digit is compared as a one-character string, so only values 0 to 9 can ever match.
        String sListview = String.valueOf(whichListview);

        if (ShowRightSortPath == 1)
        {
            for (i = mAllFilePath.size() - 1; i >= 0; i--)
            {
                if (String.valueOf(mAllFilePath.get(i).mForSortString.charAt(9))
                        .equals(sListview))
                {
                    count++;
                }
            }
        } else if (ShowRightSortPath == 0)
        {
            if (mMainPathFile.getPath().equals(mDCIMInternalPath)
                    && whichListview == 0)
            {

                for (i = mAllFilePath.size() - 1; i >= 0; i--)
                {
                    if (String.valueOf(
                            mAllFilePath.get(i).mForSortString.charAt(9))
                            .equals(sListview))
                    {
                        count++;
                    }
                }

            } else if (whichListview == 0)
            {
                for (i = mAllFilePath.size() - 1; i >= 0; i--)
                {
                    if (String.valueOf(
                            mAllFilePath.get(i).mForSortString.charAt(9))
                            .equals(sListview))
                    {
                        count++;
                    }
                }
            } else if (whichListview == 1)
            {
                for (i = mAllFilePath.size() - 1; i >= 0; i--)
                {
                    if (String.valueOf(
                            mAllFilePath.get(i).mForSortString.charAt(9))
                            .equals(sListview))
                    {
                        count++;
                    }
                }
            }

        }
        return count;

    }

    /**
     * Selects every file row of the first pane. It removes all first-pane tags, then adds one tag
     * per image or file row using its row index. Example: rows dir, img, img give tags "listview 0
     * 1" and "listview 0 2".
     */
    private void setM_Internal_File_PathAll()
    {
        if (!mAllFilePath.isEmpty())
        {
            // Walks from the end so that removals do not shift entries still to be checked.
            for (int i = mAllFilePath.size() - 1; i >= 0; i--)
            {
                if (mAllFilePath.get(i).mForSortString.charAt(9) == '0')
                {
                    mAllFilePath.remove(i);
                }
            }
        }

        for (int i = 0; i < mFileItemsArrayList.size(); i++)
        {
            if (mFileItemsArrayList.get(i).type.equals("image")
                    || mFileItemsArrayList.get(i).type.equals("file"))
            {

                String m_temp_sort = "listview 0 " + i;
                mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(i).path,
                        i, m_temp_sort));

            }
        }
    }


    /**
     * Counts the second pane's file and image rows, ignoring folders. This is the select-all size
     * compared against the cap.
     */
    private int get_External_File_Size_For_MaxCount()
    {
        int mItemCount = 0;

        for (fileItem mItemTempcount : mExternalFileItemsArrayList)
        {
            if (mItemTempcount.type.equals("image")
                    || mItemTempcount.type.equals("file"))
            {
                mItemCount++;

            }
        }
        return mItemCount;
    }

    /**
     * First-pane version of the same count.
     */
    private int get_Internal_File_Size_For_MaxCount()
    {
        int mItemCount = 0;
        for (fileItem mItemTempcount : mFileItemsArrayList)
        {
            if (mItemTempcount.type.equals("image")
                    || mItemTempcount.type.equals("file"))
            {
                mItemCount++;

            }
        }
        return mItemCount;
    }

    /**
     * Removes every first-pane tag and leaves the second pane's selections in place.
     */
    public void setM_Internal_File_PathReverseAll()
    {
        for (int i = mAllFilePath.size() - 1; i >= 0; i--)
        {
            if (mAllFilePath.get(i).mForSortString.charAt(9) == '0')
            {
                mAllFilePath.remove(i);
            }
        }
    }

    /**
     * Same as setM_Internal_File_PathAll, for the second pane with digit 1.
     */
    public void setM_External_File_PathAll()
    {
        if (!mAllFilePath.isEmpty())
        {
            for (int i = mAllFilePath.size() - 1; i >= 0; i--)
            {
                if (mAllFilePath.get(i).mForSortString.charAt(9) == '1')
                {
                    mAllFilePath.remove(i);
                }
            }
        }

        for (int i = 0; i < mExternalFileItemsArrayList.size(); i++)
        {
            if (mExternalFileItemsArrayList.get(i).type.equals("image")
                    || mExternalFileItemsArrayList.get(i).type.equals("file"))
            {

                String m_temp_sort = "listview 1 " + i;
                mAllFilePath.add(new chooseFilePath(
                        mExternalFileItemsArrayList.get(i).path, i,
                        m_temp_sort));
            }
        }
    }

    /**
     * Removes every second-pane tag and leaves the first pane's selections in place.
     */
    public void setM_External_File_PathReverseAll()
    {
        for (int i = mAllFilePath.size() - 1; i >= 0; i--)
        {
            if (mAllFilePath.get(i).mForSortString.charAt(9) == '1')
            {
                mAllFilePath.remove(i);
            }
        }
    }

    /**
     * Accepts every name when both extensions are null or empty. Otherwise the lowercased path
     * must end with one of them. The extensions themselves are not lowercased, so one containing
     * capitals never matches. Example: ".jpg" accepts "IMG_1.JPG", which becomes "img_1.jpg".
     */
    private boolean judgeFileV2(String path)
    {

        // No Judge All Show
        if ((mJpgFileExtension == null || mJpgFileExtension.isEmpty())
                && (mPngFileExtension == null || mPngFileExtension.isEmpty()))
        {
            return true;
        } else
        {
            // Find file to show
            if (path == null)
            {
                // A null path is rejected whenever any filter is set.
                return false;
            } else
            {
                if ((mJpgFileExtension != null
                        && path.toLowerCase().endsWith(mJpgFileExtension))
                        || (mPngFileExtension != null && path.toLowerCase()
                                .endsWith(mPngFileExtension)))
                {
                    return true;
                } else
                {
                    return false;
                }
            }
        }
    }

    /**
     * Created in init on the UI thread, so messages are handled there. show_internal_pic and
     * show_external_pic carry the row in arg1 and open FEShowPicture for a non-folder row.
     * check_internal_dir and check_external_dir re-enable a list that was disabled while a folder
     * loaded.
     */
    public void setHandler()
    {
        mShowClickBoxHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {

                // for show picture
                if (msg.what == R.id.show_internal_pic)
                {
                    // The preview opens only while at least one extension still has its default
                    // value.
                    if (mJpgFileExtension
                            .equals(".jpg")
                            || mPngFileExtension
                                    .equals(".png"))
                    {
                        // check is or not file
                        if (!mFileItemsArrayList.get(msg.arg1).type
                                .equals("dir"))
                        {
                            Intent mIntent = new Intent();
                            Bundle bundle = new Bundle();
                            // The path is added only while the first pane's list is visible;
                            // otherwise an empty bundle goes out.
                            if (mInternalSDListViewShowFile.getVisibility() == View.VISIBLE)
                            {
                                // other Cases
                                bundle.putString("FilePath",
                                        mFileItemsArrayList.get(msg.arg1).path);
                            }
                            mIntent.putExtras(bundle);
                            mIntent.setClass(FileExplorerMainActivity.this,
                                    FEShowPicture.class);
                            startActivity(mIntent);
                        }
                    }

                } else if (msg.what == R.id.show_external_pic)
                {
                    if (mJpgFileExtension
                            .equals(".jpg")
                            || mPngFileExtension
                                    .equals(".png"))
                    {

                        // The second pane checks the row index against the list size before
                        // reading the row.
                        if (msg.arg1 < mExternalFileItemsArrayList.size())
                        {
                            // check is or not file
                            if (!mExternalFileItemsArrayList.get(msg.arg1).type
                                    .equals("dir"))
                            {
                                Intent mIntent = new Intent();
                                Bundle bundle = new Bundle();
                                if (mExternalSDListViewShowFile.getVisibility() == View.VISIBLE)
                                {
                                    bundle.putString("FilePath",
                                            mExternalFileItemsArrayList
                                                    .get(msg.arg1).path);

                                }

                                mIntent.putExtras(bundle);
                                mIntent.setClass(FileExplorerMainActivity.this,
                                        FEShowPicture.class);
                                startActivity(mIntent);
                            }
                        }
                    }
                }
                // check flag is set
                else if (msg.what == R.id.check_external_dir)
                {
                    // ExternalReadDataAsyncTask.onPostExecute sends this after a directory-mode
                    // load.
                    mExternalSDListViewShowFile.setEnabled(true);
                } else if (msg.what == R.id.check_internal_dir)
                {
                    mInternalSDListViewShowFile.setEnabled(true);
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Parameter names match the fields, so assignments use this. Zeros are kept on purpose so that
     * initDrawable fills in defaults later.
     */
    private void initProperty(String mInternalSDCardPath,
            String mJpgFileExtension, String mPngFileExtension, int mChooseMode,
            int mMode, int mMaxCount, int mContentView, int mLoadLayoutId,
            int mAdapterLayout, int mSortDrawableId, int mFileDrawable,
            int mDirDrawable, int mFileBackgroundJpgDrawable,
            int mReverseCheckAllDrawable, int mCheckAllDrawable,
            int mStaticTrianglePositionDrawable,
            int mStaticTriangleNegativeDrawable)
    {

        // A null path falls back to primary storage, with a trailing slash.
        if (mInternalSDCardPath != null)
        {
            this.mInternalSDCardPath = mInternalSDCardPath;
        } else
        {
            this.mInternalSDCardPath = Environment.getExternalStorageDirectory()
                    + "/";
        }

        // get mTraversedDirectories for first build
        if (mMode == 0)
        {
            // Directory mode seeds the stack with every segment of the start path, so Previous can
            // climb above the start folder. Example: "/storage/emulated/0/" gives storage,
            // emulated and 0, and the stack is empty only at "/".
            String mInternalStorageArray[] = this.mInternalSDCardPath.split("/");
            for (int i = 0; i < mInternalStorageArray.length; i++)
            {
                if (mInternalStorageArray[i] != null
                        && !mInternalStorageArray[i].equals(""))
                {
                    mTraversedDirectories.add(mInternalStorageArray[i]);
                }
            }
        }

        if (mJpgFileExtension != null)
        {
            this.mJpgFileExtension = mJpgFileExtension;
        }

        if (mPngFileExtension != null)
        {
            this.mPngFileExtension = mPngFileExtension;
        }

        this.mChooseMode = mChooseMode;
        // mMode stays at the constructor's 1 unless FEPref asks for 0.
        if (mMode == 0)
        {
            this.mMode = mMode;
        }

        // A positive value turns the cap on. A negative one shows a warning toast and leaves no
        // cap. Zero silently means no cap.
        if (mMaxCount > 0)
        {
            // Set Maxount
            this.mMaxCount = mMaxCount;
            mHasSetMaxCount = true;
        } else
        {
            if (mMaxCount < 0)
            {
                Toast.makeText(
                        FileExplorerMainActivity.this,
                        FileExplorerMainActivity.this.getResources().getString(
                                R.string.Com_FEsetMaxountWarn),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // A zero id uses the bundled main layout. setContentView must run before init looks up
        // views.
        if (mContentView != 0)
        {
            setContentView(mContentView);
        } else
        {
            setContentView(R.layout.activity_file_exploer_main);
        }

        // A zero id inflates the bundled action-bar layout instead.
        if (mLoadLayoutId != 0)
        {
            mLinearLayoutLoad = (LinearLayout) (LayoutInflater.from(this)
                    .inflate(mLoadLayoutId, null));
        } else
        {
            mLinearLayoutLoad = (LinearLayout) (LayoutInflater.from(this)
                    .inflate(R.layout.file_explorer_action_bar, null));
        }

        // Each pair below keeps 0 when FEPref supplies nothing, and initDrawable substitutes the
        // bundled drawable later. mAdapterLayout is passed to the adapters unchanged, including 0.
        if (mAdapterLayout != 0)
        {
            this.mAdapterLayout = mAdapterLayout;
        } else
        {
            this.mAdapterLayout = 0;
        }

        if (mSortDrawableId != 0)
        {
            this.mSortIconDrawable = mSortDrawableId;
        } else
        {
            this.mSortIconDrawable = 0;
        }

        if (mFileDrawable != 0)
        {
            this.mGlobalFileIconDrawable = mFileDrawable;
        } else
        {
            this.mGlobalFileIconDrawable = 0;
        }

        if (mDirDrawable != 0)
        {
            this.mGlobalDirIconDrawable = mDirDrawable;
        } else
        {
            this.mGlobalDirIconDrawable = 0;
        }

        if (mFileBackgroundJpgDrawable != 0)
        {
            this.mGlobalJpgBackgroundDrawable = mFileBackgroundJpgDrawable;
        } else
        {
            this.mGlobalJpgBackgroundDrawable = 0;
        }
        if (mReverseCheckAllDrawable != 0)
        {
            this.mReverseCheckAllDrawable = mReverseCheckAllDrawable;
        } else
        {
            this.mReverseCheckAllDrawable = 0;
        }

        if (mCheckAllDrawable != 0)
        {
            this.mCheckAllDrawable = mCheckAllDrawable;
        } else
        {
            this.mCheckAllDrawable = 0;
        }
        if (mStaticTrianglePositionDrawable != 0)
        {
            this.mStaticTrianglePositionDrawable = mStaticTrianglePositionDrawable;
        } else
        {
            this.mStaticTrianglePositionDrawable = 0;
        }
        if (mStaticTriangleNegativeDrawable != 0)
        {
            this.mStaticTriangleNegativeDrawable = mStaticTriangleNegativeDrawable;
        } else
        {
            this.mStaticTriangleNegativeDrawable = 0;
        }

    }

    /**
     * Gives every drawable id that is still 0 its bundled default. If the intent had no extras,
     * all of them take defaults.
     */
    private void initDrawable()
    {
        // Default icon setting

        if (mCheckAllDrawable == 0)
        {
            mCheckAllDrawable = R.drawable.all_n;
        }
        if (mReverseCheckAllDrawable == 0)
        {
            mReverseCheckAllDrawable = R.drawable.uncheckall_n;
        }

        if (mGlobalDirIconDrawable == 0)
        {
            mGlobalDirIconDrawable = R.drawable.directory_icon;
        }

        if (mGlobalFileIconDrawable == 0)
        {
            mGlobalFileIconDrawable = R.drawable.file_icon;
        }

        if (mGlobalJpgBackgroundDrawable == 0)
        {
            mGlobalJpgBackgroundDrawable = R.drawable.pic_icon;
        }

        if (mSortIconDrawable == 0)
        {
            mSortIconDrawable = R.drawable.sort;
        }

        if (mStaticTrianglePositionDrawable == 0)
        {
            mStaticTrianglePositionDrawable = R.drawable.triangle_position;
        }

        if (mStaticTriangleNegativeDrawable == 0)
        {
            mStaticTriangleNegativeDrawable = R.drawable.triangle_nagative;
        }

    }

    private void init()
    {
        boolean hasExternalSDCard = false;
        // Both branches find the second storage the same way. They differ only in which first-pane
        // path is compared and updated.
        if (mFEPref.mPath == null || mFEPref.mPath.equals(""))
        {
            mExternalSDCardPath = FEStorageOptions.determineStorageOptions();

            // Storage roots are compared by their last path segment.
            String mTempExternalSDCardPath[] = mExternalSDCardPath.split("/");
            String mTempInternalSDCardPath[] = mInternalSDCardPath.split("/");

            // If the last segments match and getInternalSDcardPath returns at least one entry,
            // that first entry becomes the first-pane root and hasExternalSDCard is set.
            if (mTempExternalSDCardPath.length != 0
                    && mTempInternalSDCardPath.length != 0
                    &&
                    mTempExternalSDCardPath[mTempExternalSDCardPath.length - 1]
                            .equals(mTempInternalSDCardPath[mTempInternalSDCardPath.length
                                    - 1]))
            {

                String mInternalSDpath24[] = FEStorageOptions
                        .getInternalSDcardPath(this);
                if (mInternalSDpath24 != null && mInternalSDpath24.length >= 1)
                {
                    mInternalSDCardPath = mInternalSDpath24[0];
                    hasExternalSDCard = true;
                } else
                {
                    hasExternalSDCard = false;
                }

            }

            // With a root found, if the last segments still match, the second pane's root becomes
            // that path with "NoPath" appended, and the exists test below judges it. If they now
            // differ, no root is set and the bar is hidden.
            if (hasExternalSDCard)
            {
                // only one sdcard
                mTempExternalSDCardPath = mExternalSDCardPath.split("/");
                mTempInternalSDCardPath = mInternalSDCardPath.split("/");
                if (mTempExternalSDCardPath[mTempExternalSDCardPath.length
                        - 1]
                        .equals(mTempInternalSDCardPath[mTempInternalSDCardPath.length
                                - 1]))
                {

                    mExternalMainPathFile = new File(
                            mExternalSDCardPath + "NoPath");
                }
            } else
            {
                // No match found: the detected path becomes the second pane's root.
                mExternalMainPathFile = new File(mExternalSDCardPath);
            }
            // A missing second root hides its header bar, so only the first pane can be reached.
            if (mExternalMainPathFile == null || !mExternalMainPathFile.exists())
            {
                LinearLayout linearExternalBar = (LinearLayout) findViewById(
                        R.id.linearLayout_external_bar);
                linearExternalBar.setVisibility(View.GONE);
            }

        }

        else
        {
            // A temporary copy is compared instead, so a path given in FEPref stays the first-pane
            // root.
            String mTempInternalPath = Environment.getExternalStorageDirectory()
                    + "/";

            mExternalSDCardPath = FEStorageOptions.determineStorageOptions();

            String mTempExternalSDCardPath[] = mExternalSDCardPath.split("/");
            String mTempInternalSDCardPath[] = mTempInternalPath.split("/");

            if (mTempExternalSDCardPath.length != 0
                    && mTempInternalSDCardPath.length != 0
                    &&
                    mTempExternalSDCardPath[mTempExternalSDCardPath.length - 1]
                            .equals(mTempInternalSDCardPath[mTempInternalSDCardPath.length
                                    - 1]))
            {
                String mInternalSDpath24[] = FEStorageOptions
                        .getInternalSDcardPath(this);
                if (mInternalSDpath24 != null && mInternalSDpath24.length >= 1)
                {
                    mTempInternalPath = mInternalSDpath24[0];
                    hasExternalSDCard = true;
                } else
                {
                    hasExternalSDCard = false;
                }

            }

            if (hasExternalSDCard)
            {
                // only one sdcard
                mTempExternalSDCardPath = mExternalSDCardPath.split("/");
                mTempInternalSDCardPath = mTempInternalPath.split("/");
                if (mTempExternalSDCardPath[mTempExternalSDCardPath.length
                        - 1]
                        .equals(mTempInternalSDCardPath[mTempInternalSDCardPath.length
                                - 1]))
                {

                    mExternalMainPathFile = new File(
                            mExternalSDCardPath + "NoPath");
                }
            } else
            {
                mExternalMainPathFile = new File(mExternalSDCardPath);
            }
            if (mExternalMainPathFile == null || !mExternalMainPathFile.exists())
            {
                LinearLayout linearExternalBar = (LinearLayout) findViewById(
                        R.id.linearLayout_external_bar);
                linearExternalBar.setVisibility(View.GONE);
            }
        }

        // In directory mode, the second pane starts in its DCIM folder when one exists. The
        // existence test concatenates strings, so the detected root is expected to end with '/'.
        if (mMode == 0)
        {
            if (mExternalMainPathFile != null && mExternalMainPathFile.exists())
            {

                if (new File(mExternalSDCardPath
                        + Environment.DIRECTORY_DCIM).exists())
                {
                    mDCIMExternalPath = mExternalSDCardPath
                            + Environment.DIRECTORY_DCIM;
                    mExternalSDCardPath = mDCIMExternalPath;
                    mExternalMainPathFile = new File(mExternalSDCardPath);

                }
                // for map array
                String mTempStorageArray[] = mExternalSDCardPath.split("/");
                for (int i = 0; i < mTempStorageArray.length; i++)
                {
                    if (mTempStorageArray[i] != null
                            && !mTempStorageArray[i].equals(""))
                    {
                        mExternalTraversedDirectories.add(mTempStorageArray[i]);
                    }
                }

            }
        }

        // Guarantees the trailing slash that internalClickDir relies on when it appends a folder
        // name.
        if(mInternalSDCardPath.length() != 0 && mInternalSDCardPath.charAt(mInternalSDCardPath.length() - 1) != '/')
        {
            mInternalSDCardPath += "/";
        }

        mMainPathFile = new File(mInternalSDCardPath);

        mTextViewItemCount = (TextView) findViewById(R.id.textView_item_count);
        mTextViewInternalBarPathTitle = (TextView) findViewById(
                R.id.textView_show_SD_bar);
        mTextViewExternalBarPathTitle = (TextView) findViewById(
                R.id.textView_show_ex_SD_bar);

        mTextViewExItemCount = (TextView) findViewById(R.id.textView_ex_item_count);

        // The second pane's buttons start hidden; openInternal and closeInternal show them later.
        mExCheckAllBtn = (ImageView) findViewById(R.id.imageView_button_ex_clickAll);
        mExCheckAllBtn.setVisibility(View.INVISIBLE);
        mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

        mExSortBtn = (ImageView) findViewById(R.id.imageView_ex_Sort);
        mExSortBtn.setImageResource(mSortIconDrawable);
        mExSortBtn.setVisibility(View.INVISIBLE);

        mExViewZoomBtn = (ImageView) findViewById(R.id.imageView_ex_view_zoom);
        mExViewZoomBtn.setImageResource(mStaticTrianglePositionDrawable);

        mCheckAllBtn = (ImageView) findViewById(R.id.imageView_button_clickAll);
        mSortBtn = (ImageView) findViewById(R.id.imageView_Sort);

        mViewZoomBtn = (ImageView) findViewById(R.id.imageView_view_zoom);
        mViewZoomBtn.setImageResource(mStaticTriangleNegativeDrawable);

        mInternalSDListViewShowFile = (ListView) findViewById(R.id.listView_show);
        mExternalSDListViewShowFile = (ListView) findViewById(R.id.listView_ex_show);

        mLinearInternalSDListView = (LinearLayout) findViewById(
                R.id.linearlayout_internalSD_listview);
        mLinearExternalSDListView = (LinearLayout) findViewById(
                R.id.linearlayout_externalSD_listview);
        // Only the first pane is shown at start.
        mLinearExternalSDListView.setVisibility(View.GONE);

        mNoFile = (TextView) findViewById(R.id.textview_no_file);
        mExNoFile = (TextView) findViewById(R.id.textview_ex_no_file);

        // fixed text size when dynamic text size is off
        if (!mDynamicTextSize)
        {
            mTextViewItemCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.filexeplorer_internal_and_external_bar_path_size));

            mTextViewExItemCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.filexeplorer_internal_and_external_bar_path_size));
            mTextViewInternalBarPathTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(
                            R.dimen.filexeplorer_internal_and_external_bar_path_size));
            mTextViewExternalBarPathTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(
                            R.dimen.filexeplorer_internal_and_external_bar_path_size));
        }

        mCheckAllBtn.setVisibility(View.VISIBLE);
        mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

        mSortBtn.setImageResource(mSortIconDrawable);



        // Single choose has no select-all.
        if (mChooseMode == 1)
        {
            mCheckAllBtn.setVisibility(View.INVISIBLE);
            mExCheckAllBtn.setVisibility(View.INVISIBLE);

        }
        // The handler must exist before any loader finishes, because onPostExecute sends messages
        // to it.
        setHandler();
    }
	
	/**
	 * Sets mHasFile and mHasTakeFile as soon as any matching file is found anywhere below pathV.
	 * Once they are set, every further call returns at its first check. Dot-named and unreadable
	 * folders are skipped, and setFileListLengthForCheckAll clears both flags afterwards.
	 */
	private void hasFile(File pathV){
		if (!mHasFile && !mHasTakeFile) {
			
			if(pathV != null && pathV.exists() && !pathV.getName().startsWith(".") &&  !pathV.getPath().isEmpty()) {
				
				File[] files = pathV.listFiles();
				if(files == null ) {
					return;
				}
				
				for(final File file : files) {
					
					if (file.isDirectory()) {
						// Recurses into each subfolder; the loop keeps running, but inner calls
						// stop at once after a match.
						hasFile(file);
					}
					else {
						if (judgeFileV2(file.getName())){
							mHasTakeFile = true;
							mHasFile = true;
						}
					}
					
				}
			}
				else
					return;
		}
		else
			return;

	}
	
	/**
	 * Walks pathV recursively on the loader's background thread. It adds every matching file, but
	 * no folders, to the pane's temporary file list and counts it. Folders whose names start with
	 * a dot (pathV included) are skipped, as are folders that cannot be listed.
	 */
	public void searchInternalAllFile(File pathV,int externalOrInternal)	{
		if(pathV.exists() && !pathV.getName().startsWith(".") && !pathV.getPath().isEmpty()) {
			File[] files = pathV.listFiles();
			if(files == null)
				return;
			// Each call builds its own formatter, including each recursive call.
			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			for(final File file : files) {
				if (file.isDirectory()) {
					searchInternalAllFile(file,externalOrInternal);
				}
				else {
					
					try {
					
					if (judgeFileV2(file.getName())) {
						// Files are tagged "image" while either extension keeps its default value
						// and "file" otherwise. externalOrInternal 0 fills the first pane's lists
						// and 1 the second's.
						if (mJpgFileExtension.equals(".jpg")||mPngFileExtension.equals(".png")) {
							if (externalOrInternal == 0) { 
								mInternalCheckFileNumber++;
								mFileItemsArrayListTempForFile.add(new fileItem(file.getPath() , file.getName() , f.format(file.lastModified()) , null ,file.lastModified(),"image",false));
							}
							else 
								if (externalOrInternal == 1) {
									mExternalCheckFileNumber++;
									mExternalFileItemsArrayListTempForFile.add(new fileItem(file.getPath() , file.getName() , f.format(file.lastModified()) , null ,file.lastModified(),"image",false));
								}
							
						} else {
							if (externalOrInternal == 0) { 
								mInternalCheckFileNumber++;
								mFileItemsArrayListTempForFile.add(new fileItem(file.getPath() , file.getName() , f.format(file.lastModified()) , null ,file.lastModified(),"file",false));
							}
							else 
								if (externalOrInternal == 1) {
									mExternalCheckFileNumber++;
									mExternalFileItemsArrayListTempForFile.add(new fileItem(file.getPath() , file.getName() , f.format(file.lastModified()) , null ,file.lastModified(),"file",false));

								}
						}
						
					}  
					}
					catch (Exception e) {
						// This walk runs on the loading task's thread, so the toast is shown on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.Data_FEcanExternalSDEmpty), Toast.LENGTH_SHORT ).show();
							}
						});
					}
				}
			}
		}
		else {
			
			return;
		}

	}
	
	/**
	 * mWhich is kept in a field because the button listener reads it. Cases 0 and 2 show the room
	 * left; cases 1 and 3 show the cap. Confirming selects the whole pane anyway and sets the
	 * limit flag, so Load trims the result to the cap.
	 */
	protected void dialogForLimitPages(int pWhich) {	    
	    // prepare the alert box
	    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    mWhich = pWhich;
	    String tmp = "";
	    
	    String mText = getResources().getString(R.string.Tip_FElimit_for_import);
		switch(mWhich){
			case 0:
				tmp = String.format(mText, mInternalFileNumber);
				break;
			case 1:
				tmp = String.format(mText, mMaxCount);
				break;
			case 2:
				tmp = String.format(mText, mExternalFileNumber);
				break;
			case 3:				
				tmp = String.format(mText, mMaxCount);
				break;
		}
		
	    // set the message to display
	    alertbox.setCancelable(true)
	    		.setMessage(tmp)
	    .setPositiveButton(R.string.Com_FEdetermine, new DialogInterface.OnClickListener() {
	    	// Cases 0 and 1 select the first pane, 2 and 3 the second. setFileCount then clamps
	    	// the number shown.
	    	public void onClick(DialogInterface arg0, int arg1) {
	    		switch(mWhich){
					case 0:
						selectInternalDialogAll(0);
						break;
					case 1:
						selectInternalDialogAll(1);
						break;
					case 2:
						selectExternalDialogAll(2);
						break;
					case 3:		
						selectExternalDialogAll(3);
						break;
	    		}
	    		// fill in the number of files that have been selected.
			    setFileCount(mAllFilePath.size());
	  	  }
	    });
	    
	    // Cancel leaves the selection unchanged.
	    alertbox.setNegativeButton(R.string.Com_FEcencal, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface arg0, int arg1) {
	    	}
	    });
	    
	    // display box
	    alertbox.show();
	    
	}
	
	/**
	 * Marks the whole second pane as selected beyond the cap. In case 2 the adapter is cleared
	 * before checking all. Case 3 arises only when nothing is selected, so it skips the clearing.
	 */
	private void selectExternalDialogAll(int pWhich){
		mHasCheckExAllLimit = true;
    	mExternalCheckAll = true;
    	mExternalFileNumberMaxCount = mMaxCount;
    	mExternalCountItem = mExternalCheckFileNumber;
		mExSortBtn.setVisibility(View.INVISIBLE);
    	mExCheckAllBtn.setImageResource(mCheckAllDrawable);
    	setM_External_File_PathAll();
    	if(pWhich == 2) 
    		mFEExternalFileAdapter.setRverseAllCheckList();
    	mFEExternalFileAdapter.setCheckAllCheckList();
    	// In directory mode the label shows the path; in flat mode it shows the file count.
    	if(mMode == 0) 
    		mTextViewExItemCount.setText(mExternalSDCardPath);    
    	else 
    		mTextViewExItemCount.setText(String.valueOf(mExternalCheckFileNumber));    		
    		
       	InternalNotifyDataSetChanged();
       	ExternalNotifyDataSetChanged();
	}
	
	/**
	 * First-pane counterpart of selectExternalDialogAll, handling cases 0 and 1.
	 */
	private void selectInternalDialogAll(int pWhich){
		mHasCheckAllLimit = true;
    	mInternalCheckAll = true;
    	mInternalFileNumberMaxCount = mMaxCount;
    	mCountItem = mInternalCheckFileNumber;
		mSortBtn.setVisibility(View.INVISIBLE);
    	mCheckAllBtn.setImageResource(mCheckAllDrawable);
    	setM_Internal_File_PathAll();
    	if(pWhich == 0) 
    		mFileAdapter.setRverseAllCheckList();
    	mFileAdapter.setCheckAllCheckList();
    	if(mMode == 0) 
    		mTextViewItemCount.setText(mInternalSDCardPath);    
    	else 
    		mTextViewItemCount.setText(String.valueOf(mInternalCheckFileNumber));    		
    		
       	InternalNotifyDataSetChanged();
       	ExternalNotifyDataSetChanged();
		
	}
    
    /**
     * Decides whether a pane's check-all and sort buttons are shown, and sets the progress step
     * for the next scan. It lists the folder, counts matching files directly inside it, and runs
     * hasFile to find a match anywhere below. Visibility then depends on the cap, the choose mode
     * and mMode. storage 0 is the first pane and 1 the second.
     */
    private void setFileListLengthForCheckAll(int storage){
		if (storage == 0) {
			if(mMainPathFile != null && mMainPathFile.exists()) {
				hasFile(mMainPathFile);
				FilenameFilter filter = new FilenameFilter() {
	                public boolean accept(File dir, String name) {
	                	// Listing also stores each entry in mSelectFile as a side effect.
	                	mSelectFile = new File(dir, name);            		
	                	return (mSelectFile.isFile() || mSelectFile.isDirectory()) && !mSelectFile.isHidden();
	                }
		    	};
		    	// A null listing is replaced by a one-element array, whose single name is then
		    	// tested like any other entry.
		    	String[] fileList = mMainPathFile.list(filter);						    	
		    	
		    	// placeholder entry when the folder cannot be listed
		    	if(fileList == null) 
		    		fileList = new String[]{"123.cpp"};
		    	
		    	ArrayList<String> fileListCount = new ArrayList<String>();
		    	// Counting runs only while the size is 0. internalClickDir and internalLastDir
		    	// reset it, so each folder is counted once.
		    	if(mFileListSize == 0) {
		    		for(String fileName:fileList){								
		    			if(new File(mMainPathFile,fileName).isDirectory()){
		    				fileListCount.add(fileName);
		    			}
		    			else{						
		    					if ( judgeFileV2(fileName)) {
		    						fileListCount.add(fileName);
		    						mFileListSize++;
		    						}
		    			}
		    		}
		    	}
			
		    	// Without a cap, the button shows when something matches. In flat mode and at the
		    	// DCIM start this is hasFile's result; in other folders it is the direct file
		    	// count.
		    	if (!mHasSetMaxCount) {
		    		if (mChooseMode == 0) {
		    			if (mMode == 1) {
		    				if (!mHasTakeFile)
		    					mCheckAllBtn.setVisibility(View.INVISIBLE);
		    				else
		    					mCheckAllBtn.setVisibility(View.VISIBLE);
		    			}
		    			else if (mMode == 0) {
		    				if (mMainPathFile.getPath().equals(mDCIMInternalPath)) {
		    					if (!mHasTakeFile) 
		    						mCheckAllBtn.setVisibility(View.INVISIBLE);
		    					else 
		    						mCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    				else {
		    					if (mFileListSize == 0)
		    						mCheckAllBtn.setVisibility(View.INVISIBLE);
		    					else
		    						mCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    			}
		    		}
		    	}
		    	else {
		    		// With a cap, FileAllIfExist counts the first pane's selections and is
		    		// compared with the last scan's file count to decide the button. A pane that
		    		// is not fully selected and has files still shows it.
		    		int FileAllIfExist = 0;
		    		if (mChooseMode == 0) {
		    			FileAllIfExist = search_Internal_And_External_All_File(0,1);
		    			if (mMode == 1) {
		    				if (mHasTakeFile && !mInternalCheckAll) {
		    					if (mInternalCheckFileNumber == 0) {
		    						mCheckAllBtn.setVisibility(View.INVISIBLE);
		    					} else
		    						mCheckAllBtn.setVisibility(View.VISIBLE);
		    				} else if (FileAllIfExist != mInternalCheckFileNumber || mFileListSize == 0) {
		    					mCheckAllBtn.setVisibility(View.INVISIBLE);
		    					mSortBtn.setVisibility(View.INVISIBLE);
		    				} else
		    					mCheckAllBtn.setVisibility(View.VISIBLE);		    					    					
		    			} else if (mMode == 0) {
		    				if (mMainPathFile.getPath().equals(mDCIMInternalPath)) {
		    					if (mHasTakeFile && !mInternalCheckAll) {
		    						if (mInternalCheckFileNumber == 0) {
		    							mCheckAllBtn.setVisibility(View.INVISIBLE);
		    						} else
		    							mCheckAllBtn.setVisibility(View.VISIBLE);
		    					}
		    					else if (FileAllIfExist != mInternalCheckFileNumber || FileAllIfExist == 0) {	    						
		    						mCheckAllBtn.setVisibility(View.INVISIBLE);
			    					mSortBtn.setVisibility(View.INVISIBLE);
		    					}
		    					else
		    						mCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    				else {
		    					if (mFileListSize != 0 && !mInternalCheckAll) {
		    						if (mInternalCheckFileNumber == 0)
		    							mCheckAllBtn.setVisibility(View.INVISIBLE);
		    						else
		    							mCheckAllBtn.setVisibility(View.VISIBLE);
		    					}
		    					else if (FileAllIfExist != mInternalCheckFileNumber || mFileListSize == 0) {
		    						if (mFileListSize == 0){
		    							mCheckAllBtn.setVisibility(View.INVISIBLE);
		    							mSortBtn.setVisibility(View.VISIBLE);
		    						}
		    					}
		    					else
		    						mCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    			}
		    		}
		    		
		    		
		    	}		    		
		    	
		    	// Integer division: 250 entries give a step of 2. Fewer than 100 give 0, so the
		    	// loader publishes after almost every file.
		    	mForSetProgress = fileListCount.size() / 100 ;
			}
		}
		else if (storage == 1) {
			if(mExternalMainPathFile != null && mExternalMainPathFile.exists()) {
			
				hasFile(mExternalMainPathFile);
				FilenameFilter filter = new FilenameFilter() {
	                public boolean accept(File dir, String name) {
	                	mExternalSelectFile = new File(dir, name);            		
	                	return (mExternalSelectFile.isFile() || mExternalSelectFile.isDirectory()) && !mExternalSelectFile.isHidden();
	                }
		    	};
		    	ArrayList<String> fileListCount = new ArrayList<String>();
		    	String[] fileList = mExternalMainPathFile.list(filter);	
		    	
		    	if(fileList != null && mExternalFileListSize == 0) {							    	
			    	for(String fileName : fileList){								
		    			if(new File(mExternalMainPathFile,fileName).isDirectory()){
		    				fileListCount.add(fileName);
		    			}
		    			else{						
		    					if ( judgeFileV2(fileName)) {
		    						fileListCount.add(fileName);
		    						mExternalFileListSize++;
		    						}
		    			}
		    		}	
		    	}
			
		    	
		    	// Second-pane branch with a cap. It uses the same comparisons, with the second
		    	// pane's selections and mExternalCheckFileNumber.
		    	if (mHasSetMaxCount) {
		    		if (mChooseMode == 0) {
		    			int FileAllIfExist = search_Internal_And_External_All_File(1,1);
		    			if (mMode == 1) {
		    				if (mHasTakeFile && !mExternalCheckAll) {
		    					if (FileAllIfExist != mExternalCheckFileNumber)
		    						mExCheckAllBtn.setVisibility(View.VISIBLE);
		    					else
		    						mExCheckAllBtn.setVisibility(View.INVISIBLE);
		    				}
		    				else if (FileAllIfExist != mExternalCheckFileNumber || mExternalFileListSize == 0) 
		    					mExCheckAllBtn.setVisibility(View.INVISIBLE);
		    				else { 
		    					mExCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    				 
		    			}
		    			else if (mMode == 0) {
		    				if (mExternalMainPathFile.getPath().equals(mDCIMExternalPath)) {
		    					if (mHasTakeFile && !mExternalCheckAll) {
		    						if (FileAllIfExist != mExternalCheckFileNumber)
		    							mExCheckAllBtn.setVisibility(View.VISIBLE);
		    						else
		    							mExCheckAllBtn.setVisibility(View.INVISIBLE);
		    					}
		    					else if (FileAllIfExist != mExternalCheckFileNumber || FileAllIfExist == 0) {	
		    						mExCheckAllBtn.setVisibility(View.INVISIBLE);
		    					}
		    					else
		    						mExCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    				else {
		    					if (mExternalFileListSize != 0 && !mExternalCheckAll)
		    						mExCheckAllBtn.setVisibility(View.VISIBLE);
		    					else if (FileAllIfExist != mExternalCheckFileNumber || mExternalFileListSize == 0) {
		    						if (mExternalFileListSize == 0)
		    							mExCheckAllBtn.setVisibility(View.INVISIBLE);		    						
		    					}
		    					else
		    						mExCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    			}
		    		}
		    	
		    	}
		    	else {
		    		if (mChooseMode == 0) {
		    			if (mMode == 1) {
		    				if (!mHasTakeFile) {
		    					mExCheckAllBtn.setVisibility(View.INVISIBLE);
		    					mExSortBtn.setVisibility(View.INVISIBLE);
		    				}
		    				else
		    					mExCheckAllBtn.setVisibility(View.VISIBLE);
		    			}
		    			else if (mMode == 0) {
		    				if (mExternalMainPathFile.getPath().equals(mDCIMExternalPath)){
		    					if (!mHasTakeFile) {
		    						mExCheckAllBtn.setVisibility(View.INVISIBLE);
		    						mExSortBtn.setVisibility(View.INVISIBLE);
		    					}
		    					else 
		    						mExCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    				else {
		    					if (mExternalFileListSize == 0) {
		    						mExCheckAllBtn.setVisibility(View.INVISIBLE);
		    						mExSortBtn.setVisibility(View.INVISIBLE);
		    					}
		    					else
		    						mExCheckAllBtn.setVisibility(View.VISIBLE);
		    				}
		    			}    				
		    		}
		    	}
		    	
			
		    	mExternalForSetProgress = fileListCount.size() / 100 ;
			}
		}
		// Reset so that the next call searches again.
		mHasTakeFile = false;
		mHasFile = false;
	}
    
    /**
     * Rebuilds the two menu entries and the adapter for the requested pane: 0 for the first, 1 for
     * the second. The getView override returns the default row unchanged.
     */
    public void loadDialog(int pWhich){    	
		mDialogItemForSort[0] = new dialogItem(getResources().getString(R.string.Com_FEfilename));
		mDialogItemForSort[1] = new dialogItem(getResources().getString(R.string.Com_FEfiledate));
        switch(pWhich){
			case 0:				
				mAdapter = new ArrayAdapter<dialogItem>(FileExplorerMainActivity.this, android.R.layout.select_dialog_item, android.R.id.text1, mDialogItemForSort){
		        	@Override public View getView(int position, View convertView, ViewGroup group) {
		               View view = super.getView(position, convertView, group);
		                
		               
		                return view;
		            }
		                
		        };
					
				break;
			
			case 1:
				
				mExternalAdapter = new ArrayAdapter<dialogItem>(FileExplorerMainActivity.this, android.R.layout.select_dialog_item, android.R.id.text1, mDialogItemForSort){
		        	@Override public View getView(int position, View convertView, ViewGroup group) {
		               View view = super.getView(position, convertView, group);
		                
		               
		                return view;
		            }
		                
		        };
				break;

		}
		
	}





	//////////// 檔案名字排序	///////////////
	public class FileNameSort implements Comparator <fileItem>{
		/**
		 * Orders by String.compareTo, which compares UTF-16 code units, so "Zoo" comes before
		 * "apple".
		 */
		@Override
		public int compare(fileItem file1, fileItem file2) {

			if ( file1.fileName.compareTo(file2.fileName)<0)
				return -1;
			else if ( file1.fileName.compareTo(file2.fileName)>0)
				return 1;
			else
				return 0;

		}
	}

	//////////// 檔案名字排序反	///////////////
	public class FileNameSortDesc implements Comparator <fileItem>{
		/**
		 * Reverse of FileNameSort, so "apple" comes before "Zoo".
		 */
		@Override
		public int compare(fileItem file1, fileItem file2) {

			if ( file1.fileName.compareTo(file2.fileName)>0)
				return -1;
			else if ( file1.fileName.compareTo(file2.fileName)<0)
				return 1;
			else
				return 0;

		}
	}

	//////////// 檔案日期排序	///////////////
	public class FileDateSort implements Comparator <fileItem>{
		/**
		 * Oldest first, by dataTime (the raw modified time).
		 */
		@Override
		public int compare(fileItem file1, fileItem file2) {

			long fileTime1 = "".equals(file1.dataTime) ? 0 : file1.dataTime;
			long fileTime2 = "".equals(file2.dataTime) ? 0 : file2.dataTime;

			if (fileTime1 > fileTime2)
				return 1;
			else if (fileTime1 < fileTime2)
				return -1;
			else
				return 0;

		}
	}

	//////////// 檔案日期排序反	///////////////
	public class FileDateSortDesc implements Comparator <fileItem>{
		/**
		 * Newest first. The loaders use this for the initial order.
		 */
		@Override
		public int compare(fileItem file1, fileItem file2) {

			long fileTime1 = "".equals(file1.dataTime) ? 0 : file1.dataTime;
			long fileTime2 = "".equals(file2.dataTime) ? 0 : file2.dataTime;

			if (fileTime1 > fileTime2)
				return -1;
			else if (fileTime1 < fileTime2)
				return 1;
			else
				return 0;

		}
	}







	//////////////////////點選排序按鈕時，顯示排序的 Dialog	/////////////////////////////////
	public void showSortDialog(int position) {


		//優先關閉上次的排序 Dialog
		try {
			// Closes the previous sort dialog before building a new one, so only one is ever open.
			if (mShowSortDialog != null) {
				mShowSortDialog.dismiss();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		mShowSortDialog = new Dialog(this,R.style.LodingDialog);

		mShowSortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mShowSortDialog.setContentView(R.layout.fileexplorer_sort_doc_dialog);

		mShowSortDialog.setCancelable(true);


		try {
			mShowSortDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}







		// Dialog 各部分
		LinearLayout linearLayout_outside = (LinearLayout)mShowSortDialog.findViewById(R.id.linearLayout_outside);
			final LinearLayout linearLayout_filename = (LinearLayout)mShowSortDialog.findViewById(R.id.linearLayout_filename);
			final LinearLayout linearLayout_filedate = (LinearLayout)mShowSortDialog.findViewById(R.id.linearLayout_filedate);





		mFileNameTV = (TextView)mShowSortDialog.findViewById(R.id.textView_filename);
		mFileDateTV = (TextView)mShowSortDialog.findViewById(R.id.textView_filedate);


		// Touch only recolors the label. Returning false lets the click listener below still run.
		linearLayout_filename.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mFileNameTV.setTextColor(getResources().getColor(R.color.fileexplorer_drawer_text_font_selector));
						break;
					case MotionEvent.ACTION_UP:
						mFileNameTV.setTextColor(getResources().getColor(R.color.fileexplorer_drawer_text_font));
						break;
				}

				return false;
			}
		});


		linearLayout_filedate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mFileDateTV.setTextColor(getResources().getColor(R.color.fileexplorer_drawer_text_font_selector));
						break;
					case MotionEvent.ACTION_UP:
						mFileDateTV.setTextColor(getResources().getColor(R.color.fileexplorer_drawer_text_font));
						break;
				}

				return false;
			}
		});




			// Tapping the outer layout dismisses the dialog.
			linearLayout_outside.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

						if(mShowSortDialog != null){
							mShowSortDialog.dismiss();
						}
				}
			});


			//////////////// 檔名說明 /////////////////////
			linearLayout_filename.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// position picks the pane: 0 sorts the first, 1 the second. Folders and files
					// are sorted separately and rejoined folders first, then the direction flag
					// flips. So the first name tap sorts ascending and the next descending.
					switch (position) {
					case 0:

						Comparator<fileItem> orderName;

						// 檔名排序
						if (mIsNameDesc) {
							orderName = new FileNameSortDesc();
						} else {
							orderName = new FileNameSort();
						}

						ArrayList<fileItem> tmpNameFolder = splitContentDirAndFileInternal(0);
						ArrayList<fileItem> tmpNameFile = splitContentDirAndFileInternal(1);
						Collections.sort(tmpNameFolder, orderName);
						Collections.sort(tmpNameFile, orderName);

						resetInternalFileList(tmpNameFolder, tmpNameFile);

						mIsNameDesc = !mIsNameDesc;

						mFileAdapter.resetBitmap();
						mFileAdapter.notifyDataSetChanged();

						break;

					case 1:

						Comparator<fileItem> orderExName;

						// 檔名排序
						if (mIsExNameDesc) {
							orderExName = new FileNameSortDesc();
						} else {
							orderExName = new FileNameSort();
						}

						ArrayList<fileItem> tmpExNameFolder = splitContentDirAndFileExternal(0);
						ArrayList<fileItem> tmpExNameFile = splitContentDirAndFileExternal(1);
						Collections.sort(tmpExNameFolder, orderExName);
						Collections.sort(tmpExNameFile, orderExName);

						resetExternalFileList(tmpExNameFolder, tmpExNameFile);

						mIsExNameDesc = !mIsExNameDesc;

						mFEExternalFileAdapter.resetBitmap();
						mFEExternalFileAdapter.notifyDataSetChanged();
						break;

					}

					if(mShowSortDialog != null){
						mShowSortDialog.dismiss();
					}
				}
			});



			//////////////// 日期說明 /////////////////////
			linearLayout_filedate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Same as the name option, using the date comparators. The loaders set the
					// date flag false after their newest-first sort, so the first date tap gives
					// oldest first.
					switch (position) {
					case 0:
						Comparator<fileItem> orderDate;

						// 日期排序
						if (mIsDateDesc) {
							orderDate = new FileDateSortDesc();
						} else {
							orderDate = new FileDateSort();
						}

						ArrayList<fileItem> tmpDateFolder = splitContentDirAndFileInternal(0);
						ArrayList<fileItem> tmpDateFile = splitContentDirAndFileInternal(1);
						Collections.sort(tmpDateFolder, orderDate);
						Collections.sort(tmpDateFile, orderDate);

						resetInternalFileList(tmpDateFolder, tmpDateFile);

						mIsDateDesc = !mIsDateDesc;

						mFileAdapter.resetBitmap();
						mFileAdapter.notifyDataSetChanged();

						break;

					case 1:
						Comparator<fileItem> orderExDate;

						// 日期排序
						if (mIsExDateDesc) {
							orderExDate = new FileDateSortDesc();
						} else {
							orderExDate = new FileDateSort();
						}

						ArrayList<fileItem> tmpExDateFolder = splitContentDirAndFileExternal(0);
						ArrayList<fileItem> tmpExDateFile = splitContentDirAndFileExternal(1);
						Collections.sort(tmpExDateFolder, orderExDate);
						Collections.sort(tmpExDateFile, orderExDate);

						resetExternalFileList(tmpExDateFolder, tmpExDateFile);

						mIsExDateDesc = !mIsExDateDesc;

						mFEExternalFileAdapter.resetBitmap();
						mFEExternalFileAdapter.notifyDataSetChanged();

						break;

					}
					mShowSortDialog.dismiss();
				}
			});




	}






	//////////////////判斷當前路徑所指向的資料夾是否有讀取權限/////////////////////////////////
	private boolean checkHasPermissionToDir(String path){

		// File.list returns null when a path cannot be listed, so a readable empty folder still
		// counts as accessible.
		boolean hasPermission = false;

		File file = new File(path);

		// A missing path gives false.
		if( file.exists() ){

			String [] fileNames  = file.list( new FilenameFilter(){

				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					return (sel.isFile() || sel.isDirectory())&& !sel.isHidden();

				}});

			if( null != fileNames ){
				hasPermission = true;
			}

		}

		return hasPermission;
	}





	private void internalClickDir(int position,int select){

		// The child path is built from the current path string, which ends with '/'.
		String subPath = mInternalSDCardPath	+ mFileItemsArrayList.get(position).fileName	+ "/";

		if( checkHasPermissionToDir(subPath) ){

			// In multi-choose directory mode (select 0), entering a folder drops the pane's
			// selections, because the tags hold row indexes of the folder being left.
			if(select == 0){

				mCountItem = 0;

				setM_Internal_File_PathReverseAll();
				ExternalNotifyDataSetChanged();
			}
			// The list stays disabled until the loader's handler message re-enables it, so rows of
			// the cleared list cannot be tapped in the meantime.
			mInternalSDListViewShowFile.setEnabled(false);

			mTextViewItemCount.setText(mInternalSDCardPath);

			mSortBtn.setVisibility(View.VISIBLE);

			File tmpFile = new File(mInternalSDCardPath,mFileItemsArrayList.get(position).fileName);

			if( tmpFile.isDirectory()){

				mFileListSize = 0;

				mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

				// Pushes the folder name so that internalLastDir can cut it off the path later.
				mTraversedDirectories.add(mFileItemsArrayList.get(position).fileName);

				mMainPathFile = new File(mInternalSDCardPath + mFileItemsArrayList.get(position).fileName);

				mInternalSDCardPath = mInternalSDCardPath + mFileItemsArrayList.get(position).fileName + "/";

				// Cleared before loading, because onPostExecute appends to this list.
				mFileItemsArrayList.clear();

				new ReadDataAsyncTask().execute();

			}

		}else{

			// An unreadable or missing folder shows a toast and the current folder stays.
			Toast.makeText(this, getResources().getString( R.string.Com_FEsentence_NoData),
					Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Second-pane counterpart of internalClickDir.
	 */
	private void externalClickDir(int position,int select){

		String subPath = mExternalSDCardPath	+ mExternalFileItemsArrayList.get(position).fileName	+ "/";

		if( checkHasPermissionToDir(subPath) ){

			if(select == 0){

				mExternalCountItem = 0;

				setM_External_File_PathReverseAll();
				InternalNotifyDataSetChanged();
			}
			mExternalSDListViewShowFile.setEnabled(false);

			mTextViewExItemCount.setText(mExternalSDCardPath);

			mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

			mExSortBtn.setVisibility(View.VISIBLE);

			File tmpFile = new File(mExternalSDCardPath,mExternalFileItemsArrayList.get(position).fileName);

			if( tmpFile.isDirectory()){

				mExternalFileListSize = 0;

				mExternalTraversedDirectories.add(mExternalFileItemsArrayList.get(position).fileName);

				mExternalMainPathFile = new File(mExternalSDCardPath + mExternalFileItemsArrayList.get(position).fileName);

				mExternalSDCardPath = mExternalSDCardPath + mExternalFileItemsArrayList.get(position).fileName + "/";

				mExternalFileItemsArrayList.clear();

				new ExternalReadDataAsyncTask().execute();

			}

		}else{

			Toast.makeText(this, getResources().getString( R.string.Com_FEsentence_NoData),
					Toast.LENGTH_SHORT).show();
		}

	}




	////////////////////////點擊內存中打勾狀態/////////////////////////////////

	//////// 只用於點擊內存檔案時	///////////////
	private void internalClickStatus(int show ,int fileDirectories){

		// All files count as selected when the count equals the last scan's file count. For
		// example, 4 files with 4 chosen switch to the check-all icon.
		if(mCountItem == mInternalCheckFileNumber){

			mCheckAllBtn.setImageResource(mCheckAllDrawable);

			mInternalCheckAll = true;

			// Show 1 also sets the label and toggles the checkbox at fileDirectories.
			if(show == 1){
				mTextViewItemCount.setText(getString(R.string.Menu_FEselect_all));
			}

		}else{

			mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

			mInternalCheckAll = false;

			if(show == 1){
				mTextViewItemCount.setText(mInternalSDCardPath);
			}

		}

		if(show == 1){
			mFileAdapter.setClickCheckBox(fileDirectories);
		}

	}

	//////// 點內存後，影響外存的狀態 /////////////
	private void internalClickStatus2(int show,int directory){

		// Flat-mode status. After the icon update both adapters refresh, and the label shows the
		// number of first-pane selections, or is blank at 0.
		if(mCountItem == mInternalCheckFileNumber){

			mCheckAllBtn.setImageResource(mCheckAllDrawable);

			mInternalCheckAll =true;

		}else{

			mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

			mInternalCheckAll = false;

			if(show == 0){
				mTextViewItemCount.setText(getString(R.string.Com_FEall_file));
			}

		}

		if(show != 0){
			mFileAdapter.setClickCheckBox(directory);
		}

		InternalNotifyDataSetChanged();

		ExternalNotifyDataSetChanged();

		int tmpCheckFileNumber = showCheckItemNumber(0);

		if( tmpCheckFileNumber == 0 ){
			mTextViewItemCount.setText("");
		}else{
			mTextViewItemCount.setText(String.valueOf(tmpCheckFileNumber));
		}
	}





	/**
	 * select 0 reads the first pane's stack and 1 the second's. An empty stack gives the import
	 * title; otherwise the title says it goes back.
	 */
	private void setTitles(int select){

		switch (select) {
		case 0:
			if(mTraversedDirectories.isEmpty()){
				mTitleTV.setText(getString(R.string.Menu_FEImport));

			}else{
				mTitleTV.setText(getString(R.string.Com_FEgoto_last));
			}
			break;

		case 1:
			if(mExternalTraversedDirectories.isEmpty()){
				mTitleTV.setText(getString(R.string.Menu_FEImport));
			}else{
				mTitleTV.setText(getString(R.string.Com_FEgoto_last));
			}
			break;

		}

	}


	/**
	 * Goes up one folder: pops the last name, cuts both paths at its last occurrence, then
	 * reloads. Example: "/storage/emulated/0/Pictures/" with Pictures popped becomes
	 * "/storage/emulated/0/".
	 */
	private void internalLastDir(){

		// Counters reset for the new listing.
		mCountItem = 0;

		mFileListSize = 0  ;

		String tmpLastDir = mTraversedDirectories.remove(mTraversedDirectories.size()-1);

		setTitles(0);

		mMainPathFile = new File (mMainPathFile.toString().substring(0,mMainPathFile.toString().lastIndexOf(tmpLastDir)));
		mInternalSDCardPath = mInternalSDCardPath.substring(0,mInternalSDCardPath.lastIndexOf(tmpLastDir));
		mInternalSDListViewShowFile.smoothScrollBy(0, 0);

		mFileItemsArrayList.clear();

		new ReadDataAsyncTask().execute();

	}

	/**
	 * Second-pane counterpart of internalLastDir. The file path is cut only when a file object
	 * exists.
	 */
	private void externalLastDir(){

		mExternalFileListSize = 0 ;

		mExternalCountItem = 0;

		String tmpLastDir = mExternalTraversedDirectories.remove(mExternalTraversedDirectories.size()-1);

		setTitles(1);

		if (mExternalMainPathFile != null){
			mExternalMainPathFile = new File (mExternalMainPathFile.toString().substring(0,mExternalMainPathFile.toString().lastIndexOf(tmpLastDir)));
		}

		mExternalSDCardPath = mExternalSDCardPath.substring(0,mExternalSDCardPath.lastIndexOf(tmpLastDir));

		mExternalSDListViewShowFile.smoothScrollBy(0, 0);

		mExternalFileItemsArrayList.clear();

		new ExternalReadDataAsyncTask().execute();
	}



	//////////// 點外存檔案時的打勾狀態	///////////////
	private void externalClickStatus2(int show,int directory){

		// Flat-mode status for the second pane. Show 0 sets the label and any other value toggles
		// the checkbox at directory. The label then ends up showing the second pane's selection
		// count.
		if(mExternalCountItem == mExternalCheckFileNumber){

			mExCheckAllBtn.setImageResource(mCheckAllDrawable);

			mExternalCheckAll =true;

			if(show == 0){
				mTextViewExItemCount.setText(getString(R.string.Menu_FEselect_all));
			}

		}else{

			mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

			mExternalCheckAll = false;

			if(show == 0){
				mTextViewExItemCount.setText(getString(R.string.Com_FEall_file));
			}

		}

		if(show != 0){
			mFEExternalFileAdapter.setClickCheckBox(directory);
		}

		// 兩邊都 Notify， 顯示更新後的結果
		InternalNotifyDataSetChanged();

		ExternalNotifyDataSetChanged();

		int tmpCheckFileNumber = showCheckItemNumber(1);

		if( tmpCheckFileNumber == 0 ){
			mTextViewExItemCount.setText("");
		}else{
			mTextViewExItemCount.setText(String.valueOf(tmpCheckFileNumber));
		}
	}

	// 點外存檔案時的打勾狀態 /////////////
	private void externalClickStatus(int show ,int fileDirectories){

		// Directory-mode status for the second pane. Unlike the first-pane version, show 0 is the
		// value that sets the label and toggles the checkbox.
		if(mExternalCountItem == mExternalCheckFileNumber){

			mExCheckAllBtn.setImageResource(mCheckAllDrawable);

			mExternalCheckAll = true;

			if(show == 0){
				mTextViewExItemCount.setText(getString(R.string.Menu_FEselect_all));

			}

		}else{

			mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

			mExternalCheckAll = false;

			if(show == 0){
				mTextViewExItemCount.setText(mExternalSDCardPath);
			}

		}

		if(show == 0){
			mFEExternalFileAdapter.setClickCheckBox(fileDirectories);
		}

	}





	/////////////////////////////外存 打勾狀態/////////////////


	private void externalCheckAllStatus(String checkTitleName ,int position){

		//把全選狀態變成 true
		mExternalCheckAll = true;

		//把外存的檔案筆數優先存下來
		mExternalCountItem = mExternalCheckFileNumber;

		// 將 TitleName 抓回來的名字補上
		mTextViewExItemCount.setText(checkTitleName);

		//關閉掉 排序按鈕
		mExSortBtn.setVisibility(View.INVISIBLE);


		//將未打勾的 AllCheckList 設成對應狀態
		if( position == 1){
			// position 1 (flat mode) uses the adapter's search variant; any other value checks
			// every row.
			mFEExternalFileAdapter.setSearchCheckAllCheckList();
		}else{
			mFEExternalFileAdapter.setCheckAllCheckList();
		}


		// 將按鈕的顏色設成全選顏色，因為此時一定是全選
		mExCheckAllBtn.setImageResource(mCheckAllDrawable);

		//將存進去 ArrayList 的所有路徑，設成全部被打勾
		setM_External_File_PathAll();



		// 兩邊都 Notify， 顯示更新後的結果
		InternalNotifyDataSetChanged();


		ExternalNotifyDataSetChanged();


	}





	/**
	 * Clears only the second pane. The static limit flag is left for the caller to handle.
	 */
	private void externalReverseCheckAllStatus( String checkTitleName ){
		//把全選狀態變成 false
		mExternalCheckAll = false;

		//全反選時還沒有選任何東西，所以計數為 0
		mExternalCountItem = 0;

		// 將 TitleName 抓回來的名字補上
		mTextViewExItemCount.setText(checkTitleName);

		//將排序按鈕開啟
		mExSortBtn.setVisibility(View.VISIBLE);


		mFEExternalFileAdapter.setRverseAllCheckList();

		// 將按鈕的顏色設成全反選顏色，因為此時一定是全反選
		mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

		//將存進去 ArrayList 的所有路徑，設成全部不打勾
		setM_External_File_PathReverseAll();


		// 兩邊都 Notify， 顯示更新後的結果
		InternalNotifyDataSetChanged();

		ExternalNotifyDataSetChanged();

	}








	///////////////////////內存 打勾狀態///////////////////


	private void internalCheckAllStatus(String checkTitleName ,int position){

		//把全選狀態變成 true
		mInternalCheckAll  = true;

		//把內存的檔案筆數優先存下來
		mCountItem = mInternalCheckFileNumber;

		// 將 TitleName 抓回來的名字補上
		mTextViewItemCount.setText(checkTitleName);

		//將排序按鈕關閉
		mSortBtn.setVisibility(View.INVISIBLE);

		//將未打勾的 AllCheckList 設成對應狀態
		if( position == 1){
			// position 1 (flat mode) uses the adapter's search variant; any other value checks
			// every row.
			mFileAdapter.setSearchCheckAllCheckList();
		}else{
			mFileAdapter.setCheckAllCheckList();
		}



		// 將按鈕的顏色設成全選顏色，因為此時一定是全選
		mCheckAllBtn.setImageResource(mCheckAllDrawable);

		//將存進去 ArrayList 的所有路徑，設成全部被打勾
		setM_Internal_File_PathAll();



		// 兩邊都 Notify， 顯示更新後的結果
		InternalNotifyDataSetChanged();

		ExternalNotifyDataSetChanged();

	}




	/**
	 * Reverse value 0 also clears the first pane's limit flag. Back, Previous and directory-mode
	 * check-all pass 0; flat-mode check-all passes 1.
	 */
	private void internalReverseCheckAllStatus( String checkTitleName ,int reverse ){

		if (reverse == 0){
			mHasCheckAllLimit = false;
		}

		//把全選狀態變成 false
		mInternalCheckAll  = false;

		//全反選時還沒有選任何東西，所以計數為 0
		mCountItem = 0;

		// 將 TitleName 抓回來的名字補上
		mTextViewItemCount.setText(checkTitleName);

		//把排序按鈕出來了
		mSortBtn.setVisibility(View.VISIBLE);


		mFileAdapter.setRverseAllCheckList();



		// 將按鈕的顏色設成全反選顏色，因為此時一定是全反選
		mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
		//將存進去 ArrayList 的所有路徑，設成全部不打勾
		setM_Internal_File_PathReverseAll();


		// 兩邊都 Notify， 顯示更新後的結果
		InternalNotifyDataSetChanged();

		ExternalNotifyDataSetChanged();
	}




    /**
     * Shows the first pane. In multi choose it shows the first pane's check-all, recomputes its
     * visibility, and shows sort only when this pane has no selections. In every mode the second
     * pane's sort button is hidden and the arrow icons swap.
     */
    private void openInternal(int mode)
    {
        mIsHiddenInternalFile = false;
        if( mChooseMode == 0 && mMode == 0 )
        {
            mTextViewExItemCount.setText(mExternalSDCardPath);
            mExCheckAllBtn.setVisibility(View.INVISIBLE);
            mCheckAllBtn.setVisibility(View.VISIBLE);
            setFileListLengthForCheckAll(0);
            // When called from the second pane's button (mode 1), the sort button is left as it
            // was in this branch.
            if( mode == 0 )
            {
                if( checkClick(0))
                {
                    mSortBtn.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mSortBtn.setVisibility(View.VISIBLE);
                }
            }
        }
        else if( mChooseMode == 1 && mMode == 0 )
        {
            mTextViewExItemCount.setText(mExternalSDCardPath);
            mSortBtn.setVisibility(View.VISIBLE);
        }
        else if( mChooseMode == 0 && mMode == 1 )
        {
            mExCheckAllBtn.setVisibility(View.INVISIBLE);
            mCheckAllBtn.setVisibility(View.VISIBLE);
            setFileListLengthForCheckAll(0);
            if( checkClick(0) )
            {
                mSortBtn.setVisibility(View.INVISIBLE);
            }
            else
            {
                mSortBtn.setVisibility(View.VISIBLE);
            }
        }
        else if( mChooseMode == 1 && mMode == 1 )
        {
            mSortBtn.setVisibility(View.VISIBLE);
        }
        mExSortBtn.setVisibility(View.INVISIBLE);
        mLinearInternalSDListView.setVisibility(View.VISIBLE);
        mLinearExternalSDListView.setVisibility(View.GONE);
        mViewZoomBtn.setImageResource(mStaticTriangleNegativeDrawable);
        mExViewZoomBtn.setImageResource(mStaticTrianglePositionDrawable);
    }
    /**
     * Shows the second pane, mirroring openInternal. The mode argument matters only in
     * single-choose flat mode, where 1 shows the second pane's sort button.
     */
    private void closeInternal(int mode)
    {
        mIsHiddenInternalFile = true;
        if( mChooseMode == 0 && mMode == 0 )
        {
            mTextViewItemCount.setText(mInternalSDCardPath);
            mCheckAllBtn.setVisibility(View.INVISIBLE);
            mExCheckAllBtn.setVisibility(View.VISIBLE);
            setFileListLengthForCheckAll(1);
            if( checkClick(1) )
            {
                mExSortBtn.setVisibility(View.INVISIBLE);
            }
            else
            {
                mExSortBtn.setVisibility(View.VISIBLE);
            }
        }
        else if( mChooseMode == 1 && mMode == 0 )
        {
            mTextViewItemCount.setText(mInternalSDCardPath);
            mExSortBtn.setVisibility(View.VISIBLE);
        }
        else if( mChooseMode == 0 && mMode == 1 )
        {
            mCheckAllBtn.setVisibility(View.INVISIBLE);
            mExCheckAllBtn.setVisibility(View.VISIBLE);
            setFileListLengthForCheckAll(1);
            if( checkClick(1))
            {
                mExSortBtn.setVisibility(View.INVISIBLE);
            }
            else
            {
                mExSortBtn.setVisibility(View.VISIBLE);
            }
        }
        else if( mChooseMode == 1 && mMode == 1 && mode == 1 )
        {
            mExSortBtn.setVisibility(View.VISIBLE);
        }
        mSortBtn.setVisibility(View.INVISIBLE);
        mLinearInternalSDListView.setVisibility(View.GONE);
        mLinearExternalSDListView.setVisibility(View.VISIBLE);
        mViewZoomBtn.setImageResource(mStaticTrianglePositionDrawable);
        mExViewZoomBtn.setImageResource(mStaticTriangleNegativeDrawable);
    }
    /**
     * Returns the first pane's rows of one kind, keeping their order: 0 gives folders and 1 gives
     * images and files. Any other value gives an empty list.
     */
    private ArrayList<fileItem> splitContentDirAndFileInternal(int mode)
    {
        int i=0;
        ArrayList<fileItem> list = new ArrayList<FileExplorerMainActivity.fileItem>();

        switch(mode)
        {
            case 0: // directories
                for( i = 0 ; i < mFileItemsArrayList.size() ; i++ ){
                    if( mFileItemsArrayList.get(i).type.equals("dir")){
                        list.add(mFileItemsArrayList.get(i));
                    }
                }
                break;
            case 1: // images and other files
                for( i = 0 ; i < mFileItemsArrayList.size() ; i++ ){
                    if( mFileItemsArrayList.get(i).type.equals("image") || mFileItemsArrayList.get(i).type.equals("file")){
                        list.add(mFileItemsArrayList.get(i));
                    }
                }
                break;
            default:
                break;
        }
        return list ;
    }
    private ArrayList<fileItem> splitContentDirAndFileExternal(int mode)
    {
        int i=0;
        ArrayList<fileItem> list = new ArrayList<FileExplorerMainActivity.fileItem>();

        switch(mode)
        {
            case 0: // directories
                for( i = 0 ; i < mExternalFileItemsArrayList.size() ; i++ ){
                    if( mExternalFileItemsArrayList.get(i).type.equals("dir")){
                        list.add(mExternalFileItemsArrayList.get(i));
                    }
                }
                break;
            case 1: // images and other files
                for( i = 0 ; i < mExternalFileItemsArrayList.size() ; i++ ){
                    if( mExternalFileItemsArrayList.get(i).type.equals("image") || mExternalFileItemsArrayList.get(i).type.equals("file")){
                        list.add(mExternalFileItemsArrayList.get(i));
                    }
                }
                break;
            default:
                break;
        }
        return list ;
    }
    /**
     * Refills the first pane's list in place: l first, then l1. The list object itself is kept,
     * not replaced.
     */
    private void resetInternalFileList(ArrayList<fileItem> l , ArrayList<fileItem> l1)
    {
        mFileItemsArrayList.clear();
        if( l != null && l.size() > 0 ){
            for( int i = 0 ; i < l.size() ; i++ ){
                mFileItemsArrayList.add(l.get(i));
            }
        }
        if( l1 != null && l1.size() > 0 ){   // files follow the directories
            for( int i = 0 ; i < l1.size() ; i++ ){
                mFileItemsArrayList.add(l1.get(i));
            }
        }
    }
    /**
     * Second-pane counterpart, refilling the second pane's list in place.
     */
    private void resetExternalFileList(ArrayList<fileItem> l , ArrayList<fileItem> l1)
    {
        mExternalFileItemsArrayList.clear();
        if( l != null && l.size() > 0 ){
            for( int i = 0 ; i < l.size() ; i++ ){
                mExternalFileItemsArrayList.add(l.get(i));
            }
        }
        if( l1 != null && l1.size() > 0 ){
            for( int i = 0 ; i < l1.size() ; i++ ){
                mExternalFileItemsArrayList.add(l1.get(i));
            }
        }
    }
    /**
     * Builds the stock sort menu: id 1000 sorts the first pane and 1001 the second. Each choice
     * picks its comparator, flips its direction flag, and keeps folders ahead of files.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if( mDialogItemForSort == null )
        {
            return builder.create();
        }
        switch( id )
        {
            case 1000:
                builder.setTitle(getResources().getString(R.string.Com_FEsort));
                builder.setAdapter(mAdapter, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        switch( item )
                        {
                            case 0: {
                                Comparator cmp = null;
                                if( !FileExplorerMainActivity.this.mIsNameDesc ){
                                    cmp = new FileNameSort();
                                }else{
                                    cmp = new FileNameSortDesc();
                                }
                                FileExplorerMainActivity.this.mIsNameDesc = !FileExplorerMainActivity.this.mIsNameDesc;
                                ArrayList<fileItem> fileList = FileExplorerMainActivity.this.splitContentDirAndFileInternal(0);
                                ArrayList<fileItem> jpgPDFList  = FileExplorerMainActivity.this.splitContentDirAndFileInternal(1);
                                Collections.sort( fileList , cmp);
                                Collections.sort( jpgPDFList  , cmp);
                                FileExplorerMainActivity.this.resetInternalFileList(fileList,jpgPDFList );
                                break;
                            }
                            case 1:
                            {
                                Comparator cmp = null;
                                if( !FileExplorerMainActivity.this.mIsDateDesc ){
                                    cmp = new FileDateSort();
                                }else{
                                    cmp = new FileDateSortDesc();
                                }
                                FileExplorerMainActivity.this.mIsDateDesc = !FileExplorerMainActivity.this.mIsDateDesc;
                                ArrayList<fileItem> fileList = FileExplorerMainActivity.this.splitContentDirAndFileInternal(0);
                                ArrayList<fileItem> jpgPDFList  = FileExplorerMainActivity.this.splitContentDirAndFileInternal(1);
                                Collections.sort( fileList , cmp);
                                Collections.sort( jpgPDFList  , cmp);
                                FileExplorerMainActivity.this.resetInternalFileList(fileList,jpgPDFList );
                                break;
                            }
                        }
                        mFileAdapter.resetBitmap();
                        mFileAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 1001:
                builder.setTitle(getResources().getString(R.string.Com_FEsort));
                builder.setAdapter(mExternalAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                Comparator cmp = null;
                                if( !FileExplorerMainActivity.this.mIsExNameDesc ){
                                    cmp = new FileNameSort();
                                }else{
                                    cmp = new FileNameSortDesc();
                                }
                                FileExplorerMainActivity.this.mIsExNameDesc = !FileExplorerMainActivity.this.mIsExNameDesc;
                                ArrayList<fileItem> fileList = FileExplorerMainActivity.this.splitContentDirAndFileExternal(0);
                                ArrayList<fileItem> jpgPDFList  = FileExplorerMainActivity.this.splitContentDirAndFileExternal(1);
                                Collections.sort( fileList , cmp);
                                Collections.sort( jpgPDFList  , cmp);
                                FileExplorerMainActivity.this.resetExternalFileList(fileList,jpgPDFList);
                                break;
                            }
                            case 1:
                            {
                                Comparator cmp = null;
                                if( !FileExplorerMainActivity.this.mIsExDateDesc ){
                                    cmp = new FileDateSort();
                                }else{
                                    cmp = new FileDateSortDesc();
                                }
                                FileExplorerMainActivity.this.mIsExDateDesc = !FileExplorerMainActivity.this.mIsExDateDesc;
                                ArrayList<fileItem> fileList = FileExplorerMainActivity.this.splitContentDirAndFileExternal(0);
                                ArrayList<fileItem> jpgPDFList  = FileExplorerMainActivity.this.splitContentDirAndFileExternal(1);
                                Collections.sort( fileList , cmp);
                                Collections.sort( jpgPDFList  , cmp);
                                FileExplorerMainActivity.this.resetExternalFileList(fileList,jpgPDFList);
                                break;
                            }
                        }
                        mFEExternalFileAdapter.resetBitmap();
                        mFEExternalFileAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }

        return builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The visible pane decides which list Back acts on; other keys keep their default. Back
        // returns false without calling super when it consumes the event.
        if( keyCode != KeyEvent.KEYCODE_BACK )
        {
            return super.onKeyDown(keyCode, event);
        }
        if( mLinearInternalSDListView.getVisibility() == View.VISIBLE )
        {
            // Single choose: Back returns an empty result, then the default handling runs.
            if( mChooseMode == 1 )
            {
                emptyReturn();
                return super.onKeyDown(keyCode, event);
            }
            else if( mChooseMode == 0 )
            {
                // In multi-select mode (mChooseMode 0), a Back press while items are checked in
                // this pane clears the selection and refreshes the count instead of leaving the
                // screen; the Activity default runs only when nothing is checked.
                if( checkClick(0))
                {
                    if( (mChooseMode == 0 && mMode == 0 ))
                    {
                        internalReverseCheckAllStatus(mInternalSDCardPath, 0);
                        setFileCount(mAllFilePath.size());
                        return false;
                    }
                    else if( (mChooseMode == 0 && mMode == 1 ))
                    {
                        internalReverseCheckAllStatus("",0);
                        setFileCount(mAllFilePath.size());
                        return false;
                    }
                }
                else if( (mChooseMode == 0 && mMode == 0 ))
                {
                    emptyReturn();
                    return super.onKeyDown(keyCode, event);
                }
                else if( (mChooseMode == 0 && mMode == 1 ))
                {
                    emptyReturn();
                    return super.onKeyDown(keyCode, event);
                }

            }
        }
        else
        {
            if( mChooseMode == 1 )
            {
                emptyReturn();
                return super.onKeyDown(keyCode, event);
            }
            else if( mChooseMode == 0 )
            {
                // Second-pane counterpart: checked items are cleared first, and in directory mode
                // the static limit flag is reset by hand.
                if( checkClick(1))
                {
                    if( (mChooseMode == 0 && mMode == 0 ))
                    {
                        mHasCheckExAllLimit = false;
                        externalReverseCheckAllStatus(mExternalSDCardPath);
                        setFileCount(mAllFilePath.size());
                        return false;
                    }
                    else if( (mChooseMode == 0 && mMode == 1 ))
                    {
                        externalReverseCheckAllStatus("");
                        setFileCount(mAllFilePath.size());
                        return false;
                    }
                }
                else if( (mChooseMode == 0 && mMode == 0 ))
                {
                    emptyReturn();
                    return super.onKeyDown(keyCode, event);
                }
                else if( (mChooseMode == 0 && mMode == 1 ))
                {
                    emptyReturn();
                    return super.onKeyDown(keyCode, event);
                }

            }
        }
        // Reached only when no branch above returned, so the key is consumed.
        return false;
    }
    @Override
    protected void onDestroy()
    {
        // Clears this instance's selections and both static limit flags, which would otherwise
        // carry over into the next instance.
        mCountItem = 0;
        mExternalCountItem = 0;
        mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
        mAllFilePath.clear();
        FileExplorerMainActivity.mHasCheckAllLimit = false;
        FileExplorerMainActivity.mHasCheckExAllLimit = false;
        mSortBtn.setVisibility(View.VISIBLE);
        super.onDestroy();
    }
	/**
	 * Loads the first pane. It clears counters and temporary lists on the UI thread, scans in
	 * doInBackground, and merges, binds and refreshes in onPostExecute. Callers clear
	 * mFileItemsArrayList before starting it, because onPostExecute only appends.
	 */
	class ReadDataAsyncTask extends AsyncTask<Void, Integer, String>
	{
		private ProgressDialog mDialog;
		@Override
		protected void onPreExecute()
		{
			mInternalCheckFileNumber = 0;
			mFileItemsArrayListTempForDir.clear();
			mFileItemsArrayListTempForFile.clear();
			mDialog = new ProgressDialog(FileExplorerMainActivity.this);
			mDialog.setMessage(getString(R.string.Com_FEimage_process_prograss_title));
			mDialog.setCancelable(false);

			// Directory mode outside DCIM publishes progress, so it gets a progress bar. Recursive
			// scans publish nothing and get a spinner.
			if(mMode == 0)
			{
				if(mMainPathFile.getPath().equals(mDCIMInternalPath))
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				else
					mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			else if(mMode == 1)
			{
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}

			mDialog.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// Internal sdcard mode
			if(mMode == 0 && mMainPathFile.getPath().equals(mDCIMInternalPath))
			{
				if(mMainPathFile.exists())
				{
					searchInternalAllFile(mMainPathFile,0);
				}
			}
			else if(mMode == 0 && !mMainPathFile.getPath().equals(mDCIMInternalPath))
			{
				if(mMainPathFile.exists())
				{
					   FilenameFilter filter = new FilenameFilter()
					   {
					           public boolean accept(File dir, String name)
					           {
					        	   mSelectFile=new File(dir,name);
					               return (mSelectFile.isFile()||mSelectFile.isDirectory())&&!(mSelectFile.isHidden());
					           }
					   };
					   String[] mInternalFilter = mMainPathFile.list(filter);
					   // A null listing is replaced by a one-element array, whose name is then
					   // tested like any other entry.
					   if(mInternalFilter==null)
						   mInternalFilter = new String[]{"123.cpp"};
					   // Keeps only folders and matching files; every other entry in the folder is
					   // dropped here.
					   mFilterFile = new ArrayList<String>();
					   for(String fileName : mInternalFilter)
					   {
						   File tempPath = new File(mMainPathFile,fileName);
						   if(tempPath.isDirectory())
							   mFilterFile.add(fileName);
						   else
						   {
							   if(judgeFileV2(fileName))
							   {
								   mFilterFile.add(fileName);
							   }
						   }
					   }
					   SimpleDateFormat dateformat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							   int progressHelpNumber = 0;
							   int setProgressNumber = 1;
					   for(int i=0;i<mFilterFile.size();i++)
					   {
						   File mTempFile=new File(mMainPathFile,mFilterFile.get(i));
						   if(mTempFile.isDirectory())
							   mFileItemsArrayListTempForDir.add(new fileItem(mInternalSDCardPath+mFilterFile.get(i),mFilterFile.get(i),dateformat.format(mTempFile.lastModified()),null,mTempFile.lastModified(),"dir",false));
						   else
						   {
							   // Every kept non-folder entry is counted. This count decides when
							   // the pane is fully selected.
							   mInternalCheckFileNumber ++;
							   if(!mJpgFileExtension.equals(".jpg") && !mPngFileExtension.equals(".png") )
							   {
								   mFileItemsArrayListTempForFile.add(new fileItem(mInternalSDCardPath+mFilterFile.get(i),mFilterFile.get(i),dateformat.format(mTempFile.lastModified()),null,mTempFile.lastModified(),"file",false));
							   }
							   else
							   {
								   mFileItemsArrayListTempForFile.add(new fileItem(mInternalSDCardPath+mFilterFile.get(i),mFilterFile.get(i),dateformat.format(mTempFile.lastModified()),null,mTempFile.lastModified(),"image",false));
							   }
							   // Progress is published for each file while the marker is still 0,
							   // then whenever more than mForSetProgress entries have passed since
							   // the last publish. Example: with step 2 and files starting at
							   // index 3, it publishes at 3, then at 6, 9 and so on, raising the
							   // value by 1 each time.
							   if(progressHelpNumber == 0)
							   {
								   setProgressNumber ++;
								   publishProgress(setProgressNumber);
								   progressHelpNumber = i;
							   }
							   else if(i-progressHelpNumber > mForSetProgress)
							   {
								   setProgressNumber ++;
								   publishProgress(setProgressNumber);
								   progressHelpNumber = i;
							   }
						   }
					   }
				}
			}
			else if(mMode == 1)
			{
				if(mMainPathFile.exists())
				{
					searchInternalAllFile(mMainPathFile,0);
				}
			}
			// Always returns "ok"; onPostExecute checks the value anyway.
			return "ok";
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			mDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			if(result.equals("ok"))
			{
				// Internal mode for using,
				if(mMode == 0)
				{
					// Runs before the merge so that the check-all and sort buttons match the new
					// folder.
					setFileListLengthForCheckAll(0);

					// Sort by date, newest first.
					FileDateSortDesc com = new FileDateSortDesc();
					// Folders are sorted only outside DCIM, because the recursive scan adds no
					// folders there.
					if(!mMainPathFile.getPath().equals(mDCIMInternalPath))
						Collections.sort(mFileItemsArrayListTempForDir,com);
					Collections.sort(mFileItemsArrayListTempForFile,com);
					// After the newest-first sort this flag is cleared, so the next date sort
					// gives oldest first.
					mIsDateDesc = false;

					// Folders first, then files.
					if(!mMainPathFile.getPath().equals(mDCIMInternalPath))
					{
						for(int i=0;i<mFileItemsArrayListTempForDir.size();i++)
							mFileItemsArrayList.add(mFileItemsArrayListTempForDir.get(i));
					}

					for(int i=0;i<mFileItemsArrayListTempForFile.size();i++)
						mFileItemsArrayList.add(mFileItemsArrayListTempForFile.get(i));

					// The adapter is created once and bound once. Later loads only reset its
					// bitmaps and refresh it.
					if(mFileAdapter == null)
					{
						mFileAdapter = new FileAdapter(FileExplorerMainActivity.this, mFileItemsArrayList,mShowClickBoxHandler,mAllFilePath,0,mAdapterLayout,mDynamicTextSize);
					}
					if(!mIsInternalFirstSetAdapter)
					{
						mInternalSDListViewShowFile.setAdapter(mFileAdapter);
						mIsInternalFirstSetAdapter = true;
					}
					else
					{
						mFileAdapter.resetBitmap();
						mFileAdapter.notifyDataSetChanged();
					}
					mTextViewItemCount.setText(mInternalSDCardPath);

					// For setting check all button.
					Message msg = new Message();
					// Asks the handler to re-enable the list that internalClickDir disabled.
					msg.what = R.id.check_internal_dir;
					mShowClickBoxHandler.sendMessage(msg);

	                setTitles(0);
	            }
				else if(mMode==1)
				{
					// Set for thumb mode
					FileDateSortDesc com = new FileDateSortDesc();
					Collections.sort(mFileItemsArrayListTempForFile,com);
					mIsDateDesc = false;

					for(int i=0;i<mFileItemsArrayListTempForFile.size();i++)
						 mFileItemsArrayList.add(mFileItemsArrayListTempForFile.get(i));

					if(mFileAdapter == null)
					{
						mFileAdapter = new FileAdapter(FileExplorerMainActivity.this, mFileItemsArrayList,mShowClickBoxHandler,mAllFilePath,0,mAdapterLayout,mDynamicTextSize);
					}
					if(!mIsInternalFirstSetAdapter)
					{
						mInternalSDListViewShowFile.setAdapter(mFileAdapter);
						mIsInternalFirstSetAdapter = true;
					}
					else
					{
						mFileAdapter.resetBitmap();
						mFileAdapter.notifyDataSetChanged();
		            }
				}
	            // An empty pane shows the no-file label and hides check-all.
	            if(mFileItemsArrayList.size() == 0)
				{
					mNoFile.setVisibility(View.VISIBLE);
					mCheckAllBtn.setVisibility(View.INVISIBLE);
				}
				else
				{
					mNoFile.setVisibility(View.GONE);
				}
				mDialog.dismiss();
			}
		}
	}

	/**
	 * Loads the second pane with the same flow as ReadDataAsyncTask, adding null checks because
	 * the second root may be missing.
	 */
	class ExternalReadDataAsyncTask extends AsyncTask<Void, Integer, String> {
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			mExternalCheckFileNumber = 0;
			mExternalFileItemsArrayListTempForDir.clear();
			mExternalFileItemsArrayListTempForFile.clear();
			mDialog = new ProgressDialog(FileExplorerMainActivity.this);
			mDialog.setMessage(getString(R.string.Com_FEimage_process_prograss_title));
			mDialog.setCancelable(false);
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
			// show is wrapped in try, so a failure to show is only logged.
			try {
				mDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Same three cases as the first pane, keyed on the second pane's DCIM path.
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
							mExternalSelectFile = new File(dir, filename);
							return ((mExternalSelectFile.isFile()
									|| mExternalSelectFile.isDirectory()) && !mExternalSelectFile.isHidden());
						}
					};

					mExternalFilterFile = new ArrayList<String>();
					String[] tempFile = mExternalMainPathFile.list(filenameFilter);

					// A null listing leaves the filtered list empty here, unlike in the first-pane
					// loader.
					if (tempFile != null) {
						for (int i = 0; i < tempFile.length; i++) {
							File currFile = new File(mExternalMainPathFile,
									tempFile[i]);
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
							// Counts every kept file for the second pane's full-selection test.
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
						Collections.sort(mExternalFileItemsArrayListTempForDir,
								dateComparator);

					}
					Collections.sort(mExternalFileItemsArrayListTempForFile,
							dateComparator);

					mIsExDateDesc = false;
					if (mExternalMainPathFile != null
							&& !mExternalMainPathFile.getPath().equals(mDCIMExternalPath)) {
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

					// Created and bound once; later directory-mode loads only reset bitmaps and
					// refresh.
					if (mFEExternalFileAdapter == null) {
						mFEExternalFileAdapter = new FEExternalFileAdapter(
								FileExplorerMainActivity.this,
								mExternalFileItemsArrayList,
								mShowClickBoxHandler, mAllFilePath,
								1, mAdapterLayout, mDynamicTextSize);
					}
					if (mIsExternalFirstSetAdapter == false) {
						mExternalSDListViewShowFile
								.setAdapter(mFEExternalFileAdapter);
						mIsExternalFirstSetAdapter = true;
					} else {
						mFEExternalFileAdapter.resetBitmap();
						mFEExternalFileAdapter.notifyDataSetChanged();
					}
					mTextViewExItemCount.setText(mExternalSDCardPath);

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
			// Runs whatever the result value, so the no-file label always matches the list.
			if (mExternalFileItemsArrayList.size() == 0) {
				mExNoFile.setVisibility(View.VISIBLE);
				mExCheckAllBtn.setVisibility(View.INVISIBLE);
			} else {
				mExNoFile.setVisibility(View.GONE);
			}

			mDialog.dismiss();
		}
	}

}
