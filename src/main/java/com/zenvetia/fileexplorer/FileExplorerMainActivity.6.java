package com.zenvetia.fileexplorer;
import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExplorerMainActivity extends Activity{


	private Dialog mShowSortDialog ;
	private TextView mTextViewItemCount;

	private String mInternalSDCardPath;
	private ArrayList<fileItem> mFileItemsArrayList;

	private File mMainPathFile ;

	private boolean mInternalCheckAll = false;

	private ArrayList<String> mTraversedDirectories;

	private int mFileListSize;
	private int mCountItem;



	//////////// 匯入 ListView	////////////////
	private boolean mIsNameDesc = false;
	private boolean mIsDateDesc = false;

	public static boolean mHasCheckAllLimit = false;

	private TextView mFileNameTV;
	private TextView mFileDateTV;

	private ImageView mSortBtn;
	private ImageView mCheckAllBtn;
	public int mCheckAllDrawable;
	public int mReverseCheckAllDrawable;

	private TextView mTitleTV;



	private ListView mInternalSDListViewShowFile;

	private FileAdapter mFileAdapter;

	private FEExternalFileAdapter mFEExternalFileAdapter;

	private int mInternalCheckFileNumber ; //記錄總檔案數


	private ListView mExternalSDListViewShowFile;
	private TextView mTextViewExItemCount;

	private ImageView mExSortBtn;
	private ImageView mExCheckAllBtn;

	private String mExternalSDCardPath;
	private ArrayList<fileItem> mExternalFileItemsArrayList;

	private File mExternalMainPathFile ;

	private boolean mExternalCheckAll = false;
	private int mExternalCheckFileNumber ;

	private ArrayList<String> mExternalTraversedDirectories;

	private int mExternalFileListSize;
	private int mExternalCountItem;

	private boolean mIsExNameDesc = false;
	private boolean mIsExDateDesc = false;





	//////////// 檔案名字排序	///////////////
	public class FileNameSort implements Comparator <fileItem>{
		@Override
		public int compare(fileItem file1, fileItem file2) {

			// Ordering is the natural String order, which is case-sensitive: every uppercase ASCII
			// letter sorts before every lowercase one, so "Zeta" comes before "alpha".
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
		@Override
		public int compare(fileItem file1, fileItem file2) {

			// Mirror of FileNameSort with the comparison signs swapped, giving a descending name
			// order; equal names still return 0.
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
		@Override
		public int compare(fileItem file1, fileItem file2) {

			// dataTime is compared as a long, so the empty-string check never matches and the
			// field's own value is always used.
			long fileTime1 = "".equals(file1.dataTime) ? 0 : file1.dataTime;
			long fileTime2 = "".equals(file2.dataTime) ? 0 : file2.dataTime;

			// An explicit three-way comparison is used rather than subtracting the two times,
			// which avoids long overflow when the values lie far apart.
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
		@Override
		public int compare(fileItem file1, fileItem file2) {

			long fileTime1 = "".equals(file1.dataTime) ? 0 : file1.dataTime;
			long fileTime2 = "".equals(file2.dataTime) ? 0 : file2.dataTime;

			// Same as FileDateSort with the results negated, so newer times come first.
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
			// Only one sort dialog is kept at a time; the previous one is dismissed before
			// mShowSortDialog is replaced, or it would stay on screen with no reference left to
			// close it.
			if (mShowSortDialog != null) {
				mShowSortDialog.dismiss();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// position picks the list being sorted: 0 is the internal list and 1 the external one. Any
		// other value only closes the dialog when an item is tapped.
		mShowSortDialog = new Dialog(this,R.style.LodingDialog);

		mShowSortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mShowSortDialog.setContentView(R.layout.fileexplorer_sort_doc_dialog);

		mShowSortDialog.setCancelable(true);


		// show() may throw if the activity window is no longer valid; the failure is logged and
		// the listeners below are still wired up.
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

				// Returning false leaves the event unconsumed, so the click listener on the same
				// row still fires after the colour change.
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

					switch (position) {
					case 0:

						Comparator<fileItem> orderName;

						// 檔名排序
						if (mIsNameDesc) {
							orderName = new FileNameSortDesc();
						} else {
							orderName = new FileNameSort();
						}

						// Folders and files are split and sorted separately, then rejoined, so
						// folders stay grouped apart from files whatever the sort key.
						ArrayList<fileItem> tmpNameFolder = splitContentDirAndFileInternal(0);
						ArrayList<fileItem> tmpNameFile = splitContentDirAndFileInternal(1);
						Collections.sort(tmpNameFolder, orderName);
						Collections.sort(tmpNameFile, orderName);

						resetInternalFileList(tmpNameFolder, tmpNameFile);

						// The flag is flipped only after sorting, so each tap on the same option
						// switches between ascending and descending. The first tap is ascending.
						mIsNameDesc = !mIsNameDesc;

						// The adapter's bitmaps are reset before notifying, since rows now show
						// different items at the same positions.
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

						// The external list keeps its own direction flags, so sorting one list
						// never changes the next direction of the other.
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
					// This dismiss has no null check, unlike the name handler; mShowSortDialog is
					// set when the dialog is built.
					mShowSortDialog.dismiss();
				}
			});




	}






	//////////////////判斷當前路徑所指向的資料夾是否有讀取權限/////////////////////////////////
	private boolean checkHasPermissionToDir(String path){

		boolean hasPermission = false;

		File file = new File(path);

		if( file.exists() ){

			// A directory counts as readable only when list() returns a non-null array. An empty
			// but readable folder gives an empty array and still passes. Hidden entries are
			// filtered out, but that does not affect the result.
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

		// Paths are built by appending names with a trailing "/", so mInternalSDCardPath must
		// always end in "/".
		String subPath = mInternalSDCardPath	+ mFileItemsArrayList.get(position).fileName	+ "/";

		if( checkHasPermissionToDir(subPath) ){

			// select == 0 means the user is entering a folder normally: the internal count is
			// reset, all stored internal paths are unchecked, and the external list is refreshed
			// to match.
			if(select == 0){

				mCountItem = 0;

				setM_Internal_File_PathReverseAll();
				ExternalNotifyDataSetChanged();
			}
			// The list is disabled while ReadDataAsyncTask reloads, so taps cannot index into the
			// list after it is cleared.
			mInternalSDListViewShowFile.setEnabled(false);

			mTextViewItemCount.setText(mInternalSDCardPath);

			mSortBtn.setVisibility(View.VISIBLE);

			File tmpFile = new File(mInternalSDCardPath,mFileItemsArrayList.get(position).fileName);

			if( tmpFile.isDirectory()){

				mFileListSize = 0;

				mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);

				// The folder name is pushed onto mTraversedDirectories so internalLastDir can pop
				// it and trim the path when going back up.
				mTraversedDirectories.add(mFileItemsArrayList.get(position).fileName);

				mMainPathFile = new File(mInternalSDCardPath + mFileItemsArrayList.get(position).fileName);

				mInternalSDCardPath = mInternalSDCardPath + mFileItemsArrayList.get(position).fileName + "/";

				// The list is cleared before the reload task starts, so the new folder's entries
				// are not appended to the old ones.
				mFileItemsArrayList.clear();

				new ReadDataAsyncTask().execute();

			}

		}else{

			Toast.makeText(this, getResources().getString( R.string.Com_FEsentence_NoData),
					Toast.LENGTH_SHORT).show();
		}

	}


	private void externalClickDir(int position,int select){

		// Mirror of internalClickDir for the external list, using the external path, the external
		// stack and the external adapter state.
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

		// The check-all button is shown as fully selected only when the checked count equals the
		// total file count. With zero files and zero checked, it also reads as all selected.
		if(mCountItem == mInternalCheckFileNumber){

			mCheckAllBtn.setImageResource(mCheckAllDrawable);

			mInternalCheckAll = true;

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

		// Variant used when tapping the internal list also changes the external state. Both lists
		// are notified, and the header shows the checked count instead of a path; it is left blank
		// when nothing is checked.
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


	private void internalLastDir(){

		mCountItem = 0;

		mFileListSize = 0  ;

		// Pops the last entered folder. Callers must ensure the stack is not empty, or size()-1 is
		// -1 and remove throws.
		String tmpLastDir = mTraversedDirectories.remove(mTraversedDirectories.size()-1);

		setTitles(0);

		// Cuts the path at the last occurrence of the popped name. Example: "/sd/a/b/" with "b"
		// popped gives "/sd/a/". If the name also appears inside a later segment, the cut happens
		// there instead.
		mMainPathFile = new File (mMainPathFile.toString().substring(0,mMainPathFile.toString().lastIndexOf(tmpLastDir)));
		// The trimmed path keeps its trailing "/", which preserves the rule that appended names
		// need no separator.
		mInternalSDCardPath = mInternalSDCardPath.substring(0,mInternalSDCardPath.lastIndexOf(tmpLastDir));
		mInternalSDListViewShowFile.smoothScrollBy(0, 0);

		mFileItemsArrayList.clear();

		new ReadDataAsyncTask().execute();

	}

	private void externalLastDir(){

		mExternalFileListSize = 0 ;

		mExternalCountItem = 0;

		String tmpLastDir = mExternalTraversedDirectories.remove(mExternalTraversedDirectories.size()-1);

		setTitles(1);

		// The external base file can be null when no external folder has been entered, so it is
		// guarded here, unlike the internal one.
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

		// Note the show flag here is inverted relative to internalClickStatus: 0 updates the
		// header text and nonzero updates the adapter checkbox.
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




	private void internalReverseCheckAllStatus( String checkTitleName ,int reverse ){

		// Only reverse == 0 clears the shared static mHasCheckAllLimit; other callers keep the
		// limit flag as it was.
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
}
