/*
 * Shows the visible groups as a checklist in a RecyclerView and returns the checked ones for
 * saving. putItems loads the groups and builds one Item per group at the same index, checked when
 * its ID is in the selected list; the group with ID 100 is tracked as unfiled. When
 * CategoryPickerActivity.mIsXor is set, the checkbox listener keeps unfiled exclusive: it is
 * checked whenever nothing else is, and checking it clears the others. getToInsertCategoryList
 * pairs mItems with the group list by index.
 */
package com.zenvetia.bcr.worldcard.interfaces.categorypicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;
import java.util.List;

public class CategoryPickerAdapter extends RecyclerView.Adapter<CategoryPickerAdapter.ViewHolder> {
    private static final String TAG = "CategoryPickerAdapter";

    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Row state; index i here must match index i of mVisibleCategoryList for
     * getToInsertCategoryList.
     */
    private List<Item> mItems = new ArrayList<>();
    private ArrayList<GroupModel> mVisibleCategoryList;
    /**
     * Index of the group with ID 100, or 0 when no such group is visible, in which case the first
     * row plays the unfiled role.
     */
    private int mIndexOfUnFiledCategory;

    /**
     * True while onBindViewHolder runs, so the checkbox listener fired by setChecked during
     * binding does not call notifyDataSetChanged, which RecyclerView rejects while computing a
     * layout.
     */
    private boolean mOnBind = false;

    public CategoryPickerAdapter(Context context, ArrayList<Integer> selectedCategoryIDList) {
        mContext = context;
        putItems(selectedCategoryIDList);
    }

    public static class Item {
        public String mText;
        public boolean mIsChecked;

        public Item(String text, boolean isChecked) {
            mText = text;
            mIsChecked = isChecked;
        }
    }

    /**
     * Builds a new GroupModel with the ID and name of each checked group, refreshing the name
     * through GroupManager.updateGroupName. It loops over the group list, so an item past that
     * list's end is not read.
     */
    public ArrayList<GroupModel> getToInsertCategoryList () {
        ArrayList<GroupModel> toInsertGroupModelList = new ArrayList<>();
        for (int i = 0; i < mVisibleCategoryList.size(); i++) {
            GroupModel groupModel = mVisibleCategoryList.get(i);
            if (mItems.get(i).mIsChecked) {
                GroupModel newGroupModel = new GroupModel();
                newGroupModel.mID = groupModel.mID;
                newGroupModel.mNameExt = groupModel.mNameExt;
                GroupManager.updateGroupName(mContext, newGroupModel);
                toInsertGroupModelList.add(newGroupModel);
            }
        }
        return toInsertGroupModelList;
    }

