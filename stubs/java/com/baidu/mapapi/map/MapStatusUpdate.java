/*
 * Stand-in for the Baidu Maps SDK's MapStatusUpdate: a camera change (new target and/or zoom).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate
{
	final LatLng mTarget;
	final Float mZoom;

	MapStatusUpdate(LatLng target, Float zoom)
	{
		mTarget = target;
		mZoom = zoom;
	}
}
