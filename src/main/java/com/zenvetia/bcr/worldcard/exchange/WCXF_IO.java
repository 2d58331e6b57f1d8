/*
 * Moves business cards between the app's database and a WCXF exchange file through the native
 * JNISDK_WCXF reader and writer. Import opens the file and reads the header for the card count. It
 * then parses one record at a time into a single reused WCXFModel, fills first and last names from
 * a lone full name, and drops records with nothing in them. Each remaining record has its group
 * names resolved to local group IDs, creating groups that are missing, and is saved, with an
 * optional duplicate check first. Export walks a list of unique IDs and copies each stored card's
 * normalized fields, groups, tags and image sizes into the same model shape, one record per card.
 * Both directions report percent progress through an optional Handler, and each native open is
 * paired with a close that passes the same mode.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.wcxf.JNISDK_WCXF;
import com.zenvetia.bcr.wcxf.WCXFModel;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Holds only static methods and constants, with no shared fields. The native open, read, write and
 * close calls pass no file handle between them, so import, export and getWCXFRecordNumber should
 * not run at the same time.
 */
public class WCXF_IO {
	/**
	 * Progress message: arg1 holds the percent done, computed from the loop index on import and
	 * from a 1-based counter on export.
	 */
	public static final int MESSAGE_WCXF_STEP_COUNT = 1000;
	/**
	 * Sent on import when the license gate at the end of a card stops the loop; arg1 holds the
	 * index of the last card handled.
	 */
	public static final int MESSAGE_WCXF_OVER_TIMES = 1001;
	/**
	 * Written into the header's format version field by exportWCXF.
	 */
	public static final int WCXF_VERSION = 105;

	/**
	 * Imports every record of the WCXF file at path head. mID, when not -1, puts each card into
	 * that one group instead of the file's own groups (see unionCardGroup). With query set, each
	 * card first goes through filterDuplicateCard. Returns how many cards that check matched to
	 * existing ones, which is always 0 when query is false. It also returns 0 when the file can't
	 * be opened, or the negative close code if closing fails.
	 */
	public static int importWCXF(Context ctx, Handler handler, String head, int mID, boolean query, boolean selected) {
		int num = 0;
		int ret = 0;
		boolean ret2 = false;
		
		// Loaded once, before the loop, and handed to every duplicate search, so cards saved
		// earlier in this same import are not part of it.
		LinkedList<CardModel> myCardList = DBManager.mCard.querySimpleCardList(ctx, 1, false);
    	// Group names in this resource array are treated like "Unfiled" by unionCardGroup and map
    	// to group 100.
    	String[] groupString = ctx.getResources().getStringArray(R.array.DATE_NOTIFY_ARRAY);

		// One model is reused for every record; the clear() at the top of each pass keeps fields
		// of the previous card from leaking into the next.
		WCXFModel wcxfModel = new WCXFModel("Front", "Back", "Photo");
		wcxfModel.setImagePath(FileManager.IMAGES_PATH);
		
		// Mode 0 is the read mode used throughout this class. A negative result skips everything
		// and returns 0.
		ret = JNISDK_WCXF.OpenWCXFFile(head.getBytes(), 0);
		if (ret >= 0) {
			ret = JNISDK_WCXF.GetRootInfo(wcxfModel);
			if (ret >= 0) {
				for (int i = 0; i < wcxfModel.mWCXFHeaderInfo.mCardCount; i++) {
					wcxfModel.mWCCardRecord.clear();
					// The unique ID is set before parsing, so image files written for this record
					// and the database rows saved later share this key.
					wcxfModel.mWCCardRecord.mUniqueID = CardModelManager.createUniqueID(10);
					ret = JNISDK_WCXF.ParseOneCardData(wcxfModel);
					if (ret >= 0) {
						// Must run before emptyCard, because a record holding only a full name
						// still has a name entry and so counts as non-empty either way; splitting
						// only makes first and last usable when saved.
						splitOnlyFullName(wcxfModel);
						// A record with no text fields is still imported when its front image file
						// exists under the new unique ID. Only the front image is checked.
						boolean isEmpty = emptyCard(wcxfModel);
						if(isEmpty == true){
							String path = ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, true);
							Log.i("Trace20210715", "getCardPath=" + path);
							if (FileUtil.isFileExists(path) == true) {
								isEmpty = false;
							}
						}
						if (query) {
							if (isEmpty == false) {
								// A result of 0 means no existing card matched, so the card is
								// saved as new below. Any other result means filterDuplicateCard
								// has already merged or replaced the card, and it is only counted.
								if (filterDuplicateCard(ctx, wcxfModel, mID, myCardList) == 0) {
									// insert group
									ArrayList<GroupModel> groups = unionCardGroup(wcxfModel, mID, null, groupString);
							        // Queried again for each card, so groups created for an
							        // earlier card in this file are found by name instead of being
							        // created twice.
							        ArrayList<GroupModel> myGroupList = DBManager.mGroup.queryGroups(true);
							        for (GroupModel ggroup:groups) {
							        	// An ID of -1 marks a group known only by name. It is
							        	// matched to an existing group by mNameExt, and this
							        	// branch alone compares case-sensitively; the other three
							        	// resolve loops ignore case.
							        	if (ggroup.mID == -1) {
											boolean b = false;
											for (GroupModel mGroup:myGroupList) {
												if (mGroup.mNameExt.equals(ggroup.mNameExt)) {
													b = true;
													ggroup.mID = mGroup.mID;
													break;
												}
											}
											if (b == false) {
												// A new group takes the current highest ID plus one
												// and is queued for sync. For example, with groups
												// up to 57 the new one becomes 58.
												ggroup.mID = DBManager.mGroup.getMaxGroupID() + 1;
								    			DBManager.mGroup.insertGroup(ggroup);
								    			DBManager.mSync.insertGroupSync(String.valueOf(ggroup.mID), 1, 2);
											}
										} else {
											// Groups that already have an ID can only switch sync
											// on, for IDs 4 to 7; see checkGoogleGroup.
											checkGoogleGroup(ctx, ggroup.mID);
										}
									}

									// Images are resized and the contact queued for sync only
									// after the save reports success.
									ret2 = DBManager.mWcxf.saveWCXFModel(ctx, wcxfModel, groups);
									if (ret2 == true) {
										// Both the front and the back image are shrunk in place
										// when oversized; resizeImage does nothing for a missing
										// file.
										resizeImage(ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, true));
										resizeImage(ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, false));
										DBManager.mSync.insertSyncContact(wcxfModel.mWCCardRecord.mUniqueID);
									}
								}else {
									num++;
								}
							}
						} else {
							// Same as the query branch, without a duplicate check: every non-empty
							// record is saved as a new card.
							if (isEmpty == false) {
								// insert group
								ArrayList<GroupModel> groups = unionCardGroup(wcxfModel, mID, null, groupString);
						        ArrayList<GroupModel> myGroupList = DBManager.mGroup.queryGroups(true);
						        for (GroupModel ggroup:groups) {
						        	if (ggroup.mID == -1) {
										boolean b = false;
										for (GroupModel mGroup:myGroupList) {
											if (mGroup.mNameExt.equalsIgnoreCase(ggroup.mNameExt)) {
												b = true;
												ggroup.mID = mGroup.mID;
												break;
											}
										}
										if (b == false) {
											ggroup.mID = DBManager.mGroup.getMaxGroupID() + 1;
							    			DBManager.mGroup.insertGroup(ggroup);
							    			DBManager.mSync.insertGroupSync(String.valueOf(ggroup.mID), 1, 2);
										}
									} else {
										checkGoogleGroup(ctx, ggroup.mID);
									}
								}
								
								ret2 = DBManager.mWcxf.saveWCXFModel(ctx, wcxfModel, groups);
								if (ret2 == true) {
									resizeImage(ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, true));
									resizeImage(ImageManager.getCardImagePath(wcxfModel.mWCCardRecord.mUniqueID, false));
									DBManager.mSync.insertSyncContact(wcxfModel.mWCCardRecord.mUniqueID);
								}
							}
						}
					} else {
						// A parse failure ends the loop early. The file is still closed below, and
						// the cards saved so far stay saved.
						break;
					}

