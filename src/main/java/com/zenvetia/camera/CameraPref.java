/*
 * Serializable holder of camera settings: a store path, image names, two language lists, a default
 * language and its name id, a mode number and a back-side flag. The constructor sets every field
 * and stores the array and lists by reference, so later changes made by the caller show through.
 */
package com.zenvetia.camera;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraPref implements Serializable{
	
	public String mStorePath;
	public String[] mImageName;
	public ArrayList<Integer> mLanguage;
	public ArrayList<Byte> mLanguageOrder;
	public byte mDefaultLanguage;
	public int mDefaultLanguageName;
	public int mType;
	public boolean mIsBackSide = false;
	
	/**
	 * String constants for use as keys; the four int constants below are distinct values 0 to 3.
	 */
	public static final String RESULT_CAMERA_MODE = "result_camera_mode";
	public static final String RESULT_IMAGE_PATH = "result_image_path";
	
	public static final int TRIPLE = 0;
	public static final int REPLACE = 1;
	public static final int ID_SELECT = 2;
	public static final int CAPTURE = 3;
	
	public CameraPref(String storePath, String[] imageName,
			ArrayList<Integer> language, ArrayList<Byte> language_order,
			byte default_language, int default_language_name, int type, boolean isback) {
		mStorePath = storePath;
		mImageName = imageName;
		mLanguage = language;
		mLanguageOrder = language_order;
		mDefaultLanguage = default_language;
		mDefaultLanguageName = default_language_name;
		mType = type;
		mIsBackSide = isback;
	}

}
