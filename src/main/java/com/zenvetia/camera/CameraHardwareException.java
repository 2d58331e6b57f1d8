package com.zenvetia.camera;

/**
 * Thrown when the camera device cannot be opened or the preview cannot be started; the cause is
 * the RuntimeException raised by android.hardware.Camera.
 */
public class CameraHardwareException extends Exception {
    private static final long serialVersionUID = 1L;

    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}
