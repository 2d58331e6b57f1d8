/*
 * Supplies card views for a cover flow list. Each item holds a card ID, and getView loads that
 * card's stored image scaled to a fixed cover size, or builds a generated image from the card
 * record when no file loads. The constructor fixes the cover size once from the display width.
 * putItem rebuilds the whole item list from a card list, tagging each card with a section letter
 * when the sort preference is by name. It leaves the list empty for null or empty input or an
 * unknown sort field. The Context must be an Activity, since both the constructor and getView cast
 * it.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter supplying card images for the cover flow.
 */
public class CoverFlowAdapter extends BaseAdapter {

    /**
     * The only view type; every item that putItem creates uses it.
     */
    public static final int TYPE_ENTRY = 0;

    private Context mContext;

    private List<Item> mItems = new ArrayList<>();

    /**
     * Even cover width and a height at a 7:11 ratio to it, both passed to the bitmap loader.
     */
    private int mCoverWidth, mCoverHeight;

    public CoverFlowAdapter(final Context context) {
        this.mContext = context;
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Traced for a display 1080 pixels wide: 1080 × 0.34375 = 371.25 is truncated to 371 and
        // made even as 370. The height is then 370 × 7 / 11 = 235.45, truncated to 235.
        mCoverWidth = (int) (size.x * 0.34375f);

        if (mCoverWidth % 2 == 1) {
            mCoverWidth = mCoverWidth - 1;
        }

        mCoverHeight = (int) ((float) mCoverWidth * (float) 7 / (float) 11);
    }

    /**
     * Typed form of getItem with no bounds check, so a position outside 0 to size-1 throws.
     */
    public Item getItemCard(final int position) {
        return mItems.get(position);
    }

    public int getItemCount() {
        return mItems.size();
    }

