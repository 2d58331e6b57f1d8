package com.zenvetia.camera;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera setting with a fixed list of choices (for example the flash modes), read from the
 * android:key, android:defaultValue, android:entries (labels) and android:entryValues (stored
 * values) attributes. The chosen value is stored under the key in the camera preferences.
 */
public class ListPreference extends CameraPreference {
    private final String mKey;
    private final String mDefaultValue;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private String mValue;
    private boolean mLoaded = false;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mKey = getString(context, attrs, "key");
        mDefaultValue = getString(context, attrs, "defaultValue");
        mEntries = orEmpty(getTextArray(context, attrs, "entries"));
        mEntryValues = orEmpty(getTextArray(context, attrs, "entryValues"));
    }

    private static CharSequence[] orEmpty(CharSequence[] array) {
        return array != null ? array : new CharSequence[0];
    }

    public String getKey() {
        return mKey;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    /**
     * The stored value, or the default value if none is stored.
     */
    public String getValue() {
        if (!mLoaded) {
            mValue = getSharedPreferences().getString(mKey, mDefaultValue);
            mLoaded = true;
        }
        return mValue;
    }

    /**
     * Stores the value; it must be one of the entry values.
     */
    public void setValue(String value) {
        if (findIndexOfValue(value) < 0) {
            throw new IllegalArgumentException("not an entry value: " + value);
        }
        mValue = value;
        mLoaded = true;
        getSharedPreferences().edit().putString(mKey, value).apply();
    }

    public void setValueIndex(int index) {
        setValue(mEntryValues[index].toString());
    }

    /**
     * @return the index of the value among the entry values, or -1
     */
    public int findIndexOfValue(String value) {
        for (int i = 0, n = mEntryValues.length; i < n; i++) {
            if (mEntryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps only the entries whose value is in the supported list, in their original order.
     */
    public void filterUnsupported(List<String> supported) {
        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> values = new ArrayList<CharSequence>();
        for (int i = 0, n = mEntryValues.length; i < n; i++) {
            if (supported.indexOf(mEntryValues[i].toString()) >= 0) {
                entries.add(i < mEntries.length ? mEntries[i] : mEntryValues[i]);
                values.add(mEntryValues[i]);
            }
        }
        mEntries = entries.toArray(new CharSequence[entries.size()]);
        mEntryValues = values.toArray(new CharSequence[values.size()]);
    }
}
