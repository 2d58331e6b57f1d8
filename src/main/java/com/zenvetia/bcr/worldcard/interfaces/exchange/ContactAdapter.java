/*
 * Backs the contact-picking list. Each row shows a ContactItem's display name and a checkbox that
 * mirrors its selected flag. The adapter also reports how many items are selected and which ones.
 * Tapping a row or its checkbox changes the item's flag and then sends message 3001 to the
 * ContactListActivity handler, with the checked count in arg1 and the list size in arg2. The
 * adapter keeps the ArrayList reference it was given, so the flags it changes are on the caller's
 * items.
 */
package com.zenvetia.bcr.worldcard.interfaces.exchange;

import android.app.Activity;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.activities.ContactListActivity;
import com.zenvetia.bcr.worldcard.lite.R;

import java.util.ArrayList;

/**
 * Custom <code>ArrayAdapter</code> used for the contact list entries in the
 * <code>ContactList</code>.
 * 
 */
public class ContactAdapter extends ArrayAdapter<ContactItem>{

    /**
     * Holds a row's views so a recycled row skips the findViewById lookups; it is stored as the
     * row's tag.
     */
    static class ViewHolder {
        protected TextView mName;
        protected CheckBox mCheckbox;
    }

    private final Activity mActivity;
    private final ArrayList<ContactItem> mContactList;

    public ContactAdapter(Activity mActivity, ArrayList<ContactItem> mContactList) {
        super(mActivity, R.layout.contact_item, mContactList);
        this.mActivity = mActivity;
        this.mContactList = mContactList;

    }

    /**
     * Selects every item unless all are already selected, in which case it clears them all. For
     * example, 3 of 5 checked selects all 5, while 5 of 5 clears all. An empty list counts as all
     * selected, so nothing changes. The redraw afterwards refreshes the checkboxes.
     */
    public void toggle() {
        boolean selectedAll = fetchCheckedNumber() != mContactList.size();

        for (ContactItem item : mContactList) {
            item.setSelected(selectedAll);
        }

        notifyDataSetChanged();
    }

    /**
     * Counts selected items by scanning the whole list, so each call costs one pass.
     */
    public int fetchCheckedNumber() {
        int count = 0;
        for (ContactItem item : mContactList) {
            if (item.isSelected())
                count++;
        }
        return count;
    }

    /**
     * Returns the selected items themselves in a new list, in list order; an empty selection gives
     * an empty list.
     */
    public ArrayList<ContactItem> fetchRawContactID() {
        ArrayList<ContactItem> checkItem = new ArrayList<>();
        for (ContactItem item : mContactList) {
            if (item.isSelected())
                checkItem.add(item);
        }
        return checkItem;
    }

    @Override
    public View getView(int position, View contactLayout, ViewGroup parent) {
        // Listeners are attached only when a row is first inflated. They read the item from the
        // checkbox tag instead of capturing position, so they still act on the right item after
        // the row is recycled.
        if (contactLayout == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            contactLayout = inflater.inflate(R.layout.contact_item, null);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.mName = contactLayout.findViewById(R.id.contact_display_name);
            viewHolder.mCheckbox = contactLayout.findViewById(R.id.contact_check);
            viewHolder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    ContactItem contact = (ContactItem) viewHolder.mCheckbox.getTag();
                    // Copies the box state into the tagged item and reports the new count. This
                    // also fires when setChecked is called from getView or from the row click.
                    contact.setSelected(buttonView.isChecked());

                    Message m = new Message();
                    m.what = 3001;
                    m.arg1 = fetchCheckedNumber();
                    m.arg2 = mContactList.size();
                    ((ContactListActivity) mActivity).mHandler.sendMessage(m);

                }
            });
            contactLayout.setTag(viewHolder);
            // The tag must point at this position's item before setChecked below, because
            // setChecked can fire the listener, which writes to whichever item the tag holds.
            viewHolder.mCheckbox.setTag(mContactList.get(position));
            contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactItem contact = (ContactItem) viewHolder.mCheckbox.getTag();
                    // Flips the item first, then syncs the box to it.
                    contact.setSelected(!contact.isSelected());
                    viewHolder.mCheckbox.setChecked(contact.isSelected());

                    Message m = new Message();
                    m.what = 3001;

                    m.arg1 = fetchCheckedNumber();
                    m.arg2 = mContactList.size();
                    ((ContactListActivity) mActivity).mHandler.sendMessage(m);

                }
            });
        } else {
            ViewHolder holder = (ViewHolder) contactLayout.getTag();
            // Retags the recycled checkbox before setChecked, for the same reason as on first
            // inflation.
            holder.mCheckbox.setTag(mContactList.get(position));
        }
        ViewHolder holder = (ViewHolder) contactLayout.getTag();
        holder.mName.setText(mContactList.get(position).getDisplayName());
        holder.mCheckbox.setChecked(mContactList.get(position).isSelected());
        return contactLayout;

    }
}
