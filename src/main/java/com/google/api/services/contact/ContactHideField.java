/*
 * Holds a contact field as a name and value pair of strings.
 */
package com.google.api.services.contact;

public class ContactHideField {
    public String mName;
    public String mValue;
}
