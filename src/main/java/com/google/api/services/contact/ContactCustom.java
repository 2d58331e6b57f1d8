/*
 * Holds one custom name-and-value pair of strings for a contact.
 */
package com.google.api.services.contact;

public class ContactCustom {
    public String mValue;
    public String mName;
}
