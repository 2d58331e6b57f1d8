/*
 * Builds a RecyclerView list of backup files from BackupRestoreActivity's static local file list
 * or cloud entry list, with a header for the .zip files followed by a header for the .wcbk files.
 * putItems rebuilds mItems from the chosen list, and each EntryItem records its index among the
 * entries so that clicks and deletes can map a row back to a file. Outside edit mode, rows pass
 * clicks and long clicks to OnItemClickListener. In edit mode, entry rows show a remove button
 * that asks for confirmation and then runs DeleteFileTask. That task deletes the file off the UI
 * thread, removes it from the source list and from mItems, renumbers the entries, drops any header
 * left with no files, refreshes the view and tells both listeners.
 */
package com.zenvetia.bcr.worldcard.interfaces.backuprestore;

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

import com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity;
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

public class BackupRestoreEditorAdapter extends RecyclerView.Adapter<BackupRestoreEditorAdapter.ViewHolder> {
    private static final String TAG = BackupRestoreEditorAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Section and entry rows in display order; putItems rebuilds this list and DeleteFileTask
     * edits it in place.
     */
    private List<Item> mItems = new ArrayList<Item>();
    /**
     * Picks which static list putItems reads, which branch DeleteFileTask takes, and whether a
     * delete needs a network connection.
     */
    private boolean mIsLocalStorage;
    /**
     * Read on every bind, so a change takes effect only for rows bound after it is made.
     */
    public boolean mIsEditMode;

    private OnItemClickListener mOnItemClickListener;
    private OnDeleteItemClickListener mOnDeleteItemClickListener;

