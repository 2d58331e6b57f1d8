/*
 * Holds per-image recognition settings, defaulting zoom to 1 and recognition language to 3.
 */
package com.zenvetia.bcr.worldcard.models.batch;

public class ModelInfo {
	public int mAngle = 0;
	public int mZoomSize = 1;
	public int mRecogLang = 3;
	public int mImageProcessType = 0;
	public int mCardSide = 0;
}
