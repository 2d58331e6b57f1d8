/*
 * Turns a list of card models into a flat list of section headers, card entries and one closing
 * item, and shows that list in a RecyclerView. A caller first runs sortItems on a card list
 * already in the wanted order. It groups cards by recent day, by month or by index letter,
 * depending on the saved sort field. The caller then passes the result to setItems, which copies
 * it into mItems and refreshes the view. Binding maps each item's mViewType to a layout and fills
 * entries with text, unverified styling and a thumbnail. Taps are reported through
 * OnItemClickListener with both the list position and the position among items of the same type.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * The adapter holds no cards itself, only the Item list built by sortItems; every position-based
 * method indexes mItems directly.
 */
public class CardHolderAdapter extends RecyclerView.Adapter<CardHolderAdapter.ViewHolder> {
  /**
   * Each mViewType value selects both the layout inflated in onCreateViewHolder and the branch
   * taken in onBindViewHolder.
   */
  public static final int TYPE_SECTION = 1;
  public static final int TYPE_ENTRY = 0;
  public static final int TYPE_SECTION_END = 2;
  
  private Context mContext;
  /**
   * Replaced as a whole by setItems, so every position handed out by RecyclerView indexes this
   * list.
   */
  private List<Item> mItems = new ArrayList<Item>();
  /**
   * Maps a holder to its pending LoadImageTask; the task removes its own entry when it finishes.
   */
  private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<ViewHolder, AsyncTask>();
  
  private OnItemClickListener mOnItemClickListener;
  
  public CardHolderAdapter(Context context) {
    mContext = context;
  }
  
  /**
   * Base of the three row kinds; subclasses set mViewType in their constructors so getItemViewType
   * can read it without instanceof checks.
   */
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
  
  /**
   * mLetter holds the section label the entry was grouped under, which is a date or month string
   * for date sorts and the index letter otherwise.
   */
  public static class EntryItem extends Item {
    public String mCardID;
    public String mPrimaryText;
    public String mSecondaryText;
    public String mTertiaryText;
    public String mLetter;
    public boolean mIsUnverified;
    
