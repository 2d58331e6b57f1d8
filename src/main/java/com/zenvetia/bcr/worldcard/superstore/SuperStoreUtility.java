/*
 * Serializes a PPMarketOrder into key:value lines and encodes them with the native
 * JNISDK_SUPERMARKET routine. executeCommand posts to that library's server URL and reports
 * success only for the reply ok:1. It writes a request body only for Command_Send_Data;
 * Command_Check adds a query parameter instead. The class also has a recursive view teardown
 * helper, a version and build label helper, and a debug log gate.
 */
package com.zenvetia.bcr.worldcard.superstore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenvetia.supermarket.JNISDK_SUPERMARKET;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

public class SuperStoreUtility {

    /**
     * Private and never set in this class, so log() output stays off.
     */
    private static boolean DEBUG = false;
    private static String TAG = "SuperStoreUtility";

    /**
     * Compared by value in executeCommand; Command_Check adds &cc=1 to the URL and writes no body.
     */
    public static int Command_Check = 0;
    public static int Command_Send_Data = 1;

    public static byte[] getEncodeData(PPMarketOrder marketOrder) {

        String urlData = "";
        // Each field becomes one key:value line ending in a newline, with keys taken from
        // JNISDK_SUPERMARKET. The price line carries the total price, not the unit price.
        urlData =  JNISDK_SUPERMARKET.PP_INFO_CMD + ":" + JNISDK_SUPERMARKET.PP_CMD_order + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_ProductName + ":" + marketOrder.getProductName() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_Price + ":" + marketOrder.getProductTotalPrice() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_BuyCount + ":" + marketOrder.getProductCount() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_UserName + ":" + marketOrder.getCustomerName() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_UserMobile + ":" + marketOrder.getCustomerPhone() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_Need_UN + ":" + marketOrder.getIsNeedBusinessNumber() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_UN + ":" + marketOrder.getBusinessNumber() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_UN_Title + ":" + marketOrder.getBusinessTitle() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_StoreNo + ":" + marketOrder.getFamilyStoreNumber() + "\n";
        urlData += JNISDK_SUPERMARKET.PP_INFO_Info + ":" + marketOrder.getInfo() + "\n";
        // Each line break in the note becomes a backslash followed by n, so a multi-line note
        // stays on its one line: "a", newline, "b" turns into a, backslash, n, b.
        urlData += JNISDK_SUPERMARKET.PP_INFO_UserMemo + ":" + marketOrder.getNote().replaceAll("\n", "\\\\n") + "\n";

        log("urlData = " + urlData);

        byte[] pData = urlData.getBytes();
        // The output buffer for the native encoder is twice the string length plus 10.
        byte[] EZ_Data = new byte[urlData.length() * 2 + 10];

        int iEncodeLength = JNISDK_SUPERMARKET.UrlEasyEncodeEx_Bin(pData, pData.length, EZ_Data);
        byte[] data;
        // A length of 0 or below returns null; otherwise only the used prefix of the buffer is
        // copied out.
        if (iEncodeLength > 0) {

            data = new byte[iEncodeLength];
            for (int c = 0; c < iEncodeLength; c++) {

                data[c] = EZ_Data[c];
            }
            return data;
        }
        return null;
    }

    /**
     * Returns true only when the whole response, its lines joined without separators, equals ok:1.
     * Any exception, a null connection or any other reply gives false.
     */
    public static boolean executeCommand(int iCommand, byte[] pData) {

        boolean bSuccess = false;
        String sResult = "";
        try {
            int iLength;
            String serverURL = JNISDK_SUPERMARKET.SERVER_URL_EZ;

            if (iCommand == Command_Check) {
                serverURL += "&cc=1";
            }

            URL url = new URL(serverURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (conn != null) {

                // Content-Length comes from pData's length, or 0 when it is null, whatever the
                // command.
                if (pData != null)
                    iLength = pData.length;
                else
                    iLength = 0;

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                // Only the connect timeout is set, to 10 seconds; reading the reply uses the
                // connection's default read timeout.
                conn.setConnectTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(iLength));

                if (iCommand == Command_Send_Data) {

                    // A send without data returns false before any request is made.
                    if (pData != null && pData.length > 0) {
                        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                        wr.write(pData);
                    } else {
                        return false;
                    }
                }

                InputStream inputStream = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
                String line;
                while ((line = rd.readLine()) != null) {
                    sResult += line;
                }
                rd.close();

                if(sResult.equals("ok:1")){

                    return true;
                }
                else{

                    return false;
                }
            }
        } catch (SocketTimeoutException ex) {

            ex.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

        return bSuccess;
    }

    /**
     * Walks the view tree depth-first, detaching background drawables from their views. Each group
     * is emptied only after its children are handled.
     */
    public static void unbindDrawables(View view) {

        if (view == null)
            return;

        if (view.getBackground() != null) {

            view.getBackground().setCallback(null);
        }

        // AdapterView is excluded because its removeAllViews throws.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Returns versionName, an underscore and the fixed build day as yyyyMMdd, or an empty string
     * if the package lookup or formatting fails.
     */
    public static String getBuildTime(Context context) {

        String buildTime = "";
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            // build date is a fixed timestamp
            buildTime = versionName + "_" + DateFormat.format("yyyyMMdd", new Date(1661735470118L));
            return buildTime;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
            Log.d(TAG, "NameNotFoundException: " + e.getMessage());
        } catch (Exception e) {

            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }

        return buildTime;
    }

    /**
     * Writes only when DEBUG is true.
     */
    private static void log(String message) {

        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
