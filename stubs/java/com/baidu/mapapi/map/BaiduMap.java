/*
 * Stand-in for the Baidu Maps SDK's BaiduMap: the state of a MapView (camera target and zoom,
 * overlays, listeners, info window). Camera moves, animated or not, take effect at once. Nothing
 * is drawn, so map, POI and marker clicks never happen; see MapView for the info window.
 */
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap
{
	public interface OnMapClickListener
	{
		void onMapClick(LatLng latLng);

		boolean onMapPoiClick(MapPoi mapPoi);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mMapView;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private LatLng mTarget = new LatLng(39.915, 116.404);
	private float mZoom = 12F;
	private InfoWindow mInfoWindow;
	private View mInfoWindowView;
	private OnMapClickListener mOnMapClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;

	BaiduMap(MapView mapView)
	{
		mMapView = mapView;
	}

	public void setMapStatus(MapStatusUpdate update)
	{
		if (update.mTarget != null)
		{
			mTarget = update.mTarget;
		}
		if (update.mZoom != null)
		{
			mZoom = Math.max(3F, Math.min(21F, update.mZoom));
		}
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs)
	{
		setMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options)
	{
		Overlay overlay = options.createOverlay();
		mOverlays.add(overlay);
		return overlay;
	}

	/** Removes every overlay (the info window stays, as in the SDK). */
	public void clear()
	{
		mOverlays.clear();
	}

	public void showInfoWindow(InfoWindow infoWindow)
	{
		hideInfoWindow();
		mInfoWindow = infoWindow;
		final View view = infoWindow.mBitmapDescriptor.mView;
		if (view != null && view.getParent() == null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (mInfoWindow != null && mInfoWindow.mListener != null)
					{
						mInfoWindow.mListener.onInfoWindowClick();
					}
				}
			});
			// Centred in the view: the window's position and y offset are ignored, where the SDK
			// shows it above that point, raised by the offset.
			mMapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			mInfoWindowView = view;
		}
	}

	public void hideInfoWindow()
	{
		if (mInfoWindowView != null)
		{
			mMapView.removeView(mInfoWindowView);
			mInfoWindowView = null;
		}
		mInfoWindow = null;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		mOnMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mOnMarkerClickListener = listener;
	}
}
