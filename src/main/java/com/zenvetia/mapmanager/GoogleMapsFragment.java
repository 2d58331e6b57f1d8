/*
 * Hosts a Google map that centres on the device's location, shows markers and reports events to a
 * Handler supplied by the owner. On first creation, onActivityCreated waits for the map, then
 * builds a fused-location client. The client's onConnected callback registers a listener. Each fix
 * wipes the map and the marker tables, adds the current-location marker, animates the camera there
 * and posts map_get_current_location_finish. Marker clicks post the caller-given marker id, and
 * info-window clicks ask MapManager to navigate from the current location. The orientation stays
 * locked from attach until the first fix, and the drawable-ID setters only matter before any
 * marker is added in the process.
 */
package com.zenvetia.mapmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvetia.mapmanager.model.MapGeoPoint;

import java.util.Hashtable;
import java.util.Map;

public class GoogleMapsFragment extends SupportMapFragment {

    private static final String TAG = "GoogleMapsFragment";

    /**
     * Reserved id for the device-location marker: addMarker gives it the current-location icon,
     * and showInfoWindow never opens its window.
     */
    public static final String CURRENT_MARKER_ID = "current_marker_id";
    /**
     * Zoom level used for every camera move made through moveCameraPosition(MapGeoPoint).
     */
    private static final float MAP_ZOOM = 15f;

    private Context mContext;

    /**
     * The icons are static, so they are built on the first successful addMarker call and then
     * shared by every instance; drawable IDs set after that no longer change them.
     */
    private static BitmapDescriptor mBitmapMarkerCurrent = null;
    private static BitmapDescriptor mBitmapMarkerOther = null;
    /**
     * Zero (the default) or any negative value makes addMarker fall back to the module's own
     * drawable.
     */
    private int mCurrentMarkerDrawableID;
    private int mOtherMarkerDrawableID;
    /**
     * Read only when the map becomes ready and the info-window adapter is built, so it has to be
     * set before then.
     */
    private int mInfoWindowDrawableID;

    private GoogleMap mMap = null;
    /**
     * Static; overwritten on each successful camera move.
     */
    private static CameraPosition mLastCameraPosition = null;
    /**
     * Static, so it is shared across instances; init resets it to CURRENT_MARKER_ID.
     */
    private static String mLastShowingMarkerID = CURRENT_MARKER_ID;
    /**
     * Maps the caller-given id to its Marker. clearMarkers does not touch this table, so init must
     * run with it to keep the table in step with the map.
     */
    private Hashtable<String, Marker> mMarkerTable = new Hashtable<String, Marker>();
    /**
     * Keyed by Marker.getId(), not by the caller id. The same table object is handed to the
     * info-window adapter, so it is cleared and never replaced.
     */
    private Hashtable<String, String> mMarkerAvatarPathTable = new Hashtable<String, String>();
    /**
     * Null until the first fix, and reset to null by init just before each new fix is stored.
     */
    private MapGeoPoint mCurrentLocation = null;

    private GoogleApiClient mGoogleApiClient = null;
    private LocationRequest mLocationRequest;
    private LocationListener mLocationListener;

    /**
     * Receives map_get_current_location_finish and click_info_window messages; while it is null
     * these events are dropped.
     */
    private Handler mHandler = null;

