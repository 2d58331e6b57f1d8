/*
 * Adapter for a RecyclerView that lists FilterCondition rows of an advanced search, all inflated
 * from a single row layout. onBindViewHolder shows one editor, a from/to pair of number editors or
 * a from/to pair of date texts according to each item's mValueType, and labels every row after the
 * first with an And or Or joiner. Clicks go out through OnItemClickListener and typed text through
 * OnItemTextChangeListener. Every handler stores the item's mID in a view tag and looks the row's
 * current index up in the shared mItems list when it fires, rather than trusting the position
 * captured at bind time.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.interfaces.cardeditor.ClearableEditText;
import com.zenvetia.bcr.worldcard.lite.R;

import java.util.ArrayList;

public class AdvancedSearchContactsAdapter extends RecyclerView.Adapter<AdvancedSearchContactsAdapter.ViewHolder> {
    /**
     * Backing list read by binding, clicks and text watchers alike; putItems may replace it with a
     * caller's list, which is then shared, not copied.
     */
    private ArrayList<FilterCondition> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private OnItemTextChangeListener mOnItemTextChangeListener;
    private Context mContext;

    public static class Item {
        public int mViewType;
    }

    public AdvancedSearchContactsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Only swaps or empties the data; no change notification is sent to the RecyclerView here.
     */
    public void putItems(ArrayList<FilterCondition> list) {
        // A null argument clears the current list in place, so a list a caller handed in earlier
        // is emptied too.
        if (list != null)
            mItems = list;
        else
            mItems.clear();
    }
    public ArrayList<FilterCondition> getItems() {
        return mItems;
    }

    @Override
    public int getItemViewType(int position) {
        // The field type doubles as the view type, and RecyclerView pools holders per view type,
        // so a holder is reused only for rows of the same field type even though
        // onCreateViewHolder inflates the same layout for all of them.
        return mItems.get(position).mFiledType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is ignored here; every row uses the same layout and binding decides which
        // editors are visible.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_condition_entry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.mLabel.setText(mItems.get(position).mLabel);

        // The joiner text comes from position and mCondition. For items A, B with mCondition 0 and
        // C with mCondition 1, the rows read First, And, Or, and row 0 always reads First whatever
        // its mCondition holds.
        int res = R.string.Data_Search_Condition_First;
        if (position == 0) {
            res = R.string.Data_Search_Condition_First;
        } else if (mItems.get(position).mCondition != 0) {
            res = R.string.Data_Search_Condition_Or;
        } else {
            res = R.string.Data_Search_Condition_And;
        }
        holder.mTextViewCondition.setText(res);

        // The id in the tag, not the captured position, finds the row when clicked: the loop scans
        // mItems for the first item with that mID and passes its current index along with the
        // bind-time position. If no item matches, for example after the row was removed, no
        // callback is made.
        holder.mImageViewRemove.setTag(mItems.get(position).mID);
        holder.mImageViewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    long id = (long) v.getTag();
                    int index = -1;
                    for (int i = 0; i < mItems.size(); i++) {
                        if (mItems.get(i).mID == id) {
                            // match the id
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        mOnItemClickListener.onItemClickRemove(v, mItems.get(index).mFiledType, index, position);
                    }
                }
            }
        });


        // The optional container is looked up by id and may be absent, hence the null checks. Row
        // 0 hides it and clears the joiner's click listener, because this holder may earlier have
        // shown a later row that had one.
        FrameLayout imageViewContainer = holder.mContainer.findViewById(R.id.imageView_Container);
        if (position == 0) {
            if (imageViewContainer != null)
                imageViewContainer.setVisibility(View.GONE);
            holder.mTextViewConditionContainer.setOnClickListener(null);
        } else {
            if (imageViewContainer != null)
                imageViewContainer.setVisibility(View.VISIBLE);
            holder.mTextViewConditionContainer.setTag(mItems.get(position).mID);
            // The joiner click reports the row's current index, found by mID as for the remove
            // button, so the listener can toggle between And and Or.
            holder.mTextViewConditionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        long id = (long) v.getTag();
                        int index = -1;
                        for (int i = 0; i < mItems.size(); i++) {
                            if (mItems.get(i).mID == id) {
                                // match the id
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            mOnItemClickListener.onItemClickCondition(v, mItems.get(index).mFiledType, index, position);
                        }
                    }
                }
            });
        }

        // value type: 1 = text, 2 = number (range for field type 20), 3 = date range
        switch (mItems.get(position).mValueType) {
            // Single-value text row: both number range editors and both date texts are hidden so
            // nothing left over from an earlier row remains visible.
            case 1:
                holder.mEditValueFrom.setVisibility(View.GONE);
                holder.mEditValueTo.setVisibility(View.GONE);
                holder.mTextViewDateFromContainer.setVisibility(View.GONE);
                holder.mTextViewDateToContainer.setVisibility(View.GONE);
                holder.mEditValue.setVisibility(View.VISIBLE);
                // Only field type 6 gets the email keyboard; per-type holder pooling keeps this
                // input type from reaching rows of other field types.
                if (mItems.get(position).mFiledType == 6) {
                    holder.mEditValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }
                // Order matters: the old watcher is removed before setText so filling the field
                // does not report this row's stored value as an edit, and the tag is set before
                // the new watcher is added so the watcher resolves the right id.
                holder.mEditValue.removeTextChangedListener(holder.mValueWatcher);
                holder.mEditValue.setText(mItems.get(position).mValue1);
                holder.mEditValue.setTag(mItems.get(position).mID);
                holder.mValueWatcher = new NormalTextWatcher(holder.mEditValue, mOnItemTextChangeListener);
                holder.mEditValue.addTextChangedListener(holder.mValueWatcher);
                break;
            case 2:
                // Field type 20 is a numeric range: mValue1 fills the from editor and mValue2 the
                // to editor, each with decimal number input.
                if (mItems.get(position).mFiledType == 20) {
                    holder.mEditValue.setVisibility(View.GONE);
                    holder.mEditValueFrom.setVisibility(View.VISIBLE);
                    holder.mEditValueFrom.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    holder.mEditValueFrom.removeTextChangedListener(holder.mFromWatcher);
                    // A null or empty value is written as an empty string so text left in a
                    // recycled editor is cleared.
                    if (mItems.get(position).mValue1 != null && mItems.get(position).mValue1.length() > 0) {
                        holder.mEditValueFrom.setText(mItems.get(position).mValue1);
                    } else {
                        holder.mEditValueFrom.setText("");
                    }
                    holder.mEditValueFrom.setTag(mItems.get(position).mID);
                    holder.mFromWatcher = new FromTextWatcher(holder.mEditValueFrom, mOnItemTextChangeListener);
                    holder.mEditValueFrom.addTextChangedListener(holder.mFromWatcher);
                    holder.mEditValueTo.setVisibility(View.VISIBLE);
                    holder.mEditValueTo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // Same detach, fill, tag, attach order as the from editor, reporting through
                    // onTextChangedTo.
                    holder.mEditValueTo.removeTextChangedListener(holder.mToWatcher);
                    if (mItems.get(position).mValue2 != null && mItems.get(position).mValue2.length() > 0) {
                        holder.mEditValueTo.setText(mItems.get(position).mValue2);
                    } else {
                        holder.mEditValueTo.setText("");
                    }
                    holder.mEditValueTo.setTag(mItems.get(position).mID);
                    holder.mToWatcher = new ToTextWatcher(holder.mEditValueTo, mOnItemTextChangeListener);
                    holder.mEditValueTo.addTextChangedListener(holder.mToWatcher);
                } else {
                    // Other numeric fields use the single editor: field type 4 gets the phone
                    // keypad and the rest get decimal number input.
                    holder.mEditValue.setVisibility(View.VISIBLE);
                    if (mItems.get(position).mFiledType == 4) {
                        holder.mEditValue.setInputType(InputType.TYPE_CLASS_PHONE);
                    } else {
                        holder.mEditValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    holder.mEditValue.removeTextChangedListener(holder.mValueWatcher);
                    holder.mEditValue.setText(mItems.get(position).mValue1);
                    holder.mEditValue.setTag(mItems.get(position).mID);
                    holder.mValueWatcher = new NormalTextWatcher(holder.mEditValue, mOnItemTextChangeListener);
                    holder.mEditValue.addTextChangedListener(holder.mValueWatcher);
                    holder.mEditValueFrom.setVisibility(View.GONE);
                    holder.mEditValueTo.setVisibility(View.GONE);
                }
                // The date texts are hidden in both numeric branches.
                holder.mTextViewDateFromContainer.setVisibility(View.GONE);
                holder.mTextViewDateToContainer.setVisibility(View.GONE);
                break;
            case 3:
                // Date rows show read-only from and to texts; the values change only through the
                // date click callbacks below, and a null or empty value clears the text.
                holder.mEditValue.setVisibility(View.GONE);
                holder.mEditValueFrom.setVisibility(View.GONE);
                holder.mEditValueTo.setVisibility(View.GONE);
                holder.mTextViewDateFromContainer.setVisibility(View.VISIBLE);
                holder.mTextViewDateToContainer.setVisibility(View.VISIBLE);
                if (mItems.get(position).mValue1 != null && mItems.get(position).mValue1.length() > 0) {
                    holder.mTextViewDateFrom.setText(mItems.get(position).mValue1);
                }
                else {
                    holder.mTextViewDateFrom.setText("");
                }
                if (mItems.get(position).mValue2 != null && mItems.get(position).mValue2.length() > 0) {
                    holder.mTextViewDateTo.setText(mItems.get(position).mValue2);
                }
                else {
                    holder.mTextViewDateTo.setText("");
                }
                break;
            default:
                break;
        }

        // Date click listeners are attached on every row whatever its value type, but their
        // containers are visible only for value type 3.
        holder.mTextViewDateFromContainer.setTag(mItems.get(position).mID);
        // Resolves the current index from the mID tag and reports onItemClickDateFrom; nothing is
        // reported if the item is gone.
        holder.mTextViewDateFromContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    long id = (long) v.getTag();
                    int index = -1;
                    for (int i = 0; i < mItems.size(); i++) {
                        if (mItems.get(i).mID == id) {
                            // match the id
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        mOnItemClickListener.onItemClickDateFrom(v, mItems.get(index).mFiledType, index, position);
                    }
                }
            }
        });
        holder.mTextViewDateToContainer.setTag(mItems.get(position).mID);
        // Same lookup as the from date, reporting onItemClickDateTo.
        holder.mTextViewDateToContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    long id = (long) v.getTag();
                    int index = -1;
                    for (int i = 0; i < mItems.size(); i++) {
                        if (mItems.get(i).mID == id) {
                            // match the id
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        mOnItemClickListener.onItemClickDateTo(v, mItems.get(index).mFiledType, index, position);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Inner, non-static class; it caches the row's views once at creation so binding avoids
     * repeated findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final FrameLayout mContainer;
        public final FrameLayout mImageViewRemove;
        public final TextView mLabel;
        public final ClearableEditText mEditValue;
        public final ClearableEditText mEditValueFrom;
        public final ClearableEditText mEditValueTo;
        public final RelativeLayout mTextViewConditionContainer;
        public final TextView mTextViewCondition;
        public final RelativeLayout mTextViewDateFromContainer;
        public final TextView mTextViewDateFrom;
        public final RelativeLayout mTextViewDateToContainer;
        public final TextView mTextViewDateTo;
        /**
         * Watchers currently attached to the three editors, kept so the next bind can remove them
         * before reusing the editors.
         */
        TextWatcher mValueWatcher;
        TextWatcher mFromWatcher;
        TextWatcher mToWatcher;

        public ViewHolder(View view) {
            super(view);

            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mImageViewRemove = (FrameLayout) view.findViewById(R.id.frameLayout_Remove);
            mLabel = (TextView) view.findViewById(R.id.textView_Label);
            mEditValue = view.findViewById(R.id.editText_Value);
            mEditValueFrom = view.findViewById(R.id.editText_ValueFrom);
            mEditValueTo = view.findViewById(R.id.editText_ValueTo);
            mTextViewConditionContainer = view.findViewById(R.id.textView_Condition_Container);
            mTextViewCondition = view.findViewById(R.id.textView_Condition);
            mTextViewDateFromContainer = view.findViewById(R.id.textView_DateFrom_Container);
            mTextViewDateFrom = view.findViewById(R.id.textView_DateFrom);
            mTextViewDateToContainer = view.findViewById(R.id.textView_DateTo_Container);
            mTextViewDateTo = view.findViewById(R.id.textView_DateTo);
        }

    }

    /**
     * Read each time a click fires, so it may be set or replaced at any point.
     */
    public void setOnItemClickListener(OnItemClickListener onClickListener) {
        mOnItemClickListener = onClickListener;
    }

    /**
     * Captured into each watcher when a row is bound, so a listener set later reaches only rows
     * bound after that call.
     */
    public void setOnItemTextChangeListener(OnItemTextChangeListener onTextChangeListener) {
        mOnItemTextChangeListener = onTextChangeListener;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Watcher for the single editor: on every change it reads the editor's current mID tag, finds
     * that item's index in mItems and reports the whole text with that index.
     */
    private class NormalTextWatcher implements TextWatcher {
        public ClearableEditText mView;
        public OnItemTextChangeListener mListener;

        NormalTextWatcher(ClearableEditText view, OnItemTextChangeListener listener) {
            mView = view;
            mListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The tag is read at call time, not at construction, so after a rebind the watcher
            // follows the new row's id.
            long id = (long) mView.getTag();
            int index = -1;
            for (int j = 0; j < mItems.size(); j++) {
                if (mItems.get(j).mID == id) {
                    // match the id
                    index = j;
                    break;
                }
            }
            // No report is made when the id is no longer in the list.
            if (index >= 0) {
                mListener.onTextChanged(charSequence.toString(), index);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Same id lookup as NormalTextWatcher, for the range's from editor, reporting through
     * onTextChangedFrom.
     */
    private class FromTextWatcher implements TextWatcher {
        public ClearableEditText mView;
        public OnItemTextChangeListener mListener;

        FromTextWatcher(ClearableEditText view, OnItemTextChangeListener listener) {
            mView = view;
            mListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // First match wins when several items share an mID.
            long id = (long) mView.getTag();
            int index = -1;
            for (int j = 0; j < mItems.size(); j++) {
                if (mItems.get(j).mID == id) {
                    // match the id
                    index = j;
                    break;
                }
            }
            if (index >= 0) {
                mListener.onTextChangedFrom(charSequence.toString(), index);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Same id lookup again, for the range's to editor, reporting through onTextChangedTo.
     */
    private class ToTextWatcher implements TextWatcher {
        public ClearableEditText mView;
        public OnItemTextChangeListener mListener;

        ToTextWatcher(ClearableEditText view, OnItemTextChangeListener listener) {
            mView = view;
            mListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Reads the tag set at bind time for the to editor.
            long id = (long) mView.getTag();
            int index = -1;
            for (int j = 0; j < mItems.size(); j++) {
                if (mItems.get(j).mID == id) {
                    // match the id
                    index = j;
                    break;
                }
            }
            if (index >= 0) {
                mListener.onTextChangedTo(charSequence.toString(), index);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }


    /**
     * In every method the filterID argument receives the item's current index in mItems, found by
     * mID, while position is the adapter position captured when the row was bound; the two can
     * differ after rows are removed.
     */
    public interface OnItemClickListener {
        void onItemClickRemove(View v, int filterType, int filterID, int position);
        void onItemClickCondition(View v, int filterType, int filterID, int position);
        void onItemClickDateFrom(View v, int filterType, int filterID, int position);
        void onItemClickDateTo(View v, int filterType, int filterID, int position);
    }

    /**
     * The id argument receives the current index in mItems, not the item's mID, and text is the
     * editor's complete content after the change.
     */
    public interface OnItemTextChangeListener {
        void onTextChanged(String text, int id);
        void onTextChangedFrom(String text, int id);
        void onTextChangedTo(String text, int id);
    }

}
