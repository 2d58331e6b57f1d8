package com.zenvetia.fileexplorer;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FileExplorerMainActivity extends Activity {
	
	/**
	 * CHOOSE_FILE and MULTI_MODE are both 0, and CHOOSE_PATH and SINGLE_MODE are both 1, so calls
	 * below that pass one constant where the other is expected still pick the same branch.
	 * Renumbering any one of them changes which list or mode those calls select.
	 */
	private static final int CHOOSE_FILE = 0;
	private static final int CHOOSE_PATH = 1;
	private static final int SINGLE_MODE = 1;
	private static final int MULTI_MODE = 0;
	private static final int DLG_SORT_KEY = 1000;
	
	private boolean mHasSetMaxCount;
	
	private boolean mDynamicTextSize;
	
	/**
	 * These are static, so their values are shared by every instance of this activity and can be
	 * read from outside the class. A new activity starts with whatever the last one left here.
	 */
	public  static boolean mHasCheckAllLimit;
	public  static int  mInternalFileNumberMaxCount;
	public  static boolean mHasCheckExAllLimit;
	public  static int  mExternalFileNumberMaxCount;
	
	private int mExternalFileNumber;
	private int mInternalFileNumber;
	
	private byte mDefaultByteLanguage;
	public  static int mChooseMode;
	private boolean mHasGetIntent;
	private boolean mIsDefaultDialog;
	private FileAdapter mFileAdapter;
	private FEExternalFileAdapter mFEExternalFileAdapter;
	private FEPref mFEPref;
	private ListView mInternalSDListViewShowFile;
	private ListView mExternalSDListViewShowFile;
	private ImageView mSortBtn;
	private ImageView mExSortBtn;
	private TextView mTextViewItemCount;
	private TextView mTextViewExItemCount;
	private ImageView mViewZoomBtn;
	private ImageView mExViewZoomBtn;
	private ImageView mCheckAllBtn;
	private ImageView mExCheckAllBtn;
	private String mInternalSDCardPath;
	private String mExternalSDCardPath;
	private int mInternalCheckFileNumber;
	private int mExternalCheckFileNumber;
	private int mMode;
	private boolean mIsInternalTop;
	private boolean mIsExternalTop;
	private boolean mIsInternalDown;
	private boolean mIsExternalDown;
	private boolean mIsHiddenInternalFile;	
	private boolean mInternalCheckAll;
	private boolean mExternalCheckAll;
	public int mCheckAllDrawable;
	public int mReverseCheckAllDrawable;
	private int mCountItem;
	private int mExternalCountItem;
	private ArrayList<fileItem> mFileItemsArrayList;
	private ArrayList<fileItem> mExternalFileItemsArrayList;
	private File mMainPathFile;
	private File mExternalMainPathFile;
	private int mAdapterLayout;
	private int mDefaultLanguage;
	private String mJpgFileExtension; 
	private String mPngFileExtension; 
	private ArrayList<Integer> mDatabaseLanguage;
	private ArrayList<Byte> mDatabaseByteLanguage;
	public  ArrayList<chooseFilePath> mAllFilePath;
	
	public int mMaxCount;

	/**
	 * This is one selected entry: the chosen path, the row position in its list, and the tag used
	 * to sort the selections.
	 */
	public class chooseFilePath{
		public String usr_choosePath;
		public int mPosition;
		public String mForSortString;
		
		chooseFilePath(String usr_choosePath,int mPosition,String mForSortString){
			this.usr_choosePath = usr_choosePath;
			this.mPosition = mPosition;
			this.mForSortString = mForSortString;
		}
	}
	
	// file item for display
    public class fileItem {
        public String path;
        public String fileName;
        public String date;
        public Bitmap iv;
        public long dataTime;
        public String type;
        public boolean setCheck;

        fileItem(String path,String fileName,String date,Bitmap iv,long dataTime,String type,boolean setCheck) {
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The intent extras are read only once per activity instance. Without extras, every
		// preference-driven field keeps its default value.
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
		    		// The language lists and defaults are copied only when the identification flag
		    		// is set. Otherwise they keep their previous values, which may be null.
		    		if(mFEPref.mIsIdentIdentification){
			    		mDatabaseLanguage = mFEPref.mDatabaseLanguage;
			    		mDatabaseByteLanguage = mFEPref.mDatabaseByteLanguage;
			    		mDefaultLanguage = mFEPref.mDefaultLanguage;
						mDefaultByteLanguage = mFEPref.mDefaultByteLanguage;
		    		}else{
		    			/*do nothing*/
		    		}
		    		initProperty(mPath, mJpgFileExtension,mPngFileExtension, mChooseMode, mMode, mMaxCount,
		    					 mMainLayout, mActionBarLayout, mAdapterLayout, mSortDrawable, mFileDrawable,
		    					 mDirDrawable,mJpgDrawable, mCheckAllDrawable, mReserveCheckAllDrawable,
		    					 mTrianglePositionDrawable, mTriangleNegativeDrawable);
	    		}else{
	    			/*do nothing*/
	    		}
	    }else{
	    	/*do nothing*/
	    }
		
        // This order matters because the views that receive listeners below are used directly from
        // here on, so they must already be set up.
        initDrawable();
		
		init();
		
		setActionbar();	
		
		// If the configured path does not exist, the code falls back to the primary external
		// storage root with a trailing "/" and tells the user.
		if(!mMainPathFile.exists()){
			Toast.makeText(this, getResources().getString(R.string.Data_FEcanNotFindExternalSD), Toast.LENGTH_SHORT).show();
			mInternalSDCardPath = Environment.getExternalStorageDirectory() + "/";
			mMainPathFile = new File(mInternalSDCardPath);
		}else{
			/*do nothing*/
		}
		
		// The top and bottom toasts are attached only in SINGLE_MODE.
		if(mMode == SINGLE_MODE){
			mInternalSDListViewShowFile.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
			        // mIsInternalTop is an edge flag. Scrolling away from item 0 arms it, and
			        // coming back to item 0 shows the toast once and clears it, so resting at the
			        // top does not repeat the toast.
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
			        // The list is at the bottom when first plus visible equals the total, for
			        // example 10 + 8 == 18. mIsInternalDown works like the top flag, so the toast
			        // shows once for each arrival at the bottom.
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
		
			mExternalSDListViewShowFile.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			        // This is the same edge-triggered top and bottom logic as the internal list,
			        // kept in separate flags so the two lists do not reset each other.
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
		
		// A null external adapter means the external list has not been loaded yet. It is loaded in
		// the background only if the external path exists; otherwise the user is told it is empty.
		mViewZoomBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			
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
		
		mCheckAllBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Check-all acts only when both mChooseMode and mMode are MULTI_MODE, or when
				// mChooseMode is MULTI_MODE and mMode is SINGLE_MODE. In any other combination the
				// button does nothing.
				if(mChooseMode == MULTI_MODE && mMode == MULTI_MODE){
					// mInternalCheckAll chooses the direction. When it is false, all rows are
					// checked, subject to the limit; when it is true, all rows are unchecked.
					if(!mInternalCheckAll){
						if(mHasSetMaxCount){
							int mInternal_For_Max_Check = get_Internal_File_Size_For_MaxCount();
							if(!mAllFilePath.isEmpty()){
								mInternalFileNumber = search_Internal_And_External_All_File(1, MULTI_MODE);
								// This is the remaining capacity: mMaxCount minus the files
								// already chosen, clamped at 0. For example, with mMaxCount 10 and
								// 7 chosen it is 3, and check-all goes ahead only if the internal
								// candidate count is below 3. Otherwise the limit dialog is shown.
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
								// Nothing is chosen yet, so the internal candidate count is
								// compared against the full mMaxCount instead of the remaining
								// capacity.
								if(mInternal_For_Max_Check<mMaxCount){
									internalCheckAllStatus(mInternalSDCardPath,MULTI_MODE);
									setFileCount(mAllFilePath.size());
								}else{
									dialogForLimitPages(1);
								}
							}
						}else{
							// Without a limit, check-all always proceeds, and the select-all
							// string is passed in place of the path.
							internalCheckAllStatus(getString(R.string.Menu_FEselect_all),MULTI_MODE);
							setFileCount(mAllFilePath.size());
						}
					}else{
						internalReverseCheckAllStatus(mInternalSDCardPath,MULTI_MODE);
						setFileCount(mAllFilePath.size());
					}
				}else if(mChooseMode == MULTI_MODE && mMode == SINGLE_MODE){
					if(!mInternalCheckAll){
						if(mHasSetMaxCount){
							if(!mAllFilePath.isEmpty()){
								mInternalFileNumber = search_Internal_And_External_All_File(1, SINGLE_MODE);
								mInternalFileNumber = mMaxCount - mInternalFileNumber;
								if(mInternalFileNumber<=0){
									mInternalFileNumber = 0;
								}else{
									/*do nothing*/
								}
								// In this mode the comparison uses mInternalCheckFileNumber rather
								// than a fresh count of internal files.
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
						internalReverseCheckAllStatus("",SINGLE_MODE);
						setFileCount(mAllFilePath.size());
					}
				}else{
					/*do nothing*/
				}
			}
		});
		
		mExCheckAllBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				if(mChooseMode == MULTI_MODE && mMode == MULTI_MODE){
					if(!mExternalCheckAll){
						if(mHasSetMaxCount){
							int mExternal_For_Max_Check = get_External_File_Size_For_MaxCount();
							if(!mAllFilePath.isEmpty()){
								// The remaining capacity for the external list is stored in
								// mInternalFileNumber, not mExternalFileNumber. The clamped value
								// is then compared against the external candidate count.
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
		
		// mIsDefaultDialog selects between the platform managed dialog, which is prepared by
		// loadDialog and then shown by id, and the custom sort dialog. The argument 0 means
		// internal and 1 means external.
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
					// The external list uses dialog id 1001 and the internal list uses
					// DLG_SORT_KEY, so each list keeps its own managed dialog.
					showDialog(1001);
				}else{
					showSortDialog(1);
				}
			}
		});
		
		mExternalSDListViewShowFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if(mChooseMode == MULTI_MODE && mMode == MULTI_MODE){
					// Only rows of type "image" or "file" can be selected. A "dir" row opens the
					// directory instead, and any other type is ignored.
					if(mChooseMode == MULTI_MODE && mExternalFileItemsArrayList.get(position).type.equals("dir") == false){
						ArrayList<fileItem> array_list = mFEExternalFileAdapter.getBooleanArray();
						if(mExternalFileItemsArrayList.get(position).type.equals("image") || 
						   mExternalFileItemsArrayList.get(position).type.equals("file")
						   ){
							
							if(mHasSetMaxCount){
	
								// A click toggles the row. A checked row removes its path and
								// decrements the count; an unchecked row adds its path and
								// increments the count.
								if(array_list.get(position).setCheck){
									removePath(CHOOSE_PATH, position);
									mExternalCountItem--;
									// When no selections remain for this list, the sort button
									// comes back and the check-all button is reset. While any
									// selections remain, the sort button stays hidden.
									if(search_Internal_And_External_All_File(CHOOSE_PATH, MULTI_MODE)==0){
										mExSortBtn.setVisibility(View.VISIBLE);
										if(mExternalCheckAll && mExCheckAllBtn.getVisibility()==View.VISIBLE){
											mExCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
											mExternalCheckAll = false;
										}else{
											/*do nothing*/
										}
									}else{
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
									mFEExternalFileAdapter.setClickCheckBox(position);
								}else{
									// This records in shared state whether the selection had
									// already reached mMaxCount before the row is checked, and the
									// limit that applied.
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
										// The tag starts with "listview 1 " for the external list
										// and "listview 0 " for the internal list, followed by the
										// row position. It is stored as the sort string, so each
										// selection records which list it came from.
										String mListTag = "listview 1 "+position;
										mAllFilePath.add(new chooseFilePath(mExternalFileItemsArrayList.get(position).path,position,mListTag));
									}else{
										/*do nothing*/
									}
									mExternalCountItem++;
									externalClickStatus(1, 0);
								}
								
							}else{
								if(array_list.get(position).setCheck){
									if(mExternalCheckAll){
										mExternalCheckAll = false;
									}else{
										/*do nothing*/
									}
									removePath(CHOOSE_PATH, position);
									mExternalCountItem--;
									// Without a limit, the sort button is restored only when this
									// list's own counter drops back to 0.
									if(mExternalCountItem==0){
										mExSortBtn.setVisibility(View.VISIBLE);
									}else{
										/*do nothing*/
									}
								}else{
									mExSortBtn.setVisibility(View.VISIBLE);
									String mListTag = "listview 1 "+position;
									mAllFilePath.add(new chooseFilePath(mExternalFileItemsArrayList.get(position).path,position,mListTag));
									mExternalCountItem++;
								}
		
								externalClickStatus(0, position);
							}
							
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
							// In single choice, picking a file returns the result at once, and no
							// selection list is kept.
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
							String mListTag = "listview 1 "+position;
							mAllFilePath.add(new chooseFilePath(mExternalFileItemsArrayList.get(position).path,position,mListTag));
							mExternalCountItem++;
						}
						
						externalClickStatus2(1,position);
					}
					
				}else if(mChooseMode == SINGLE_MODE && mMode == SINGLE_MODE){
					// With both modes single, any row click returns the result directly, without
					// checking the row's type.
					successReturn(CHOOSE_PATH,position);
				}else{
					/*do nothing*/
				}
				
				// When a limit is set, the count shown never exceeds mMaxCount, even if
				// mAllFilePath holds more entries.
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
									mSortBtn.setVisibility(View.VISIBLE);
									String mListTag = "listview 0 "+position;
									mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(position).path,position,mListTag));
									mCountItem++;
								}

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
							String mListTag = "listview 0 "+position;
							mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(position).path,position,mListTag));
							mCountItem++;
						}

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
		
		// The internal list is loaded in the background last, after every listener has been
		// attached.
		new ReadDataAsyncTask().execute();
	}
}
