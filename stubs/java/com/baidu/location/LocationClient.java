/*
 * Stand-in for the Baidu Location SDK's LocationClient, a location device. There is no Baidu
 * location service: a fix is the device's last known Android location (GPS first, then network),
 * reported as TypeGpsLocation or TypeNetWorkLocation with the coordinates as Android gives them
 * (WGS84; no conversion to the requested coordinate type). Without one (no provider, no fix, no
 * permission) the result is TypeCriteriaException with the SDK's no-fix coordinates 4.9E-324.
 * start() and requestLocation() (once started) each deliver one result to the registered
 * listeners on the main looper; stop() drops results not yet delivered.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient
{
	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler;
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	public LocationClient(Context context)
	{
		mContext = context;
		Looper mainLooper = Looper.getMainLooper();
		mHandler = (mainLooper != null) ? new Handler(mainLooper) : null;
	}

	public void registerLocationListener(BDLocationListener listener)
	{
		if (listener != null && !mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener)
	{
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option)
	{
		if (option != null)
		{
			mOption = option;
		}
	}

	public void start()
	{
		mStarted = true;
		deliverLater();
	}

	public void stop()
	{
		mStarted = false;
		if (mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/** 0 when a result is on its way, 1 when the client is not started. */
	public int requestLocation()
	{
		if (!mStarted)
		{
			return 1;
		}
		deliverLater();
		return 0;
	}

	private void deliverLater()
	{
		Runnable deliver = new Runnable()
		{
			public void run()
			{
				if (!mStarted)
				{
					return;
				}
				BDLocation location = locate();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners))
				{
					listener.onReceiveLocation(location);
				}
			}
		};
		if (mHandler != null)
		{
			mHandler.post(deliver);
		}
		else
		{
			deliver.run();
		}
	}

	private BDLocation locate()
	{
		BDLocation result = new BDLocation();
		LocationManager manager = (mContext != null) ? (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE) : null;
		if (manager == null)
		{
			return result;
		}
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers)
		{
			Location location;
			try
			{
				location = manager.getLastKnownLocation(provider);
			}
			catch (SecurityException | IllegalArgumentException e)
			{
				location = null;
			}
			if (location != null)
			{
				result.mLocType = LocationManager.GPS_PROVIDER.equals(provider) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
				result.mTime = location.getTime();
				result.mLatitude = location.getLatitude();
				result.mLongitude = location.getLongitude();
				result.mRadius = location.getAccuracy();
				result.mSpeed = location.getSpeed() * 3.6F;
				result.mAltitude = location.getAltitude();
				result.mDirection = location.hasBearing() ? location.getBearing() : -1;
				result.mSatelliteNumber = (location.getExtras() != null) ? location.getExtras().getInt("satellites", 0) : 0;
				return result;
			}
		}
		return result;
	}
}
