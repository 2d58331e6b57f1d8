/*
 * Lists contact groups as single-choice rows and marks the current one with a checked box.
 * putItems rebuilds the rows from a group list, refreshing each group's display name first, and
 * records which row is selected. Clicks pass the row position and its index among rows of the same
 * type to the registered listener, which decides what selecting means.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;
import java.util.List;

public class ImportCategoryAdapter extends RecyclerView.Adapter<ImportCategoryAdapter.ViewHolder> {
    private static final String TAG = "ImportCategoryAdapter";

    public static final int VIEW_TYPE_ENTRY = 0;
    public static final int VIEW_TYPE_SECTION = 1;

    private OnItemClickListener mOnItemClickListener;
    private List<ImportCategoryAdapter.Item> mItems = new ArrayList<>();

    /**
     * The row position whose checkbox is shown checked. It is compared directly with row
     * positions.
     */
    private int mIndexOfCategory;

    public ImportCategoryAdapter(Context context, ArrayList<GroupModel> groupList, int indexOfCategory) {
        putItems(context, groupList, indexOfCategory);
    }

    /**
     * Replaces all rows. A null or empty group list leaves the adapter empty. updateGroupName runs
     * before mNameExt is read, so each row shows the refreshed name.
     */
    public void putItems(Context context, ArrayList<GroupModel> groupList, int indexOfCategory) {
        mIndexOfCategory = indexOfCategory;

        mItems.clear();
        notifyDataSetChanged();

        if (groupList != null && groupList.size() > 0) {
            for (GroupModel group : groupList) {
                GroupManager.updateGroupName(context, group);
                mItems.add(new ImportCategoryAdapter.EntryItem(group.mNameExt));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ImportCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        switch (viewType) {
            case VIEW_TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_importcategory_entry, parent, false);
                break;
            case VIEW_TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_importcategory_section, parent, false);
                break;
            default:
                break;
        }

        ImportCategoryAdapter.ViewHolder viewHolder = new ImportCategoryAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ImportCategoryAdapter.ViewHolder holder, final int position) {
        // position is fixed when this row is bound. The notify calls in putItems rebind the rows,
        // so the listeners get current positions.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnItemClickListener) {
                    mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, position, positionToTypePosition(position));
                }
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mOnItemClickListener) {
                    if (mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType, position, positionToTypePosition(position))) {
                        return true;
                    }
                }

                return false;
            }
        });

        switch (mItems.get(position).mViewType) {
            case VIEW_TYPE_ENTRY:
                // Only entry rows are added, so a row position equals the group's index in the
                // list passed in. Example: indexOfCategory 2 checks the third group.
                holder.mCheckBox.setChecked(position == mIndexOfCategory);
                holder.mTextViewContent.setText(((ImportCategoryAdapter.EntryItem)mItems.get(position)).mText);
                break;
            case VIEW_TYPE_SECTION:
                holder.mTextViewTitle.setText(((ImportCategoryAdapter.SectionItem)mItems.get(position)).mText);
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
     * Counts same-type rows up to and including position, less one. With entry-only rows it
     * returns position itself; for example, 3 gives 3.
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
     * One holder serves both layouts. Views a layout lacks come back null and are not used for
     * that type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final CheckBox mCheckBox;
        public final TextView mTextViewContent;
        public final TextView mTextViewTitle;

        public ViewHolder(View view) {
            super(view);

            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
            mTextViewContent = (TextView) view.findViewById(R.id.textView_Content);
            mTextViewTitle = (TextView) view.findViewById(R.id.textView_Title);
        }
    }

    public static class Item {
        public int mViewType;
    }

    public static class EntryItem extends ImportCategoryAdapter.Item {
        public String mText;

        public EntryItem(String text) {
            mViewType = VIEW_TYPE_ENTRY;
            mText = text;
        }
    }

    public static class SectionItem extends ImportCategoryAdapter.Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = VIEW_TYPE_SECTION;
            mText = text;
        }
    }
}
