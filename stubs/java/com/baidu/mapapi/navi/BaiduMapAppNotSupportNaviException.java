/*
 * Stand-in for the Baidu Maps SDK's BaiduMapAppNotSupportNaviException (checked): the Baidu Maps
 * app cannot navigate.
 */
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BaiduMapAppNotSupportNaviException(String message)
	{
		super(message);
	}
}
