/*
 * File name parts for card images, plus codes for image processing modes. Separators are part of
 * the constants, so joining Front, _thumb and .jpg gives Front_thumb.jpg. The rear side uses the
 * word Back.
 */
package com.zenvetia.bcr.worldcard.defs;

public class ImageDefs {
	public static final String FILE_EXT_JPG = ".jpg";
	public static final String IMAGE_NAME_PROFILE = "Photo";
	public static final String IMAGE_NAME_FRONT = "Front";
	public static final String IMAGE_NAME_REAR = "Back";
	public static final String IMAGE_NAME_LOAD = "Load";
	public static final String IMAGE_NAME_THUMB = "_thumb";
	public static final String IMAGE_NAME_SYNC = "Sync";

	public static class IMAGE_PROCESS {
		public static final int NONE     = 0;
		public static final int TWIST    = 1;
		public static final int LIGHTING = 2;
		public static final int AUTO     = 3;
	}
}
