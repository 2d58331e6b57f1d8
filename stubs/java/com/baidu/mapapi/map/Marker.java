/*
 * Stand-in for the Baidu Maps SDK's Marker.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay
{
	private final LatLng mPosition;
	private final String mTitle;
	private final int mZIndex;
	private final BitmapDescriptor mIcon;

	Marker(LatLng position, String title, int zIndex, BitmapDescriptor icon)
	{
		mPosition = position;
		mTitle = title;
		mZIndex = zIndex;
		mIcon = icon;
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public int getZIndex()
	{
		return mZIndex;
	}
}
