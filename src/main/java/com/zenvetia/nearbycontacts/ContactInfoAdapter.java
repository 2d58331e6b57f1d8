/*
 * Binds a list of ContactInfo records to RecyclerView rows. putData copies the list and stores a
 * Handler. Each bind fills the row's texts and highlights the row whose ID matches the hosting
 * NearbyContactsActivity's mSelectedCardID. It also formats the distance in the preferred unit and
 * loads the thumbnail synchronously through loadBitmap. Taps and long taps go to an optional
 * OnItemClickListener, while taps on the action area post the row position to the Handler.
 */
package com.zenvetia.nearbycontacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactInfoAdapter extends RecyclerView.Adapter<ContactInfoAdapter.ViewHolder> {

    /**
     * The only view type; getItemViewType returns it for every position.
     */
    public final static int TYPE_ENTRY = 0;

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ContactInfo> mInfoList = new ArrayList<ContactInfo>();
    private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<ViewHolder, AsyncTask>();

    /**
     * Receives action-area clicks; putData must have supplied it before any row's action area is
     * tapped.
     */
    private Handler mHandlerClickContact;

    public ContactInfoAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void putData(ArrayList<ContactInfo> list, Handler handlerClickContact) {
        // A null list is ignored, which leaves the previous data and handler in place.
        if (list == null) {
            return;
        }

        // ArrayList.clone is shallow, so later adds or removes on the caller's list do not change
        // the rows, but the ContactInfo objects are shared.
        mInfoList = (ArrayList<ContactInfo>) list.clone();
        mHandlerClickContact = handlerClickContact;
        notifyDataSetChanged();
    }



    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    public ContactInfo getItem(int pos) {
        return mInfoList.get(pos);
    }

    @Override
    public int getItemViewType(int position) {

        int ret = TYPE_ENTRY;

        return ret;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        if (viewType == TYPE_ENTRY) {
            // Inflating with a null parent means the layout root's layout_ attributes are not
            // applied against the RecyclerView.
            view = mInflater.inflate(R.layout.item_nearbycontacts_entry, null);
        }
        return new ViewHolder(view);
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The listeners capture the position at bind time, and the same value is passed as both
        // headerPosition and position.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, getItemViewType(position), position, position);
                }
            }
        });

        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    return mOnItemClickListener.onItemLongClick(v, getItemViewType(position), position, position);
                } else {
                    // Without a listener the long click is still consumed by returning true.
                    return true;
                }
            }
        });


        ContactInfo info = mInfoList.get(position);
        // This cast assumes the adapter was built with a NearbyContactsActivity context; any other
        // context throws ClassCastException here.
        NearbyContactsActivity activity = (NearbyContactsActivity) mContext;
        // The selected contact gets a fixed pressed colour. Every other row gets the selector
        // background back, which is needed because a reused holder may still carry the highlight.
        if (StringUtil.isValid(activity.mSelectedCardID)
                && activity.mSelectedCardID.equals(info.mID)) {
            holder.mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.background_nearbycontacts_adapter_item_pressed));
        } else {
            holder.mContainer.setBackgroundResource(R.drawable.selector_nearby_adapter_item);
        }

        String primaryText = info.mPrimaryText;
        if (StringUtil.isValid(primaryText)) {
            holder.mTextViewPrimary.setText(primaryText);
        } else {
            // A missing or invalid name falls back to the shared no-name string.
            holder.mTextViewPrimary.setText(R.string.Com_NoName);
        }

        holder.mTextViewSecondary.setText(info.mSecondaryText);
        holder.mTextViewTertiary.setText(info.mTertiaryText);


        String strDistance = "";
        // Unit 0 shows miles and unit 1 shows kilometres; any other value leaves the text empty.
        // Example: an mDistance of 10 in mile mode gives 10 × 0.62137 = 6.2137, shown as "6.2 mi"
        // with the default locale's decimal separator.
        int distanceUnit = AppPreferenceManager.getInstance().getNearbyContactsDistanceUnit(mContext);
        switch (distanceUnit) {
        case 0:  // mile
            strDistance = String.format("%.1f mi", info.mDistance * 0.62137);   // km to mile
            break;
        case 1:  // kilometer
            strDistance = String.format("%.1f km", info.mDistance);
            break;
        }

        holder.mTextViewRight.setText(strDistance);


        // The position is stored as the view's tag so the click listener can read it back into
        // msg.arg1.
        holder.mRelativeLayoutAction.setTag(Integer.valueOf(position));
        holder.mRelativeLayoutAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                // The what code lets the Handler tell action clicks apart from its other messages.
                msg.what = R.id.click_adapter_item_action;
                msg.arg1 = (Integer) v.getTag();
                mHandlerClickContact.sendMessage(msg);
            }
        });


        // The thumbnail is loaded on the binding thread; a null result, including one after an
        // OutOfMemoryError, shows the no-card placeholder.
        Bitmap bmp = loadBitmap(position);
        if (bmp == null) {
            holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
        } else {
            holder.mImageViewProfile.setImageBitmap(bmp);
        }
    }



    @Override
    public int getItemCount() {
        // Guards against a null list, although the field starts as an empty list and putData never
        // assigns null.
        return (mInfoList == null) ? 0 : mInfoList.size();
    }


    /**
     * Looks up the row's child views once per holder so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimary;
        public final TextView mTextViewSecondary;
        public final TextView mTextViewTertiary;
        public final TextView mTextViewRight;
        public final RelativeLayout mRelativeLayoutAction;

        public ViewHolder(View itemView) {
            super(itemView);
            mContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);
            mImageViewProfile = (ImageView) itemView.findViewById(R.id.imageView_Profile);
            mTextViewPrimary = (TextView) itemView.findViewById(R.id.textView_PrimaryText);
            mTextViewSecondary = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiary = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
            mTextViewRight = (TextView) itemView.findViewById(R.id.textView_Distance);
            mRelativeLayoutAction = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_Action);
        }
    }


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
            Bitmap bmp = null;

            bmp = loadBitmap(mPosition);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            if (bmp != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(bmp);
            }
            mTaskMap.remove(mViewHolder);
        }
    }


    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        // Clears the image so a recycled row does not keep the previous contact's bitmap
        // referenced.
        if (holder.mImageViewProfile != null) {
            holder.mImageViewProfile.setImageDrawable(null);
            holder.mImageViewProfile.setImageBitmap(null);      // should explicitly reset the ImageView bitmap
        }
    }




    /**
     * Gets the thumbnail for the contact at this position from ImageManager by its ID. An
     * OutOfMemoryError is caught and logged and null is returned, while any other throwable
     * propagates to the caller.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bmp = null;

        try {
            ContactInfo info = mInfoList.get(position);
            bmp = ImageManager.loadThumbnailForLayout(mContext, info.mID);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bmp;
    }




    /**
     * Row callbacks; this adapter passes the same value for headerPosition and position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int type, int headerPosition, int position);
        public boolean onItemLongClick(View view, int type, int headerPosition, int position);
    }

    /**
     * Optional; while it is null, taps do nothing and long taps are still consumed.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
