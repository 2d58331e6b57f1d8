/*
 * Stand-in for the Baidu Maps SDK's MarkerOptions.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions
{
	private LatLng mPosition;
	private String mTitle;
	private int mZIndex;
	private BitmapDescriptor mIcon;

	public MarkerOptions()
	{
	}

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		mTitle = title;
		return this;
	}

	public MarkerOptions zIndex(int zIndex)
	{
		mZIndex = zIndex;
		return this;
	}

	/** 3D perspective: no effect without a renderer. */
	public MarkerOptions perspective(boolean perspective)
	{
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		mIcon = icon;
		return this;
	}

	@Override
	Overlay createOverlay()
	{
		if (mPosition == null)
		{
			throw new IllegalArgumentException("when you add marker, you must set the position");
		}
		if (mIcon == null)
		{
			throw new IllegalArgumentException("when you add marker, you must set the icon");
		}
		return new Marker(mPosition, mTitle, mZIndex, mIcon);
	}
}
