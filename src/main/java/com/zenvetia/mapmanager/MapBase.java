package com.zenvetia.mapmanager;

import android.app.Application;
import android.content.Context;

import com.zenvetia.mapmanager.model.MapAddress;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.util.ArrayList;

/**
 *<h1>This class is used to manipulate services provided by different map services</h1>
 *<b>Note: </b>Derived classes are GoogleMaps、BaiduMaps
 **/
public abstract class MapBase {

    /**
     * Takes service-specific API keys. How many are needed and in what order depends on the
     * subclass.
     */
    abstract protected boolean setKey(String... keys);

    /**
    *<b>Description:</b>Initializate map service
    *@param app: the application
    *@param listener: callback listener of receiving map service related messages
    *@return true:call successfully; false: call failure
    *@see boolean setKey( String ...)
    **/
    abstract protected boolean initialize(Application app, MapInitListener listener);

    /**
    *<b>Description:</b>Uninitializate map service
    *@param app: the application
    *@return true:call successfully; false: call failure
    *@see boolean setKey( String ...)
    **/
    abstract protected boolean uninitialize(Application app);

    
    abstract protected MapGeoPoint getGeoPoint( String address);
    abstract protected MapGeoPoint getGeoPoint( MapAddress address);
    /**
     * iRetryLimit is at least 1 when called through MapManager, which also guarantees a non-empty
     * list.
     */
    abstract protected ArrayList<MapGeoPoint> getGeoPointList( ArrayList<MapAddress> alAddress,final int iRetryLimit);

    /**
     * Returns null through MapManager when no provider is selected.
     */
    abstract protected String getCountryCode( Context context, double dLatitude, double dLongitude);
}
