/*
 * Single entry point that forwards map operations to the GoogleMaps or BaiduMaps singleton chosen
 * by a static provider code. It returns false or null when no provider is set or arguments fail
 * basic checks. It also starts navigation, through a view intent for Google or the Baidu
 * navigation SDK, and normalises address strings through a native converter. setServiceProvider
 * has to be called before the forwarding methods do anything.
 */
package com.zenvetia.mapmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.mapmanager.model.MapAddress;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.util.ArrayList;

public class MapManager {

    private static final String TAG = "MapManager";
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static MapManager mInstance = new MapManager();
    /**
     * Static, so one provider choice applies to every caller; stays NONE until set.
     */
    protected static int mServiceProvider = MapDefs.ServiceProvider.NONE;

    private MapManager() {
    }

    public static MapManager getInstance() {
        return mInstance;
    }

    public static void setServiceProvider(int curServiceProvider) {
        mServiceProvider = curServiceProvider;
    }

    public static int getServiceProvider() {
        return mServiceProvider;
    }

    /**
     * Returns null for NONE or any unknown code, and every forwarding method checks that first.
     */
    protected MapBase getServiceInstance() {

        MapBase mapBase = null;

        switch(mServiceProvider) {
            case MapDefs.ServiceProvider.GOOGLE_MAPS:
                mapBase = GoogleMaps.getInstance();
                break;
            case MapDefs.ServiceProvider.BAIDU_MAPS:
                mapBase = BaiduMaps.getInstance();
                break;
        }

        return mapBase;
    }

    public boolean setKey(String ...args) {

        boolean bRet = false;

        if (getServiceInstance() != null) {
            bRet = getServiceInstance().setKey(args);
        }

        return bRet;
    }

    public boolean initialize(Application app, MapInitListener listener) {

        boolean bRet = false;

        // Both the application and the listener are required; otherwise nothing is forwarded and
        // false is returned.
        if (getServiceInstance() != null && app != null && listener != null) {
            bRet = getServiceInstance().initialize(app, listener);
        }

        return bRet;
    }

    public boolean uninitialize(Application app) {

        boolean bRet = false;

        if (getServiceInstance() != null && app != null) {
            bRet = getServiceInstance().uninitialize(app);
        }

        return bRet;
    }

    public MapGeoPoint getGeoPoint(final String address) {

        MapGeoPoint geoPoint = null;

        if (getServiceInstance() != null) {
            geoPoint = getServiceInstance().getGeoPoint(MapUtil.filterNull(address));
        }

        return geoPoint;
    }

    public MapGeoPoint getGeoPoint( MapAddress mapAddress ) {

        MapGeoPoint geoPoint = null;

        if( getServiceInstance() != null && mapAddress != null ) {
            geoPoint = getServiceInstance().getGeoPoint(mapAddress);
        }

        return geoPoint;
    }

    public ArrayList<MapGeoPoint> getGeoPointList( ArrayList<MapAddress> alMapAddress, final int iRetryLimit) {

        ArrayList<MapGeoPoint> arrGeoPoint = null;

        // A null or empty list, or a retry limit below 1, yields null without calling the
        // provider.
        if (getServiceInstance() != null && alMapAddress != null && alMapAddress.size() > 0 && iRetryLimit >= 1) {
            arrGeoPoint = getServiceInstance().getGeoPointList(alMapAddress, iRetryLimit);
        }

        return arrGeoPoint;
    }

    public String getCountryCode( Context context, double dLatitude, double dLongitude ) {

        String strCountryCode = null;
        if (getServiceInstance() != null) {
            strCountryCode = getServiceInstance().getCountryCode(context, dLatitude, dLongitude);
        }

        return strCountryCode;
    }

    public boolean startNavigation(Activity activity, MapGeoPoint startGeoPoint, MapGeoPoint endGeoPoint) {
        return startNavigation(activity, startGeoPoint, endGeoPoint, "", "");
    }

