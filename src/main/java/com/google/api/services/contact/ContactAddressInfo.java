/*
 * Holds one postal address of a contact as separate string parts, plus a type code and a main
 * flag.
 */
package com.google.api.services.contact;

public class ContactAddressInfo {
    public String mFormat;
    public String mStreet;
    public String mCity;
    public String mRegion;
    public String mPostCode;
    public String mCountryCode;
    public String mCountryName;
    public String mGPS;
    public int mType;
    public boolean mIsMain = false;
}
