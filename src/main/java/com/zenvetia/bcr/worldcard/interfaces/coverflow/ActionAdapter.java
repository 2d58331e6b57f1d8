package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;

import java.util.ArrayList;

/**
 * Class for setting the adapter of action button recycle view.
 */
public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {

    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    private ArrayList<Item> mItems = new ArrayList<>();

    private Context mContext;

    private OnItemClickListener mOnItemClickListener;

    /**
     * The Holder of view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout mContainer;

        public final FrameLayout mAvatarFrame;

        public final TextView mTextViewPrimaryText;

        public final TextView mTextViewSecondaryText;

        public ViewHolder(View itemView) {
            super(itemView);

            mContainer = (LinearLayout) itemView.findViewById(R.id.frameLayout_Container);

            mAvatarFrame = (FrameLayout) itemView.findViewById(R.id.frameLayout_Avatar);

            mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);

            mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
        }
    }

    /**
     * Constructor.
     */
    public ActionAdapter(final Context context, final ArrayList<CardFieldModel> descriptorList) {
        this.mContext = context;
        putItems(descriptorList);
    }

    /**
     * Set the collection of action button to recycle view.
     *
     * @param descriptorList The collection of action button.
     * @return void
     */
    public void putItems(final ArrayList<CardFieldModel> descriptorList) {
        // Every field produces an entry followed by a section divider, so entries sit at even
        // positions. For example, 3 fields give 6 rows.
        this.mItems.clear();
        if (descriptorList != null) {
            for (CardFieldModel cardField : descriptorList) {
                this.mItems.add(new EntryItem(cardField));
                this.mItems.add(new SectionItem());
            }
        }
    }

    /**
     * Get the type of view holder of specific position of recycle view.
     *
     * @param position The position.
     * @return int The type of view holder.
     */
    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    /**
     * Creates a new view holder.
     *
     * @param parent   The parent.
     * @param viewType The view type.
     */
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = null;
        // Create a new item view
        switch (viewType) {
        case TYPE_ENTRY:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardviewer_entry, parent, false);
            break;

        case TYPE_SECTION:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardviewer_section_end, parent, false);
            break;
        }
        final ViewHolder viewHolder = new ViewHolder(itemView);

        return viewHolder;
    }

    /**
     * Replaces the content of a view.
     *
     * @param viewHolder The view holder.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // The listener reads the position from the view id, not from a captured variable, so a
        // recycled holder reports its current row.
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, mItems.get(view.getId()).mViewType, view.getId(), positionToTypePosition(view.getId()));
                }
            }
        });

        // The container id carries the absolute position for the click listener
        viewHolder.mContainer.setId(position);

        // Section rows keep their inflated look; only entry rows are filled in.
        if (mItems.get(position).mViewType == TYPE_ENTRY) {
            viewHolder.mAvatarFrame.setVisibility(View.GONE);
            viewHolder.mTextViewPrimaryText.setText(((EntryItem) mItems.get(position)).mPrimaryText);
            viewHolder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
        }
    }

    /**
     * Get the item count.
     *
     * @return The item count.
     */
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Defines the listener interface.
     */
    public interface OnItemClickListener {

        /**
         * Declared for callers; this adapter never calls the long-click method.
         */
        public boolean onItemLongClick(View view, int viewType, int absolutePosition, int typePosition);

        public void onItemClick(View view, int viewType, int absolutePosition, int typePosition);
    }

    /**
     * Set listener.
     *
     * @param onItemClickListener The item click listener.
     */
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Base class of the list items.
     */
    public static class Item {

        public int mViewType;

        public int mPosition;
    }

    /**
     * Class for storing entry item.
     */
    public class EntryItem extends Item {

        public String mPrimaryText;

        public String mSecondaryText;

        /**
         * Constructor
         *
         * @param cardField The card field.
         */
        public EntryItem(final CardFieldModel cardField) {
            this.mViewType = TYPE_ENTRY;
            this.mPrimaryText = cardField.mValue;
            this.mSecondaryText = CardModelManager.getCardFieldSubTypeString(mContext, cardField.mType, cardField.mSubtype);
        }
    }

    /**
     * Class for storing section item.
     */
    public class SectionItem extends Item {

        public SectionItem() {
            this.mViewType = TYPE_SECTION;
        }
    }

    /**
     * Transfers a position (absolute position) to view type position.
     *
     * @param absolutePosition The absolute position.
     * @return int The view type position.
     */
    public int positionToTypePosition(final int absolutePosition) {
        final int type = mItems.get(absolutePosition).mViewType;
        int count = -1;
        int n = 0;
        while (n <= absolutePosition) {
            if (type == mItems.get(n).mViewType) {
                count = count + 1;
            }
            n = n + 1;
        }
        return count;
    }
}
