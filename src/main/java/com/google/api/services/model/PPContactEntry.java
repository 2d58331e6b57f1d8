/*
 * Pairs a contact entry with result flags: the photo outcome starts at -1 and the contact outcome
 * at false.
 */
package com.google.api.services.model;

import com.google.gdata.data.contacts.ContactEntry;

/************************************************************************************************
 * Purpose: Wrap Google ContactEntry and add is empty field
 ***********************************************************************************************/
public final class PPContactEntry {

    public ContactEntry mContactEntry = null;
    public boolean mIsEmpty = false;
    public int mIsSuccessPhoto = -1;
    public boolean mIsSuccessContact = false;

    public PPContactEntry() {

        // Overrides the false field initializer, so each new instance starts marked empty.
        mIsEmpty = true;
    }
}
