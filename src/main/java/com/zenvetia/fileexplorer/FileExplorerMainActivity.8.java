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

public class FileExplorerMainActivity extends Activity{
	class ReadDataAsyncTask extends AsyncTask<Void, Integer, String>
	{
		private ProgressDialog mDialog;
		@Override
		protected void onPreExecute()
		{
			// Counters and temp lists are reset here on the UI thread before the background scan
			// refills them, so a rerun never appends to an earlier scan's results.
			mInternalCheckFileNumber = 0;
			mFileItemsArrayListTempForDir.clear();
			mFileItemsArrayListTempForFile.clear();
			mDialog = new ProgressDialog(FileExplorerMainActivity.this);
			mDialog.setMessage(getString(R.string.Com_FEimage_process_prograss_title));
			mDialog.setCancelable(false);

			// The DCIM path and mode 1 both use the recursive search, whose total is not known in
			// advance, so they get a spinner; a plain directory listing reports stepped progress
			// on a horizontal bar.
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
					        	   // The filter also leaves mSelectFile pointing at the last entry
					        	   // it examined, as a side effect of listing.
					        	   mSelectFile=new File(dir,name);
					               return (mSelectFile.isFile()||mSelectFile.isDirectory())&&!(mSelectFile.isHidden());
					           }
					   };
					   String[] mInternalFilter = mMainPathFile.list(filter);
					   // list() returns null when the path cannot be listed; a single name is then
					   // substituted so the loop below still runs and the name goes through
					   // judgeFileV2 like any other.
					   if(mInternalFilter==null)
						   mInternalFilter = new String[]{"123.cpp"};
					   mFilterFile = new ArrayList<String>();
					   for(String fileName : mInternalFilter)
					   {
						   File tempPath = new File(mMainPathFile,fileName);
						   // Directories are always kept; plain files are kept only when
						   // judgeFileV2 accepts the name.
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
					   // Each entry is stored with its absolute path, display name, formatted date
					   // and raw timestamp; the raw timestamp is what the date sort compares.
					   for(int i=0;i<mFilterFile.size();i++)
					   {
						   File mTempFile=new File(mMainPathFile,mFilterFile.get(i));
						   if(mTempFile.isDirectory())
							   mFileItemsArrayListTempForDir.add(new fileItem(mInternalSDCardPath+mFilterFile.get(i),mFilterFile.get(i),dateformat.format(mTempFile.lastModified()),null,mTempFile.lastModified(),"dir",false));
						   else
						   {
							   mInternalCheckFileNumber ++;
							   if(!mJpgFileExtension.equals(".jpg") && !mPngFileExtension.equals(".png") )
							   {
								   mFileItemsArrayListTempForFile.add(new fileItem(mInternalSDCardPath+mFilterFile.get(i),mFilterFile.get(i),dateformat.format(mTempFile.lastModified()),null,mTempFile.lastModified(),"file",false));
							   }
							   else
							   {
								   mFileItemsArrayListTempForFile.add(new fileItem(mInternalSDCardPath+mFilterFile.get(i),mFilterFile.get(i),dateformat.format(mTempFile.lastModified()),null,mTempFile.lastModified(),"image",false));
							   }
							   // Progress starts at 2 and goes up by one each time more than
							   // mForSetProgress entries have passed since the last update.
							   // Example: with mForSetProgress 10, a first file at i=3 publishes 2
							   // and the next update fires at i=14 with 3. While
							   // progressHelpNumber is still 0, every file publishes.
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
			// Always "ok"; onPostExecute only fills the list and dismisses the dialog for this
			// value.
			return "ok";
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Runs on the UI thread, so the dialog can be touched here.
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
					// Directory entries are sorted and added only outside the DCIM path, so the
					// recursive DCIM result shows files alone.
					setFileListLengthForCheckAll(0);

					// Sort by date, newest first.
					FileDateSortDesc com = new FileDateSortDesc();
					if(!mMainPathFile.getPath().equals(mDCIMInternalPath))
						Collections.sort(mFileItemsArrayListTempForDir,com);
					Collections.sort(mFileItemsArrayListTempForFile,com);
					// After this newest-first sort the flag is false, so the next date toggle can
					// flip the order from this known state.
					mIsDateDesc = false;

					// Folders first, then files.
					if(!mMainPathFile.getPath().equals(mDCIMInternalPath))
					{
						for(int i=0;i<mFileItemsArrayListTempForDir.size();i++)
							mFileItemsArrayList.add(mFileItemsArrayListTempForDir.get(i));
					}

					for(int i=0;i<mFileItemsArrayListTempForFile.size();i++)
						mFileItemsArrayList.add(mFileItemsArrayListTempForFile.get(i));

					// The adapter is built once around mFileItemsArrayList, so later scans refill
					// that same list and only call notifyDataSetChanged.
					if(mFileAdapter == null)
					{
						mFileAdapter = new FileAdapter(FileExplorerMainActivity.this, mFileItemsArrayList,mShowClickBoxHandler,mAllFilePath,0,mAdapterLayout,mDynamicTextSize);
					}
					// setAdapter is called only on the first load; later loads clear cached
					// bitmaps so old thumbnails are not shown for new rows.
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
					// The handler receives this id to set up the check-all button for the listing
					// just shown.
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
	            // An empty result shows the no-file text and hides check-all; a non-empty one does
	            // not make check-all visible again here.
	            if(mFileItemsArrayList.size() == 0)
				{
					mNoFile.setVisibility(View.VISIBLE);
					mCheckAllBtn.setVisibility(View.INVISIBLE);
				}
				else
				{
					mNoFile.setVisibility(View.GONE);
				}
				// The dialog is dismissed only inside the "ok" branch.
				mDialog.dismiss();
			}
		}
	}
	/**
	 * One row of the list; type is "dir", "file" or "image", and toString returns the name so the
	 * item can be shown as plain text.
	 */
	public class fileItem
	{
		public String fileName;
		public String date;
		public String path;
		public Bitmap iv;
		public long dataTime;
		public String type;
		public boolean setCheck;

