package com.zenvetia.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ListPreference shown with an icon per choice in the camera's on-screen settings (flash and
 * focus mode).
 */
public class IconListPreference extends ListPreference {
    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
