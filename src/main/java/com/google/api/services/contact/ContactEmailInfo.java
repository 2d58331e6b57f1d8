/*
 * Holds one email address with a type code and main flag.
 */
package com.google.api.services.contact;

public class ContactEmailInfo {
    public String mValue;
    public int mType;
    public boolean mIsMain = false;
}
