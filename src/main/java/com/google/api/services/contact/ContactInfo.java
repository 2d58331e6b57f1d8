/*
 * Holds one contact's data and converts parts of it to and from compact "&KEY=value*" token
 * strings. Entry lists for name, organization, address, phone, email, URL, IM and date stop
 * growing at fixed caps, while custom fields, hidden fields and group IDs grow without limit.
 * parserImageInfo fills front and rear album and photo IDs, and getImageID rebuilds the same
 * format from them. parserHideFieldInfo sets the favorite and unverified flags, account ID,
 * languages and drive IDs, and it compares drive IDs against the album IDs already stored, so run
 * parserImageInfo first. resetLogo and setLogo turn an image file into a small JPEG and into
 * in-memory bytes, sharing a counter that names the output files.
 */
package com.google.api.services.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gdata.data.DateTime;
import com.zenvetia.bcr.worldcard.managers.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactInfo {
    /**
     * Each keyword is a bracketed tag, and each LABEL constant appends its tag to a readable
     * prefix, so COMPANY_SN_LABEL is "Company SN[csn]".
     */
    public static final String COMPANY_SN_KW = "[csn]";	//Company SN
    public static final String HIDE_PP_ACOUNT_KW = "[paid]";	//PPaccount ID
    public static final String HIDE_IMAGE_KW = "[ciid]";	//CardImageID
    public static final String HIDE_GROUP_FAVORITE_KW = "[favor]";	//MyFavorite
    public static final String HIDE_GROUP_UNVERIFIED_KW = "[unver]";	//Unverified
    public static final String HIDE_LANG_KW = "[lang]";	//ImageLanguage
    
    public static final String COMPANY_SN_LABEL = "Company SN" + COMPANY_SN_KW;	//Company SN
    public static final String HIDE_PP_ACOUNT_LABEL = "PPaccount" + HIDE_PP_ACOUNT_KW;
    public static final String HIDE_IMAGE_LABEL = "CardImageID" + HIDE_IMAGE_KW;
    public static final String HIDE_GROUP_FAVORITE_LABEL = "MyFavorite" + HIDE_GROUP_FAVORITE_KW;
    public static final String HIDE_GROUP_UNVERIFIED_LABEL = "Unverified" + HIDE_GROUP_UNVERIFIED_KW;
    public static final String HIDE_LANG_LABEL = "ImageLanguage" + HIDE_LANG_KW;
    
    /**
     * Nine tags from "[ppext1]" to "[ppext9]", differing only in the trailing digit.
     */
    public static final String HIDE_FIELD_1 = "[ppext1]";
    public static final String HIDE_FIELD_2 = "[ppext2]";
    public static final String HIDE_FIELD_3 = "[ppext3]";
    public static final String HIDE_FIELD_4 = "[ppext4]";
    public static final String HIDE_FIELD_5 = "[ppext5]";
    public static final String HIDE_FIELD_6 = "[ppext6]";
    public static final String HIDE_FIELD_7 = "[ppext7]";
    public static final String HIDE_FIELD_8 = "[ppext8]";
    public static final String HIDE_FIELD_9 = "[ppext9]";
    
    /**
     * Sixteen tags from "[ud1]" to "[ud16]".
     */
    public static final String CUSTOM_FIELD_1 = "[ud1]";
    public static final String CUSTOM_FIELD_2 = "[ud2]";
    public static final String CUSTOM_FIELD_3 = "[ud3]";
    public static final String CUSTOM_FIELD_4 = "[ud4]";
    public static final String CUSTOM_FIELD_5 = "[ud5]";
    public static final String CUSTOM_FIELD_6 = "[ud6]";
    public static final String CUSTOM_FIELD_7 = "[ud7]";
    public static final String CUSTOM_FIELD_8 = "[ud8]";
    public static final String CUSTOM_FIELD_9 = "[ud9]";
    public static final String CUSTOM_FIELD_10 = "[ud10]";
    public static final String CUSTOM_FIELD_11 = "[ud11]";
    public static final String CUSTOM_FIELD_12 = "[ud12]";
    public static final String CUSTOM_FIELD_13 = "[ud13]";
    public static final String CUSTOM_FIELD_14 = "[ud14]";
    public static final String CUSTOM_FIELD_15 = "[ud15]";
    public static final String CUSTOM_FIELD_16 = "[ud16]";
    
	/**
	 * Caps checked by the matching add methods: once a list holds this many entries, further adds
	 * are dropped without any signal to the caller.
	 */
	public static final int MAX_NAME_FIELDS = 4;
    private static final int MAX_ADDRESS_FIELDS = 6;
    private static final int MAX_ORG_FIELDS = 6;
    private static final int MAX_PHONE_FIELDS = 16;
    private static final int MAX_URL_FIELDS = 6;
    private static final int MAX_EMAIL_FIELDS = 6;
    private static final int MAX_IM_FIELDS = 10;
    private static final int MAX_DATE_FIELDS = 4;
    
	
	/**
	 * Every %s is followed by '*', the separator parserImageInfo splits on, so these strings
	 * round-trip; for example "a" and "p" give "&FAID=a*&FPID=p*".
	 */
	private static final String DOUBLE_CARD_IMAGE_ID_FORMAT = "&FAID=%s*&FPID=%s*&BAID=%s*&BPID=%s*";
	private static final String SINGLE_CARD_IMAGE_ID_FORMAT = "&FAID=%s*&FPID=%s*";
	
	/**
	 * Splits on commas and keeps the first two slots: a numeric piece in slot 0 sets mFrontLang,
	 * in slot 1 sets mRearLang, and reaching slot 2 ends the loop. Non-numeric pieces still use up
	 * a slot, so "3,abc,9" sets front to 3, leaves rear unchanged and ignores 9. A null input
	 * changes nothing.
	 */
	public void parserRecogLang(String lang) {
		if (lang != null) {
			String[] langsInfo = lang.split("[,]");
			int position = 0;
			for (String langInfo : langsInfo) {
				if (langInfo != null && isNumeric(langInfo)) {
					if (position == 0) {
						mFrontLang = Integer.valueOf(langInfo);
					} else if (position == 1) {
						mRearLang = Integer.valueOf(langInfo);
					} else {
						break;
					}
				}
				
				position++;
			}
		}
	}
	
	/**
	 * Returns 0 for a side whose language was never parsed or set.
	 */
	public int getRecogLang(boolean front) {
		return (front) ? mFrontLang : mRearLang;
	}
	
	/**
	 * Returns the live list, so changes made through it affect this contact directly and are not
	 * held to MAX_NAME_FIELDS.
	 */
	public ArrayList<ContactNameInfo> getNameFields() {
		return mNameFields;
	}
	
	/**
	 * Appends only while fewer than 4 names are stored; the fifth and later calls do nothing. The
	 * null check always passes because the list is created at declaration.
	 */
	public void addNameFields(ContactNameInfo field) {
		if (mNameFields != null && mNameFields.size() < MAX_NAME_FIELDS) {
			mNameFields.add(field);
		}
	}
	
	public ArrayList<ContactOrganizationInfo> getContactOrganizationInfo() {
		return mOrganizationFields;
	}
	
	/**
	 * Same rule with a cap of 6 organizations.
	 */
	public void addOrganizationFields(ContactOrganizationInfo field) {
		if (mOrganizationFields != null && mOrganizationFields.size() < MAX_ORG_FIELDS) {
			mOrganizationFields.add(field);
		}
	}
	
	public ArrayList<ContactAddressInfo> getAddressFields() {
		return mAddressFields;
	}
	
	/**
	 * Same rule with a cap of 6 addresses.
	 */
	public void addAddressFields(ContactAddressInfo field) {
		if (mAddressFields != null && mAddressFields.size() < MAX_ADDRESS_FIELDS) {
			mAddressFields.add(field);
		}
	}
	
	public ArrayList<ContactPhoneInfo> getPhoneFields() {
		return mPhoneFields;
	}
	
	/**
	 * Same rule with a cap of 16 phone entries.
	 */
	public void addPhoneFields(ContactPhoneInfo field) {
		if (mPhoneFields != null && mPhoneFields.size() < MAX_PHONE_FIELDS) {
			mPhoneFields.add(field);
		}
	}
	
	public ArrayList<ContactEmailInfo> getEmailFields() {
		return mEmailFields;
	}
	
	/**
	 * Same rule with a cap of 6 email entries.
	 */
	public void addEmailFields(ContactEmailInfo field) {
		if (mEmailFields != null && mEmailFields.size() < MAX_EMAIL_FIELDS) {
			mEmailFields.add(field);
		}
	}
	
	public ArrayList<ContactUrlInfo> getUrlFields() {
        return mUrlFields;
	}
	
	/**
	 * Same rule with a cap of 6 URL entries.
	 */
	public void addUrlFields(ContactUrlInfo field) {
		if (mUrlFields != null && mUrlFields.size() < MAX_URL_FIELDS) {
			mUrlFields.add(field);
		}	
	}
	
	public ArrayList<ContactImInfo> getIMFields() {
        return mIMFields;
	}
	
	/**
	 * Same rule with a cap of 10 IM entries.
	 */
	public void addIMFields(ContactImInfo field) {
		if (mIMFields != null && mIMFields.size() < MAX_IM_FIELDS) {
			mIMFields.add(field);
		}	
	}
	
	public ContactDateTimeInfo getBirthday() {
        return mBirthday;
	}
	
	/**
	 * Replaces the empty ContactDateTimeInfo created at declaration, and null is accepted.
	 */
	public void setBirthday(ContactDateTimeInfo field) {
		mBirthday = field;	
	}
	
	public ArrayList<ContactDateTimeInfo> getDateTimeFields() {
        return mDateTimeFields;
	}
	
	/**
	 * Same rule with a cap of 4 date entries, kept apart from the single birthday value.
	 */
	public void addDateTimeFields(ContactDateTimeInfo field) {
		if (mDateTimeFields != null && mDateTimeFields.size() < MAX_DATE_FIELDS) {
			mDateTimeFields.add(field);
		}	
	}
	
	public ArrayList<ContactCustom> getCustomFields()
	{
		return mCustomFields;
	}
	/**
	 * No cap and no duplicate check, so every call adds an entry.
	 */
	public void addCustomField(ContactCustom value) {
		mCustomFields.add(value); 
	}
    
    
    public ArrayList<String> getGroupMembership() {
		return mGroupMembership;
	}

	/**
	 * No cap and no duplicate check, so the same group ID can appear more than once.
	 */
	public void addGroupMembership(String groupID) {
		mGroupMembership.add(groupID);
	}

	public String getCardID() {
		return mCardID;
	}

	public void setCardID(String cardID) {
		mCardID = cardID;
	}
	
	public ArrayList<ContactHideField> getHideField() {
		return mHideFields;
	}

	/**
	 * Unlimited, like the custom field and group lists.
	 */
	public void addHideField(ContactHideField hideField) {
		mHideFields.add(hideField);
	}
    
	public String getCompanySN() {
		return mCompanySN;
	}

	public void setCompanySN(String value) {
		mCompanySN = value;
	}
	public String getNickName()
	{
		return mNickName;
	}
	public void setNickName(String value) {
		mNickName = value; 
	}
	public String getNote() {
		return mNote;
	}
	public void setNote(String value){
		mNote = value;
	}
	
	public void setPhotoLink(String link) {
		mPhotoImageLink = link;
	}
	public String getPhotoLink() {
		return mPhotoImageLink;
	}
	public void setPhotoETag(String eTag) {
		mPhotoETag = eTag;
	}
	public String getPhotoETag() {
		return mPhotoETag;
	}
	public void setContactETag(String eTag) {
		mContactETag = eTag;
	}
	public String getContactETag() {
		return mContactETag;
	}
	/**
	 * One setter serves both card sides, chosen by isFront.
	 */
	public void setImageLink(String link, boolean isFront) {
		if (isFront) {
			mFrontImageLink = link;
		} else {
			mRearImageLink = link;
		}
	}
	public String getImageLink(boolean isFront) {
		if (isFront) {
			return mFrontImageLink;
		} else {
			return mRearImageLink;
		}
	}
	
	public void setPPAccountID(String id) {
		mPPAccountID = id;
	}
	public String getPPAcountID() {
		return mPPAccountID;
	}

	/**
	 * Clears all four IDs before parsing, so a key absent from input ends up empty rather than
	 * keeping its old value. The text is split on '*', and each token is matched by its prefix;
	 * because startsWith has already matched, indexOf returns 0 and the value is everything after
	 * the 6-character prefix. For example, "&FAID=a1*&FPID=p1*" gives front album a1 and photo p1,
	 * with both rear IDs empty. Unknown tokens are ignored, and when a key repeats the last one
	 * wins.
	 */
	public void parserImageInfo(String input) {
		mFrontAlbumID = "";
		mFrontPhotoID = "";
		mRearAlbumID = "";
		mRearPhotoID = "";
		
		if (input != null) {
			String inputs[] = input.split("[*]");
			for (String token : inputs) {
				if (token.startsWith("&FAID=")) {
					mFrontAlbumID = token.substring(token.indexOf("&FAID=") + 6);
				} else if (token.startsWith("&FPID=")) {
					mFrontPhotoID = token.substring(token.indexOf("&FPID=") + 6);
				} else if (token.startsWith("&BAID=")) {
					mRearAlbumID = token.substring(token.indexOf("&BAID=") + 6);
				} else if (token.startsWith("&BPID=")) {
					mRearPhotoID = token.substring(token.indexOf("&BPID=") + 6);
				}
			}
		}
	}

	/**
	 * Only the two flags are reset; the account ID, languages and drive IDs keep their previous
	 * values unless a matching token appears.
	 */
	public void parserHideFieldInfo(String input) { //&TAG=...*&PPID=...*&FLANG=...*&RLANG=...*&FGDID=...*&BGDID=...*
		mIsUnverified = false;
		mMyFavorite = false;

		if (input != null) {
			String inputs[] = input.split("[*]");
			for (String token : inputs) {
				if (token.startsWith("&TAG=")) {
					// TAG must equal one of three 8-character strings, ignoring case: "00000001"
					// sets unverified, "00000010" sets favorite, and "00000011" sets both. Any
					// other value leaves both flags false.
					token = token.substring(token.indexOf("&TAG=") + 5);
					if (token.equalsIgnoreCase("00000001")) {	//Unverified
						mIsUnverified = true;
					} else if (token.equalsIgnoreCase("00000010")) {	//MyFavorite
						mMyFavorite = true;
					} else if (token.equalsIgnoreCase("00000011")) {	//Unverified & MyFavorite
						mIsUnverified = true;
						mMyFavorite = true;
					}
				} else if (token.startsWith("&PPID=")) {
					mPPAccountID = token.substring(token.indexOf("&PPID=") + 6);
				} else if (token.startsWith("&FLANG=")) {
					// An empty value is skipped, but non-digit text makes Integer.valueOf throw
					// NumberFormatException, which this method does not catch.
					token = token.substring(token.indexOf("&FLANG=") + 7);
					if (token != null && token.length() > 0) {
						mFrontLang = Integer.valueOf(token);
					}
				} else if (token.startsWith("&RLANG=")) {
					token = token.substring(token.indexOf("&RLANG=") + 7);
					if (token != null && token.length() > 0) {
						mRearLang = Integer.valueOf(token);
					}
				} else if (token.startsWith("&FGDID=")) {
					// A front drive ID is taken only when it is non-empty, differs from the
					// current front album ID ignoring case, and no front drive ID is stored yet.
					// The first accepted value therefore sticks; only setGDriveID can replace it.
					token = token.substring(token.indexOf("&FGDID=") + 7);
					if (token != null && token.length() > 0 && 0 != token.compareToIgnoreCase(mFrontAlbumID)) {
						if (mFrontGDriveID == null || mFrontGDriveID.length() == 0) {
							mFrontGDriveID = token;
						}
					}
				} else if (token.startsWith("&BGDID=")) {
					// Same rule for the rear side, checked against mRearAlbumID.
					token = token.substring(token.indexOf("&BGDID=") + 7);
					if (token != null && token.length() > 0 && 0 != token.compareToIgnoreCase(mRearAlbumID)) {
						if (mRearGDriveID == null || mRearGDriveID.length() == 0) {
							mRearGDriveID = token;
						}
					}
				}
			}
		}
	}

	public String getGDriveID(boolean isFront) {
		return (isFront) ? mFrontGDriveID : mRearGDriveID;
	}

	public String getAlbumID(boolean isFront) {
		return (isFront) ? mFrontAlbumID : mRearAlbumID;
	}

	public String getPhotoID(boolean isFront) {
		return (isFront) ? mFrontPhotoID : mRearPhotoID;
	}

	/**
	 * Overwrites without the checks parserHideFieldInfo applies, and it is the only way here to
	 * replace a drive ID already stored.
	 */
	public void setGDriveID(boolean isFront, String id) {
		if (isFront) {
			mFrontGDriveID = id;
		} else {
			mRearGDriveID = id;
		}
	}

	public void setChangeLink(boolean hasChangeL) {
		mHasChangeLink = hasChangeL;
	}

	public boolean hasChangeLink() {
		return mHasChangeLink;
	}

	/**
	 * Sets the two front IDs that getImageID tests and formats.
	 */
	public void setFrontCardImageID(String AlbumID, String photoID) {
		mFrontAlbumID = AlbumID;
		mFrontPhotoID = photoID;
	}
	
	public void setRearCardImageID(String AlbumID, String photoID) {
		mRearAlbumID = AlbumID;
		mRearPhotoID = photoID;
	}
	
	/**
	 * The rear pair is counted only after the front pair is complete, so a contact with rear IDs
	 * alone yields "". With front a/p and rear b/q the result is
	 * "&FAID=a*&FPID=p*&BAID=b*&BPID=q*". With front a/p and an empty rear album it is
	 * "&FAID=a*&FPID=p*".
	 */
	public String getImageID() {
		int image_field_count = 0;
		if (mFrontAlbumID != null && mFrontAlbumID.length() > 0 && mFrontPhotoID.length() > 0) {
			image_field_count++;
		}
		if (image_field_count == 1) {
			if (mRearAlbumID != null && mRearAlbumID.length() > 0 && mRearPhotoID.length() > 0) {
				image_field_count++;
			}
		}
		if (image_field_count == 1) {
			return String.format(SINGLE_CARD_IMAGE_ID_FORMAT, mFrontAlbumID, mFrontPhotoID);
		} else if (image_field_count == 2) {
			return String.format(DOUBLE_CARD_IMAGE_ID_FORMAT, mFrontAlbumID, mFrontPhotoID, mRearAlbumID, mRearPhotoID);
		} else {
			return "";
		}
	}
	
	/**
	 * Clears one side's link and IDs but leaves its drive ID and language alone. It also resets
	 * mCount, so the next resetLogo call reuses logo index 0.
	 */
	public void clearImageInfo(boolean isFront) {
		if (isFront) {
			mFrontImageLink = "";
			mFrontAlbumID = "";
			mFrontPhotoID = "";
		} else {
			mRearImageLink = "";
			mRearAlbumID = "";
			mRearPhotoID = "";
		}
		mCount = 0;
	}
	
	/**
	 * Clears both sides as clearImageInfo does, plus mCount, and leaves drive IDs untouched.
	 */
	public void clearAllImageInfo() {
		mCount = 0;
		mFrontImageLink = "";
		mFrontAlbumID = "";
		mFrontPhotoID = "";
		mRearImageLink = "";
		mRearAlbumID = "";
		mRearPhotoID = "";
	}
	
	public boolean isMyFavorite() {
		return mMyFavorite;
	}
	
	public void setMyFavorite(boolean value) {
		mMyFavorite = value;
	}
	
	public boolean isUnverified() {
		return mIsUnverified;
	}
	
	/**
	 * Returns the front or rear update flag chosen by isFront.
	 */
	public boolean isUpdateCard(boolean isFront) {
		return (isFront) ? mIsUpdateFrontCard : mIsUpdateRearCard;
	}
	
	public void setUnverified(boolean value) {
		mIsUnverified = value;
	}
	public DateTime getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(DateTime createTime) {
		mCreateTime = createTime;
	}

	public DateTime getModifiedTime() {
		return mModifiedTime;
	}

	public void setModifiedTime(DateTime modifiedTime) {
		mModifiedTime = modifiedTime;
	}

	/**
	 * Reads only the image bounds first, so images that are 96 pixels or smaller in both sides are
	 * never decoded and give null. Larger images are decoded as RGB_565, scaled so the longer side
	 * becomes 96 with the aspect ratio kept, and written as a JPEG at quality 50. The method
	 * returns the written path, or null if the file is missing, decoding fails, or any exception
	 * is caught and printed.
	 */
	public String resetLogo(Context context, String output_path) {
		String logo_path = null;
		Bitmap srcBitmap = null;
		try {
			File input0 = new File(output_path);
            if (input0.exists()) {
            	BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            	// first, only decode the image size
        		bitmapFactoryOptions.inJustDecodeBounds = true;
            	BitmapFactory.decodeFile(output_path, bitmapFactoryOptions);
            	// only images larger than 96x96 are decoded and scaled down
            	if (bitmapFactoryOptions.outWidth > 96 || bitmapFactoryOptions.outHeight > 96) {
            		bitmapFactoryOptions.inJustDecodeBounds = false;
            		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            		srcBitmap = BitmapFactory.decodeFile(output_path, bitmapFactoryOptions);
            	}
            }
            if (srcBitmap != null) {
            	int width = srcBitmap.getWidth();
            	int height = srcBitmap.getHeight();
            	// Integer math truncates: 400x200 becomes 96x48 and 300x100 becomes 96x32. A
            	// square image takes the else branch and becomes 96x96.
            	if (width > height) {
            		height = 96 * height / width;
            		width = 96;
            	} else {
            		width = 96 * width / height;
            		height = 96;
            	}
            	
            	Bitmap bitmap = Bitmap.createScaledBitmap(srcBitmap, width, height, true);
            	
            	if (bitmap != null) {
            		// The post-increment means the first logo after a clear uses index 0, and each
            		// written logo advances the index by one.
            		logo_path = ImageManager.getLogoPhotoPath(mCount++);
            		File output = new File(logo_path);
            		output.createNewFile();
            		FileOutputStream out = new FileOutputStream(output);
            		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            		out.close();
            		bitmap.recycle();
            	}
            	
            	// Frees the full-size decode only after the scaled copy has been written.
            	srcBitmap.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		
		return logo_path;
	}
	
	/**
	 * Loads the whole file into mLogo, sized from the file length cast to int. A missing file
	 * leaves mLogo null.
	 */
	public void setLogo(Context context, String output_path) throws IOException {
		File input = new File(output_path);
		mLogo = null;
	        
    	if (input.exists())
    	{
    		mLogo = new byte[(int)input.length()];
    		
    		int offset = 0;
    		int numRead = 0;
    		
    		InputStream is = new FileInputStream(input);
    		// read may return fewer bytes than asked, so the loop keeps filling from offset until
    		// the array is full or read returns -1 at end of stream.
    		while (offset < mLogo.length && (numRead = is.read(mLogo, offset, mLogo.length - offset)) >= 0)
    		{
    			offset += numRead;
    		}
    		
    		is.close();
    		
    		// Ensure all the bytes have been read in
    		if (offset < mLogo.length)
    		{
    			throw new IOException("Could not completely read file " + input.getName());
    		}	
    	}
	}
	
	public byte[] getLogo() {
		return mLogo;
	}
	
	/**
	 * The whole string must be one or more ASCII digits, so "", "-3" and "1.5" all fail.
	 * parserRecogLang therefore skips empty, signed or decimal pieces.
	 */
	private static boolean isNumeric(String str) {
    	Pattern pattern = Pattern.compile("[0-9]+"); 
    	Matcher isNum = pattern.matcher(str);
    	
    	return isNum.matches();
    }
	
    public String getContactID() {
		return mContactID;
	}

	public void setContactID(String contactID) {
		mContactID = contactID;
	}

	/**
	 * Writes the contact to standard output, printing a section header only when that list has
	 * entries. Custom fields, hidden fields, drive IDs and logo bytes are not printed.
	 */
	public void printInfo()
    {
    	if (mNameFields.size() > 0) {
    		System.out.println("Name: ");
    	}
    	for (ContactNameInfo field : mNameFields) {
    		System.out.println("\tFirst: " + field.mFirst);
    		System.out.println("\tFirstPn: " + field.mFirstPhonetic);
    		System.out.println("\tLast: " + field.mLast);
    		System.out.println("\tLastPn: " + field.mLastPhonetic);
    		System.out.println("\tMiddle: " + field.mMiddle);
    		System.out.println("\tPrefix: " + field.mPrefix);
    		System.out.println("\tSuffix: " + field.mSuffix);
    		System.out.println("---------------------------------------------");
    	}
    	
    	if (mOrganizationFields.size() > 0) {
    		System.out.println("Organization: ");
    	}
    	for (ContactOrganizationInfo field : mOrganizationFields) {
    		System.out.println("\tCompany: " + field.mCompany);
    		System.out.println("\tCompanyPn: " + field.mCompanyPhonetic);
    		System.out.println("\tDepartment: " + field.mDepartment);
    		System.out.println("\tJobTitle: " + field.mJobTitle);
    		System.out.println("---------------------------------------------");
    	}
    	
    	if (mAddressFields.size() > 0) {
    		System.out.println("Address: ");
    	}
    	for (ContactAddressInfo field : mAddressFields) {
    		System.out.println("\tStreet: " + field.mStreet);
    		System.out.println("\tCity: " + field.mCity);
    		System.out.println("\tRegion: " + field.mRegion);
    		System.out.println("\tCountry: " + field.mCountryName);
    		System.out.println("\tCountryCode: " + field.mCountryCode);
    		System.out.println("\tPostCode: " + field.mPostCode);
    		System.out.println("\tFormat: " + field.mFormat);
    		System.out.println("---------------------------------------------");
    	}
    	
    	if (mPhoneFields.size() > 0) {
    		System.out.println("Phone: ");
    	}
    	for (ContactPhoneInfo field : mPhoneFields) {
    		System.out.println("\tValue: " + field.mValue);
    		System.out.println("\tType: " + field.mType);
    	}
    	
    	if (mEmailFields.size() > 0) {
    		System.out.println("Email: ");
    	}
    	for (ContactEmailInfo field : mEmailFields) {
    		System.out.println("\tValue: " + field.mValue);
    		System.out.println("\tType: " + field.mType);
    	}
    	
    	if (mUrlFields.size() > 0) {
    		System.out.println("WebSite: ");
    	}
    	for (ContactUrlInfo field : mUrlFields) {
    		System.out.println("\tValue: " + field.mValue);
    		System.out.println("\tType: " + field.mType);
    	}
    	
    	if (mIMFields.size() > 0) {
    		System.out.println("IM: ");
    	}
    	for (ContactImInfo field : mIMFields) {
    		System.out.println("\tValue: " + field.mValue);
    		System.out.println("\tType: " + field.mType);
    	}
    	
    	if (mDateTimeFields.size() > 0) {
    		System.out.println("Date: ");
    	}
    	for (ContactDateTimeInfo field : mDateTimeFields) {
    		System.out.println("\tValue: " + field.mValue);
    		System.out.println("\tType: " + field.mType);
    	}
    	
    	if (mGroupMembership.size() > 0) {
    		System.out.println("Group: ");
    	}
    	for (String field : mGroupMembership) {
    		System.out.println("\tGroup ID: " + field);
    	}
    	
    	System.out.println("Company SN: " + mCompanySN);
    	System.out.println("NickName: " + mNickName);
    	System.out.println("Note: " + mNote);
    	System.out.println("ContactID: " + mContactID);
    	System.out.println("CardID: " + mCardID);
    	System.out.println("Front Link: " + mFrontImageLink);
    	System.out.println("Rear Link: " + mRearImageLink);
    	System.out.println("Photo Link: " + mPhotoImageLink);
    	System.out.println("Photo Etag: " + mPhotoETag);
    	System.out.println("Contact Etag: " + mContactETag);
    	System.out.println("Front Album ID: " + mFrontAlbumID);
    	System.out.println("Front Photo ID: " + mFrontPhotoID);
    	System.out.println("Rear Album ID: " + mRearAlbumID);
    	System.out.println("Rear Photo ID: " + mRearPhotoID);
    	System.out.println("Front Language: " + mFrontLang);
    	System.out.println("Rear Language: " + mRearLang);
    	System.out.println("My Favorite: " + mMyFavorite);
    	System.out.println("Unverified: " + mIsUnverified);
    	System.out.println("Create Time: " + mCreateTime);
    	System.out.println("Modified Time: " + mModifiedTime);
    	
    	System.out.println("\n====================================================================================\n");
    }
	
    /**
     * Every list is created at declaration, so the add methods can append without first creating
     * it.
     */
    private ArrayList<ContactNameInfo> mNameFields = new ArrayList<ContactNameInfo>();
    private ArrayList<ContactOrganizationInfo> mOrganizationFields = new ArrayList<ContactOrganizationInfo>();
    private ArrayList<ContactAddressInfo> mAddressFields = new ArrayList<ContactAddressInfo>();
    private ArrayList<ContactPhoneInfo> mPhoneFields = new ArrayList<ContactPhoneInfo>();
    private ArrayList<ContactEmailInfo> mEmailFields = new ArrayList<ContactEmailInfo>();
    private ArrayList<ContactUrlInfo> mUrlFields = new ArrayList<ContactUrlInfo>();
    private ArrayList<ContactImInfo> mIMFields = new ArrayList<ContactImInfo>();
    private ArrayList<ContactDateTimeInfo> mDateTimeFields = new ArrayList<ContactDateTimeInfo>();
    private ArrayList<String> mGroupMembership = new ArrayList<String>();
    private ArrayList<ContactCustom> mCustomFields = new ArrayList<ContactCustom>();
    private ArrayList<ContactHideField> mHideFields = new ArrayList<ContactHideField>();
    /**
     * The birthday starts as an empty instance rather than null.
     */
    private ContactDateTimeInfo mBirthday = new ContactDateTimeInfo();
    /**
     * String fields start as "", so getters return empty strings rather than null until something
     * is set.
     */
    private String mPPAccountID = "";
    private String mContactID = "";
    private String mCardID = "";
    private String mCompanySN = "";
	private String mNickName = "";
	private String mNote = "";
	private String mFrontImageLink = "";
	private String mRearImageLink = "";
	private String mPhotoImageLink = "";
	private String mPhotoETag = "";
	private String mContactETag = "";
	private String mFrontAlbumID = "";
	private String mFrontPhotoID = "";
	private String mRearAlbumID = "";
	private String mRearPhotoID = "";
	
	/**
	 * Nothing in this class sets either update flag, so isUpdateCard returns false.
	 */
	private boolean mIsUpdateFrontCard = false;
	private boolean mIsUpdateRearCard = false;
	private boolean mMyFavorite = false;
	private boolean mIsUnverified = false;
	
    private byte[] mLogo = null;
    
	private DateTime mCreateTime = null;
	
	private DateTime mModifiedTime = null;
	
	/**
	 * Language codes are 0 until parserRecogLang or parserHideFieldInfo stores a parsed number.
	 */
	private int mFrontLang = 0;
	private int mRearLang = 0;
	/**
	 * Index passed to ImageManager.getLogoPhotoPath for the next logo file. resetLogo advances it,
	 * and both clear methods set it back to 0.
	 */
	private int mCount = 0;
	
	/**
	 * parserHideFieldInfo fills a drive ID only while it is empty, and setGDriveID can overwrite
	 * it.
	 */
	private String mFrontGDriveID = "";
	private String mRearGDriveID = "";
	private boolean mHasChangeLink = false;
}
