/*
 * Holds the settings handed to the file explorer: mode, limits, start path, image extensions,
 * layout and drawable resource ids, language lists and flags. It has only public fields and two
 * constructors that copy their arguments into those fields, with no checks. Because it implements
 * Serializable, every field must stay serializable. The Integer and Byte lists and the primitive
 * fields all are.
 */
package com.zenvetia.fileexplorer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Preferences of File Explorer
 * 
 */
public class FEPref implements Serializable {

	/**
	 * FE mode
	 * 
	 */
	public int mMode;
	
	/**
	 * maximum file count
	 */
	public int mMaxCount;
	
	/**
	 * the path of FE
	 * 
	 */
	public String mPath;
	
	/**
	 * the file extension of FE
	 * 
	 */
	
	public String mJpgFileExtension;
	
	/**
	 * The extension strings are stored exactly as given. No case or dot normalization happens
	 * here.
	 */
	public String mPngFileExtension;
	
	/**
	 * the layout resources
	 * 
	 */
	public int mMainLayout;
	/**
	 * Layout ids are stored as plain ints; nothing here checks that they name real resources.
	 */
	public int mActionBarLayout;
	public int mAdapterLayout;
	
	
	/**
	 * the drawable resources
	 * 
	 */
	public int mSortDrawable;
	/**
	 * The drawable ids are plain ints copied as given, like the layout ids.
	 */
	public int mFileDrawable;
	public int mDirDrawable;
	public int mJpgDrawable;
	public int mCheckAllDrawable;
	public int mReserveCheckAllDrawable;
	public int mTrianglePositionDrawable;
	public int mTriangleNegativeDrawable;
	
	/**
	 * the multi-language database resources
	 * 
	 */
	public ArrayList<Integer> mDatabaseLanguage;
	/**
	 * Neither list is copied. The constructor stores the caller's reference, so later changes to
	 * the caller's list show up here.
	 */
	public ArrayList<Byte>    mDatabaseByteLanguage;
	public int 				  mDefaultLanguage;
	public byte 			  mDefaultByteLanguage;
	/**
	 * Set first in both constructors, although it is declared among the language fields.
	 */
	public int 				  mChooseMode;
	
	/**
	 * the ident flag
	 * 
	 */
	
	public boolean			mIsIdentIdentification;
	/**
	 * Stored as given; no value of it is interpreted in this class.
	 */
	public int              mResultCode;
	public boolean          mDynamicTextSize;
	public boolean          mDefaultDialog;
	
	/**
	 * Full constructor. It sets every field, including both language lists and their defaults.
	 */
	public FEPref(int mChooseMode, int mMode, int mMaxCount, String mPath,
			String mJpgFileExtension, String mPngFileExtension,
			int mMainLayout, int mActionBarLayout, int mAdapterLayout,
			int mSortDrawable, int mFileDrawable, int mDirDrawable,
			int mJpgDrawable, int mCheckAllDrawable,
			int mReserveCheckAllDrawable, int mTrianglePositionDrawable,
			int mTriangleNegativeDrawable, ArrayList<Integer> mDatabaseLanguage,
			ArrayList<Byte> mDatabaseByteLanguage, int mDefaultLanguage, 
			byte mDefaultByteLanguage, 
			boolean mIsIdentIdentification, int mResultCode, 
			boolean mDynamicTextSize, boolean mDefaultDialog) 
	{
		// The parameter names match the fields, so each assignment needs the this. prefix. Without
		// it, the parameter would just be assigned to itself.
		super();
		this.mChooseMode = mChooseMode;
		this.mMode = mMode;
		this.mMaxCount = mMaxCount;
		this.mPath = mPath;
		this.mJpgFileExtension = mJpgFileExtension;
		this.mPngFileExtension = mPngFileExtension;
		this.mMainLayout = mMainLayout;
		this.mActionBarLayout = mActionBarLayout;
		this.mAdapterLayout = mAdapterLayout;
		this.mSortDrawable = mSortDrawable;
		this.mFileDrawable = mFileDrawable;
		this.mDirDrawable = mDirDrawable;
		this.mJpgDrawable = mJpgDrawable;
		this.mCheckAllDrawable = mCheckAllDrawable;
		this.mReserveCheckAllDrawable = mReserveCheckAllDrawable;
		this.mTrianglePositionDrawable = mTrianglePositionDrawable;
		this.mTriangleNegativeDrawable = mTriangleNegativeDrawable;
		this.mDatabaseLanguage = mDatabaseLanguage;
		this.mDatabaseByteLanguage = mDatabaseByteLanguage;
		this.mDefaultLanguage = mDefaultLanguage;
		this.mDefaultByteLanguage = mDefaultByteLanguage;
		this.mIsIdentIdentification = mIsIdentIdentification;
		this.mResultCode = mResultCode;
		this.mDynamicTextSize = mDynamicTextSize;
		this.mDefaultDialog = mDefaultDialog;
	}

	/**
	 * Short constructor. It leaves mDatabaseLanguage and mDatabaseByteLanguage null and
	 * mDefaultLanguage and mDefaultByteLanguage 0, so code that reads them must handle those
	 * defaults.
	 */
	public FEPref(int mChooseMode, int mMode, int mMaxCount, String mPath,
			String mJpgFileExtension, String mPngFileExtension,
			int mMainLayout, int mActionBarLayout, int mAdapterLayout,
			int mSortDrawable, int mFileDrawable, int mDirDrawable,
			int mJpgDrawable, int mCheckAllDrawable,
			int mReserveCheckAllDrawable, int mTrianglePositionDrawable,
			int mTriangleNegativeDrawable,
			boolean mIsIdentIdentification,
			int mResultCode, boolean mDynamicTextSize, boolean mDefaultDialog) {
		// Otherwise it copies the same arguments as the full constructor, in the same order.
		super();
		this.mChooseMode = mChooseMode;
		this.mMode = mMode;
		this.mMaxCount = mMaxCount;
		this.mPath = mPath;
		this.mJpgFileExtension = mJpgFileExtension;
		this.mPngFileExtension = mPngFileExtension;
		this.mMainLayout = mMainLayout;
		this.mActionBarLayout = mActionBarLayout;
		this.mAdapterLayout = mAdapterLayout;
		this.mSortDrawable = mSortDrawable;
		this.mFileDrawable = mFileDrawable;
		this.mDirDrawable = mDirDrawable;
		this.mJpgDrawable = mJpgDrawable;
		this.mCheckAllDrawable = mCheckAllDrawable;
		this.mReserveCheckAllDrawable = mReserveCheckAllDrawable;
		this.mTrianglePositionDrawable = mTrianglePositionDrawable;
		this.mTriangleNegativeDrawable = mTriangleNegativeDrawable;
		this.mIsIdentIdentification = mIsIdentIdentification;
		this.mResultCode = mResultCode;
		this.mDynamicTextSize = mDynamicTextSize;
		this.mDefaultDialog = mDefaultDialog;
	}

}
