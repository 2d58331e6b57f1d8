/*
 * Decides whether camera2 may be used: checkCamera2Support needs API 21 or later, at least one
 * camera, every camera passing allowCamera2Support, and the camera2 preference from
 * AppPreferenceManager being on.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;

public class CameraUtil {

    public static boolean allowCamera2Support(Context context, int index) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // index must be within the camera id list; the level is unboxed to int, and any level
            // other than LIMITED, FULL or LEVEL_3, such as LEGACY, yields false.
            @SuppressWarnings("ConstantConditions") int deviceLevel =
                    manager.getCameraCharacteristics(manager.getCameraIdList()[index]).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            return deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                    || deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    || deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;

        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean checkCamera2Support(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            int cameraNumbers = 0;
            // If listing fails with CameraAccessException or AssertionError, the count stays 0 and
            // the method returns false.
            try {
                cameraNumbers = manager.getCameraIdList().length;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (AssertionError e) {
                e.printStackTrace();
            }
            if( cameraNumbers > 0) {
                boolean isAllowed = true;
                // A single camera below LIMITED makes the whole check fail, so the loop stops at
                // the first one.
                for (int index = 0; index < cameraNumbers; index++) {
                    if (allowCamera2Support(context, index))
                        continue;
                    isAllowed = false;
                    break;
                }

                // The non-short-circuit & reads the preference even when isAllowed is already
                // false.
                return (AppPreferenceManager.getEnableCamera2(context) & isAllowed);
            }
            return false;
        }else {
            return false;
        }
    }
}
