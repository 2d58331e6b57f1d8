/*
 * Static helpers that schedule a daily NotifyWorker through WorkManager, report whether work under
 * a tag is still pending, answer connectivity questions about the device, and send a bare POST
 * request. Each connectivity check splits on API level: from API 23 it reads the
 * NetworkCapabilities of the active network, and below that it falls back to the older NetworkInfo
 * queries inside a try block that logs any exception and falls through to the default answer.
 * isWifiConnected builds on isConnected, so on API 23 and up it reports Wi-Fi or Ethernet only
 * once the active network has passed isConnected. The class keeps no state apart from its log tag.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyWorker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    /**
     * Builds a NotifyWorker request that repeats every 1440 minutes, which is 24 hours. It
     * enqueues that request as unique periodic work named work_id. Because of KEEP, a later call
     * with the same name while that work exists leaves the existing schedule and its timing in
     * place instead of replacing it.
     */
    public static void scheduleWork(String work_id) {
        PeriodicWorkRequest saveRequest =
                new PeriodicWorkRequest.Builder(NotifyWorker.class, 1440, TimeUnit.MINUTES)
                        .build();


        WorkManager.getInstance().enqueueUniquePeriodicWork(
                work_id,
                ExistingPeriodicWorkPolicy.KEEP, saveRequest);
    }

    /**
     * Looks work up by tag rather than by the unique name that scheduleWork uses. It blocks the
     * calling thread on the future until WorkManager answers. It returns true if at least one
     * matching item is RUNNING or ENQUEUED. Finished, failed, cancelled or blocked items count as
     * not scheduled. An empty list, or a lookup that fails or is interrupted, gives false.
     */
    public static boolean isWorkScheduled(String tag) {
        WorkManager instance = WorkManager.getInstance();
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosByTag(tag);
        boolean running = false;
        try {
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {

                WorkInfo.State state = workInfo.getState();
                // The non-short-circuit | still evaluates both comparisons with the same result as
                // ||, and |= keeps running true once any item has matched.
                running |= state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return running;
    }


    /**
     * From API 23 it needs the active network to carry NET_CAPABILITY_VALIDATED. With no active
     * network the capabilities are null, so the result is false. Below API 23 it only asks whether
     * the active NetworkInfo is available, which does not require it to be connected.
     */
    @SuppressLint("MissingPermission")
    public static boolean isAvailable(Context context) {
        boolean result = false;

        // 進階判斷
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            result = (capabilities != null && (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)));
        }
        else {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // If the service is missing, control reaches the final return and the method gives
                // false.
                if (connMgr != null) {
                    NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();

                    if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }
            catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * This check is stricter than isAvailable. From API 23 the active network must have both
     * INTERNET and VALIDATED. For example, a network that has INTERNET but is not yet validated
     * yields false. Below API 23 the active NetworkInfo must be both available and connected.
     */
    @SuppressLint("MissingPermission")
    public static boolean isConnected(Context context) {
        boolean result = false;

        // 進階判斷
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            result = (capabilities != null && (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)));
        }
        // 一般判斷
        else {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connMgr != null) {
                    NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();

                    if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }
            catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the legacy type name of a network, or the fixed text "No network is connected" when
     * nothing qualifies, so callers get that text rather than null. From API 23 it reads the
     * active NetworkInfo without checking whether it is connected.
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkTypeName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.getTypeName();
            }
        }
        else {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connMgr != null) {
                    // Below API 23 it probes mobile, then Wi-Fi, then Ethernet, and returns the
                    // first one that is available and connected. So if both mobile and Wi-Fi
                    // report connected, mobile wins.
                    NetworkInfo mobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo ethernetNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

                    if (mobileNetworkInfo != null && mobileNetworkInfo.isAvailable() && mobileNetworkInfo.isConnected()) {
                        return mobileNetworkInfo.getTypeName();
                    }
                    else if (wifiNetworkInfo != null && wifiNetworkInfo.isAvailable() && wifiNetworkInfo.isConnected()) {
                        return wifiNetworkInfo.getTypeName();
                    }
                    else if (ethernetNetworkInfo != null && ethernetNetworkInfo.isAvailable() && ethernetNetworkInfo.isConnected()) {
                        return ethernetNetworkInfo.getTypeName();
                    }
                }
            }
            catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
        // Reached when the active info is null on API 23 and up, when no probed type qualifies,
        // when the service is missing, or after a logged exception.
        return "No network is connected";
    }

    /**
     * Ethernet counts the same as Wi-Fi here, so true means either a wired or a wireless link. On
     * API 23 and up, if isConnected fails, control falls through and the method returns false.
     */
    @SuppressLint("MissingPermission")
    public static boolean isWifiConnected(Context context) {
        boolean result = false;

        // 進階判斷
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isConnected(context)) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // isConnected has just confirmed an active network that is validated and has
                // internet, and getActiveNetworkInfo is dereferenced on that basis.
                int type = connMgr.getActiveNetworkInfo().getType();

                if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        else {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connMgr != null) {
                    NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    boolean wifiConnected = (wifiNetworkInfo != null && wifiNetworkInfo.isAvailable() && wifiNetworkInfo.isConnected());

                    // Wi-Fi is tested first, and Ethernet only when Wi-Fi is not connected. Either
                    // one being up makes result true.
                    if (!wifiConnected) {
                        NetworkInfo ethernetNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                        result = (ethernetNetworkInfo != null && ethernetNetworkInfo.isAvailable() && ethernetNetworkInfo.isConnected());
                    }
                    else {
                        result = wifiConnected;
                    }
                }
            }
            catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Sends an empty POST request with a JSON content type.
     * @param httpUrl the address to post to
     * @return the response body on HTTP 200, otherwise an empty string
     */
    public static String httpUrlConnPost(String httpUrl ) {
        // conn stays null until openConnection succeeds, so the finally block disconnects only a
        // connection that was actually opened.
        HttpURLConnection conn = null;
        String result = "";
        try {
            URL url = new URL(httpUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each time out after 3000 ms. A timeout throws, is caught
            // below, and leaves result as the empty string.
            conn.setConnectTimeout(3000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setReadTimeout(3000);
            conn.setDoInput(true);
            // Nothing is ever written to the output stream, so the POST carries an empty body and
            // any data has to be inside httpUrl itself.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/json;charset=UTF-8");
            conn.connect();
            // getResponseCode sends the request and reads the status. Any status other than 200,
            // including 201 or 204, leaves result empty, so callers cannot tell a failure from an
            // empty body.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                //response in InputStream
                InputStream in = conn.getInputStream();
                // The body is decoded with the platform default charset, which on Android is
                // UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                // readLine strips line terminators, so a body made of the lines "a" and "b" comes
                // back as "ab".
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                in.close();
                reader.close();
                result= buffer.toString();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success, after a non-200 status, and after an exception alike.
            if (conn!=null) conn.disconnect();
        }
        return result;
    }
}
