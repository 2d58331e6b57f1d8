/*
 * Geocodes addresses into coordinates by calling the Google Geocoding web service over HTTPS,
 * turning the JSON "status" of each reply into a numeric status on a MapGeoPoint; it also does
 * reverse lookups through the platform Geocoder to get a country code. The string overload wraps
 * its text in a MapAddress and delegates to the MapAddress lookup. The batch method runs that
 * lookup once per address with a fixed pause, then re-queries entries whose status is neither 1
 * nor 2. Network and parse failures are logged and become null or a status value rather than being
 * thrown. One lazily created instance is shared, and it holds no per-lookup state.
 */
package com.zenvetia.mapmanager;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zenvetia.mapmanager.model.MapAddress;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMaps extends MapBase {
	private static final String TAG = "GoogleMaps";

	/**
	 * Milliseconds slept after every web lookup in getGeoPointList, so a pass over 10 addresses
	 * takes at least 2 seconds.
	 */
	private static final int QUERY_GEO_POINT_DELAY_TIME = 200;

	private static GoogleMaps mInstance = null;

	private GoogleMaps() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized GoogleMaps getInstance() {
		if (mInstance == null) {
			mInstance = new GoogleMaps();
		}
		return mInstance;
	}

	@Override
	protected boolean initialize(Application application, MapInitListener listener) {
		boolean bRet = true;

		// The listener is called synchronously before returning, so it must not be null; no other
		// setup happens here.
		listener.onReturn(0, "SUCCESS");

		return bRet;
	}
	
	@Override
	protected boolean uninitialize(Application application) {
		boolean bRet = true;

		return bRet;
	}
	
	@Override
	protected boolean setKey(String... keys) {
		boolean bRet = true;

		return bRet;
	}

	@Override
	protected MapGeoPoint getGeoPoint(String address) {
		MapAddress mapAddress = new MapAddress(address);
		MapGeoPoint mapGeoPoint = getGeoPoint(mapAddress);
		return mapGeoPoint;
	}
	
	@Override
	protected MapGeoPoint getGeoPoint(MapAddress address) {
		Log.i(TAG, "getGeoPoint()");

        MapGeoPoint mapGeoPoint = new MapGeoPoint();
		// Status 1 is also what remains when the address is null or empty, when the reply carries
		// a status string not listed below, or when parsing throws.
		mapGeoPoint.mStatus = 1;
		
		if (address != null && MapUtil.checkStringValid(address.mFullAddress)) {
	        // Performs a blocking HTTP request on the calling thread.
	        JSONObject jsonObj = convertAddressStringToJSONObj(address.mFullAddress);
			if (jsonObj != null) {
				try {
					String status = jsonObj.getString("status");
					Log.i(TAG, "---- JSON status: " + status);
					
					if (MapUtil.checkStringValid(status)) {
						// Mapping: OK with results gives 2; OK without results, ZERO_RESULTS,
						// REQUEST_DENIED and INVALID_REQUEST give 1; OVER_QUERY_LIMIT gives -3;
						// UNKNOWN_ERROR gives -2.
						if (status.equalsIgnoreCase("OK")) {
							JSONArray results = jsonObj.getJSONArray("results");
							if (results != null && results.length() > 0) {
					            // Only the first result is read, so a reply with two candidates
					            // yields the location of results[0].
					            mapGeoPoint.mLatitude = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
					            mapGeoPoint.mLongitude = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
								mapGeoPoint.mStatus = 2;
							} else {
								mapGeoPoint.mStatus = 1;
							}
						} else if (status.equalsIgnoreCase("ZERO_RESULTS")) {
							mapGeoPoint.mStatus = 1;
						} else if (status.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
							mapGeoPoint.mStatus = -3;
						} else if (status.equalsIgnoreCase("REQUEST_DENIED")) {
							mapGeoPoint.mStatus = 1;
						} else if (status.equalsIgnoreCase("INVALID_REQUEST")) {
							mapGeoPoint.mStatus = 1;
						} else if (status.equalsIgnoreCase("UNKNOWN_ERROR")) {
							mapGeoPoint.mStatus = -2;
						}
					} else {
						// An empty status string is treated like UNKNOWN_ERROR.
						mapGeoPoint.mStatus = -2;
					}
				} catch (JSONException e) {
					Log.i(TAG, "---- JSONException: " + e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					Log.i(TAG, "---- Exception: " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				Log.i(TAG, "---- JSONObject is null");
				// A null object stands for any connection, HTTP, read or JSON failure inside
				// convertAddressStringToJSONObj.
				mapGeoPoint.mStatus = -2;
			}
		}

		Log.i(TAG, "---- GeoPointStatus: " + mapGeoPoint.mStatus);

		return mapGeoPoint;
	}

	@Override
	protected ArrayList<MapGeoPoint> getGeoPointList(ArrayList<MapAddress> addressList, int retry) {
		ArrayList<MapGeoPoint> geoPointList = new ArrayList<MapGeoPoint>();

		// A null or empty list, or retry below 1, returns an empty list without sending any
		// request.
		if (addressList != null && addressList.size() > 0 && retry >= 1) {
			for(int i = 0; i < addressList.size(); i++) {
				// Result positions match addressList positions, which the retry loop depends on
				// when it re-queries by index.
				geoPointList.add(getGeoPoint(addressList.get(i)));
				try {
					Thread.sleep(GoogleMaps.QUERY_GEO_POINT_DELAY_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}

			// Re-query entries whose status is neither 1 nor 2, up to retry rounds in total
			boolean bDoRetry = true;
			// With retry=3 there is one full pass and then at most two re-query rounds, and a
			// round that finds nothing to redo ends the loop. Entries still failing after the last
			// round keep their failing status, such as -2 or -3.
			for(int retryCount = 1; bDoRetry && retryCount < retry; retryCount++) {
				bDoRetry = false;
				for(int geoPointIndex = 0; geoPointIndex < geoPointList.size(); geoPointIndex++) {
		    		int entryStatus = geoPointList.get(geoPointIndex).mStatus;
		    		if (entryStatus != 1
		    				&& entryStatus != 2) {
		    			geoPointList.set(geoPointIndex, getGeoPoint(addressList.get(geoPointIndex)));
		    			try {
		    				Thread.sleep(GoogleMaps.QUERY_GEO_POINT_DELAY_TIME);
		    			} catch (InterruptedException e) {
		    				e.printStackTrace();
		    			}
		    			bDoRetry = true;
		    		}
		    	}
			}
		}
    	
    	return geoPointList;
	}
	
	@Override
	protected String getCountryCode(Context context, double latitude, double longitude) {
		String countryCode = null;
        // Null is returned when no Geocoder backend exists, when the lookup fails, or when the
        // country code is empty.
        Address address = convertGeoCodeToAddress(context, latitude, longitude);
        if (address != null) {
        	if (MapUtil.checkStringValid(address.getCountryCode())) {
        		countryCode = address.getCountryCode();
        	}
        }
        return countryCode;
	}
	
	private static JSONObject convertAddressStringToJSONObj(String address) {
    	Log.i(TAG, "convertAddressStringToJSONObj()");

    	HttpURLConnection urlc = null;
    	InputStream iStream = null;
    	
    	JSONObject jsonObj = null;
    	
		try {
			// The address is URL-encoded as UTF-8, so spaces, ampersands and non-ASCII characters
			// stay inside the address parameter.
			String requestUrl = "https://maps.googleapis.com/maps/api/geocode/json?address="
    				+ URLEncoder.encode(address, "UTF-8");
			URL url = new URL(requestUrl
    				+ "&key=YOUR_API_KEY");
    		// The logged URL is built before the key parameter is appended, so the key is never
    		// logged.
    		Log.d(TAG, "url = " + requestUrl);
    		
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("GET");
			// Connect timeout is 5 s and read timeout is 15 s (3 * 5000 ms); a timeout surfaces as
			// an IOException and the method returns null.
			urlc.setConnectTimeout(5 * 1000);
			urlc.setReadTimeout(3 * 5000);
			urlc.setDoInput(true);
			urlc.connect();
			
			// Retrieve responder data stream
			ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
			
			// For HTTP error responses this call throws IOException, so an error reply also yields
			// null instead of a parsed body.
			iStream = urlc.getInputStream();
			
			int readBuf = 0;
			// The body is read one byte at a time, then decoded as UTF-8 text.
			while((readBuf = iStream.read()) != -1) {
				jsonBytes.write(readBuf);
			}
			
			// The whole body is buffered before parsing, and a body that is not a JSON object
			// raises JSONException, giving null.
			jsonObj = new JSONObject(new String(jsonBytes.toByteArray(), "UTF-8"));
		} catch (MalformedURLException e) {
			Log.i(TAG, "---- MalformedURLException: " + e.getMessage());
			e.printStackTrace();
		} catch (ProtocolException e) {
			Log.i(TAG, "---- ProtocolException: " + e.getMessage());
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG, "---- UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.i(TAG, "---- IOException: " + e.getMessage());
			e.printStackTrace();
		} catch (JSONException e) {
			Log.i(TAG, "---- JSONException: " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.i(TAG, "---- Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on both success and failure: the stream is closed first, then the connection is
			// released.
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (urlc != null) {
				urlc.disconnect();
			}
		}
    	
    	return jsonObj;
	}
	
	/**
	 * Reads the location of the first result in a geocoding response
	 */
	private static LatLng getLatLngFromJSONObj(JSONObject jsonObj) {
		// The status is logged but not checked, so any reply with a non-empty results array yields
		// coordinates; null is returned when there are no results or when parsing fails.
		Log.i(TAG, "getLatLngFromJSONObj()");

		if (jsonObj != null) {
			try {
				String status = jsonObj.getString("status");
				JSONArray results = jsonObj.getJSONArray("results");
				Log.i(TAG, "---- JSON status: " + status);
				
				if (results != null && results.length() > 0) {
					Double latitude = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
					Double longitude = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
					return new LatLng(latitude, longitude);
				}
			} catch (JSONException e) {
				Log.i(TAG, "---- JSONException: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(TAG, "---- Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}

		return null;
	}
	
    public static Address convertAddressStringToAddress(Context context, String addressString) {
    	Log.i(TAG, "convertAddressStringToAddress()");

		// Only one match is requested; null is returned when the device has no Geocoder backend,
		// when nothing matches, or when the lookup throws.
		Geocoder geoCoder = new Geocoder(context);
		if (Geocoder.isPresent()) {
			try {
				List<Address> geocoderResults = geoCoder.getFromLocationName(addressString, 1);
				if (geocoderResults != null && geocoderResults.size() > 0) {
					return geocoderResults.get(0);
				}
			} catch (IOException e) {
				Log.i(TAG, "---- IOException: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(TAG, "---- Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return null;
    }
    
    public static Address convertGeoCodeToAddress(Context context, double latitude, double longitude) {
    	Log.i(TAG, "convertGeoCodeToAddress()");

    	Geocoder geoCoder = new Geocoder(context);
		if (Geocoder.isPresent()) {
			try {
				List<Address> geocoderResults = geoCoder.getFromLocation(latitude, longitude, 1);
				// A null or empty result list makes this line throw, and the generic catch turns
				// that into a null return.
				return geocoderResults.get(0);
			} catch (IOException e) {
				Log.i(TAG, "---- IOException: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(TAG, "---- Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}

    	return null;
    }
}