    public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText, String letter, boolean isUnverified) {
      mViewType = TYPE_ENTRY;
      mCardID = cardID;
      mPrimaryText = primaryText;
      mSecondaryText = secondaryText;
      mTertiaryText = tertiaryText;
      mLetter = letter;
      mIsUnverified = isUnverified;
    }
    
  }
  
  public static class EndSectionItem extends Item {
    public EndSectionItem() {
      mViewType = TYPE_SECTION_END;
    }
  }
  
  /**
   * typePosition counts only items of the same view type, so the third entry under any number of
   * headers reports 2.
   */
  public interface OnItemClickListener {
    public void onItemClick(View view, int viewType, int position, int typePosition);
    public boolean onItemLongClick(View view, int viewType, int position, int typePosition);
  }
  
  /**
   * Shared by all three layouts, so findViewById returns null for views a layout lacks; entry-only
   * fields are used only in the TYPE_ENTRY branch of binding.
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
    public final View mViewMarginForIndexer;
    
    public ViewHolder(View itemView) {
      super(itemView);
      
      mContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);
      
      mTextViewText = (TextView) itemView.findViewById(R.id.textView_Text);
      mImageViewProfile = (ImageView) itemView.findViewById(R.id.imageView_Profile);
      mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
      mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
      mTextViewTertiaryText = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
      mImageViewUnverified = (ImageView) itemView.findViewById(R.id.imageView_Unverified);
      // Keeps the drawable defined in the layout so it can be put back after onViewRecycled clears
      // the image.
      mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;
      
      mViewMarginForIndexer = itemView.findViewById(R.id.view_MarginForIndexer);
    }
    
  }
  
  /**
   * Returns null for a null list; otherwise it always ends with one EndSectionItem, even when no
   * card produced an entry. A section header is added whenever a card's label differs from the
   * previous card's, so the input must already be ordered by the chosen key or the same header
   * repeats. It also writes back to the models: missing created or modified times are filled from
   * each other, and an empty mLetter becomes "#".
   */
  public List<Item> sortItems(LinkedList<CardModel> cardModelList) {
    if (cardModelList == null) {
      return null;
    }
    
    List<Item> list = null;
  
    // Hold the lock on the card list while building the items
    synchronized (cardModelList) {
  
      int sortField = AppPreferenceManager.getSortField(mContext);
      int sortOrder = CardModelManager.getSortLangFromIndexMode(mContext);
      // LinkedList.clone is a shallow copy, so the loop below is not disturbed if the shared list
      // changes size, while the CardModel objects stay shared.
      LinkedList<CardModel> unverifiedCardModelList = (LinkedList<CardModel>) MainActivity.mUnverifiedCardList.clone(); // Work on a copy of the list in MainActivity
  
      list = new ArrayList<Item>();
  
      // Both stay at their start values if parsing fails; a zero currentTime then skips every card
      // in the date branch.
      String currentMonth = "";
      long currentTime = 0L;
  
      switch (sortField) {
        case 2:
        case 3:
        case 4:
        case 5: {
          // Values 2 to 4 group by created time and 5 by modified time.
          boolean sortByCreatedDate = (sortField == 2) || (sortField == 3) || (sortField == 4);
  
          try {
            // Today's date at midnight in the device time zone gives the month label to compare
            // against and the reference time for the seven-day window.
            String date = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T00:00:00Z'", TimeZone.getDefault());
            currentMonth = DateTimeUtil.changeDateFormat(date, "yyyy-MM-dd'T00:00:00Z'", "yyyy.MM");
            currentTime = DateTimeUtil.convertStringToUnixTime(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
          } catch (ParseException e) {
            e.printStackTrace();
          }
  
          if (currentTime > 0) {
            String monthString = "";
            String lastMonthString = "";
            String lastDateString = "";
    
            // Labels are "yyyy.MM.dd" for cards in the current month less than seven days old and
            // "yyyy.MM" otherwise, so recent days get their own headers and older cards share a
            // month header.
            for (CardModel cardModel: cardModelList) {
              String dateString = "";
      
              boolean isUnverified = false;
      
              // Linear scan per card, so the cost grows with the number of cards times the number
              // of unverified cards.
              for (CardModel unverifiedCardModel: unverifiedCardModelList) { // Check if the card is unverified
                if (cardModel.mID.equals(unverifiedCardModel.mID)) {
                  isUnverified = true;
                  break;
                }
              }
      
              try {
                // Filling each time from the other means a card with only one timestamp still
                // sorts and groups under that date.
                if ((cardModel.mCreatedTime == null) || (cardModel.mCreatedTime.length() == 0)) {
                  cardModel.mCreatedTime = cardModel.mModifiedTime;
                }
                if ((cardModel.mModifiedTime == null) || (cardModel.mModifiedTime.length() == 0)) {
                  cardModel.mModifiedTime = cardModel.mCreatedTime;
                }
        
                // Parses the stored UTC timestamp and reformats it as midnight of that day in the
                // local zone, so the day boundary follows the device's clock.
                dateString = DateTimeUtil.changeDateFormat(sortByCreatedDate ? cardModel.mCreatedTime : cardModel.mModifiedTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyy-MM-dd'T00:00:00Z'", TimeZone.getDefault());
                // The first seven characters of "yyyy-MM-dd..." give "yyyy-MM", turned into
                // "yyyy.MM" to match currentMonth.
                monthString = dateString.substring(0, 7).replace('-', '.');
              } catch (ParseException e) {
                e.printStackTrace();
              }
      
              if (currentMonth.equalsIgnoreCase(monthString)) {
                long timeInMillis = 0L;
        
                try {
                  timeInMillis = DateTimeUtil.convertStringToUnixTime(dateString, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                } catch (ParseException e) {
                  e.printStackTrace();
                }
        
                // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms and fits in an int; both times are
                // midnights, so a card dated six days ago passes and one seven days ago does not.
                if ((currentTime - timeInMillis) < (7 * 24 * 60 * 60 * 1000)) {
                  lastDateString = dateString.substring(0, 10).replace('-', '.');
          
                  // lastMonthString holds the previous card's label, whether that was a day or a
                  // month.
                  if (!lastDateString.equals(lastMonthString)) { // If the category changes
                    list.add(new SectionItem(lastDateString));
                  }
          
                  lastMonthString = lastDateString;
                } else {
                  if (!lastMonthString.equals(monthString)) { // If the category changes
                    list.add(new SectionItem(monthString));
                  }
      
                  // Both trackers take the month label, so the next recent card opens a new day
                  // header and the next card in the same older month does not.
                  lastMonthString = lastDateString = monthString;
                }
              } else {
                if (!lastMonthString.equals(monthString)) { // If the category changes
                  list.add(new SectionItem(monthString));
                }
        
                lastMonthString = lastDateString = monthString;
              }
              // The entry's letter is the label just chosen, which is the header it sits under.
              list.add(new EntryItem(cardModel.mID, cardModel.mDisplayName, cardModel.mDisplayCompany, cardModel.mDisplayJobTitle, lastMonthString, isUnverified));
            }
          }
          break;
        }
        // Values 0 and 1 group by the card's mLetter, transformed by the language index mode in
        // sortOrder.
        case 0:
        case 1: {
          String currentIndex = "";

          for (CardModel cardModel: cardModelList) {
    
            String index = "";
            boolean isUnverified = false;
            for (CardModel unverifiedCardModel: unverifiedCardModelList) { // Check if the card is unverified
              if (cardModel.mID.equals(unverifiedCardModel.mID)) {
                isUnverified = true;
                break;
              }
            }
    
            if ((cardModel.mLetter != null) && (cardModel.mLetter.length() > 0)) {
              // Every mode except 2 and 5 uses the upper-cased letter as the index.
              switch (sortOrder) {
                case 1:
                case 3:
                case 4:
                case 6:
                case 7:
                default: {
                  index = cardModel.mLetter.toUpperCase();
                  break;
                }
                case 2: {
                  char letter = cardModel.mLetter.charAt(0);
                  // The range is hiragana, per the comment; such letters are looked up through the
                  // phonetic SDK and mapped to a hiragana index section.
                  if ((letter >= 0x3041) && (letter <= 0x3093)) { // Japanese
                    char[] english = new char[1025];
                    // The lookup receives the app's data directory with a trailing separator and
                    // writes the result into english; a return of 1 means success, and any other
                    // result falls back to the raw letter.
                    if (JNISDK_PHONETIC.JPFindVoice(new char[]{cardModel.mLetter.charAt(0)}, english, (mContext.getApplicationInfo().dataDir + File.separator).getBytes(), (byte)0) == 1) { // Look up the reading of the first character
                      // trim removes the unused trailing zero chars of the 1025-char buffer.
                      String str = String.valueOf(english).trim();
                      if ((str != null) && (str.length() > 0)) {
                        index += CardModelManager.getHiraganaIndex(str.charAt(0));
                      } else {
                        index = cardModel.mLetter.toUpperCase();
                      }
                    } else {
                      index = cardModel.mLetter.toUpperCase();
                    }
                  } else {
                    index = cardModel.mLetter.toUpperCase();
                  }
                  break;
                }
                case 5: {
                  char letter = cardModel.mLetter.charAt(0);
                  // A letter that is '#' or above '0' is used as is; anything else, such as '0'
                  // itself or a control char, becomes its decimal code, so '0' turns into "48".
                  if ((letter == '#') || (letter > '0'))  {
                    index = cardModel.mLetter.toUpperCase();
                  } else {
                    index = String.valueOf((int) letter);
                  }
                  break;
                }
              }
            } else {
              // Cards with no letter go under "#", and the model is updated so later passes see
              // the same value.
              index = "#";
              cardModel.mLetter = "#";
            }
    
            // currentIndex starts empty, so the first card always opens a header.
            if (!currentIndex.equals(index)) { // If the category changes
              list.add(new SectionItem(index));
            }
    
            list.add(new EntryItem(cardModel.mID, cardModel.mDisplayName, cardModel.mDisplayCompany, cardModel.mDisplayJobTitle, index, isUnverified));
            currentIndex = index;
          }
          break;
        }
      } // switch (sortField)
    
      // Always appended, so even an empty result has one row for the closing layout.
      list.add(new EndSectionItem());
    
      return list;
    }
  }
  
  /**
   * Copies the caller's items into mItems rather than keeping the caller's list, so later changes
   * to that list do not reach the adapter until setItems is called again; a null list leaves the
   * adapter empty.
   */
  public void setItems(List<Item> list) {
    if (mItems != null) {
      mItems.clear();
      
      if (list != null) {
        mItems.addAll(list);
      }
      
      notifyDataSetChanged();
    }
  }
  
  public Item getItem(int position) {
    return mItems.get(position);
  }
  
  @Override
  public int getItemViewType(int position) {
    return mItems.get(position).mViewType;
  }
  
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = null;
    
    switch (viewType) {
      case TYPE_ENTRY: {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
        break;
      }
      case TYPE_SECTION: {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
        break;
      }
      // Last case, so falling out of the switch has the same effect as a break.
      case TYPE_SECTION_END: {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section_end, parent, false);
      }
    }
    
    return new ViewHolder(view);
  }
  
  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int position) {
    // Positions are captured at bind time; the click handlers report these values until the row is
    // bound again.
    final int finalPosition = position;
    // Walks mItems from the start on every bind, so binding cost grows with the row's position.
    final int finalTypePosition = positionToTypePosition(finalPosition);
    
    switch (mItems.get(position).mViewType) {
      case TYPE_ENTRY: {
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            if (mOnItemClickListener != null) {
              mOnItemClickListener.onItemClick(v, mItems.get(finalPosition).mViewType, finalPosition, finalTypePosition);
            }
          }
          
        });
        
        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
          
          @Override
          public boolean onLongClick(View v) {
            if (mOnItemClickListener != null) {
              return mOnItemClickListener.onItemLongClick(v, mItems.get(finalPosition).mViewType, finalPosition, finalTypePosition);
            }
            
            return true;
          }
          
        });
        
        // Holders are reused, so the background is set on every bind: the selected-row colour only
        // when the viewer layout exists and this card is the selected one, white otherwise.
        viewHolder.mContainer.setBackgroundColor(MainActivity.mIsCardViewerLayoutExist && ((EntryItem) mItems.get(position)).mCardID.equals(MainActivity.mSelectedGroupCardID) ? mContext.getResources().getColor(R.color.background_ListView_Item_Selected) : mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
        
        String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;
        if (StringUtil.isValid(primaryText)) {
          viewHolder.mTextViewPrimaryText.setText(primaryText);
        } else {
          viewHolder.mTextViewPrimaryText.setText(R.string.Com_NoName);
        }
        
        viewHolder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
        viewHolder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mTertiaryText);
        
        // Clears bold on all three lines before any unverified styling is applied to this reused
        // holder.
        viewHolder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL); // Set Non-Boldface
        viewHolder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
        viewHolder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
        viewHolder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
        viewHolder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
        viewHolder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);
        
        // Hidden by default and shown again only for unverified cards, so a reused holder does not
        // keep a previous card's marker.
        viewHolder.mImageViewUnverified.setVisibility(View.GONE);
        viewHolder.mViewMarginForIndexer.setVisibility(View.GONE);
        
        // Unverified cards are drawn slanted through a negative skew and show the layout's own
        // unverified icon.
        if (((EntryItem) mItems.get(position)).mIsUnverified) {
          viewHolder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
          viewHolder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
          viewHolder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);
          viewHolder.mImageViewUnverified.setImageDrawable(viewHolder.mUnverifiedDrawable);
          viewHolder.mImageViewUnverified.setVisibility(View.VISIBLE);
          viewHolder.mViewMarginForIndexer.setVisibility(View.VISIBLE);
        }
        
        // Loads the thumbnail on the calling thread during binding; a null result, including after
        // an out-of-memory error, shows the no-card drawable.
        Bitmap bitmap = loadBitmap(position);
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
    } // switch (mItems.get(position).mViewType)
  }
  
  @Override
  public int getItemCount() {
    return mItems.size();
  }
  
  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    mOnItemClickListener = onItemClickListener;
  }
  
  /**
   * Counts the items of the same view type from index 0 through position; for [section, entry,
   * entry, section, entry], position 4 gives 2.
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
   * Dropping the image references lets the bitmaps of off-screen rows be released; the unverified
   * icon is put back from mUnverifiedDrawable at the next bind.
   */
  @Override
  public void onViewRecycled(ViewHolder holder) {
    super.onViewRecycled(holder);
    
    if ((holder.mImageViewProfile != null)) {
      holder.mImageViewProfile.setImageDrawable(null);
      holder.mImageViewProfile.setImageBitmap(null);
    }

    if ((holder.mImageViewUnverified != null)) {
      holder.mImageViewUnverified.setImageDrawable(null);
      holder.mImageViewUnverified.setImageBitmap(null);
    }
  }
  
  /**
   * Catches OutOfMemoryError so that a thumbnail too large to decode leaves the row on its
   * placeholder instead of ending the process.
   */
  private Bitmap loadBitmap(int position) {
    Log.i("Dana20210818", "loadBitmap");
    Bitmap bitmap = null;
    try {
      bitmap = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem) mItems.get(position)).mCardID);
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    }
    
    return bitmap;
    
  }
  
  /**
   * Loads the thumbnail for one holder off the UI thread and applies it when done.
   */
  class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
  
    private ViewHolder mViewHolder = null;
    private int mPosition = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    
    /**
     * The size is read from the view's layout params, which must already exist when the task is
     * created.
     */
    public LoadImageTask(ViewHolder viewHolder, int position) {
      mViewHolder = viewHolder;
      mPosition = position;
      mWidth = mViewHolder.mImageViewProfile.getLayoutParams().width;
      mHeight = mViewHolder.mImageViewProfile.getLayoutParams().height;
    }
  
    @Override
    protected Bitmap doInBackground(Void... voids) {
      return loadBitmap(mPosition);
    }
  
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      
      // A null result leaves whatever image the holder already shows.
      if (bitmap != null) {
        mViewHolder.mImageViewProfile.setImageBitmap(bitmap);
      }
  
      // Runs on the UI thread after loading, so the map is changed on the same thread that binds
      // views.
      mTaskMap.remove(mViewHolder);
    }
  }
  
}
