/*
 * Static helpers for the storage layer. They provide the argument checks and the path, name and
 * extension normalization that CloudStorageManager applies before delegating. They also cover
 * free-space, redirect, date, density and log-file tasks. The entry checks read
 * CloudStorageManager.mServiceProvider, so their result depends on the provider currently
 * selected. The date helpers build a new SimpleDateFormat on each call, with Locale.US and strict
 * parsing.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CloudUtils {

    //***************************************************************
    // Constant
    //***************************************************************
    protected static final String DATE_PATTERN_LOG = "yyyy-MM-dd HH:mm:ss";

    //***************************************************************
    // Check Function
    //***************************************************************
    protected static String filterNull(String input) {
        // Maps null to an empty string, and the Long overload maps null to 0, so callers can work
        // on plain values.
        return (input == null) ? "" : input;
    }

    protected static long filterNull(Long input) {
        return (input == null) ? 0 : input;
    }

    protected static boolean checkValidString(String name) {
        boolean result = false;
        // Only null and the empty string fail; a string of spaces passes.
        if (name != null && name.length() > 0) {
            result = true;
        }
        return result;
    }

    protected static boolean checkValidFile(CloudEntry f) {
        boolean result = false;
        // The entry must be tagged with the currently selected, non-NONE provider. A null type
        // counts as a file, as does any type other than folder.
        if (f != null && f.mServiceProvider != CloudStorageManager.ServiceProvider.NONE && f.mServiceProvider == CloudStorageManager.mServiceProvider) {
            if (f.mType == null || !f.mType.equals("folder")) {
                result = true;
            }
        }
        return result;
    }

    protected static boolean checkValidFolder(CloudEntry f) {
        boolean result = false;
        // Unlike checkValidFile, the type must be present and exactly folder, compared
        // case-sensitively.
        if (f != null && f.mServiceProvider != CloudStorageManager.ServiceProvider.NONE && f.mServiceProvider == CloudStorageManager.mServiceProvider && f.mType != null) {
            if (f.mType.equals("folder")) {
                result = true;
            }
        }
        return result;
    }

    protected static String trimPath(String path) {
        String result = "";
        if (path == null) {
            return result;
        }
        // Splitting on slashes and keeping only non-empty segments collapses repeated slashes and
        // strips leading and trailing ones; each segment is then re-prefixed. For example, a//b/
        // becomes /a/b, and an all-slash input yields an empty string.
        String[] subPath = path.split("/");
        for (String aSubPath : subPath) {
            if (aSubPath.length() > 0) {
                result += "/" + aSubPath;
            }
        }
        if (result.length() <= 0) {
            result = "";
        }
        return result;
    }

    protected static String trimName(String name) {
        // Removes every slash, not only those at the edges, so a/b becomes ab.
        return (name == null) ? "" : name.replace("/", "");
    }

    protected static String trimFileExt(String fileExt) {
        // Removes every dot, so tar.gz becomes targz.
        return (fileExt == null) ? "" : fileExt.replace(".", "");
    }


    //***************************************************************
    // Getting Function
    //***************************************************************
    protected static long getAvailableStorageSize(File root) throws IOException {
        long availableSpace;
        StatFs stat = new StatFs(root.getAbsolutePath());
        // Before API 18 only the int getters exist. Storing their values in long variables makes
        // the product a long, so 4096-byte blocks times 1,000,000 gives 4,096,000,000 instead of
        // wrapping past the int limit.
        if (Build.VERSION.SDK_INT < 18) {
            long blockSize, availableBlocks;
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            availableSpace = availableBlocks * blockSize;
        } else {
            long blockSizeLong, availableBlocksLong;
            blockSizeLong = stat.getBlockSizeLong();
            availableBlocksLong = stat.getAvailableBlocksLong();
            availableSpace = availableBlocksLong * blockSizeLong;
        }
        return availableSpace;
    }

    protected static String expandUrl(String url) throws IOException {
        HttpURLConnection urlcon = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, so the Location header of the first response can be read.
        // getHeaderField sends the request and returns null when the response has no Location
        // header.
        urlcon.setInstanceFollowRedirects(false);

        String location = urlcon.getHeaderField("Location");
        urlcon.disconnect();
        return location;
    }

    //***************************************************************
    // Date Function
    //***************************************************************
    public static String changeDateFormat(String dateString, String srcPattern, TimeZone srcTimeZone, String newPattern, TimeZone newTimeZone) throws ParseException {
        SimpleDateFormat srcSdf = new SimpleDateFormat(srcPattern, Locale.US);
        srcSdf.setTimeZone(srcTimeZone);
        // Strict parsing throws ParseException for out-of-range fields such as hour 25 instead of
        // rolling them over. Locale.US keeps month and day names independent of the device
        // language.
        srcSdf.setLenient(false);

        SimpleDateFormat newSdf = new SimpleDateFormat(newPattern, Locale.US);
        newSdf.setTimeZone(newTimeZone);
        newSdf.setLenient(false);

        // Parsing in srcTimeZone and formatting in newTimeZone shifts the clock: 10:00 read as UTC
        // and written for a zone two hours ahead prints 12:00.
        return newSdf.format(srcSdf.parse(dateString));
    }

    public static String changeDateFormat(Date date, String newPattern, TimeZone newTimeZone) throws ParseException {
        SimpleDateFormat newSdf = new SimpleDateFormat(newPattern, Locale.US);
        newSdf.setTimeZone(newTimeZone);
        newSdf.setLenient(false);

        return newSdf.format(date);
    }

    public static String changeDateFormat(String dateString, String srcPattern, String newPattern) throws ParseException {
        // Both sides use UTC, so only the pattern changes.
        return changeDateFormat(dateString, srcPattern, TimeZone.getTimeZone("UTC"), newPattern, TimeZone.getTimeZone("UTC"));
    }

    public static String convertUnixTimeToString(long unixTime, String pattern, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(timeZone);
        sdf.setLenient(false);

        // unixTime is in milliseconds since the epoch, as Date expects, so a value in seconds must
        // be multiplied by 1000 first.
        return sdf.format(new Date(unixTime));
    }

    public static long convertStringToUnixTime(String dateString, String pattern) throws ParseException {
        long unixTime = 0;

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        // The string is read as UTC regardless of the device time zone, and the result is in
        // milliseconds.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.setLenient(false);

        Date date = sdf.parse(dateString);
        if (date != null) {
            unixTime = date.getTime();
        }

        return unixTime;
    }

    public static String getCurrentDate(String pattern, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(timeZone);
        sdf.setLenient(false);

        // format receives the current time as a Long, which DateFormat accepts as milliseconds.
        return sdf.format(new Date().getTime());
    }

    //***************************************************************
    // UI Function
    //***************************************************************
    //Convert Dp To Pixel
    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi divided by 160 is the scale factor: at 480 dpi, 10 dp gives 30 px.
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    //Convert Pixel To Dp
    public static float convertPixelsToDp(float px, Context context) {
        // Inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
        float dp = px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return dp;
    }

    //***************************************************************
    // System Function
    //***************************************************************
    /**
     * Append a time-stamped message to CloudStorageLog.txt on external storage
     **/
    protected static void writeLogFile(Context context, String message) {
        // context is only checked for null; the file location comes from the external storage
        // root.
        if (context != null) {
            try {
                String content = getCurrentDate(DATE_PATTERN_LOG, TimeZone.getDefault()) + " " + message + "\n";
                String filename = Environment.getExternalStorageDirectory().toString() + "/CloudStorageLog.txt";
                File output = new File(filename);
                FileOutputStream outputStream;
                // The true flag opens the file in append mode, so earlier lines are kept. Each
                // call opens and closes the file.
                outputStream = new FileOutputStream(output, true);
                PrintStream printStream = new PrintStream(outputStream);
                printStream.append(content);
                printStream.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
