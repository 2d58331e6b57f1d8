/*
 * Stand-in for the Baidu Maps SDK's BitmapDescriptor: an image for a marker or info window, kept
 * as the drawable resource or the View it was made from.
 */
package com.baidu.mapapi.map;

import android.view.View;

public final class BitmapDescriptor
{
	final int mResourceId;
	final View mView;

	BitmapDescriptor(int resourceId, View view)
	{
		mResourceId = resourceId;
		mView = view;
	}
}
