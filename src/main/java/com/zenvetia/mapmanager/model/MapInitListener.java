/*
 * Callback class whose subclasses receive a return status and message.
 */
package com.zenvetia.mapmanager.model;

public abstract class MapInitListener {
    public abstract void onReturn(int returnStatus, String msg);
}
