/*
 * Stand-in for the Baidu Location SDK's BDLocation: one location result. The stand-in fills it
 * from the device's last known Android location (see LocationClient); it has no address, place
 * description or nearby places.
 */
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation
{
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	/** What the SDK reports as latitude and longitude when it has no fix. */
	static final double NO_FIX = 4.9E-324;

	int mLocType = TypeCriteriaException;
	long mTime = System.currentTimeMillis();
	double mLatitude = NO_FIX;
	double mLongitude = NO_FIX;
	float mRadius;
	float mSpeed;
	int mSatelliteNumber;
	double mAltitude;
	float mDirection = -1;

	BDLocation()
	{
	}

	public String getTime()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(mTime));
	}

	public int getLocType()
	{
		return mLocType;
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	public float getRadius()
	{
		return mRadius;
	}

	public float getSpeed()
	{
		return mSpeed;
	}

	public int getSatelliteNumber()
	{
		return mSatelliteNumber;
	}

	public double getAltitude()
	{
		return mAltitude;
	}

	public float getDirection()
	{
		return mDirection;
	}

	/** No address lookup here: null. */
	public String getAddrStr()
	{
		return null;
	}

	/** Operator unknown: 0. */
	public int getOperators()
	{
		return 0;
	}

	public String getLocationDescribe()
	{
		return null;
	}

	public List<Poi> getPoiList()
	{
		return new ArrayList<Poi>();
	}
}
