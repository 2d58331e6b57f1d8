/*
 * Stand-in for the Baidu Maps SDK's MapPoi: a point of interest clicked on the map (never, as
 * nothing is drawn here).
 */
package com.baidu.mapapi.map;

public final class MapPoi
{
	private MapPoi()
	{
	}
}