    public GoogleMapsFragment() {}



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mContext is cast to Activity throughout the class, so the host must be an Activity.
        mContext = activity;
        // Keep the orientation fixed until the current location has been received.
        if (mCurrentLocation == null) {
            // lockOrientation does nothing unless isFragmentValid already holds at this point.
            lockOrientation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The instance survives activity recreation and keeps the map, client, listener and
        // tables. On recreation a saved state is passed, so onActivityCreated skips setup.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Generate the content view when creating the Activity UI
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * Resets the per-map state without touching the GoogleMap; callers run clearMarkers first so
     * the map and the tables end up empty together.
     */
    private void init() {
        mLastShowingMarkerID = CURRENT_MARKER_ID;
        mMarkerTable.clear();
        mMarkerAvatarPathTable.clear();
        mCurrentLocation = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup runs only when there is no saved state; a recreated activity reuses the retained
        // client and listeners.
        if (savedInstanceState == null) {

            init();

            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;

                    // When no map is delivered, the else branch still posts the finish message
                    // with a null location, so the owner is not left waiting.
                    if (mMap != null) {
                        mMap.getUiSettings().setAllGesturesEnabled(true);

                        // Create a new global location parameters object
                        mLocationRequest = new LocationRequest();

                        // Use high accuracy
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        // A client is built for each ready map. Location updates start only from
                        // onConnected, which fires after the connect call below.
                        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                                    @Override
                                    public void onConnected(Bundle connectionHint) {
                                        Log.d(TAG, "onConnected");
                                        // Each fix rebuilds the map from scratch. After an update
                                        // only the current-location marker exists until the owner
                                        // adds others in response to the finish message.
                                        mLocationListener = new LocationListener() {
                                            @Override
                                            public void onLocationChanged(Location location) {
                                                // Clear the previous markers and state before showing the new location.
                                                clearMarkers();
                                                init();

                                                mCurrentLocation = new MapGeoPoint(location.getLatitude(), location.getLongitude());
                                                addMarker(CURRENT_MARKER_ID, mCurrentLocation, getString(R.string.map_current_location), "", "");

                                                showInfoWindow(CURRENT_MARKER_ID);
                                                moveCameraPositionToCurrentLocation();

                                                if (mHandler != null) {
                                                    Message msg = new Message();
                                                    msg.what = R.id.map_get_current_location_finish;
                                                    mHandler.sendMessage(msg);
                                                }

                                                // Releases the lock taken in onAttach now that a
                                                // location is known.
                                                unlockOrientation();
                                            }
                                        };
                                        // If neither fine nor coarse permission is held, the
                                        // listener is created but never registered. No fix then
                                        // arrives, nothing is posted and the orientation lock is
                                        // not released.
                                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            // No location permission granted; skip the location updates.
                                            return;
                                        }
                                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                                mGoogleApiClient, mLocationRequest, mLocationListener
                                        );
                                    }

                                    @Override
                                    public void onConnectionSuspended(int cause) {

                                    }
                                })
                                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                    @Override
                                    public void onConnectionFailed(ConnectionResult result) {
                                        // Only a missing Google Play services error is shown to
                                        // the user; any other connection failure produces no
                                        // feedback.
                                        if (result != null && result.getErrorCode() == ConnectionResult.SERVICE_MISSING) {
                                            Toast.makeText(mContext, R.string.map_google_play_service_missing, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .addApi(LocationServices.API)
                                .build();

                        // connect returns at once; the result arrives later through the callbacks
                        // registered above.
                        if(!mGoogleApiClient.isConnected())
                            mGoogleApiClient.connect();

                        // Click event handler of marker clicking.
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                if (mHandler != null) {
                                    // Finds the caller id by scanning for the clicked Marker,
                                    // which is linear in the number of markers; the first matching
                                    // key is sent.
                                    for (Map.Entry<String, Marker> item : mMarkerTable.entrySet()) {
                                        if (marker.equals(item.getValue())) {
                                            Bundle data = new Bundle();
                                            data.putString(MapDefs.BUNDLE_SELECTED_MARKER_ID, item.getKey());

                                            Message msg = new Message();
                                            msg.what = R.id.click_info_window;
                                            msg.setData(data);
                                            mHandler.sendMessage(msg);

                                            break;
                                        }
                                    }
                                }
                                // Returning false keeps the map's default behaviour of centring on
                                // the marker and opening its info window.
                                return false;
                            }
                        });
                        // The adapter holds the avatar table by reference, so paths added later by
                        // addMarker are visible to it.
                        mMap.setInfoWindowAdapter(new ContactInfoWindowAdapter((Activity) mContext, mInfoWindowDrawableID, mMarkerAvatarPathTable));
                        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                if (marker != null) {

                                    LatLng latLng = marker.getPosition();
                                    // Navigation starts only when both the latitude and the
                                    // longitude differ from the current location, and only after a
                                    // fix exists, so tapping the current-location window starts
                                    // nothing.
                                    if (mCurrentLocation != null && latLng.latitude != mCurrentLocation.mLatitude && latLng.longitude != mCurrentLocation.mLongitude)
                                        MapManager.getInstance().startNavigation(
                                                (Activity) mContext,
                                                mCurrentLocation,
                                                new MapGeoPoint(marker.getPosition().latitude, marker.getPosition().longitude)
                                        );
                                }
                            }
                        });
                    } else {
                        mCurrentLocation = null;
                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = R.id.map_get_current_location_finish;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {

        // Remove user data
        clearMarkers();

        // Updates are removed and the client disconnected only while it is still connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (mLocationListener != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, mLocationListener
                );
            }
            mGoogleApiClient.disconnect();
        }

        super.onDestroy();
    }

    public void setHandler(final Handler handler) {
        mHandler = handler;
    }

    public void setCurrentMarkerDrawableID(int drawableID) {
        mCurrentMarkerDrawableID = drawableID;
    }

    public void setOtherMarkerDrawableID(int drawableID) {
        mOtherMarkerDrawableID = drawableID;
    }

    public void setInfoWindowDrawableID(int drawableID) {
        mInfoWindowDrawableID = drawableID;
    }

    /**
     * Guards every map and Activity access, so calls made after detach or during removal do
     * nothing and report false.
     */
    private boolean isFragmentValid() {
        return isAdded() && !isRemoving() && !isDetached();
    }

    public MapGeoPoint getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Restarts tracking with a new listener that does the same work as the one made in
     * onConnected. It returns false until onMapReady has created the client and request. Once they
     * exist it returns true, even when the permission check skips registration.
     */
    public boolean requestLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mLocationListener != null) {
            // The old listener is unregistered first so two listeners never redraw the map for the
            // same fix.
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, mLocationListener
            );
        }
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged");
                // Clear the previous markers and state before showing the new location.
                clearMarkers();
                init();

                mCurrentLocation = new MapGeoPoint(location.getLatitude(), location.getLongitude());

                addMarker(CURRENT_MARKER_ID, mCurrentLocation, getString(R.string.map_current_location), "", "");
                showInfoWindow(CURRENT_MARKER_ID);
                moveCameraPositionToCurrentLocation();

                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = R.id.map_get_current_location_finish;
                    mHandler.sendMessage(msg);
                }

                unlockOrientation();
            }
        };
        if (mGoogleApiClient != null && mLocationRequest != null && mLocationListener != null) {
            // The map and the tables are cleared right away, before any new fix arrives.
            clearMarkers();
            init();

            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No location permission granted; skip the location updates.
                Log.i(TAG, "Consider calling");
                return true;
            }
            Log.i(TAG, "Consider calling222");
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, mLocationListener
            );

            return true;
        }
        return false;
    }

    private boolean moveCameraPosition(CameraPosition position) {

        boolean bRet = false;

        if (isFragmentValid() && mMap != null && position != null) {

            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(position);
            mMap.animateCamera(cu);

            mLastCameraPosition = position;

            bRet = true;
        }

        return bRet;
    }

    /**
     * Builds a target at MAP_ZOOM, so a point (48.1, 11.5) becomes target 48.1, 11.5 at zoom 15.
     * It returns false when the fragment is not attached or the map is not ready.
     */
    public boolean moveCameraPosition(MapGeoPoint center) {

        boolean bRet = false;

        if (isFragmentValid() && mMap != null) {

            CameraPosition cp = new CameraPosition.Builder().target(
                    new LatLng(center.mLatitude, center.mLongitude)).zoom(MAP_ZOOM).build();

            bRet = moveCameraPosition(cp);
        }

        return bRet;
    }

    public boolean moveCameraPositionToCurrentLocation(){
        // Short-circuits to false while no fix has been received.
        return (mCurrentLocation != null && moveCameraPosition(mCurrentLocation));
    }

    /**
     * Adds a marker and records it in both tables. It returns false without recording anything
     * when the fragment is invalid, the map is not ready or the map returns no marker. A repeated
     * id replaces the table entry, and the earlier marker stays on the map but can no longer be
     * reached by id.
     */
    public synchronized boolean addMarker(String id, MapGeoPoint center, String showToUser, String snippet, String avatarPath) {

        boolean bRet = false;

        if (isFragmentValid() && mMap != null) {

            if (mBitmapMarkerCurrent == null) {
                mBitmapMarkerCurrent = BitmapDescriptorFactory.fromResource(mCurrentMarkerDrawableID > 0 ? mCurrentMarkerDrawableID : R.drawable.map_ic_marker_current);
            }
            if (mBitmapMarkerOther == null) {
                mBitmapMarkerOther = BitmapDescriptorFactory.fromResource(mOtherMarkerDrawableID > 0 ? mOtherMarkerDrawableID : R.drawable.map_ic_marker_other);
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(center.mLatitude, center.mLongitude))
                    .title(showToUser)
                    .snippet(snippet)
                    .icon(CURRENT_MARKER_ID.equals(id) ? mBitmapMarkerCurrent : mBitmapMarkerOther);

            Marker marker = mMap.addMarker(markerOptions);
            if (marker != null) {
                mMarkerTable.put(id, marker);
                // The avatar path is stored after passing through MapUtil.filterNull.
                mMarkerAvatarPathTable.put(marker.getId(), MapUtil.filterNull(avatarPath));

                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Removes every marker from the map but leaves both tables untouched; returns true only when
     * the map was actually cleared.
     */
    public boolean clearMarkers() {

        boolean bRet = false;

        if (isFragmentValid() && mMap != null) {
            mMap.clear();
            bRet = true;
        }

        return bRet;
    }

    /**
     * The id is recorded as last shown even when no marker exists for it or it is the
     * current-location marker.
     */
    public void showInfoWindow(String id) {

        // Show the info window of the marker unless it is the current location marker
        Marker marker = mMarkerTable.get(id);
        if (marker != null && !CURRENT_MARKER_ID.equals(id)) {
            marker.showInfoWindow();
        }

        mLastShowingMarkerID = id;
    }

    // Lock screen orientation to landscape or portrait based on current orientation
    private void lockOrientation() {

        if (mContext != null && isFragmentValid()) {

            final int orientation = this.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((Activity) mContext).setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else {
                ((Activity) mContext).setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    /**
     * SCREEN_ORIENTATION_USER hands rotation back to the user's system preference.
     */
    private void unlockOrientation() {

        if (mContext != null && isFragmentValid()) {
            ((Activity) mContext).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
}
