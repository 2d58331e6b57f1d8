package com.zenvetia.fileexplorer;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FileExplorerMainActivity extends Activity
{

    private String mJpgFileExtension;

    private String mPngFileExtension;

    public static int mChooseMode;

    private String mInternalSDCardPath = null;

    private String mExternalSDCardPath = null;

    private String mDCIMExternalPath = null;

    private String mDCIMInternalPath = null;

    private int mMode;

    private int mAdapterLayout = 0;

    private boolean mDynamicTextSize;

    private File mMainPathFile;

    private File mExternalMainPathFile;

    public int mMaxCount;

    // for max count
    private boolean mHasSetMaxCount = false;

    private int mSortIconDrawable = 0;

    public static int mGlobalFileIconDrawable = 0;

    public static int mGlobalDirIconDrawable = 0;

    public static int mGlobalJpgBackgroundDrawable = 0;

    private TextView mTextViewItemCount;

    private TextView mTextViewInternalBarPathTitle;

    private TextView mTextViewExternalBarPathTitle;


    private TextView mTextViewExItemCount;

    public int mCheckAllDrawable = 0;

    public int mReverseCheckAllDrawable = 0;

    private LinearLayout mLinearLayoutLoad;

    private ImageView mCheckAllBtn;

    private ImageView mSortBtn;

    private ImageView mViewZoomBtn;

    private ImageView mExCheckAllBtn;

    private TextView mNoFile;

    private TextView mExNoFile;

    private ImageView mExSortBtn;

    private ImageView mExViewZoomBtn;

    private ListView mInternalSDListViewShowFile;

    private ListView mExternalSDListViewShowFile;

    private LinearLayout mLinearInternalSDListView;

    private LinearLayout mLinearExternalSDListView;

    private int mStaticTrianglePositionDrawable = 0;

    private int mStaticTriangleNegativeDrawable = 0;

    private FEPref mFEPref;

    /**
     * Holds one list row. type is compared against "dir", "image" and "file" elsewhere, and
     * setCheck marks the row as selected.
     */
    public class fileItem
    {

        fileItem(String mPath, String mFileName, String mDate, Bitmap mIv,
                long dataTime, String mFileStatus, boolean mSetCheck)
        {
            path = mPath;
            fileName = mFileName;
            date = mDate;
            iv = mIv;
            this.dataTime = dataTime;
            type = mFileStatus;
            setCheck = mSetCheck;
        }

        @Override
        public String toString()
        {
            return fileName;
        }

        public String fileName;

        public String date;

        public long dataTime;

        public Bitmap iv;

        public String path;

        public String type;

        public boolean setCheck;
    }

    private ArrayList<fileItem> mFileItemsArrayList;

    private ArrayList<fileItem> mExternalFileItemsArrayList;

    private ArrayList<String> mTraversedDirectories;

    private ArrayList<String> mExternalTraversedDirectories;

    /**
     * Holds one selected path. mForSortString has the form "listview <list> <row>", and its char
     * at index 9 tells which list the entry came from.
     */
    public class chooseFilePath
    {
        chooseFilePath(String usr_choosePath, int mPosition,
                String mForSortString)
        {
            this.usr_choosePath = usr_choosePath;
            this.mPosition = mPosition;
            this.mForSortString = mForSortString;
        }

        public String usr_choosePath;

        public int mPosition;

        public String mForSortString;
    }

    public ArrayList<chooseFilePath> mAllFilePath;

    /**
     * Counts the mAllFilePath entries whose tag marks them as belonging to the given list, where
     * whichListview 0 is internal and 1 is external. Every branch uses the same test, so the mode,
     * path and list checks only decide whether counting happens at all. Any ShowRightSortPath
     * other than 0 or 1 returns 0.
     */
    public int search_Internal_And_External_All_File(int whichListview,
            int ShowRightSortPath)
    {
        int i;

        int count = 0;

        String sListview = String.valueOf(whichListview);

        if (ShowRightSortPath == 1)
        {
            for (i = mAllFilePath.size() - 1; i >= 0; i--)
            {
                // Index 9 of a tag such as "listview 0 5" is the list digit, because "listview "
                // takes indices 0 to 8. This only works while list ids stay a single digit.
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

    private void setM_Internal_File_PathAll()
    {
        // Rebuilds the internal part of the selection: it drops every entry tagged for list 0 and
        // then adds one entry per image or file row, so calling it twice leaves no duplicates.
        if (!mAllFilePath.isEmpty())
        {
            for (int i = mAllFilePath.size() - 1; i >= 0; i--)
            {
                // Removes in reverse so that deleting an entry does not shift the indices still to
                // be visited.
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

                // i is the row index in mFileItemsArrayList, counting directories too, so
                // positions can skip numbers. For example, rows [dir, file, image] give "listview
                // 0 1" and "listview 0 2".
                String m_temp_sort = "listview 0 " + i;
                mAllFilePath.add(new chooseFilePath(mFileItemsArrayList.get(i).path,
                        i, m_temp_sort));

            }
        }
    }


    /**
     * Counts only rows of type "image" or "file", so directories never count toward the max count.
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
     * Counts only rows of type "image" or "file", so directories never count toward the max count.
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
     * Clears only the internal selections and leaves the external ones in place.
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
     * Does the same as the internal version for list 1, using mExternalFileItemsArrayList.
     */
    public void setM_External_File_PathAll()
    {
        if (!mAllFilePath.isEmpty())
        {
            for (int i = mAllFilePath.size() - 1; i >= 0; i--)
            {
                // Compares against the char '1' rather than the int 1, which matches the digit
                // written into the tag.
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
     * Clears only the external selections and leaves the internal ones in place.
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
     * When neither extension is set, every path passes the filter. Otherwise a null path is
     * rejected.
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
                return false;
            } else
            {
                // Only the path is lowercased, so an extension containing uppercase letters can
                // never match.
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

    public Handler mShowClickBoxHandler;

    /**
     * Handles clicks posted from the lists. arg1 is the row position in the matching file-item
     * list.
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
                    // Pictures are opened only when the extension filter is exactly ".jpg" or
                    // ".png".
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
                            // If the list is hidden, the bundle stays empty and the viewer is
                            // started without a "FilePath".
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

                        // Skips positions past the end of the list, which can happen if the list
                        // changed after the message was posted.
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
                    // Enables the list again once a directory check has finished.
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
     * Stores the caller's options. A zero resource id here means "use the default", and
     * initDrawable fills those defaults in, so initDrawable must run after this method.
     */
    private void initProperty(String mInternalSDCardPath,
            String mJpgFileExtension, String mPngFileExtension, int mChooseMode,
            int mMode, int mMaxCount, int mContentView, int mLoadLayoutId,
            int mAdapterLayout, int mSortDrawableId, int mFileDrawable,
            int mDirDrawable, int mFileBackgroundJpgDrawable,
            int mReverseCheckAllDrawable, int mCheckAllDrawable,
            int mStaticTrianglePositierDrawable,
            int mStaticTriangleNegativeDrawable)
    {

        if (mInternalSDCardPath != null)
        {
            this.mInternalSDCardPath = mInternalSDCardPath;
        } else
        {
            // The default path gets a trailing "/", which is needed because later code appends
            // names directly to it.
            this.mInternalSDCardPath = Environment.getExternalStorageDirectory()
                    + "/";
        }

        // get mTraversedDirectories for first build
        if (mMode == 0)
        {
            // Splitting a path that starts with "/" yields an empty first element, which the loop
            // skips. For example, "/storage/emulated/0/" becomes [storage, emulated, 0].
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
        // Only mode 0 is stored. Any other value leaves mMode at its current value.
        if (mMode == 0)
        {
            this.mMode = mMode;
        }

        // A positive value enables the limit. Zero silently means no limit, and a negative value
        // shows a warning and also leaves the limit off.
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

        if (mContentView != 0)
        {
            setContentView(mContentView);
        } else
        {
            setContentView(R.layout.activity_file_exploer_main);
        }

        if (mLoadLayoutId != 0)
        {
            mLinearLayoutLoad = (LinearLayout) (LayoutInflater.from(this)
                    .inflate(mLoadLayoutId, null));
        } else
        {
            mLinearLayoutLoad = (LinearLayout) (LayoutInflater.from(this)
                    .inflate(R.layout.file_explorer_action_bar, null));
        }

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
            // These are static fields, so the value is shared by every instance and by the
            // adapters that read them.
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
        if (mStaticTrianglePositierDrawable != 0)
        {
            this.mStaticTrianglePositionDrawable = mStaticTrianglePositierDrawable;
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
     * Replaces each drawable still set to 0 with a built-in default, so only nonzero values passed
     * by the caller survive.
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

    /**
     * Works out the external storage root and hides the external bar when no separate card is
     * usable. This must run after setContentView, because it calls findViewById.
     */
    private void init()
    {
        boolean hasExternalSDCard = false;
        if (mFEPref.mPath == null || mFEPref.mPath.equals(""))
        {
            mExternalSDCardPath = FEStorageOptions.determineStorageOptions();

            String mTempExternalSDCardPath[] = mExternalSDCardPath.split("/");
            String mTempInternalSDCardPath[] = mInternalSDCardPath.split("/");

            // If the last path segment of the detected external path equals that of the internal
            // path, the detected "external" path is taken to be internal storage, and the internal
            // path is looked up again.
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

                    // Appending "NoPath" makes a path that is not expected to exist, so the
                    // exists() check below hides the external bar.
                    mExternalMainPathFile = new File(
                            mExternalSDCardPath + "NoPath");
                }
            } else
            {
                mExternalMainPathFile = new File(mExternalSDCardPath);
            }
            // mExternalMainPathFile stays null when a card was found but the last segments differ,
            // and this check handles that case too.
            if (mExternalMainPathFile == null || !mExternalMainPathFile.exists())
            {
                LinearLayout linearExternalBar = (LinearLayout) findViewById(
                        R.id.linearLayout_external_bar);
                linearExternalBar.setVisibility(View.GONE);
            }

        }

        else
        {
            // When a preference path is set, it stays the internal root, and the storage
            // comparison uses a temporary copy of the default path instead.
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

        if (mMode == 0)
        {
            if (mExternalMainPathFile != null && mExternalMainPathFile.exists())
            {

                // Plain concatenation is used here, so mExternalSDCardPath must end with a
                // separator for the DCIM path to be valid.
                if (new File(mExternalSDCardPath
                        + Environment.DIRECTORY_DCIM).exists())
                {
                    mDCIMExternalPath = mExternalSDCardPath
                            + Environment.DIRECTORY_DCIM;
                    // In mode 0 the external root is narrowed to DCIM when that folder exists, and
                    // the traversal list below is built from the narrowed path.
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

        // Ensures a trailing "/", because this path is joined by concatenation and compared
        // elsewhere.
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
        // The external list starts hidden.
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



        // Choose mode 1 hides both check-all buttons, so the user cannot select all items.
        if (mChooseMode == 1)
        {
            mCheckAllBtn.setVisibility(View.INVISIBLE);
            mExCheckAllBtn.setVisibility(View.INVISIBLE);

        }
        // The handler is created last, because it reads the list views found above.
        setHandler();
    }

}
