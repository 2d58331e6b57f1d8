/*
 * Turns a list of cards into a RecyclerView list in which each card's entry row sits under a date
 * header. A card acted on within the past week gets a day header; any other card gets a month
 * header. putItems flattens the cards into mItems, one list that mixes SectionItem headers and
 * EntryItem rows, and getItemViewType, onCreateViewHolder and onBindViewHolder all index that list
 * by adapter position. Binding reads shared state from RecentContactsActivity: its selected card,
 * whether its card viewer layout exists, and its static list of unverified cards. So the context
 * passed in must be that activity. Clicks go to an optional OnItemClickListener, together with the
 * row's index among rows of its own type.
 */
package com.zenvetia.bcr.worldcard.interfaces.recentcontacts;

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

import com.zenvetia.bcr.worldcard.activities.RecentContactsActivity;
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

public class RecentContactsAdapter extends RecyclerView.Adapter<RecentContactsAdapter.ViewHolder> {
    private final static String TAG = "RecentContactsAdapter";

    /**
     * Flat list behind every position. Headers and entries share one index space, so a position
     * must be checked against mViewType before it is cast.
     */
    private List<Item> mItems = new ArrayList<>();
    private Context mContext = null;
    private OnItemClickListener mOnItemClickListener;

    /**
     * View type codes stored in Item.mViewType and returned from getItemViewType;
     * onCreateViewHolder picks the layout from them.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    /**
     * Maps a holder to its pending LoadImageTask; the task removes its holder's entry once it
     * finishes.
     */
    private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<>();

    public static class Item {
        public int mViewType;
    }

    /**
     * A card row. putItems fills the three texts from the card's display name, company and job
     * title, and mLastAction picks the action icon.
     */
    public static class EntryItem extends Item {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        public int mLastAction;

        public EntryItem(String cardID, String primaryLeftText, String primaryCenterText, String primaryRightText, int lastAction) {
            this.mViewType = TYPE_ENTRY;

            this.mCardID = cardID;
            this.mPrimaryText = primaryLeftText;
            this.mSecondaryText = primaryCenterText;
            this.mTertiaryText = primaryRightText;
            this.mLastAction = lastAction;
        }
    }

    /**
     * A header row whose text is either a yyyy.MM.dd day or a yyyy.MM month.
     */
    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            this.mViewType = TYPE_SECTION;

