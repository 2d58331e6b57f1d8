package com.zenvetia.camera;

import android.util.Log;

/**
 * Process-wide owner of the legacy camera device, so that only one android.hardware.Camera is
 * open at a time.
 */
@SuppressWarnings("deprecation")
public class CameraHolder {
    private static final String TAG = "CameraHolder";
    private static CameraHolder sHolder;

    private android.hardware.Camera mCameraDevice;
    private int mCameraId = -1;

    private CameraHolder() {
    }

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    /**
     * Opens the camera with the given id, or returns it if it is already open. A device open
     * with another id is released first.
     *
     * @throws CameraHardwareException if the device cannot be opened (in use, disabled, absent)
     */
    public synchronized android.hardware.Camera open(int cameraId) throws CameraHardwareException {
        if (mCameraDevice != null && mCameraId != cameraId) {
            release();
        }
        if (mCameraDevice == null) {
            try {
                mCameraDevice = android.hardware.Camera.open(cameraId);
                mCameraId = cameraId;
            } catch (RuntimeException e) {
                Log.e(TAG, "fail to connect Camera", e);
                throw new CameraHardwareException(e);
            }
        }
        return mCameraDevice;
    }

    /**
     * Releases the open camera device; nothing happens if none is open.
     */
    public synchronized void release() {
        if (mCameraDevice != null) {
            mCameraDevice.release();
            mCameraDevice = null;
            mCameraId = -1;
        }
    }
}
