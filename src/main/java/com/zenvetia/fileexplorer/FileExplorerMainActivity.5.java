package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileExplorerMainActivity extends Activity {
	public class fileItem {
        public String fileName;
        public String path;      
        public String date;
        public Bitmap iv;
        public long dataTime;
        public String type;
        public boolean setCheck;
        fileItem(String _p, String _n, String _d, Bitmap _i, long _dt, String _type, boolean _check){
            this.path = _p;
            this.fileName = _n;
            this.date = _d;
            this.iv = _i;
            this.dataTime = _dt;
            this.type = _type;
            this.setCheck = _check;
        }
        public String toString(){
            return fileName;
        }
    }
	
	public class dialogItem {
		public String text;
		 dialogItem(String _t){
		    this.text = _t;
		  }
		  public String toString(){
		    return text;
		  }
	}
	private int mWhich;
	private ListAdapter mAdapter,mExternalAdapter;
	private int mCountItem,mExternalCountItem,mFileListSize,mExternalFileListSize;
	private boolean mInternalCheckAll = false,mExternalCheckAll = false,mHasSetMaxCount = false;
	private int mMode;
	private boolean mHasFile = false,mHasTakeFile = false;
	private int mForSetProgress , mExternalForSetProgress;
	private File mSelectFile,mMainPathFile,mExternalSelectFile,mExternalMainPathFile;
	private FileAdapter mFileAdapter;
	public static int mInternalFileNumberMaxCount = 0;
	public static int mExternalFileNumberMaxCount = 0;
	
	private void hasFile(File pathV){
		// Stops at the first matching file: once mHasFile or mHasTakeFile is set, every later and
		// nested call returns at once. Both flags stay set until setFileListLengthForCheckAll
		// clears them at its end, so a second hasFile call before that reports nothing new.
		if (!mHasFile && !mHasTakeFile) {
			
			// Folders whose name starts with a dot are skipped together with everything below
			// them, and a null path is tolerated here but not in searchInternalAllFile.
			if(pathV != null && pathV.exists() && !pathV.getName().startsWith(".") &&  !pathV.getPath().isEmpty()) {
				
				File[] files = pathV.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read, so
				// this is also the exit for plain files.
				if(files == null ) {
					return;
				}
				
				for(final File file : files) {
					
					if (file.isDirectory()) {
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
	 * Walks the whole tree under pathV depth first and appends every file that judgeFileV2 accepts
	 * to the internal list when externalOrInternal is 0 or the external list when it is 1. Any
	 * other value walks the tree but records nothing. Counters and lists are never reset here, so
	 * calling it twice on the same tree counts each file twice.
	 */
	public void searchInternalAllFile(File pathV,int externalOrInternal)	{
		if(pathV.exists() && !pathV.getName().startsWith(".") && !pathV.getPath().isEmpty()) {
			File[] files = pathV.listFiles();
			if(files == null)
				return;
			// One formatter is created for each directory level rather than one per file; the date
			// string uses the device time zone.
			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			for(final File file : files) {
				if (file.isDirectory()) {
					searchInternalAllFile(file,externalOrInternal);
				}
				else {
					
					// An exception on one file shows a toast and the loop moves on to the next
					// entry, so a broken tree can show many toasts in a row.
					try {
					
					if (judgeFileV2(file.getName())) {
						// This test reads only the two extension fields and not the file name, so
						// within one walk every accepted file gets the same type, either all
						// "image" or all "file".
						if (mJpgFileExtension.equals(".jpg")||mPngFileExtension.equals(".png")) {
							if (externalOrInternal == 0) { 
								mInternalCheckFileNumber++;
								// The bitmap is left null and the check flag false; the count and
								// the list grow together, so mInternalCheckFileNumber matches the
								// number of entries added by this walk.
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
						Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.Data_FEcanExternalSDEmpty), Toast.LENGTH_SHORT ).show();
					}
				}
			}
		}
		else {
			
			return;
		}

	}
	
	public int mMaxCount = 0;
	private int mInternalFileNumber;
	private int mExternalFileNumber;
	public static int mChooseMode;
	private ImageView mCheckAllBtn , mExCheckAllBtn;
	private ImageView mSortBtn , mExSortBtn;
	public int mCheckAllDrawable;
	private TextView mTextViewItemCount , mTextViewExItemCount;
	private String mInternalSDCardPath , mExternalSDCardPath;
	private String mDCIMInternalPath , mDCIMExternalPath;
	private String mJpgFileExtension , mPngFileExtension;
	public static boolean mHasCheckAllLimit = false,mHasCheckExAllLimit = false;
	private FEExternalFileAdapter mFEExternalFileAdapter;
	private ArrayList<fileItem> mFileItemsArrayListTempForFile,mExternalFileItemsArrayListTempForFile;
	private int mExternalCheckFileNumber = 0 , mInternalCheckFileNumber = 0;
	public ArrayList<chooseFilePath> mAllFilePath;
	private dialogItem[] mDialogItemForSort;
	
	/**
	 * pWhich 0 and 1 belong to internal storage and 2 and 3 to external storage. 0 and 2 put the
	 * storage's own file count in the message, 1 and 3 put mMaxCount. The choice is kept in mWhich
	 * because the button listener runs after this method returns.
	 */
	protected void dialogForLimitPages(int pWhich) {	    
	    // prepare the alert box
	    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    mWhich = pWhich;
	    String tmp = "";
	    
	    String mText = getResources().getString(R.string.Tip_FElimit_for_import);
		switch(mWhich){
			case 0:
				// The tip string must hold exactly one integer placeholder for the count.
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
	    	public void onClick(DialogInterface arg0, int arg1) {
	    		// mWhich is read when the button is pressed, so a second call to this method
	    		// before the press changes what the first dialog does.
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
	    
	    alertbox.setNegativeButton(R.string.Com_FEcencal, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface arg0, int arg1) {
	    	}
	    });
	    
	    // display box
	    alertbox.show();
	    
	}
	
	/**
	 * Turns on select-all for external storage. pWhich 2 first flips every check and then sets
	 * them all; 3 only sets them. The ordering of setM_External_File_PathAll before the adapter
	 * calls follows the shown code.
	 */
	private void selectExternalDialogAll(int pWhich){
		mHasCheckExAllLimit = true;
    	mExternalCheckAll = true;
    	mExternalFileNumberMaxCount = mMaxCount;
    	mExternalCountItem = mExternalCheckFileNumber;
		mExSortBtn.setVisibility(View.INVISIBLE);
    	mExCheckAllBtn.setImageResource(mCheckAllDrawable);
    	setM_External_File_PathAll();
    	// This is the only difference from the max-count case.
    	if(pWhich == 2) 
    		mFEExternalFileAdapter.setRverseAllCheckList();
    	mFEExternalFileAdapter.setCheckAllCheckList();
    	// In mode 0 the label shows the storage path, in any other mode it shows the file count.
    	if(mMode == 0) 
    		mTextViewExItemCount.setText(mExternalSDCardPath);    
    	else 
    		mTextViewExItemCount.setText(String.valueOf(mExternalCheckFileNumber));    		
    		
       	// Both lists are refreshed, even though only one side has changed.
       	InternalNotifyDataSetChanged();
       	ExternalNotifyDataSetChanged();
	}
	
	/**
	 * Works like selectExternalDialogAll for internal storage: pWhich 0 flips the checks before
	 * setting them all, 1 only sets them.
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
     * Sets whether the check-all and sort buttons are shown for storage 0, which is internal, or
     * 1, which is external, and sets the progress step. It ends by clearing mHasTakeFile and
     * mHasFile, so the two flags set by hasFile hold only during this call.
     */
    private void setFileListLengthForCheckAll(int storage){
		if (storage == 0) {
			if(mMainPathFile != null && mMainPathFile.exists()) {
				hasFile(mMainPathFile);
				FilenameFilter filter = new FilenameFilter() {
	                public boolean accept(File dir, String name) {
	                	// The filter stores every entry it looks at in a field, so mSelectFile
	                	// ends up holding the last entry listed, not a chosen one.
	                	mSelectFile = new File(dir, name);            		
	                	return (mSelectFile.isFile() || mSelectFile.isDirectory()) && !mSelectFile.isHidden();
	                }
		    	};
		    	String[] fileList = mMainPathFile.list(filter);						    	
		    	
		    	// placeholder entry when the folder cannot be listed
		    	if(fileList == null) 
		    		fileList = new String[]{"123.cpp"};
		    	
		    	ArrayList<String> fileListCount = new ArrayList<String>();
		    	// Entries are counted only while the size is still zero, so a second call on a
		    	// folder does not add its files again. Directories go into fileListCount but do
		    	// not raise the file size.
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
			
		    	// If no maximum has been set, the button shows whenever hasFile found a matching
		    	// file; in mode 0 outside the DCIM path it uses the direct file count. Only choose
		    	// mode 0 changes the buttons.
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
		    		int FileAllIfExist = 0;
		    		if (mChooseMode == 0) {
		    			// This walk adds to mInternalCheckFileNumber on each call, so the
		    			// comparisons below depend on how many times it has already run.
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
		    						// If the list is not empty this branch changes no button.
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
		    	
		    	// Integer division: fewer than 100 entries gives 0, and 250 entries gives 2.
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
		    	
		    	// Unlike the internal side, a folder that cannot be listed is simply skipped, and
		    	// then fileListCount stays empty.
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
		mHasTakeFile = false;
		mHasFile = false;
	}
    
    /**
     * mDialogItemForSort must already hold an array of at least two entries. pWhich 0 sets up the
     * internal sort adapter and 1 the external one; any other value only refreshes the labels.
     * Both adapters share the same array.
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

}
