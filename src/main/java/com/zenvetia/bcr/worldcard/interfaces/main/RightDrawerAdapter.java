/*
 * Builds a fixed right drawer menu in its constructor: a section with the notification entry, an
 * advanced search section with five entries, and a tools section. The tools section omits
 * promotion and feedback when VersionManager.isKddiVersion is true. The notification count is read
 * from DBManager.mNotify at construction and again each time row 1 is bound, and the new value is
 * stored back into the item. Clicks go to a single listener with the row's view type, position and
 * index among rows of the same type.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Notify;

import java.util.ArrayList;
import java.util.List;

public class RightDrawerAdapter extends RecyclerView.Adapter<RightDrawerAdapter.ViewHolder> {
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;
    private List<Item> mItems = new ArrayList<>();

    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int itemPosition, int typePosition);

        boolean onItemLongClick(View view, int viewType, int itemPosition, int typePosition);
    }

    private OnItemClickListener mOnItemClickListener;

    public static class Item {
        public int mViewType;
    }

    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    public static class EntryItem extends Item {
        public String mLeftText;
        public String mRightText;

        public EntryItem(String leftText, String rightText) {
            mViewType = TYPE_ENTRY;
            mLeftText = leftText;
            mRightText = rightText;
        }
    }

    public RightDrawerAdapter(Context context) {
        mItems .clear();
        mItems.add(new SectionItem(context.getString(R.string.Tip_title_cardeditor_more)));
        Notify notify = DBManager.mNotify;
        int count = notify.queryNotifyCount();
        // A count of zero or less shows blank rather than "0"; a count of 3 shows "3".
        if (count > 0) {
            mItems.add(new EntryItem(context.getString(R.string.Com_notify_title), String.valueOf(count)));
        } else {
            mItems.add(new EntryItem(context.getString(R.string.Com_notify_title), ""));
        }

        mItems.add(new SectionItem(context.getString(R.string.Com_AdvancedSearch)));
        mItems.add(new EntryItem(context.getString(R.string.Com_DefaultGroup_UnVerified), ""));
        mItems.add(new EntryItem(context.getString(R.string.Com_DuplicateContacts), ""));
        mItems.add(new EntryItem(context.getString(R.string.Com_DuplicateNameContacts), ""));
        mItems.add(new EntryItem(context.getString(R.string.Com_RecentContacts), ""));
        mItems.add(new EntryItem(context.getString(R.string.Com_NearbyContacts), ""));
        mItems.add(new SectionItem(context.getString(R.string.Com_Tools)));
        mItems.add(new EntryItem(context.getString(R.string.Com_BackupRestore), ""));
        // This check shifts the positions that follow. Counting entries from 0, Settings has
        // typePosition 9 when the two rows are added and 7 when they are not.
        if (!VersionManager.isKddiVersion(context)) {
            mItems.add(new EntryItem(context.getString(R.string.Com_Promotion), ""));
            mItems.add(new EntryItem(context.getString(R.string.Com_Feedback), ""));
        }
        mItems.add(new EntryItem(context.getString(R.string.Com_Settings), ""));
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_cardholder_drawer_entry, parent, false);
                break;
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_cardholder_drawer_section_start, parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v,
                            mItems.get(position).mViewType,
                            position,
                            positionToTypePosition(position));
                }
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    if (mOnItemClickListener.onItemLongClick(v,
                            mItems.get(position).mViewType,
                            position,
                            positionToTypePosition(position))) {
                        return true;
                    }
                }
                return false;
            }
        });
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_ENTRY:
                // Position 1 is the notification entry given the constructor's order. The count is
                // re-queried on every bind and written back into the item, so the badge shows the
                // latest value.
                if (position == 1) {
                    Notify notify = DBManager.mNotify;
                    int count = notify.queryNotifyCount();
                    if (count > 0) {
                        ((EntryItem) mItems.get(position)).mRightText = String.valueOf(count);
                    } else {
                        ((EntryItem) mItems.get(position)).mRightText = "";
                    }
                    holder.mContainer.setId(R.id.tips_rightdrawer_notify);
                }
                holder.mTextViewLeftText.setText(((EntryItem) mItems.get(position)).mLeftText);
                holder.mTextViewRightText.setText(((EntryItem) mItems.get(position)).mRightText);
                break;
            case TYPE_SECTION:
                holder.mTextViewText.setText(((SectionItem) mItems.get(position)).mText);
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
     * Same counting as in the left drawer. With rows [section, entry, section, entry], position 3
     * counts entries at 1 and 3, giving 1.
     */
    public int positionToTypePosition(int position) {
        int viewType = mItems.get(position).mViewType;
        int itemCount = -1;
        for (int i = 0; i <= position; ++i) {
            if (viewType == mItems.get(i).mViewType) {
                itemCount++;
            }
        }
        return itemCount;
    }

    /**
     * Fields whose ids are absent from the inflated layout are null; binding reads only those that
     * the row's type uses.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final TextView mTextViewText;
        public final TextView mTextViewLeftText;
        public final TextView mTextViewRightText;

        public ViewHolder(View view) {
            super(view);
            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);
            mTextViewLeftText = (TextView) view.findViewById(R.id.textView_LeftText);
            mTextViewRightText = (TextView) view.findViewById(R.id.textView_RightText);
        }
    }
}
