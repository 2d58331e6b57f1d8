package com.zenvetia.camerav2api;

import android.media.Image;

/**
 * Events of CameraV2, all delivered on the main thread. The receiver owns every Image it is
 * given and must close it.
 */
public interface CameraCallback
{
	/** The camera is open and the preview runs; flash and focus support are known. */
	void onOpenCameraComplete();

	/** The device was turned: 10 when it is held sideways (landscape), 11 when upright. */
	void onOrientationChanged(int orientation);

	/** A picture asked for with takePicture(): a JPEG Image, the bytes in plane 0. */
	void onCaptureSuccess(Image image);

	/** Opening the camera or taking a picture failed. */
	void onCaptureFail(int errorCode);

	/** A preview frame in YUV_420_888 at getPreviewYUVSize(). */
	void onPreview(Image image);
}
