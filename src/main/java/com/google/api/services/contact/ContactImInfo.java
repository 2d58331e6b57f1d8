/*
 * Holds one string value with a type code and a main flag.
 */
package com.google.api.services.contact;

public class ContactImInfo {

    public String mValue;
    public int mType;
    public boolean mIsMain = false;

}