		fileItem(String path,String fileName,String date,Bitmap pic,long dataTime,String type,boolean setCheck)
		{
			this.path=path;
			this.fileName=fileName;
			this.date=date;
			this.iv=pic;
			this.dataTime=dataTime;
			this.type=type;
			this.setCheck=setCheck;
		}

		@Override
		public String toString()
		{
			return fileName;
		}
	}
	public class chooseFilePath
	{
		public String usr_choosePath;
		public int mPosition;
		public String mForSortString;

		chooseFilePath(String path,int position,String forSortString)
		{
			this.usr_choosePath=path;
			this.mPosition=position;
			this.mForSortString = forSortString;
		}
	}
	/**
	 * Orders items by dataTime, newest first; equal timestamps compare as 0, so Collections.sort
	 * keeps their listing order.
	 */
	public class FileDateSortDesc implements Comparator<fileItem>
	{
		public int compare(fileItem f1, fileItem f2)
		{
			long f1Date = "".equals(f1.dataTime) ? 0 : f1.dataTime;
			long f2Date = "".equals(f2.dataTime) ? 0 : f2.dataTime;

			if (f1Date > f2Date)
			{
				return -1;
			}
			else if (f1Date < f2Date)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}
	private boolean mIsDateDesc;
	private int mMode,mInternalCheckFileNumber,mForSetProgress;
	private ArrayList<fileItem> mFileItemsArrayList,mFileItemsArrayListTempForFile,mFileItemsArrayListTempForDir;
	public ArrayList<chooseFilePath> mAllFilePath;
	private FileAdapter mFileAdapter;
	private ArrayList<String> mFilterFile;
	private TextView mNoFile,mTextViewItemCount;
	private ImageView mCheckAllBtn;
	private String mPngFileExtension, mJpgFileExtension;
	private String mInternalSDCardPath, mDCIMInternalPath;
	private File mMainPathFile, mSelectFile;
	public Handler mShowClickBoxHandler;
	private int mAdapterLayout;
	private boolean mIsInternalFirstSetAdapter, mDynamicTextSize;
	private ListView mInternalSDListViewShowFile;
}
