/*
 * Feeds a RecyclerView with a flat list of favorite cards followed by one closing end row; each
 * card row shows name, company and job title, a thumbnail and an action button. sortItems builds
 * the rows from CardModel objects and flags cards also found in MainActivity's unverified list.
 * setItems copies those rows into mItems, which every bind and click handler reads by position.
 * Tapping the action button runs the card's preferred action after re-reading the card from the
 * database. Long-pressing it opens a PopupSheet to change that preference and then asks
 * MainActivity to reload. Row clicks go to an optional OnItemClickListener together with the row's
 * index among rows of the same type.
 */
package com.zenvetia.bcr.worldcard.interfaces.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.PopupSheet;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {
	
	private static final String TAG = "CardHolderAdapter";
	
	/**
	 * View-type codes stored in Item.mViewType; getItemViewType returns them and
	 * onCreateViewHolder picks the layout from them.
	 */
	public static final int TYPE_ENTRY = 0;
	public static final int TYPE_SECTION = 1;
	public static final int TYPE_SECTION_END = 2;
	
	private Context mContext = null;
	
	/**
	 * Rows in display order; never null, since setItems clears and refills it in place rather than
	 * replacing it.
	 */
	private List<Item> mItems = new ArrayList<>();
	
	/**
	 * Image tasks keyed by the holder they will fill; LoadImageTask removes its own entry when it
	 * finishes.
	 */
	private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<>();

	/**
	 * Popup from the most recent long press on an action button, and the card it edits. The popup
	 * listener reads mCardID, and onBindViewHolder clears it and dismisses the popup once the card
	 * no longer exists.
	 */
	private PopupSheet mPopupSheet = null;
	private String mCardID = null;

    /**
     * Base row; mViewType must hold one of the TYPE_ constants, which each subclass sets in its
     * constructor.
     */
    public static class Item {
        public int mViewType;
    }

	public static class SectionItem extends Item {
		
		public String mText;
		
		public SectionItem(String text) {
			this.mViewType = FavoritesAdapter.TYPE_SECTION;
			this.mText = text;
		}
		
	}
	
	/**
	 * One card row. In the action button handler, mPrefAction 1 is call, 2 SMS, 3 e-mail and 4
	 * navigation, and 0 makes the button do nothing.
	 */
	public static class EntryItem extends Item {

		public String mCardID;
		public String mPrimaryText;
		public String mSecondaryText;
		public String mTertiaryText;
		public int mPrefAction;
		public boolean mIsUnverified;

		public EntryItem(String cardId, String primaryText, String secondaryText, String tertiaryText,
                         int prefAction, boolean isUnverified) {
			this.mViewType = FavoritesAdapter.TYPE_ENTRY;
			
			this.mCardID = cardId;
			this.mPrimaryText = primaryText;
			this.mSecondaryText = secondaryText;
			this.mTertiaryText = tertiaryText;
			this.mPrefAction = prefAction;
			this.mIsUnverified = isUnverified;
		}
	}
	
	/**
	 * Marker row that sortItems appends after all entries; it binds no data.
	 */
	public static class EndSectionItem extends Item {
		
		public EndSectionItem() {
			this.mViewType = FavoritesAdapter.TYPE_SECTION_END;
		}
		
	}
	
	/**
	 * Builds rows from cardList straight away; a null list leaves the adapter empty because
	 * setItems treats null as no rows.
	 */
	public FavoritesAdapter(Context context, LinkedList<CardModel> cardList) {
		super();
		this.mContext = context;
		this.setItems(this.sortItems(cardList));
	}
	
	/**
	 * Starts with no rows; call setItems before the list shows anything.
	 */
	public FavoritesAdapter(Context context) {
		super();
		this.mContext = context;
	}
	/**
	 * Keeps the order of cardList, wraps each card in an EntryItem and then appends one
	 * EndSectionItem. Example: cards A and B, with B's mID also in the unverified list, give
	 * [Entry A (verified), Entry B (unverified), End]. An empty list gives just [End], and null
	 * gives null. Each card's mID must be non-null for the equals check.
	 */
	public List<Item> sortItems(LinkedList<CardModel> cardList) {
        if(cardList == null) {
            return null;
        }

		// Iterates a shallow copy, so changes to the shared MainActivity list do not disturb this
		// loop. Each card is compared with every unverified card, so the cost grows with the
		// product of both sizes.
		LinkedList unverifiedList =  (LinkedList) MainActivity.mUnverifiedCardList.clone();
		List<Item> sorted_items = new ArrayList<>();
		Item item = null;

		for (CardModel c_card : cardList) {
			boolean isUnverified = false;

			for (CardModel ucard : (LinkedList<CardModel>)unverifiedList) {
				if (c_card.mID.equals(ucard.mID)) {
					isUnverified = true;
					break;
				}
			}
			item = new EntryItem(c_card.mID, c_card.mDisplayName,
					c_card.mDisplayCompany, c_card.mDisplayJobTitle,
					c_card.mPrefAction, isUnverified);
			sorted_items.add(item);
		}
		
		item = new EndSectionItem();
		sorted_items.add(item);
		
		return sorted_items;
	}
	
	/**
	 * Copies items into mItems instead of keeping the caller's list, so later changes to that list
	 * do not reach the adapter without another call. Null just empties the list, and
	 * notifyDataSetChanged rebinds every row.
	 */
	public void setItems(List<Item> items) {
		if (mItems != null) {
			mItems.clear();
			if (items != null) {
				mItems.addAll(items);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException for positions outside 0 to getItemCount() - 1.
	 */
	public Item getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
    public int getItemViewType(int position) {
        return getItem(position).mViewType;
    }
	
	/**
	 * Any viewType other than the three constants leaves item null, which
	 * RecyclerView.ViewHolder's constructor rejects.
	 */
	@Override
    public FavoritesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View item = null;
		switch (viewType) {
	        case TYPE_ENTRY: {
	        	item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
	            break;
	        }
	        case TYPE_SECTION: {
	        	item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
	        	break;
	        }
	        case TYPE_SECTION_END: {
	        	item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section_end, parent, false);
	            break;
	        }
		}
		
		ViewHolder viewHolder = new ViewHolder(item);
		return viewHolder;
	}
	
	@Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

		// Both row listeners are set for every row type. They read mItems at the bound position
		// when the event fires, so they report whatever row currently sits at that index.
		holder.mContainer.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View view) {

		    	if (mOnItemClickListener != null) {
		    		mOnItemClickListener.onItemClick(view, mItems.get(position).mViewType, position, positionToTypePosition(position));
		    	}
		    }
		});
		
		holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				if (mOnItemClickListener != null) {
		    		// The listener's return value decides whether the long click is consumed; with
		    		// no listener it is not.
		    		if (mOnItemClickListener.onItemLongClick(view, mItems.get(position).mViewType, position, positionToTypePosition(position))) {
		    			return true;
		    		}
		    	}
				return false;
			}
		});
		
	    switch (getItem(position).mViewType) {
	        case TYPE_ENTRY: {
				int color;

				// Highlights the row whose card is MainActivity's selected favorite, but only
				// while mIsCardViewerLayoutExist is true. Every other row gets a white background,
				// which also resets a recycled holder that was highlighted.
				if (MainActivity.mIsCardViewerLayoutExist &&
						((EntryItem) mItems.get(position)).mCardID.equals(MainActivity.mSelectedFavoriteCardID)) {
					color = mContext.getResources().getColor(R.color.background_ListView_Item_Selected);
				} else {
					color = mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white);
				}
				holder.mContainer.setBackgroundColor(color);
	        	// A name that StringUtil.isValid rejects is replaced by the Com_NoName string.
	        	String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;
	        	if (StringUtil.isValid(primaryText)) {
		        	holder.mTextViewPrimaryText.setText(primaryText);
		        	
	        	} else {
	        		holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
	        	}
	        	holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
	        	holder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mTertiaryText);
	        	// Styles are reset and the unverified icon hidden before the unverified branch, so
	        	// a recycled holder does not keep the previous card's bold styling or icon.
	        	holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
	        	holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
	        	holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
	        	holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
	        	holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
	        	holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);
	        	holder.mImageViewUnverified.setVisibility(View.GONE);
				if (((EntryItem) mItems.get(position)).mIsUnverified) {
					// setTypeface(null, Typeface.NORMAL) above also sets the skew back to zero on
					// every bind, so a recycled holder does not keep slanted text.
					holder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
					holder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
					holder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);
					// The icon comes from mUnverifiedDrawable because onViewRecycled clears this
					// image view, which would otherwise leave nothing to show.
					holder.mImageViewUnverified.setImageDrawable(holder.mUnverifiedDrawable);
					holder.mImageViewUnverified.setVisibility(View.VISIBLE);
				}
	        	// The thumbnail is loaded on the calling thread during bind. A null result,
	        	// including after an OutOfMemoryError, shows the bg_no_card placeholder.
	        	Bitmap bmp = loadBitmap(position);
	        	
		    	if (bmp == null) {
		    		holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
		    	} else {
		    		holder.mImageViewProfile.setImageBitmap(bmp);
		    	}
		    	
		    	// The icon shows the card's preferred action, from the same code the button
		    	// handler switches on.
		    	holder.mImageViewActionIcon.setImageResource(CardModelManager.getActionResourceID(((EntryItem) mItems.get(position)).mPrefAction));
		    	holder.mImageViewActionButton.setVisibility(View.VISIBLE);
		    	
		    	// Only the first row's button gets this fixed id, so it can be looked up by that
		    	// id.
		    	if (position == 0) {
		    		holder.mImageViewActionButton.setId(R.id.tips_favoritesholder_action_button);
		    	}
		    	
		    	// Re-reads the card from the database on each tap rather than using the row's
		    	// cached data. A card that no longer exists shows Tip_NoCard_Deleted, and a card
		    	// that cannot be loaded does nothing.
		    	holder.mImageViewActionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						int type = ((EntryItem) mItems.get(position)).mPrefAction;
						if(type != 0) {
							if (Card.queryCardExist(((EntryItem) mItems.get(position)).mCardID, 1)) {
								CardModel card = Card.queryCompletedCard(mContext, ((EntryItem) mItems.get(position)).mCardID);
								if (card != null) {
									String actionValue = "";
									// A preference code outside 1 to 4 matches no case, and the
									// tap does nothing.
									switch(type) {
										case 1: // call
											// Call dials the first entry of normalized field group
											// 1. updateLastAction records the action only when it
											// can actually be launched.
											if(card != null && card.mNormalizedFields.get(1).size() > 0) {
												Card.updateLastAction(((EntryItem) mItems.get(position)).mCardID, type);
												ActionManager.doActionIntentPhone(mContext, card.mNormalizedFields.get(1).get(0).mValue);
											}
											else {
												Toast.makeText(mContext, R.string.Tip_NoPhone, Toast.LENGTH_LONG).show();
											}
											break;
										case 2: // SMS
											// SMS first requires group 1 to be non-empty, then
											// asks Card for a value chosen by the listed subtype
											// order. An invalid result shows the same no-phone
											// toast.
											if(card != null && card.mNormalizedFields.get(1).size() > 0) {
											// phone numbers in order of subtype priority
											actionValue = Card.queryActionFieldValuesByPriority(mContext, ((EntryItem) mItems.get(position)).mCardID,
													2,
													603, 605, 601,
													602, 604, 611);
											if (StringUtil.isValid(actionValue)) {
												Card.updateLastAction(((EntryItem) mItems.get(position)).mCardID, type);
												ActionManager.doActionIntentSMS(mContext, actionValue);
											} else {
												Toast.makeText(mContext, R.string.Tip_NoPhone, Toast.LENGTH_LONG).show();
											}
											}
											else {
												Toast.makeText(mContext, R.string.Tip_NoPhone, Toast.LENGTH_LONG).show();
											}
											break;
										case 3: // e-mail
											// E-mail uses the first value in normalized field
											// group 2.
											if(card != null && card.mNormalizedFields.get(2).size() > 0) {
												Card.updateLastAction(((EntryItem) mItems.get(position)).mCardID, type);
												ActionManager.doActionIntentEmail(mContext, card.mNormalizedFields.get(2).get(0).mValue);
											}
											else {
												Toast.makeText(mContext, R.string.Tip_NoEmail, Toast.LENGTH_LONG).show();
											}
											break;
										case 4: // navigation
											// Navigation turns the mData of the first entry in
											// group 4 into a map-searchable address.
											if (card != null && card.mNormalizedFields.get(4).size() > 0) {
												Card.updateLastAction(((EntryItem) mItems.get(position)).mCardID, type);
												ActionManager.doActionIntentAddress(mContext, CardModelManager.getMapSearchableAddress(card.mNormalizedFields.get(4).get(0).mData));
											}
											else {
												Toast.makeText(mContext, R.string.Tip_NoAddress, Toast.LENGTH_LONG).show();
											}
											break;
									}
								}
							}
							else {
									Toast.makeText(mContext, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				
				holder.mImageViewActionButton.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						// The card id is kept in the adapter field because the popup's listener
						// runs later, and onBindViewHolder uses it to close the popup if the card
						// disappears.
						mCardID = ((EntryItem) mItems.get(position)).mCardID;
						mPopupSheet = new PopupSheet(mContext, FavoritesFragment.mLayoutInflater, new int[] { 
                                CardModelManager.getActionResourceID(1),
                                CardModelManager.getActionResourceID(2),
                                CardModelManager.getActionResourceID(3),
                                CardModelManager.getActionResourceID(4) }, 
								new AdapterView.OnItemClickListener() {

							// Here position is the popup row, not the adapter row. Rows 0 to 3 map
							// to preferences 1 to 4, in the same order as the icons passed above.
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if (Card.queryCardExist(mCardID, 1)) {
									switch (position) {
										case 0:
											Card.updateFavoritePref(mCardID, 1);
											break;
										case 1:
											Card.updateFavoritePref(mCardID, 2);
											break;
										case 2:
											Card.updateFavoritePref(mCardID, 3);
											break;
										case 3:
											Card.updateFavoritePref(mCardID, 4);
											break;
									}
									// The static mIsReloading flag keeps a second reload from
									// starting while one is flagged. mContext must be a
									// MainActivity for the cast.
									if (!MainActivity.mIsReloading) {
										MainActivity.mIsReloading = true;
										((MainActivity)mContext).reloadCardHolders(true, false, true, false);
									}
								}
								else {
									Toast.makeText(mContext, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
								}
								// The popup is closed whether or not the preference was saved.
								if (mPopupSheet != null) {
									if (mPopupSheet.isShowing()) {
										mPopupSheet.dismiss();
									}
								}
							}
						});
						mPopupSheet.show(view);
						// Returning true consumes the long click, so the button's normal click
						// handling does not follow.
						return true;
					}
				});
	            break;
	        }
	        case TYPE_SECTION: {
	        	// Section rows only set their text. sortItems never creates a SectionItem, so
	        	// these rows appear only through lists passed to setItems.
	        	holder.mTextViewText.setText(((SectionItem) mItems.get(position)).mText);
	            break;
	        }
	        case TYPE_SECTION_END: {
	            break;
	        }
        }
	    
	    // Runs on every bind, for any row type. If a popup card id is pending and Card reports it
	    // missing under check value 1 or 2, the id becomes empty so later binds skip the queries,
	    // and the popup is dismissed.
	    if (mCardID != null && mCardID.length() > 0) {
	    	if (!Card.queryCardExist(mCardID, 1)) {
	    		mCardID = "";
	    		if (mPopupSheet != null) mPopupSheet.dismiss();
	    	}
	    }
	    if (mCardID != null && mCardID.length() > 0) {
	    	if (!Card.queryCardExist(mCardID, 2)) {
	    		mCardID = "";
	    		if (mPopupSheet != null) mPopupSheet.dismiss();
	    	}
	    }
    }
	
	@Override
    public int getItemCount() {
        return mItems.size();
    }
	
	/**
	 * Holds the views of all three layouts in one class. findViewById returns null for ids the
	 * inflated layout lacks, so only the fields for the row's own type may be used.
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
    	
        public ViewHolder(View view) {
            super(view);
            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);
        	mImageViewProfile = (ImageView) view.findViewById(R.id.imageView_Profile);
        	mTextViewPrimaryText = (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
        	mTextViewSecondaryText = (TextView) view.findViewById(R.id.textView_SecondaryText);
        	mTextViewTertiaryText = (TextView) view.findViewById(R.id.textView_TertiaryText);
        	mImageViewActionIcon = (ImageView) view.findViewById(R.id.imageView_ActionIcon);
        	mImageViewActionButton = (FrameLayout) view.findViewById(R.id.frameLayout_ActionButton);
        	mImageViewUnverified = (ImageView) view.findViewById(R.id.imageView_Unverified);
        	// Keeps the layout's original unverified icon so bind can restore it after
        	// onViewRecycled clears the image view.
        	mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;
        }
    }
	
	/**
	 * sectionedPosition is positionToTypePosition(position); onItemLongClick returns true to
	 * consume the long press.
	 */
	public interface OnItemClickListener {
		public void onItemClick(View view, int type, int position, int sectionedPosition);
		public boolean onItemLongClick(View view, int type, int position, int sectionedPosition);
	}

    private OnItemClickListener mOnItemClickListener;
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
    
    /**
     * Returns how many earlier rows share this row's type, which is its zero-based index among
     * rows of that type. Example: for [Entry, Entry, End], position 1 starts count at -1, counts
     * indexes 0 and 1 and returns 1. Position 2 counts only itself and returns 0. The scan is
     * linear in position.
     */
    public int positionToTypePosition(int position) {
    	int type = getItem(position).mViewType;
        int count = -1;
        for (int index = 0; index <= position; index++) {
			if(type == getItem(index).mViewType) {
				count++;
			}
		}
        return count;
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
	 * Only valid for EntryItem positions because of the cast. An OutOfMemoryError from decoding is
	 * caught and turned into null, so bind falls back to the placeholder.
	 */
	private Bitmap loadBitmap(int position) {
    	Bitmap bmp = null;
		try {
			bmp = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem) mItems.get(position)).mCardID);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bmp;
    }
	
	/**
	 * Runs loadBitmap off the UI thread and applies the result in onPostExecute on the UI thread.
	 */
	class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		
    	private ViewHolder mViewHolder = null;
    	private int mPosition = 0;
    	private int mWidth = 0;
    	private int mHeight = 0;
    	
    	/**
    	 * Must be built while the profile view has layout params, because their width and height
    	 * are read here.
    	 */
    	public LoadImageTask(ViewHolder viewHolder, int position) {
    		this.mViewHolder = viewHolder;
    		this.mPosition = position;
    		this.mWidth = viewHolder.mImageViewProfile.getLayoutParams().width;
    		this.mHeight = viewHolder.mImageViewProfile.getLayoutParams().height;
		}
    	
        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(mPosition);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
    		// A null bitmap leaves whatever image the view already shows; the holder's mTaskMap
    		// entry is removed either way.
    		if (bmp != null) {
    			mViewHolder.mImageViewProfile.setImageBitmap(bmp);
    		}
    		mTaskMap.remove(mViewHolder);
        }

    }
}
