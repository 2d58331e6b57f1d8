/*
 * Holds one link with a type code and main flag; each label constant ends with its paired
 * bracketed keyword constant.
 */
package com.google.api.services.contact;

public class ContactUrlInfo {
    public static final String FRONT_LINK_LABEL = "Front Side Image[fci]";
    public static final String FRONT_LINK_KW = "[fci]";
    public static final String REAR_LINK_LABEL = "Back Side Image[rci]";
    public static final String REAR_LINK_KW = "[rci]";

    public String mValue;
    public int mType;
    public boolean mIsMain = false;
}
