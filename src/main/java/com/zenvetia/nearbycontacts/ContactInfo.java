/*
 * Holds one contact's record for the nearby list: an ID, a service provider code, nullable
 * coordinates with their status, address and country code, three display texts, an image path and
 * a distance. It is Serializable, so instances can be passed between components as a whole.
 */
package com.zenvetia.nearbycontacts;

import java.io.Serializable;

public class ContactInfo implements Serializable {
    public String mID;
    public int mServiceProvider;
    public Double mLatitude;
    public Double mLongitude;
    public int mGeoPointStatus;

    public String mAddressString;
    public String mCountryCode;

    protected String mPrimaryText;
    protected String mSecondaryText;
    protected String mTertiaryText;
    protected String mImagePath;

    /**
     * The constructor never sets this, so it stays 0 until other code assigns it; the adapter
     * reads it as kilometres.
     */
    protected double mDistance;

    public ContactInfo(String id, int serviceProvider, Double latitude, Double longitude, int geoPointStatus,
                       String addressString, String countryCode,
                       String primaryText, String secondaryText, String tertiaryText, String imagePath) {
        mID = id;
        mServiceProvider = serviceProvider;
        mLatitude = latitude;
        mLongitude = longitude;
        mGeoPointStatus = geoPointStatus;
        mAddressString = addressString;
        mCountryCode = countryCode;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
        mTertiaryText = tertiaryText;
        mImagePath = imagePath;
    }

}
