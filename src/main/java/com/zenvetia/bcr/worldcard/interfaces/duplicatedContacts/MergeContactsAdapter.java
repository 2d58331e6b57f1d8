/*
 * Flattens groups of duplicate cards into one RecyclerView list. Each group becomes a section
 * header named after its first card, followed by one entry row per card, and every entry starts
 * out checked. The constructor builds the rows with sortItems and stores them with putItems.
 * onBindViewHolder fills each row from mItems, highlights the entry whose card ID matches the
 * selected card in the hosting DuplicatedContactsActivity, and writes checkbox changes back into
 * the entry's mIsChecked. Clicks reach OnItemClickListener with the row's section index and its
 * index within its run, both found by scanning mItems; the context must be a
 * DuplicatedContactsActivity because binding casts it.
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
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

// 清單項目：SectionHeader、Entry兩種類型，並使用Entry背景顏色方式顯示選擇狀態
public class MergeContactsAdapter extends RecyclerView.Adapter<MergeContactsAdapter.ViewHolder> {

    /**
     * Stored in Item.mViewType and returned by getItemViewType, so the value picks both the layout
     * inflated in onCreateViewHolder and the branch taken in onBindViewHolder.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    private Context mContext;
    /**
     * Maps a view holder to its image-loading task; LoadImageTask removes its holder's entry when
     * it finishes.
     */
    private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<>();
    /**
     * The flat row list: an adapter position indexes it directly, and each section item comes
     * before the entries of its group.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private MergeContactsAdapter.OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        /**
         * typeSectionPosition is the zero-based index of the section the row belongs to;
         * typeEntryPositionInSection is the row's index within the run of consecutive rows of its
         * own type.
         */
        void onItemClick(View view, int viewType, int position, int typeSectionPosition, int typeEntryPositionInSection);
        boolean onItemLongClick(View view, int viewType, int position, int typeSectionPosition, int typeEntryPositionInSection);
    }

    /**
     * A null cardDataList produces an empty list.
     */
    public MergeContactsAdapter(Context context, ArrayList<ArrayList<CardModel>> cardDataList) {
        super();

        mContext = context;

        List<Item> tempCardList = sortItems(cardDataList);
        putItems(tempCardList);
    }

    /**
     * Binding and the click helpers read mViewType to decide whether a row can be cast to
     * EntryItem or SectionItem.
     */
    public static class Item {
        public int mViewType;
    }

    public static class EntryItem extends Item {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        /**
         * Starts false here, but sortItems sets it to true on every entry it builds.
         */
        public boolean mIsChecked;
        /**
         * When true, binding skews the row's text and shows the unverified icon.
         */
        public boolean mIsUnverified;

        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText, boolean isUnverified) {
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
        public String mText;

        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    public ArrayList<Item> getItems() {
        return mItems;
    }

    /**
     * Returns true as soon as any entry is checked; an empty list or a list of sections only gives
     * false.
     */
    public boolean hasSelectedItem() {
        for (int i=0; i<mItems.size(); i++) {
            Item item = mItems.get(i);
            if (TYPE_ENTRY == item.mViewType) {
                EntryItem entry = (EntryItem)item;
                if (entry.mIsChecked)
                    return true;
            }
        }

        return false;
    }

    /**
     * Builds a new list and leaves mItems untouched. Each group must hold at least one card, since
     * cards.get(0) is read without a check. Names come from the first entry of the card's first
     * normalized field list, with mData[1] passed as the first name and mData[3] as the last name
     * to getCombinedFullName.
     */
    public List<Item> sortItems(ArrayList<ArrayList<CardModel>> dataList) {
        List<Item> result = new ArrayList<>();

        // A shallow copy of the shared unverified list, so the lookups below iterate a snapshot
        // rather than the live static list.
        LinkedList<CardModel> tempUnverified = (LinkedList<CardModel>)MainActivity.mUnverifiedCardList.clone();

        result.clear();

        // Add section and entry items
        if (null != dataList) {
            for (ArrayList<CardModel> cards : dataList) {
                String groupName = "";
                // If the first card has no entry in that field list, the group name stays empty,
                // and binding then shows Com_NoName for the section.
                if (cards.get(0).mNormalizedFields.get(0).size() > 0) {
                    String fname = cards.get(0).mNormalizedFields.get(0).get(0).mData[1];
                    String lname = cards.get(0).mNormalizedFields.get(0).get(0).mData[3];
                    groupName = CardModelManager.getCombinedFullName(mContext, fname, "", lname);
                }
                if (null == groupName)
                    groupName = "";

                result.add(new MergeContactsAdapter.SectionItem(groupName));

                for (CardModel card : cards) {
                    boolean isUnverified = false;
                    // Linear search by card ID, so building the list costs the number of cards
                    // times the number of unverified cards.
                    for (CardModel c1 : tempUnverified) {
                        if (card.mID.equals(c1.mID)) {
                            isUnverified = true;
                            break;
                        }
                    }

                    String fullName = "";
                    if (card.mNormalizedFields.get(0).size() > 0) {
                        String fname = card.mNormalizedFields.get(0).get(0).mData[1];
                        String lname = card.mNormalizedFields.get(0).get(0).mData[3];
                        fullName = CardModelManager.getCombinedFullName(mContext, fname, "", lname);
                    }
                    if (null == fullName)
                        fullName = "";

                    // The company becomes the secondary text and the raw modified-time string
                    // becomes the tertiary text, which binding reformats for display.
                    result.add(new MergeContactsAdapter.EntryItem(card.mID,
                            fullName,
                            card.mDisplayCompany,
                            card.mModifiedTime,
                            isUnverified));
                }
            }
        }

        // Check for all selected items
        for (int i=0; i<result.size(); i++) {
            // Every entry is checked by default, so hasSelectedItem returns true right after
            // construction whenever at least one entry exists.
            Item item = result.get(i);
            if (TYPE_ENTRY == item.mViewType) {
                MergeContactsAdapter.EntryItem entry = (MergeContactsAdapter.EntryItem) item;
                entry.mIsChecked = true;
            }
        }

        return result;
    }

    /**
     * Replaces the contents without notifying observers, so a caller that changes the items of an
     * attached adapter must notify it.
     */
    public void putItems(List<Item> printerItems) {
        mItems.clear();
        mItems.addAll(printerItems);
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public MergeContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_SECTION: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cardholder_section, viewGroup, false);
                break;
            }
            case TYPE_ENTRY: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cardholder_entry, viewGroup, false);
                break;
            }
        }

        MergeContactsAdapter.ViewHolder vh = new MergeContactsAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MergeContactsAdapter.ViewHolder holder, final int position) {
        // The listeners capture the position passed at bind time and report that value together
        // with the section indexes computed from it.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view,
                            mItems.get(position).mViewType,
                            position,
                            positionToSectionPosition(position),
                            positionToTypePositionInSection(position));
                }
            }
        });

        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnItemClickListener != null) {
                    if (mOnItemClickListener.onItemLongClick(view,
                            mItems.get(position).mViewType,
                            position,
                            positionToSectionPosition(position),
                            positionToTypePositionInSection(position)) == true) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Rows whose layout has no checkbox skip this. The checkbox ID is set to the position so
        // that the shared listener can find its entry in mItems.
        if (holder.mCheckBoxSelect != null) {
            holder.mCheckBoxSelect.setId(position);
            holder.mCheckBoxSelect.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton CheckBox, boolean isChecked) {
                    int id = CheckBox.getId();
                    CheckBox.setChecked(isChecked);
                    EntryItem item = (EntryItem) mItems.get(id);
                    item.mIsChecked = isChecked;
                }
            });
        }

        switch (mItems.get(position).mViewType) {
            case TYPE_ENTRY: {
                int selectedColor = mContext.getResources().getColor(R.color.background_ListView_Item_Selected);
                int normalColor = mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white);
                // The highlight applies only when the activity reports that the card viewer layout
                // exists and this entry's card is the activity's selected card.
                if (((DuplicatedContactsActivity)mContext).mIsCardViewerLayoutExist &&
                    ((EntryItem) mItems.get(position)).mCardID.equals(((DuplicatedContactsActivity)mContext).mSelectedGroupCardID)) {
                    holder.mContainer.setBackgroundColor(selectedColor);
                } else {
                    holder.mContainer.setBackgroundColor(normalColor);
                }

                holder.mFrameLayoutSelect.setVisibility(View.VISIBLE);

                String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;
                if (StringUtil.isValid(primaryText)) {
                    holder.mTextViewPrimaryText.setText(primaryText);
                } else {
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }

                holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);

                // Converts the stored UTC ISO timestamp into the device's default zone in the
                // year/month/day hour:minute form; if parsing fails, the exception is logged and
                // the text stays empty.
                String tertiaryText = "";
                try {
                    tertiaryText = DateTimeUtil.changeDateFormat(((EntryItem) mItems.get(position)).mTertiaryText,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'",
                            TimeZone.getTimeZone("UTC"),
                            "yyyy'/'MM'/'dd' 'HH':'mm",
                            TimeZone.getDefault());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                holder.mTextViewTertiaryText.setText(tertiaryText);

                // 清除Bold與italic效果
                holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);

                // Hidden by default, so a recycled row does not keep the icon; only unverified
                // entries show it again below.
                holder.mImageViewUnverified.setVisibility(View.GONE);

                if (((EntryItem) mItems.get(position)).mIsUnverified) {
                    // 使用斜體方式表示未經校驗名片
                    holder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25F);
                    holder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25F);
                    holder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25F);
                    holder.mImageViewUnverified.setImageDrawable(holder.mUnverifiedDrawable);
                    holder.mImageViewUnverified.setVisibility(View.VISIBLE);
                }

                // Restores the checkbox from the entry. Because the listener is already attached,
                // a state change here fires it, and it writes the same value back into the entry.
                holder.mCheckBoxSelect.setChecked(((EntryItem) mItems.get(position)).mIsChecked);
                holder.mCheckBoxSelect.setClickable(true);
                holder.mCheckBoxSelect.setDuplicateParentStateEnabled(false);	// disable capturing parent click event

                // Load image
                Bitmap image = loadBitmap(position);
                if (image == null) {
                    holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                } else {
                    holder.mImageViewProfile.setImageBitmap(image);
                }
            }
            break;
            case TYPE_SECTION: {
                String sectionText = ((SectionItem) mItems.get(position)).mText;
                if (StringUtil.isValid(sectionText)) {
                    holder.mTextViewText.setText(sectionText);
                } else {
                    holder.mTextViewText.setText(R.string.Com_NoName);
                }
            }
            break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(MergeContactsAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Counts section rows at or before position, starting from -1. For rows [S,E,E,S,E], position
     * 4 sees sections at 0 and 3 and returns 1, while position 0 returns 0.
     */
    public int positionToSectionPosition(int position) {
        int sectionCount = -1;
        for (int i = 0; i <= position; i++) {
            if (TYPE_SECTION == mItems.get(i).mViewType) {
                sectionCount++;
            }
        }
        return sectionCount;
    }

    /**
     * Counts the run of rows of the same type that ends at position, resetting to -1 whenever the
     * type changes. For rows [S,E,E,S,E], position 2 goes -1, 0, 1 and returns 1.
     */
    public int positionToTypePositionInSection(int position) {
        int typeCount = -1;
        int capture_viewtype = mItems.get(position).mViewType;
        for (int i = 0; i <= position; i++) {
            if (capture_viewtype == mItems.get(i).mViewType) {
                typeCount++;
            } else {
                typeCount = -1;
            }
        }

        return typeCount;
    }

    @Override
    public void onViewRecycled (ViewHolder holder){
        super.onViewRecycled(holder);
        if (holder.mImageViewProfile != null) {
            holder.mImageViewProfile.setImageDrawable(null);
            holder.mImageViewProfile.setImageBitmap(null);  // 清除上一張圖片
        }

        if (holder.mImageViewUnverified != null) {
            holder.mImageViewUnverified.setImageDrawable(null);
            holder.mImageViewUnverified.setImageBitmap(null);  // 清除上一張圖片
        }
    }

    /**
     * One holder type serves both layouts; a view that is absent from the inflated layout leaves
     * its field null, which the null checks in binding and recycling rely on.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final FrameLayout mFrameLayoutSelect;
        public final CheckBox mCheckBoxSelect;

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
            mFrameLayoutSelect = (FrameLayout) view.findViewById(R.id.frameLayout_Select);
            mCheckBoxSelect = (CheckBox) view.findViewById(R.id.checkBox_Select);

            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);

            mImageViewProfile = (ImageView) view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) view.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified = (ImageView) view.findViewById(R.id.imageView_Unverified);
            // Keeps the layout's original unverified drawable so it can be set again after
            // onViewRecycled has cleared the image view.
            mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;
        }
    }

    /**
     * Asynchronously loads the thumbnail of an entry.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private MergeContactsAdapter.ViewHolder mViewHolder = null;
        private int mPosition = 0;
        private int mWidth = 0;
        private int mHeight = 0;

        public LoadImageTask(MergeContactsAdapter.ViewHolder viewHolder, int position) {
            this.mViewHolder = viewHolder;
            this.mPosition = position;

            // Takes the size from the profile image view's layout params at construction time.
            mWidth = viewHolder.mImageViewProfile.getLayoutParams().width;
            mHeight = mViewHolder.mImageViewProfile.getLayoutParams().height;
        }

        /**
         * The system calls this to perform work in a worker thread.
         *
         * @param voids
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap image;

            image = loadBitmap(mPosition);

            return image;
        }


        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground().
         *
         * @param image The bitmap.
         */
        @Override
        protected void onPostExecute(Bitmap image) {
            // A null bitmap leaves whatever image the view already shows.
            if (image != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(image);
            }

            // The holder's map entry is removed whether or not an image was loaded.
            mTaskMap.remove(mViewHolder);
        }
    }

    /**
     *
     * Load Bitmap
     *
     * @param position position of Bitmap
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;

        try {
            // The thumbnail is looked up by the entry's card ID; position must refer to an entry
            // row, since the item is cast to EntryItem.
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem)mItems.get(position)).mCardID);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
