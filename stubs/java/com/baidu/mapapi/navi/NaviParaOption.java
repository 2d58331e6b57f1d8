/*
 * Stand-in for the Baidu Maps SDK's NaviParaOption: start and end of a navigation.
 */
package com.baidu.mapapi.navi;

import com.baidu.mapapi.model.LatLng;

public class NaviParaOption
{
	LatLng mStartPoint;
	LatLng mEndPoint;
	String mStartName;
	String mEndName;

	public NaviParaOption()
	{
	}

	public NaviParaOption startPoint(LatLng startPoint)
	{
		mStartPoint = startPoint;
		return this;
	}

	public NaviParaOption endPoint(LatLng endPoint)
	{
		mEndPoint = endPoint;
		return this;
	}

	public NaviParaOption startName(String startName)
	{
		mStartName = startName;
		return this;
	}

	public NaviParaOption endName(String endName)
	{
		mEndName = endName;
		return this;
	}
}
