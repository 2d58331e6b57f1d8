/*
 * Shows a Baidu map in a fragment, gets one device location fix, and places markers whose info
 * windows show a title and an optional avatar. Once the activity exists, onActivityCreated resets
 * per-session state, sets the click listeners and starts the LocationClient. The first fix stops
 * the client, adds the current-location marker, pans the camera and posts
 * map_get_current_location_finish to the handler. setHandler and the drawable setters must run
 * before that point to take effect. Markers are looked up by caller ID in one table, and each
 * marker's z-index is the key into a second table of avatar paths.
 */
package com.zenvetia.mapmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.zenvetia.mapmanager.model.MapGeoPoint;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaiduMapsFragment extends Fragment {
    private static final String TAG = "BaiduMapsFragment";

    private static final float MAP_ZOOM = 15F;

    private static final int MAP_ANIMATION_DURATION_TIME = 1000;

    public static final String CURRENT_MARKER_ID = "current_marker_id";

    /**
     * These are static, so the bitmaps are built on the first addMarker and shared by every
     * instance of the fragment; drawable IDs set after that do not change them.
     */
    private static BitmapDescriptor mBitmapMarkerCurrent;
    private static BitmapDescriptor mBitmapMarkerOther;

    /**
     * Static like the bitmaps, and reset to the current-marker ID by init.
     */
    private static String mLastShowingMarkerID = CURRENT_MARKER_ID;

    private static LatLng mLastCameraPosition;

    private Handler mHandler;

    private Context mContext;

    private MapGeoPoint mCurrentLocation;

    /**
     * Maps caller IDs to markers; adding an ID again replaces the table entry, but the earlier
     * overlay stays on the map until clearMarkers clears it.
     */
    private Hashtable<String, Marker> mMarkerTable = new Hashtable<>();
    /**
     * Keyed by the z-index a marker was given in addMarker, which is the value of mContactIndex at
     * that time.
     */
    private Hashtable<Integer, String> mMarkerAvatarPathTable = new Hashtable<>();

    /**
     * Set when a pan starts and cleared after the follow-up zoom step; while true, further camera
     * moves and info windows are refused.
     */
    private boolean mIsAnimating;

    /**
     * Next z-index and avatar key; it only advances when addOverlay returns a marker, so three
     * added markers get 0, 1 and 2.
     */
    private int mContactIndex;

    private MapView mMapView;

    private LocationClient mLocationClient;
    private BDLocationListener mLocationListener;

    /**
     * Each drawable ID is used only when greater than zero; otherwise the library's default
     * resource is used.
     */
    private int mCurrentMarkerDrawableID;

    private int mOtherMarkerDrawableID;

    private int mInfoWindowDrawableID;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;

        // Orientation stays locked until the first fix has been handled, either by the failed
        // camera move or by the end of the camera animation.
        lockOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Custom map styling is turned off before the fragment's own creation runs, and again on
        // destroy.
        MapView.setMapCustomEnable(false);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_baidu, container, false);
        mMapView = view.findViewById(R.id.bmapView);

        return view;
    }

    /**
     * Clears per-session state; mContactIndex goes back to 0, so z-index keys restart and old
     * avatar entries must be dropped with them.
     */
    private void init() {
        mLastShowingMarkerID = CURRENT_MARKER_ID;

        mMarkerTable.clear();
        mMarkerAvatarPathTable.clear();

        mCurrentLocation = null;

        mIsAnimating = false;
        mContactIndex = 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();

        final BaiduMap map = getMap();

        if (map != null) {
            // The initial zoom is set once here; later camera moves zoom back to the same level.
            map.setMapStatus(MapStatusUpdateFactory.zoomTo(MAP_ZOOM));

            map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping empty map hides any info window; POI taps return false, so the click
                    // is not consumed.
                    map.hideInfoWindow();
                }

                @Override
                public boolean onMapPoiClick(MapPoi mapPoi) {
                    return false;
                }
            });

            map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Finds the marker's caller ID by a linear search of the table and posts it
                    // with click_info_window before the window opens; returning true consumes the
                    // click.
                    if (mHandler != null) {
                        Set<Map.Entry<String, Marker>> entries = mMarkerTable.entrySet();
                        for (Map.Entry<String, Marker> entry : entries) {
                            if (marker.equals(entry.getValue())) {
                                Bundle bundle = new Bundle();
                                bundle.putString("bundle_selected_marker_id", entry.getKey());

                                Message message = new Message();
                                message.what = R.id.click_info_window;
                                message.setData(bundle);

                                mHandler.sendMessage(message);

                                break;
                            }
                        }
                    }

                    showInfoWindow(marker);

                    return true;
                }
            });

            mLocationListener = new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Stops the client on the first callback, so each start yields one fix even
                    // though the scan span requests repeated fixes.
                    mLocationClient.stop();

                    Log.d(TAG, "onReceiveLocation");

                    // The text built here only goes to the debug log; nothing else reads it.
                    StringBuilder sb = new StringBuilder(256);
                    sb.append("time : ");
                    sb.append(location.getTime());
                    sb.append("\nerror code : ");
                    sb.append(location.getLocType());
                    sb.append("\nlatitude : ");
                    sb.append(location.getLatitude());
                    sb.append("\nlontitude : ");
                    sb.append(location.getLongitude());
                    sb.append("\nradius : ");
                    sb.append(location.getRadius());
                    if (location.getLocType() == BDLocation.TypeGpsLocation) {
                        sb.append("\nspeed : ");
                        sb.append(location.getSpeed());
                        sb.append("\nsatellite : ");
                        sb.append(location.getSatelliteNumber());
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());
                        sb.append("\ndirection : ");
                        sb.append(location.getDirection());
                        sb.append("\naddr : ");
                        sb.append(location.getAddrStr());
                        sb.append("\ndescribe : ");
                        sb.append("gps定位成功");
                    } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                        sb.append("\naddr : ");
                        sb.append(location.getAddrStr());
                        //运营商信息
                        sb.append("\noperationers : ");
                        sb.append(location.getOperators());
                        sb.append("\ndescribe : ");
                        sb.append("网络定位成功");
                    } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                        sb.append("\ndescribe : ");
                        sb.append("离线定位成功，离线定位结果也是有效的");
                    } else if (location.getLocType() == BDLocation.TypeServerError) {
                        sb.append("\ndescribe : ");
                        sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                    } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                        sb.append("\ndescribe : ");
                        sb.append("网络不同导致定位失败，请检查网络是否通畅");
                    } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                        sb.append("\ndescribe : ");
                        sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                    }
                    sb.append("\nlocationdescribe : ");
                    sb.append(location.getLocationDescribe());
                    List<Poi> list = location.getPoiList();
                    if (list != null) {
                        sb.append("\npoilist size = : ");
                        sb.append(list.size());
                        for (Poi p : list) {
                            sb.append("\npoi= : ");
                            sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
                        }
                    }
                    Log.d(TAG, "Result:\n" + sb.toString());

                    // The coordinates are stored only when the loc type does not report a failure,
                    // so a failed fix leaves the current location null.
                    int locType = location.getLocType();
                    if ((locType != BDLocation.TypeServerError)
                            && (locType != BDLocation.TypeNetWorkException)
                            && (locType != BDLocation.TypeCriteriaException)) {
                        mCurrentLocation = new MapGeoPoint(location.getLatitude(), location.getLongitude());

                        addMarker(CURRENT_MARKER_ID, mCurrentLocation, getString(R.string.map_current_location), "", "");

                        // showInfoWindow(String) skips the current-marker ID, so this call only
                        // records it as the last shown ID.
                        showInfoWindow(CURRENT_MARKER_ID);
                    }

                    // When no camera move starts (no location, fragment not added, or an animation
                    // running), orientation is unlocked here; otherwise the delayed zoom step
                    // unlocks it.
                    if (!moveCameraPositionToCurrentLocation()) {
                        unlockOrientation();
                    }

                    // Sent on success and on failure alike; callers tell them apart by whether
                    // getCurrentLocation returns null.
                    if (mHandler != null) {
                        Message message = new Message();
                        message.what = R.id.map_get_current_location_finish;
                        mHandler.sendMessage(message);
                    }
                }
            };

            // The listener is registered before options are set and the client starts, so the
            // first fix is not missed.
            mLocationClient = new LocationClient(mContext); //声明LocationClient类
            mLocationClient.registerLocationListener(mLocationListener); //注册监听函数
            initLocation();
            mLocationClient.start();
        } else {
            // With no map view, no location client is created, so requestLocationUpdates later
            // returns false.
            mCurrentLocation = null;

            if (mHandler != null) {
                Message message = new Message();
                message.what = R.id.map_get_current_location_finish;
                mHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the fragment's lifecycle calls forwarded to it.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The client is stopped before its listener is removed, so no callback arrives while the
        // view is being torn down.
        if (mLocationClient  != null) {
            mLocationClient.stop();
            if (mLocationListener != null) {
                mLocationClient.unRegisterLocationListener(mLocationListener);    //注销掉监听
            }

        }
        mMapView.onDestroy();
        // With the view null, getMap returns null and every map operation after this returns
        // early.
        mMapView = null;

        MapView.setMapCustomEnable(false);

        super.onDestroy();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setCurrentMarkerDrawableID(int resID) {
        mCurrentMarkerDrawableID = resID;
    }

    public void setOtherMarkerDrawableID(int resID) {
        mOtherMarkerDrawableID = resID;
    }

    public void setInfoWindowDrawableID(int resID) {
        mInfoWindowDrawableID = resID;
    }

    private boolean isFragmentValid() {
        // Guards work done from listener callbacks and delayed runnables, which can run after the
        // fragment has left its activity.
        return isAdded() && !isRemoving() && !isDetached();
    }

    private BaiduMap getMap() {
      if (mMapView != null) {
          return mMapView.getMap();
      } else {
          return null;
      }
    }

    /**
     * Requests bd09ll coordinates, with address, description and POI list; the one-second scan
     * span is cut short by the listener stopping the client.
     */
    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
        mLocationClient.requestLocation();
    }

    public MapGeoPoint getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Removes the map overlays, resets the tables and restarts the client for a fresh single fix;
     * returns false only when onActivityCreated found no map.
     */
    public boolean requestLocationUpdates() {
        if (mLocationClient != null) {
            clearMarkers();

            init();

            mLocationClient.start();

            return true;
        }

        return false;
    }

    /**
     * Worked timeline: at 0 ms the pan starts, at 1000 ms the zoom starts, and at 2000 ms
     * mIsAnimating clears and orientation is unlocked. Returns true as soon as the pan has been
     * started.
     */
    private boolean moveCameraPosition(LatLng location) {
        if (!isFragmentValid()) {
            return false;
        }

        BaiduMap map = getMap();
        if (map == null) {
            return false;
        }

        if (location == null) {
            return false;
        }

        if (mIsAnimating) {
            return false;
        }

        map.animateMapStatus(MapStatusUpdateFactory.newLatLng(location), MAP_ANIMATION_DURATION_TIME);
        mIsAnimating = true;

        lockOrientation();

        // Pan first, then zoom once the pan animation has finished
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isFragmentValid()) {
                    return;
                }

                BaiduMap map = getMap();
                if (map != null) {
                    map.animateMapStatus(MapStatusUpdateFactory.zoomTo(MAP_ZOOM), MAP_ANIMATION_DURATION_TIME);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!isFragmentValid()) {
                                return;
                            }

                            mIsAnimating = false;

                            unlockOrientation();
                        }
                    }, MAP_ANIMATION_DURATION_TIME);
                } else {
                    mIsAnimating = false;

                    unlockOrientation();
                }
            }
        }, MAP_ANIMATION_DURATION_TIME);

        mLastCameraPosition = location;

        return true;
    }

    /**
     * location must be non-null, because its fields are read before the private overload's null
     * check.
     */
    public boolean moveCameraPosition(MapGeoPoint location) {
        if (isFragmentValid() && (getMap() != null)) {
            return moveCameraPosition(new LatLng(location.mLatitude, location.mLongitude));
        }

        return false;
    }

    public  boolean moveCameraPositionToCurrentLocation() {
        // Succeeds only after a fix has set mCurrentLocation and no animation is running.
        if ((mCurrentLocation != null) && moveCameraPosition(mCurrentLocation)) {
            return true;
        }

        return false;
    }

    /**
     * Returns false only when the fragment is not added or the map is missing; otherwise it
     * returns true, even if addOverlay returned no marker. location must be non-null.
     */
    public synchronized boolean addMarker(String markerID,
                                          MapGeoPoint location,
                                          String locationName,
                                          String caption,
                                          String avatarPath) {
        if (!isFragmentValid()) {
            return false;
        }

        BaiduMap map = getMap();
        if (map == null) {
            return false;
        }

        if (mBitmapMarkerCurrent == null) {
            int resID = mCurrentMarkerDrawableID > 0 ?  mCurrentMarkerDrawableID : R.drawable.map_ic_marker_current;
            mBitmapMarkerCurrent = BitmapDescriptorFactory.fromResource(resID);
        }

        if (mBitmapMarkerOther == null) {
            int resID = mOtherMarkerDrawableID > 0 ?  mOtherMarkerDrawableID : R.drawable.map_ic_marker_other;
            mBitmapMarkerOther = BitmapDescriptorFactory.fromResource(resID);
        }

        // The z-index doubles as the key into the avatar path table
        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(location.mLatitude, location.mLongitude))
               .title(locationName)
               .zIndex(mContactIndex)
               .perspective(false);
        BitmapDescriptor bitmapDescriptor = mBitmapMarkerOther;
        // Only the reserved current-marker ID gets the current bitmap; every other ID gets the
        // shared other bitmap.
        if (CURRENT_MARKER_ID.equals(markerID)) {
            bitmapDescriptor = mBitmapMarkerCurrent;
        }
        options.icon(bitmapDescriptor);

        Marker marker = (Marker) map.addOverlay(options);
        if (marker != null) {
            mMarkerTable.put(markerID, marker);
            mMarkerAvatarPathTable.put(mContactIndex, MapUtil.filterNull(avatarPath));

            mContactIndex = mContactIndex + 1;
        }

        return true;
    }

    /**
     * Removes overlays from the map only; the marker and avatar tables are left as they are, which
     * is why requestLocationUpdates also calls init.
     */
    public boolean clearMarkers() {
        if (!isFragmentValid()) {
            return false;
        }

        BaiduMap map = getMap();
        if (map == null) {
            return false;
        }

        map.clear();

        return true;
    }

    /**
     * Builds a new view on every call and renders it to a bitmap; it shows nothing while a camera
     * animation runs.
     */
    private void showInfoWindow(final Marker marker) {
        BaiduMap map = getMap();
        if (map == null) {
            return;
        }

        if (mIsAnimating) {
            return;
        }

        if (marker == null) {
            return;
        }

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // The info-window ID setter value is inflated as a layout resource, with the bundled
        // layout when it is not positive.
        View infoWindow = inflater.inflate(mInfoWindowDrawableID > 0 ? mInfoWindowDrawableID : R.layout.map_contact_info_window, null);

        TextView textView = infoWindow.findViewById(R.id.textView_PrimaryText);
        if (textView != null) {
            textView.setText(marker.getTitle());
        }

        ImageView imageView = infoWindow.findViewById(R.id.imageView_Profile);
        if (imageView != null) {
            // The avatar is found through the marker's z-index; a missing or invalid path leaves
            // whatever image the layout already holds.
            String avatarPath = mMarkerAvatarPathTable.get(marker.getZIndex());
            if (mMarkerAvatarPathTable == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);

                if (MapUtil.checkStringValid(avatarPath)) {
                    Drawable drawable = MapUtil.loadCroppedDrawable(avatarPath,
                                                                    imageView.getLayoutParams().width,
                                                                    imageView.getLayoutParams().height,
                                                                    mContext.getResources());
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    } else {
                        imageView.setImageResource(R.drawable.map_ic_person_grey600_24dp);
                    }
                }
            }
        }

        // The window is anchored at the marker's position, and its click handler starts navigation
        // from mCurrentLocation to the marker.
        InfoWindow mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(infoWindow), marker.getPosition(), -47, new InfoWindow.OnInfoWindowClickListener() {
            public void onInfoWindowClick() {
                LatLng latLng = marker.getPosition();
                // Navigate only when the clicked marker is not the current location
                if ((mCurrentLocation != null) &&
                    (latLng.latitude != mCurrentLocation.mLatitude) &&
                    (latLng.longitude != mCurrentLocation.mLongitude)) {
                    MapManager.getInstance().startNavigation((Activity) mContext,
                                                        mCurrentLocation,
                                                        new MapGeoPoint(marker.getPosition().latitude, marker.getPosition().longitude));
                }
            }
        });
        map.showInfoWindow(mInfoWindow);
    }

    /**
     * Records markerID as the last shown even when no marker exists for it.
     */
    public void showInfoWindow(String markerID) {
        Marker marker = mMarkerTable.get(markerID);
        if (marker != null) {
            if (!CURRENT_MARKER_ID.equals(markerID)) {
                showInfoWindow(marker);
            }
        }

        mLastShowingMarkerID = markerID;
    }

    private void lockOrientation() {
        if (mContext == null) {
            return;
        }

        if (!isFragmentValid()) {
            return;
        }

        // Locks to the sensor variant of the current orientation, so the screen can still flip 180
        // degrees but cannot switch between portrait and landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void unlockOrientation() {
        if (mContext == null) {
            return;
        }

        if (!isFragmentValid()) {
            return;
        }

        ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
