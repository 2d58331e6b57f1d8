/*
 * Holds the data of a WCXF business-card file in memory: a header with card count, format version,
 * generator, file ID and creation time, one card record, an image file path and three extension
 * strings. Every field is public and mutable, so other code fills and reads them directly; nothing
 * here parses or writes a file. Each field starts non-null, as an empty string, an empty list or a
 * zeroed date. Each clear() reaches down through the nested types, emptying lists and zeroing
 * values in place rather than swapping in new objects.
 */
package com.zenvetia.bcr.wcxf;

import java.util.ArrayList;

public class WCXFModel {
	/**
	 * Bit masks, each a distinct single bit, so they can be OR-ed together: FRONT | PHOTO gives 5,
	 * and (flag & BACK) != 0 tests one side alone. NONE is zero, the value with no bit set.
	 */
	public static final class IMAGE_FLAG {
		public static final int NONE = 0x0000;
		public static final int FRONT = 0x0001;
		public static final int BACK = 0x0002;
		public static final int PHOTO = 0x0004;
	}

	/**
	 * Set through setImagePath or by direct assignment; clear() leaves it untouched.
	 */
	public String mImageFilePath = new String();

	private String mFrontExt = new String();
	private String mRearExt = new String();
	private String mIDPhotoExt = new String();

	public WCXFHeaderInfo mWCXFHeaderInfo = new WCXFHeaderInfo();
	public WCCardRecord mWCCardRecord = new WCCardRecord();

	/**
	 * Stores the three extension strings exactly as passed, replacing the empty-string defaults; a
	 * null argument is kept as null since no check is made.
	 */
	public WCXFModel(String frontExt, String rearExt, String idPhotoExt) {
		mFrontExt = frontExt;
		mRearExt = rearExt;
		mIDPhotoExt = idPhotoExt;
	}

	public void setImagePath(String filePath) {
		mImageFilePath = filePath;
	}

	/**
	 * Resets the header and card record in place but keeps the image path and the three
	 * extensions, so after this call the model still carries those values. The null checks matter
	 * because both fields are public and a caller may have set them to null.
	 */
	public void clear() {
		if (null != mWCXFHeaderInfo)
			mWCXFHeaderInfo.clear();

		if (null != mWCCardRecord)
			mWCCardRecord.clear();
	}

	////////////////////////////////////////////////////////////////////////////

	public static class WCXFHeaderInfo {
		/**
		 * A plain number stored as given; nothing in this class ties it to the single record the
		 * model holds.
		 */
		public int mCardCount = 0;
		public int mFormatVersion = 0;
		public String mGenerator = new String();
		public String mFileID = new String();
		public WCXFDate mFileCreateTime = new WCXFDate();

