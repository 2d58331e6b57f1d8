/*
 * Builds a promotion query URL from device and app details, and maps a time zone ID to a short
 * region code. getAdUrl collects the Android release, the app version name joined with
 * DateTimeUtil.getBuildVersion, a product value, the default locale's country and the code
 * convertIDToCode returns for the default time zone. It then concatenates them as query parameters
 * in a fixed order.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

public class PromotionUtil {

    public static String getAdUrl(Context context, boolean isPhonekit) {
        String osv = "Android_" + Build.VERSION.RELEASE;

        String TimeZonePattern = TimeZone.getDefault().getID();
        String Card_	= convertIDToCode(TimeZonePattern);
        String SysRegion= Locale.getDefault().getCountry();

        PackageInfo versionInfo = null;
        try {
            versionInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String swv = versionInfo.versionName + "." + DateTimeUtil.getBuildVersion(context);

        String product = context.getPackageName();

        String URL_ = "http://mobile.promo.example/index.asp?";

        String iosv_ = "OSV=" + osv + "&";
        String sswv_ = "SWV=" + swv + "&";
        String sproduct = "";
        // When isPhonekit is true, the fixed value phonekit replaces the package name.
        if (isPhonekit) sproduct = "Product=" + "phonekit" + "&";
        else sproduct = "Product=" + product + "&";
        String slanguage_version_ = "lang-ver=" + SysRegion + "&";
        String sregional = "Regional=" + Card_;

        // Every parameter but the last ends with '&', so there is no trailing separator. For
        // example: OSV=Android_13&SWV=1.0.42&Product=phonekit&lang-ver=TW&Regional=TW.
        String connector = URL_ + iosv_ + sswv_ + sproduct + slanguage_version_ + sregional;
        return connector;
    }

    /**
     * Splits the ID on '/' and tests the first part, and for Asia IDs also the second part, using
     * substring matches in a fixed order. For example, Asia/Taipei gives TW, America/New_York
     * gives US, and ROC gives TW from the first test. An ID that matches nothing, such as
     * Europe/Paris or Asia/Tokyo, is returned unchanged.
     */
    public static String convertIDToCode(String ID) {
        String ZoneKey[] = ID.split("/");
        if( ZoneKey[0].contains("ROC") ) {
            return "TW";
        } else if( ZoneKey[0].contains("Hongkong") ) {
            return "HK";
        } else if( ZoneKey[0].contains("PRC") ) {
            return "CN";
        } else if( ZoneKey[0].contains("Singapore") ) {
            return "SG";
        } else if(ZoneKey[0].contains("Asia")) {
            if( ZoneKey[1].contains("Taipei") ) {
                return  "TW";
            } else if( ZoneKey[1].contains("Hong_Kong") ) {
                return "HK";
            } else if( ZoneKey[1].contains("Macao") ) {
                return "HK";
            } else if( ZoneKey[1].contains("Macau") ) {
                return "HK";
            } else if( ZoneKey[1].contains("Choibalsan") ) {
                return  "CN";
            } else if( ZoneKey[1].contains("Chongqing") ) {
                return "CN";
            } else if( ZoneKey[1].contains("Harbin") ) {
                return "CN";
            } else if( ZoneKey[1].contains("Shanghai") ) {
                return "CN";
            } else if( ZoneKey[1].contains("Singapore") ) {
                return "SG";
            } else if( ZoneKey[1].contains("Kuala_Lumpur") ) {
                return "SG";
            }
        } else if (ZoneKey[0].contains("America") || ZoneKey[0].contains("US") || ZoneKey[0].contains("Canada")){
            return "US";
        }

        return ID;
    }
}
