/*
 * Feeds a RecyclerView of business cards that the user ticks for selection, one row per card in
 * the list it is given. putItems rebuilds the rows and, in step, the Boolean list mCheckedList
 * held by the SelectingActivity that must be the adapter's context. Row index and checked-list
 * index coincide because putItems creates only entry rows. Binding fills the text, an unverified
 * marker and a thumbnail loaded on the binding thread. It also wires a click that flips the row's
 * flag, redraws its checkbox and reports the row to an optional listener.
 */
package com.zenvetia.bcr.worldcard.interfaces.selecting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SelectingAdapter extends RecyclerView.Adapter<SelectingAdapter.ViewHolder> {
	public static final int TYPE_ENTRY = 0;
	public static final int TYPE_SECTION = 1;
	private Context mContext;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Rows in display order; each EntryItem's mPosition is the index of its card, and of its flag
	 * in mCheckedList.
	 */
	private List<Item> mItems = new ArrayList< Item >();
	// Record which ImageView is for loading image
	private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<ViewHolder, AsyncTask>();

	public SelectingAdapter(Context context, LinkedList<CardModel> cards) {
		mContext = context;
		putItems(cards);
	}

	/**
	 * Replaces all rows and resets every flag to unchecked, so earlier selections are lost on each
	 * call. A card counts as unverified when its mID equals the mID of any card in
	 * MainActivity.mUnverifiedCardList; this is a linear scan per card, so n cards against m
	 * unverified cost up to n times m comparisons.
	 */
	public void putItems(LinkedList<CardModel> cards){
		// The loop walks a shallow copy of the shared static list rather than the list itself.
		LinkedList<CardModel> unverifiedCards = (LinkedList<CardModel>) MainActivity.mUnverifiedCardList.clone();
		// The row list and the checked list are cleared together and filled together below,
		// keeping them the same length.
		mItems.clear();
		((SelectingActivity)mContext).mCheckedList.clear();

		for (int i = 0; i < cards.size(); i++) {
			CardModel card = cards.get(i);
			boolean isUnverified = false;
			for (CardModel unverifiedCard : unverifiedCards) {
				if (card.mID.equals(unverifiedCard.mID)) {
					isUnverified = true;
					break;
				}
			}

			// Index i is stored as mPosition, and the job title becomes the tertiary line.
			mItems.add(new EntryItem(i, card.mID, card.mDisplayName, card.mDisplayCompany, card.mDisplayJobTitle, isUnverified));
			((SelectingActivity)mContext).mCheckedList.add(false);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Lets onCreateViewHolder pick the layout per row, TYPE_ENTRY or TYPE_SECTION.
		return mItems.get(position).mViewType;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;

		// Both row kinds share one ViewHolder class, so views missing from the inflated layout are
		// held as null in it.
		switch (viewType) {
			case TYPE_ENTRY:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
				break;
			case TYPE_SECTION:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
				break;
		}

		// Keep all variables of contents in the ViewHolder
		ViewHolder holder = new ViewHolder(view);

		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// The listener is attached anew on every bind and reads the row index back from the
		// container's view id, set just below, rather than capturing position.
		holder.mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkBox_Select);

				// When the row has no checkbox the toggle is skipped, but the listener below still
				// runs. The flag at the clicked index is replaced by the negation of the flag at
				// the item's mPosition; these are the same slot for rows built by putItems. The
				// background drawable is then swapped to match the new state.
				if(checkBox != null){
					((SelectingActivity)mContext).mCheckedList.set(v.getId(), !(((SelectingActivity)mContext).mCheckedList.get(mItems.get(v.getId()).mPosition)));
					checkBox.setChecked(((SelectingActivity)mContext).mCheckedList.get(mItems.get(v.getId()).mPosition));
					if(checkBox.isChecked())
						checkBox.setBackgroundResource(R.drawable.selector_list_entry_select_checked);
					else
						checkBox.setBackgroundResource(R.drawable.selector_list_entry_select_unchecked);
				}

				if (mOnItemClickListener != null) {
					// Passes the view type, the adapter position and the index among rows of the
					// same type, from positionToTypePosition.
					mOnItemClickListener.onItemClick(v, mItems.get(v.getId()).mViewType, v.getId(), positionToTypePosition(v.getId()));
				}
			}
		});

		// Overwrites the container's id with the adapter position so the click handler can recover
		// it; a reused holder gets its new position on each bind.
		holder.mContainer.setId(position);

		int type = mItems.get(position).mViewType;
		switch (type) {
			case TYPE_SECTION:
				holder.mTextViewText.setText(((SectionItem)mItems.get(position)).mText);

				break;
			case TYPE_ENTRY:
				// Entry rows fall back to the Com_NoName string when StringUtil.isValid rejects
				// the name.
				holder.mFrameLayoutSelect.setVisibility(View.VISIBLE);

				// Set data
				String primaryText = ((EntryItem)mItems.get(position)).mPrimaryText;
				if (StringUtil.isValid(primaryText)) {
					holder.mTextViewPrimaryText.setText(primaryText);
				} else {
					// Show "No Name" instead.
					holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
				}
				holder.mTextViewSecondaryText.setText(((EntryItem)mItems.get(position)).mSecondaryText);
				holder.mTextViewTertiaryText.setText(((EntryItem)mItems.get(position)).mTertiaryText);

				// Typeface and fake bold are reset on every bind because holders are reused across
				// rows.
				holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
				holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
				holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
				holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
				holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
				holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);

				holder.mImageViewUnverified.setVisibility(View.GONE);
				// Unverified rows get their text skewed by -0.25 and the marker image restored
				// from the drawable cached in the holder, because onViewRecycled clears that
				// ImageView.
				if (((EntryItem) mItems.get(position)).mIsUnverified) {
					holder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25F);
					holder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25F);
					holder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25F);
					holder.mImageViewUnverified.setImageDrawable(holder.mUnverifiedDrawable);
					holder.mImageViewUnverified.setVisibility(View.VISIBLE);
				}

				// Load the card thumbnail
				Bitmap cardBitmap = loadBitmap(position);

				// loadBitmap runs here on the binding thread and yields null on OutOfMemoryError
				// or when ImageManager returns none; either way the bg_no_card placeholder is
				// shown.
				if(cardBitmap == null){
					// Set image to no card
					holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
				}else {
					holder.mImageViewProfile.setImageBitmap(cardBitmap);
				}

				if(holder.mCheckBox != null){
					// Checkbox state and background both come from mCheckedList, so a reused
					// holder shows the flag of its new row.
					holder.mCheckBox.setChecked(((SelectingActivity)mContext).mCheckedList.get(mItems.get(position).mPosition));
					if(((SelectingActivity)mContext).mCheckedList.get(mItems.get(position).mPosition))
						holder.mCheckBox.setBackgroundResource(R.drawable.selector_list_entry_select_checked);
					else
						holder.mCheckBox.setBackgroundResource(R.drawable.selector_list_entry_select_unchecked);
				}

				break;
		}
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	/**
	 * Base row record; SectionItem never sets mPosition, so it keeps the default 0.
	 */
	public static class Item {
		public int mPosition;
		public int mViewType;
	}

	public static class SectionItem extends Item {
		public String mText;

		public SectionItem(String text) {
			mViewType = TYPE_SECTION;
			mText = text;
		}
	}

	public static class EntryItem extends Item {
		public String mCardID;
		public String mPrimaryText;
		public String mSecondaryText;
		public String mTertiaryText;
		public boolean mIsUnverified;

		/**
		 * The textToShare argument is stored as the tertiary line of the row.
		 */
		public EntryItem(int position, String cardID, String primaryText, String secondaryText, String textToShare, boolean isUnVerified) {
			mPosition = position;
			mViewType = TYPE_ENTRY;
			mCardID = cardID;
			mPrimaryText = primaryText;
			mSecondaryText = secondaryText;
			mTertiaryText = textToShare;
			mIsUnverified = isUnVerified;
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public final FrameLayout mContainer;
		public final CheckBox mCheckBox;
		public final FrameLayout mFrameLayoutSelect;
		public final TextView mTextViewText;
		public final ImageView mImageViewProfile;
		public final TextView mTextViewPrimaryText;
		public final TextView mTextViewSecondaryText;
		public final TextView mTextViewTertiaryText;
		public final ImageView mImageViewUnverified;
		private final Drawable mUnverifiedDrawable;

		public ViewHolder(View itemView) {
			super(itemView);

			mContainer = (FrameLayout)itemView.findViewById(R.id.frameLayout_Container);
			mCheckBox = (CheckBox)itemView.findViewById(R.id.checkBox_Select);
			mFrameLayoutSelect = (FrameLayout)itemView.findViewById(R.id.frameLayout_Select);
			mTextViewText = (TextView)itemView.findViewById(R.id.textView_Text);
			mImageViewProfile = (ImageView)itemView.findViewById(R.id.imageView_Profile);
			mTextViewPrimaryText = (TextView)itemView.findViewById(R.id.textView_PrimaryTextLeft);
			mTextViewSecondaryText = (TextView)itemView.findViewById(R.id.textView_SecondaryText);
			mTextViewTertiaryText = (TextView)itemView.findViewById(R.id.textView_TertiaryText);
			mImageViewUnverified = (ImageView)itemView.findViewById(R.id.imageView_Unverified);
			// Keeps the marker drawable from the layout so it can be put back after onViewRecycled
			// clears the ImageView.
			mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener){
		mOnItemClickListener = listener;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int viewType, int position, int typePosition);
		boolean onItemLongClick(View view, int viewType, int position, int typePosition);
	}

	/**
	 * Counts rows of the same view type from 0 through position and subtracts one. Example: with
	 * types [section, entry, entry, section, entry] and position 4, the entries at 1, 2 and 4 give
	 * a count of 3, so the result is 2.
	 */
	public int positionToTypePosition(int position) {
		int count = 0;
		int viewType = mItems.get(position).mViewType;
		for (int i = 0; i <= position; i++) {
			if (viewType == mItems.get(i).mViewType) {
				count++;
			}
		}

		return count -1;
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
	 * Loads the thumbnail for one row off the main thread and applies it in onPostExecute; the
	 * profile view's layout width and height are read at construction, on the constructing thread.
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
		protected void onPostExecute(Bitmap result) {
			if(result != null){
				mViewHolder.mImageViewProfile.setImageBitmap(result);
			}
			// Removes its own entry from mTaskMap, keyed by holder, once the result is applied.
			mTaskMap.remove(mViewHolder);
		}
	}

	/**
	 * Precondition: position must name an EntryItem, since the cast fails for section rows.
	 * OutOfMemoryError is caught and printed, and null is returned instead.
	 */
	private Bitmap loadBitmap(int position) {
		Bitmap bitmap = null;
		try {
			bitmap = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem)mItems.get(position)).mCardID);
			return bitmap;
		} catch (OutOfMemoryError e) {
			bitmap = null;

			e.printStackTrace();
		}

		return bitmap;
	}
}
