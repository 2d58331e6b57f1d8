/*
 * Holds a photo's color path, a brightened path made by appending "_bright.jpg" (so "a.jpg" gives
 * "a.jpg_bright.jpg"), and a pending rotation angle.
 */
package com.zenvetia.imageprocess;

public class PhotoInfo {
    public String mColorPath;// 彩色圖路徑
    public String mBrightPath;// 亮化圖路徑
    public int mAngle;// 彩色圖Angle

	public PhotoInfo(String colorPath ) {
		mColorPath = colorPath;
		mBrightPath = colorPath + "_bright.jpg";
		mAngle = 0;
	}
}