            this.mText = text;
        }
    }

    public interface OnItemClickListener {
        /**
         * typePosition is the row's index counted only among rows of the same view type, as
         * computed by positionToTypePosition.
         */
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    /**
     * One holder class serves both layouts, so findViewById leaves null any view that the inflated
     * layout lacks; onViewRecycled checks for that.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final TextView mTextViewText;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewActionIcon;
        public final FrameLayout mImageViewActionButton;
        public final ImageView mImageViewUnverified;
        private final Drawable mUnverifiedDrawable;

        public ViewHolder(View convertView) {
            super(convertView);
            mContainer = convertView.findViewById(R.id.frameLayout_Container);
            mTextViewText = convertView.findViewById(R.id.textView_Text);
            mImageViewProfile = convertView.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = convertView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = convertView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = convertView.findViewById(R.id.textView_TertiaryText);
            mImageViewActionIcon = convertView.findViewById(R.id.imageView_ActionIcon);
            mImageViewActionButton = convertView.findViewById(R.id.frameLayout_ActionButton);
            mImageViewUnverified = convertView.findViewById(R.id.imageView_Unverified);
            // Keeps the layout's own unverified icon, because onViewRecycled clears the ImageView
            // and binding puts this drawable back.
            mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;
        }
    }

    public RecentContactsAdapter(Context context, LinkedList<CardModel> recentContactsList) {
        mContext = context;
        putItems(recentContactsList);
    }

    /**
     * Rebuilds mItems from the cards and leaves it empty when the list is null. Each card gets a
     * header before its entry unless it falls in the same group as the card before it. Headers
     * merge only for adjacent cards, so the input order decides the grouping. Observers are not
     * notified here.
     */
    public void putItems(LinkedList<CardModel> recentContactsList) {
        mItems.clear();
        if (recentContactsList == null) {
            return;
        }

        List<Item> items = new ArrayList<>();

        String currentMonth = "";
        long unixCurrentDate;
        try {
            // Today's date at local midnight; it gives the current yyyy.MM month and the reference
            // time for the seven-day check.
            String currentDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T00:00:00Z'", TimeZone.getDefault());
            currentMonth = DateTimeUtil.changeDateFormat(currentDate, "yyyy-MM-dd'T00:00:00Z'", "yyyy.MM");
            unixCurrentDate = DateTimeUtil.convertStringToUnixTime(currentDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        } catch (ParseException e) {
            e.printStackTrace();
            // A zero reference time makes the loop below skip every card, which leaves the list
            // empty.
            unixCurrentDate = 0;
        }

        // cardMonth holds the month of the current card. previousSection holds the last header
        // added, which stops a duplicate header for consecutive cards in one group.
        String cardMonth = "";
        String previousSection = "";
        for (CardModel cardModel : recentContactsList) {
            if(unixCurrentDate <= 0) continue;

            long unixLastActionTime = 0;
            try {
                // Converts the card's UTC timestamp to its local calendar day at midnight, so the
                // headers follow the device time zone. If parsing fails, cardMonth keeps the
                // previous card's value and unixLastActionTime stays 0.
                String lastActionDate = DateTimeUtil.changeDateFormat(cardModel.mLastActionTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyy-MM-dd'T00:00:00Z'", TimeZone.getDefault());

                cardMonth = DateTimeUtil.changeDateFormat(lastActionDate, "yyyy-MM-dd'T00:00:00Z'", "yyyy.MM");
                unixLastActionTime = DateTimeUtil.convertStringToUnixTime(lastActionDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //section item
            if (currentMonth.equalsIgnoreCase(cardMonth)) { //都在這個月份        //還在這個月份要寫這個月有哪幾天
                // 604800000 ms is seven days. Both times are local midnights, so an action
                // yesterday gives a difference of 86400000 and a day header. An action exactly
                // seven days ago gives 604800000 and falls through to the month header.
                if((unixCurrentDate - unixLastActionTime) < 604800000){ //計算時間差為毫秒
                    String dayString = DateTimeUtil.convertUnixTimeToString(unixLastActionTime, "yyyy.MM.dd");
                    if(!previousSection.equals(dayString)){
                        items.add(new SectionItem(dayString));
                    }
                    previousSection = dayString;
                }else{ //落在這個月份但不在這一個禮拜
                    if(!previousSection.equals(cardMonth)){
                        items.add(new SectionItem(cardMonth));
                    }
                    previousSection = cardMonth;
                }
            } else { //在另一個月份之前，就把month放進去
                if(!previousSection.equals(cardMonth)){
                    items.add(new SectionItem(cardMonth));
                }
                previousSection = cardMonth;
            }

            //entry item
            items.add(new EntryItem(cardModel.mID, cardModel.mDisplayName, cardModel.mDisplayCompany, cardModel.mDisplayJobTitle, cardModel.mLastAction));
        }

        // Items are built in a local list first and copied into mItems at the end.
        mItems.clear();
        for (Item item : items) {
            mItems.add(item);
        }
    }

    /**
     * RecyclerView passes this value to onCreateViewHolder and uses it to reuse holders only
     * between rows of the same type.
     */
    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    /**
     * Inflates item_cardholder_entry or item_cardholder_section according to the type from
     * getItemViewType.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
                break;
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    /**
     * Both click listeners capture position and typePosition at bind time and look up the row's
     * type in mItems when clicked.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final int typePosition = positionToTypePosition(position);

        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, position, typePosition);
                }
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    return mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType, position, typePosition);
                }
                return false;
            }
        });

        switch (mItems.get(position).mViewType) {
            case TYPE_ENTRY:
                // Highlights the row of the card selected in the activity, but only while the card
                // viewer layout is present. Every other row is set back to white, since recycled
                // holders keep their old color.
                if (((RecentContactsActivity) mContext).mIsCardViewerLayoutExist && ((RecentContactsActivity) mContext).mSelectedGroupCardID.equals(((EntryItem) mItems.get(position)).mCardID)) {
                    holder.mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.background_ListView_Item_Selected));
                } else {
                    holder.mContainer.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                }
                String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;
                if (StringUtil.isValid(primaryText)) {
                    holder.mTextViewPrimaryText.setText(primaryText);
                } else {
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }

                holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
                holder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mTertiaryText);

                // Styles are reset on each bind because a holder can come back from an unverified
                // row.
                holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);

                // Hidden by default and shown only when the card's ID matches one in the
                // activity's unverified list; the loop stops at the first match.
                holder.mImageViewUnverified.setVisibility(View.GONE);
                for (CardModel unverifiedCard : RecentContactsActivity.mUnverifiedContactsList)
                {
                    if(((EntryItem)mItems.get(position)).mCardID.equals(unverifiedCard.mID)) {
                        // The skew that marks unverified cards is set back to zero by
                        // setTypeface(null, Typeface.NORMAL) above on every bind.
                        holder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
                        holder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
                        holder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);

                        holder.mImageViewUnverified.setImageDrawable(holder.mUnverifiedDrawable);
                        holder.mImageViewUnverified.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                // The thumbnail loads synchronously during binding. A null result, including one
                // after an OutOfMemoryError in loadBitmap, shows the bg_no_card placeholder.
                Bitmap bmpCardPhoto = loadBitmap(position);
                if (bmpCardPhoto == null) {
                    holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                } else {
                    holder.mImageViewProfile.setImageBitmap(bmpCardPhoto);
                }

                // The icon comes from the card's last action; the button is shown but set not
                // clickable.
                holder.mImageViewActionIcon.setImageResource(CardModelManager.getActionResourceID(((EntryItem) mItems.get(position)).mLastAction));
                holder.mImageViewActionButton.setVisibility(View.VISIBLE);
                holder.mImageViewActionButton.setClickable(false);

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
     * Counts items of the same type up to and including position, starting from -1. With items
     * section, entry, entry, section, entry, position 4 counts the entries at 1, 2 and 4, giving
     * 2. Each call walks the list from the start.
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

    /**
     * Drops the images from recycled rows so a holder stops showing its old bitmap; the next bind
     * restores the unverified icon from mUnverifiedDrawable.
     */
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
     * Loads the card's thumbnail through ImageManager and returns null after catching an
     * OutOfMemoryError. The position must point at an EntryItem.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bmpResult = null;
        try {
            bmpResult = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem) mItems.get(position)).mCardID);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }

        return bmpResult;
    }

    // Load image task
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Holds the holder and position whose thumbnail this task loads through loadBitmap on a
         * background thread.
         */
        private ViewHolder mViewHolder = null;
        private int mPosition = 0;
        private int mWidth = 0;
        private int mHeight = 0;

        public LoadImageTask(ViewHolder viewHolder, int position) {
            mViewHolder = viewHolder;
            mPosition = position;

            // Width and height come from the profile view's layout params at construction, on the
            // calling thread.
            mWidth = viewHolder.mImageViewProfile.getLayoutParams().width;
            mHeight = viewHolder.mImageViewProfile.getLayoutParams().height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(mPosition);
        }

        /**
         * Runs on the main thread after the background load. A null result leaves the current
         * image, and the holder's map entry is removed either way.
         */
        @Override
        protected void onPostExecute(Bitmap bmpResult) {
            if (bmpResult != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(bmpResult);
            }
            mTaskMap.remove(mViewHolder);
        }
    }
}
