/*
 * Stand-in for the Baidu Maps SDK's MapView. It draws no map (there is no map renderer here): it
 * is a plain FrameLayout holding a BaiduMap that keeps the camera, the overlays and the
 * listeners, and it shows the info window the app opens when that window was made from a View
 * (a tap on it reaches the window's click listener).
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout
{
	private final BaiduMap mMap = new BaiduMap(this);

	public MapView(Context context)
	{
		super(context);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/** Custom map styles: nothing to switch here. */
	public static void setMapCustomEnable(boolean enable)
	{
	}

	public BaiduMap getMap()
	{
		return mMap;
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
		mMap.hideInfoWindow();
		mMap.clear();
	}
}