    public void putItem(final LinkedList<CardModel> cardList) {
        if (cardList != null && cardList.size() > 0) {
            // Holds the list's lock while reading it, so code that also synchronizes on this list
            // cannot change it mid-loop.
            synchronized (cardList) {
                final int sortField = AppPreferenceManager.getSortField(mContext);
                final int indexLanguage = CardModelManager.getSortLangFromIndexMode(mContext);

                // Items go into a local list first and replace mItems only after every card has
                // been processed.
                List<Item> items = new ArrayList<>();
                switch (sortField) {
                case 0:
                case 1:
                    // Sorted by name: each item carries its section letter
                    for (CardModel cardModel : cardList) {
                        String sectionTag;
                        if (cardModel.mLetter != null && cardModel.mLetter.length() > 0) {
                            // Only index languages 2 and 5 do more than upper-case the letter.
                            switch (indexLanguage) {
                            case 1:
                            case 3:
                                sectionTag = cardModel.mLetter.toUpperCase();
                                break;

                            case 2:
                                // Hiragana letters are indexed by their phonetic voice
                                char letter = cardModel.mLetter.charAt(0);
                                // Applies only when the first char lies in the hiragana range
                                // U+3041 to U+3093. The native lookup gets that char, a 1025-char
                                // output buffer and the app data directory as bytes.
                                if (letter >= '\u3041' && letter <= '\u3093') {
                                    final char[] szVoice = new char[1025];
                                    final String dir = mContext.getApplicationInfo().dataDir + File.separator;
                                    final int len = JNISDK_PHONETIC.JPFindVoice(new char[]{cardModel.mLetter.charAt(0)}, szVoice, dir.getBytes(), (byte) 0);
                                    // Only a return of exactly 1 uses the looked-up voice: its
                                    // first char after trimming is mapped through getHiraganaIndex
                                    // and appended to an empty tag. Any other return, or an empty
                                    // trimmed result, falls back to the upper-cased letter.
                                    if (len == 1) {
                                        sectionTag = "";
                                        String realString = String.valueOf(szVoice).trim();
                                        if (realString != null && realString.length() > 0) {
                                            char hiragana = realString.charAt(0);
                                            sectionTag += CardModelManager.getHiraganaIndex(hiragana);
                                        } else {
                                            sectionTag = cardModel.mLetter.toUpperCase();
                                        }
                                    } else {
                                        sectionTag = cardModel.mLetter.toUpperCase();
                                    }
                                } else {
                                    sectionTag = cardModel.mLetter.toUpperCase();
                                }
                                break;

                            case 4:
                                sectionTag = cardModel.mLetter.toUpperCase();
                                break;

                            case 5:
                                letter = cardModel.mLetter.charAt(0);

                                // A first char other than '#' whose code is at most that of '0'
                                // becomes its decimal code as text. For example, '(' gives "40"
                                // and '0' gives "48", while 'a' gives "A".
                                if (letter != '#' && letter <= '0') {
                                    sectionTag = String.valueOf((int) letter);
                                } else {
                                    sectionTag = cardModel.mLetter.toUpperCase();
                                }
                                break;

                            case 6:
                                sectionTag = cardModel.mLetter.toUpperCase();
                                break;

                            case 7:
                                sectionTag = cardModel.mLetter.toUpperCase();
                                break;

                            default:
                                sectionTag = cardModel.mLetter.toUpperCase();
                                break;
                            }
                        } else {
                            // A null or empty letter puts the card under "#" and also writes "#"
                            // back into the card model, so the caller's list is changed.
                            sectionTag = "#";
                            cardModel.mLetter = "#";
                        }
                        // The unverified flag is always false for items built here.
                        items.add(new EntryItem(cardModel.mID, cardModel.mDisplayName,
                                cardModel.mDisplayCompany, cardModel.mDisplayJobTitle, sectionTag, false));
                    }
                    break;

                // These sort fields use no sections, so every tag is the empty string.
                case 2:
                case 3:
                case 4:
                case 5:
                    for (CardModel cardModel : cardList) {
                        items.add(new EntryItem(cardModel.mID, cardModel.mDisplayName,
                                cardModel.mDisplayCompany, cardModel.mDisplayJobTitle, "", false));
                    }
                    break;
                }

                this.mItems.clear();
                for (Item item : items) {
                    this.mItems.add(item);
                }
            }
        } else {
            // Null or empty input clears the items without reading any preferences.
            this.mItems.clear();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the ID, so IDs do not follow a card after putItem rebuilds the
        // list.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        // A holder is built only for new views; recycled views already carry one in their tag. The
        // row is inflated without a parent.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_coverflow, null);
            ViewHolder holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.label);
            // The label is hidden here, so the text set in getView is never shown.
            holder.text.setVisibility(View.GONE);
            holder.image = (ImageView) view.findViewById(com.zenvetia.mapmanager.R.id.image);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // For positions past the list, the row keeps whatever the recycled view last showed.
        if (position < this.mItems.size()) {
            // Every item that putItem adds is an EntryItem, so this cast holds.
            CoverFlowAdapter.EntryItem item = (CoverFlowAdapter.EntryItem) this.mItems.get(position);
            if (item != null) {
                Bitmap bitmap = null;
                String cardID = item.mCardID;
                String cardImagePath = ImageManager.getCardImagePath(cardID, true);
                // The image file is loaded at the cover size; a missing file or a failed load
                // leaves bitmap null.
                if (FileUtil.isFileExists(cardImagePath)) {
                    bitmap = BitmapUtil.loadClearBitmapForCoverFlow(cardImagePath, mCoverWidth, mCoverHeight);
                }
                if (bitmap == null) {
                    // No card image available: render a generated one from the card data
                    CardModel cardModel = DBManager.mCard.queryCompletedCard(this.mContext, cardID);
                    // The fallback queries the full card record on each bind and draws a generated
                    // card image from it.
                    holder.image.setImageBitmap(ImageManager.createFakeCardImage(mContext, ((Activity) mContext).getLayoutInflater(), cardModel, true));
                } else {
                    holder.image.setImageBitmap(bitmap);
                }

                holder.text.setText(item.mPrimaryText);
            }
        }
        return view;
    }

    /**
     * Base class of the cover flow items.
     */
    public static class Item {

        public int mViewType;
    }

    /**
     * Class for storing card entry item.
     */
    public static class EntryItem extends CoverFlowAdapter.Item {

        public String mCardID;

        public String mPrimaryText;

        public String mSecondaryText;

        public String mTertiaryText;

        public String mLetter;

        /**
         * Always false in items built by putItem.
         */
        public boolean mIsUnverified;

        /**
         * Constructor
         */
        public EntryItem(final String cardID, final String primaryText,
                         final String secondaryText, final String tertiaryText, final String letter, final boolean isUnverified) {
            this.mViewType = TYPE_ENTRY;
            this.mCardID = cardID;
            this.mPrimaryText = primaryText;
            this.mSecondaryText = secondaryText;
            this.mTertiaryText = tertiaryText;
            this.mLetter = letter;
            this.mIsUnverified = isUnverified;
        }
    }

    /**
     * Kept in the row view's tag so a recycled row finds its label and image without looking them
     * up again.
     */
    static class ViewHolder {

        public TextView text;

        public ImageView image;
    }
}
