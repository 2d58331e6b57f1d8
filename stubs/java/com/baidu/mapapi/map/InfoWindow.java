/*
 * Stand-in for the Baidu Maps SDK's InfoWindow: a window shown above a point (see MapView).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow
{
	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick();
	}

	final BitmapDescriptor mBitmapDescriptor;
	final LatLng mPosition;
	final int mYOffset;
	final OnInfoWindowClickListener mListener;

	public InfoWindow(BitmapDescriptor bitmapDescriptor, LatLng position, int yOffset, OnInfoWindowClickListener listener)
	{
		mBitmapDescriptor = bitmapDescriptor;
		mPosition = position;
		mYOffset = yOffset;
		mListener = listener;
	}
}