    public void putItems(ArrayList<Integer> selectedCategoryIDList) {
        // Rebuilds from scratch. With a null selectedCategoryIDList the group list is still
        // loaded, but no items are added, so no rows show.
        mItems.clear();
        mVisibleCategoryList = loadVisibleGroups(mContext);
        mIndexOfUnFiledCategory = 0;
        if (selectedCategoryIDList != null) {
            boolean isNoneChecked = true;
            for (int i = 0; i < mVisibleCategoryList.size(); i++) {
                GroupModel visibleCategory = mVisibleCategoryList.get(i);
                // The index of ID 100 is kept for the unfiled rules below.
                if (visibleCategory.mID == 100) {
                    mIndexOfUnFiledCategory = i;
                }
                GroupManager.updateGroupName(mContext, visibleCategory);
                boolean isChecked = false;
                // check if the category is selected or not.
                for (Integer selectedCategory : selectedCategoryIDList) {
                    if (visibleCategory.mID == selectedCategory) {
                        isChecked = true;
                        isNoneChecked = false;

                        break;
                    }
                }
                mItems.add(new Item(visibleCategory.mNameExt, isChecked));
            }
            // Example with mIsXor set and rows [Unfiled, A, B]: an empty selection matches no row,
            // so row 0 is checked. A selection of A's ID checks only A and leaves unfiled clear.
            if (isNoneChecked) {
                // check unfiled
                if (CategoryPickerActivity.mIsXor) {
                    if (mItems != null && mIndexOfUnFiledCategory < mItems.size()) {
                        mItems.get(mIndexOfUnFiledCategory).mIsChecked = true;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the unfiled index is not a valid row, which covers an empty list. The
     * group list is reloaded before the row is appended, since getToInsertCategoryList pairs both
     * lists by index. A checked new row clears unfiled.
     */
    public void addNewItem(String newCategory, boolean isChecked) {
        if (mItems != null && mIndexOfUnFiledCategory < mItems.size()) {
            mVisibleCategoryList = loadVisibleGroups(mContext);
            // If are adding a checked category, then unchecked unfiled
            if (isChecked) {
                mItems.get(mIndexOfUnFiledCategory).mIsChecked = false;
            }
            mItems.add(new Item(newCategory, isChecked));
            notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout mContainer;
        public final CheckBox mCheckBox;
        public final TextView mTextViewText;

        public ViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container);
            mCheckBox = itemView.findViewById(R.id.checkBox);
            mTextViewText = itemView.findViewById(R.id.textView_Text);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent
                .getContext()).inflate(R.layout.item_categorypicker_entry, parent, false));

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        mOnBind = true;

        // A tap anywhere on the row toggles the checkbox through performClick, which runs its
        // change listener, and then reports the position to the item listener. The position is the
        // one captured at bind time.
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.mCheckBox != null) {
                    viewHolder.mCheckBox.performClick();
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, position);
                }
            }
        });

        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnItemClickListener != null) {
                    return mOnItemClickListener.onItemLongClick(view, position);
                }
                return false;
            }
        });

        if (viewHolder.mCheckBox != null) {
            // The view ID carries the row position, so the listener finds its item from the button
            // it is handed.
            viewHolder.mCheckBox.setId((position));
            viewHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int checkBoxID = buttonView.getId();

                    buttonView.setChecked(isChecked);
                    if (checkBoxID < mItems.size()) {
                        mItems.get(checkBoxID).mIsChecked = isChecked;
                    } else {
                        return;
                    }

                    // Scans for any checked row and whether unfiled is the only one; the scan
                    // stops at the first checked row other than unfiled.
                    boolean isNoneChecked = true;
                    boolean onlyCheckedUnfiled = true;
                    for (int i = 0; i < mItems.size(); i++ ) {
                        if (mItems.get(i).mIsChecked) {
                            isNoneChecked = false;
                            if (i != mIndexOfUnFiledCategory) {
                                onlyCheckedUnfiled = false;
                                break;
                            }
                        }
                    }
                    if (isNoneChecked) {
                        // check unfiled
                        if (CategoryPickerActivity.mIsXor) {
                            if (mItems != null && mIndexOfUnFiledCategory < mItems.size()) {
                                mItems.get(mIndexOfUnFiledCategory).mIsChecked = true;
                            }
                        }
                    } else {
                        // Example with rows [Unfiled, A, B] and unfiled checked: checking A finds
                        // A checked besides unfiled, so unfiled is cleared. With A checked,
                        // checking unfiled clears every row, then re-checks unfiled. Unchecking
                        // the last checked row leaves none, so the branch above re-checks unfiled.
                        if (CategoryPickerActivity.mIsXor) {
                            if (mItems != null && mIndexOfUnFiledCategory < mItems.size()) {
                                if (mItems.get(mIndexOfUnFiledCategory).mIsChecked && !onlyCheckedUnfiled) {
                                    if (checkBoxID == mIndexOfUnFiledCategory) {
                                        // Re-select Unfiled and unchecked others
                                        for (Item item : mItems) {
                                            item.mIsChecked = false;
                                        }
                                        mItems.get(mIndexOfUnFiledCategory).mIsChecked = true;
                                    } else {
                                        // Unchecked unfiled
                                        mItems.get(mIndexOfUnFiledCategory).mIsChecked = false;
                                    }
                                }
                            }
                        }
                    }
                    if (!mOnBind) {
                        // Skip the notifyDataSetChanged() while the adapter is in onBindViewHolder.
                        notifyDataSetChanged();
                    }
                }
            });
            // Runs after the listener is set, so when the recycled checkbox's state differs, the
            // listener fires for this row's ID; mOnBind holds off the refresh.
            viewHolder.mCheckBox.setChecked(mItems.get(position).mIsChecked);
        }
        viewHolder.mTextViewText.setText(mItems.get(position).mText);
        
        mOnBind = false;
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        boolean onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Queries groups with the saved login sync flag and copies the allowed ones in query order;
     * callers get a new list each time.
     */
    public static ArrayList<GroupModel> loadVisibleGroups(Context context) {
        AppPreferenceManager.getInstance();
        boolean isLogin = AppPreferenceManager.getLoginSyncValue(context);
        ArrayList<GroupModel> allGroups = DBManager.mGroup.queryGroups(isLogin);

        ArrayList<GroupModel> visibleGroup = new ArrayList<>();
        for (GroupModel groupModel : allGroups) {
            // Hide the groups with IDs 1, 2 and 3
            if (groupModel.mID != 1 && groupModel.mID != 2 && groupModel.mID != 3) {
                visibleGroup.add(groupModel);
            }
        }

        return visibleGroup;
    }
}
