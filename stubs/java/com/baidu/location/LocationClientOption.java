/*
 * Stand-in for the Baidu Location SDK's LocationClientOption. The stand-in LocationClient reads
 * none of these settings; they are kept as given.
 */
package com.baidu.location;

public class LocationClientOption
{
	/**
	 * Only Hight_Accuracy here; the Baidu SDK's enum also has Battery_Saving and Device_Sensors.
	 */
	public enum LocationMode
	{
		Hight_Accuracy
	}

	LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	String mCoorType = "gcj02";
	int mScanSpan = 0;
	boolean mIsNeedAddress;
	boolean mOpenGps;
	boolean mLocationNotify;
	boolean mIsNeedLocationDescribe;
	boolean mIsNeedLocationPoiList;
	boolean mIgnoreKillProcess = true;
	boolean mIgnoreCacheException = true;
	boolean mEnableSimulateGps;

	public LocationClientOption()
	{
	}

	public void setLocationMode(LocationMode mode)
	{
		mLocationMode = mode;
	}

	public void setCoorType(String coorType)
	{
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpanMs)
	{
		mScanSpan = scanSpanMs;
	}

	public void setIsNeedAddress(boolean isNeedAddress)
	{
		mIsNeedAddress = isNeedAddress;
	}

	public void setOpenGps(boolean openGps)
	{
		mOpenGps = openGps;
	}

	public void setLocationNotify(boolean locationNotify)
	{
		mLocationNotify = locationNotify;
	}

	public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe)
	{
		mIsNeedLocationDescribe = isNeedLocationDescribe;
	}

	public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList)
	{
		mIsNeedLocationPoiList = isNeedLocationPoiList;
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess)
	{
		mIgnoreKillProcess = ignoreKillProcess;
	}

	public void SetIgnoreCacheException(boolean ignoreCacheException)
	{
		mIgnoreCacheException = ignoreCacheException;
	}

	public void setEnableSimulateGps(boolean enableSimulateGps)
	{
		mEnableSimulateGps = enableSimulateGps;
	}
}
