/*
 * Flattens notification models into one RecyclerView list of section headers and entries, grouped
 * as backup, birthday, anniversary and contact. putItems builds mItems, which getItemViewType,
 * onCreateViewHolder and onBindViewHolder all read by adapter position. Binding fills the texts,
 * paints an entry red when its creation day is earlier than today, and loads the card thumbnail
 * twice: at once, and then through a LoadImageTask on the serial executor. mTaskMap tracks that
 * task so onViewRecycled can cancel it. The delete and close buttons remove rows through
 * DBManager.mNotify, then reload NotifyActivity.mNotifyList and rebuild, or finish the activity
 * when nothing remains; taps and long presses go to OnItemClickListener.
 */
package com.zenvetia.bcr.worldcard.interfaces.notify;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.NotifyActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class NotifyAdapter extends RecyclerView.Adapter<NotifyAdapter.ViewHolder> {
    /**
     * View type stored in each Item.mViewType; it picks the layout in onCreateViewHolder and the
     * branch in onBindViewHolder.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    /**
     * Flat list in display order; an index here is the adapter position.
     */
    private List<Item> mItems = new ArrayList<>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Holds the pending thumbnail task per holder. Entries leave the map when a task finishes or
     * its holder is recycled.
     */
    private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<>();

    /**
     * The list is built at construction. The context must be a NotifyActivity, because binding and
     * the delete handlers cast it to one.
     */
    public NotifyAdapter(Context context, ArrayList<NotifyModel> notifyList) {
        mContext = context;
        putItems(notifyList);
    }

    public static class Item {
        public int mViewType;
    }

    /**
     * mType carries the notification type (0 to 3), while mViewType is always TYPE_ENTRY.
     */
    public static class EntryItem extends Item {
        public String mNotifyID;
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        public int mType;
        public String mCreateDate;

        public EntryItem(String notifyID, String cardID, String primaryText, String secondaryText, String tertiaryText, int type, String createDate) {
            mViewType = TYPE_ENTRY;
            mNotifyID = notifyID;
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
            mType = type;
            mCreateDate = createDate;
        }
    }

    /**
     * mType is the notification type of the group under this header; binding uses it to show the
     * close control and to choose which type to delete.
     */
    public static class SectionItem extends Item {
        public String mText;
        public int mType;

        public SectionItem(String text, int type) {
            mViewType = TYPE_SECTION;
            mText = text;
            mType = type;
        }
    }


    /**
     * One holder class serves both layouts. A view missing from the inflated layout leaves its
     * field null, which the null checks in the constructor and in onViewRecycled allow for.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;

        //Section View
        public final TextView mTextViewText;
        public final TextView mTextViewClose;

        //Entry View
        public final FrameLayout mFrameLayoutProfile;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewActionIcon;
        public final FrameLayout mImageViewActionButton;
        public final ColorStateList mDefaultPrimaryColors;
        public final ColorStateList mDefaultSecondaryColors;
        public final ColorStateList mDefaultTertiaryColors;
        public final Typeface mDefaultPrimaryTypeface;
        public final Typeface mDefaultSecondaryTypeface;
        public final Typeface mDefaultTertiaryTypeface;

        public ViewHolder(View view) {
            super(view);

            mContainer = view.findViewById(R.id.frameLayout_Container);

            mTextViewText = view.findViewById(R.id.textView_Text);
            mTextViewClose = view.findViewById(R.id.textView_Close);

            mFrameLayoutProfile = view.findViewById(R.id.FrameLayout_Profile);
            mImageViewProfile = view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = view.findViewById(R.id.textView_TertiaryText);
            mImageViewActionIcon = view.findViewById(R.id.imageView_ActionIcon);
            mImageViewActionButton = view.findViewById(R.id.frameLayout_ActionButton);

            // Colors and typefaces are captured while the views still have their layout defaults,
            // so that a recycled holder which was painted red can be restored.
            mDefaultPrimaryColors = mTextViewPrimaryText != null ? mTextViewPrimaryText.getTextColors() : null;
            mDefaultSecondaryColors = mTextViewSecondaryText != null ? mTextViewSecondaryText.getTextColors() : null;
            mDefaultTertiaryColors = mTextViewTertiaryText != null ? mTextViewTertiaryText.getTextColors() : null;
            mDefaultPrimaryTypeface = mTextViewPrimaryText != null ? mTextViewPrimaryText.getTypeface() : null;
            mDefaultSecondaryTypeface = mTextViewSecondaryText != null ? mTextViewSecondaryText.getTypeface() : null;
            mDefaultTertiaryTypeface = mTextViewTertiaryText != null ? mTextViewTertiaryText.getTypeface() : null;
        }//~ViewHolder(...)
    }//~ ViewHolder Class

    /**
     * Rebuilds mItems from scratch. A null list leaves the adapter empty. Models are bucketed by
     * type, and each non-empty bucket contributes one SectionItem followed by its entries.
     */
    public void putItems(ArrayList<NotifyModel> notifyList) {
        mItems.clear();

        if (notifyList == null) {
            return;
        }//if

        List<Item> tempList = new ArrayList<>();

        ArrayList<NotifyModel> backupList = new ArrayList<>();
        ArrayList<NotifyModel> birthdayList = new ArrayList<>();
        ArrayList<NotifyModel> anniversaryList = new ArrayList<>();
        ArrayList<NotifyModel> contactList = new ArrayList<>();

        // Notify types: 0 backup, 1 birthday, 2 anniversary, 3 contact
        for (NotifyModel notify : notifyList) {
            if (notify.mNotifyType == 0) {
                backupList.add(notify);
            } else if (notify.mNotifyType == 1) {
                birthdayList.add(notify);
            } else if (notify.mNotifyType == 2) {
                anniversaryList.add(notify);
            } else if (notify.mNotifyType == 3) {
                contactList.add(notify);
            }//if ~ else
        }//for


        // Backup entries are not sorted, and each one shows the same last backup time read from
        // preferences.
        if (backupList.size() > 0) {
            //备份
            String text = mContext.getResources().getString(R.string.Com_notify_backup_title);
            tempList.add(new SectionItem(text, 0));

            for (NotifyModel notifyModel : backupList) {
                String primaryText = mContext.getResources().getString(R.string.Com_LastBackupTime) + " : ";
                String lastTime = AppPreferenceManager.getInstance().getLastBackupTime(mContext);
                if (StringUtil.isValid(lastTime)) {
                    try {
                        // Converts the stored UTC timestamp into local yyyy/MM/dd HH:mm:ss; if
                        // parsing fails, the no-backup tip is shown instead.
                        primaryText += DateTimeUtil.changeDateFormat(lastTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm':'ss", TimeZone.getDefault());
                    } catch (ParseException e) {
                        primaryText += mContext.getResources().getString(R.string.Tip_NoLastBackupTime);
                        e.printStackTrace();
                    }
                } else {
                    primaryText += mContext.getResources().getString(R.string.Tip_NoLastBackupTime);
                }

                String secondaryText = mContext.getResources().getString(R.string.Com_notify_backup_content);

                // Backup rows have no tertiary line, so an empty string is passed.
                tempList.add(new EntryItem(notifyModel.mNotifyID, notifyModel.mNotifyCardID, primaryText, secondaryText, "", notifyModel.mNotifyType, notifyModel.mCreateDate));
            }//for
        }//if

        if (birthdayList.size() > 0) {
            //通讯录生日
            Collections.sort(birthdayList, new CreateDateComparator());

            String text = mContext.getResources().getString(R.string.Com_notify_birthday);
            tempList.add(new SectionItem(text, 1));

            for (NotifyModel notifyModel : birthdayList) {
                String primaryText = notifyModel.mCardModel.mDisplayName;
                String secondaryText = notifyModel.mCardModel.mDisplayCompany;
                String tertiaryText = mContext.getResources().getString(R.string.Com_notify_birthday) + " : ";
                // The notification value is rendered through
                // DateTimeUtil.convertViewerDateToString after the type label.
                tertiaryText += DateTimeUtil.convertViewerDateToString(notifyModel.mNotifyValue);

                tempList.add(new EntryItem(notifyModel.mNotifyID, notifyModel.mNotifyCardID, primaryText, secondaryText, tertiaryText, notifyModel.mNotifyType, notifyModel.mCreateDate));
            }//for
        }//if

        if (anniversaryList.size() > 0) {
            //通讯录纪念日
            Collections.sort(anniversaryList, new CreateDateComparator());
            String text = mContext.getResources().getString(R.string.Com_notify_anniversary);
            tempList.add(new SectionItem(text, 2));

            for (NotifyModel notifyModel : anniversaryList) {
                String primaryText = notifyModel.mCardModel.mDisplayName;
                String secondaryText = notifyModel.mCardModel.mDisplayCompany;
                String tertiaryText = mContext.getResources().getString(R.string.Com_notify_anniversary) + " : ";
                tertiaryText += DateTimeUtil.convertViewerDateToString(notifyModel.mNotifyValue);

                tempList.add(new EntryItem(notifyModel.mNotifyID, notifyModel.mNotifyCardID, primaryText, secondaryText, tertiaryText, notifyModel.mNotifyType, notifyModel.mCreateDate));
            }//for
        }//if

        if (contactList.size() > 0) {
            //通讯录
            Collections.sort(contactList, new CreateDateComparator());
            String text = mContext.getResources().getString(R.string.Com_notify_contact_title);
            tempList.add(new SectionItem(text, 3));

            for (NotifyModel notifyModel : contactList) {
                String primaryText = notifyModel.mCardModel.mDisplayName;
                String secondaryText = notifyModel.mCardModel.mDisplayCompany;
                String value = "";

                // When the created time is null, value stays empty, and the tertiary line is the
                // label followed by " : ".
                if (notifyModel.mCardModel.mCreatedTime != null) {
                    String oldFormat;
                    // A 20-character string matches the pattern without milliseconds, and 24
                    // characters match the one with three millisecond digits. Any other length
                    // falls back to the first pattern; if that fails to parse, value stays empty.
                    if (notifyModel.mCardModel.mCreatedTime.length() == 20) {
                        oldFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'"; //2017-11-21T10:21:31Z
                    } else if (notifyModel.mCardModel.mCreatedTime.length() == 24) {
                        oldFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; //2017-11-21T10:21:31.567Z
                    } else {
                        oldFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'"; //2017-11-21T10:21:31Z
                    }

                    try {
                        // Only the local calendar day is kept for display.
                        value = DateTimeUtil.changeDateFormat(notifyModel.mCardModel.mCreatedTime, oldFormat, TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd", TimeZone.getDefault());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }//if

                String tertiaryText = mContext.getResources().getString(R.string.Com_CreatedTime) + " : " + value;

                tempList.add(new EntryItem(notifyModel.mNotifyID, notifyModel.mNotifyCardID, primaryText, secondaryText, tertiaryText, notifyModel.mNotifyType, notifyModel.mCreateDate));
            }//for
        }//if


        // mItems is cleared again and then filled from tempList, which is built on the side while
        // the buckets are processed.
        mItems.clear();
        for (Item item : tempList) {
            mItems.add(item);
        }//for

    }//putItems(...)


    @Override
    public int getItemViewType(int position) {
        // Returns TYPE_ENTRY or TYPE_SECTION exactly as each item stored it.
        return mItems.get(position).mViewType;
    }//~ getItemViewType(...)

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        switch (viewType) {
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notify_entry, parent, false);
                break;

            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notify_section, parent, false);
                break;
        }//~ switch

        return new ViewHolder(view);
    }//~ onCreateViewHolder(...)

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Rank of this row among rows of the same view type, computed at bind time and passed to
        // the long-press callback.
        final int typePosition = positionToTypePosition(position);

        // Taps are forwarded only for entries, passing the row's view type with its card and
        // notification IDs; taps on headers do nothing.
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null && mItems.get(position) instanceof EntryItem) {
                    EntryItem entryItem = (EntryItem) mItems.get(position);
                    mOnItemClickListener.onItemClick(view, entryItem.mViewType, entryItem.mCardID, entryItem.mNotifyID);
                }

            }
        });

        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press is consumed only when a listener exists and its onItemLongClick
                // returns true.
                return mOnItemClickListener != null && mOnItemClickListener.onItemLongClick(view, mItems.get(position).mViewType, position, typePosition);
            }
        });

        switch (getItemViewType(position)) {
            case TYPE_ENTRY: {
                final EntryItem entryItem = (EntryItem) mItems.get(position);

                // A row is highlighted only when NotifyActivity shows its card viewer and its
                // selected notification ID equals this entry's ID.
                if (((NotifyActivity) mContext).mIsCardViewerLayoutExist && ((NotifyActivity) mContext).mSelectedNotifyID.equals(entryItem.mNotifyID)) {
                    viewHolder.mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.background_ListView_Item_Selected));
                } else {
                    viewHolder.mContainer.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                }//If

                if (StringUtil.isValid(entryItem.mPrimaryText)) {
                    viewHolder.mTextViewPrimaryText.setText(entryItem.mPrimaryText);
                } else {
                    viewHolder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }//if ~ else
                viewHolder.mTextViewSecondaryText.setText(entryItem.mSecondaryText);
                viewHolder.mTextViewTertiaryText.setText(entryItem.mTertiaryText);

                //now date
                String nowDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));

                //the notify date
                String notifyDate = "";
                try {
                    // The creation date is parsed with the millisecond pattern. If that fails,
                    // notifyDate stays empty, and an empty string compares below any non-empty
                    // date.
                    notifyDate = DateTimeUtil.changeDateFormat(entryItem.mCreateDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                //check out date
                if (notifyDate.compareToIgnoreCase(nowDate) < 0) {
                    viewHolder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                    viewHolder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
                    viewHolder.mTextViewPrimaryText.setTextColor(mContext.getResources().getColor(R.color.red));

                    viewHolder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                    viewHolder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
                    viewHolder.mTextViewSecondaryText.setTextColor(mContext.getResources().getColor(R.color.red));

                    viewHolder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                    viewHolder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);
                    viewHolder.mTextViewTertiaryText.setTextColor(mContext.getResources().getColor(R.color.red));
                } else {
                    // Holders are reused, so current entries must be restored to the captured
                    // defaults rather than keep a previous row's red styling.
                    viewHolder.mTextViewPrimaryText.setTypeface(viewHolder.mDefaultPrimaryTypeface);
                    viewHolder.mTextViewPrimaryText.setTextColor(viewHolder.mDefaultPrimaryColors);
                    viewHolder.mTextViewSecondaryText.setTypeface(viewHolder.mDefaultSecondaryTypeface);
                    viewHolder.mTextViewSecondaryText.setTextColor(viewHolder.mDefaultSecondaryColors);
                    viewHolder.mTextViewTertiaryText.setTypeface(viewHolder.mDefaultTertiaryTypeface);
                    viewHolder.mTextViewTertiaryText.setTextColor(viewHolder.mDefaultTertiaryColors);
                }//if

                //不是备份的資料type, 要顯示卡片照片
                if (entryItem.mType == 0) {
                    viewHolder.mImageViewProfile.setVisibility(View.GONE);
                    viewHolder.mFrameLayoutProfile.setVisibility(View.GONE);
                } else {
                    viewHolder.mImageViewProfile.setVisibility(View.VISIBLE);
                    viewHolder.mFrameLayoutProfile.setVisibility(View.VISIBLE);
                    // Thumbnail is loaded synchronously, with a placeholder drawable when it comes
                    // back null.
                    Bitmap bitmap = loadBitmap(((EntryItem) mItems.get(position)).mCardID);
                    if (bitmap == null) {
                        viewHolder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                    } else {
                        viewHolder.mImageViewProfile.setImageBitmap(bitmap);
                    }
                }//If

                //Load Image Task
                LoadImageTask loadImageTask = new LoadImageTask(viewHolder, position);
                loadImageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                mTaskMap.put(viewHolder, loadImageTask);

                viewHolder.mImageViewActionButton.setId(position);
                viewHolder.mTextViewSecondaryText.setSingleLine();

                ((ImageView) viewHolder.mImageViewActionButton.findViewById(R.id.imageView_ActionIcon)).setBackgroundResource(R.drawable.selector_list_entry_remove);
                // Deletes this single notification, then either finishes the activity when the
                // count drops to zero or reloads the shared list and rebuilds every row.
                viewHolder.mImageViewActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EntryItem entryItem = (EntryItem) mItems.get(position);

                        DBManager.mNotify.deleteNotifyByNotifyID(entryItem.mNotifyID);

                        if (DBManager.mNotify.queryNotifyCount() <= 0) {
                            ((NotifyActivity) mContext).finish();
                        } else {
                            NotifyActivity.mNotifyList = DBManager.mNotify.queryNotify(mContext);
                            putItems(NotifyActivity.mNotifyList);
                            notifyDataSetChanged();
                        }//if
                    }//onClick(...)
                });
                break;
            }//case

            case TYPE_SECTION: {
                SectionItem sectionItem = (SectionItem) mItems.get(position);
                viewHolder.mTextViewText.setText(sectionItem.mText);

                // INVISIBLE hides the close control on the backup header but keeps its space in
                // the layout.
                if (sectionItem.mType == 0) {
                    viewHolder.mTextViewClose.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.mTextViewClose.setVisibility(View.VISIBLE);
                }//if

                viewHolder.mTextViewClose.setId(position);
                viewHolder.mTextViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SectionItem sectionItem = (SectionItem) mItems.get(position);
                        // Close removes every notification of the section's type. The backup type
                        // 0 matches no branch, so nothing is deleted before the count check and
                        // reload.
                        if (sectionItem.mType == 1) {
                            DBManager.mNotify.deleteNotifyByType(1);
                        } else if (sectionItem.mType == 2) {
                            DBManager.mNotify.deleteNotifyByType(2);
                        } else if (sectionItem.mType == 3) {
                            DBManager.mNotify.deleteNotifyByType(3);
                        }//if ~else

                        if (DBManager.mNotify.queryNotifyCount() <= 0) {
                            ((NotifyActivity) mContext).finish();
                        } else {
                            NotifyActivity.mNotifyList = DBManager.mNotify.queryNotify(mContext);
                            putItems(NotifyActivity.mNotifyList);
                            notifyDataSetChanged();
                        }//if ~ else
                    }//onClick(...)
                });
                break;
            }//case


        }//~ switch

    }//~ onBindViewHolder(...)

    /**
     * Counts the rows from 0 through position that share this row's view type, minus one. For
     * [section, entry, entry, section, entry], position 4 gives entries at 1, 2 and 4, so 2, and
     * position 3 gives 1.
     */
    public int positionToTypePosition(int position) {
        final int type = mItems.get(position).mViewType;
        int typePosition = -1;
        for (int i = 0; i <= position; i++) {
            if (type == mItems.get(i).mViewType) typePosition++;
        }
        return typePosition;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }//~ getItemCount(...)

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }//~ setOnItemClickListener(...)

    /**
     * Cancels the pending thumbnail task and clears the image, so a reused holder does not show
     * the previous card before its new load completes.
     */
    @Override
    public void onViewRecycled(final ViewHolder holder) {
        super.onViewRecycled(holder);
        AsyncTask task = mTaskMap.get(holder);
        if (task != null) {
            task.cancel(true);
        }//if
        mTaskMap.remove(holder);
        //remove imageview
        if (holder.mImageViewProfile != null) {
            holder.mImageViewProfile.setImageDrawable(null);
            holder.mImageViewProfile.setImageBitmap(null);
        }
    }//onViewRecycled(...)

    /**
     * Returns null when the thumbnail load runs out of memory, and callers then keep or show a
     * placeholder. It is called both on the main thread and from doInBackground.
     */
    private Bitmap loadBitmap(final String cardID) {
        Bitmap bitmap = null;

        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, cardID);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }//try ~ catch

        return bitmap;
    }//~ loadBitmap(...)


    /**
     * The card ID is captured in the constructor on the main thread, so the background work never
     * reads mItems.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private ViewHolder mViewHolder = null;
        private String mCardID = null;

        public LoadImageTask(ViewHolder mViewHolder, int mPosition) {
            this.mViewHolder = mViewHolder;
            this.mCardID = ((EntryItem) mItems.get(mPosition)).mCardID;
        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            return loadBitmap(mCardID);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the image set during binding in place.
            if (result != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(result);
            }//if

            mTaskMap.remove(mViewHolder);
        }//onPostExecute(...)
    }//LoadImageTask Class


    /**
     * onItemClick receives the card and notification IDs of an entry. onItemLongClick receives the
     * adapter position and the typePosition rank, and returns whether it consumed the press.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, String cardID, String notifyID);

        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }//OnItemClickListener Interface
}//Class
