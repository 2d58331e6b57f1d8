/*
 * Holds one address as a single string, either given whole or built from its parts by
 * MapManager.normalizeAddressString, plus a status code that starts at 0.
 */
package com.zenvetia.mapmanager.model;

import com.zenvetia.mapmanager.MapManager;

public class MapAddress {

    public int mStatus = 0;
    public String mFullAddress;

    public MapAddress(String fullAddress) {
        mFullAddress = fullAddress;
    }


    public MapAddress(String streetAddress,
                      String district,
                      String city,
                      String country,
                      String countryCode) {

        mFullAddress = MapManager.normalizeAddressString(streetAddress,
                district,
                city,
                country,
                countryCode);
    }

}
