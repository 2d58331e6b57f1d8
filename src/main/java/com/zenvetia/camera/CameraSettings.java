/*
 * Trims an inflated camera preference tree to what the device's Camera.Parameters report, and
 * reads and writes a few values in SharedPreferences. getPreferenceGroup inflates the tree, then
 * initPreference finds the flash and focus list preferences and filterUnsupportedOptions narrows
 * each against the supported mode list, removing it entirely when one or fewer choices are left.
 * The upgrade methods only record the current version numbers and move no stored values. Camera id
 * and focus position are kept as decimal strings and parsed back to int on read.
 */
package com.zenvetia.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera.Parameters;

import java.util.List;

/** A class to store the standard settings of Camera. */
public class CameraSettings {
    /**
     * Stored under KEY_VERSION by upgradeGlobalPreferences; any other stored number, lower or
     * higher, is replaced by it.
     */
    public static final int CURRENT_VERSION = 4;

    public static final String KEY_VERSION = "pref_version_key";
    public static final String KEY_LOCAL_VERSION = "pref_local_version_key";
    public static final String KEY_FLASH_MODE = "pref_camera_flashmode_key";
    public static final String KEY_FOCUS_MODE = "pref_camera_focusmode_key";
    public static final String KEY_IMAGE_MODE = "pref_camera_imagemode_key";

    public static final String KEY_CAMERA_ID = "pref_camera_id_key";
    public static final String KEY_FOCUS_POSITION = "pref_camera_focus_position_key";

    private final Context mContext;
    private final Parameters mParameters;

    /**
     * Sentinel compared with findIndexOfValue's result to catch a stored value that is missing
     * from the filtered entries.
     */
    private static final int NOT_FOUND = -1;

    public CameraSettings(Activity context, Parameters parameters) {
        mContext = context;
        mParameters = parameters;
    }

    /**
     * Inflates the given preference resource and removes the options that
     * the camera device does not support.
     */
    public PreferenceGroup getPreferenceGroup(int preferenceRes) {
        PreferenceInflater inflater = new PreferenceInflater(mContext);
        PreferenceGroup group =
                (PreferenceGroup) inflater.inflate(preferenceRes);
        initPreference(group);
        return group;
    }

    /**
     * Public entry point to the recursive removal; the boolean saying whether anything was removed
     * is dropped.
     */
    public static void removePreferenceFromScreen(
            PreferenceGroup group, String key) {
        removePreference(group, key);
    }

    private void initPreference(PreferenceGroup group) {
        IconListPreference flashMode = (IconListPreference) group.findPreference(KEY_FLASH_MODE);
        IconListPreference focusMode = (IconListPreference) group.findPreference(KEY_FOCUS_MODE);
        
        if (flashMode != null) {
                filterUnsupportedOptions(group,
                        flashMode, mParameters.getSupportedFlashModes());
        }
        
        if (focusMode != null) {
                filterUnsupportedOptions(group,
                        focusMode, mParameters.getSupportedFocusModes());
        }
    }

    /**
     * Depth-first: a child group is searched before the child itself is checked, and the first
     * match removes only that one preference, so a duplicate key elsewhere stays. Returning right
     * after the removal also keeps the loop from using the cached size n on the shrunk group.
     */
    private static boolean removePreference(PreferenceGroup group, String key) {
        for (int i = 0, n = group.size(); i < n; i++) {
            CameraPreference child = group.get(i);
            if (child instanceof PreferenceGroup) {
                if (removePreference((PreferenceGroup) child, key)) {
                    return true;
                }
            }
            if (child instanceof ListPreference &&
                    ((ListPreference) child).getKey().equals(key)) {
                group.removePreference(i);
                return true;
            }
        }
        return false;
    }

    private void filterUnsupportedOptions(PreferenceGroup group,
            ListPreference pref, List<String> supported) {

        // Remove the preference if the parameter is not supported or there is
        // only one options for the settings.
        if (supported == null || supported.size() <= 1) {
            removePreference(group, pref.getKey());
            return;
        }

        // Filtering can leave a single entry even when the device supports several modes, so the
        // count is checked again on the filtered entries.
        pref.filterUnsupported(supported);
        if (pref.getEntries().length <= 1) {
            removePreference(group, pref.getKey());
            return;
        }

        // Set the value to the first entry if it is invalid.
        String value = pref.getValue();
        if (pref.findIndexOfValue(value) == NOT_FOUND) {
            pref.setValueIndex(0);
        }
    }

    /**
     * Upgrade local preferences by storing the current local version.
     */
    public static void upgradeLocalPreferences(SharedPreferences pref) {
        int version;
        // A value stored under this key with another type makes getInt throw; that case counts as
        // version 0 and is overwritten below.
        try {
            version = pref.getInt(KEY_LOCAL_VERSION, 0);
        } catch (Exception ex) {
            version = 0;
        }
        // Nothing is written when the numbers match; a stored 0 or a missing key becomes 1.
        if (version == CameraSettings.CURRENT_LOCAL_VERSION) return;

        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putInt(KEY_LOCAL_VERSION, CameraSettings.CURRENT_LOCAL_VERSION);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    public static final int CURRENT_LOCAL_VERSION = 1;
    
    /**
     * Upgrade the global preferences by storing the current version.
     */
    public static void upgradeGlobalPreferences(SharedPreferences pref) {
        int version;
        try {
            version = pref.getInt(KEY_VERSION, 0);
        } catch (Exception ex) {
            version = 0;
        }
        // A stored 3 or a missing key is rewritten as 4; a stored 4 returns without opening an
        // editor.
        if (version == CURRENT_VERSION) return;
    
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putInt(KEY_VERSION, CameraSettings.CURRENT_VERSION);
            editor.apply();
        }
    }
    
    /**
     * Global preferences are upgraded before local ones; each call writes only its own version
     * key.
     */
    public static void upgradeAllPreferences(ComboPreferences pref) {
        upgradeGlobalPreferences(pref.getGlobal());
        upgradeLocalPreferences(pref.getLocal());
    }
    
    public static int readPreferredCameraId(SharedPreferences pref) {
        // An unset key yields camera 0; a stored string that is not a decimal int makes parseInt
        // throw, and nothing here catches it.
        return Integer.parseInt(pref.getString(KEY_CAMERA_ID, "0"));
    }

    public static void writePreferredCameraId(SharedPreferences pref,
            int cameraId) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            // Stored as a decimal string, for example 1 as "1", so readPreferredCameraId can parse
            // it back.
            editor.putString(KEY_CAMERA_ID, Integer.toString(cameraId));
            editor.apply();
        }
    }
    
    public static int readCameraFocusPosition(SharedPreferences pref) {
        // Same string storage as the camera id: unset gives 0, and a non-numeric value throws.
        return Integer.parseInt(pref.getString(KEY_FOCUS_POSITION, "0"));
    }
    
    public static void writeCameraFocusPosition(SharedPreferences pref,
            int focus_position) {
    	SharedPreferences.Editor editor = pref.edit();
    	if(editor!=null) {
	        editor.putString( KEY_FOCUS_POSITION, Integer.toString(focus_position));
	        editor.apply();
    	}
    }

}
