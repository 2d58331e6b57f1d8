/*
 * Imports business cards parsed into a WCXFModel into the app's SQLite tables: WCCard gets one
 * summary row per group and WCCardField gets one row per field value. The duplicate checks run
 * before a save. findDuplicateCardByCardID matches by card ID against the database or an in-memory
 * list, and findDuplicateCardByInfo matches by name and then by email or company. Both return a
 * DUPLICATE_STATUS code taken from comparing modification time strings. saveWCXFModel writes the
 * card and hands repeated field kinds to the insert helpers, all of which use the static mSQL
 * connection from DatabaseBase. Without a license, name, company, address, phone and other field
 * values first pass through JNISDK_LITE.Protection, keyed by a session ID.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenvetia.bcr.wcxf.WCXFModel;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cpn.JNISDK_CPN;
import com.zenvetia.lite.JNISDK_LITE;

import java.util.ArrayList;
import java.util.LinkedList;

public class WCXF extends DatabaseBase {

	/**
	 * Result codes shared by the duplicate checks. DUPLICATE_SAME means equal modification times,
	 * DUPLICATE_CANCEL means the stored time string is greater, and DUPLICATE_REPLACE means the
	 * incoming one is greater. NOT_FOUND means no card matched, and NONE is what
	 * findDuplicateCardByInfo returns when nothing matched.
	 */
	public static final class DUPLICATE_STATUS {
		public final static int ERROR = -1;
		public final static int NONE = 0;
		public final static int DUPLICATE_SAME = 1;
		public final static int DUPLICATE_REPLACE = 2;
		public final static int DUPLICATE_CANCEL = 3;
		public final static int NOT_FOUND = 4;
	}
	
	/**
	 * Looks up every WCCard row with this CardID (one row exists per group the card is in) and
	 * compares each row's ModifiedTime with the incoming time. It appends the GroupID of rows
	 * whose time differs to groups, so the caller can reuse the stored card's groups. modifiedTime
	 * must be non-null, because replace is called on it unconditionally.
	 */
	public static int findDuplicateCardByCardID(String cardID, String modifiedTime, ArrayList<GroupModel> groups) {
		int result = DUPLICATE_STATUS.NOT_FOUND;
		// Without an open database the method reports NOT_FOUND rather than failing.
		if(mSQL == null)
			return result;

		Cursor cursor = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=?", new String[]{String.valueOf(cardID)});

		if (cursor != null && cursor.getCount() > 0) {
			// compare starts at 0, so if every matching row has a null ModifiedTime, neither
			// branch after the loop fires and the result stays NOT_FOUND.
			int compare = 0;
			// The modified time of coming card.
			String cardModifyTime = modifiedTime.replace("", " ");
			cardModifyTime = cardModifyTime.replace("", "");
			// Rows with null times are skipped. A row with an equal time ends the scan with
			// DUPLICATE_SAME, and a differing row only records its group.
			while (cursor.moveToNext()) {
				String modifiedTimeInDB = cursor.getString(cursor.getColumnIndex("ModifiedTime"));
	
				if(modifiedTimeInDB == null) {
					continue;
				}
	
				modifiedTimeInDB = modifiedTimeInDB.replace("", " ");
				modifiedTimeInDB = modifiedTimeInDB.replace("", "");
	
				// Case-insensitive lexicographic comparison of the two normalized strings, so
				// "greater" means a later string in sort order, not a parsed date.
				compare = modifiedTimeInDB.compareToIgnoreCase(cardModifyTime);
				if(compare == 0) {
					result = DUPLICATE_STATUS.DUPLICATE_SAME;
					break;
				}
				else {
					//Duplicate card(different time)
					String groupId = cursor.getString(cursor.getColumnIndex("GroupID"));
					// Group IDs are parsed with Integer.valueOf, so a non-numeric GroupID value
					// throws NumberFormatException here.
					if (groupId != null && groupId.length() > 0){
						GroupModel group = new GroupModel();
						group.mID = Integer.valueOf(groupId);
						groups.add(group);
					}
				}
			}
	
			// Only the compare value from the last row with a time decides. For example, rows with
			// times A < incoming and then B > incoming give DUPLICATE_CANCEL, even though the
			// first row was older.
			if(compare > 0) {
				result = DUPLICATE_STATUS.DUPLICATE_CANCEL;
			}
			else if(compare < 0) {
				result = DUPLICATE_STATUS.DUPLICATE_REPLACE;
			}
		}

		// The cursor is closed on every path that opened one, including the NOT_FOUND case with
		// zero rows.
		if (cursor != null)
			cursor.close();
		return result;
	}

	/**
	 * Same check against an in-memory card list instead of the database. The first card whose mID
	 * equals cardID decides the result, and the loop breaks after it whether or not the times
	 * match.
	 */
	public static int findDuplicateCardByCardID(String cardID, String modifiedTime, LinkedList<CardModel> cardList, 
			ArrayList<GroupModel> groups) {
		int result = DUPLICATE_STATUS.NOT_FOUND;
		// The modified time of coming card.
		String cardModifyTime = modifiedTime.replace("", " ");
		cardModifyTime = cardModifyTime.replace("", "");
		for (CardModel card : cardList) {
			// compareTo == 0 is an exact, case-sensitive ID match; card.mID must be non-null.
			if (card.mID.compareTo(cardID) == 0){//card ID
				String modifiedTimeInDB = card.mModifiedTime.replace("", " ");
				modifiedTimeInDB = modifiedTimeInDB.replace("", "");
				
				// The result comes from the single matched card, with no aggregation as in the
				// database version: equal gives SAME, a greater stored string gives CANCEL, a
				// smaller one gives REPLACE.
				int compare = modifiedTimeInDB.compareToIgnoreCase(cardModifyTime);
				if(compare == 0) {
					result = DUPLICATE_STATUS.DUPLICATE_SAME;
					break;
				}
				else {
					if(compare > 0) {
						result = DUPLICATE_STATUS.DUPLICATE_CANCEL;
					}
					else if(compare < 0) {
						result = DUPLICATE_STATUS.DUPLICATE_REPLACE;
					}
					
					// Only groups with a positive ID are copied, and they are copied as fresh
					// GroupModel objects holding just mID, so the caller never shares the card's
					// own group objects.
					for (GroupModel group : card.mGroups) {//group
						if (group == null || group.mID <= 0){
							continue;
						}
						
						GroupModel new_group = new GroupModel();
						new_group.mID = group.mID;
						groups.add(new_group);
					}
					
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Finds a stored card that looks like the incoming record. It first gathers candidate IDs by
	 * exact first and last name from cardList, then loads each candidate fully and looks for a
	 * shared email (work, then home, then other) or company name. The first category that produces
	 * a match sets the result through compareModifiedTime. NONE means no name match or no shared
	 * email or company.
	 */
	public static int findDuplicateCardByInfo(Context context, WCXFModel aWCXFModel, LinkedList<CardModel> cardList) {
		ArrayList<String> cardIDs = new ArrayList<String>();
		WCXFModel.WCCardRecord wcCardRecord = aWCXFModel.mWCCardRecord;
		// A record with no names is matched to at most one stored card, the first one whose first
		// and last names are both invalid per StringUtil.isValid.
		if (wcCardRecord.mNameArray.size() <= 0){
			// No name: take the first card that has no name either.
			for(CardModel cardModel : cardList)
				if (!cardIDs.contains(cardModel.mID) && !StringUtil.isValid(cardModel.mFirstName) && !StringUtil.isValid(cardModel.mLastName)) {
					cardIDs.add(cardModel.mID);
					break;
				}
		}
		else {
			// For each incoming name, the first not-yet-chosen card with the same first and last
			// name is taken. With two identical incoming names, the second one picks a different
			// stored card, so each name adds at most one candidate.
			for (WCXFModel.WCCardName wcCardName : wcCardRecord.mNameArray) {
				String firstName = StringUtil.filterNull(wcCardName.mFirst);
				String lastName = StringUtil.filterNull(wcCardName.mLast);
	
				// The middle name is not compared.
				for(CardModel cardModel : cardList)
					if (!cardIDs.contains(cardModel.mID) && firstName.equals(cardModel.mFirstName) && lastName.equals(cardModel.mLastName)) {
						cardIDs.add(cardModel.mID);
						break;
					}
			}
		}

		int result = DUPLICATE_STATUS.NONE;
		if(cardIDs.size() != 0) {

			ArrayList<CardModel> resultModels = new ArrayList<CardModel>();
			for(String cardID : cardIDs) {
				// Candidates are reloaded through Card.queryCompletedCard so that their normalized
				// field lists are filled in. The code indexes those lists below and assumes a
				// non-null card comes back.
				CardModel cardModel = Card.queryCompletedCard(context, cardID);
				resultModels.add(cardModel);
			}

			// email (Work/Home/Other)
			if(wcCardRecord.mEmail.mWorkArray.size() > 0) {
				for(CardModel cardModel : resultModels) {
					// Normalized field list 2 holds the stored card's email values and is matched
					// against the incoming work emails, ignoring case. Empty stored values are
					// skipped.
					for(CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(2)) {
						if(cardFieldModel.mValue != null && cardFieldModel.mValue.length() > 0) {
							inner: for(String email : wcCardRecord.mEmail.mWorkArray) {
								if(email != null && email.equalsIgnoreCase(cardFieldModel.mValue)) {
									// There is no outer break, so a later matching candidate
									// overwrites this result. The last match found in the
									// work-email pass wins.
									result = compareModifiedTime(cardModel.mModifiedTime, wcCardRecord.mModifiedTime.getDateString());
									break inner;
								}
							}
						}
					}
				}
			}
			// Home emails are tried only when the work-email pass found nothing. The same gate
			// applies to the other-email and company passes below.
			if(result == DUPLICATE_STATUS.NONE && wcCardRecord.mEmail.mHomeArray.size() > 0) {
				for(CardModel cardModel : resultModels) {
					for(CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(2)) {
						if(cardFieldModel.mValue != null && cardFieldModel.mValue.length() > 0) {
							inner: for(String email : wcCardRecord.mEmail.mHomeArray) {
								if(email != null && email.equalsIgnoreCase(cardFieldModel.mValue)) {
									result = compareModifiedTime(cardModel.mModifiedTime, wcCardRecord.mModifiedTime.getDateString());
									break inner;
								}
							}
						}
					}
				}
			}
			if(result == DUPLICATE_STATUS.NONE && wcCardRecord.mEmail.mOtherArray.size() > 0) {
				for(CardModel cardModel : resultModels) {
					for(CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(2)) {
						if(cardFieldModel.mValue != null && cardFieldModel.mValue.length() > 0) {
							inner: for(String email : wcCardRecord.mEmail.mOtherArray) {
								if(email != null && email.equalsIgnoreCase(cardFieldModel.mValue)) {
									result = compareModifiedTime(cardModel.mModifiedTime, wcCardRecord.mModifiedTime.getDateString());
									break inner;
								}
							}
						}
					}
				}
			}
			// company
			if(result == DUPLICATE_STATUS.NONE && wcCardRecord.mCompanyArray.size() > 0) {
				for(CardModel cardModel : resultModels) {
					// Company names are compared against normalized field list 3, ignoring case.
					// This is the last fallback after all three email categories.
					for(CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(3)) {
						if(cardFieldModel.mValue != null && cardFieldModel.mValue.length() > 0) {
							inner: for(WCXFModel.WCCardCompany wcCardCompany : wcCardRecord.mCompanyArray) {
								if(wcCardCompany.mName != null && wcCardCompany.mName.equalsIgnoreCase(cardFieldModel.mValue)) {
									result = compareModifiedTime(cardModel.mModifiedTime, wcCardRecord.mModifiedTime.getDateString());
									break inner;
								}
							}
						}
					}
				}
			}			
		}
		return result;
	}

	/**
	 * Maps two modification time strings to a DUPLICATE_STATUS: equal gives SAME, a greater stored
	 * time gives CANCEL, a greater incoming time gives REPLACE. Each string is normalized
	 * separately and may be null.
	 */
	private static int compareModifiedTime(String time1, String time2) {
		int result = DUPLICATE_STATUS.ERROR;
		int compareResult = DUPLICATE_STATUS.NOT_FOUND;

		// Modify time in DB.
		String modifiedTimeInDB = time1;
		// Modify time of coming card
		String cardModifyTime = time2;

		if(modifiedTimeInDB != null) {
			modifiedTimeInDB = modifiedTimeInDB.replace("", " ");
			modifiedTimeInDB = modifiedTimeInDB.replace("", "");
		}

		if(cardModifyTime != null) {
			cardModifyTime = cardModifyTime.replace("", " ");
			cardModifyTime = cardModifyTime.replace("", "");
		}

		// A missing time leaves compareResult at NOT_FOUND, which counts as cancel: the stored
		// card is kept.
		if(modifiedTimeInDB != null && cardModifyTime != null) {
			// Both strings are normalized the same way before comparing, so the comparison is
			// lexicographic and case-insensitive, as in findDuplicateCardByCardID.
			compareResult = modifiedTimeInDB.compareToIgnoreCase(cardModifyTime);
		}

		if(compareResult == 0) {
			result = DUPLICATE_STATUS.DUPLICATE_SAME;
		}
		else {
			if(compareResult > 0) {
				result = DUPLICATE_STATUS.DUPLICATE_CANCEL;
			}
			else if(compareResult < 0) {
				result = DUPLICATE_STATUS.DUPLICATE_REPLACE;
			}
		}

		return result;
	}

	private static ArrayList<String> queryCardIDbyName(String firstName, String lastName) {
		ArrayList<String> cardIDs = new ArrayList<String>();

		if(firstName != null)
			firstName = firstName.replace("'", "''");
		if(lastName != null)
			lastName = lastName.replace("'", "''");

		Cursor cardIDCursor = mSQL.rawQuery("SELECT DISTINCT CardID" +
				" FROM WCCardField" +
				" WHERE (Data2='" + firstName + "' OR Data2 IS NULL) AND " +
				"(Data4='" + lastName + "'" + " OR Data4 IS NULL) AND " +
				"FieldType='1'", null);
		if(cardIDCursor != null) {
			while(cardIDCursor.moveToNext()) {
				String cardID = cardIDCursor.getString(cardIDCursor.getColumnIndex("CardID"));
				if(cardID != null && cardID.length() > 0)
					cardIDs.add(cardID);
			}
			cardIDCursor.close();
		}

		return cardIDs;
	}

	/**
	 * Writes one incoming card: a WCCard row per group, then WCCardField rows for user-defined
	 * fields, names, addresses, companies, departments, positions, phones, URLs, emails, IMs,
	 * business numbers, the note, dates, gender and a hidden status field. It returns true once
	 * the hidden field has been attempted. It returns false if an insert it checks directly fails,
	 * if an exception is thrown, or if the license check fails and JNISDK_LITE.GetCount returns 0
	 * or less. This method opens no transaction, so rows written before a failure are not removed
	 * here.
	 */
	public static boolean saveWCXFModel(Context context, WCXFModel aWCXFModel, ArrayList<GroupModel> groups) {
		int language = VersionManager.getLiteLanguage(context);
		// The account bytes passed to every Protection call come from the in-app purchase account
		// on one market and the buy account on the others.
		String account = VersionManager.isAmazonMarket(context) ? AppPreferenceManager.getInstance().getIAPAccount(context) : VersionManager.getBuyAccount(context);
		byte[] path = FileManager.PRIVATE_ROOT_PATH.getBytes();
		byte[] acc = account.getBytes();
		int inputNumbers = JNISDK_LITE.GetCount(path, 2);
		// Saving goes ahead if the app is licensed, or if an unlicensed build still has a positive
		// count from JNISDK_LITE.GetCount.
		if(ProtectionUtil.checkLicense(context) || inputNumbers > 0) {
			try {
				WCXFModel.WCCardRecord wcCardRecord = aWCXFModel.mWCCardRecord;
				String wcString = "";

				// Only the first PP account is used. It is saved through MySetting.updateData and
				// kept in wcString for the hidden status field, which otherwise gets an empty
				// PPID.
				if(wcCardRecord.mPPAccountArray.size() > 0) {
					for(String ppAccount : wcCardRecord.mPPAccountArray) {
						wcString = ppAccount;
						MySetting.updateData(102, ppAccount);
						break;
					}
				}

				// The trimmed unique ID becomes the CardID of every row written below, so leading
				// or trailing spaces in the record never reach the database.
				String cardID = wcCardRecord.mUniqueID.trim();
				String sessionID = cardID;

				// With a license, the session ID is the 22-character buffer filled by
				// JNISDK_LITE.EncodeID. Otherwise it stays equal to the card ID.
				if(ProtectionUtil.checkLicense(context)) {
					char[] id = new char[22];
					JNISDK_LITE.EncodeID(cardID.toCharArray(), cardID.length(), id);
					String temp = String.valueOf(id);
					sessionID = temp;
				}
				boolean isCarbonFavoriteCard = false;
				boolean isPPFavoriteCard = false;

				//One card row per group
				for(GroupModel groupModel : groups) {
					ContentValues cardValues = new ContentValues();
					cardValues.put("GroupID", groupModel.mID);

					// Group 2 also ensures a favorite preference entry for the card. Groups 2 and
					// 3 set the two flags that later become bits in the hidden TAG value.
					if(groupModel.mID == 2) {
						Card.insertFavoritePrefIfNotExist(cardID);
						isCarbonFavoriteCard = true;
					}
					else if(groupModel.mID == 3) {
						isPPFavoriteCard = true;
					}

					// Display columns come from the first name entry only. Any further names
					// appear only as WCCardField rows.
					if(wcCardRecord.mNameArray.size() > 0) {
						//Name
						String first = wcCardRecord.mNameArray.get(0).mFirst;
						String last = wcCardRecord.mNameArray.get(0).mLast;
						String middle = wcCardRecord.mNameArray.get(0).mMiddle;
						String fullName = wcCardRecord.mNameArray.get(0).mFull;

						// The stored FirstName combines the first and middle names through
						// CardModelManager.getCombinedFirstName. The middle name therefore has no
						// WCCard column of its own.
						String combinedFirstName = CardModelManager.getCombinedFirstName(first, middle);
						first = StringUtil.filterNull(combinedFirstName);
						// Protection pattern used throughout: the output buffer is one char longer
						// than the input, and the stored value is the input-length run starting at
						// index 1, so slot 0 of the buffer is never stored.
						char[] retValue = new char[first.length() + 1];
						if(ProtectionUtil.checkLicense(context)) {
							cardValues.put("FirstName", first);
						}
						else {
							JNISDK_LITE.Protection(path, acc, language, first.toCharArray(), first.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
							String temp = String.valueOf(retValue, 1, first.length());
							combinedFirstName = temp;
							cardValues.put("FirstName", combinedFirstName);
						}

						last = StringUtil.filterNull(last);
						if(ProtectionUtil.checkLicense(context)) {
							cardValues.put("LastName", last);
						}
						else {
							retValue = new char [last.length()+1];
							JNISDK_LITE.Protection(path, acc, language, last.toCharArray(), last.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
							String temp = String.valueOf(retValue, 1, last.length());
							cardValues.put("LastName", temp);
						}

						fullName = StringUtil.filterNull(fullName);
						if(ProtectionUtil.checkLicense(context)) {
							cardValues.put("DisplayName", fullName);
						}
						else {
							retValue = new char [fullName.length()+1];
							JNISDK_LITE.Protection(path, acc, language, fullName.toCharArray(), fullName.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
							String temp = String.valueOf(retValue, 1, fullName.length());
							cardValues.put("DisplayName", temp);
						}

						//Card Section title: firstName.
						String headerSectionTitle = "";
						// The first-name section title takes its leading character from the
						// phonetic middle, then the phonetic first name, for CJK names. For other
						// names only the phonetic first name is used. 0xffff is passed when there
						// is no phonetic hint, and an empty char array when there is no name at
						// all.
						if(CardModelManager.isCJKString(combinedFirstName)) {//CJK
							if(combinedFirstName != null && combinedFirstName.length() > 0) {
								char phoneticBeginWord = 0xffff;
								if(wcCardRecord.mNameArray.get(0).mPhoneticMiddle != null && wcCardRecord.mNameArray.get(0).mPhoneticMiddle.length() > 0) {
									phoneticBeginWord = wcCardRecord.mNameArray.get(0).mPhoneticMiddle.charAt(0);
								}
								else if(wcCardRecord.mNameArray.get(0).mPhoneticFirst != null && wcCardRecord.mNameArray.get(0).mPhoneticFirst.length() > 0) {
									phoneticBeginWord = wcCardRecord.mNameArray.get(0).mPhoneticFirst.charAt(0);
								}
								headerSectionTitle = CardModelManager.getPhoneticSection(context, combinedFirstName.toCharArray(), phoneticBeginWord);
							}
							else {
								char phoneticBeginWord = 0xffff;
								headerSectionTitle = CardModelManager.getPhoneticSection(context, new char[]{}, phoneticBeginWord);//No firstName.
							}
						}
						else {
							if(wcCardRecord.mNameArray.get(0).mFirst != null && wcCardRecord.mNameArray.get(0).mFirst.length() > 0) {//Non-CJK
								char phoneticBeginWord = 0xffff;
								if(wcCardRecord.mNameArray.get(0).mPhoneticFirst != null && wcCardRecord.mNameArray.get(0).mPhoneticFirst.length() > 0) {
									phoneticBeginWord = wcCardRecord.mNameArray.get(0).mPhoneticFirst.charAt(0);
								}
								headerSectionTitle = CardModelManager.getPhoneticSection(context, wcCardRecord.mNameArray.get(0).mFirst.toCharArray(), phoneticBeginWord);
							}
							else {
								char phoneticBeginWord = 0xffff;
								headerSectionTitle = CardModelManager.getPhoneticSection(context, new char[]{}, phoneticBeginWord);//No firstName.
								
							}
						}
						cardValues.put("FirstNameSectionTitle", headerSectionTitle);

						//Card-Section content: lastName
						String headerLastNameSectionTitle = "";
						// The last-name section title follows the same rule, using the phonetic
						// last name as the optional leading character.
						if(wcCardRecord.mNameArray.get(0).mLast != null && wcCardRecord.mNameArray.get(0).mLast.length() > 0) {
							char phoneticBeginWord = 0xffff;
							if(wcCardRecord.mNameArray.get(0).mPhoneticLast != null && wcCardRecord.mNameArray.get(0).mPhoneticLast.length() > 0) {
								phoneticBeginWord = wcCardRecord.mNameArray.get(0).mPhoneticLast.charAt(0);
							}
							headerLastNameSectionTitle = CardModelManager.getPhoneticSection(context, wcCardRecord.mNameArray.get(0).mLast.toCharArray(), phoneticBeginWord);
						}
						else {
							char phoneticBeginWord = 0xffff;
							headerLastNameSectionTitle = CardModelManager.getPhoneticSection(context, new char[]{}, phoneticBeginWord);//No lastName.
						}
						cardValues.put("LastNameSectionTitle", headerLastNameSectionTitle);
					}

					// Company display columns and the company section title use only the first
					// company entry. The section title is built from the trimmed company name from
					// CardModelManager.getTrimCompany.
					if(wcCardRecord.mCompanyArray.size() > 0) {
						String displayCompany = wcCardRecord.mCompanyArray.get(0).mName;
						String displayCompanyPhonetic = wcCardRecord.mCompanyArray.get(0).mPhonetic;

						String headerCompanySectionTitle = "";
						if(displayCompany != null && displayCompany.length() > 0) {
							displayCompany = StringUtil.filterNull(displayCompany);
							if(ProtectionUtil.checkLicense(context)) {
								cardValues.put("DisplayCompany", displayCompany);
							}
							else {
								char[] retValue = new char [displayCompany.length()+1];
								JNISDK_LITE.Protection(path, acc, language, displayCompany.toCharArray(), displayCompany.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
								String temp = String.valueOf(retValue, 1, displayCompany.length());
								cardValues.put("DisplayCompany", temp);
								displayCompany = temp;
							}

							char phoneticBeginWord = 0xffff;
							if(displayCompanyPhonetic != null && displayCompanyPhonetic.length() > 0) {
								phoneticBeginWord = displayCompanyPhonetic.charAt(0);
							}

							// In the unlicensed path displayCompany was reassigned to the
							// Protection output just above, so that value is what gets trimmed
							// here.
							String trimCompanyString = CardModelManager.getTrimCompany(displayCompany);
							headerCompanySectionTitle = CardModelManager.getPhoneticSection(context, trimCompanyString.toCharArray(), phoneticBeginWord);
						}
						else {
							char phoneticBeginWord = 0xffff;
							headerCompanySectionTitle = CardModelManager.getPhoneticSection(context, new char[]{}, phoneticBeginWord);//No company.
						}
						cardValues.put("CompanySectionTitle", headerCompanySectionTitle);
					}

					//Position
					if(wcCardRecord.mPositionArray.size() > 0) {
						// DisplayJobTitle is written as given, without the Protection step applied
						// to the other display columns.
						String jobTitle = wcCardRecord.mPositionArray.get(0);
						cardValues.put("DisplayJobTitle", jobTitle);
					}

					//Address
					//Only the first work address is displayed.
					WCXFModel.WCCardAddressDetail displayWcCardAddressDetail = null;
					if(wcCardRecord.mAddress.mWorkArray.size() > 0) {
						displayWcCardAddressDetail = wcCardRecord.mAddress.mWorkArray.get(0);
					}

					// The display address is written only when the first work address yields a
					// non-empty map-searchable string. Home and other addresses never fill
					// DisplayAddress. Reserved2 takes the raw country code in both branches.
					if(displayWcCardAddressDetail != null) {
						String mapSearchableAddress = CardModelManager.getMapSearchableAddress(displayWcCardAddressDetail.mStreet, displayWcCardAddressDetail.mCity, displayWcCardAddressDetail.mState, displayWcCardAddressDetail.mZIP, displayWcCardAddressDetail.mCountryCode);
						if(mapSearchableAddress != null && mapSearchableAddress.length() > 0) {
							mapSearchableAddress = StringUtil.filterNull(mapSearchableAddress);
							if(ProtectionUtil.checkLicense(context)) {
								cardValues.put("DisplayAddress", mapSearchableAddress);
								cardValues.put("Reserved2", displayWcCardAddressDetail.mCountryCode);	
							}
							else {
								char[] retValue = new char [mapSearchableAddress.length()+1];
								JNISDK_LITE.Protection(path, acc, language, mapSearchableAddress.toCharArray(), mapSearchableAddress.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
								String temp = String.valueOf(retValue, 1, mapSearchableAddress.length());
								cardValues.put("DisplayAddress", temp);
								cardValues.put("Reserved2", displayWcCardAddressDetail.mCountryCode);
							}

							cardValues.put("DisplayGPS", 0);
							cardValues.put("Reserved1", 0);
						}
					}

					//Time: CreateTime / ModifiedTime / RecognizedTime
					String timeNow = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'");
					String createTime = wcCardRecord.mCreateTime.getDateString();
					String modifiedTime = wcCardRecord.mModifiedTime.getDateString();
					String recognizedTime = wcCardRecord.mRecognizedTime.getDateString();

					// Missing times fall back to the current UTC-formatted time. Without a valid
					// create time all three times are reset together. Otherwise only the missing
					// modified or recognized time is filled, for example a record with only a
					// create time keeps it and gets now for the other two.
					if(!StringUtil.isValid(createTime)) {
						createTime = timeNow;
						modifiedTime = timeNow;
						recognizedTime = timeNow;
					}
					else {
						if(!StringUtil.isValid(modifiedTime)) {
							modifiedTime = timeNow;
						}
						if(!StringUtil.isValid(recognizedTime)) {
							recognizedTime = timeNow;
						}
					}

					cardValues.put("CardID", cardID);
					cardValues.put("CreateTime", createTime);
					cardValues.put("ModifiedTime", modifiedTime);
					cardValues.put("RecognizedTime", recognizedTime);

					//Recognized language
					cardValues.put("FrontRecogLang", wcCardRecord.mFrontRecogLang);
					cardValues.put("RearRecogLang", wcCardRecord.mBackRecogLang);

					// A failed WCCard insert aborts with false. WCCard rows already written for
					// earlier groups stay in place.
					long returnStatus = mSQL.insert("WCCard", null, cardValues);

					if(returnStatus == -1) {
						return false;
					}
				}

				ContentValues cardFieldValues = new ContentValues();
				// Field IDs start one above the current maximum and increase by one per row. This
				// local counter is shared across the user-defined, name, company, department and
				// position loops within this method.
				int MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				//User-define
				int fieldOrder = 1;
				// User-defined fields are stored with type 101, and their FieldOrder starts at 1
				// rather than 0. Each entry's mContent is overwritten in the model with the stored
				// (possibly protected) value.
				for(WCXFModel.WCCardUserDefine wcCardUserDefine : wcCardRecord.mUserDefineArray) {
					String content = StringUtil.filterNull(wcCardUserDefine.mContent);
					if(ProtectionUtil.checkLicense(context)) {
						wcCardUserDefine.mContent = content;
					}
					else {
						char[] retValue = new char [content.length()+1];
						JNISDK_LITE.Protection(path, acc, language, content.toCharArray(), content.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
						String temp = String.valueOf(retValue, 1, content.length());
						wcCardUserDefine.mContent = temp;
					}

					cardFieldValues.clear();
					cardFieldValues.put("CardID", cardID);
					cardFieldValues.put("FieldID", MAX_FIELD_ID++);
					cardFieldValues.put("FieldSource", 0);
					cardFieldValues.put("FieldType", 101);
					cardFieldValues.put("FieldOrder", fieldOrder++);
					cardFieldValues.put("FieldValue", wcCardUserDefine.mContent);
					cardFieldValues.put("Data1", wcCardUserDefine.mLabel);

					long returnStatus = mSQL.insert("WCCardField", null, cardFieldValues);
					if(returnStatus == -1) {
						return false;
					}
				}

				//Name
				int nameOrder = 0;
				// Each name becomes a type-1 row. The nickname at the same index goes into Data9
				// when one exists, for example two names and one nickname give only the first name
				// row a Data9.
				for(WCXFModel.WCCardName wcCardName : wcCardRecord.mNameArray) {
					cardFieldValues.clear();
					cardFieldValues.put("CardID", cardID);
					cardFieldValues.put("FieldID", MAX_FIELD_ID++);
					cardFieldValues.put("FieldSource", 0);
					cardFieldValues.put("FieldType", 1);
					cardFieldValues.put("ValueType", 4);
					cardFieldValues.put("FieldOrder", nameOrder);

					// FieldValue holds the full name built with mode 0, then "|" and the mode-1
					// form, unless the mode-0 form is empty. The separate name parts go
					// unprotected into Data1 to Data11.
					String fullName = CardModelManager.getCombinedFullName(context, wcCardName.mFirst, wcCardName.mMiddle, wcCardName.mLast, 0);
					if(fullName != null && fullName.length() > 0) {
						fullName += "|" + CardModelManager.getCombinedFullName(context, wcCardName.mFirst, wcCardName.mMiddle, wcCardName.mLast, 1);
					}
					fullName = StringUtil.filterNull(fullName);
					if(ProtectionUtil.checkLicense(context)) {
						//Don't need to do protection 
					}
					else {
						char[] retValue = new char[fullName.length()+1];
						JNISDK_LITE.Protection(path, acc, language, fullName.toCharArray(), fullName.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
						fullName = new String(retValue, 1, fullName.length());
					}
					cardFieldValues.put("FieldValue", fullName);
					cardFieldValues.put("Data1", wcCardName.mPrefix);
					cardFieldValues.put("Data2", wcCardName.mFirst);
					cardFieldValues.put("Data3", wcCardName.mMiddle);
					cardFieldValues.put("Data4", wcCardName.mLast);
					cardFieldValues.put("Data5", wcCardName.mSuffix);
					cardFieldValues.put("Data6", wcCardName.mPhoneticFirst);
					cardFieldValues.put("Data7", wcCardName.mPhoneticMiddle);
					cardFieldValues.put("Data8", wcCardName.mPhoneticLast);
					if(wcCardRecord.mNickNameArray.size() > 0 && nameOrder < wcCardRecord.mNickNameArray.size())
						cardFieldValues.put("Data9", wcCardRecord.mNickNameArray.get(nameOrder));
					cardFieldValues.put("Data10", wcCardName.mFull);
					cardFieldValues.put("Data11", wcCardName.mPhoneticFull);

					long returnStatus = mSQL.insert("WCCardField", null, cardFieldValues);
					if(returnStatus == -1) {
						return false;
					}

					nameOrder++;
				}

				//Address
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertAddress(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mAddress.mWorkArray, 301, MAX_FIELD_ID);

				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertAddress(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mAddress.mHomeArray, 302, MAX_FIELD_ID);

				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertAddress(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mAddress.mOtherArray, 303, MAX_FIELD_ID);

				//Company
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				int companyOrder = 0;
				// Company rows use type 2. Data11 is the card ID with the order number appended as
				// text, for example "abc" and order 0 give "abc0". A non-empty name is written
				// back into the model after the optional Protection step.
				for(WCXFModel.WCCardCompany wcCardCompany : wcCardRecord.mCompanyArray) {
					cardFieldValues.clear();
					cardFieldValues.put("CardID", cardID);
					cardFieldValues.put("FieldID", MAX_FIELD_ID++);
					cardFieldValues.put("FieldSource", 0);
					cardFieldValues.put("FieldType", 2);
					cardFieldValues.put("FieldSubtype", 0);
					cardFieldValues.put("ValueType", 4);
					cardFieldValues.put("FieldOrder", companyOrder);

					if(wcCardCompany.mName != null && wcCardCompany.mName.length() > 0) {
						String company = StringUtil.filterNull(wcCardCompany.mName);
						if(ProtectionUtil.checkLicense(context)) {
							wcCardCompany.mName = company;
						}
						else {
							char[] retValue = new char [company.length()+1];
							JNISDK_LITE.Protection(path, acc, language, company.toCharArray(), company.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
							String temp = String.valueOf(retValue, 1, company.length());
							wcCardCompany.mName = temp;
						}
					}
					cardFieldValues.put("FieldValue", wcCardCompany.mName);
					cardFieldValues.put("Data1", wcCardCompany.mPhonetic);
					// Department and position rows below use the same Data11 scheme, so the three
					// lists share keys such as "abc0". Only FieldType tells those rows apart.
					cardFieldValues.put("Data11",cardID + companyOrder);

					long returnStatus = mSQL.insert("WCCardField", null, cardFieldValues);
					if(returnStatus == -1) {
						return false;
					}
					companyOrder++;
				}

				//Department
				int departmentOrder = 0;
				// Departments continue the field ID counter left by the company loop, without
				// re-reading the maximum. Null or empty entries are inserted without filtering or
				// Protection.
				for(String department : wcCardRecord.mDepartmentArray) {
					cardFieldValues.clear();
					cardFieldValues.put("CardID", cardID);
					cardFieldValues.put("FieldID", MAX_FIELD_ID++);
					cardFieldValues.put("FieldSource", 0);
					cardFieldValues.put("FieldType", 4);
					cardFieldValues.put("FieldSubtype", 0);
					cardFieldValues.put("ValueType", 1);
					cardFieldValues.put("FieldOrder", departmentOrder);

					if(department != null && department.length() > 0) {
						department = StringUtil.filterNull(department);
						if(ProtectionUtil.checkLicense(context)) {
							//Don't need to do protection 
						}
						else {
							char[] retValue = new char [department.length()+1];
							JNISDK_LITE.Protection(path, acc, language, department.toCharArray(), department.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
							String temp = String.valueOf(retValue, 1, department.length());
							department = temp;
						}
					}

					cardFieldValues.put("FieldValue", department);
					cardFieldValues.put("Data11",cardID + departmentOrder);

					long returnStatus = mSQL.insert("WCCardField", null, cardFieldValues);

					if(returnStatus == -1) {
						return false;
					}
					departmentOrder++;
				}

				//Position
				int positionOrder = 0;
				// Positions are stored as type 5 with the same per-entry order and Data11 rules as
				// departments.
				for(String position : wcCardRecord.mPositionArray) {
					cardFieldValues.clear();
					cardFieldValues.put("CardID", cardID);
					cardFieldValues.put("FieldID", MAX_FIELD_ID++);
					cardFieldValues.put("FieldSource", 0);
					cardFieldValues.put("FieldType", 5);
					cardFieldValues.put("FieldSubtype", 0);
					cardFieldValues.put("ValueType", 1);
					cardFieldValues.put("FieldOrder", positionOrder);

					if(position != null && position.length() > 0) {
						position = StringUtil.filterNull(position);
						if(ProtectionUtil.checkLicense(context)) {
							//Don't need to do protection 
						}
						else {
							char[] retValue = new char [position.length()+1];
							JNISDK_LITE.Protection(path, acc, language, position.toCharArray(), position.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
							String temp = String.valueOf(retValue, 1, position.length());
							position = temp;
						}
					}

					cardFieldValues.put("FieldValue", position);
					cardFieldValues.put("Data11",cardID + positionOrder);
					long returnStatus = mSQL.insert("WCCardField", null, cardFieldValues);

					if(returnStatus == -1) {
						return false;
					}
					positionOrder++;
				}

				//Work Phone
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				// Phone subtypes are passed explicitly per list. All phone rows are type 6, and
				// insertPhone splits off extensions for only some of these subtypes.
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mWorkArray, 601, MAX_FIELD_ID);

				//Home Phone
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mHomeArray, 602, MAX_FIELD_ID);

				//Work Fax
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mWorkFaxArray, 607, MAX_FIELD_ID);

				//Home Fax
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mHomeFaxArray, 608, MAX_FIELD_ID);

				//Other Phone
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mOtherArray, 609, MAX_FIELD_ID);

				//iPhone
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mIPhoneArray, 605, MAX_FIELD_ID);

				//Mobile
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mMobileArray, 603, MAX_FIELD_ID);

				//Main
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mMainArray, 604, MAX_FIELD_ID);

				//GoogleVoice
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mGoogleVoiceArray, 611, MAX_FIELD_ID);

				//Pager
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertPhone(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mPhone.mPagerArray, 606, MAX_FIELD_ID);

				//Website Home
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				// URLs, emails, IMs and business numbers all go through insertGeneral with a field
				// type (8, 7, 9, 14) and a subtype. Skype is stored under the IM type with its own
				// subtype.
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mURL.mHomeArray, 8, 803, MAX_FIELD_ID);
				
				//Website Work
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mURL.mWorkArray, 8, 802, MAX_FIELD_ID);

				//Website Homepage
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mURL.mHomePageArray, 8, 801, MAX_FIELD_ID);

				//Website Blog
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mURL.mBlogArray, 8, 809, MAX_FIELD_ID);

				//Website Profile
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mURL.mProfileArray, 8, 810, MAX_FIELD_ID);

				//Website Other
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mURL.mOtherArray, 8, 804, MAX_FIELD_ID);

				//Email Home
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mEmail.mHomeArray, 7, 702, MAX_FIELD_ID);
				
				//Email Work
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mEmail.mWorkArray, 7, 701, MAX_FIELD_ID);

				//Email Other
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mEmail.mOtherArray, 7, 703, MAX_FIELD_ID);

				//IM Work AIM
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mIM.mWork.mAIMArray, 9, 908, MAX_FIELD_ID);
				
				//IM Work Google Talk
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mIM.mWork.mGoogleTalkArray, 9, 907, MAX_FIELD_ID);
				
				//IM Work ICQ
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mIM.mWork.mICQArray, 9, 904, MAX_FIELD_ID);
				
				//IM Work Jabber
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mIM.mWork.mJabberArray, 9, 906, MAX_FIELD_ID);
				
				//IM Work MSN
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mIM.mWork.mMSNArray, 9, 902, MAX_FIELD_ID);
				
				//IM Work QQ
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mIM.mWork.mQQArray, 9, 905, MAX_FIELD_ID);
				
				//IM Work Yahoo Messenger
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mIM.mWork.mYahooMessengerArray, 9, 903, MAX_FIELD_ID);
				
				//IM Skype
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mSkypeArray, 9, 901, MAX_FIELD_ID);
				
				//Business Number
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertGeneral(context, path, acc, language, sessionID,
						cardID, wcCardRecord.mUnifiedBusinessNumberArray, 14, 0, MAX_FIELD_ID);
				
				//Note
				if (wcCardRecord.mNote != null && wcCardRecord.mNote.length() > 0){
					ArrayList<String> note = new ArrayList<String>();
					note.add(wcCardRecord.mNote);
					MAX_FIELD_ID = Card.getMaxFieldID() + 1;
					insertGeneral(context, path, acc, language, sessionID,
							cardID, note, 11, 0, MAX_FIELD_ID);
				}
				//Date Anniversary			
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertDate(cardID,
						wcCardRecord.mDate.mAnniversaryArray, 10, 1002, MAX_FIELD_ID);
				
				//Date Other
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertDate(cardID,
						wcCardRecord.mDate.mOtherArray, 10, 1003, MAX_FIELD_ID);
				
				//Birthday
				if (wcCardRecord.mBirthday != null && wcCardRecord.mBirthday.mMonth > 0){
					ArrayList<WCXFModel.WCXFDate> birthday = new ArrayList<WCXFModel.WCXFDate>();
					birthday.add(wcCardRecord.mBirthday);
					MAX_FIELD_ID = Card.getMaxFieldID() + 1;
					insertDate(cardID,
							birthday, 10, 1001, MAX_FIELD_ID);
				}
				//Gender				
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;				
				insertSex(cardID, wcCardRecord.mSex, MAX_FIELD_ID);
				
				//ppext1
				String hiddenField = combinedHideField(aWCXFModel, isCarbonFavoriteCard, isPPFavoriteCard, wcString);
				MAX_FIELD_ID = Card.getMaxFieldID() + 1;
				insertHideField(context, path,acc,language,sessionID,cardID,hiddenField,MAX_FIELD_ID);

				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;

	}
	
	//combined hidden field
	private static String combinedHideField(WCXFModel aWCXFModel, boolean isCarbonFav, boolean isPPFav, String ppAccount){     	
     	String tagValue = "";
     	int tag = 0;
     	
     	if (isCarbonFav) tag = tag + 2;
     	if (isPPFav) tag = tag + 1;
     	
     	// With neither flag set, tagValue stays empty, and since it is never null the output still
     	// starts with "&TAG=*".
     	if (tag > 0){
     		tagValue = Integer.toBinaryString(tag);
     		// Left-pads the binary text to eight characters. The tag is at most 3, so the padding
     		// length never goes negative.
     		tagValue ="00000000".substring(0, 8-tagValue.length()) + tagValue;
     	}
     	
     	String cardStatus = "";
     	if (tagValue != null){
     		cardStatus += "&TAG=" + tagValue + "*";
     	}
     	cardStatus += "&PPID=" + ppAccount + "*";
     	cardStatus += "&FLANG=" + aWCXFModel.mWCCardRecord.mFrontRecogLang + "*";
     	cardStatus += "&RLANG=" + aWCXFModel.mWCCardRecord.mBackRecogLang + "*";
     	cardStatus += "&UDID1=*";
     	cardStatus += "&UDID2=*";
     	cardStatus += "&UDID3=*";
     	
     	return cardStatus;
	}
	
	//hidden field
	private static long insertHideField(Context context, byte[] path,
			byte[] acc, int language, String sessionID, String cardID,
			String source,int MAX_FIELD_ID) {
		
   	 // Stores the hidden status string as a type-102 row marked "[ppext1]" in Data1, with no
   	 // FieldOrder. The value is protected like the other fields when unlicensed.
   	 ContentValues cardFieldValues = new ContentValues();   	
   	 cardFieldValues.put("CardID", cardID);
		cardFieldValues.put("FieldID", MAX_FIELD_ID);
		cardFieldValues.put("FieldSource",0);
		cardFieldValues.put("FieldType",102);
		cardFieldValues.put("ValueType",1);
		cardFieldValues.put("Data1","[ppext1]");

		source = StringUtil.filterNull(source);
		if(ProtectionUtil.checkLicense(context)) {
			cardFieldValues.put("FieldValue",source);
		}
		else {
			char[] retValue = new char[source.length()+1];
			JNISDK_LITE.Protection(path, acc, language, source.toCharArray(), source.length(),
					sessionID.toCharArray(), sessionID.length(), retValue, 2);
			String temp = String.valueOf(retValue, 1, source.length());
			cardFieldValues.put("FieldValue",temp);
		}
		
		// The insert's row ID, or -1 on failure, is returned, but saveWCXFModel does not check it.
		return mSQL.insert("WCCardField", null, cardFieldValues);
	}

	//gender
	private static long insertSex(String cardID, String aSex,
			int MAX_FIELD_ID) {
		
		// Gender is stored as a type-12 row holding "0" or "1". aSex must be non-null, and the
		// method returns -1 when neither comparison matches and nothing is inserted.
		ContentValues cardFieldValues = new ContentValues();   	
	   	cardFieldValues.put("CardID", cardID);
			cardFieldValues.put("FieldID", MAX_FIELD_ID);
		cardFieldValues.put("FieldSource",0);
		cardFieldValues.put("FieldType",12);
		cardFieldValues.put("ValueType",1);
		
		long returnStatus = -1;
		if(aSex.equalsIgnoreCase("")){
			cardFieldValues.put("FieldValue","0");
			returnStatus = mSQL.insert("WCCardField", null, cardFieldValues);
		}
		else if(aSex.equalsIgnoreCase("")){
			cardFieldValues.put("FieldValue","1");
			returnStatus = mSQL.insert("WCCardField", null, cardFieldValues);
		}
		
		return returnStatus;
	}
	
	/**
	 * Inserts one row per date using the caller's field type and subtype. The value is each date's
	 * getDateString() with ValueType 3, and FieldOrder runs from 0.
	 */
	private static long insertDate(String aCardID, ArrayList<WCXFModel.WCXFDate> targetData,
			int aFieldType, int aFieldSubType, int MAX_FIELD_ID) {
		long ret = -1;
		ContentValues cardFieldValues = new ContentValues();
		int fieldOrder = 0;
		
		for(WCXFModel.WCXFDate wcXFDate : targetData) {
		    cardFieldValues.clear();
			cardFieldValues.put("CardID", aCardID);
			cardFieldValues.put("FieldID", MAX_FIELD_ID++);
			cardFieldValues.put("FieldSource", 0);
			cardFieldValues.put("FieldType", aFieldType);
			cardFieldValues.put("FieldSubtype", aFieldSubType);
			cardFieldValues.put("ValueType", 3);
			cardFieldValues.put("FieldOrder", fieldOrder++);
			cardFieldValues.put("FieldValue", wcXFDate.getDateString());
			
			ret = mSQL.insert("WCCardField", null, cardFieldValues);
			// Stops at the first failed insert and returns -1. An empty list also returns -1,
			// while a full success returns the last row ID.
			if(ret == -1)
				break;
		}
		return ret;
	}

	/**
	 * Generic single-value inserter for emails, URLs, IMs, business numbers and notes. Each string
	 * is filtered through StringUtil.filterNull, protected when unlicensed, and stored with
	 * ValueType 1.
	 */
	private static long insertGeneral(Context context, byte[] path,
			byte[] acc, int language, String sessionID, String cardID,
			ArrayList<String> targetData, int aFieldType,
			int aFieldSubType, int MAX_FIELD_ID) {
		long ret = -1;
		ContentValues cardFieldValues = new ContentValues();
		int fieldOrder = 0;
		
		for(String targetString : targetData) {
		    cardFieldValues.clear();
			cardFieldValues.put("CardID", cardID);
			cardFieldValues.put("FieldID", MAX_FIELD_ID++);
			cardFieldValues.put("FieldSource", 0);
			cardFieldValues.put("FieldType", aFieldType);
			cardFieldValues.put("FieldSubtype", aFieldSubType);
			cardFieldValues.put("ValueType", 1);
			cardFieldValues.put("FieldOrder", fieldOrder);

			targetString = StringUtil.filterNull(targetString);
			if(ProtectionUtil.checkLicense(context)) {
				cardFieldValues.put("FieldValue", targetString);
			}
			else {
				char[] retValue = new char [targetString.length()+1];
				JNISDK_LITE.Protection(path, acc, language, targetString.toCharArray(), targetString.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
				String temp = String.valueOf(retValue, 1, targetString.length());
				cardFieldValues.put("FieldValue", temp);
			}
			ret = mSQL.insert("WCCardField", null, cardFieldValues);
			if(ret == -1)
				break;
			// FieldOrder advances only after a successful insert. A failure breaks the loop with
			// ret == -1, which is also the result for an empty list.
			fieldOrder++;
		}
		return ret;
	}

	/**
	 * Inserts phone and fax numbers as type-6 rows, protecting each value when unlicensed, then
	 * for some subtypes separating the extension. Field IDs come from the caller's start value,
	 * and FieldOrder counts from 0.
	 */
	private static long insertPhone(Context context, byte[] path,
			byte[] acc, int language, String sessionID, String cardID,
			ArrayList<String> targetData,int aFieldSubType, int MAX_FIELD_ID) {
		long ret = -1;
		ContentValues cardFieldValues = new ContentValues();
		int fieldOrder = 0;
		
		for(String targetString : targetData) {
		    cardFieldValues.clear();
			targetString = StringUtil.filterNull(targetString);
			if(ProtectionUtil.checkLicense(context)) {
				//Don't need to do protection 
			}
			else {
				char[] retValue = new char [targetString.length()+1];
				JNISDK_LITE.Protection(path, acc, language, targetString.toCharArray(), targetString.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
				String temp = String.valueOf(retValue, 1, targetString.length());
				targetString = temp;
			}


			cardFieldValues.put("CardID", cardID);
			cardFieldValues.put("FieldID", MAX_FIELD_ID++);
			cardFieldValues.put("FieldSource", 0);
			cardFieldValues.put("FieldType", 6);
			cardFieldValues.put("FieldSubtype", aFieldSubType);
			cardFieldValues.put("ValueType", 1);
			cardFieldValues.put("FieldOrder", fieldOrder);
			
			// Extensions are split only for subtypes 607, 608, 601, 602 and 609, the work fax,
			// home fax, work, home and other lists in saveWCXFModel. Mobile, iPhone, main, Google
			// Voice and pager numbers are kept whole.
			if(aFieldSubType == 607 ||
					aFieldSubType == 608 ||
					aFieldSubType == 601 ||
					aFieldSubType == 602 ||					
					aFieldSubType == 609){
				char[] number = new char[targetString.length()+1];
				char[] extension = new char[targetString.length()+1];		
				
				// The extension is cut from the already protected text when unlicensed, since
				// Protection runs before this step.
				JNISDK_CPN.CutExtension(targetString.toCharArray(), number, extension);
				// Both buffers are one char longer than the input and zero-filled past what
				// CutExtension writes. trim() removes those trailing '\0' characters along with
				// spaces.
				targetString = String.valueOf(number).trim();
				String extensionString = String.valueOf(extension).trim();				
				
				// For example, number "1234" and extension "56" are stored as "1234,56". With no
				// extension, only the number is stored.
				if(extensionString != null && extensionString.length() > 0){
					// Append the extension after a comma.
					targetString = targetString + "," + extensionString;
				}
			}
			cardFieldValues.put("FieldValue", targetString);
			ret = mSQL.insert("WCCardField", null, cardFieldValues);
			if(ret == -1)
				break;
			fieldOrder++;
		}
		return ret;
	}

	/**
	 * Inserts each address as a type-3 row with ValueType 4 and the caller's subtype. The combined
	 * address from AddressUtil.getFullAddress is protected when unlicensed, while the separate
	 * parts go unprotected into Data1 to Data8.
	 */
	private static long insertAddress(Context context, byte[] path,
			byte[] acc, int language, String sessionID, String cardID,
			ArrayList<WCXFModel.WCCardAddressDetail> targetData, int aFieldSubType,
			int MAX_FIELD_ID) {
		ContentValues cardFieldValues = new ContentValues();
		int fieldOrder = 0;
		long ret = -1;
		for(WCXFModel.WCCardAddressDetail wcCardAddressDetail : targetData) {
		    cardFieldValues.clear();
			cardFieldValues.put("CardID", cardID);
			cardFieldValues.put("FieldID", MAX_FIELD_ID++);
			cardFieldValues.put("FieldSource", 0);
			cardFieldValues.put("FieldType", 3);
			cardFieldValues.put("FieldSubtype", aFieldSubType);
			cardFieldValues.put("ValueType", 4);
			cardFieldValues.put("FieldOrder", fieldOrder);
			
			String address = AddressUtil.getFullAddress(wcCardAddressDetail.mStreet, wcCardAddressDetail.mCity, wcCardAddressDetail.mState, wcCardAddressDetail.mZIP, wcCardAddressDetail.mCountry, wcCardAddressDetail.mCountryCode, wcCardAddressDetail.mFormat, -1, (short)1033,true);
			// When the combined address is null or empty, FieldValue is left unset and the row
			// still carries the parts in the Data columns.
			if(address != null && address.length() > 0) {
				address = StringUtil.filterNull(address);
				if(ProtectionUtil.checkLicense(context)) {
					cardFieldValues.put("FieldValue", address);
				}
				else {
					char[] retValue = new char [address.length()+1];
					JNISDK_LITE.Protection(path, acc, language, address.toCharArray(), address.length(), sessionID.toCharArray(), sessionID.length(), retValue, 2);
					String temp = String.valueOf(retValue, 1, address.length());
					cardFieldValues.put("FieldValue",  temp);
				}
			}
			cardFieldValues.put("Data1", wcCardAddressDetail.mStreet);
			cardFieldValues.put("Data2", wcCardAddressDetail.mCity);
			cardFieldValues.put("Data3", wcCardAddressDetail.mState);
			cardFieldValues.put("Data4", wcCardAddressDetail.mZIP);
			cardFieldValues.put("Data5", wcCardAddressDetail.mCountry);
			cardFieldValues.put("Data6", wcCardAddressDetail.mCountryCode);
			cardFieldValues.put("Data7", wcCardAddressDetail.mGPS);
			cardFieldValues.put("Data8", wcCardAddressDetail.mFormat);
			
			ret = mSQL.insert("WCCardField", null, cardFieldValues);
			// Same stop-on-failure rule as the other helpers: the first -1 ends the loop and is
			// returned, and an empty list returns -1 without inserting.
			if(ret == -1)
				break;
			fieldOrder++;
		}
		return ret;
	}
}