    /**
     * Returns false when no provider is set or when the activity or either point is null.
     */
    public boolean startNavigation(Activity activity, MapGeoPoint startGeoPoint, MapGeoPoint endGeoPoint, String startPointName, String endPointName) {

        boolean bRet = false;

        if (getServiceInstance() != null && activity != null && startGeoPoint != null && endGeoPoint != null) {

            switch(mServiceProvider) {
                case MapDefs.ServiceProvider.GOOGLE_MAPS:
                    // Coordinates are concatenated with Double's default formatting, so a start
                    // point (1.5, 2.5) gives saddr=1.5,2.5.
                    String saddr = "saddr=" + startGeoPoint.mLatitude + "," + startGeoPoint.mLongitude;
                    String daddr = "daddr=" + endGeoPoint.mLatitude + "," + endGeoPoint.mLongitude;
                    String fullSource =  "http://maps.google.com/maps?" + saddr + "&" + daddr;

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(fullSource));
                    activity.startActivity(intent);
                    bRet = true;
                    break;
                case MapDefs.ServiceProvider.BAIDU_MAPS:
                    // bRet is set before the call, so true is returned even when the Baidu
                    // exception below is caught and logged.
                    bRet = true;

                    LatLng startLatLng = new LatLng(startGeoPoint.mLatitude, startGeoPoint.mLongitude);
                    LatLng endLatLng = new LatLng(endGeoPoint.mLatitude, endGeoPoint.mLongitude);

                    NaviParaOption para = new NaviParaOption()
                            .startPoint(startLatLng).endPoint(endLatLng)
                            .startName(MapUtil.filterNull(startPointName))
                            .endName(MapUtil.filterNull(endPointName));

                    // 调起百度地图导航
                    try {
                        Log.d(TAG, "openBaiduMapBikeNavi start");
                        BaiduMapNavigation.openBaiduMapNavi(para, activity);
                    } catch (BaiduMapAppNotSupportNaviException e) {
                        Log.d(TAG, "BaiduMapAppNotSupportNaviException: " + e.getMessage());
                        e.printStackTrace();
                    }
                    Log.d(TAG, "openBaiduMapBikeNavi end");

                    break;
            }
        }

        return bRet;
    }

    /**
     * Packs the non-empty parts into char arrays, sizes an output buffer from their combined
     * length and lets the native converter fill it. It returns the trimmed result, or "" when the
     * converter returns a negative code.
     */
    public static String normalizeAddressString( String strAddress, String strPostalCode, String strCity, String strCountry, String strCountryISO2Code) {
        String strRet = "";

        char[] arrCountry = null;
        char[] arrPostalCode = null;
        char[] arrCity = null;
        char[] arrAddress = null;
        // Three slots: the first two characters of the ISO code and a 0 terminator; without a code
        // only slot 0 is set to 0.
        char[] arrCountryISO2Code = new char[3];

        int iTotalLength = 0;
        // Null or empty parts stay null arrays and add nothing to the total length.
        if( strCountry != null && strCountry.length() > 0 ) {
            iTotalLength += strCountry.length();
            arrCountry = strCountry.toCharArray();
        }

        if( strPostalCode != null && strPostalCode.length() > 0 ) {
            iTotalLength += strPostalCode.length();
            arrPostalCode = strPostalCode.toCharArray();
        }

        if( strCity != null && strCity.length() > 0 ) {
            iTotalLength += strCity.length();
            arrCity = strCity.toCharArray();
        }

        if( strAddress != null && strAddress.length() > 0 ) {
            iTotalLength += strAddress.length();
            arrAddress = strAddress.toCharArray();
        }

        if( strCountryISO2Code != null && strCountryISO2Code.length() > 0 ) {
            arrCountryISO2Code[0] = strCountryISO2Code.charAt(0);
            arrCountryISO2Code[1] = strCountryISO2Code.charAt(1);
            arrCountryISO2Code[2] = 0;
        }
        else {
            arrCountryISO2Code[0] = 0;
        }

        // The buffer is twice the combined length; a 9-character address plus a 6-character city
        // gives 30 chars. When every part is empty it has length zero.
        char[] addressToBeChecked = new char[ iTotalLength * 2 ];
        int iRet = JNISDK_ADDR.GoogleMapAddress( arrAddress, arrPostalCode, arrCity, arrCountry, arrCountryISO2Code, addressToBeChecked );
        if( iRet >= 0 ) {
            // trim also drops the unused zero chars at the end of the buffer, because they sort
            // below the space character.
            strRet = String.valueOf(addressToBeChecked).trim();
        }

        return strRet;
    }

}
