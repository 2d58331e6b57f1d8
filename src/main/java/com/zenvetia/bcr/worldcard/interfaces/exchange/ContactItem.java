/*
 * Holds one listed contact: its display name, two id strings taken from the constructor, and a
 * selected flag that starts false and is changed by the list adapter.
 */
package com.zenvetia.bcr.worldcard.interfaces.exchange;

public class ContactItem {
    private String mDisplayName = "";
    private String mRawContactID = "";
    private String mContactID = "";
    private boolean mHasSelected = false;

    /**
     * The second argument is stored where getRawContactID reads and the third where getContactID
     * reads.
     */
    public ContactItem(String displayName, String contactID, String rawContactID) {
        mDisplayName = displayName;
        mRawContactID=contactID;
        mContactID=rawContactID;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getRawContactID() {
        return mRawContactID;
    }

    public String getContactID(){
        return mContactID;
    }

    public boolean isSelected() {
        return mHasSelected;
    }

    public void setSelected(boolean hasSelected) {
        mHasSelected = hasSelected;
    }
}
