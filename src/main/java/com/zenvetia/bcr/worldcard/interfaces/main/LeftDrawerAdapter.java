/*
 * Builds the left drawer rows from group models, one entry row per group except ids 2 and 3, each
 * showing the group's display name and its card count in parentheses. Section rows are supported
 * by the item types, but putItems never adds one. Each bound row forwards clicks and long clicks
 * to one listener with the row's view type, adapter position and index among rows of the same
 * type.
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
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;
import java.util.List;

public class LeftDrawerAdapter extends RecyclerView.Adapter<LeftDrawerAdapter.ViewHolder> {
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;
    /**
     * The only data source for the adapter; putItems clears and refills it in place.
     */
    private List<Item> mItems = new ArrayList<>();

    /**
     * typePosition counts only rows of the same view type, so it can index a list that holds one
     * kind of row.
     */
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
        public int mGroupID;

        public EntryItem(String leftText, String rightText, int groupId) {
            mViewType = TYPE_ENTRY;
            mLeftText = leftText;
            mRightText = rightText;
            mGroupID = groupId;
        }
    }

    public LeftDrawerAdapter(Context context, ArrayList<GroupModel> groupModels) {
        putItems(context, groupModels);
    }

    /**
     * Clears then rebuilds, so calling it again replaces the rows rather than appending. For
     * example, groups with ids 1, 2, 3 and 4 yield two rows, for 1 and 4.
     */
    public void putItems(Context context, ArrayList<GroupModel> groupModels) {
        mItems .clear();
        for (GroupModel group: groupModels) {

            // Groups 2 and 3 are not listed in the drawer
            if (group.mID == 2
                    || group.mID == 3) {
                continue;
            }

            // Runs before mNameExt is read below, so the row label reflects whatever name this
            // update sets on the model.
            GroupManager.updateGroupName(context, group);

            // A group with 12 cards gets "(12)" as its right text.
            mItems.add(new EntryItem(group.mNameExt, "(" + group.mNumberOfCards + ")", group.mID));
        }
    }

    /**
     * Casts to EntryItem, so a section row at this position would throw ClassCastException; with
     * the rows putItems builds, every position is an entry.
     */
    public int getGroupID(int position) {
        return ((EntryItem) mItems.get(position)).mGroupID;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than the two constants leaves view null.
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
        // Listeners are recreated on each bind and capture the position being bound, which is then
        // passed to the listener.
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
        // Skips the text binding for a position past the end of mItems.
        if (position < mItems.size()) {
            Item item = mItems.get(position);
            switch (item.mViewType) {
                case TYPE_ENTRY:
                    EntryItem entryItem = (EntryItem) item;
                    holder.mTextViewLeftText.setText(entryItem.mLeftText);
                    if (position == 1) {
                        // Tips
                        holder.mTextViewLeftText.setId(R.id.tips_leftdrawer_category);
                    }
                    holder.mTextViewRightText.setText(entryItem.mRightText);
                    break;
                case TYPE_SECTION:
                    SectionItem sectionItem = (SectionItem) item;
                    holder.mTextViewText.setText(sectionItem.mText);
                    break;
            }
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
     * Counts rows of the same type up to and including position, minus one. For types [section,
     * entry, entry, section, entry], position 4 counts entries at 1, 2 and 4, giving 2.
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
     * findViewById returns null for ids absent from the inflated layout, so onBindViewHolder reads
     * only the fields that the row's type uses.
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
