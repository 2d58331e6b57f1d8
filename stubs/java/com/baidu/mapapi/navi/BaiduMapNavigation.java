/*
 * Stand-in for the Baidu Maps SDK's BaiduMapNavigation. Navigation is handed to the Baidu Maps
 * app, which the stand-in does not reach: it always throws BaiduMapAppNotSupportNaviException.
 */
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation
{
	private BaiduMapNavigation()
	{
	}

	public static void openBaiduMapNavi(NaviParaOption para, Context context) throws BaiduMapAppNotSupportNaviException
	{
		throw new BaiduMapAppNotSupportNaviException("Baidu Maps app navigation is not available (stand-in)");
	}
}
