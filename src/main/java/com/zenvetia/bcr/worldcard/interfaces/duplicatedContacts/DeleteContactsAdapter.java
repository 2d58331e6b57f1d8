/*
 * Turns groups of duplicate cards into one flat RecyclerView list: a section header for each
 * group, followed by an entry row for each card in that group. Every entry after the first in a
 * group starts checked, and toggling a row's checkbox writes the new state back into its item.
 * Taps and long presses go to a listener along with the flat position, the section index and the
 * index within the run, both computed from mItems. The context must be a
 * DuplicatedContactsActivity, because binding reads its selected card and layout flag. Unverified
 * status comes from MainActivity.mUnverifiedCardList.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.DuplicatedContactsActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class DeleteContactsAdapter extends RecyclerView.Adapter<DeleteContactsAdapter.ViewHolder> {
    private static final String TAG = DeleteContactsAdapter.class.getSimpleName();

    /**
     * These values serve both as Item.mViewType and as the RecyclerView view type passed to
     * onCreateViewHolder.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    private Context mContext;
    /**
     * Each section item is followed by its entries. Adapter positions and checkbox ids index
     * directly into this list.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<>();

    /**
     * The item list is built at once from the groups. The context is later cast to
     * DuplicatedContactsActivity in onBindViewHolder.
     */
    public DeleteContactsAdapter(Context context, ArrayList<ArrayList<CardModel>> sortedEntries) {
        mContext = context;
        putItems(sortItems(sortedEntries));
    }

    /**
     * Returns the adapter's own list rather than a copy, so checked states set by the rows can be
     * read from it.
     */
    public ArrayList<Item> getItems() {
        return mItems;
    }

    /**
     * Scans until it finds a checked entry. An empty list, or one with only sections, gives false.
     */
    public boolean hasSelectedItem() {
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            if (item.mViewType == TYPE_ENTRY) {
                if (((EntryItem) item).mIsChecked)
                    return true;
            }
        }

        return false;
    }

    /**
     * Each group must have at least one card, and each card needs a normalized field list at index
     * 0; otherwise get(0) throws. The section title is taken from the group's first card. Each
     * entry carries the card ID, name, display company and raw modified time.
     */
    public List<Item> sortItems(ArrayList<ArrayList<CardModel>> sortedEntries) {
        // Takes a copy of the shared static list and scans it once per card, matching on mID.
        LinkedList<CardModel> unverifiedCards = (LinkedList<CardModel>) MainActivity.mUnverifiedCardList.clone();

        List<Item> items = new ArrayList<Item>();
        boolean isFirst = true;

        if (sortedEntries != null) {
            for (ArrayList<CardModel> sortedEntry : sortedEntries) {
                String name = "";

                // If the first field list is empty, the name stays "", which binding shows as
                // Com_NoName.
                if (sortedEntry.get(0).mNormalizedFields.get(0).size() > 0) {
                    // mData[1] and mData[3] are passed to getCombinedFullName as the first and
                    // last name, with an empty middle value.
                    String firstName = sortedEntry.get(0).mNormalizedFields.get(0).get(0).mData[1];
                    String lastName = sortedEntry.get(0).mNormalizedFields.get(0).get(0).mData[3];
                    name = CardModelManager.getCombinedFullName(mContext, firstName, "", lastName);
                }

                // A null from getCombinedFullName becomes "", so the item never holds null text.
                if (name == null) {
                    name = "";
                }

                items.add(new SectionItem(name));

                for (CardModel card : sortedEntry) {
                    boolean isUnverified = false;

                    for (CardModel unverifiedCard : unverifiedCards) {
                        if (card.mID.equals(unverifiedCard.mID)) {
                            isUnverified = true;
                            break;
                        }
                    }

                    // The name is reset for each card because the variable still holds the section
                    // title.
                    name = "";
                    if (card.mNormalizedFields.get(0).size() > 0) {
                        String firstName = card.mNormalizedFields.get(0).get(0).mData[1];
                        String lastName = card.mNormalizedFields.get(0).get(0).mData[3];
                        name = CardModelManager.getCombinedFullName(mContext, firstName, "", lastName);
                    }

                    if (name == null) {
                        name = "";
                    }

                    items.add(new EntryItem(card.mID, name, card.mDisplayCompany, card.mModifiedTime, isUnverified));
                }
            }
        }

        // Every entry except the first one of each section is preselected
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);

            // isFirst starts true and is set back to true at each section. For S E E E S E, the
            // entries come out unchecked, checked, checked, then unchecked again.
            if (item.mViewType == DeleteContactsAdapter.TYPE_ENTRY) {
                ((EntryItem) item).mIsChecked = !isFirst;
                isFirst = false;
            } else if (item.mViewType == DeleteContactsAdapter.TYPE_SECTION) {
                isFirst = true;
            }
        }

        return items;
    }

    /**
     * The list is refilled in place and observers are not notified. A caller that changes data
     * after the adapter is attached has to call a notify method itself.
     */
    public void putItems(List<Item> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = null;

        switch (type) {
            case TYPE_ENTRY:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cardholder_entry, viewGroup, false);
                break;
            case TYPE_SECTION:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cardholder_section, viewGroup, false);
                break;
        }

        // Both layouts go through the same ViewHolder, so fields for views that the inflated
        // layout lacks are null.
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // These listeners capture the position of this bind and report that index until the row is
        // bound again.
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, position, positionToSectionPosition(position), positionToTypePositionInSection(position));
                }
            }
        });

        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    // The long press is consumed only when the listener returns true; otherwise
                    // false lets the event continue.
                    boolean isLongClicked = mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType, position, positionToSectionPosition(position), positionToTypePositionInSection(position));

                    if (isLongClicked) {
                        return true;
                    }
                }

                return false;
            }
        });

        // Only the entry layout has a checkbox, so section rows skip this step.
        if (viewHolder.mCheckBoxSelect != null) {
            // The view id stores the item index, and the change listener reads it back to find
            // which item to update.
            viewHolder.mCheckBoxSelect.setId(position);
            // The listener is attached before setChecked runs later in this bind. That call
            // therefore writes the item's own value back to it, not a value left over from the
            // holder's previous row.
            viewHolder.mCheckBoxSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int id = buttonView.getId();
                    buttonView.setChecked(isChecked);
                    ((EntryItem)mItems.get(id)).mIsChecked = isChecked;
                }
            });
        }

        int itemViewType = mItems.get(position).mViewType;
        switch (itemViewType) {
            case TYPE_ENTRY: {
                // The row is highlighted only when the activity has a card viewer layout and this
                // card is the one selected there.
                if (((DuplicatedContactsActivity)mContext).mIsCardViewerLayoutExist && ((EntryItem)mItems.get(position)).mCardID.equals(((DuplicatedContactsActivity)mContext).mSelectedGroupCardID)) {
                    viewHolder.mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.background_ListView_Item_Selected));
                } else {
                    viewHolder.mContainer.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                }

                viewHolder.mFrameLayoutSelect.setVisibility(View.VISIBLE);
                viewHolder.mFrameLayoutSelect.setClickable(true);
                viewHolder.mFrameLayoutSelect.setDuplicateParentStateEnabled(false);

                String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;

                if (StringUtil.isValid(primaryText)) {
                    viewHolder.mTextViewPrimaryText.setText(primaryText);
                } else {
                    viewHolder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }

                viewHolder.mTextViewSecondaryText.setText(((EntryItem)mItems.get(position)).mSecondaryText);

                String tertiaryText = "";
                try {
                    // Converts the stored UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" text to local "yyyy/MM/dd
                    // HH:mm". On a ParseException the text stays empty.
                    tertiaryText = DateTimeUtil.changeDateFormat(((EntryItem) mItems.get(position)).mTertiaryText, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm", TimeZone.getDefault());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                viewHolder.mTextViewTertiaryText.setText(tertiaryText);

                // Set typeface style to NORMAL,
                // NORMAL: plain, no font styling.
                // BOLD: bold text.
                // ITALIC: italic text.
                // BOLD_ITALIC: bold italic text
                // TextView.getPaint().setTextSkewX(float) - slanted text (italic)
                viewHolder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                viewHolder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
                viewHolder.mTextViewPrimaryText.getPaint().setTextSkewX(0f);
                viewHolder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                viewHolder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
                viewHolder.mTextViewSecondaryText.getPaint().setTextSkewX(0f);
                viewHolder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                viewHolder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);
                viewHolder.mTextViewTertiaryText.getPaint().setTextSkewX(0f);

                // The icon is hidden first and shown again only for unverified entries, for the
                // same recycling reason.
                viewHolder.mImageViewUnverified.setVisibility(View.GONE);

                if (((EntryItem) mItems.get(position)).mIsUnverified) {
                    // A negative skew slants the text to look italic, marking the card as
                    // unverified.
                    viewHolder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
                    viewHolder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
                    viewHolder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);

                    // The drawable captured when the holder was created is put back here because
                    // onViewRecycled clears the icon.
                    viewHolder.mImageViewUnverified.setImageDrawable(viewHolder.mUnverifiedDrawable);
                    viewHolder.mImageViewUnverified.setVisibility(View.VISIBLE);
                }

                viewHolder.mCheckBoxSelect.setChecked(((EntryItem)mItems.get(position)).mIsChecked);
                viewHolder.mCheckBoxSelect.setClickable(true);
                viewHolder.mCheckBoxSelect.setDuplicateParentStateEnabled(false);

                // The thumbnail is loaded synchronously during the bind. A null result, including
                // one after OutOfMemoryError, shows the bg_no_card placeholder.
                Bitmap bitmap = loadBitmap(position);

                if (bitmap == null) {
                    viewHolder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                } else {
                    viewHolder.mImageViewProfile.setImageBitmap(bitmap);
                }

                break;
            }

            case TYPE_SECTION: {
                String text = ((SectionItem) mItems.get(position)).mText;

                if (StringUtil.isValid(text)) {
                    viewHolder.mTextViewText.setText(text);
                } else {
                    viewHolder.mTextViewText.setText(R.string.Com_NoName);
                }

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
     * Counts the section headers at or before the position, starting from -1. For S E E S E,
     * position 4 gives 1 and position 0 gives 0; a position before any section gives -1.
     */
    public int positionToSectionPosition(int position) {
        int sectionPosition = -1;

        for (int i = 0; i <= position; i++) {
            if (DeleteContactsAdapter.TYPE_SECTION == mItems.get(i).mViewType) {
                sectionPosition++;
            }
        }

        return sectionPosition;
    }

    /**
     * Counts how far the position is into the current run of items of its own type. For S E E S E,
     * position 2 gives 1, and position 3, a section, gives 0.
     */
    public int positionToTypePositionInSection(int position) {
        int typePositionInSection = -1;
        int type = mItems.get(position).mViewType;

        for (int i = 0; i <= position; i++) {
            if (type == mItems.get(i).mViewType) {
                typePositionInSection++;
            } else {
                // Resetting to -1 makes the next matching item count from 0.
                typePositionInSection = -1;
            }
        }

        return typePositionInSection;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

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
     * Only OutOfMemoryError is caught, and it yields null, which the caller turns into the
     * placeholder.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;

        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem)mItems.get(position)).mCardID);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Loads a thumbnail off the main thread by item position, sets it on the holder if one was
     * found, and then drops the holder's entry from mTaskMap.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private ViewHolder mViewHolder = null;
        private int mPosition = 0;
        private int mWidth = 0;
        private int mHeight = 0;

        public LoadImageTask(ViewHolder viewHolder, int position) {
            super();

            mViewHolder = viewHolder;
            mPosition = position;
            mWidth = viewHolder.mImageViewProfile.getLayoutParams().width;
            mHeight = mViewHolder.mImageViewProfile.getLayoutParams().height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(mPosition);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(bitmap);
            }

            mTaskMap.remove(mViewHolder);
        }
    }

    /**
     * viewType tells entries from sections. sectionPosition and typePositionInSection come from
     * positionToSectionPosition and positionToTypePositionInSection.
     */
    public interface OnItemClickListener {
        public void onItemClick(View v, int viewType, int position, int sectionPosition, int typePositionInSection);

        public boolean onItemLongClick(View v, int viewType, int position, int sectionPosition, int typePositionInSection);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;

        // EntryItem
        public final FrameLayout mFrameLayoutSelect;
        public final CheckBox mCheckBoxSelect;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewUnverified;
        private final Drawable mUnverifiedDrawable;

        // SectionItem
        public final TextView mTextViewText;

        public ViewHolder(View view) {
            super(view);

            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);

            // EntryItem
            mFrameLayoutSelect = (FrameLayout) view.findViewById(R.id.frameLayout_Select);
            mCheckBoxSelect = (CheckBox) view.findViewById(R.id.checkBox_Select);
            mImageViewProfile = (ImageView) view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) view.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified = (ImageView) view.findViewById(R.id.imageView_Unverified);
            // The icon's starting drawable is kept so binding can restore it after onViewRecycled
            // clears the image.
            mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;

            // SectionItem
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);
        }
    }

    /**
     * mViewType decides which subclass an item is, and the adapter casts on it without checking
     * instanceof.
     */
    public static class Item {
        public int mViewType = 0;
    }

    /**
     * mIsChecked starts false, and sortItems then applies the preselection.
     */
    public static class EntryItem extends Item {
        public String mCardID = "";
        public String mPrimaryText = "";
        public String mSecondaryText = "";
        public String mTertiaryText = "";
        public boolean mIsChecked = false;
        public boolean mIsUnverified = false;

        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText, boolean isUnverified) {
            super();
            mViewType = TYPE_ENTRY;
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
            mIsChecked = false;
            mIsUnverified = isUnverified;
        }
    }

    public static class SectionItem extends Item {
        public String mText = "";

        public SectionItem(String text) {
            super();
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }
}