		/**
		 * Unlike the other clear methods, this one calls mFileCreateTime.clear() with no null
		 * check, so that public field must be non-null whenever clear is called.
		 */
		public void clear() {
			mCardCount = 0;
			mFormatVersion = 0;
			mGenerator = "";
			mFileID = "";
			mFileCreateTime.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public static class WCXFDate {
		/**
		 * Plain components with no range checks; month and day are stored as given, and a cleared
		 * date is all zeros.
		 */
		public int mYear = 0;
		public int mMonth = 0;
		public int mDay = 0;
		public int mHour = 0;
		public int mMinute = 0;
		public int mSecond = 0;

		public void clear() {
			mYear = 0;
			mMonth = 0;
			mDay = 0;
			mHour = 0;
			mMinute = 0;
			mSecond = 0;
		}

		/**
		 * Pads each part with zeros to a fixed width, four digits for the year and two for the
		 * rest, and joins them as date, T, time and a literal Z. A month of 3 prints as 03 and a
		 * year of 7 as 0007; a cleared date yields 0000-00-00T00:00:00Z. The Z is only appended
		 * text; no time-zone conversion is made.
		 */
		public String getDateString() {
			String dateString = "";

			dateString = String.format("%04d-%02d-%02dT%02d:%02d:%02dZ", mYear,
					mMonth, mDay, mHour, mMinute, mSecond);

			return dateString;
		}

		/**
		 * Same zero padding as getDateString, but with a space between date and time and no
		 * trailing Z; an hour of 9 and a minute of 5 show as 09:05.
		 */
		public String getDisplayDateString() {
			String dateString = "";

			dateString = String.format("%04d-%02d-%02d %02d:%02d:%02d", mYear,
					mMonth, mDay, mHour, mMinute, mSecond);

			return dateString;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public static class WCCardRecord {
		/**
		 * Zero, the value clear() restores, equals IMAGE_FLAG.NONE; the three size fields beside
		 * it are not checked against it here.
		 */
		public int mImageFlag = 0;
		public int mFrontImageSize = 0;
		public int mBackImageSize = 0;
		public int mIDPhotoImageSize = 0;

		/**
		 * Both start at -1, but clear() sets them to 0, so a cleared record does not match a new
		 * one here; code that treats -1 as unset will see 0 after a clear.
		 */
		public int mFrontRecogLang = -1;
		public int mBackRecogLang = -1;

		public String mUniqueID = new String();
		public String mBloodType = new String();
		public String mSex = new String();
		public String mHoroscope = new String(); // 星座
		public String mEducation = new String();
		public String mNote = new String();

		public WCXFDate mBirthday = new WCXFDate();
		public WCXFDate mCreateTime = new WCXFDate();
		public WCXFDate mModifiedTime = new WCXFDate();
		public WCXFDate mRecognizedTime = new WCXFDate();

		public ArrayList<String> mUnifiedBusinessNumberArray = new ArrayList<String>(); // 統一編號

		// 關係人
		public ArrayList<String> mChildrenArray = new ArrayList<String>();
		public ArrayList<String> mSpouseArray = new ArrayList<String>();
		public ArrayList<String> mOtherArray = new ArrayList<String>();

		// Group
		public ArrayList<String> mGroupArray = new ArrayList<String>();

		// NickName
		public ArrayList<String> mNickNameArray = new ArrayList<String>();

		// Position
		public ArrayList<String> mPositionArray = new ArrayList<String>();

		// Department
		public ArrayList<String> mDepartmentArray = new ArrayList<String>();

		// Skype
		public ArrayList<String> mSkypeArray = new ArrayList<String>();

		// V2 Group
		public ArrayList<WCCardV2Group> mV2GroupArray = new ArrayList<WCCardV2Group>();

		// User Define
		public ArrayList<WCCardUserDefine> mUserDefineArray = new ArrayList<WCCardUserDefine>();

		// Tag
		public ArrayList<WCCardTag> mTagArray = new ArrayList<WCCardTag>();

		// PPAccount
		public ArrayList<String> mPPAccountArray = new ArrayList<String>();

		// Name
		public ArrayList<WCCardName> mNameArray = new ArrayList<WCCardName>();

		// Company
		public ArrayList<WCCardCompany> mCompanyArray = new ArrayList<WCCardCompany>();

		// Phone
		public WCCardPhone mPhone = new WCCardPhone();

		// Email
		public WCCardEmail mEmail = new WCCardEmail();

		// URL
		public WCCardURL mURL = new WCCardURL();

		// IM
		public WCCardIM mIM = new WCCardIM();

		// Date
		public WCCardDate mDate = new WCCardDate();

		// Address
		public WCCardAddress mAddress = new WCCardAddress();

		/**
		 * Empties every list and zeroes every date of the record in place; the lists keep their
		 * identity, so any reference to one held elsewhere sees it empty afterward. Entries such
		 * as names, companies, V2 groups, user-defined fields and tags have no clear of their own
		 * and are simply dropped with their lists. Each null check guards a public field a caller
		 * may have set to null.
		 */
		public void clear() {
			mImageFlag = 0;
			mFrontImageSize = 0;
			mBackImageSize = 0;
			mIDPhotoImageSize = 0;

			// Zero here, not the -1 the field declarations use.
			mFrontRecogLang = 0;
			mBackRecogLang = 0;

			mUniqueID = "";
			mBloodType = "";
			mSex = "";
			mHoroscope = "";
			mEducation = "";
			mNote = "";

			if (null != mBirthday)
				mBirthday.clear();

			if (null != mCreateTime)
				mCreateTime.clear();

			if (null != mModifiedTime)
				mModifiedTime.clear();

			if (null != mRecognizedTime)
				mRecognizedTime.clear();

			if (null != mUnifiedBusinessNumberArray)
				mUnifiedBusinessNumberArray.clear();

			if (null != mChildrenArray)
				mChildrenArray.clear();

			if (null != mSpouseArray)
				mSpouseArray.clear();

			if (null != mOtherArray)
				mOtherArray.clear();

			if (null != mGroupArray)
				mGroupArray.clear();

			if (null != mNickNameArray)
				mNickNameArray.clear();

			if (null != mPositionArray)
				mPositionArray.clear();

			if (null != mDepartmentArray)
				mDepartmentArray.clear();

			if (null != mSkypeArray)
				mSkypeArray.clear();

			if (null != mNameArray)
				mNameArray.clear();

			if (null != mCompanyArray)
				mCompanyArray.clear();

			if (null != mPhone)
				mPhone.clear();

			if (null != mEmail)
				mEmail.clear();

			if (null != mURL)
				mURL.clear();

			if (null != mIM)
				mIM.clear();

			if (null != mDate)
				mDate.clear();

			if (null != mAddress)
				mAddress.clear();

			if (null != mUserDefineArray)
				mUserDefineArray.clear();

			if (null != mV2GroupArray)
				mV2GroupArray.clear();

			if (null != mTagArray)
				mTagArray.clear();

			if (null != mPPAccountArray)
				mPPAccountArray.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public static class WCCardV2Group {
		/**
		 * Two string lists with no clear method; a group is discarded whole when the record's V2
		 * group list is cleared.
		 */
		public ArrayList<String> mDefaults = new ArrayList<String>();

		public ArrayList<String> mDefines = new ArrayList<String>();
	}

	////////////////////////////////////////////////////////////////////////////

	public static class WCCardUserDefine {
		/**
		 * A label and content pair with no validation; either may be empty.
		 */
		public String mLabel = new String();

		public String mContent = new String();
	}

	////////////////////////////////////////////////////////////////////////////

	public static class WCCardTag {
		public String mName = new String();

		public String mData = new String();
	}

	////////////////////////////////////////////////////////////////////////////

	public static class WCCardName {
		/**
		 * Plain and phonetic forms of each name part, plus prefix and suffix, all empty by
		 * default. The class has no clear method, so an entry is reset only by removing it from
		 * the record's name list.
		 */
		public String mFull = new String();
		public String mFirst = new String();
		public String mMiddle = new String();
		public String mLast = new String();

		public String mPhoneticFull = new String();
		public String mPhoneticFirst = new String();
		public String mPhoneticMiddle = new String();
		public String mPhoneticLast = new String();

		public String mPrefix = new String();
		public String mSuffix = new String();

	}

	////////////////////////////////////////////////////////////////////////////

	public static class WCCardCompany {
		public String mName = new String();

		public String mPhonetic = new String();
	}

	////////////////////////////////////////////////////////////////////////////

	// Phone Number
	public static class WCCardPhone {
		public ArrayList<String> mWorkArray = new ArrayList<String>();
		public ArrayList<String> mHomeArray = new ArrayList<String>();
		public ArrayList<String> mOtherArray = new ArrayList<String>();
		public ArrayList<String> mMobileArray = new ArrayList<String>();
		public ArrayList<String> mMainArray = new ArrayList<String>();
		public ArrayList<String> mPrimaryArray = new ArrayList<String>();
		public ArrayList<String> mGoogleVoiceArray = new ArrayList<String>();
		public ArrayList<String> mIPhoneArray = new ArrayList<String>();
		public ArrayList<String> mPagerArray = new ArrayList<String>();

		/**
		 * Fax numbers sit in their own three lists, apart from the voice work, home and other
		 * lists above.
		 */
		public ArrayList<String> mWorkFaxArray = new ArrayList<String>();
		public ArrayList<String> mHomeFaxArray = new ArrayList<String>();
		public ArrayList<String> mOtherFaxArray = new ArrayList<String>();

		/**
		 * The extra isEmpty test on the first list changes nothing, since clearing an empty list
		 * has no effect; every list is emptied whenever it is non-null.
		 */
		public void clear() {
			if (null != mWorkArray && !mWorkArray.isEmpty())
				mWorkArray.clear();

			if (null != mHomeArray)
				mHomeArray.clear();

			if (null != mOtherArray)
				mOtherArray.clear();

			if (null != mMobileArray)
				mMobileArray.clear();

			if (null != mMainArray)
				mMainArray.clear();

			if (null != mPrimaryArray)
				mPrimaryArray.clear();

			if (null != mGoogleVoiceArray)
				mGoogleVoiceArray.clear();

			if (null != mIPhoneArray)
				mIPhoneArray.clear();

			if (null != mPagerArray)
				mPagerArray.clear();

			if (null != mWorkFaxArray)
				mWorkFaxArray.clear();

			if (null != mHomeFaxArray)
				mHomeFaxArray.clear();

			if (null != mOtherFaxArray)
				mOtherFaxArray.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	// Email
	public static class WCCardEmail {
		public ArrayList<String> mWorkArray = new ArrayList<String>();
		public ArrayList<String> mHomeArray = new ArrayList<String>();
		public ArrayList<String> mOtherArray = new ArrayList<String>();

		public void clear() {
			if (null != mWorkArray)
				mWorkArray.clear();

			if (null != mHomeArray)
				mHomeArray.clear();

			if (null != mOtherArray)
				mOtherArray.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	// URL
	public static class WCCardURL {
		public ArrayList<String> mWorkArray = new ArrayList<String>();
		public ArrayList<String> mHomeArray = new ArrayList<String>();
		public ArrayList<String> mOtherArray = new ArrayList<String>();

		/**
		 * Site-specific lists sit beside the work, home and other ones; clear empties all ten.
		 */
		public ArrayList<String> mHomePageArray = new ArrayList<String>();
		public ArrayList<String> mFacebookArray = new ArrayList<String>();
		public ArrayList<String> mTwitterArray = new ArrayList<String>();
		public ArrayList<String> mPlurkArray = new ArrayList<String>();
		public ArrayList<String> mLinkedInArray = new ArrayList<String>();
		public ArrayList<String> mProfileArray = new ArrayList<String>();
		public ArrayList<String> mBlogArray = new ArrayList<String>();

		public void clear() {
			if (null != mWorkArray)
				mWorkArray.clear();

			if (null != mHomeArray)
				mHomeArray.clear();

			if (null != mOtherArray)
				mOtherArray.clear();

			if (null != mHomePageArray)
				mHomePageArray.clear();

			if (null != mFacebookArray)
				mFacebookArray.clear();

			if (null != mTwitterArray)
				mTwitterArray.clear();

			if (null != mPlurkArray)
				mPlurkArray.clear();

			if (null != mLinkedInArray)
				mLinkedInArray.clear();

			if (null != mProfileArray)
				mProfileArray.clear();

			if (null != mBlogArray)
				mBlogArray.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	// IM
	public static class WCCardIMDetail {
		/**
		 * Seven lists, one per messenger service; WCCardIM holds three of these, so a card can
		 * carry separate work, home and other accounts for each service.
		 */
		public ArrayList<String> mAIMArray = new ArrayList<String>();
		public ArrayList<String> mYahooMessengerArray = new ArrayList<String>();
		public ArrayList<String> mMSNArray = new ArrayList<String>();
		public ArrayList<String> mICQArray = new ArrayList<String>();
		public ArrayList<String> mJabberArray = new ArrayList<String>();
		public ArrayList<String> mQQArray = new ArrayList<String>();
		public ArrayList<String> mGoogleTalkArray = new ArrayList<String>();

		public void clear() {
			if (null != mAIMArray)
				mAIMArray.clear();

			if (null != mYahooMessengerArray)
				mYahooMessengerArray.clear();

			if (null != mMSNArray)
				mMSNArray.clear();

			if (null != mICQArray)
				mICQArray.clear();

			if (null != mJabberArray)
				mJabberArray.clear();

			if (null != mQQArray)
				mQQArray.clear();

			if (null != mGoogleTalkArray)
				mGoogleTalkArray.clear();
		}
	}

	/**
	 * Groups the same service lists by work, home and other; clear delegates to each detail in
	 * turn.
	 */
	public static class WCCardIM {
		public WCCardIMDetail mWork = new WCCardIMDetail();
		public WCCardIMDetail mHome = new WCCardIMDetail();
		public WCCardIMDetail mOther = new WCCardIMDetail();

		public void clear() {
			if (null != mWork)
				mWork.clear();

			if (null != mHome)
				mHome.clear();

			if (null != mOther)
				mOther.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	// Date
	public static class WCCardDate {
		/**
		 * Holds whole WCXFDate objects; clear removes them rather than zeroing them, so a date
		 * taken from the list before clearing keeps its values.
		 */
		public ArrayList<WCXFDate> mAnniversaryArray = new ArrayList<WCXFDate>();
		public ArrayList<WCXFDate> mOtherArray = new ArrayList<WCXFDate>();

		public void clear() {
			if (null != mAnniversaryArray)
				mAnniversaryArray.clear();

			if (null != mOtherArray)
				mOtherArray.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Address
	public static class WCCardAddressDetail {
		/**
		 * mGPS is a single free-text string and mFormat an int defaulting to 0; neither is
		 * interpreted in this class, which also has no clear method.
		 */
		public String mStreet = new String();
		public String mCity = new String();
		public String mState = new String();
		public String mZIP = new String();
		public String mCountry = new String();
		public String mCountryCode = new String();

		public String mGPS = new String();
		public int mFormat = 0;
	};

	public static class WCCardAddress {
		public ArrayList<WCCardAddressDetail> mWorkArray = new ArrayList<WCCardAddressDetail>();

		public ArrayList<WCCardAddressDetail> mHomeArray = new ArrayList<WCCardAddressDetail>();

		public ArrayList<WCCardAddressDetail> mOtherArray = new ArrayList<WCCardAddressDetail>();

		/**
		 * Removes the detail objects from all three lists; the details themselves are not reset,
		 * so one kept elsewhere keeps its fields.
		 */
		public void clear() {
			if (null != mWorkArray)
				mWorkArray.clear();

			if (null != mHomeArray)
				mHomeArray.clear();

			if (null != mOtherArray)
				mOtherArray.clear();
		}
	}
}
