package com.zenvetia.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

/**
 * Base of the camera settings tree built by PreferenceInflater: a PreferenceGroup or a
 * ListPreference. Values are kept in the camera's ComboPreferences.
 */
public abstract class CameraPreference {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context mContext;
    private SharedPreferences mSharedPreferences;

    public CameraPreference(Context context, AttributeSet attrs) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * The ComboPreferences the camera created for this context, or new ones if it has none yet.
     */
    public SharedPreferences getSharedPreferences() {
        if (mSharedPreferences == null) {
            ComboPreferences prefs = ComboPreferences.get(mContext);
            mSharedPreferences = prefs != null ? prefs : new ComboPreferences(mContext);
        }
        return mSharedPreferences;
    }

    /**
     * Reads an android: attribute that may be plain text or a string resource; null if absent.
     */
    protected static String getString(Context context, AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getString(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    /**
     * Reads an android: attribute that names an array resource; null if absent.
     */
    protected static CharSequence[] getTextArray(Context context, AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getResources().getTextArray(resId) : null;
    }
}
