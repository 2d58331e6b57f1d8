/*
 * Backs the drag-sort list in the favorites editor, where each row shows a card's display name,
 * company and thumbnail. The adapter holds no data of its own and reads every item straight from
 * FavoritesEditorFragment's static mFavoritesList. That list must therefore be loaded before the
 * adapter is bound, and its order is exactly the order the rows show.
 */
package com.zenvetia.bcr.worldcard.interfaces.favoriteseditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

public class FavoritesEditorAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext = null;

    public FavoritesEditorAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public int getCount() {
        return FavoritesEditorFragment.mFavoritesList.size();
    }

    @Override
    public Object getItem(int i) {
        return FavoritesEditorFragment.mFavoritesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the ID, so IDs change when rows are reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag vt = null;

        // Rows are inflated once and their child views cached in a ViewTag; recycled rows reuse
        // the tag instead of looking the views up again.
        if ( convertView == null ) {
            convertView = mInflater.inflate(R.layout.item_favoriteseditor_entry, null);

            ImageView imageViewAvatar = convertView.findViewById(R.id.imageView_Profile);
            TextView textViewPrimaryText = convertView.findViewById(R.id.textView_PrimaryTextLeft);
            TextView textViewSecondaryText = convertView.findViewById(R.id.textView_SecondaryText);
            FrameLayout frameLayout = convertView.findViewById(R.id.drag_handle);

            vt = new ViewTag(imageViewAvatar, textViewPrimaryText, textViewSecondaryText, frameLayout);

            convertView.setTag(vt);
        } else {
            vt = (ViewTag) convertView.getTag();
        }

        String displayName = ((CardModel) getItem(position)).mDisplayName;
        // When the name fails StringUtil.isValid, the placeholder string is shown instead.
        if (StringUtil.isValid(displayName)) {
            vt.mTextViewPrimaryText.setText(displayName);
        } else {
            vt.mTextViewPrimaryText.setText(R.string.Com_NoName);
        }

        vt.mTextViewSecondaryText.setText(((CardModel) getItem(position)).mDisplayCompany);

        Bitmap thumbnail = loadBitmap(position);
        // A null bitmap, including one returned after an OutOfMemoryError in loadBitmap, shows the
        // no-card drawable.
        if (thumbnail == null) {
            vt.mAvatar.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
        } else {
            vt.mAvatar.setImageBitmap(thumbnail);
        }

        return convertView;
    }

    /**
     * Loads the thumbnail by the card's mID on the calling thread while the row is bound; an
     * out-of-memory error is caught and reported as null.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((CardModel) getItem(position)).mID);
        } catch (OutOfMemoryError e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Holder for one row's views, stored as the row's tag; mSortButton holds the drag handle
     * frame.
     */
    class ViewTag {
        ImageView mAvatar = null;
        TextView mTextViewPrimaryText = null;
        TextView mTextViewSecondaryText = null;
        FrameLayout mSortButton = null;

        public ViewTag(ImageView avatar, TextView textViewPrimaryText, TextView textViewSecondaryText, FrameLayout sortButton) {
            mAvatar = avatar;
            mTextViewPrimaryText = textViewPrimaryText;
            mTextViewSecondaryText = textViewSecondaryText;
            mSortButton = sortButton;
        }
    }
}
