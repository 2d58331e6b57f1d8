/*
 * Latitude and longitude pair with a status code; the no-argument constructor leaves both
 * coordinates null.
 */
package com.zenvetia.mapmanager.model;

public class MapGeoPoint {

    public int mStatus = 0;
    public Double mLatitude = null;
    public Double mLongitude = null;


    public MapGeoPoint() {
    }

    public MapGeoPoint(double latitude, double longitude) {
        mStatus = 0;
        mLatitude = latitude;
        mLongitude = longitude;
    }

}
