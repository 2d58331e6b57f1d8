package com.zenvetia.mapmanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.maps.model.LatLng;
import com.zenvetia.addrconvert.JNISDK_ADDR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google map util.<br/>
 */
public class MapUtil {

    private final static String TAG = "MapUtil";
    /**
     * earth radius : 6378137.0
     */
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * to check string is valid or not.
     *
     * @param s string
     * @return true:valid string; false: invalid string.
     */
    public static boolean checkStringValid(String s) {
        // A string of only whitespace counts as invalid, the same as null or empty.
        if (s != null && s.trim().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if "Use GPS satellites" is enabled or not.<br/>
     *
     * @param context Current context.
     * @return TRUE if "Use GPS satellites" is enabled.
     */
    public static boolean isGPSLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Check if "Use wireless networks" is enabled or not.<br/>
     *
     * @param context Current context.
     * @return TRUE if "Use wireless networks" is enabled.
     */
    public static boolean isNetworkLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Check if "Airplane mode" is enabled or not.<br/>
     *
     * @param context Current context.
     * @return TRUE if "Airplane mode" is enabled.
     */
    public static boolean isAirplaneModeOn(Context context) {
        boolean isAirPlaneModeOn = false;
        // Before API 17 the airplane-mode flag lived in Settings.System. From API 17 onward it is
        // read from Settings.Global. A missing value defaults to 0, meaning off.
        if (Build.VERSION.SDK_INT < 17) {
            isAirPlaneModeOn = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
        } else {
            isAirPlaneModeOn = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
        }

        return isAirPlaneModeOn;
    }

    /**
     * Check if "WIFI" or "Mobile data" is connected or not.<br/>
     *
     * @param context Current context.
     * @return TRUE if "WIFI" or "Mobile data" is connected.
     */
    public static boolean isWifiOrMobileConnected(Context context) {
        boolean isWifiOrMobile = false;

        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo wlan = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo ethernet = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

                // A type counts only if it is both available and connected. Ethernet is accepted
                // as well, despite the method name.
                if ((wlan != null && wlan.isAvailable() && wlan.isConnected())
                        || (mobile != null && mobile.isAvailable() && mobile.isConnected())
                        || (ethernet != null && ethernet.isAvailable() && ethernet.isConnected())) {
                    isWifiOrMobile = true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return isWifiOrMobile;
    }

    /**
     * Convert an address string to an address object by Android Geocoder.
     *
     * @param context This app current context.
     * @param address Address string, e.g. New Taipei City, 220 Taiwan
     * @return Address object
     */
    public static Address convertAddressStringToAddress(Context context, String address) {
        Geocoder geoCoder = new Geocoder(context);
        // Without a Geocoder backend on the device, the method returns null without attempting a
        // lookup.
        if (Geocoder.isPresent()) {
            try {
                List<Address> listAddress = geoCoder.getFromLocationName(address, 1);
                // Only the first match is used, because at most one result is requested. A null or
                // empty list returns null.
                if (listAddress != null && listAddress.size() > 0) {
                    return listAddress.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Get the address by geo coordinates by Android Geocoder.
     *
     * @param context   This app current context.
     * @param _latitude Target's latitude coordinate.
     * @param _longitude Target's longitude coordinate.
     * @return Address object
     */
    public static Address convertGeoCodeToAddress(Context context, double _latitude, double _longitude) {

        Address address = null;
        Geocoder geoCoder = new Geocoder(context);
        if (Geocoder.isPresent()) {
            try {
                List<Address> listAddress = geoCoder.getFromLocation(_latitude, _longitude, 1);
                // An empty result list makes get(0) throw. The general catch below logs it and
                // null is returned.
                address = listAddress.get(0);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }

        return address;
    }

    /**
     * Convert a string to a JSON Object by Google maps.
     *
     * @param string string
     * @return JSON Object
     */
    public static JSONObject convertAddressStringToJSONObj(String string) {
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            // The address is URL-encoded as UTF-8, so spaces and non-ASCII text are safe to place
            // in the query string.
            URL url = new URL("http://maps.google.com/maps/api/geocode/" + "json?address="
                    + URLEncoder.encode(string, "UTF-8") + "&ka&sensor=false");

            Log.d(TAG, "url: " + url.toString());
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            // Connecting may take up to 5 s, but each read may wait only 1 s before an IOException
            // ends the request with null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(1000);
            connection.setDoInput(true);
            connection.connect();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            inputStream = connection.getInputStream();
            int c = 0;
            // The body is read one byte at a time, then decoded as UTF-8 text.
            while ((c = inputStream.read()) != -1) {
                bos.write(c);
            }
            return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        } catch (MalformedURLException e) {
            Log.d(TAG, "cASTJ MalformedURLException: " + e.getMessage());
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.d(TAG, "cASTJ ProtocolException: " + e.getMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "cASTJ UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "cASTJ IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.d(TAG, "cASTJ JSONException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "cASTJ Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Convert a JSON object to the coordinates (latitude, longitude)
     *
     * @param jsonObject JSON object
     * @return LatLng object
     */
    public static LatLng getLatLngFromJSONObj(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONArray array = null;
                LatLng latLng = null;
                // getString throws if "status" is absent. That is caught below and gives null. The
                // status is only logged, not checked.
                String status = jsonObject.getString("status");
                array = jsonObject.getJSONArray("results");

                Log.d(TAG, "status: " + status);
                // An empty "results" array returns null. Missing geometry or location keys throw
                // and are caught.
                if (array != null && array.length() > 0) {
                    Double lat = array.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    Double lng = array.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");

                    latLng = new LatLng(lat, lng);
                    return latLng;
                }
            } catch (JSONException e) {
                Log.d(TAG, "gLLFJ JSONException: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "gLLFJ Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Format an address to meet Google's rules.<br/>
     *
     * @param _address1   Address 1, ex. street
     * @param _address2   Address 2, ex. section
     * @param _locality   Locality name, ex. Beitun District
     * @param _cityName   City name, ex, Taichung City
     * @param _countrycode Country code, e.g., TW for Taiwan, US for United State.
     * @return Address string
     */
    public static String normalizeAddressString(String _address1, String _address2, String _locality, String _cityName, String _countrycode) {
        int buffer_len = 0;
        char[] a1 = null, a2 = null, loc = null, city = null;
        char[] country = new char[3];
        if ((_address1 != null) && (_address1.length() > 0)) {
            buffer_len = _address1.length();
            a1 = _address1.toCharArray();
        }

        if ((_address2 != null) && (_address2.length() > 0)) {
            buffer_len += _address2.length();
            a2 = _address2.toCharArray();
        }

        if ((_locality != null) && (_locality.length() > 0)) {
            buffer_len += _locality.length();
            loc = _locality.toCharArray();
        }

        if ((_cityName != null) && (_cityName.length() > 0)) {
            buffer_len += _cityName.length();
            city = _cityName.toCharArray();
        }
        // The country code is passed as two chars plus a terminating '\0'. Without a code, the
        // array stays all '\0'.
        if ((_countrycode != null) && (_countrycode.length() > 0)) {
            country[0] = _countrycode.charAt(0);
            country[1] = _countrycode.charAt(1);
            country[2] = '\0';
        }

        // The buffer is twice the total input length so that the native formatter has room to add
        // separators. For example, parts of 10, 4, 5 and 6 chars give a 50-char buffer. If every
        // part is null or empty, the buffer has length zero.
        buffer_len *= 2;
        char[] gmAddr = new char[buffer_len];
        int ret = JNISDK_ADDR.GoogleMapAddress(a1, a2, loc, city, country, gmAddr);

        String normalizeString = "";
        // A negative return from the native call leaves the result as an empty string, never null.
        if (ret >= 0) {
            // trim() also strips the trailing '\0' padding left in the unused part of the buffer,
            // because trim removes every char up to and including space.
            normalizeString = String.valueOf(gmAddr).trim();
        }
        return normalizeString;
    }

    /**
     * A filter to check if string is null.
     *
     * @param string String to be checked.
     * @return "" if string is a null pointer.
     */
    protected static String filterNull(String string) {
        // filterNull maps null to an empty string. Any other value, including whitespace, is
        // returned unchanged.
        if (string == null) {
            return "";
        } else {
            return string;
        }
    }

    /**
     * Calculates the distance between two coordinates, in meters,
     * with the haversine formula.
     * @param lat1 latitude of the first point
     * @param lng1 longitude of the first point
     * @param lat2 latitude of the second point
     * @param lng2 longitude of the second point
     * @return the distance between the two points, in meters.
     */
    public static double computeDistanceBetween(
            double lat1,double lng1,double lat2,double lng2){
        double radLat1 = (lat1 * Math.PI / 180);
        double radLat2 = (lat2 * Math.PI / 180);

        double a = Math.sin((radLat1 - radLat2) / 2);
        // The longitude difference is converted to radians inline. The latitudes were already
        // converted above.
        double b = Math.sin((lng1 - lng2) * Math.PI / 180 / 2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(a, 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(b, 2)));
        // The angle in radians times the equatorial radius gives metres.
        s = s * EARTH_RADIUS;
        // Round to four decimal places.
        long icnt = Math.round(s*10000);
        s = icnt/ 10000.0;

        return s;
    }

    /**
     * Decodes only the size of the image file.
     */
    public static BitmapFactory.Options getSizeOptions(String imagePath)
    {
        //Decode image size only.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight. Those stay -1 if the file cannot be read.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        return options;
    }

    /**
     * this function can decide the sample size by two side
     * @param w source width
     * @param h source height
     * @param destW max width
     * @param destH max height
     * @return each down size scale
     */
    public static int computeSampleSizeTwoSide(int w, int h, int destW, int destH)
    {
        int sampleSize = 1;
        int w1 = w, h1 = h;

        // If any size is zero or negative, such as when the bounds decode failed, no sampling is
        // done and the result is 1.
        if( w > 0 && h > 0 && destW > 0 && destH > 0)
        {
            // Both sides are halved until each fits its limit. For example, 4000x3000 into
            // 1000x1000 gives 2000x1500 (2), then 1000x750 (4), so the result is 4.
            while((w1 > destW) || (h1 > destH)) {
                // The loop stops once sampleSize passes 256, so the largest value returned is 512
                // even if the image is still larger than the limits.
                if (256 < sampleSize) {
                    break;
                }
                w1 /= 2;
                h1 /= 2;
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Load bitmap and size limit by sampling.
     * @param imgFullPath image file path
     * @param sampleSize sample size used for decoding
     * @return decoded bitmap, or null
     */
    public static Bitmap loadBitmapAndSizeLimitBySampling(String imgFullPath, int sampleSize)
    {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        //Decode with sample level.
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4, which halves memory use, but the decoded
        // bitmap has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bm = BitmapFactory.decodeFile(imgFullPath, options);

        return bm;
    }

    /**
     * Load bitmap and limit it's size with indicated max width and max height.
     * @param imgFullPath image file path
     * @param maxWidth max width
     * @param maxHeight max height
     * @return decoded bitmap, or null
     */
    public static Bitmap loadBitmapAndSizeLimitBySampling(String imgFullPath, int maxWidth, int maxHeight)
    {
        // Only the bounds are read here, so the full-size bitmap is never held in memory before
        // the sample size is chosen.
        BitmapFactory.Options optOriSize = getSizeOptions(imgFullPath);

        int sampleSize = computeSampleSizeTwoSide(optOriSize.outWidth, optOriSize.outHeight,
                maxWidth, maxHeight);

        return loadBitmapAndSizeLimitBySampling(imgFullPath, sampleSize);
    }

    /**
     * Load a bitmap used in a view which size is width/height.
     * @param imgFullPath image file path
     * @param width view width
     * @param height view height
     * @return decoded bitmap, or null
     */
    public static Bitmap loadSuitableBitmapForLayout(String imgFullPath, int width, int height)
    {
        // The limits are double the view size, so the decoded bitmap is no smaller than half of 2x
        // the view on either side. For example, a 200x100 view loads an image of at most about
        // 400x200 before the sampling cap applies.
        return loadBitmapAndSizeLimitBySampling(imgFullPath, (width << 1), (height << 1));
    }

    /**
     * Load a cropped circle bitmap drawable
     * @param imgFullPath image file path
     * @param width view width
     * @param height view height
     * @return rounded drawable, or null if the image cannot be loaded
     */
    public static Drawable loadCroppedDrawable(String imgFullPath, int width, int height,
                                               Resources res)
    {
        Drawable croppedDrawable = null;

        Bitmap bmpOrig = loadSuitableBitmapForLayout(imgFullPath, width, height);
        if(bmpOrig != null)
        {
            // Get bitmap size
            int origWidth = bmpOrig.getWidth();
            int origHeight = bmpOrig.getHeight();

            int bmpSize = Math.max(origWidth, origHeight);
            int left = 0, top = 0, right = 0, bottom = 0;

            Rect destRect = new Rect();

            // A non-square bitmap is centred on a square canvas whose side is its longer edge. The
            // shorter axis is padded equally on both sides.
            if(origWidth != origHeight) {

                if(bmpSize == origWidth) {
                    // For landscape background image.
                    top = (bmpSize - origHeight) / 2;
                    bottom = top + origHeight - 1;

                    destRect.set(left, top, right + origWidth - 1, bottom);
                }
                else
                {
                    // For portrait image.
                    left = (bmpSize - origWidth) / 2;
                    right = left + origWidth - 1;

                    destRect.set(left, top, right, bottom + origHeight - 1);
                }

            } else {
                // For square image.
                destRect.set(left, top, right + origWidth - 1, bottom + origHeight - 1);
            }

            // Build cropped bitmap
            Bitmap tmpBitmap = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tmpBitmap);
            canvas.drawBitmap(bmpOrig, new Rect(0, 0, origWidth - 1, origHeight - 1), destRect, new Paint());

            croppedDrawable = RoundedBitmapDrawableFactory.create(res, tmpBitmap);

            ((RoundedBitmapDrawable) croppedDrawable).setCornerRadius(Math.max(origWidth, origHeight));

            // bmpOrig can be recycled here because its pixels have already been drawn into
            // tmpBitmap. tmpBitmap backs the returned drawable.
            bmpOrig.recycle();
        }
        return croppedDrawable;
    }

}
