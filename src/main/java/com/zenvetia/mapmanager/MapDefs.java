/*
 * Groups the integer constants of the map module: provider codes for MapManager's dispatch, result
 * codes for initialisation, geocoding and activity outcomes, and a Bundle key used in marker-click
 * messages.
 */
package com.zenvetia.mapmanager;

public class MapDefs {

    /**
     * With NONE, MapManager finds no service, so its forwarding calls return false or null.
     */
    public static class ServiceProvider {
        public static final int NONE            = 0;
        public static final int GOOGLE_MAPS     = 1;
        public static final int BAIDU_MAPS      = 2;
    }

    /**
     * Zero means success; every failure is negative.
     */
    public static class InitReturnCode {
        public static final int SUCCESS          = 0;
        public static final int EXCEPTION         = -1;            // 接口异常

        // I/O Error with server including network access, server access
        public static final int NETWORK_ERROR        = -3;

        public static final int PERMISSION_ERROR     = -2;
    }

    /**
     * Negative values are failed or deferred lookups; 0 to 2 describe completed ones.
     */
    public static final class GeoPointStatus {
        public static final int EXCEPTION           = -1;
        public static final int RETRY_NEXT_TIME     = -2;
        public static final int OVER_QUERY_LIMIT    = -3;
        public static final int UNKNOWN             = 0;
        public static final int NO_RESULTS          = 1;
        public static final int OK                  = 2;
    }

    /**
     * Zero means success; each negative value names a condition the user has to resolve.
     */
    public static final class ActivityReturnCode {
        public static final int SUCCESS                = 0;
        public static final int TO_TURN_OFF_AIRPLANE_MODE    = -1;
        public static final int TO_TURN_ON_NETWORK          = -2;
        public static final int TO_TURN_ON_GPS              = -3;
        public static final int LOCATION_FAILED             = -4;
    }

    /**
     * Key under which GoogleMapsFragment puts the caller-given marker id in click_info_window
     * messages.
     */
    public final static String BUNDLE_SELECTED_MARKER_ID = "bundle_selected_marker_id";
}
