/*
 * Holds process-wide static handles for contact and photo sync, plus a token timestamp, shared by
 * any code that reads or assigns these fields; the contacts service and Picasa client start unset.
 */
package com.zenvetia.bcr.worldcard.models.service;

import com.google.api.services.contact.ContactsSync;
import com.google.api.services.picasa.PicasaClient;
import com.google.api.services.picasa.PicasaService;
import com.google.gdata.client.contacts.ContactsService;

/**
 * Model for all bcr cloud services.
 */
public class SyncServices {
    public static ContactsSync mContactsSync = new ContactsSync();
    public static ContactsService mContactsService;
    public static PicasaService mPicasaService = new PicasaService();
    public static PicasaClient mPicasaClient = null;
    public static long mTokenDateTime = 0;
}
