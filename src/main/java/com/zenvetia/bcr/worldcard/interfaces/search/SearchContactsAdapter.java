/*
 * Feeds a RecyclerView with one row per card, turning each CardModel into a small item that keeps
 * only its ID and three display strings. Rows are bound from those items. Selection highlighting,
 * the unverified marker and the thumbnail are looked up at bind time from the hosting
 * SearchContactsActivity and from ImageManager. Clicks go to an optional listener, along with the
 * row's absolute position and its index among rows of the same view type. The context given to the
 * constructor must be a SearchContactsActivity, because binding casts it.
 */
package com.zenvetia.bcr.worldcard.interfaces.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchContactsAdapter extends RecyclerView.Adapter<SearchContactsAdapter.ViewHolder> {

    // ****************************************
    // DATA TYPE DECLARATION
    // ****************************************

    // Item view type
    public final static int TYPE_ENTRY = 0;
    /**
     * These values are stored in Item.mViewType and returned by getItemViewType, so they also
     * choose which layout onCreateViewHolder inflates.
     */
    public final static int TYPE_SECTION = 1;


    // ****************************************
    // GLOBAL VARIABLES
    // ****************************************

    // Item data
    private ArrayList<Item> mItems = new ArrayList<Item>();

    /**
     * Receives clicks on a row's container. innerPosition is the value from
     * positionToTypePosition, and the long-click result is returned to the view, so true consumes
     * the event.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int position, int innerPosition);
        boolean onItemLongClick(View view, int viewType, int position, int innerPosition);
    }
    private OnItemClickListener mOnItemClickListener;

    /**
     * Maps a holder to its image task; LoadImageTask removes its own holder's entry when it
     * finishes.
     */
    private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<>();

    private Context mContext;


    // ****************************************
    // CONSTRUCTOR
    // ****************************************

    public SearchContactsAdapter(Context context, ArrayList<CardModel> items) {
        // The context is kept for resources and drawables, and for the casts to
        // SearchContactsActivity during binding.
        mContext = context;
        putItems(items);
    }


    // ****************************************
    // PUBLIC METHOD
    // ****************************************

    public void putItems(ArrayList<CardModel> items) {
        // Replaces the content instead of appending, and a null list leaves the adapter empty.
        // Only entry items are created here. Nothing notifies the RecyclerView, so the caller must
        // refresh the list itself.
        mItems.clear();
        if (items != null) {
            for (CardModel card : items) {
                mItems.add(new EntryItem(card.mID, card.mDisplayName, card.mDisplayCompany, card.mDisplayJobTitle));
            }
        }
    }


    // ****************************************
    // IMPLEMENTATION
    // ****************************************

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_ENTRY: {
                // attachToRoot is false because RecyclerView attaches the row view itself.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
                break;
            }
            case TYPE_SECTION: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
                break;
            }
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Computed once per bind and captured, together with position, by both listeners below, so
        // a click reports the values from this holder's most recent bind.
        final int innerPosition = positionToTypePosition(position);

        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, mItems.get(position).mViewType, position, innerPosition);
                }
            }
        });
        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean result = false;
                if (mOnItemClickListener != null) {
                    result = mOnItemClickListener.onItemLongClick(view, mItems.get(position).mViewType, position, innerPosition);
                }
                return result;
            }
        });

        int viewType = mItems.get(position).mViewType;
        switch (viewType) {
            case TYPE_ENTRY: {
                // Check current selected GroupCard, and change background color
                if (((SearchContactsActivity) mContext).mIsCardViewerLayoutExist &&
                    ((SearchContactsActivity) mContext).mSelectedGroupCardID.equals(((EntryItem) mItems.get(position)).mCardID)) {
                    // The row is highlighted only when the activity shows its card viewer and this
                    // row's card ID matches the selected one. The && means mSelectedGroupCardID is
                    // read only when the viewer layout exists.
                    viewHolder.mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.background_ListView_Item_Selected));
                } else {
                    viewHolder.mContainer.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                }

                // CardView Primary Text : Display Name
                String displayname = ((EntryItem) mItems.get(position)).mPrimaryText;
                // A name that StringUtil rejects shows the Com_NoName string instead.
                if (StringUtil.isValid(displayname)) {
                    viewHolder.mTextViewPrimaryText.setText(displayname);
                } else {
                    viewHolder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }

                // CardView Secondary Text : Display Company
                viewHolder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);

                // CardView Tertiary Text : Display Job Title
                viewHolder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mTertiaryText);

                // Reset typeface and fake bold
                viewHolder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                // Holders are reused across rows, so the typeface and fake-bold state are set on
                // every bind instead of being left over from an earlier row.
                viewHolder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);

                viewHolder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                viewHolder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);

                viewHolder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                viewHolder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);

                // ImageView for Unverified state
                viewHolder.mImageViewUnverified.setImageDrawable(viewHolder.mDrawableUnverified);
                // The icon's layout drawable is put back first because onViewRecycled clears it.
                // The icon then stays hidden unless this card's ID is found in the activity's
                // static unverified list.
                viewHolder.mImageViewUnverified.setVisibility(View.GONE);
                // Scans the whole list on each bind. The first match skews all three texts by
                // -0.25 so they look italic, shows the icon and ends the scan.
                for( CardModel card : SearchContactsActivity.mUnverifiedContactsList) {
                    if( ((EntryItem) mItems.get(position)).mCardID.equals(card.mID) ) {
                        // Fake italic, skew x
                        viewHolder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
                        viewHolder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
                        viewHolder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);
                        viewHolder.mImageViewUnverified.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                // Profile photo.
                Bitmap bitmap = loadBitmap(position);
                // A null from loadBitmap, including after an OutOfMemoryError, shows the
                // bg_no_card placeholder.
                if (bitmap == null) {
                    viewHolder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                } else {
                    viewHolder.mImageViewProfile.setImageBitmap(bitmap);
                }
                break;
            }
            case TYPE_SECTION: {
                viewHolder.mTextViewText.setText(((SectionItem) mItems.get(position)).mText);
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
     * Counts the items that share the view type at position, from index 0 up to and including it,
     * starting at -1, so the result is zero-based. For types [section, entry, entry, section,
     * entry] and position 4, three entries are counted and 2 is returned. The cost grows linearly
     * with position.
     */
    public int positionToTypePosition(int position) {
        int viewType = mItems.get(position).mViewType;
        int typePosition = -1;
        for (int i = 0; i <= position; i++) {
            if (viewType == mItems.get(i).mViewType) {
                typePosition++;
            }
        }
        return typePosition;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clears both image views so a recycled holder does not keep its bitmap. The null checks
        // cover holders whose inflated layout lacks these views.
        super.onViewRecycled(holder);
        // Remove old layout's Bitmap.
        if (holder.mImageViewProfile != null) {
            holder.mImageViewProfile.setImageDrawable(null);
            holder.mImageViewProfile.setImageBitmap(null);
        }

        if (holder.mImageViewUnverified != null) {
            holder.mImageViewUnverified.setImageDrawable(null);
            holder.mImageViewUnverified.setImageBitmap(null);
        }
    }

    /**
     * Loads the card's thumbnail on the calling thread, printing any OutOfMemoryError and turning
     * it into a null result. position must refer to an EntryItem because of the cast.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem) mItems.get(position)).mCardID);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    // ****************************************
    // INNER AsyncTask
    // ****************************************

    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private ViewHolder mViewHolder = null;
        private int mPosition = 0;
        private int mWidth = 0;
        private int mHeight = 0;

        /**
         * The holder and position are fixed here, and width and height are copied from the profile
         * view's layout params at construction time.
         */
        public LoadImageTask(ViewHolder viewHolder, int position) {
            mViewHolder = viewHolder;
            mPosition = position;
            mWidth = mViewHolder.mImageViewProfile.getLayoutParams().width;
            mHeight = mViewHolder.mImageViewProfile.getLayoutParams().height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs loadBitmap off the main thread with the position captured at construction.
            return loadBitmap(mPosition);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the holder's current image in place. The map entry is removed
            // in both cases.
            if (bitmap != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(bitmap);
            }
            // Remove task from HashMap
            mTaskMap.remove(mViewHolder);
        }
    }


    // ****************************************
    // INNER VIEW HOLDER
    // ****************************************

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Fields for both row layouts are declared here. findViewById gives null for any view the
         * inflated layout lacks, so some of these stay null depending on the view type.
         */
        public final FrameLayout mContainer;
        public final TextView mTextViewText;

        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewUnverified;
        private final Drawable mDrawableUnverified;

        public ViewHolder(View view) {
            super(view);
            // Common
            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            // Section
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);
            // Entry
            mImageViewProfile = (ImageView) view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) view.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified = (ImageView) view.findViewById(R.id.imageView_Unverified);
            // Keeps the drawable that the layout set on the unverified icon, so binding can
            // restore it after onViewRecycled has cleared it.
            mDrawableUnverified = (mImageViewUnverified != null) ? mImageViewUnverified.getDrawable() : null;
        }
    }


    // ****************************************
    // ITEM DATA
    // ****************************************

    public static class Item {
        /**
         * Holds TYPE_ENTRY or TYPE_SECTION, set by the subclass constructors. onBindViewHolder
         * casts the item to the matching subclass based on this value.
         */
        public int mViewType;
    }

    public static class SectionItem extends Item {
        public String mText;
        public SectionItem(String text) {
            super();
            mViewType = TYPE_SECTION;
            mText     = text;
        }
    }

    /**
     * Snapshot of a card taken in putItems: the primary, secondary and tertiary texts are its
     * display name, company and job title.
     */
    public static class EntryItem extends Item {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;

        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText) {
            super();
            mViewType      = TYPE_ENTRY;
            mCardID        = cardID;
            mPrimaryText   = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
        }
    }
}
