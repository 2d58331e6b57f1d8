package com.zenvetia.camera;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * An ordered group of camera preferences; groups may be nested.
 */
public class PreferenceGroup extends CameraPreference {
    private final ArrayList<CameraPreference> mList = new ArrayList<CameraPreference>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addChild(CameraPreference child) {
        mList.add(child);
    }

    public void removePreference(int index) {
        mList.remove(index);
    }

    public CameraPreference get(int index) {
        return mList.get(index);
    }

    public int size() {
        return mList.size();
    }

    /**
     * Depth-first search for the ListPreference with the given key; null if there is none.
     */
    public ListPreference findPreference(String key) {
        for (CameraPreference pref : mList) {
            if (pref instanceof ListPreference) {
                if (key.equals(((ListPreference) pref).getKey())) {
                    return (ListPreference) pref;
                }
            } else if (pref instanceof PreferenceGroup) {
                ListPreference found = ((PreferenceGroup) pref).findPreference(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
