/*
 * Feeds a RecyclerView with rows built from card models, turning each card into an entry row that
 * shows name, company and job title in slanted text, an unverified badge and a thumbnail. putItems
 * fills the item list, and RecyclerView then calls getItemViewType, onCreateViewHolder and
 * onBindViewHolder for each position. The view type stored on each item picks both the layout that
 * is inflated and the way the row is bound. Clicks and long clicks on a row go to the one
 * registered listener, along with the row's index among rows of the same type. Recycled rows drop
 * their image references, and the next bind restores them.
 */
package com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts;

import android.content.Context;
import android.graphics.Bitmap;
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

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UnverifiedContactsAdapter extends RecyclerView.Adapter<UnverifiedContactsAdapter.ViewHolder> {

    private static final String TAG = UnverifiedContactsAdapter.class.getSimpleName();

    /**
     * These codes are stored in each Item, returned by getItemViewType and used by
     * onCreateViewHolder to pick a layout, so the two values must stay distinct.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    /**
     * Base row model; each subclass sets mViewType in its constructor, which lets binding cast an
     * item to the matching subclass.
     */
    public static class Item {
        public int mViewType;
    }

    /**
     * A card row: mCardID is the key for the thumbnail lookup, and putItems fills the three texts
     * with the card's display name, company and job title.
     */
    public static class EntryItem extends Item {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;

        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText) {
            mViewType = TYPE_ENTRY;
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
        }
    }

    /**
     * A header row that carries only a label, which binding puts into textView_Text.
     */
    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    /**
     * One holder class serves both layouts, so views that a layout lacks are left null. Every
     * row's mContainer gets listeners in onBindViewHolder, so both layouts must contain
     * frameLayout_Container.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final FrameLayout mContainer;
        public final TextView mTextViewText;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewUnverified;
        private final Drawable mUnverifiedDrawable;

        public ViewHolder(View view) {
            super(view);

            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);
            mImageViewProfile = (ImageView) view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) view.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified = (ImageView) view.findViewById(R.id.imageView_Unverified);
            // The badge drawable from the layout is kept here because onViewRecycled clears the
            // badge image and the next bind must put it back.
            mUnverifiedDrawable = (mImageViewUnverified != null) ? mImageViewUnverified.getDrawable() : null;
        }
    }

    private Context mContext;

    private List<Item> mItems;

    private OnItemClickListener mOnItemClickListener;

    /**
     * Maps a holder to the image task running for it; LoadImageTask removes its own entry when it
     * finishes.
     */
    private HashMap<ViewHolder, AsyncTask> mTaskMap;

    public UnverifiedContactsAdapter(Context context) {
        mItems = new ArrayList<Item>();
        mTaskMap = new HashMap<ViewHolder, AsyncTask>();
        mContext = context;
    }

    /**
     * Replaces all rows with one entry per card, in list order. It sends no change notification,
     * so the caller must notify the RecyclerView afterwards for the new rows to appear.
     */
    public void putItems(LinkedList<CardModel> firstList) {
        mItems.clear();

        for (CardModel cm : firstList) {
            EntryItem item;

            item = new EntryItem(cm.mID, cm.mDisplayName, cm.mDisplayCompany, cm.mDisplayJobTitle);
            mItems.add(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = null;

        // Both layouts are inflated with attachToRoot false because RecyclerView attaches the row
        // view itself.
        switch (viewType) {
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
                break;

            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
                break;
        }

        return (new ViewHolder(view));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Listeners are reinstalled on every bind and capture the position bound at that time.
        // Each one reports the view type, the absolute position and the per-type index.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view,
                                                     mItems.get(position).mViewType,
                                                     position,
                                                     positionToTypePosition(position));
                }
            }
        });

        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Without a listener the long click returns false, so the system treats it as not
                // handled.
                boolean consumed = false;

                if (mOnItemClickListener != null) {
                    consumed = mOnItemClickListener.onItemLongClick(view,
                                                                    mItems.get(position).mViewType,
                                                                    position,
                                                                    positionToTypePosition(position));
                }

                return  consumed;
            }
        });

        int viewType = mItems.get(position).mViewType;

        switch (viewType) {
            case TYPE_ENTRY:
                String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;

                // A name that StringUtil does not accept is replaced with the no-name string, so
                // the primary line never shows blank.
                if (StringUtil.isValid(primaryText)) {
                    holder.mTextViewPrimaryText.setText(primaryText);
                }
                else {
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }

                holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
                holder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mTertiaryText);

                // A skew of -0.25 slants the glyphs like italic text. It is set on every bind
                // because the paint belongs to the reused TextView.
                holder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
                holder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
                holder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);

                // Restores the badge that onViewRecycled cleared.
                holder.mImageViewUnverified.setImageDrawable(holder.mUnverifiedDrawable);
                holder.mImageViewUnverified.setVisibility(View.VISIBLE);

                // The thumbnail is read on the binding thread. A null result, including one caused
                // by an out-of-memory failure, shows the bg_no_card drawable instead.
                Bitmap bitmap = loadBitmap(position);

                if (bitmap == null) {
                    holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                }
                else {
                    holder.mImageViewProfile.setImageBitmap(bitmap);
                }
                break;

            case TYPE_SECTION:
                holder.mTextViewText.setText(((SectionItem) mItems.get(position)).mText);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return (mItems.size());
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Counts the items of the same type from 0 through position, starting at -1, which gives a
     * zero-based index among same-typed rows. Example: types [S,E,E,S,E] at position 4 match at
     * indices 1, 2 and 4, so the result is 2. The cost grows linearly with position.
     */
    public int positionToTypePosition(final int position) {
        int viewType = mItems.get(position).mViewType;
        int typePosition = -1;

        for (int i = 0; i <= position; i++) {
            if (viewType == mItems.get(i).mViewType) {
                typePosition++;
            }
        }

        return typePosition;
    }

    /**
     * Both callbacks receive the clicked view, the row's view type, its absolute position and its
     * index within that type; the long-click callback returns whether it consumed the event.
     */
    public interface OnItemClickListener {

        public void onItemClick(View view, int viewType, int position, int typePosition);

        public boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    @Override
    public void onViewRecycled(final ViewHolder holder) {
        super.onViewRecycled(holder);

        // Both image views are null-checked because section rows have neither of them.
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
     * Catches OutOfMemoryError from loading the thumbnail, so an oversized image falls back to the
     * placeholder instead of ending the app. It expects the item at position to be an EntryItem.
     */
    private Bitmap loadBitmap(final int position) {
        Bitmap bitmap = null;

        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem) mItems.get(position)).mCardID);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Runs loadBitmap off the main thread, then sets the result on the holder's profile image in
     * onPostExecute and removes the holder's mTaskMap entry.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        private ViewHolder mViewHolder = null;
        private int mPosition = 0;
        private int mWidth = 0;
        private int mHeight = 0;

        public LoadImageTask(ViewHolder viewHolder, int position) {
            mViewHolder = viewHolder;
            mPosition = position;
            mWidth = mViewHolder.mImageViewProfile.getLayoutParams().width;
            mHeight = mViewHolder.mImageViewProfile.getLayoutParams().height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(mPosition);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves whatever image the row already shows.
            if (bitmap != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(bitmap);
            }

            mTaskMap.remove(mViewHolder);
        }
    }
}
