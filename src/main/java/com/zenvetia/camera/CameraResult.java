/*
 * Serializable result record with three constructors that fill different subsets of its public
 * fields. Fields a constructor does not set keep Java defaults, so the two-argument form leaves
 * mImageCount at 0 and both lists and mQRcodeResult null.
 */
package com.zenvetia.camera;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraResult implements Serializable{
	public int mType;
	public ArrayList<Integer> mDockImageProcessOrder;
	public ArrayList<Byte> mCardLanguageOrder;
	public int mImageCount;
	public ArrayList<Integer> mRotateOrder;
	public int mRecogFile;
	public String mQRcodeResult;
	
	public CameraResult(int type, int recogFile, String qrcode_result){
		mType = type;
		mRecogFile = recogFile;
		mQRcodeResult = qrcode_result;
	}
	
	public CameraResult(int type, int recogFile){
		mType = type;
		mRecogFile = recogFile;
	}
	
	public CameraResult(int type, int recogFile,
			ArrayList<Integer> dock_imageProcessOrder, ArrayList<Byte> card_langOrder, int imageCount, ArrayList<Integer> rotateOrder){
		mType = type;
		mDockImageProcessOrder = dock_imageProcessOrder;
		mCardLanguageOrder = card_langOrder;
		mImageCount = imageCount;
		mRotateOrder = rotateOrder;
		mRecogFile = recogFile;
	}
}
