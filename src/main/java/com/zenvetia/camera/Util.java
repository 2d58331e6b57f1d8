package com.zenvetia.camera;

import android.app.Activity;
import android.view.Surface;

/**
 * Helpers for the legacy android.hardware.Camera screen.
 */
@SuppressWarnings("deprecation")
public class Util {
    private Util() {
    }

    /**
     * Turns the preview of the given camera so that it is upright for the current rotation of the
     * activity's display (front cameras are mirrored, so their turn is counted the other way).
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId,
            android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        // ROTATION_0 keeps 0.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The outer % 360 turns 360 into 0. Example: orientation 270 at rotation 0 gives (360
            // - 270) % 360 = 90; with degrees 90 the sum is 360, which gives 0.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Adding 360 keeps the result non-negative. Example: orientation 90 at degrees 270
            // gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