					if (handler != null) {
						// The percent uses the 0-based index before it is incremented, so with 4
						// cards the messages read 0, 25, 50 and 75, and 100 is never sent from
						// here.
						handler.obtainMessage(MESSAGE_WCXF_STEP_COUNT, i * 100 / wcxfModel.mWCXFHeaderInfo.mCardCount, 0).sendToTarget();
					}
					// After each card, when checkLicense fails and the native count for the
					// private root returns 0, the listener gets MESSAGE_WCXF_OVER_TIMES with the
					// current index and no further cards are read.
					if ((ProtectionUtil.checkLicense(ctx) == false) && (JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2) == 0)) {
						if (handler != null) {
							handler.obtainMessage(MESSAGE_WCXF_OVER_TIMES, i, 0).sendToTarget();
						}
						break;
					}
				}
			}
			// Runs whenever the open succeeded, also after a root-info failure or an early break.
			ret = JNISDK_WCXF.CloseWCXFFile(0);
			if (ret < 0) {
				return ret;
			}
		}
		return num;
	}
	
	/**
	 * Shrinks an oversized JPEG in place, targeting 1600 by 1200. It acts when the computed sample
	 * size is above 1 or the image has more than 2,000,000 pixels. For example, a 1920 by 1080
	 * image has 2,073,600 pixels and is resized even if its sample size is 1.
	 */
	private static void resizeImage(String imagePath) {
		if (FileUtil.isFileExists(imagePath)) {
			// One fixed temp path is used for every resize, so two calls must not run at once.
			String resizeImagePath = FileManager.TEMP_PATH + "WCXFTempResizeImage.jpg";
			BitmapFactory.Options image = BitmapUtil.getSizeOptions(imagePath);
			int scale = BitmapUtil.computeSampleSize(image.outWidth, image.outHeight, 1600, 1200);
			if (scale > 1 ||  (image.outWidth * image.outHeight) > 2000000) {
				// Cleared first, so the existence and length check below can only see output from
				// this resize.
				FileUtil.deleteFile(resizeImagePath);
				JNISDK.JpegFileResize(imagePath.getBytes(), scale, 1600, resizeImagePath.getBytes());
				// The original is replaced only when the native resize produced a non-empty file;
				// otherwise it is kept as it was.
				if (FileUtil.isFileExists(resizeImagePath) && new File(resizeImagePath).length() > 0) {
					FileUtil.deleteFile(imagePath);
					FileUtil.copyFile(resizeImagePath, imagePath);
				}
				// The temp file is removed on both outcomes.
				FileUtil.deleteFile(resizeImagePath);
			}
		}
	}
	
	/**
	 * Writes the cards whose unique IDs are in list to a new WCXF file at head, in mode 1. isPP
	 * decides whether field type 13 accounts are written. The header count is list.size(), even
	 * when some IDs are skipped below. Returns the last native result: the open code if it wasn't
	 * 0, otherwise the close code. When no listed card exists, the file at head is deleted.
	 */
	public static int exportWCXF(Context ctx, ArrayList<String> list, boolean isPP, Handler handler, String head) {
		int ret = 0;
		int count  = 0;
		ret = JNISDK_WCXF.OpenWCXFFile(head.getBytes(), 1);
		if (ret == 0) {
			WCXFModel wcxfModel = new WCXFModel("Front", "Back", "Photo");
			wcxfModel.setImagePath(FileManager.IMAGES_PATH);
			wcxfModel.mWCXFHeaderInfo.mGenerator = "WorldCard Mobile for Android " + DateTimeUtil.getBuildVersion(ctx);
			// Set from the full list before any card is checked.
			wcxfModel.mWCXFHeaderInfo.mCardCount = list.size();
			wcxfModel.mWCXFHeaderInfo.mFormatVersion = WCXF_IO.WCXF_VERSION;
			wcxfModel.mWCXFHeaderInfo.mFileID = CardModelManager.createUniqueID(10);
			Date dateNow = new Date();
			wcxfModel.mWCXFHeaderInfo.mFileCreateTime = getWCXFDate(dateNow);
			
            // Its result gates the first record write.
            ret = JNISDK_WCXF.WriteRootInfo(wcxfModel);
            // A 1-based counter, so the last card reports 100 percent; with 4 cards the messages
            // read 25, 50, 75 and 100.
            int count2 = 1;
			for (String sUniqueID : list) {
				boolean b  = DBManager.mCard.queryCardExist(sUniqueID, 1);
				// A missing card skips the progress message and the counter as well, so with
				// missing IDs the reported percent never reaches 100.
				if (b == false) {
					continue;
				}				
				// count counts cards that exist, whether or not they get written; it alone decides
				// whether the file is deleted at the end.
				count++;
				// Records are written only while the last native call returned a positive value.
				// After a write returns 0 or less, later cards are still counted and still report
				// progress, but are not written.
				if (ret > 0) {
					wcxfModel.mWCCardRecord.clear();
					wcxfModel.mWCCardRecord.mUniqueID = sUniqueID;
		            CardModel cm = DBManager.mCard.queryCompletedCard(ctx, sUniqueID);
		            if (cm != null) {
	    	            // Stored recognition languages are numeric strings; empty or null leaves
	    	            // the model's default in place.
	    	            if (cm.mFrontRecognizedLang != null && cm.mFrontRecognizedLang.length() > 0) {
	    	            	wcxfModel.mWCCardRecord.mFrontRecogLang = Integer.valueOf(cm.mFrontRecognizedLang);
	    	            }
	    	            if (cm.mRearRecognizedLang != null && cm.mRearRecognizedLang.length() > 0) {
	    	            	wcxfModel.mWCCardRecord.mBackRecogLang = Integer.valueOf(cm.mRearRecognizedLang);
	    	            }
	    	            
	    	            // A null, empty or all-zero date (one starting "0000-00-00") is written as
	    	            // no date. Other values go through getWCXFDateByString, which also gives
	    	            // null when parsing fails.
	    	            wcxfModel.mWCCardRecord.mCreateTime = (cm.mCreatedTime != null && cm.mCreatedTime.length() > 0 && cm.mCreatedTime.startsWith("0000-00-00") == false) ? getWCXFDateByString(cm.mCreatedTime) : null;
	    	            wcxfModel.mWCCardRecord.mModifiedTime = (cm.mModifiedTime != null && cm.mModifiedTime.length() > 0 && cm.mModifiedTime.startsWith("0000-00-00") == false) ? getWCXFDateByString(cm.mModifiedTime) : null;
	    	            wcxfModel.mWCCardRecord.mRecognizedTime = (cm.mRecognizedTime != null && cm.mRecognizedTime.length() > 0 && cm.mRecognizedTime.startsWith("0000-00-00") == false) ? getWCXFDateByString(cm.mRecognizedTime) : null;

	    	            // mNormalizedFields is indexed by field type; each field's subtype selects the target list
		            	if (cm.mNormalizedFields.get(0).size() > 0) {
							for (CardFieldModel field: cm.mNormalizedFields.get(0)) {
								WCXFModel.WCCardName mWCCardName = new WCXFModel.WCCardName();
								mWCCardName.mPrefix = field.mData[0];
								mWCCardName.mFirst = field.mData[1];
								mWCCardName.mMiddle = field.mData[2];
								mWCCardName.mLast = field.mData[3];
								mWCCardName.mSuffix = field.mData[4];
								mWCCardName.mPhoneticFirst = field.mData[5];
								mWCCardName.mPhoneticLast = field.mData[7];
								mWCCardName.mFull = CardModelManager.getCombinedFullName(ctx, mWCCardName.mFirst, mWCCardName.mMiddle, mWCCardName.mLast);
								wcxfModel.mWCCardRecord.mNameArray.add(mWCCardName);
							}
						}
		            	// Nicknames come from field type 9; empty values are dropped.
		            	if (cm.mNormalizedFields.get(9).size() > 0) {
							for (CardFieldModel field: cm.mNormalizedFields.get(9)) {
								if (field.mValue != null && field.mValue.length() > 0) {
									wcxfModel.mWCCardRecord.mNickNameArray.add(field.mValue);
								}
							}
						}
		            	// Addresses: mData slots 0 to 6 fill the parts in order, and slot 7 holds
		            	// a numeric format code. Subtype 301 goes to work, 302 to home and 303 to
		            	// other; any other subtype is built and then dropped.
		            	if (cm.mNormalizedFields.get(4).size() > 0) {
							for (CardFieldModel field: cm.mNormalizedFields.get(4)) {
								WCXFModel.WCCardAddressDetail mWCCardAddressDetail = new WCXFModel.WCCardAddressDetail();
								mWCCardAddressDetail.mStreet = field.mData[0];
								mWCCardAddressDetail.mCity = field.mData[1];
								mWCCardAddressDetail.mState = field.mData[2];
								mWCCardAddressDetail.mZIP = field.mData[3];
								mWCCardAddressDetail.mCountry = field.mData[4];
								mWCCardAddressDetail.mCountryCode = field.mData[5];
								mWCCardAddressDetail.mGPS = field.mData[6];
								if (field.mData[7] != null && field.mData[7].length() > 0) {
									mWCCardAddressDetail.mFormat = Integer.valueOf(field.mData[7]);
								}
								if (field.mSubtype == 301) {
									wcxfModel.mWCCardRecord.mAddress.mWorkArray.add(mWCCardAddressDetail);
		            			} else if (field.mSubtype == 302) {
		            				wcxfModel.mWCCardRecord.mAddress.mHomeArray.add(mWCCardAddressDetail);
		            			} else if (field.mSubtype == 303) {
		            				wcxfModel.mWCCardRecord.mAddress.mOtherArray.add(mWCCardAddressDetail);
		            			}
							}
						}
		            	// Each company field adds exactly one entry to each of the company,
		            	// department and position arrays, with empty placeholders where needed.
		            	// The three lists therefore stay the same length and line up by index.
		            	if (cm.mNormalizedFields.get(3).size() > 0) {
							for (CardFieldModel field: cm.mNormalizedFields.get(3)) {
								if (field.mData[1] != null && field.mData[1].length() > 0) {
									WCXFModel.WCCardCompany mWCCardCard = new WCXFModel.WCCardCompany();
									mWCCardCard.mName = field.mData[1];
									mWCCardCard.mPhonetic = field.mData[2];
									wcxfModel.mWCCardRecord.mCompanyArray.add(mWCCardCard);
								} else {
									wcxfModel.mWCCardRecord.mCompanyArray.add(new WCXFModel.WCCardCompany());
								}
								if (field.mData[4] != null && field.mData[4].length() > 0) {
									wcxfModel.mWCCardRecord.mDepartmentArray.add(field.mData[4]);
								} else {
									wcxfModel.mWCCardRecord.mDepartmentArray.add("");
								}
								if (field.mData[6] != null && field.mData[6].length() > 0) {
									wcxfModel.mWCCardRecord.mPositionArray.add(field.mData[6]);
								} else {
									wcxfModel.mWCCardRecord.mPositionArray.add("");
								}
							}
						}
		            	// Email subtypes 701, 702 and 703 go to work, home and other; other
		            	// subtypes are dropped.
		            	if (cm.mNormalizedFields.get(2).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(2)) {
		    	                if (field.mValue != null && field.mValue.length() > 0) {
		    	                	if (field.mSubtype == 701) {
		    	                		wcxfModel.mWCCardRecord.mEmail.mWorkArray.add(field.mValue);
		    	            		} else if (field.mSubtype == 702) {
		    	            			wcxfModel.mWCCardRecord.mEmail.mHomeArray.add(field.mValue);
		    	            		} else if (field.mSubtype == 703) {
		    	            			wcxfModel.mWCCardRecord.mEmail.mOtherArray.add(field.mValue);
		    	            		}
		    	            	}
		    	            }
		            	}
	    	            // Instant messaging: 902 is written as other MSN, 901 as Skype, and 903 to
	    	            // 908 go to the matching work lists. Nothing from here is written to the
	    	            // home lists.
	    	            if (cm.mNormalizedFields.get(6).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(6)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
	    	                		if (field.mSubtype == 902) {
	    	                			wcxfModel.mWCCardRecord.mIM.mOther.mMSNArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 908) {
	    	                			wcxfModel.mWCCardRecord.mIM.mWork.mAIMArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 907) {
	    	                			wcxfModel.mWCCardRecord.mIM.mWork.mGoogleTalkArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 904) {
	    	                			wcxfModel.mWCCardRecord.mIM.mWork.mICQArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 906) {
	    	                			wcxfModel.mWCCardRecord.mIM.mWork.mJabberArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 905) {
	    	                			wcxfModel.mWCCardRecord.mIM.mWork.mQQArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 903) {
	    	                			wcxfModel.mWCCardRecord.mIM.mWork.mYahooMessengerArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 901) {
	    	                			wcxfModel.mWCCardRecord.mSkypeArray.add(field.mValue);
	    	                		}
	    	            		}
	    	            	}
	    	            }
	    	            // Phones: subtypes 607 and 608 both land in the work fax list, and
	    	            // subtypes not listed here are dropped.
	    	            if (cm.mNormalizedFields.get(1).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(1)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
	    	                		if (field.mSubtype == 603) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mMobileArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 601) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mWorkArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 602) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mHomeArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 607) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mWorkFaxArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 608) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mWorkFaxArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 604) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mMainArray.add(field.mValue);
				                	} else if (field.mSubtype == 611) {
				                		wcxfModel.mWCCardRecord.mPhone.mGoogleVoiceArray.add(field.mValue);
				                	} else if (field.mSubtype == 605) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mIPhoneArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 606) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mPagerArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 609) {
	    	                			wcxfModel.mWCCardRecord.mPhone.mOtherArray.add(field.mValue);
	    	                		}
	    	            		}
	    	            	}
	    	            }
	    	            // URLs: each subtype from 801 to 810 has its own list, as mapped below.
	    	            if (cm.mNormalizedFields.get(5).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(5)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
	    	                		if (field.mSubtype == 801) {
	    	                			wcxfModel.mWCCardRecord.mURL.mHomePageArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 803) {
	    	                			wcxfModel.mWCCardRecord.mURL.mHomeArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 802) {
	    	                			wcxfModel.mWCCardRecord.mURL.mWorkArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 809) {
	    	                			wcxfModel.mWCCardRecord.mURL.mBlogArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 805) {
	    	                			wcxfModel.mWCCardRecord.mURL.mFacebookArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 808) {
	    	                			wcxfModel.mWCCardRecord.mURL.mLinkedInArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 807) {
	    	                			wcxfModel.mWCCardRecord.mURL.mPlurkArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 810) {
	    	                			wcxfModel.mWCCardRecord.mURL.mProfileArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 806) {
	    	                			wcxfModel.mWCCardRecord.mURL.mTwitterArray.add(field.mValue);
	    	                		} else if (field.mSubtype == 804) {
	    	                			wcxfModel.mWCCardRecord.mURL.mOtherArray.add(field.mValue);
	    	                		}
	    	            		}
	    	            	}
	    	            }
	    	            // A type 7 field sets the birthday. The last one that parses wins, and a
	    	            // type 8 field with subtype 1001 further down can still replace it.
	    	            if (cm.mNormalizedFields.get(7).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(7)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
		                        	WCXFModel.WCXFDate birthday = getWCXFDateByString(field.mValue);
		                			if (birthday != null) {
		                				wcxfModel.mWCCardRecord.mBirthday = birthday;
		                			}
	    	            		}
	    	            	}
	    	            }
	    	            // Dates: 1002 goes to anniversaries, 1003 to other dates and 1001 to the
	    	            // birthday. Values that don't parse are dropped.
	    	            if (cm.mNormalizedFields.get(8).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(8)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
	    	                		if (field.mSubtype == 1002) {
	    	                			WCXFModel.WCXFDate date = getWCXFDateByString(field.mValue);
	    	                			if (date != null) {
	    	                				wcxfModel.mWCCardRecord.mDate.mAnniversaryArray.add(date);
	    	                			}
	    	                		} else if (field.mSubtype == 1001) {
	    	                			WCXFModel.WCXFDate birthday = getWCXFDateByString(field.mValue);
	    	                			if (birthday != null) {
	    	                				wcxfModel.mWCCardRecord.mBirthday = birthday;
	    	                			}
	    	                		} else if (field.mSubtype == 1003) {
	    	                			WCXFModel.WCXFDate date = getWCXFDateByString(field.mValue);
	    	                			if (date != null) {
	    	                				wcxfModel.mWCCardRecord.mDate.mOtherArray.add(date);
	    	                			}
		    	                	}
	    	            		}
	    	            	}
	    	            }
	    	            // User-defined fields carry their label in mData slot 0 and their content
	    	            // in mValue.
	    	            if (cm.mNormalizedFields.get(12).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(12)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
		                			WCXFModel.WCCardUserDefine mWCCardUserDefine = new WCXFModel.WCCardUserDefine();
		                			mWCCardUserDefine.mLabel = field.mData[0];
		                			mWCCardUserDefine.mContent = field.mValue;
		                			wcxfModel.mWCCardRecord.mUserDefineArray.add(mWCCardUserDefine);
	    	            		}
	    	            	}
	    	            }
	    	            // Type 13 accounts are exported only when isPP is set.
	    	            if (isPP) {
		    	            if (cm.mNormalizedFields.get(13).size() > 0) {
			            		for (CardFieldModel field: cm.mNormalizedFields.get(13)) {
			                        if (field.mValue != null && field.mValue.length() > 0) {
		    	                		wcxfModel.mWCCardRecord.mPPAccountArray.add(field.mValue);
		    	            		}
		    	            	}
		    	            }
	    	            }
	    	            if (cm.mNormalizedFields.get(14).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(14)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
		                        	// "0" is written as male and "1" as female. Any other value
		                        	// leaves mSex as it was after clear().
		                        	if (field.mValue.equalsIgnoreCase("0")) {
		                        		wcxfModel.mWCCardRecord.mSex = "vWCXF_SEX_Male";
		    	                	} else if (field.mValue.equalsIgnoreCase("1")) {
		    	                		wcxfModel.mWCCardRecord.mSex = "vWCXF_SEX_Female";
		    	            		}
	    	            		}
	    	            	}
	    	            }
	    	            // Only one note is kept: the last non-empty one.
	    	            if (cm.mNormalizedFields.get(11).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(11)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
		                        	wcxfModel.mWCCardRecord.mNote = field.mValue;
	    	            		}
	    	            	}
	    	            }
	    	            if (cm.mNormalizedFields.get(10).size() > 0) {
		            		for (CardFieldModel field: cm.mNormalizedFields.get(10)) {
		                        if (field.mValue != null && field.mValue.length() > 0) {
		                        	wcxfModel.mWCCardRecord.mUnifiedBusinessNumberArray.add(field.mValue);
	    	            		}
	    	            	}
	    	            }
	    				// One V2 group entry collects all group names for this card. It is added
	    				// only when at least one real group was seen, so cards with only tags or
	    				// group 100 get no V2 entry.
	    				WCXFModel.WCCardV2Group mWCCardV2Group = new WCXFModel.WCCardV2Group();
	    				boolean isGroup = false;
	    				for (GroupModel gl:cm.mGroups) {
	    					// Groups 2 and 3 are written as the FAVOR and unVRF tags, not as
	    					// groups. unionCardGroup turns these tags back into groups 2 and 3 on
	    					// import.
	    					if (gl.mID == 2) {
								WCXFModel.WCCardTag tag = new WCXFModel.WCCardTag();
								tag.mName = "FAVOR";
								wcxfModel.mWCCardRecord.mTagArray.add(tag);
	    					} else if (gl.mID == 3) {
								WCXFModel.WCCardTag tag = new WCXFModel.WCCardTag();
								tag.mName = "unVRF";
								wcxfModel.mWCCardRecord.mTagArray.add(tag);
	    					} else if (gl.mID == 4) {
	    						// Groups 4 to 7 are written under fixed names into the defaults
	    						// list. unionCardGroup maps these names back to the same IDs.
	    						wcxfModel.mWCCardRecord.mGroupArray.add("My Contacts(Gmail)");
	    						mWCCardV2Group.mDefaults.add("My Contacts(Gmail)");
	    						isGroup = true;
	    					} else if (gl.mID == 5) {
	    						wcxfModel.mWCCardRecord.mGroupArray.add("Friends(Gmail)");
	    						mWCCardV2Group.mDefaults.add("Friends(Gmail)");
	    						isGroup = true;
	    					} else if (gl.mID == 6) {
	    						wcxfModel.mWCCardRecord.mGroupArray.add("Family(Gmail)");
	    						mWCCardV2Group.mDefaults.add("Family(Gmail)");
	    						isGroup = true;
	    					} else if (gl.mID == 7) {
	    						wcxfModel.mWCCardRecord.mGroupArray.add("Coworkers(Gmail)");
	    						mWCCardV2Group.mDefaults.add("Coworkers(Gmail)");
	    						isGroup = true;
	    					} else if (gl.mID == 100) {
	    						// Group 100 is never exported. On import, unionCardGroup adds it
	    						// back when a card ends up with no other group.
	    						continue;
	    					} else {
	    						// Any other group is written by its mNameExt into the user-defined
	    						// list; on import it gets a new ID or matches an existing group by
	    						// name.
	    						wcxfModel.mWCCardRecord.mGroupArray.add(gl.mNameExt);
	    						mWCCardV2Group.mDefines.add(gl.mNameExt);
                                isGroup = true;
	    					}
	    				}
	    				if (isGroup == true) {
	    					wcxfModel.mWCCardRecord.mV2GroupArray.add(mWCCardV2Group);
	    				}
	    				// Image sizes are reset for each card because the model is reused; a
	    				// missing file keeps size 0.
	    				wcxfModel.mWCCardRecord.mFrontImageSize = 0;
	    				String path = ImageManager.getCardImagePath(sUniqueID, true);
	    				if (path != null && path.length() > 0) {
	    					File file = new File(path);
	    					if (file.exists()) {
	    						wcxfModel.mWCCardRecord.mFrontImageSize = (int) file.length();
	    						// The flag is set to 1 for a front image and to 3 for a back
	    						// image; the back overwrites the front, so back-only and
	    						// front-plus-back both give 3. A profile photo then ORs in 4, so
	    						// all three images give 7.
	    						wcxfModel.mWCCardRecord.mImageFlag = 1;
	    					}
	    				}
	    				wcxfModel.mWCCardRecord.mBackImageSize = 0;
	    				path = ImageManager.getCardImagePath(sUniqueID, false);
	    				if (path != null && path.length() > 0) {
	    					File file = new File(path);
	    					if (file.exists()) {
	    						wcxfModel.mWCCardRecord.mBackImageSize = (int) file.length();
	    						wcxfModel.mWCCardRecord.mImageFlag = 3;
	    					}
	    				}
	    				wcxfModel.mWCCardRecord.mIDPhotoImageSize = 0;
	    				path = ImageManager.getProfileImagePath(sUniqueID);
	    				if (path != null && path.length() > 0) {
	    					File file = new File(path);
	    					if (file.exists()) {
	    						wcxfModel.mWCCardRecord.mIDPhotoImageSize = (int) file.length();
	    						wcxfModel.mWCCardRecord.mImageFlag = wcxfModel.mWCCardRecord.mImageFlag | 4;
	    					}
	    				}
		            
		            	// Writes the filled record, and its result gates the next card's write
		            	// (see above).
		            	ret = JNISDK_WCXF.WriteOneRecord(wcxfModel);
		            }
				}
				
				if (handler != null) {
					handler.obtainMessage(MESSAGE_WCXF_STEP_COUNT, count2 * 100 / list.size(), 0).sendToTarget();
				}
				count2++;
			}
			
			// Closed only when the open returned exactly 0.
			ret = JNISDK_WCXF.CloseWCXFFile(1);
		}
		
		// Deletes the file at head when none of the listed cards existed, so no header-only file
		// is left behind.
		if (count == 0) {
			File file = new File(head);
			if (file.exists() == true) {
				file.delete();
			}
		}
		return ret;
	}
	
	/**
	 * Parses a stored date string into a WCXF date, or returns null when parsing throws. Every "T"
	 * becomes a space and every "Z" is removed; the pattern is then chosen by whether a space
	 * remains. For example, "2000-01-01T10:20:30Z" becomes "2000-01-01 10:20:30" and is read with
	 * the time pattern. A plain "1990-05-17" is read with the date-only pattern, so its hour,
	 * minute and second come out 0.
	 */
	private static WCXFModel.WCXFDate getWCXFDateByString(String time) {
		WCXFModel.WCXFDate date = null;
		try {
			// 2000-1-1 T 00:00:00 Z
			time = time.replace("T", " ");
			time = time.replace("Z", "");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyy-MM-dd");
			Date bd = null;
			if (time.contains(" ")) {
				bd = sdf.parse(time);
			} else {
				bd = sdf2.parse(time);
			}
			date = WCXF_IO.getWCXFDate(bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Converts through the deprecated Date getters, which use the default time zone. Year and
	 * month are offset to calendar values, so a Date for 17 May 1990 gives year 1990 and month 5.
	 */
	private static WCXFModel.WCXFDate getWCXFDate(Date bd) {
		WCXFModel.WCXFDate date = new WCXFModel.WCXFDate();
		date.mYear = bd.getYear() + 1900;
		date.mMonth = bd.getMonth() + 1;
		date.mDay = bd.getDate();
		date.mHour = bd.getHours();
		date.mMinute = bd.getMinutes();
		date.mSecond = bd.getSeconds();
		return date;
	}
	
	/**
	 * Looks up the imported card by unique ID and modified time, and acts on the result code. With
	 * 2, the stored card is deleted and replaced by the imported record. With 1 or 3, the stored
	 * card is re-inserted with its own groups merged with the record's. With 4, a second search by
	 * card content runs, and a 2 from it replaces the card. Returns the last code, and 0 tells
	 * importWCXF that the card is new.
	 */
	public static int filterDuplicateCard(Context ctx, WCXFModel wcxfModel, int mID, LinkedList<CardModel> myCardList)  {
		int ret = 0;
    	String[] groupString = ctx.getResources().getStringArray(R.array.DATE_NOTIFY_ARRAY);
		// Passed as an out list to the ID search; only the content-match path reads it back.
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		ret = DBManager.mWcxf.findDuplicateCardByCardID(wcxfModel.mWCCardRecord.mUniqueID, wcxfModel.mWCCardRecord.mModifiedTime.getDateString(), myCardList, groups);
		if (ret == 2) {
			// The stored card's groups seed the merge, so existing memberships are kept and the
			// record's groups are added to them.
			ArrayList<GroupModel> myGroupList = DBManager.mCard.queryGroupsOfCard(wcxfModel.mWCCardRecord.mUniqueID);
			ArrayList<GroupModel> groupList = DBManager.mGroup.queryGroups(true);
			ArrayList<GroupModel> groups1 = unionCardGroup(wcxfModel, mID, myGroupList, groupString);
	        for (GroupModel ggroup:groups1) {
	        	if (ggroup.mID == -1) {
					boolean b = false;
					for (GroupModel group:groupList) {
						if (group.mNameExt.equalsIgnoreCase(ggroup.mNameExt)) {
							b = true;
							ggroup.mID = group.mID;
							break;
						}
					}
					if (b == false) {
						ggroup.mID = DBManager.mGroup.getMaxGroupID() + 1;
		    			DBManager.mGroup.insertGroup(ggroup);
		    			DBManager.mSync.insertGroupSync(String.valueOf(ggroup.mID), 1, 2);
					}
				} else {
					checkGoogleGroup(ctx, ggroup.mID);
				}
			}
			// The stored card is removed first so that saving the record under the same unique ID
			// doesn't leave two cards.
			DBManager.mCard.deleteCompletedCard(wcxfModel.mWCCardRecord.mUniqueID);
			DBManager.mWcxf.saveWCXFModel(ctx, wcxfModel, groups1);
			// An existing sync entry is updated instead of a new one being inserted, since the
			// contact already existed.
			DBManager.mSync.updateSyncContact(wcxfModel.mWCCardRecord.mUniqueID, false);
		} else if (ret == 3) {
			ArrayList<GroupModel> myGroupList = DBManager.mCard.queryGroupsOfCard(wcxfModel.mWCCardRecord.mUniqueID);
			ArrayList<GroupModel> groupList = DBManager.mGroup.queryGroups(true);
			//merge
			ArrayList<GroupModel> groups1 = unionCardGroup(wcxfModel, mID, myGroupList, groupString);
	        for (GroupModel ggroup:groups1) {
	        	if (ggroup.mID == -1) {
					boolean b = false;
					for (GroupModel group:groupList) {
						if (group.mNameExt.equalsIgnoreCase(ggroup.mNameExt)) {
							b = true;
							ggroup.mID = group.mID;
							break;
						}
					}
					if (b == false) {
						ggroup.mID = DBManager.mGroup.getMaxGroupID() + 1;
		    			DBManager.mGroup.insertGroup(ggroup);
		    			DBManager.mSync.insertGroupSync(String.valueOf(ggroup.mID), 1, 2);
					}
				} else {
					checkGoogleGroup(ctx, ggroup.mID);
				}
			}
			// The stored card is reloaded and inserted again with the merged group list; the
			// record's field values are not written in this path.
			CardModel cm = DBManager.mCard.querySimpleCard(ctx, wcxfModel.mWCCardRecord.mUniqueID);
			DBManager.mCard.insertCard(cm, groups1);
			DBManager.mSync.insertSyncContact(wcxfModel.mWCCardRecord.mUniqueID);
		} else if (ret == 1) {
			ArrayList<GroupModel> myGroupList = DBManager.mCard.queryGroupsOfCard(wcxfModel.mWCCardRecord.mUniqueID);
			ArrayList<GroupModel> groupList = DBManager.mGroup.queryGroups(true);
			ArrayList<GroupModel> groups1 = unionCardGroup(wcxfModel, mID, myGroupList, groupString);
	        for (GroupModel ggroup:groups1) {
	        	if (ggroup.mID == -1) {
					boolean b = false;
					for (GroupModel group:groupList) {
						if (group.mNameExt.equalsIgnoreCase(ggroup.mNameExt)) {
							b = true;
							ggroup.mID = group.mID;
							break;
						}
					}
					if (b == false) {
						ggroup.mID = DBManager.mGroup.getMaxGroupID() + 1;
		    			DBManager.mGroup.insertGroup(ggroup);
		    			DBManager.mSync.insertGroupSync(String.valueOf(ggroup.mID), 1, 2);
					}
				} else {
					checkGoogleGroup(ctx, ggroup.mID);
				}
			}
			CardModel cm = DBManager.mCard.querySimpleCard(ctx, wcxfModel.mWCCardRecord.mUniqueID);
			DBManager.mCard.insertCard(cm, groups1);
			DBManager.mSync.insertSyncContact(wcxfModel.mWCCardRecord.mUniqueID);
		} else if (ret == 4) {
			// The result replaces ret, so a content match that isn't 2 is returned as is and
			// nothing is changed.
			ret = DBManager.mWcxf.findDuplicateCardByInfo(ctx, wcxfModel, myCardList);
			if (ret == 2) {
				// Here the seed is the out list from the ID search, not a query of the stored
				// card's groups.
				ArrayList<GroupModel> groups1 = unionCardGroup(wcxfModel, mID, groups, groupString);
				ArrayList<GroupModel> groupList = DBManager.mGroup.queryGroups(true);
		        for (GroupModel ggroup:groups1) {
		        	if (ggroup.mID == -1) {
						boolean b = false;
						for (GroupModel group:groupList) {
							if (group.mNameExt.equalsIgnoreCase(ggroup.mNameExt)) {
								b = true;
								ggroup.mID = group.mID;
								break;
							}
						}
						if (b == false) {
							ggroup.mID = DBManager.mGroup.getMaxGroupID() + 1;
			    			DBManager.mGroup.insertGroup(ggroup);
			    			DBManager.mSync.insertGroupSync(String.valueOf(ggroup.mID), 1, 2);
						}
					} else {
						checkGoogleGroup(ctx, ggroup.mID);
					}
				}
				DBManager.mCard.deleteCompletedCard(wcxfModel.mWCCardRecord.mUniqueID);
				DBManager.mWcxf.saveWCXFModel(ctx, wcxfModel, groups1);
				DBManager.mSync.updateSyncContact(wcxfModel.mWCCardRecord.mUniqueID, false);
			}
		}
		return ret;
	}	
	
	/**
	 * Switches the login sync preference on when a card joins one of groups 4 to 7 while it is
	 * off. It never switches the preference off.
	 */
	private static void checkGoogleGroup(Context ctx, int mID) {
		boolean bGoogle = AppPreferenceManager.getInstance().getLoginSyncValue(ctx);
		if (bGoogle == false) {
			if ((mID == 4) ||
					(mID == 5) ||
					(mID == 6) ||
					(mID == 7)) {
				AppPreferenceManager.getInstance().setLoginSyncValue(ctx, true);
			}
		}
	}

	/**
	 * Builds the group list for one card. It starts from a copy of groupList, then adds mID when
	 * given, otherwise the record's named groups, and finally groups 2 and 3 for the FAVOR and
	 * unVRF tags. New named groups get ID -1 for the caller to resolve. Group 100 is added when
	 * the list holds nothing but the tag groups added here. For example, an empty start with only
	 * a FAVOR tag gives [2, 100], and an empty start with no tags gives [100].
	 */
	private static ArrayList<GroupModel> unionCardGroup(WCXFModel wcxfModel, int mID, ArrayList<GroupModel> groupList, String[] groupString) {
		ArrayList<GroupModel> groups1 = new ArrayList<GroupModel>();
		if (groupList != null && groupList.size() > 0) {
			groups1.addAll(groupList);
		}
		int count = 0;
		// A fixed group replaces everything named in the file, and 100 is never added here; if it
		// ends up as the only entry, the check at the end adds 100 anyway.
		if (mID != -1) {
			boolean b = false;
			for (GroupModel group1:groups1) {
				if (group1.mID == mID) {
					b = true;
					break;
				}
			}
			if (b == false) {
				if (mID != 100) {
					GroupModel group1 = new GroupModel();
					group1.mID = mID;
					groups1.add(group1);
				}
			}
		} else {
			// Without V2 groups, the flat name list is used. Names are trimmed, and empty,
			// "Unverified" and "Unfiled" names are skipped. Duplicates are matched
			// case-sensitively.
			if (wcxfModel.mWCCardRecord.mV2GroupArray.size() == 0) {
				for (String group:wcxfModel.mWCCardRecord.mGroupArray) {
					group = group.trim();
					if ((group.length() > 0) &&
							(group.equalsIgnoreCase("Unverified") == false) &&
							(group.equalsIgnoreCase("Unfiled") == false)) {
						boolean b = false;
						for (GroupModel group1:groups1) {
							if (group1.mNameExt.equals(group)) {
								b = true;
								break;
							}
						}
						if (b == false) {
							GroupModel group1 = new GroupModel();
							group1.mNameExt = group;
							// mName gets the current Unix time appended; mNameExt keeps the bare
							// name used for matching.
							group1.mName = group + DateTimeUtil.getCurrentUnixTime();
							group1.mID = -1;
							groups1.add(group1);
						}
					}
				}
			} else {
				for (WCXFModel.WCCardV2Group v2grp:wcxfModel.mWCCardRecord.mV2GroupArray) {
					// Default names map back to IDs 4 to 7, and any other default name gets -1.
					// These names are not trimmed before they are stored, and duplicates are
					// matched ignoring case.
					for (String group:v2grp.mDefaults) {
		                boolean b = false;
						for (GroupModel group1:groups1) {
							if (group1.mNameExt.equalsIgnoreCase(group)) {
								b = true;
								break;
							}
						}
						if ((b == false) && (group.trim().length() > 0)) {
							GroupModel group1 = new GroupModel();
							group1.mNameExt = group;
							group1.mName = group + DateTimeUtil.getCurrentUnixTime();
							if (group.equalsIgnoreCase("My Contacts(Gmail)") == true) {
								group1.mID = 4;
							} else if (group.equalsIgnoreCase("Friends(Gmail)") == true) {
								group1.mID = 5;
							} else if (group.equalsIgnoreCase("Family(Gmail)") == true) {
								group1.mID = 6;
							} else if (group.equalsIgnoreCase("Coworkers(Gmail)") == true) {
								group1.mID = 7;
							} else {
								group1.mID = -1;
							}
							groups1.add(group1);
						}
					}
					for (String group:v2grp.mDefines) {
						group = group.trim();
						if (group.length() > 0) {
							boolean b = false;
							for (GroupModel group1:groups1) {
								if (group1.mNameExt.equals(group)) {
									b = true;
									break;
								}
							}
							if (b == false) {
								boolean b1 = false;
								// "Unfiled", "Other Contacts" and any name in groupString become
								// group 100 instead of a named group.
								if (group.equalsIgnoreCase("Unfiled") ||
										group.equalsIgnoreCase("Other Contacts")) {
									b1 = true;
								} else {
									for (int i = 0; i < groupString.length; i++) {
										if (group.equalsIgnoreCase(groupString[i])) {
											b1 = true;
											break;
										}
									}
								}
								if (b1 == true) {
									GroupModel group1 = new GroupModel();
									group1.mID = 100;
									groups1.add(group1);	
								} else {
									GroupModel group1 = new GroupModel();
									group1.mNameExt = group;
									group1.mName = group + DateTimeUtil.getCurrentUnixTime();
									group1.mID = -1;
									groups1.add(group1);
								}
							}
						}
					}
				}
			}
		}
		// b and b1 make each tag count once, however many times it repeats in the record.
		boolean b = false;
		boolean b1 = false;
		for (WCXFModel.WCCardTag tag:wcxfModel.mWCCardRecord.mTagArray) {
			if (tag.mName != null) {
				if (b == false && tag.mName.equals("FAVOR")) {
					b = true;
					boolean b2 = false;
					for (GroupModel group1:groups1) {
						if (group1.mID == 2) {
							b2 = true;
							break;
						}
					}
					if (b2 == false) {
						GroupModel group1 = new GroupModel();
						group1.mID = 2;
						groups1.add(group1);
						// count tracks only tag groups added by this loop; groups found already in
						// the list do not count.
						count++;
					}
				} else if (b1 == false && tag.mName.equals("unVRF")) {
					b1 = true;
					boolean b2 = false;
					for (GroupModel group1:groups1) {
						if (group1.mID == 3) {
							b2 = true;
							break;
						}
					}
					if (b2 == false) {
						GroupModel group1 = new GroupModel();
						group1.mID = 3;
						groups1.add(group1);
						count++;
					}
				}
			}
		}
		
		// Equal counts mean every entry came from the tag loop, or the list is empty.
		if (count == groups1.size()) {
			GroupModel group = new GroupModel();
			group.mID = 100;
			groups1.add(group);
		}
		return groups1;
	}

	/**
	 * Returns the header's card count without reading any records, or the first negative native
	 * code from the open, the root read or the close.
	 */
	public static int getWCXFRecordNumber(String head) {
		int ret = 0;
		ret = JNISDK_WCXF.OpenWCXFFile(head.getBytes(), 0);
		if (ret >= 0) {
			WCXFModel wcxfModel = new WCXFModel("Front", "Back", "Photo");
			ret = JNISDK_WCXF.GetRootInfo(wcxfModel);
			if (ret >= 0) {
				ret = JNISDK_WCXF.CloseWCXFFile(0);
				if (ret >= 0) {
					ret = wcxfModel.mWCXFHeaderInfo.mCardCount;
				}
			}
		}
		return ret;
	}
	
	/**
	 * When only the full name is present, fills first and last from it. A Han name with two or
	 * three characters takes the first character as the surname; a longer one takes the first two;
	 * other names split on spaces.
	 */
	private static void splitOnlyFullName(WCXFModel wcxfModel) {
		// Only names whose first and last are both empty and whose full name is set are changed;
		// any other name is left alone.
		for (WCXFModel.WCCardName name:wcxfModel.mWCCardRecord.mNameArray) {
			String first = name.mFirst;
			String last = name.mLast;
			String full = name.mFull;
			if ((first == null || first.length() == 0)
                    && (last == null || last.length() == 0)
                    && full != null && full.length() > 0) {
				if (WCXF_IO.hasHanzi(full) == true) {
					if (full.length() > 1) {
						// start from empty parts so the concatenation below does not prefix "null"
						if (name.mFirst == null) {
							name.mFirst = "";
						}
						if (name.mLast == null) {
							name.mLast = "";
						}
					}
					if (full.length() == 1) {
						name.mFirst = full;
					} else if (full.length() == 2) {
						// For a Han name of two characters c0c1, the last name becomes c0 and the
						// first name c1.
						name.mFirst += ((full.toCharArray()))[1];
						name.mLast += ((full.toCharArray()))[0];
					} else if (full.length() == 3) {
						name.mFirst += ((full.toCharArray()))[1];
						name.mFirst += ((full.toCharArray()))[2];
						name.mLast += ((full.toCharArray()))[0];
					} else {
						// For four or more characters, the first two make the last name and the
						// rest the first name, so c0c1c2c3 gives last c0c1 and first c2c3.
						for (int i = 2; i < full.length(); i++) {
							name.mFirst += ((full.toCharArray())) [i];
						}
						name.mLast += ((full.toCharArray()))[0];
						name.mLast += ((full.toCharArray()))[1];
					}
				} else {
					// Splits on single spaces: the first word is the first name and all the rest
					// are joined with no space as the last name, so "A B C" gives first "A" and
					// last "BC". Two spaces in a row give empty parts.
					String[] arr = full.split(" ");
					if (arr.length == 1) {
						name.mFirst = arr[0];
					} else if (arr.length == 2) {
						name.mFirst = arr[0];
						name.mLast = arr[1];
					} else {
						name.mFirst = arr[0];
						name.mLast = arr[1];
						for (int i = 2; i < arr.length; i++) {
							name.mLast += arr[i];
						}
					}
				}
			}
		}
	}
	
    /**
     * True when any character falls in U+4E00 to U+9FA5, the main CJK Unified Ideographs block; it
     * returns at the first one found.
     */
    private static boolean hasHanzi(String str) {
		char chars[]=str.toCharArray();
		boolean b = false;
		for(char ch:chars) {
			if (ch >= 0x4E00 && ch <= 0x9FA5) {
                return true;
            }
		}
		return b;
	}

	/**
	 * True only when every listed array is empty and the note is empty or null. It returns false
	 * as soon as one group of fields has entries. Birthday, tags, groups, user-defined fields, sex
	 * and accounts are not looked at, so a record holding only those counts as empty.
	 */
	private static boolean emptyCard(WCXFModel wcxfModel) {
		int iCount = 0;
		iCount += wcxfModel.mWCCardRecord.mAddress.mHomeArray.size();
		iCount += wcxfModel.mWCCardRecord.mAddress.mWorkArray.size();
		iCount += wcxfModel.mWCCardRecord.mAddress.mOtherArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mPhone.mWorkArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mWorkFaxArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mGoogleVoiceArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mHomeFaxArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mHomeArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mIPhoneArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mMainArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mMobileArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mOtherArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mOtherFaxArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mPagerArray.size();
		iCount += wcxfModel.mWCCardRecord.mPhone.mPrimaryArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mCompanyArray.size();
		iCount += wcxfModel.mWCCardRecord.mDepartmentArray.size();
		iCount += wcxfModel.mWCCardRecord.mPositionArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mEmail.mHomeArray.size();
		iCount += wcxfModel.mWCCardRecord.mEmail.mWorkArray.size();
		iCount += wcxfModel.mWCCardRecord.mEmail.mOtherArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mNameArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mUnifiedBusinessNumberArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mDate.mAnniversaryArray.size();
		iCount += wcxfModel.mWCCardRecord.mDate.mOtherArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mURL.mBlogArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mFacebookArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mHomeArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mHomePageArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mLinkedInArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mOtherArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mPlurkArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mProfileArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mTwitterArray.size();
		iCount += wcxfModel.mWCCardRecord.mURL.mWorkArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mSkypeArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mNickNameArray.size();
		if (iCount > 0)
			return false;
		// The note is a single string rather than an array, so it is tested directly instead of
		// being added to the running count.
		if (wcxfModel.mWCCardRecord.mNote != null && wcxfModel.mWCCardRecord.mNote.length() > 0) {
			return false;
		}
		iCount += wcxfModel.mWCCardRecord.mIM.mHome.mAIMArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mHome.mGoogleTalkArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mHome.mICQArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mHome.mJabberArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mHome.mMSNArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mHome.mQQArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mHome.mYahooMessengerArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mIM.mWork.mAIMArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mWork.mGoogleTalkArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mWork.mICQArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mWork.mJabberArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mWork.mMSNArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mWork.mQQArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mWork.mYahooMessengerArray.size();
		if (iCount > 0)
			return false;
		iCount += wcxfModel.mWCCardRecord.mIM.mOther.mAIMArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mOther.mGoogleTalkArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mOther.mICQArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mOther.mJabberArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mOther.mMSNArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mOther.mQQArray.size();
		iCount += wcxfModel.mWCCardRecord.mIM.mOther.mYahooMessengerArray.size();
		if (iCount > 0)
			return false;
		return true;
	}
}