    /**
     * Values held in Item.mViewType and returned by getItemViewType to pick a layout.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    public BackupRestoreEditorAdapter(Context context) {
        this.mContext = context;

        // A new adapter always starts with the local file list.
        putItems(true);
    }

    /**
     * Rebuilds mItems but does not notify the RecyclerView, so the caller must refresh it. Names
     * are matched case-insensitively, files with other extensions are skipped, and a null list
     * leaves mItems empty. mPosition counts entries across both sections in display order. For
     * example, zip files b.zip and c.zip and a file a.wcbk give the rows: local header, b.zip (0),
     * c.zip (1), exchange header, a.wcbk (2).
     */
    public void putItems(boolean isLocalStorage) {
        mIsLocalStorage = isLocalStorage;

        mItems.clear();

        if (mIsLocalStorage) {
            if (BackupRestoreActivity.mLocalFileList != null) {
                int position = 0;
                // find zip file
                boolean isZipDividerAdded = true;

                for (File file : BackupRestoreActivity.mLocalFileList) {
                    if (file.getName().toLowerCase().endsWith(".zip")) {
                        if (isZipDividerAdded) {
                            mItems.add(new SectionItem(mContext.getResources().getString(R.string.Menu_Backup_format_local)));
                            isZipDividerAdded = false;
                        }

                        mItems.add(new EntryItem(file.getName(), file.length(), position++));
                    }
                }

                // find wcbk file
                isZipDividerAdded = true;

                for (File file : BackupRestoreActivity.mLocalFileList) {
                    if (file.getName().toLowerCase().endsWith(".wcbk")) {
                        if (isZipDividerAdded) {
                            mItems.add(new SectionItem(mContext.getResources().getString(R.string.Menu_Backup_format_exchange)));
                            isZipDividerAdded = false;
                        }

                        mItems.add(new EntryItem(file.getName(), file.length(), position++));
                    }
                }
            }
        } else {
            // The cloud branch mirrors the local one, using each CloudEntry's name and size.
            if (BackupRestoreActivity.mCloudEntryList != null) {
                int position = 0;
                // find zip file
                boolean isZipDividerAdded = true;

                for (CloudEntry cloudEntry : BackupRestoreActivity.mCloudEntryList) {
                    if (cloudEntry.mName.toLowerCase().endsWith(".zip")) {
                        if (isZipDividerAdded) {
                            mItems.add(new SectionItem(mContext.getResources().getString(R.string.Menu_Backup_format_local)));
                            isZipDividerAdded = false;
                        }

                        mItems.add(new EntryItem(cloudEntry.mName, cloudEntry.mFileSize, position++));
                    }
                }

                // find wcbk file
                isZipDividerAdded = true;

                for (CloudEntry cloudEntry : BackupRestoreActivity.mCloudEntryList) {
                    if (cloudEntry.mName.toLowerCase().endsWith(".wcbk")) {
                        if (isZipDividerAdded) {
                            mItems.add(new SectionItem(mContext.getResources().getString(R.string.Menu_Backup_format_exchange)));
                            isZipDividerAdded = false;
                        }

                        mItems.add(new EntryItem(cloudEntry.mName, cloudEntry.mFileSize, position++));
                    }
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only TYPE_SECTION and TYPE_ENTRY are produced by the Item subclasses, so the default
        // case does not arise from putItems.
        View view = null;

        switch (viewType) {
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_backuprestoreeditor_section, parent, false);
                break;
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_backuprestoreeditor_entry, parent, false);
                break;
            default:
                break;
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Click and long-click listeners are attached only outside edit mode.
        if (!mIsEditMode) {
            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than taken from the bound
                    // position, so a row that moved after a delete resolves to its current place.
                    // NO_POSITION is skipped because the holder no longer maps to a row.
                    int adapterPosition = holder.getAdapterPosition();
                    if (mOnItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        // Passes the view type, the adapter row and the entry index. A section row
                        // keeps the default mPosition of 0.
                        mOnItemClickListener.onItemClick(v, mItems.get(adapterPosition).mViewType,
                                adapterPosition, mItems.get(adapterPosition).mPosition);
                    }
                }
            });

            holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (mOnItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        return mOnItemClickListener.onItemLongClick(v, mItems.get(adapterPosition).mViewType,
                                adapterPosition, mItems.get(adapterPosition).mPosition);
                    }

                    // Returning false leaves the long click unconsumed when there is no listener
                    // or no valid row.
                    return false;
                }
            });
        }

        // Section rows fill only the title; entry rows fill the name, the size and the remove
        // button.
        switch (mItems.get(position).mViewType) {
            case TYPE_SECTION: {
                holder.mTextViewTitle.setText(((SectionItem) mItems.get(position)).mText);
            }
            break;
            case TYPE_ENTRY: {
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
                                            // A local delete needs no network. A cloud delete runs
                                            // only when a connection is present; otherwise a toast
                                            // is shown and no task starts.
                                            if (mIsLocalStorage || NetworkUtil.isConnected(mContext)) {
                                                DeleteFileTask deleteFileTask = new DeleteFileTask();
                                                // The thread pool executor lets the task start
                                                // without queuing behind other AsyncTasks on the
                                                // default serial executor. The task receives the row
                                                // position captured at bind time.
                                                deleteFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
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
                    // GONE rather than INVISIBLE, so the hidden button takes no space outside edit
                    // mode.
                    holder.mFrameLayoutRemoveButton.setVisibility(View.GONE);
                }

                holder.mTextViewFileName.setText(((EntryItem) mItems.get(position)).mFileName);
                // The byte count is turned into display text by FileManager.getFileSizeString.
                holder.mTextViewFileSize.setText(FileManager.getFileSizeString(((EntryItem) mItems.get(position)).mFileSize));
            }
            break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * One holder class serves both layouts. findViewById returns null for an id that a layout
     * lacks, so each view type reads only its own fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final FrameLayout mFrameLayoutRemoveButton;
        public final TextView mTextViewFileName;
        public final TextView mTextViewFileSize;
        public final TextView mTextViewTitle;

        public ViewHolder(View view) {
            super(view);

            mContainer = view.findViewById(R.id.frameLayout_Container);

            // Entry content
            mFrameLayoutRemoveButton = view.findViewById(R.id.frameLayout_RemoveButton);
            mTextViewFileName = view.findViewById(R.id.textView_FileName);
            mTextViewFileSize = view.findViewById(R.id.textView_FileSize);

            // Section title
            mTextViewTitle = view.findViewById(R.id.textView_Title);
        }
    }

    /**
     * mViewType selects the layout; mPosition is an entry's index among the entries and is left at
     * 0 for sections.
     */
    public static class Item {
        public int mViewType;
        public int mPosition;
    }

    public static class EntryItem extends Item {
        public String mFileName;
        public long mFileSize;

        public EntryItem(String fileName, long fileSize, int position) {
            mFileName = fileName;
            mFileSize = fileSize;
            mViewType = TYPE_ENTRY;
            mPosition = position;
        }
    }

    /**
     * mText is also used by DeleteFileTask to find a header to remove, compared ignoring case
     * against the same string resources.
     */
    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    /**
     * Each delete runs in its own task: the progress dialog is shown on the UI thread, the delete
     * runs in doInBackground, and the results are shown and listeners called in onPostExecute.
     */
    public class DeleteFileTask extends AsyncTask<Integer, Integer, Boolean> {
        ProgressDialog mProgressDialog = null;
        /**
         * Starts true; only the failure paths set it to false.
         */
        boolean mIsSuccessful = true;
        /**
         * Volatile so that the worker thread's wait loop sees the write made by the cloud callback
         * or by a failed start.
         */
        volatile boolean mIsDeletingFile = false;
        /**
         * The adapter and data-list positions of the local entry, for onPostExecute.
         */
        int mAdapterPosition;
        int mDataPosition;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            // The dialog cannot be dismissed by the user while the delete runs; onPostExecute
            // closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            int position = params[0];     // position in RecyclerView, include section.
            // Maps the adapter row, which counts headers, to the entry index. With rows [header,
            // b.zip, header, a.wcbk], row 3 gives 1.
            int position_type = mItems.get(position).mPosition;     // position in the data list

            if (mIsLocalStorage) {
                // The result of FileUtil.deleteFile becomes the task's result.
                mIsSuccessful = FileUtil.deleteFile(BackupRestoreActivity.mLocalFileList.get(position_type));

                // onPostExecute changes the lists on the UI thread, at these positions.
                mAdapterPosition = position;
                mDataPosition = position_type;
            } else {
                if (CloudStorageManager.getInstance().isLoggedIn(mContext)) {
                    // The flag the wait loop below polls is set before deleteFile is called, so a
                    // callback that fires first is not overwritten. A delete that does not start
                    // fails.
                    mIsDeletingFile = true;
                    // A false return means the request did not start. The flag is then cleared so
                    // the wait loop below exits at once, and the task reports failure.
                    if (!CloudStorageManager.getInstance().deleteFile(mContext,
                            BackupRestoreActivity.mCloudEntryList.get(position_type), 0,
                            new CloudListener() {
                        @Override
                        public void onProgress(int i, long l, long l1) {
                        }

                        @Override
                        public void onReturn(int i, int function, String s, Object object) {
                            // A function value of 0 counts as success; any other value marks the
                            // delete as failed.
                            if (function == 0) {
                                // The removal and cleanup here match the local path in
                                // onPostExecute.
                                BackupRestoreActivity.mCloudEntryList.remove(position_type);
                                mItems.remove(position);
                                boolean hasZip = false;
                                boolean hasWcbk = false;

                                // Scans the remaining entries to learn which formats still have
                                // files.
                                for (CloudEntry cloudEntry : BackupRestoreActivity.mCloudEntryList) {
                                    if (cloudEntry.mName.toLowerCase().endsWith(".zip")) {
                                        hasZip = true;
                                    } else if (cloudEntry.mName.toLowerCase().endsWith(".wcbk")) {
                                        hasWcbk = true;
                                    }
                                }

                                int entryPosition = 0;
                                int index = 0;
                                int sectionZipIndex = -1;
                                int sectionWcbkIndex = -1;

                                // Renumbers entries from 0 in display order and records the index
                                // of any header whose format has no files left.
                                for (Item item : mItems) {
                                    if (item instanceof EntryItem) {
                                        item.mPosition = entryPosition++;
                                    } else if (item instanceof SectionItem) {
                                        if (!hasZip && ((SectionItem) item).mText
                                                .compareToIgnoreCase(mContext.getResources().getString(R.string.Menu_Backup_format_local)) == 0) {
                                            sectionZipIndex = index;
                                        } else if (!hasWcbk && ((SectionItem) item).mText
                                                .compareToIgnoreCase(mContext.getResources().getString(R.string.Menu_Backup_format_exchange)) == 0) {
                                            sectionWcbkIndex = index;
                                        }
                                    }

                                    index++;
                                }

                                // Removing a header whose format has no files avoids showing a
                                // header with nothing under it.
                                if (sectionZipIndex != -1) {
                                    mItems.remove(sectionZipIndex);
                                }

                                if (sectionWcbkIndex != -1) {
                                    mItems.remove(sectionWcbkIndex);
                                }
                            } else {
                                mIsSuccessful = false;
                            }

                            // Clearing the flag ends the wait loop in doInBackground, on both
                            // success and failure.
                            mIsDeletingFile = false;
                        }
                    })) {
                        mIsDeletingFile = false;
                        mIsSuccessful = false;
                    }

                    // Blocks the worker thread, checking every 100 ms, until the callback or a
                    // failed start clears the flag. doInBackground therefore returns only once the
                    // outcome is known.
                    while (mIsDeletingFile) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // When not logged in, no request is made and the task fails.
                    mIsSuccessful = false;
                }
            }

            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);

            // The dialog is dismissed whatever the result.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // The RecyclerView is told about the changes only here, on the UI thread, where a
            // local delete also changes the lists; a cloud delete has changed them in its
            // listener callback, which runs on the UI thread too. On failure no refresh is issued.
            if (isSuccessful) {
                if (mIsLocalStorage) {
                    // The source list is changed first so that the scan below sees only the
                    // remaining files. mDataPosition and mAdapterPosition were set in
                    // doInBackground.
                    BackupRestoreActivity.mLocalFileList.remove(mDataPosition);
                    mItems.remove(mAdapterPosition);
                    boolean hasZip = false;
                    boolean hasWcbk = false;

                    for (File file : BackupRestoreActivity.mLocalFileList) {
                        if (file.getName().toLowerCase().endsWith(".zip")) {
                            hasZip = true;
                        } else if (file.getName().toLowerCase().endsWith(".wcbk")) {
                            hasWcbk = true;
                        }
                    }

                    int sectionZipIndex = -1;
                    int sectionWcbkIndex = -1;
                    int index = 0;
                    int entryPosition = 0;

                    for (Item item : mItems) {
                        if (item instanceof EntryItem) {
                            item.mPosition = entryPosition++;
                        } else if (item instanceof SectionItem) {
                            if (!hasZip && ((SectionItem)item).mText.compareToIgnoreCase(mContext.getResources()
                                    .getString(R.string.Menu_Backup_format_local)) == 0) {
                                sectionZipIndex = index;
                            } else if (!hasWcbk && ((SectionItem)item).mText.compareToIgnoreCase(mContext.getResources()
                                    .getString(R.string.Menu_Backup_format_exchange)) == 0) {
                                sectionWcbkIndex = index;
                            }
                        }

                        index++;
                    }

                    if (sectionZipIndex != -1) {
                        mItems.remove(sectionZipIndex);
                    }

                    if (sectionWcbkIndex != -1) {
                        mItems.remove(sectionWcbkIndex);
                    }
                }

                // The whole list is refreshed, because headers may be gone and entry positions may
                // have shifted.
                notifyDataSetChanged();
                Toast.makeText(mContext, R.string.Tip_DeleteFileFinished, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.Tip_DeleteFileFailed, Toast.LENGTH_SHORT).show();
            }

            // Both listeners are told after every attempt, whether it succeeded or failed.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onDelete();
            }

            if (mOnDeleteItemClickListener != null) {
                mOnDeleteItemClickListener.onDelete();
            }
        }
    }

    /**
     * Passing null disables the click callbacks and the onDelete call on this listener.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnDeleteItemClickListener(OnDeleteItemClickListener onDeleteItemClickListener) {
        this.mOnDeleteItemClickListener = onDeleteItemClickListener;
    }

    public interface OnItemClickListener {
        /**
         * typePosition is the entry's mPosition; for a section row it is 0.
         */
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
        /**
         * Called after every delete attempt, successful or not.
         */
        void onDelete();
    }

    public interface OnDeleteItemClickListener {
        void onDelete();
    }
}
