/*
 * Decides whether the app may use its licensed mode, and recognises one mobile operator by name.
 * checkLicense returns true right away unless VersionManager reports a lite build whose stored
 * activation mode is not 3. Otherwise it may adjust the mode from region and operator checks, then
 * calls one of two JNISDK_LITE verification functions on the app's data directory and turns the
 * returned code into true or false. The operator check feeds that mode adjustment.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;

public class ProtectionUtil {
    public static final String BCR_LICENSE = "BCR_LICENSE";
    /**
     * Returns true without any verification for builds that are not lite and for activation mode
     * 3. The stored mode is read once, and the method only changes its local copy.
     */
    static public boolean checkLicense(final Context context) {
        int ActiveMode = AppPreferenceManager.getInstance().getActivationMode(context);
        final int ACTIVE_IAP_NO = 3;
        Log.d("ZenveTia", "checkLicense ActiveMode=" + ActiveMode);
        Log.d("ZenveTia", "checkLicense isLiteVersion=" + VersionManager.isLiteVersion(context));
        if (VersionManager.isLiteVersion(context) && ActiveMode != ACTIVE_IAP_NO) {
            // Mode 0 is rewritten first: to 2 for a China build, or to 3 for a Chinese lite build
            // on a connected mobile network of the matched operator. A mode rewritten to 3 still
            // takes the VerifyPaymentFile branch below, not the early true.
            if (ActiveMode == 0 && VersionManager.isChinaVersion(context))
                ActiveMode = 2;
            else if (ActiveMode == 0 && VersionManager.isChineseLite(context) && isChunghwa4GAvailable(context)) {
                ActiveMode = ACTIVE_IAP_NO;
            }
            if (ActiveMode == 1) {
                final String sserPath = context.getApplicationInfo().dataDir + File.separator;

                String sAccount = AppPreferenceManager.getInstance().getActivationAccount(context).toUpperCase();
                // The account is upper-cased and passed as a char array. Only return codes 1 and 3
                // count as success.
                final int getReturn = JNISDK_LITE.VerifyPaymentFile2(sserPath.getBytes(), sAccount.toCharArray(), VersionManager.getLiteLanguage(context));
                Log.d("ZenveTia", "checkLicense VerifyPaymentFile2=" + getReturn);
                if (getReturn == 1
                        || getReturn == 3) {
                    return true;
                }
            } else {
                final String filePath = context.getApplicationInfo().dataDir + File.separator;
                int language = VersionManager.getLiteLanguage(context);
                String buyAccount;
                if (VersionManager.isAmazonMarket(context)) {
                    buyAccount = AppPreferenceManager.getInstance().getIAPAccount(context);
                } else {
                    buyAccount = AccountUtil.getBuyAccount(context);
                    // An account without '@' is replaced with the empty string before
                    // verification.
                    if (!buyAccount.contains("@")) buyAccount = "";
                }
                final int getReturn = JNISDK_LITE.VerifyPaymentFile(filePath.getBytes(), buyAccount.getBytes(), language);
                Log.d("ZenveTia", "checkLicense getReturnCode=" + getReturn);
                // This call signals success with 0, unlike VerifyPaymentFile2, which uses 1 or 3.
                if (getReturn == 0) {
                    return true;
                }
            }
            // Reached when the chosen verification returns any other code.
            return false;
        }
        return true;
    }

    /**
     * Is the network operator Chunghwa and is the mobile network connected?
     * @param context
     * @return <code>True</code> if it is both.
     */
    static public boolean isChunghwa4GAvailable(final Context context) {
        if (isChunghwa(context)) {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only checks whether the mobile-type network is connected. The generation of the link
            // is not examined.
            NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return mobile.isConnected();
        }
        return false;
    }

    static public boolean isChunghwa(final Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operatorName = telephonyManager.getNetworkOperatorName();
        // Does a substring match on the network operator name against simplified Chinese,
        // traditional Chinese and Latin spellings. A null name gives false.
        return (operatorName != null && (operatorName.contains("中华") || operatorName.contains("中華") || operatorName.contains("Chunghwa")));
    }
}
