package com.zenvetia.fileexplorer;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExplorerMainActivity extends Activity {

    /**
     * These flags are static, so they are shared by every instance of this screen and outlive it;
     * onDestroy resets the two limit flags to false so a later instance starts clear.
     */
    public static int mChooseMode = 0;
    public static boolean mHasCheckAllLimit = false;
    public static boolean mHasCheckExAllLimit = false;
    private String mInternalSDCardPath = "";
    private String mExternalSDCardPath = "";
    private int mStaticTriangleNegativeDrawable;
    private int mStaticTrianglePositionDrawable;

    private LinearLayout mLinearInternalSDListView;
    private LinearLayout mLinearExternalSDListView;
    private ImageView mViewZoomBtn, mExViewZoomBtn;
    private ImageView mSortBtn,mExSortBtn;
    private ImageView mCheckAllBtn,mExCheckAllBtn;
    private TextView mTextViewItemCount, mTextViewExItemCount;

    private ArrayList<fileItem> mFileItemsArrayList;
    private ArrayList<fileItem> mExternalFileItemsArrayList;
    private FileAdapter mFileAdapter;
    private ListAdapter mAdapter ;
    private ListAdapter mExternalAdapter ;
    private FEExternalFileAdapter mFEExternalFileAdapter;

    private boolean mIsHiddenInternalFile;

    private dialogItem[] mDialogItemForSort ;
    private boolean mIsNameDesc;
    private boolean mIsDateDesc;
    private boolean mIsExNameDesc;
    private boolean mIsExDateDesc;

    public int mReverseCheckAllDrawable;

    public ArrayList<chooseFilePath> mAllFilePath ;

    private int mMode;
    private int mCountItem;
    private int mExternalCountItem;
    public class fileItem
    {
        public String path;
        public String fileName;
        public String date;
        public Bitmap iv;
        public long dataTime;
        public String type;
        public boolean setCheck;

        fileItem(String path, String fileName, String date, Bitmap bm , long data , String type , boolean setCheck)
        {
            this.path = path;
            this.fileName = fileName;
            this.date = date;
            this.iv = bm;
            this.dataTime = data;
            this.type = type;
            this.setCheck = setCheck;
        }

        public String toString()
        {
            return fileName;
        }
    } ;
    public class FileNameSort implements Comparator<fileItem>
    {
        @Override
        public int compare(fileItem obj1, fileItem obj2)
        {
            if(obj1.fileName.compareTo(obj2.fileName)<0){
                return -1;
            }else if (obj1.fileName.compareTo(obj2.fileName)>0){
                return 1;
            }else{
                return 0;
            }
        }
    }
    public class FileNameSortDesc implements Comparator<fileItem>
    {
        @Override
        public int compare(fileItem obj1, fileItem obj2)
        {
            if(obj1.fileName.compareTo(obj2.fileName)>0){
                return -1;
            }else if(obj1.fileName.compareTo(obj2.fileName)<0){
                return 1;
            }else{
                return 0;
            }
        }
    }
    public class FileDateSort implements Comparator<fileItem>
    {
        @Override
        public int compare(fileItem obj1, fileItem obj2)
        {
            // dataTime is a primitive long, so "".equals(...) compares against a boxed Long and is
            // always false; l1 is always obj1.dataTime. Items with equal times compare as 0 and
            // keep their prior relative order under Collections.sort.
            long l1 = ("".equals(obj1.dataTime))?0:obj1.dataTime;
            long l2 = ("".equals(obj2.dataTime))?0:obj2.dataTime;
            if(l1>l2){
                return 1;
            }else if(l1<l2){
                return -1;
            }else{
                return 0;
            }
        }
    }
    public class FileDateSortDesc implements Comparator<fileItem>
    {
        @Override
        public int compare(fileItem obj1, fileItem obj2)
        {
            // As in FileDateSort, the empty-string test never matches a long, so the raw
            // timestamps are compared, but with the result inverted to put newer (larger) times
            // first.
            long l1 = ("".equals(obj1.dataTime))?0:obj1.dataTime;
            long l2 = ("".equals(obj2.dataTime))?0:obj2.dataTime;
            if(l1>l2){
                return -1;
            }else if(l1<l2){
                return 1;
            }else{
                return 0;
            }
        }
    }
    public class dialogItem
    {
        public String text;

        dialogItem(String t)
        {
            this.text = t;
        }

        public String toString()
        {
            return text;
        }
    } ;




    /**
     * Shows the internal pane and hides the external one. Which buttons appear depends on the
     * mChooseMode and mMode pair; the mode argument only matters when both are 0.
     */
    private void openInternal(int mode)
    {
        mIsHiddenInternalFile = false;
        if( mChooseMode == 0 && mMode == 0 )
        {
            mTextViewExItemCount.setText(mExternalSDCardPath);
            mExCheckAllBtn.setVisibility(View.INVISIBLE);
            mCheckAllBtn.setVisibility(View.VISIBLE);
            // This is called before checkClick(0), so the check-all bookkeeping for pane 0 is set
            // up before the checked state is read to choose the sort button's visibility.
            setFileListLengthForCheckAll(0);
            if( mode == 0 )
            {
                if( checkClick(0))
                {
                    // While items are checked, sorting is hidden, most likely so that a reorder
                    // cannot run against an active selection.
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
        // In every mode the other pane's sort button is hidden and the triangle drawables are
        // swapped, so only the open pane shows an "expanded" arrow.
        mExSortBtn.setVisibility(View.INVISIBLE);
        mLinearInternalSDListView.setVisibility(View.VISIBLE);
        mLinearExternalSDListView.setVisibility(View.GONE);
        mViewZoomBtn.setImageResource(mStaticTriangleNegativeDrawable);
        mExViewZoomBtn.setImageResource(mStaticTrianglePositionDrawable);
    }
    /**
     * This mirrors openInternal for the external pane. Here the mode argument is tested only in
     * the mChooseMode 1, mMode 1 branch, and there it must be 1 for the external sort button to
     * appear.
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
     * Mode 0 returns directories and mode 1 returns "image" and "file" entries; any other mode
     * returns an empty list. The returned list holds the same item objects, not copies.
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
     * mFileItemsArrayList is cleared first, so l and l1 must be separate lists and not this field
     * itself. Null or empty arguments add nothing.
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
    @Override
    protected Dialog onCreateDialog (int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Without sort dialog items there is nothing to choose, so a plain dialog is created and
        // returned without being shown; every other path returns builder.show().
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
                                // The flag is flipped after the comparator is picked, so
                                // successive taps alternate ascending and descending name order.
                                // The date flag is separate, so the two toggles do not affect each
                                // other.
                                FileExplorerMainActivity.this.mIsNameDesc = !FileExplorerMainActivity.this.mIsNameDesc;
                                // Directories and files are sorted separately and then rejoined,
                                // so whatever the key or direction, every "dir" entry stays ahead
                                // of every "image" or "file" entry.
                                ArrayList<fileItem> fileList = FileExplorerMainActivity.this.splitContentDirAndFileInternal(0);
                                ArrayList<fileItem> jpgPDFList  = FileExplorerMainActivity.this.splitContentDirAndFileInternal(1);
                                Collections.sort( fileList , cmp);
                                Collections.sort( jpgPDFList  , cmp);
                                // Entries whose type is not "dir", "image" or "file" are in
                                // neither split list and are dropped from mFileItemsArrayList
                                // here.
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
                        // The list has just been reordered in place, so the adapter's bitmaps are
                        // reset before the view is notified, keeping thumbnails from staying at
                        // their old positions.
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
                                // This toggle is independent of mIsNameDesc, so the internal and
                                // external panes each keep their own name-sort direction.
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
                        // This is the external counterpart of the refresh above; only the external
                        // adapter is touched, so the internal pane keeps its order.
                        mFEExternalFileAdapter.resetBitmap();
                        mFEExternalFileAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }

        // Any id other than 1000 or 1001 still reaches this point and shows a dialog with no title
        // or items.
        return builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The visible pane decides which list the key acts on. This handler runs for any key, not
        // only Back, and returns false without calling super when it consumes the event.
        if( mLinearInternalSDListView.getVisibility() == View.VISIBLE )
        {
            if( mChooseMode == 1 )
            {
                emptyReturn();
                return super.onKeyDown(keyCode, event);
            }
            else if( mChooseMode == 0 )
            {
                // In multi-select mode (mChooseMode 0), a key press while items are checked in
                // this pane clears the selection and refreshes the count instead of leaving the
                // screen; the Activity default runs only when nothing is checked.
                if( checkClick(0))
                {
                    if( (mChooseMode == 0 && mMode == 0 ))
                    {
                        // Mode 0 passes the internal root path while mode 1 passes an empty
                        // string; internalReverseCheckAllStatus takes both a path and a pane
                        // index, 0 here for the internal list.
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
                if( checkClick(1))
                {
                    if( (mChooseMode == 0 && mMode == 0 ))
                    {
                        // Only the external path resets mHasCheckExAllLimit before reversing the
                        // check-all state; the internal branch leaves mHasCheckAllLimit unchanged.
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
        // This is reached when mChooseMode is neither 0 nor 1, or when checkClick is true but
        // mMode is neither 0 nor 1; the key is then swallowed.
        return false;
    }
    @Override
    protected void onDestroy()
    {
        // The counts, the selection list and the static limit flags are cleared here because the
        // statics would otherwise carry into the next instance of this screen.
        mCountItem = 0;
        mExternalCountItem = 0;
        mCheckAllBtn.setImageResource(mReverseCheckAllDrawable);
        mAllFilePath.clear();
        FileExplorerMainActivity.mHasCheckAllLimit = false;
        FileExplorerMainActivity.mHasCheckExAllLimit = false;
        mSortBtn.setVisibility(View.VISIBLE);
        super.onDestroy();
    }
}
