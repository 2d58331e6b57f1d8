/*
 * Shows the importable files in one flat list, as a section header per non-empty group followed by
 * one row per file, and lets rows be deleted in edit mode. putItems builds the rows from
 * ImportActivity's static file lists for the source in mClickedPosition. onBindViewHolder maps
 * each row back to its file through positionToTypePosition. Deleting a local file removes it from
 * disk, from the static list and from mItems. Deleting a cloud file runs DeleteFileTask, which
 * waits in the background for CloudStorageManager's callback. ImportEditorFragment and
 * ImportActivity share one adapter and switch it in and out of edit mode through mIsEditMode.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportAdapter extends RecyclerView.Adapter<ImportAdapter.ViewHolder> {
    private static final String TAG = "ImportAdapter";

    /**
     * Stored in each Item's mViewType and returned by getItemViewType; onCreateViewHolder picks
     * the row layout from it.
     */
    public static final int VIEW_TYPE_ENTRY = 0;
    public static final int VIEW_TYPE_SECTION = 1;

    /**
     * Kept in EntryItem.mFileType to choose which of ImportActivity's static lists holds a row's
     * file.
     */
    public static final int FILE_TYPE_WCXF = 0;
    public static final int FILE_TYPE_VCF = 1;

    private OnItemClickListener mOnItemClickListener;
    /**
     * Entries carry only a file type, not the file. The file is found by position in
     * ImportActivity's static lists at bind time, so mItems and those lists must stay in step.
     */
    private List<Item> mItems = new ArrayList<>();

    private Context mContext;
    /**
     * Set from outside the adapter. While true, bound rows show a remove button and
     * onBindViewHolder sets no click listeners.
     */
    public boolean mIsEditMode;

    /**
     * Rows are built at once from ImportActivity's current lists, so those lists should be filled
     * before the adapter is created.
     */
    public ImportAdapter(Context context) {
        mContext = context;
        putItems();
    }

    public void clearItems() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * WCXF rows are always added before VCF rows. Bind and delete rely on this order: they find a
     * VCF file by subtracting the WCXF list size from the entry index.
     */
    public void putItems() {
        clearItems();

        // 1: local storage, 2-4: cloud storages
        switch (ImportActivity.mClickedPosition) {
            case 1:
                // A null or empty list adds neither a header nor rows.
                if (ImportActivity.mLocalWCXFList != null && ImportActivity.mLocalWCXFList.size() > 0) {
                    mItems.add(new SectionItem(mContext.getResources().getString(R.string.Com_WorldCardExchangeFile)));
                    for (int i = 0; i < ImportActivity.mLocalWCXFList.size(); i++) {
                        mItems.add(new EntryItem(FILE_TYPE_WCXF));
                    }
                }
                if (ImportActivity.mLocalVCFList != null && ImportActivity.mLocalVCFList.size() > 0) {
                    mItems.add(new SectionItem(mContext.getResources().getString(R.string.Com_VCard)));
                    for (int i = 0; i < ImportActivity.mLocalVCFList.size(); i++) {
                        mItems.add(new EntryItem(FILE_TYPE_VCF));
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
                if (ImportActivity.mCloudWCXFList != null && ImportActivity.mCloudWCXFList.size() > 0) {
                    mItems.add(new SectionItem(mContext.getResources().getString(R.string.Com_WorldCardExchangeFile)));
                    for (int i = 0; i < ImportActivity.mCloudWCXFList.size(); i++) {
                        mItems.add(new EntryItem(FILE_TYPE_WCXF));
                    }
                }
                if (ImportActivity.mCloudVCFList != null && ImportActivity.mCloudVCFList.size() > 0) {
                    mItems.add(new SectionItem(mContext.getResources().getString(R.string.Com_VCard)));
                    for (int i = 0; i < ImportActivity.mCloudVCFList.size(); i++) {
                        mItems.add(new EntryItem(FILE_TYPE_VCF));
                    }
                }
                break;
            // Any other source value leaves the list empty.
            default:
                break;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ImportAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // An unknown viewType inflates nothing.
        switch (viewType) {
            case VIEW_TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_importeditor_entry, parent, false);
                break;
            case VIEW_TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_importeditor_section, parent, false);
                break;
            default:
                break;
        }

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ImportAdapter.ViewHolder holder, final int position) {
        // In edit mode no click or long-click listeners are set during this bind.
        if (!mIsEditMode) {
            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clickedPosition = holder.getAdapterPosition();
                    if (null != mOnItemClickListener && clickedPosition != RecyclerView.NO_POSITION) {
                        // The position is read from the holder at click time, so it follows the
                        // row after the list shrinks.
                        mOnItemClickListener.onItemClick(v, mItems.get(clickedPosition).mViewType, clickedPosition, positionToTypePosition(clickedPosition));
                    }
                }
            });
            holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int clickedPosition = holder.getAdapterPosition();
                    if (null != mOnItemClickListener && clickedPosition != RecyclerView.NO_POSITION) {
                        // Returning true consumes the long click. Otherwise the event goes on to
                        // the default handling.
                        if (mOnItemClickListener.onItemLongClick(v, mItems.get(clickedPosition).mViewType, clickedPosition, positionToTypePosition(clickedPosition))) {
                            return true;
                        }
                    }

                    return false;
                }
            });
        }

        switch (mItems.get(position).mViewType) {
            case VIEW_TYPE_ENTRY:
                // The source is chosen the same way as in putItems, so the lists read here are the
                // ones the rows were built from.
                switch (ImportActivity.mClickedPosition) {
                    case 1:
                        File file = null;

                        switch (((EntryItem)mItems.get(position)).mFileType) {
                            case FILE_TYPE_WCXF:
                                // WCXF entries come first, so the entry index indexes the WCXF
                                // list directly.
                                file = ImportActivity.mLocalWCXFList.get(positionToTypePosition(position));
                                break;
                            case FILE_TYPE_VCF:
                                // Example: with two WCXF files, the third entry row has
                                // typePosition 2 and maps to VCF index 2 - 2 = 0.
                                file = ImportActivity.mLocalVCFList.get(positionToTypePosition(position) - ImportActivity.mLocalWCXFList.size());
                                break;
                            default:
                                break;
                        }

                        // If the file is missing or unreadable, the row's views are left as they
                        // were.
                        if (null != file && FileUtil.isReadableFile(file)) {
                            if (mIsEditMode) {
                                holder.mFrameLayoutRemoveButton.setVisibility(View.VISIBLE);
                                holder.mFrameLayoutRemoveButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog can't be dismissed by back or by an outside
                                        // touch; only Delete or Cancel closes it.
                                        new AlertDialog.Builder(mContext)
                                                .setMessage(R.string.Tip_AskDeleteFile)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // position was captured when this row was bound, so
                                                        // the index is recomputed here against the current
                                                        // mItems.
                                                        int typePosition = positionToTypePosition(position);
                                                        File deletedFile = null;

                                                        switch (((EntryItem)mItems.get(position)).mFileType) {
                                                            case FILE_TYPE_WCXF:
                                                                deletedFile = ImportActivity.mLocalWCXFList.get(typePosition);
                                                                break;
                                                            case FILE_TYPE_VCF:
                                                                deletedFile = ImportActivity.mLocalVCFList.get(typePosition - ImportActivity.mLocalWCXFList.size());
                                                                break;
                                                            default:
                                                                break;
                                                        }

                                                        if (FileUtil.deleteFile(deletedFile)) {
                                                            // The list is picked by the same WCXF-first split
                                                            // used at bind time.
                                                            if (typePosition < ImportActivity.mLocalWCXFList.size()) {
                                                                ImportActivity.mLocalWCXFList.remove(typePosition);
                                                            } else {
                                                                ImportActivity.mLocalVCFList.remove(typePosition - ImportActivity.mLocalWCXFList.size());
                                                            }
                                                            // A full refresh rebinds every row, so later rows
                                                            // pick up their new positions in their listeners.
                                                            mItems.remove(position);
                                                            notifyDataSetChanged();

                                                            Toast.makeText(mContext, R.string.Tip_DeleteFileFinished, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(mContext, R.string.Tip_DeleteFileFailed, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            } else {
                                holder.mFrameLayoutRemoveButton.setVisibility(View.GONE);
                            }

                            holder.mTextViewFileName.setText(file.getName());

                            switch (((EntryItem)mItems.get(position)).mFileType) {
                                case FILE_TYPE_WCXF:
                                    holder.mTextViewFileInfo.setVisibility(View.VISIBLE);
                                    // The record count comes from reading the file through WCXF_IO
                                    // and is formatted into the Tip_WCXFUnit string.
                                    holder.mTextViewFileInfo.setText(String.format(mContext.getResources().getString(R.string.Tip_WCXFUnit)
                                            , WCXF_IO.getWCXFRecordNumber(file.getAbsolutePath())));
                                    break;
                                case FILE_TYPE_VCF:
                                    holder.mTextViewFileInfo.setVisibility(View.GONE);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Cloud sources use the same WCXF-first mapping, but against the cloud
                        // lists.
                        CloudEntry cloudEntry = new CloudEntry();

                        switch (((EntryItem)mItems.get(position)).mFileType) {
                            case FILE_TYPE_WCXF:
                                cloudEntry = ImportActivity.mCloudWCXFList.get(positionToTypePosition(position));
                                break;
                            case FILE_TYPE_VCF:
                                cloudEntry = ImportActivity.mCloudVCFList.get(positionToTypePosition(position) - ImportActivity.mCloudWCXFList.size());
                                break;
                            default:
                                break;
                        }

                        if (mIsEditMode) {
                            holder.mFrameLayoutRemoveButton.setVisibility(View.VISIBLE);
                            holder.mFrameLayoutRemoveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage(R.string.Tip_AskDeleteFile)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The task is started only with a connection and is
                                                    // passed the row's bind-time position.
                                                    if (NetworkUtil.isConnected(mContext)) {
                                                        // Runs on the thread pool rather than AsyncTask's
                                                        // default serial executor, so it does not wait
                                                        // behind other AsyncTasks.
                                                        new DeleteFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                                                    } else {
                                                        Toast.makeText(mContext, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            });
                        } else {
                            holder.mFrameLayoutRemoveButton.setVisibility(View.GONE);
                        }

                        if (null != cloudEntry) {
                            holder.mTextViewFileName.setText(cloudEntry.mName);

                            switch (((EntryItem)mItems.get(position)).mFileType) {
                                case FILE_TYPE_WCXF:
                                    holder.mTextViewFileInfo.setVisibility(View.VISIBLE);
                                    // WCXF cloud rows show the file size from the entry, not a
                                    // record count.
                                    holder.mTextViewFileInfo.setText(FileManager.getFileSizeString(cloudEntry.mFileSize));
                                    break;
                                case FILE_TYPE_VCF:
                                    holder.mTextViewFileInfo.setVisibility(View.GONE);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case VIEW_TYPE_SECTION:
                holder.mTextViewTitle.setText(((SectionItem)mItems.get(position)).mText);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Counts the rows of the same view type from 0 to position inclusive, less one. Example: rows
     * [S, E, E, S, E] give 2 for position 4 and 1 for position 3. Each call walks the list from
     * the start.
     */
    public int positionToTypePosition(int position) {
        int viewType = mItems.get(position).mViewType;
        int typePosition = -1;

        for (int index = 0; index <= position; index++) {
            if (viewType == mItems.get(index).mViewType) {
                typePosition++;
            }
        }

        return typePosition;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    /**
     * Both layouts use this holder. findViewById returns null for any id a layout lacks, and bind
     * touches only the fields that match the row's view type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final FrameLayout mFrameLayoutRemoveButton;
        public final TextView mTextViewFileName;
        public final TextView mTextViewFileInfo;
        public final TextView mTextViewTitle;

        public ViewHolder(View view) {
            super(view);

            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);

            mFrameLayoutRemoveButton = (FrameLayout) view.findViewById(R.id.frameLayout_RemoveButton);
            mTextViewFileName = (TextView) view.findViewById(R.id.textView_FileName);
            mTextViewFileInfo = (TextView) view.findViewById(R.id.textView_FileSize);
            mTextViewTitle = (TextView) view.findViewById(R.id.textView_Title);
        }
    }

    /**
     * Base row model. The subclass constructors set mViewType.
     */
    public static class Item {
        public int mViewType;
    }

    public static class EntryItem extends Item {
        public int mFileType;

        public EntryItem(int fileType) {
            mViewType = VIEW_TYPE_ENTRY;
            mFileType = fileType;
        }
    }

    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = VIEW_TYPE_SECTION;
            mText = text;
        }
    }

    /**
     * Deletes one cloud file behind a modal spinner. It blocks its background thread until the
     * storage callback reports, then shows a toast and refreshes on the UI thread.
     */
    public class DeleteFileTask extends AsyncTask<Integer, Integer, Boolean> {

        ProgressDialog mProgressDialog = null;
        /**
         * Starts true, so only a failed callback, a call that does not start or a logged-out
         * account turns the result into a failure.
         */
        boolean mIsSuccessful = true;
        /**
         * Volatile so that the polling loop sees the clear done inside the listener, even when the
         * listener runs on another thread.
         */
        volatile boolean mIsDeletingFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner can't be cancelled, so the user can't interact until onPostExecute
            // dismisses it.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... values) {
            int position = values[0];
            // final so the listener below can capture it when it removes the entry.
            final int typePosition = positionToTypePosition(position);

            CloudEntry cloudEntry = new CloudEntry();

            switch (((EntryItem)mItems.get(position)).mFileType) {
                case FILE_TYPE_WCXF:
                    cloudEntry = ImportActivity.mCloudWCXFList.get(positionToTypePosition(position));
                    break;
                case FILE_TYPE_VCF:
                    cloudEntry = ImportActivity.mCloudVCFList.get(positionToTypePosition(position) - ImportActivity.mCloudWCXFList.size());
                    break;
                default:
                    break;
            }

            if (CloudStorageManager.getInstance().isLoggedIn(mContext)) {
                // The flag arms the wait loop before deleteFile. If deleteFile returns false, no
                // callback comes, so the flag is cleared and the task reports failure.
                mIsDeletingFile = true;
                if (!CloudStorageManager.getInstance().deleteFile(mContext, cloudEntry, 0, new CloudListener() {
                    @Override
                    public void onReturn(int identifier, int status, String url, Object obj) {
                        // Status 0 is treated as success. The file is removed from whichever cloud
                        // list the WCXF-first split points to, and its row is removed too.
                        if (0 == status) {
                            if (typePosition < ImportActivity.mCloudWCXFList.size()) {
                                ImportActivity.mCloudWCXFList.remove(typePosition);
                            } else {
                                ImportActivity.mCloudVCFList.remove(typePosition - ImportActivity.mCloudWCXFList.size());
                            }
                            mItems.remove(position);
                        } else {
                            mIsSuccessful = false;
                        }
                        // Clearing the flag releases the wait loop below in either outcome.
                        mIsDeletingFile = false;
                    }

                    @Override
                    public void onProgress(int identifier, long max, long progress) {

                    }
                })) {
                    mIsSuccessful = false;
                    mIsDeletingFile = false;
                }

                // wait until the listener reports the result
                while (mIsDeletingFile) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mIsSuccessful = false;
            }

            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Any exception while dismissing is swallowed, and the reference is cleared either
                // way.
                if (null != mProgressDialog && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {

            } finally {
                mProgressDialog = null;
            }

            // mItems changed off the UI thread, so the rows are refreshed only here. A failure
            // shows only a toast.
            if (result) {
                notifyDataSetChanged();
                Toast.makeText(mContext, R.string.Tip_DeleteFileFinished, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.Tip_DeleteFileFailed, Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }
}
