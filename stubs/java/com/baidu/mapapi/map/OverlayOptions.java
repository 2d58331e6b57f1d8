/*
 * Stand-in for the Baidu Maps SDK's OverlayOptions: what BaiduMap.addOverlay builds an overlay
 * from.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions
{
	abstract Overlay createOverlay();
}
