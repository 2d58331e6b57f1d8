/*
 * Holds one phone number with a type code and main flag, plus two label strings.
 */
package com.google.api.services.contact;

public class ContactPhoneInfo {
    public static final String GOOGLE_VOICE_LABEL = "grandcentral";
    public static final String IPHONE_LABEL = "iPhone";

    public String mValue;
    public int mType;
    public boolean mIsMain = false;
}
