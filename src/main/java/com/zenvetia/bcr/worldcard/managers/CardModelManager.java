package com.zenvetia.bcr.worldcard.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.icu.text.AlphabeticIndex;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.defs.AppDefs;
import com.zenvetia.bcr.worldcard.defs.CardFieldDefs;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.defs.IndexDefs;
import com.zenvetia.bcr.worldcard.exchange.CSV_IO;
import com.zenvetia.bcr.worldcard.exchange.Excel_IO;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers around CardModel and CardFieldModel: the grouping of fields into the
 * normalized lists, display strings (names, addresses, labels), index letters, favorites,
 * recognition languages and the export shortcuts used by sharing.
 *
 * mNormalizedFields is always a list of 16 lists indexed by CardFieldDefs.NORMALIZED_FIELDS_ORDINAL;
 * each list holds fields of one CardFieldDefs.TYPE (see getFieldTypeByNormalizedFieldsOrdinal).
 */
public class CardModelManager {
	private static final String TAG = "CardModelManager";

	/** Number of lists in CardModel.mNormalizedFields (NAME 0 .. HIDE_FIELD 15). */
	private static final int NUMBER_OF_NORMALIZED_FIELDS = 16;

	/** Number of index characters in a section title, one per IndexDefs.SORT_LANG value. */
	private static final int NUMBER_OF_SORT_LANGS = 8;

	/** Characters used for new unique IDs: digits and upper-case letters only, because the ID is
	 * part of image file names on storage that may ignore case. */
	private static final char[] ID_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private static final SecureRandom sRandom = new SecureRandom();
	private static String sLastUniqueID = "";

	/** A phonetic argument with one of these values means "no phonetic reading" (callers pass
	 * (char) -1, Character.MAX_VALUE or 255). */
	private static final char NO_PHONETIC_1 = '\uffff';
	private static final char NO_PHONETIC_2 = '\u00ff';

	/** Display order of phone subtypes used by addPhoneFieldsInOrder. */
	private static final int[] PHONE_SUBTYPE_ORDER = {
			CardFieldDefs.SUBTYPE.PHONE.MOBILE,
			CardFieldDefs.SUBTYPE.PHONE.WORK,
			CardFieldDefs.SUBTYPE.PHONE.HOME,
			CardFieldDefs.SUBTYPE.PHONE.MAIN,
			CardFieldDefs.SUBTYPE.PHONE.IPHONE,
			CardFieldDefs.SUBTYPE.PHONE.GOOGLE_VOICE,
			CardFieldDefs.SUBTYPE.PHONE.PAGER,
			CardFieldDefs.SUBTYPE.PHONE.WORK_FAX,
			CardFieldDefs.SUBTYPE.PHONE.HOME_FAX,
			CardFieldDefs.SUBTYPE.PHONE.OTHER
	};

	/** Legal-form words written before a company name. Matched without regard to case. */
	private static final String[] COMPANY_PREFIXES = {
			"株式会社", "有限会社", "合同会社", "合資会社", "合名会社",
			"(株)", "（株）", "㈱", "(有)", "（有）", "㈲",
			"주식회사", "유한회사", "(주)", "（주）", "㈜",
			"The "
	};

	/** Legal-form words written after a company name. Latin ones must follow a space, comma or
	 * period, so "Mellon" keeps its "on" and "Elag" keeps its "ag". */
	private static final String[] COMPANY_SUFFIXES = {
			"股份有限公司", "有限责任公司", "有限責任公司", "有限公司", "公司",
			"株式会社", "有限会社", "合同会社", "(株)", "（株）", "㈱", "(有)", "（有）", "㈲",
			"주식회사", "유한회사", "(주)", "（주）", "㈜",
			"Co., Ltd.", "Co.,Ltd.", "Co., Ltd", "Co.,Ltd", "Co. Ltd.", "Co. Ltd", "Co Ltd",
			"Company Limited", "Pty Ltd", "Pty. Ltd.", "Pte Ltd", "Pte. Ltd.", "Sdn Bhd",
			"Limited", "Ltd.", "Ltd", "Incorporated", "Inc.", "Inc", "Corporation", "Corp.", "Corp",
			"L.L.C.", "LLC", "LLP", "PLC", "GmbH & Co. KG", "GmbH", "AG", "KG", "S.p.A.", "S.A.R.L.",
			"SARL", "S.A.", "S.L.", "B.V.", "N.V.", "A/S", "K.K.", "Oy", "AB"
	};

	//===============================================================================
	// Normalized fields
	//===============================================================================

	/**
	 * Maps a position of mNormalizedFields to the field type its entries carry. Unknown positions
	 * give TYPE.NONE.
	 */
	public static int getFieldTypeByNormalizedFieldsOrdinal(int aOrdinal) {
		switch (aOrdinal) {
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.NAME:
				return CardFieldDefs.TYPE.NAME;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.PHONE:
				return CardFieldDefs.TYPE.PHONE;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.EMAIL:
				return CardFieldDefs.TYPE.EMAIL;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.ORGANIZATION:
				return CardFieldDefs.TYPE.ORGANIZATION;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.ADDRESS:
				return CardFieldDefs.TYPE.ADDRESS;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.WEB:
				return CardFieldDefs.TYPE.WEB;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.INSTANT_MESSAGE:
				return CardFieldDefs.TYPE.INSTANT_MESSAGE;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.BIRTHDAY:
				return CardFieldDefs.TYPE.BIRTHDAY;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.DATE:
				return CardFieldDefs.TYPE.DATE;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.NICKNAME:
				return CardFieldDefs.TYPE.NICKNAME;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.COMPANY_REGISTRATION_NUMBER:
				return CardFieldDefs.TYPE.COMPANY_REGISTRATION_NUMBER;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.NOTE:
				return CardFieldDefs.TYPE.NOTE;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.CUSTOM_FIELD:
				return CardFieldDefs.TYPE.CUSTOM_FIELD;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.PP_ACCOUNT:
				return CardFieldDefs.TYPE.PP_ACCOUNT;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.SEX:
				return CardFieldDefs.TYPE.SEX;
			case CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.HIDE_FIELD:
				return CardFieldDefs.TYPE.HIDE_FIELD;
			default:
				return CardFieldDefs.TYPE.NONE;
		}
	}

	/**
	 * The reverse of getFieldTypeByNormalizedFieldsOrdinal; -1 for a type that has no list of its
	 * own (NONE, OTHER, and the company, department and job title rows that are shown merged as
	 * ORGANIZATION).
	 */
	private static int getNormalizedFieldsOrdinalByFieldType(int aFieldType) {
		for (int ordinal = 0; ordinal < NUMBER_OF_NORMALIZED_FIELDS; ordinal++) {
			if (getFieldTypeByNormalizedFieldsOrdinal(ordinal) == aFieldType
					&& aFieldType != CardFieldDefs.TYPE.NONE) {
				return ordinal;
			}
		}
		return -1;
	}

	/**
	 * Groups a flat field list into the 16 normalized lists by field type. Within each list the
	 * main field comes first, then the fields by ascending mOrder; fields that compare equal keep
	 * their input order. Fields of a type without a list are dropped (callers merge company,
	 * department and job title into ORGANIZATION fields first).
	 */
	public static ArrayList<ArrayList<CardFieldModel>> createNormalizedFields(ArrayList<CardFieldModel> aFields) {
		ArrayList<ArrayList<CardFieldModel>> normalizedFields =
				new ArrayList<ArrayList<CardFieldModel>>(NUMBER_OF_NORMALIZED_FIELDS);
		for (int i = 0; i < NUMBER_OF_NORMALIZED_FIELDS; i++) {
			normalizedFields.add(new ArrayList<CardFieldModel>());
		}

		if (aFields == null) {
			return normalizedFields;
		}

		for (CardFieldModel field : aFields) {
			if (field == null) {
				continue;
			}
			int ordinal = getNormalizedFieldsOrdinalByFieldType(field.mType);
			if (ordinal < 0) {
				Log.d(TAG, "createNormalizedFields: field type " + field.mType + " has no list, dropped");
				continue;
			}
			normalizedFields.get(ordinal).add(field);
		}

		Comparator<CardFieldModel> orderComparator = new Comparator<CardFieldModel>() {
			@Override
			public int compare(CardFieldModel aLeft, CardFieldModel aRight) {
				if (aLeft.mIsMain != aRight.mIsMain) {
					return aLeft.mIsMain ? -1 : 1;
				}
				return (aLeft.mOrder < aRight.mOrder) ? -1 : ((aLeft.mOrder == aRight.mOrder) ? 0 : 1);
			}
		};
		for (ArrayList<CardFieldModel> list : normalizedFields) {
			if (list.size() > 1) {
				// Collections.sort is stable
				Collections.sort(list, orderComparator);
			}
		}

		return normalizedFields;
	}

	/**
	 * A new, empty field for the given normalized list: type of that list, user-created source,
	 * the usual default subtype (work phone, work email, work address, work web page, Skype,
	 * anniversary) and the value type the other code uses for it (4 for the multi-part name,
	 * organization and address fields, 1 otherwise).
	 */
	public static CardFieldModel createDefaultNormalizedField(int aOrdinal) {
		CardFieldModel field = new CardFieldModel();
		field.mType = getFieldTypeByNormalizedFieldsOrdinal(aOrdinal);
		field.mSource = CardFieldDefs.SOURCE.USER_CREATED;
		field.mValue = "";
		field.mValueType = CardFieldDefs.VALUE_TYPE.STRING;

		switch (field.mType) {
			case CardFieldDefs.TYPE.NAME:
			case CardFieldDefs.TYPE.ORGANIZATION:
				field.mValueType = CardFieldDefs.VALUE_TYPE.DICTIONARY;
				break;
			case CardFieldDefs.TYPE.ADDRESS:
				field.mValueType = CardFieldDefs.VALUE_TYPE.DICTIONARY;
				field.mSubtype = CardFieldDefs.SUBTYPE.ADDRESS.WORK;
				break;
			case CardFieldDefs.TYPE.PHONE:
				field.mSubtype = CardFieldDefs.SUBTYPE.PHONE.WORK;
				break;
			case CardFieldDefs.TYPE.EMAIL:
				field.mSubtype = CardFieldDefs.SUBTYPE.EMAIL.WORK;
				break;
			case CardFieldDefs.TYPE.WEB:
				field.mSubtype = CardFieldDefs.SUBTYPE.WEB.WORK;
				break;
			case CardFieldDefs.TYPE.INSTANT_MESSAGE:
				field.mSubtype = CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.SKYPE;
				break;
			case CardFieldDefs.TYPE.DATE:
				field.mSubtype = CardFieldDefs.SUBTYPE.DATE.ANNIVERSARY;
				break;
			default:
				field.mSubtype = CardFieldDefs.SUBTYPE.NONE;
				break;
		}
		return field;
	}

	/**
	 * How many fields of the given type one card may hold (CardFieldDefs.MAX_NUMBER_OF_FIELD);
	 * 1 for the types without a limit of their own.
	 */
	public static int getMaxNumberOfCardField(int aFieldType) {
		switch (aFieldType) {
			case CardFieldDefs.TYPE.NAME:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.NAME;
			case CardFieldDefs.TYPE.ORGANIZATION:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.ORGANIZATION;
			case CardFieldDefs.TYPE.COMPANY:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.COMPANY;
			case CardFieldDefs.TYPE.DEPARTMENT:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.DEPARTMENT;
			case CardFieldDefs.TYPE.JOB_TITLE:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.JOB_TITLE;
			case CardFieldDefs.TYPE.PHONE:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.PHONE;
			case CardFieldDefs.TYPE.EMAIL:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.EMAIL;
			case CardFieldDefs.TYPE.ADDRESS:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.ADDRESS;
			case CardFieldDefs.TYPE.WEB:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.WEB;
			case CardFieldDefs.TYPE.INSTANT_MESSAGE:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.INSTANT_MESSAGE;
			case CardFieldDefs.TYPE.DATE:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.DATE;
			case CardFieldDefs.TYPE.NOTE:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.NOTE;
			case CardFieldDefs.TYPE.BIRTHDAY:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.BIRTHDAY;
			case CardFieldDefs.TYPE.NICKNAME:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.NICKNAME;
			case CardFieldDefs.TYPE.CUSTOM_FIELD:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.CUSTOM_FIELD;
			case CardFieldDefs.TYPE.COMPANY_REGISTRATION_NUMBER:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.COMPANY_REGISTRATION_NUMBER;
			case CardFieldDefs.TYPE.SEX:
				return CardFieldDefs.MAX_NUMBER_OF_FIELD.SEX;
			default:
				return 1;
		}
	}

	/**
	 * Appends the phone fields of aSource to aTarget in display order: main fields first (in their
	 * source order), then the others by subtype (mobile, work, home, main, iPhone, Google Voice,
	 * pager, work fax, home fax, other, anything else), keeping the source order within a
	 * subtype. aSource itself is not changed.
	 */
	public static void addPhoneFieldsInOrder(ArrayList<CardFieldModel> aSource, ArrayList<CardFieldModel> aTarget) {
		if (aSource == null || aTarget == null) {
			return;
		}
		ArrayList<CardFieldModel> phones = new ArrayList<CardFieldModel>(aSource);
		Collections.sort(phones, new Comparator<CardFieldModel>() {
			@Override
			public int compare(CardFieldModel aLeft, CardFieldModel aRight) {
				if (aLeft.mIsMain != aRight.mIsMain) {
					return aLeft.mIsMain ? -1 : 1;
				}
				if (aLeft.mIsMain) {
					return 0;
				}
				int left = getPhoneSubtypeRank(aLeft.mSubtype);
				int right = getPhoneSubtypeRank(aRight.mSubtype);
				return (left < right) ? -1 : ((left == right) ? 0 : 1);
			}
		});
		aTarget.addAll(phones);
	}

	private static int getPhoneSubtypeRank(int aSubtype) {
		for (int i = 0; i < PHONE_SUBTYPE_ORDER.length; i++) {
			if (PHONE_SUBTYPE_ORDER[i] == aSubtype) {
				return i;
			}
		}
		return PHONE_SUBTYPE_ORDER.length;
	}

	/**
	 * Removes, in place, the fields that hold no text and the later copies of fields that repeat
	 * an earlier one of the same list (compared without regard to case and spacing; phones by
	 * their digits, keeping a fax apart from a voice number). Afterwards the first field of each
	 * non-empty list is the main one. The hidden-field list is left as it is.
	 */
	public static void filterEmptyOrDuplicateFields(ArrayList<ArrayList<CardFieldModel>> aNormalizedFields) {
		if (aNormalizedFields == null) {
			return;
		}
		for (int ordinal = 0; ordinal < aNormalizedFields.size(); ordinal++) {
			if (ordinal == CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.HIDE_FIELD) {
				continue;
			}
			ArrayList<CardFieldModel> list = aNormalizedFields.get(ordinal);
			if (list == null || list.size() == 0) {
				continue;
			}

			HashSet<String> keys = new HashSet<String>();
			Iterator<CardFieldModel> iterator = list.iterator();
			while (iterator.hasNext()) {
				CardFieldModel field = iterator.next();
				if (field == null || isEmptyField(field)) {
					iterator.remove();
					continue;
				}
				if (!keys.add(getDuplicateKey(field))) {
					iterator.remove();
				}
			}

			for (int i = 0; i < list.size(); i++) {
				list.get(i).mIsMain = (i == 0);
			}
		}
	}

	/**
	 * Clears, in memory, the recognition rectangles of the fields read from one side of the card
	 * (front: source FRONT_RECOGNITION, rear: REAR_RECOGNITION), for example after that side's
	 * image was replaced. The fields themselves stay.
	 */
	public static void removeRectFields(ArrayList<ArrayList<CardFieldModel>> aNormalizedFields, boolean aIsFront) {
		if (aNormalizedFields == null) {
			return;
		}
		int source = aIsFront ? CardFieldDefs.SOURCE.FRONT_RECOGNITION : CardFieldDefs.SOURCE.REAR_RECOGNITION;
		for (ArrayList<CardFieldModel> list : aNormalizedFields) {
			if (list == null) {
				continue;
			}
			for (CardFieldModel field : list) {
				if (field != null && field.mSource == source) {
					field.mRect = null;
					field.mDepartmentRect = null;
					field.mJobTitleRect = null;
				}
			}
		}
	}

	/**
	 * Deletes from the database the stored recognition rectangles of the fields that came from
	 * one side of the stored card. Rectangle rows are keyed by the fields' sync data.
	 */
	public static void removeRectFields(Context aContext, String aCardID, boolean aIsFront) {
		if (!StringUtil.isValid(aCardID)) {
			return;
		}
		CardModel card = Card.queryCompletedCard(aContext, aCardID);
		if (card == null || !aCardID.equals(card.mID)) {
			return;
		}
		int source = aIsFront ? CardFieldDefs.SOURCE.FRONT_RECOGNITION : CardFieldDefs.SOURCE.REAR_RECOGNITION;
		for (ArrayList<CardFieldModel> list : card.mNormalizedFields) {
			for (CardFieldModel field : list) {
				if (field.mSource != source) {
					continue;
				}
				if (StringUtil.isValid(field.mSyncData[0])) {
					Batch.deleteBatchCardField(aCardID, field.mSyncData[0]);
				}
				if (field.mType == CardFieldDefs.TYPE.ORGANIZATION) {
					if (StringUtil.isValid(field.mDepartmentSyncData[0])) {
						Batch.deleteBatchCardField(aCardID, field.mDepartmentSyncData[0]);
					}
					if (StringUtil.isValid(field.mJobTitleSyncData[0])) {
						Batch.deleteBatchCardField(aCardID, field.mJobTitleSyncData[0]);
					}
				}
			}
		}
	}

	/**
	 * True when no field holds any text (the hidden and PP account fields do not count) and
	 * neither a front nor a rear image is stored for aCardID.
	 */
	public static boolean isEmptyCard(String aCardID, ArrayList<ArrayList<CardFieldModel>> aNormalizedFields) {
		if (!isEmptyCardText(aCardID, aNormalizedFields)) {
			return false;
		}
		if (StringUtil.isValid(aCardID)) {
			if (FileUtil.isFileExists(ImageManager.getCardImagePath(aCardID, true))
					|| FileUtil.isFileExists(ImageManager.getCardImagePath(aCardID, false))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when no field holds any text; images are not looked at. The hidden and PP account
	 * fields do not count, and an address with only a country counts as empty.
	 */
	public static boolean isEmptyCardText(String aCardID, ArrayList<ArrayList<CardFieldModel>> aNormalizedFields) {
		if (aNormalizedFields == null) {
			return true;
		}
		for (int ordinal = 0; ordinal < aNormalizedFields.size(); ordinal++) {
			if (ordinal == CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.HIDE_FIELD
					|| ordinal == CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.PP_ACCOUNT) {
				continue;
			}
			ArrayList<CardFieldModel> list = aNormalizedFields.get(ordinal);
			if (list == null) {
				continue;
			}
			for (CardFieldModel field : list) {
				if (field != null && !isEmptyField(field)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean isBlank(String aString) {
		return aString == null || aString.trim().length() == 0;
	}

	private static String getData(CardFieldModel aField, int aIndex) {
		if (aField.mData == null || aIndex < 0 || aIndex >= aField.mData.length) {
			return "";
		}
		return StringUtil.filterNull(aField.mData[aIndex]);
	}

	private static boolean isEmptyField(CardFieldModel aField) {
		switch (aField.mType) {
			case CardFieldDefs.TYPE.NAME:
				return isBlank(getData(aField, CardFieldDefs.DATA_INDEX.NAME.PREFIX_NAME))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.NAME.FIRST_NAME))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.NAME.MIDDLE_NAME))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.NAME.LAST_NAME))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.NAME.SUFFIX_NAME))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.NAME.FIRST_PHONETIC_NAME))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.NAME.LAST_PHONETIC_NAME));
			case CardFieldDefs.TYPE.ORGANIZATION:
				return isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ORGANIZATION.COMPANY_NAME))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ORGANIZATION.COMPANY_PHONETIC_NAME))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ORGANIZATION.DEPARTMENT))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ORGANIZATION.JOB_TITLE));
			case CardFieldDefs.TYPE.ADDRESS: {
				boolean noParts = isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.STREET))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.CITY))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.STATE))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.POSTAL_CODE));
				if (!noParts) {
					return false;
				}
				// A value that only repeats the preset country is no content either.
				String value = StringUtil.filterNull(aField.mValue).trim();
				return value.length() == 0
						|| value.equalsIgnoreCase(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.COUNTRY).trim());
			}
			case CardFieldDefs.TYPE.HIDE_FIELD:
				return false;
			default:
				return isBlank(aField.mValue);
		}
	}

	private static String normalizeForCompare(String aString) {
		return StringUtil.filterNull(aString).trim().replaceAll("\\s+", " ").toLowerCase(Locale.ENGLISH);
	}

	private static String getDuplicateKey(CardFieldModel aField) {
		StringBuilder key = new StringBuilder();
		key.append(aField.mType).append('\u0001');
		switch (aField.mType) {
			case CardFieldDefs.TYPE.NAME:
				for (int i = CardFieldDefs.DATA_INDEX.NAME.PREFIX_NAME; i <= CardFieldDefs.DATA_INDEX.NAME.SUFFIX_NAME; i++) {
					key.append(normalizeForCompare(getData(aField, i))).append('\u0001');
				}
				break;
			case CardFieldDefs.TYPE.ORGANIZATION:
				key.append(normalizeForCompare(getData(aField, CardFieldDefs.DATA_INDEX.ORGANIZATION.COMPANY_NAME))).append('\u0001');
				key.append(normalizeForCompare(getData(aField, CardFieldDefs.DATA_INDEX.ORGANIZATION.DEPARTMENT))).append('\u0001');
				key.append(normalizeForCompare(getData(aField, CardFieldDefs.DATA_INDEX.ORGANIZATION.JOB_TITLE)));
				break;
			case CardFieldDefs.TYPE.ADDRESS:
				for (int i = CardFieldDefs.DATA_INDEX.ADDRESS.STREET; i <= CardFieldDefs.DATA_INDEX.ADDRESS.COUNTRY; i++) {
					key.append(normalizeForCompare(getData(aField, i))).append('\u0001');
				}
				if (isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.STREET))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.CITY))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.STATE))
						&& isBlank(getData(aField, CardFieldDefs.DATA_INDEX.ADDRESS.POSTAL_CODE))) {
					key.append(normalizeForCompare(aField.mValue));
				}
				break;
			case CardFieldDefs.TYPE.PHONE: {
				boolean isFax = aField.mSubtype == CardFieldDefs.SUBTYPE.PHONE.WORK_FAX
						|| aField.mSubtype == CardFieldDefs.SUBTYPE.PHONE.HOME_FAX;
				key.append(isFax ? "fax" : "voice").append('\u0001');
				String value = StringUtil.filterNull(aField.mValue).toLowerCase(Locale.ENGLISH);
				for (int i = 0; i < value.length(); i++) {
					char c = value.charAt(i);
					if (Character.isLetterOrDigit(c) || c == '+' || c == '*' || c == '#') {
						key.append(c);
					}
				}
				break;
			}
			case CardFieldDefs.TYPE.WEB: {
				String value = normalizeForCompare(aField.mValue);
				while (value.endsWith("/")) {
					value = value.substring(0, value.length() - 1);
				}
				key.append(value);
				break;
			}
			case CardFieldDefs.TYPE.INSTANT_MESSAGE:
			case CardFieldDefs.TYPE.DATE:
				key.append(aField.mSubtype).append('\u0001').append(normalizeForCompare(aField.mValue));
				break;
			case CardFieldDefs.TYPE.CUSTOM_FIELD:
				key.append(normalizeForCompare(getData(aField, CardFieldDefs.DATA_INDEX.CUSTOM_FIELD.LABEL)))
						.append('\u0001').append(normalizeForCompare(aField.mValue));
				break;
			default:
				key.append(normalizeForCompare(aField.mValue));
				break;
		}
		return key.toString();
	}

	/**
	 * A new random ID of aLength characters (digits and upper-case letters), as stored in the
	 * CardID column and used in image file names; callers use CardDefs.ID_LENGTH (10). Two calls
	 * in one process never return the same ID one after the other.
	 */
	public static synchronized String createUniqueID(int aLength) {
		int length = (aLength > 0) ? aLength : 10;
		String id;
		do {
			char[] chars = new char[length];
			for (int i = 0; i < length; i++) {
				chars[i] = ID_CHARACTERS[sRandom.nextInt(ID_CHARACTERS.length)];
			}
			id = new String(chars);
		} while (id.equals(sLastUniqueID));
		sLastUniqueID = id;
		return id;
	}

	//===============================================================================
	// Names
	//===============================================================================

	private static boolean isCJKChar(char c) {
		return (c >= 0x3400 && c <= 0x4DBF)      // CJK extension A
				|| (c >= 0x4E00 && c <= 0x9FFF)  // CJK unified ideographs
				|| (c >= 0xF900 && c <= 0xFAFF)  // CJK compatibility ideographs
				|| (c >= 0xD840 && c <= 0xD87F)  // high surrogates of the ideographic planes
				|| (c >= 0x3040 && c <= 0x30FF)  // Hiragana, Katakana
				|| (c >= 0x31F0 && c <= 0x31FF)  // Katakana phonetic extensions
				|| (c >= 0xFF66 && c <= 0xFF9D)  // half-width Katakana
				|| (c >= 0xFFA1 && c <= 0xFFDC)  // half-width Hangul
				|| (c >= 0x3100 && c <= 0x312F)  // Bopomofo
				|| (c >= 0xAC00 && c <= 0xD7AF)  // Hangul syllables
				|| (c >= 0x1100 && c <= 0x11FF)  // Hangul jamo
				|| (c >= 0x3130 && c <= 0x318F); // Hangul compatibility jamo
	}

	private static boolean isHanChar(char c) {
		return (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF);
	}

	/**
	 * True when the text holds at least one Chinese, Japanese or Korean character (Han, kana,
	 * Hangul or Bopomofo). null and "" give false.
	 */
	public static boolean isCJKString(String aString) {
		if (aString == null) {
			return false;
		}
		for (int i = 0; i < aString.length(); i++) {
			if (isCJKChar(aString.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A name counts as western when none of its parts holds a CJK character; western names
	 * follow the western name-order preference, the others the eastern one.
	 */
	public static boolean isWesternName(Context aContext, String aFirstName, String aMiddleName, String aLastName) {
		return !isCJKString(StringUtil.filterNull(aFirstName) + StringUtil.filterNull(aMiddleName)
				+ StringUtil.filterNull(aLastName));
	}

	/**
	 * Joins the non-empty parts. CJK names are joined without spaces, except that a space still
	 * separates two neighbouring parts that both meet with a non-CJK character ("王 David" stays
	 * readable); other names are joined with single spaces.
	 */
	private static String joinNameParts(boolean aIsCJK, String... aParts) {
		StringBuilder result = new StringBuilder();
		for (String part : aParts) {
			String value = StringUtil.filterNull(part).trim();
			if (value.length() == 0) {
				continue;
			}
			if (result.length() > 0) {
				if (!aIsCJK) {
					result.append(' ');
				} else if (!isCJKChar(result.charAt(result.length() - 1)) && !isCJKChar(value.charAt(0))) {
					result.append(' ');
				}
			}
			result.append(value);
		}
		return result.toString();
	}

	/**
	 * First and middle name as one first-name string: "John Paul", or without the space for CJK
	 * names. Never null.
	 */
	public static String getCombinedFirstName(String aFirstName, String aMiddleName) {
		boolean isCJK = isCJKString(StringUtil.filterNull(aFirstName) + StringUtil.filterNull(aMiddleName));
		return joinNameParts(isCJK, aFirstName, aMiddleName);
	}

	/**
	 * Display name in the order chosen in the settings: the western name order for western names,
	 * the eastern one (last name first by default) for CJK names. Never null.
	 */
	public static String getCombinedFullName(Context aContext, String aFirstName, String aMiddleName, String aLastName) {
		int nameOrder;
		if (isWesternName(aContext, aFirstName, aMiddleName, aLastName)) {
			nameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(aContext);
		} else {
			nameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(aContext);
		}
		return getCombinedFullName(aContext, aFirstName, aMiddleName, aLastName, nameOrder);
	}

	/**
	 * Display name in the given order (IndexDefs.INDEX_BY_NAME: 0 first name first, 1 last name
	 * first). Western names: "First Middle Last" or "Last First Middle"; CJK names the same
	 * orders without spaces, for example "王小明" for last name 王 and first name 小明 in order 1.
	 * Never null; "" when every part is empty.
	 */
	public static String getCombinedFullName(Context aContext, String aFirstName, String aMiddleName, String aLastName, int aNameOrder) {
		boolean isCJK = !isWesternName(aContext, aFirstName, aMiddleName, aLastName);
		if (aNameOrder == IndexDefs.INDEX_BY_NAME.LAST_FIRST) {
			return joinNameParts(isCJK, aLastName, aFirstName, aMiddleName);
		}
		return joinNameParts(isCJK, aFirstName, aMiddleName, aLastName);
	}

	/**
	 * Company name without legal-form words before or after it ("株式会社ソニー" gives "ソニー",
	 * "Acme Co., Ltd." gives "Acme"), used for index letters and phonetic lookups. If nothing
	 * would remain, the trimmed input is returned. Never null.
	 */
	public static String getTrimCompany(String aCompany) {
		String original = StringUtil.filterNull(aCompany).trim();
		String company = original;

		boolean changed = true;
		while (changed && company.length() > 0) {
			changed = false;
			for (String prefix : COMPANY_PREFIXES) {
				if (company.length() > prefix.length()
						&& company.regionMatches(true, 0, prefix, 0, prefix.length())) {
					company = company.substring(prefix.length()).trim();
					changed = true;
				}
			}
			for (String suffix : COMPANY_SUFFIXES) {
				int start = company.length() - suffix.length();
				if (start <= 0 || !company.regionMatches(true, start, suffix, 0, suffix.length())) {
					continue;
				}
				if (isLatinWord(suffix)) {
					char before = company.charAt(start - 1);
					if (before != ' ' && before != ',' && before != '.' && before != '\u3000') {
						continue;
					}
				}
				company = company.substring(0, start);
				// Drop the separators that stood before the legal form, e.g. "Acme, Inc."
				while (company.length() > 0) {
					char last = company.charAt(company.length() - 1);
					if (last == ' ' || last == ',' || last == '\u3000' || last == '\u3001') {
						company = company.substring(0, company.length() - 1);
					} else {
						break;
					}
				}
				changed = true;
			}
		}

		return (company.length() > 0) ? company : original;
	}

	private static boolean isLatinWord(String aWord) {
		for (int i = 0; i < aWord.length(); i++) {
			if (aWord.charAt(i) >= 0x0250) {
				return false;
			}
		}
		return true;
	}

	//===============================================================================
	// Phonetic readings and index letters
	//===============================================================================

	private static String getDataDirPath(Context aContext) {
		return aContext.getApplicationInfo().dataDir + File.separator;
	}

	/**
	 * Japanese reading candidates of the text from the phonetic library, each followed by '|'
	 * ("そにー|そに|"); "" when the library knows none.
	 */
	public static String getPhoneticList(Activity aActivity, String aText) {
		if (aActivity == null || !StringUtil.isValid(aText)) {
			return "";
		}
		String result = "";
		try {
			char[] buffer = new char[Math.max(1025, aText.length() * 16)];
			int ret = JNISDK_PHONETIC.JPFindVoice(aText.toCharArray(), buffer,
					getDataDirPath(aActivity).getBytes(), (byte) 0);
			if (ret == 1) {
				result = String.valueOf(buffer).trim();
			}
		} catch (LinkageError e) {
			Log.d(TAG, "getPhoneticList: " + e.getMessage());
		}
		if (result.length() > 0 && !result.endsWith("|")) {
			result += "|";
		}
		return result;
	}

	/**
	 * The reading of the text in the UI language's phonetic script: Hangul for Korean (each Hanja
	 * replaced by its reading, other characters kept), the first candidate reading for Japanese;
	 * "" for other UI languages or when no reading is known.
	 */
	public static String getPhonetic(Activity aActivity, String aText) {
		if (aActivity == null || !StringUtil.isValid(aText)) {
			return "";
		}
		int language = VersionManager.getUILanguage(aActivity);
		if (language == 3) {
			StringBuilder result = new StringBuilder();
			try {
				for (int i = 0; i < aText.length(); i++) {
					char c = aText.charAt(i);
					char voice = JNISDK_PHONETIC.KSFindVoice(c, 1);
					result.append((voice == '\uffff' || voice == 0) ? c : voice);
				}
			} catch (LinkageError e) {
				Log.d(TAG, "getPhonetic: " + e.getMessage());
				return "";
			}
			return result.toString().trim();
		} else if (language == 2) {
			String list = getPhoneticList(aActivity, aText);
			int end = list.indexOf('|');
			return (end >= 0) ? list.substring(0, end) : list;
		}
		return "";
	}

	/**
	 * Section title of a name or company: one index character per IndexDefs.SORT_LANG value
	 * (8 characters), position i being the character the list shows in index language i:
	 * <ul>
	 * <li>0 English: the first letter A-Z (accents removed), else '#';</li>
	 * <li>1 Korean: the first Hangul syllable or consonant (a Hanja by its reading), else A-Z or '#';</li>
	 * <li>2 Japanese: the first kana as Hiragana (a Kanji by its reading), else A-Z or '#';</li>
	 * <li>3 Zhuyin: the first Bopomofo of a Han character, else A-Z or '#';</li>
	 * <li>4 Pinyin: the Pinyin initial A-Z of a Han character, else A-Z or '#';</li>
	 * <li>5 Stroke: the stroke count of a Han character as a char from 0x01 to 0x30, else A-Z or '#';</li>
	 * <li>6 Thai: the first Thai consonant, else A-Z or '#';</li>
	 * <li>7 Swedish: A-Z, Å, Ä or Ö, else '#'.</li>
	 * </ul>
	 * aPhonetic is the first character of the stored reading (furigana, Hangul or Latin) and is
	 * used when the text itself gives no character for a position; 0xFFFF, 0xFF or 0 mean there
	 * is none. An empty text gives "".
	 */
	public static String getPhoneticSection(Context aContext, char[] aKeys, char aPhonetic) {
		if (aKeys == null || aKeys.length == 0) {
			return "";
		}

		// The first letter or digit decides; leading blanks, quotes and brackets are skipped.
		int keyIndex = 0;
		while (keyIndex < aKeys.length && !Character.isLetterOrDigit(aKeys[keyIndex])) {
			keyIndex++;
		}
		if (keyIndex == aKeys.length) {
			keyIndex = 0;
		}
		char key = aKeys[keyIndex];
		String keyText = String.valueOf(key);
		if (Character.isHighSurrogate(key) && keyIndex + 1 < aKeys.length) {
			keyText = new String(aKeys, keyIndex, 2);
		}

		boolean hasPhonetic = aPhonetic != NO_PHONETIC_1 && aPhonetic != NO_PHONETIC_2 && aPhonetic != 0;
		char latin = getLatinIndexLetter(key);
		if (latin == 0 && hasPhonetic) {
			latin = getLatinIndexLetter(aPhonetic);
		}
		char latinOrOther = (latin != 0) ? latin : '#';
		// A high surrogate from U+D840 to U+D87F starts a character of the ideographic planes.
		boolean isHan = isHanChar(key) || (key >= 0xD840 && key <= 0xD87F);

		char[] section = new char[NUMBER_OF_SORT_LANGS];

		// English
		section[IndexDefs.SORT_LANG.ENGLISH] = latinOrOther;

		// Korean
		char korean = 0;
		if (isHangul(key)) {
			korean = key;
		} else if (hasPhonetic && isHangul(aPhonetic)) {
			korean = aPhonetic;
		} else if (isHan) {
			try {
				char voice = JNISDK_PHONETIC.KSFindVoice(key, 1);
				if (isHangul(voice)) {
					korean = voice;
				}
			} catch (LinkageError e) {
				Log.d(TAG, "getPhoneticSection: " + e.getMessage());
			}
		}
		section[IndexDefs.SORT_LANG.KOREAN] = (korean != 0) ? korean : latinOrOther;

		// Japanese
		char japanese = 0;
		if (isKana(key)) {
			japanese = toHiragana(key);
		} else if (hasPhonetic && isKana(aPhonetic)) {
			japanese = toHiragana(aPhonetic);
		} else if (isHan && aContext != null) {
			try {
				char[] buffer = new char[1025];
				if (JNISDK_PHONETIC.JPFindVoice(keyText.toCharArray(), buffer,
						getDataDirPath(aContext).getBytes(), (byte) 0) == 1) {
					String reading = String.valueOf(buffer).trim();
					if (reading.length() > 0 && isKana(reading.charAt(0))) {
						japanese = toHiragana(reading.charAt(0));
					}
				}
			} catch (LinkageError e) {
				Log.d(TAG, "getPhoneticSection: " + e.getMessage());
			}
		}
		if (japanese != 0 && (japanese < '\u3041' || japanese > '\u3093')) {
			// ゔ, ゕ, ゖ are outside the index range: use the row's first letter.
			String row = getHiraganaIndex(japanese);
			japanese = (row.length() > 0 && row.charAt(0) != '#') ? row.charAt(0) : 0;
		}
		section[IndexDefs.SORT_LANG.JAPANESE] = (japanese != 0) ? japanese : latinOrOther;

		// Zhuyin, Pinyin and stroke count of a Han character
		char zhuyin = 0;
		char pinyin = 0;
		char stroke = 0;
		if (key >= '\u3105' && key <= '\u3129') {
			zhuyin = key;
		} else if (hasPhonetic && aPhonetic >= '\u3105' && aPhonetic <= '\u3129') {
			zhuyin = aPhonetic;
		}
		if (isHan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (zhuyin == 0) {
				zhuyin = HanIndex.getIndexCharacter(keyText, HanIndex.ZHUYIN);
			}
			pinyin = HanIndex.getIndexCharacter(keyText, HanIndex.PINYIN);
			stroke = HanIndex.getIndexCharacter(keyText, HanIndex.STROKE);
		}
		section[IndexDefs.SORT_LANG.ZHUYIN] = (zhuyin != 0) ? zhuyin : latinOrOther;
		section[IndexDefs.SORT_LANG.HANPIN] = (pinyin != 0) ? pinyin : latinOrOther;
		section[IndexDefs.SORT_LANG.STROKE] = (stroke != 0) ? stroke : latinOrOther;

		// Thai: a leading vowel is written before the consonant it belongs to.
		char thai = 0;
		if (key >= '\u0E40' && key <= '\u0E44' && keyIndex + 1 < aKeys.length) {
			char next = aKeys[keyIndex + 1];
			if (next >= '\u0E01' && next <= '\u0E2E') {
				thai = next;
			}
		} else if (key >= '\u0E01' && key <= '\u0E2E') {
			thai = key;
		}
		section[IndexDefs.SORT_LANG.THAI] = (thai != 0) ? thai : latinOrOther;

		// Swedish keeps Å, Ä and Ö as letters of their own.
		char upper = Character.toUpperCase(key);
		char swedish;
		if (upper == '\u00C5' || upper == '\u00C4' || upper == '\u00D6') {
			swedish = upper;
		} else if (upper == '\u00C6') {
			swedish = '\u00C4';
		} else if (upper == '\u00D8') {
			swedish = '\u00D6';
		} else {
			swedish = latinOrOther;
		}
		section[IndexDefs.SORT_LANG.SWEDEN] = swedish;

		return new String(section);
	}

	/**
	 * A-Z for a Latin letter (also full-width and accented ones), 0 otherwise.
	 */
	private static char getLatinIndexLetter(char c) {
		if (c >= 'a' && c <= 'z') {
			return (char) (c - 'a' + 'A');
		}
		if (c >= 'A' && c <= 'Z') {
			return c;
		}
		if (c >= '\uFF21' && c <= '\uFF3A') {
			return (char) (c - '\uFF21' + 'A');
		}
		if (c >= '\uFF41' && c <= '\uFF5A') {
			return (char) (c - '\uFF41' + 'A');
		}
		if (c >= 0x00C0 && c < 0x0250) {
			switch (Character.toUpperCase(c)) {
				case '\u00C6':
					return 'A';
				case '\u00D8':
				case '\u0152':
					return 'O';
				case '\u00DF':
					return 'S';
				case '\u00DE':
					return 'T';
				case '\u00D0':
				case '\u0110':
					return 'D';
				case '\u0141':
					return 'L';
				default:
					break;
			}
			String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
			if (decomposed.length() > 0) {
				char base = decomposed.charAt(0);
				if (base >= 'a' && base <= 'z') {
					return (char) (base - 'a' + 'A');
				}
				if (base >= 'A' && base <= 'Z') {
					return base;
				}
			}
		}
		return 0;
	}

	private static boolean isHangul(char c) {
		return (c >= '\uAC00' && c <= '\uD7A3') || (c >= '\u3131' && c <= '\u314E');
	}

	private static boolean isKana(char c) {
		return (c >= '\u3041' && c <= '\u3096') || (c >= '\u30A1' && c <= '\u30FA')
				|| (c >= '\uFF66' && c <= '\uFF9D');
	}

	private static char toHiragana(char c) {
		if (c >= '\u30A1' && c <= '\u30F6') {
			return (char) (c - 0x60);
		}
		if (c >= '\uFF66' && c <= '\uFF9D') {
			String full = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKC);
			if (full.length() > 0 && full.charAt(0) >= '\u30A1' && full.charAt(0) <= '\u30F6') {
				return (char) (full.charAt(0) - 0x60);
			}
		}
		return c;
	}

	/**
	 * Index characters of Han characters from ICU's collation-based alphabetic index (API 24+).
	 * Kept in a class of its own so that CardModelManager loads on older systems, where
	 * android.icu does not exist.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private static final class HanIndex {
		static final int ZHUYIN = 0;
		static final int PINYIN = 1;
		static final int STROKE = 2;

		private static AlphabeticIndex.ImmutableIndex<String> sZhuyinIndex = null;
		private static AlphabeticIndex.ImmutableIndex<String> sPinyinIndex = null;
		private static AlphabeticIndex.ImmutableIndex<String> sStrokeIndex = null;
		private static boolean sFailed = false;

		/**
		 * ZHUYIN gives the Bopomofo of the Zhuyin index, PINYIN the Pinyin letter A-Z, STROKE the
		 * stroke count as a char (at most 0x30). 0 when the character has none.
		 */
		static char getIndexCharacter(String aHan, int aKind) {
			AlphabeticIndex.ImmutableIndex<String> index = getIndex(aKind);
			if (index == null) {
				return 0;
			}
			String label;
			try {
				label = index.getBucket(index.getBucketIndex(aHan)).getLabel();
			} catch (RuntimeException e) {
				return 0;
			}
			if (label == null || label.length() == 0) {
				return 0;
			}
			switch (aKind) {
				case ZHUYIN: {
					char c = label.charAt(0);
					return (c >= '\u3105' && c <= '\u3129') ? c : 0;
				}
				case PINYIN: {
					char c = label.charAt(0);
					return (c >= 'A' && c <= 'Z') ? c : 0;
				}
				default: {
					// Stroke buckets are labelled "1劃", "2劃", ...
					int count = 0;
					int i = 0;
					while (i < label.length() && label.charAt(i) >= '0' && label.charAt(i) <= '9') {
						count = count * 10 + (label.charAt(i) - '0');
						i++;
					}
					if (i == 0 || count <= 0) {
						return 0;
					}
					return (char) Math.min(count, 0x30);
				}
			}
		}

		private static synchronized AlphabeticIndex.ImmutableIndex<String> getIndex(int aKind) {
			if (sFailed) {
				return null;
			}
			try {
				switch (aKind) {
					case ZHUYIN:
						if (sZhuyinIndex == null) {
							sZhuyinIndex = new AlphabeticIndex<String>(new ULocale("zh_TW@collation=zhuyin")).buildImmutableIndex();
						}
						return sZhuyinIndex;
					case PINYIN:
						if (sPinyinIndex == null) {
							sPinyinIndex = new AlphabeticIndex<String>(ULocale.SIMPLIFIED_CHINESE).buildImmutableIndex();
						}
						return sPinyinIndex;
					default:
						if (sStrokeIndex == null) {
							sStrokeIndex = new AlphabeticIndex<String>(ULocale.TRADITIONAL_CHINESE).buildImmutableIndex();
						}
						return sStrokeIndex;
				}
			} catch (RuntimeException e) {
				Log.d(TAG, "HanIndex: " + e.getMessage());
				sFailed = true;
				return null;
			}
		}
	}

	/**
	 * Maps a character to the Hiragana used for sorting: Katakana (also half-width) becomes
	 * Hiragana, Latin letters become upper-case A-Z, anything else is returned as it is.
	 */
	public static char getHiragana(char aChar) {
		char latin = getLatinIndexLetter(aChar);
		if (latin != 0) {
			return latin;
		}
		return toHiragana(aChar);
	}

	/**
	 * The Gojūon row a kana belongs to, named by the row's first Hiragana: "あ" for あいうえお,
	 * "か" for かきくけこ and がぎぐげご, "は" also for ば and ぱ, "わ" for わをん, and so on. A
	 * Latin letter gives itself in upper case, any other character "#".
	 */
	public static String getHiraganaIndex(char aChar) {
		char c = toHiragana(aChar);
		if (c >= '\u3041' && c <= '\u304A') {
			return "\u3042"; // あ
		} else if (c >= '\u304B' && c <= '\u3054') {
			return "\u304B"; // か
		} else if (c >= '\u3055' && c <= '\u305E') {
			return "\u3055"; // さ
		} else if (c >= '\u305F' && c <= '\u3069') {
			return "\u305F"; // た
		} else if (c >= '\u306A' && c <= '\u306E') {
			return "\u306A"; // な
		} else if (c >= '\u306F' && c <= '\u307D') {
			return "\u306F"; // は
		} else if (c >= '\u307E' && c <= '\u3082') {
			return "\u307E"; // ま
		} else if (c >= '\u3083' && c <= '\u3088') {
			return "\u3084"; // や
		} else if (c >= '\u3089' && c <= '\u308D') {
			return "\u3089"; // ら
		} else if (c >= '\u308E' && c <= '\u3093') {
			return "\u308F"; // わ
		} else if (c == '\u3094') {
			return "\u3042"; // ゔ
		} else if (c == '\u3095' || c == '\u3096') {
			return "\u304B"; // ゕ ゖ
		}
		char latin = getLatinIndexLetter(aChar);
		return (latin != 0) ? String.valueOf(latin) : "#";
	}

	/**
	 * True when the text holds at least one Hiragana or Katakana character.
	 */
	public static boolean containsJapaneseWord(String aText) {
		if (aText == null) {
			return false;
		}
		for (int i = 0; i < aText.length(); i++) {
			if (isKana(aText.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Katakana (ァ to ヶ) replaced by the matching Hiragana; everything else is kept. null gives "".
	 */
	public static String covertKatakana2Hiragana(String aText) {
		String text = StringUtil.filterNull(aText);
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			result.append((c >= '\u30A1' && c <= '\u30F6') ? (char) (c - 0x60) : c);
		}
		return result.toString();
	}

	/**
	 * Hiragana (ぁ to ゖ) replaced by the matching Katakana; everything else is kept. null gives "".
	 */
	public static String covertHiragana2Katakana(String aText) {
		String text = StringUtil.filterNull(aText);
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			result.append((c >= '\u3041' && c <= '\u3096') ? (char) (c + 0x60) : c);
		}
		return result.toString();
	}

	/**
	 * The sort language (IndexDefs.SORT_LANG) of the index mode chosen in the settings
	 * (IndexDefs.INDEX_MODE); English for an unknown mode.
	 */
	public static int getSortLangFromIndexMode(Context aContext) {
		switch (AppPreferenceManager.getIndexMode(aContext)) {
			case IndexDefs.INDEX_MODE.HANPIN:
				return IndexDefs.SORT_LANG.HANPIN;
			case IndexDefs.INDEX_MODE.ZHUYIN:
				return IndexDefs.SORT_LANG.ZHUYIN;
			case IndexDefs.INDEX_MODE.STROKE:
				return IndexDefs.SORT_LANG.STROKE;
			case IndexDefs.INDEX_MODE.JAPANESE:
				return IndexDefs.SORT_LANG.JAPANESE;
			case IndexDefs.INDEX_MODE.KOREAN:
				return IndexDefs.SORT_LANG.KOREAN;
			case IndexDefs.INDEX_MODE.THAI:
				return IndexDefs.SORT_LANG.THAI;
			case IndexDefs.INDEX_MODE.SWEDEN:
				return IndexDefs.SORT_LANG.SWEDEN;
			case IndexDefs.INDEX_MODE.ENGLISH:
			default:
				return IndexDefs.SORT_LANG.ENGLISH;
		}
	}

	//===============================================================================
	// Addresses
	//===============================================================================

	private static char[] toCharArrayOrNull(String aString) {
		if (aString == null || aString.trim().length() == 0) {
			return null;
		}
		return aString.trim().toCharArray();
	}

	/**
	 * Plain join used when the native address library gives nothing: "street, city, state
	 * postcode, country" without the empty parts.
	 */
	private static String joinAddressParts(String aStreet, String aCity, String aState, String aPostalCode,
			String aCountry) {
		StringBuilder result = new StringBuilder();
		String[] parts = {aStreet, aCity, joinNameParts(false, aState, aPostalCode), aCountry};
		for (String part : parts) {
			String value = StringUtil.filterNull(part).trim();
			if (value.length() == 0) {
				continue;
			}
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(value);
		}
		return result.toString();
	}

	/**
	 * Display text of an address field's data (DATA_INDEX.ADDRESS layout: street, city, state,
	 * postal code, country name, country code, GPS, format ID), formatted by the stored format ID.
	 */
	public static String getCombinedFullAddress(String[] aData) {
		if (aData == null) {
			return "";
		}
		String[] data = Arrays.copyOf(aData, Math.max(aData.length, CardFieldDefs.NUMBER_OF_DATA));
		int formatID = -1;
		String format = StringUtil.filterNull(data[CardFieldDefs.DATA_INDEX.ADDRESS.FORMAT_ID]).trim();
		if (StringUtil.isInteger(format)) {
			formatID = Integer.parseInt(format.startsWith("+") ? format.substring(1) : format);
		}
		return getCombinedFullAddress(data[CardFieldDefs.DATA_INDEX.ADDRESS.STREET],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.CITY],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.STATE],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.POSTAL_CODE],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.COUNTRY],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.COUNTRY_CODE],
				formatID, true);
	}

	/**
	 * Display text of an address through the native address formatter (AddressUtil.getFullAddress)
	 * with the given format ID (-1 or 0: worked out from the parts and the country code).
	 * aIsWithPostalCode false leaves the postal code out. Falls back to a plain comma join.
	 */
	public static String getCombinedFullAddress(String aStreet, String aCity, String aState, String aPostalCode,
			String aCountryName, String aCountryCode, int aFormatID, boolean aIsWithPostalCode) {
		String countryCode = StringUtil.filterNull(aCountryCode).trim();
		if (countryCode.length() < 2) {
			// AddressUtil reads two characters of a non-empty code.
			countryCode = "";
		}
		String result = "";
		if (!isBlank(aStreet) || !isBlank(aCity) || !isBlank(aState) || !isBlank(aPostalCode)
				|| !isBlank(aCountryName)) {
			try {
				result = AddressUtil.getFullAddress(aStreet, aCity, aState, aPostalCode, aCountryName,
						countryCode, aFormatID, -1, AddressUtil.getSystemLanguage(), aIsWithPostalCode);
			} catch (LinkageError e) {
				Log.d(TAG, "getCombinedFullAddress: " + e.getMessage());
			} catch (RuntimeException e) {
				Log.d(TAG, "getCombinedFullAddress: " + e.getMessage());
			}
		}
		if (!StringUtil.isValid(result)) {
			result = joinAddressParts(aStreet, aCity, aState, aIsWithPostalCode ? aPostalCode : "", aCountryName);
		}
		return result;
	}

	/**
	 * Address text for a map search, from an address field's data: street, city, state, postal
	 * code and country code.
	 */
	public static String getMapSearchableAddress(String[] aData) {
		if (aData == null) {
			return "";
		}
		String[] data = Arrays.copyOf(aData, Math.max(aData.length, CardFieldDefs.NUMBER_OF_DATA));
		String result = getMapSearchableAddress(data[CardFieldDefs.DATA_INDEX.ADDRESS.STREET],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.CITY],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.STATE],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.POSTAL_CODE],
				data[CardFieldDefs.DATA_INDEX.ADDRESS.COUNTRY_CODE]);
		if (!StringUtil.isValid(result)) {
			result = joinAddressParts(data[CardFieldDefs.DATA_INDEX.ADDRESS.STREET],
					data[CardFieldDefs.DATA_INDEX.ADDRESS.CITY],
					data[CardFieldDefs.DATA_INDEX.ADDRESS.STATE],
					data[CardFieldDefs.DATA_INDEX.ADDRESS.POSTAL_CODE],
					data[CardFieldDefs.DATA_INDEX.ADDRESS.COUNTRY]);
		}
		return result;
	}

	/**
	 * Address text for a map search through the native formatter (JNISDK_ADDR.GoogleMapAddress);
	 * a plain comma join of the parts when the formatter gives nothing. "" when every part is
	 * empty.
	 */
	public static String getMapSearchableAddress(String aStreet, String aCity, String aState, String aPostalCode,
			String aCountryCode) {
		String street = StringUtil.filterNull(aStreet).trim();
		String city = StringUtil.filterNull(aCity).trim();
		String state = StringUtil.filterNull(aState).trim();
		String postalCode = StringUtil.filterNull(aPostalCode).trim();
		String countryCode = StringUtil.filterNull(aCountryCode).trim();
		if (street.length() == 0 && city.length() == 0 && state.length() == 0 && postalCode.length() == 0) {
			return "";
		}

		String result = "";
		int bufferSize = (street.length() + city.length() + state.length() + postalCode.length()
				+ countryCode.length()) * 2 + 16;
		char[] output = new char[bufferSize];
		try {
			int ret = JNISDK_ADDR.GoogleMapAddress(street.toCharArray(), city.toCharArray(), state.toCharArray(),
					postalCode.toCharArray(), countryCode.toCharArray(), output);
			if (ret >= 0) {
				result = String.valueOf(output).trim();
			}
		} catch (LinkageError e) {
			Log.d(TAG, "getMapSearchableAddress: " + e.getMessage());
		}
		if (result.length() == 0) {
			result = joinAddressParts(street, city, state, postalCode, "");
		}
		return result;
	}

	/**
	 * The country name for a country code ("tw", "uk", ...) in the given address language
	 * (-1: the device language); "" for an empty or unknown code.
	 */
	public static String getCountryNameByCode(Context aContext, String aCountryCode, int aLanguage) {
		if (aContext == null || isBlank(aCountryCode)) {
			return "";
		}
		String code = aCountryCode.trim();
		boolean isKnown = false;
		String[] codeTable = AddressUtil.getSecondDisplayCountryCodeTable(aContext);
		if (codeTable != null) {
			for (String tableCode : codeTable) {
				if (code.equalsIgnoreCase(tableCode)) {
					isKnown = true;
					break;
				}
			}
		}
		if (!isKnown) {
			return "";
		}
		return StringUtil.filterNull(AddressUtil.queryCountryNameByCode(aContext, code, aLanguage));
	}

	/**
	 * The address format ID the native library picks for the parts (street, city, state, postal
	 * code, country name, country code), the recognition language and the system language
	 * (getSystemLanguageID); aFormatHint is passed on as the library's starting format (-1 none).
	 * -1 when the library is not available.
	 */
	public static int getAddressFormatID(String aStreet, String aCity, String aState, String aPostalCode,
			String aCountryName, String aCountryCode, int aFormatHint, int aLanguage, short aSystemLanguage) {
		char[] country = toCharArrayOrNull(aCountryName);
		if (country == null) {
			// The kernel may write the country name into an empty buffer.
			country = new char[128];
			Arrays.fill(country, '\0');
		}
		try {
			return JNISDK_ADDR.AddressFormatID(toCharArrayOrNull(aStreet), toCharArrayOrNull(aCity),
					toCharArrayOrNull(aState), toCharArrayOrNull(aPostalCode), country, aFormatHint,
					toCharArrayOrNull(aCountryCode), aLanguage, aSystemLanguage);
		} catch (LinkageError e) {
			Log.d(TAG, "getAddressFormatID: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * The system language as the Windows-style language ID the address library expects (0x0409
	 * English, 0x0404 Traditional Chinese, ...).
	 */
	public static short getSystemLanguageID() {
		return AddressUtil.getSystemLanguage();
	}

	//===============================================================================
	// Labels and actions
	//===============================================================================

	private static String getString(Context aContext, int aResID) {
		if (aContext == null || aResID == 0) {
			return "";
		}
		return aContext.getResources().getString(aResID);
	}

	/**
	 * The label of a field type (CardFieldDefs.TYPE), for example "Phone"; "" for the hidden and
	 * PP account types.
	 */
	public static String getCardFieldTypeString(Activity aActivity, int aFieldType) {
		return getFieldTypeLabel(aActivity, aFieldType);
	}

	private static String getFieldTypeLabel(Context aContext, int aFieldType) {
		int resID = 0;
		switch (aFieldType) {
			case CardFieldDefs.TYPE.NAME:
				resID = R.string.Com_FieldType_Name;
				break;
			case CardFieldDefs.TYPE.COMPANY:
				resID = R.string.Com_FieldData_CompanyName;
				break;
			case CardFieldDefs.TYPE.ADDRESS:
				resID = R.string.Com_FieldType_Address;
				break;
			case CardFieldDefs.TYPE.DEPARTMENT:
				resID = R.string.Com_FieldData_Department;
				break;
			case CardFieldDefs.TYPE.JOB_TITLE:
				resID = R.string.Com_FieldData_JobTitle;
				break;
			case CardFieldDefs.TYPE.PHONE:
				resID = R.string.Com_FieldType_Phone;
				break;
			case CardFieldDefs.TYPE.EMAIL:
				resID = R.string.Com_FieldType_Email;
				break;
			case CardFieldDefs.TYPE.WEB:
				resID = R.string.Com_FieldType_Web;
				break;
			case CardFieldDefs.TYPE.INSTANT_MESSAGE:
				resID = R.string.Com_FieldType_InstantMessage;
				break;
			case CardFieldDefs.TYPE.DATE:
				resID = R.string.Com_FieldType_Date;
				break;
			case CardFieldDefs.TYPE.NOTE:
				resID = R.string.Com_FieldType_Note;
				break;
			case CardFieldDefs.TYPE.SEX:
				resID = R.string.Com_FieldType_Sex;
				break;
			case CardFieldDefs.TYPE.OTHER:
			case CardFieldDefs.TYPE.CUSTOM_FIELD:
				resID = R.string.Com_FieldType_Other;
				break;
			case CardFieldDefs.TYPE.COMPANY_REGISTRATION_NUMBER:
				resID = R.string.Com_FieldType_CompanyRegistrationNumber;
				break;
			case CardFieldDefs.TYPE.ORGANIZATION:
				resID = R.string.Com_FieldType_Organization;
				break;
			case CardFieldDefs.TYPE.BIRTHDAY:
				resID = R.string.Com_FieldSubType_Birthday;
				break;
			case CardFieldDefs.TYPE.NICKNAME:
				resID = R.string.Com_FieldType_Nickname;
				break;
			default:
				break;
		}
		return getString(aContext, resID);
	}

	/**
	 * The label of a field subtype (CardFieldDefs.SUBTYPE), for example "Mobile" for phone 603;
	 * "" for a subtype without a label (such as the NONE of each block), which the editor leaves
	 * out of its choices. Types without subtypes give their type label.
	 */
	public static String getCardFieldSubTypeString(Context aContext, int aFieldType, int aSubtype) {
		int resID = 0;
		switch (aFieldType) {
			case CardFieldDefs.TYPE.PHONE:
				switch (aSubtype) {
					case CardFieldDefs.SUBTYPE.PHONE.WORK:
						resID = R.string.Com_FieldSubType_Work;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.HOME:
						resID = R.string.Com_FieldSubType_Home;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.MOBILE:
						resID = R.string.Com_FieldSubType_Mobile;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.MAIN:
						resID = R.string.Com_FieldSubType_Main;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.IPHONE:
						resID = R.string.Com_FieldSubType_IPhone;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.PAGER:
						resID = R.string.Com_FieldSubType_Pager;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.WORK_FAX:
						resID = R.string.Com_FieldSubType_WorkFax;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.HOME_FAX:
						resID = R.string.Com_FieldSubType_HomeFax;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.OTHER:
						resID = R.string.Com_FieldSubType_Other;
						break;
					case CardFieldDefs.SUBTYPE.PHONE.GOOGLE_VOICE:
						resID = R.string.Com_FieldSubType_GoogleVoice;
						break;
					default:
						break;
				}
				break;
			case CardFieldDefs.TYPE.ADDRESS:
				switch (aSubtype) {
					case CardFieldDefs.SUBTYPE.ADDRESS.WORK:
						resID = R.string.Com_FieldSubType_Work;
						break;
					case CardFieldDefs.SUBTYPE.ADDRESS.HOME:
						resID = R.string.Com_FieldSubType_Home;
						break;
					case CardFieldDefs.SUBTYPE.ADDRESS.OTHER:
						resID = R.string.Com_FieldSubType_Other;
						break;
					default:
						break;
				}
				break;
			case CardFieldDefs.TYPE.EMAIL:
				switch (aSubtype) {
					case CardFieldDefs.SUBTYPE.EMAIL.WORK:
						resID = R.string.Com_FieldSubType_Work;
						break;
					case CardFieldDefs.SUBTYPE.EMAIL.HOME:
						resID = R.string.Com_FieldSubType_Home;
						break;
					case CardFieldDefs.SUBTYPE.EMAIL.OTHER:
						resID = R.string.Com_FieldSubType_Other;
						break;
					default:
						break;
				}
				break;
			case CardFieldDefs.TYPE.WEB:
				switch (aSubtype) {
					case CardFieldDefs.SUBTYPE.WEB.HOMEPAGE:
						resID = R.string.Com_FieldSubType_Homepage;
						break;
					case CardFieldDefs.SUBTYPE.WEB.WORK:
						resID = R.string.Com_FieldSubType_Work;
						break;
					case CardFieldDefs.SUBTYPE.WEB.HOME:
						resID = R.string.Com_FieldSubType_Home;
						break;
					case CardFieldDefs.SUBTYPE.WEB.OTHER:
						resID = R.string.Com_FieldSubType_Other;
						break;
					case CardFieldDefs.SUBTYPE.WEB.FACEBOOK:
						resID = R.string.Com_Facebook;
						break;
					case CardFieldDefs.SUBTYPE.WEB.TWITTER:
						resID = R.string.Com_Twitter;
						break;
					case CardFieldDefs.SUBTYPE.WEB.PLURK:
						// A brand name, the same in every language.
						return "Plurk";
					case CardFieldDefs.SUBTYPE.WEB.LINKEDIN:
						resID = R.string.Com_LinkedIn;
						break;
					case CardFieldDefs.SUBTYPE.WEB.BLOG:
						resID = R.string.Com_FieldSubType_Blog;
						break;
					case CardFieldDefs.SUBTYPE.WEB.PROFILE:
						resID = R.string.Com_FieldSubType_Profile;
						break;
					default:
						break;
				}
				break;
			case CardFieldDefs.TYPE.INSTANT_MESSAGE:
				switch (aSubtype) {
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.SKYPE:
						resID = R.string.Com_FieldSubType_Skype;
						break;
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.MSN:
						resID = R.string.Com_FieldSubType_MSN;
						break;
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.YAHOO:
						resID = R.string.Com_FieldSubType_Yahoo;
						break;
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.ICQ:
						resID = R.string.Com_FieldSubType_ICQ;
						break;
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.QQ:
						resID = R.string.Com_FieldSubType_QQ;
						break;
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.JABBER:
						resID = R.string.Com_FieldSubType_Jabber;
						break;
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.GOOGLE_TALK:
						resID = R.string.Com_FieldSubType_GoogleTalk;
						break;
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.AIM:
						resID = R.string.Com_FieldSubType_AIM;
						break;
					case CardFieldDefs.SUBTYPE.INSTANT_MESSAGE.OTHER:
						resID = R.string.Com_FieldSubType_Other;
						break;
					default:
						break;
				}
				break;
			case CardFieldDefs.TYPE.DATE:
				switch (aSubtype) {
					case CardFieldDefs.SUBTYPE.DATE.BIRTHDAY:
						resID = R.string.Com_FieldSubType_Birthday;
						break;
					case CardFieldDefs.SUBTYPE.DATE.ANNIVERSARY:
						resID = R.string.Com_FieldSubType_Anniversary;
						break;
					case CardFieldDefs.SUBTYPE.DATE.OTHER:
						resID = R.string.Com_FieldSubType_Other;
						break;
					default:
						break;
				}
				break;
			default:
				return getFieldTypeLabel(aContext, aFieldType);
		}
		return getString(aContext, resID);
	}

	/**
	 * The hint for one part of a multi-part field: the name parts (DATA_INDEX.NAME), the company,
	 * phonetic company, department and job title of an organization, and the address parts,
	 * whose wording follows the address's country code aCountryCode (ZIP code in the US,
	 * prefecture in Japan, province in China or Canada, ...). "" for other parts.
	 */
	public static String getCardFieldDataString(Activity aActivity, int aFieldType, int aDataIndex, String aCountryCode) {
		int resID = 0;
		switch (aFieldType) {
			case CardFieldDefs.TYPE.NAME:
				switch (aDataIndex) {
					case CardFieldDefs.DATA_INDEX.NAME.PREFIX_NAME:
						resID = R.string.Com_FieldData_PrefixName;
						break;
					case CardFieldDefs.DATA_INDEX.NAME.FIRST_NAME:
						resID = R.string.Com_FieldData_FirstName;
						break;
					case CardFieldDefs.DATA_INDEX.NAME.MIDDLE_NAME:
						resID = R.string.Com_FieldData_MiddleName;
						break;
					case CardFieldDefs.DATA_INDEX.NAME.LAST_NAME:
						resID = R.string.Com_FieldData_LastName;
						break;
					case CardFieldDefs.DATA_INDEX.NAME.SUFFIX_NAME:
						resID = R.string.Com_FieldData_SuffixName;
						break;
					case CardFieldDefs.DATA_INDEX.NAME.FIRST_PHONETIC_NAME:
						resID = R.string.Com_FieldData_FirstPhoneticName;
						break;
					case CardFieldDefs.DATA_INDEX.NAME.LAST_PHONETIC_NAME:
						resID = R.string.Com_FieldData_LastPhoneticName;
						break;
					case CardFieldDefs.DATA_INDEX.NAME.NICKNAME:
						resID = R.string.Com_FieldType_Nickname;
						break;
					default:
						break;
				}
				break;
			case CardFieldDefs.TYPE.ORGANIZATION:
				switch (aDataIndex) {
					case CardFieldDefs.DATA_INDEX.ORGANIZATION.COMPANY_NAME:
						resID = R.string.Com_FieldData_CompanyName;
						break;
					case CardFieldDefs.DATA_INDEX.ORGANIZATION.COMPANY_PHONETIC_NAME:
						resID = R.string.Com_FieldData_CompanyPhoneticName;
						break;
					case CardFieldDefs.DATA_INDEX.ORGANIZATION.DEPARTMENT:
						resID = R.string.Com_FieldData_Department;
						break;
					case CardFieldDefs.DATA_INDEX.ORGANIZATION.JOB_TITLE:
						resID = R.string.Com_FieldData_JobTitle;
						break;
					default:
						break;
				}
				break;
			case CardFieldDefs.TYPE.COMPANY:
				resID = (aDataIndex == CardFieldDefs.DATA_INDEX.COMPANY.COMPANY_PHONETIC_NAME)
						? R.string.Com_FieldData_CompanyPhoneticName : R.string.Com_FieldData_CompanyName;
				break;
			case CardFieldDefs.TYPE.DEPARTMENT:
				resID = R.string.Com_FieldData_Department;
				break;
			case CardFieldDefs.TYPE.JOB_TITLE:
				resID = R.string.Com_FieldData_JobTitle;
				break;
			case CardFieldDefs.TYPE.ADDRESS: {
				String country = StringUtil.filterNull(aCountryCode).trim().toLowerCase(Locale.ENGLISH);
				switch (aDataIndex) {
					case CardFieldDefs.DATA_INDEX.ADDRESS.STREET:
						resID = R.string.Com_FieldData_Street;
						break;
					case CardFieldDefs.DATA_INDEX.ADDRESS.CITY:
						resID = R.string.Com_FieldData_City;
						break;
					case CardFieldDefs.DATA_INDEX.ADDRESS.STATE:
						if (country.equals("jp")) {
							resID = R.string.Com_FieldData_Prefecture;
						} else if (country.equals("cn") || country.equals("ca") || country.equals("kr")
								|| country.equals("it") || country.equals("es") || country.equals("nl")
								|| country.equals("be") || country.equals("ar") || country.equals("ph")) {
							resID = R.string.Com_FieldData_Province;
						} else {
							resID = R.string.Com_FieldData_State;
						}
						break;
					case CardFieldDefs.DATA_INDEX.ADDRESS.POSTAL_CODE:
						resID = country.equals("us") ? R.string.Com_FieldData_ZipCode : R.string.Com_FieldData_PostalCode;
						break;
					case CardFieldDefs.DATA_INDEX.ADDRESS.COUNTRY:
						resID = R.string.Com_FieldData_Country;
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
		return getString(aActivity, resID);
	}

	/**
	 * The action (CardFieldDefs.PREF_ACTION) a tap on a field starts: a call for phones other than
	 * fax numbers, mail for email, the map for addresses, the browser for web pages; NONE (0) for
	 * every other field.
	 */
	public static int getActionByFieldType(int aFieldType, int aSubtype) {
		switch (aFieldType) {
			case CardFieldDefs.TYPE.PHONE:
				if (aSubtype == CardFieldDefs.SUBTYPE.PHONE.WORK_FAX || aSubtype == CardFieldDefs.SUBTYPE.PHONE.HOME_FAX) {
					return CardFieldDefs.PREF_ACTION.NONE;
				}
				return CardFieldDefs.PREF_ACTION.PHONE_CALL;
			case CardFieldDefs.TYPE.EMAIL:
				return CardFieldDefs.PREF_ACTION.EMAIL;
			case CardFieldDefs.TYPE.ADDRESS:
				return CardFieldDefs.PREF_ACTION.MAP;
			case CardFieldDefs.TYPE.WEB:
				return CardFieldDefs.PREF_ACTION.WEBSITE;
			default:
				return CardFieldDefs.PREF_ACTION.NONE;
		}
	}

	/**
	 * The drawable of an action's icon (CardFieldDefs.PREF_ACTION); 0 for NONE or an unknown
	 * action.
	 */
	public static int getActionResourceID(int aAction) {
		switch (aAction) {
			case CardFieldDefs.PREF_ACTION.PHONE_CALL:
			case CardFieldDefs.PREF_ACTION.FACE_TIME:
			case CardFieldDefs.PREF_ACTION.HANGOUTS:
				return R.drawable.ic_phone;
			case CardFieldDefs.PREF_ACTION.SMS:
				return R.drawable.ic_sms;
			case CardFieldDefs.PREF_ACTION.EMAIL:
				return R.drawable.ic_email;
			case CardFieldDefs.PREF_ACTION.MAP:
				return R.drawable.ic_adderss;
			case CardFieldDefs.PREF_ACTION.WEBSITE:
				return R.drawable.ic_link;
			case CardFieldDefs.PREF_ACTION.SKYPE:
				return R.drawable.ic_instant_message;
			default:
				return 0;
		}
	}

	//===============================================================================
	// Groups
	//===============================================================================

	private static boolean containsGroup(ArrayList<GroupModel> aGroups, int aGroupID) {
		if (aGroups == null) {
			return false;
		}
		for (GroupModel group : aGroups) {
			if (group != null && group.mID == aGroupID) {
				return true;
			}
		}
		return false;
	}

	/** True when the card's groups include Favorites (GroupDefs.DEFAULT_ID.FAVORITES). */
	public static boolean isFavorite(ArrayList<GroupModel> aGroups) {
		return containsGroup(aGroups, GroupDefs.DEFAULT_ID.FAVORITES);
	}

	/** True when the card's groups include Unverified (GroupDefs.DEFAULT_ID.UNVERIFIED). */
	public static boolean isUnverified(ArrayList<GroupModel> aGroups) {
		return containsGroup(aGroups, GroupDefs.DEFAULT_ID.UNVERIFIED);
	}

	/** Adds the Favorites group unless the list already has it. */
	public static void addFavorite(ArrayList<GroupModel> aGroups) {
		if (aGroups == null || isFavorite(aGroups)) {
			return;
		}
		GroupModel favorites = new GroupModel();
		favorites.mID = GroupDefs.DEFAULT_ID.FAVORITES;
		aGroups.add(favorites);
	}

	/** Removes every Favorites entry from the list. */
	public static void removeFavorite(ArrayList<GroupModel> aGroups) {
		if (aGroups == null) {
			return;
		}
		Iterator<GroupModel> iterator = aGroups.iterator();
		while (iterator.hasNext()) {
			GroupModel group = iterator.next();
			if (group != null && group.mID == GroupDefs.DEFAULT_ID.FAVORITES) {
				iterator.remove();
			}
		}
	}

	//===============================================================================
	// Recognition languages
	//===============================================================================

	/** CJK recognition languages. */
	private static final byte[] CJK_LANGS = {
			JNISDK.B5_LANG, JNISDK.GB_LANG, JNISDK.HK_LANG, JNISDK.JP_LANG, JNISDK.KS_LANG
	};

	/** The other recognition languages, English first. */
	private static final byte[] WORLD_LANGS = {
			JNISDK.EN_LANG, JNISDK.DE_LANG, JNISDK.FR_LANG, JNISDK.IT_LANG, JNISDK.ES_LANG,
			JNISDK.PT_LANG, JNISDK.BR_LANG, JNISDK.MX_LANG, JNISDK.NL_LANG, JNISDK.DK_LANG,
			JNISDK.NO_LANG, JNISDK.SE_LANG, JNISDK.FI_LANG, JNISDK.PL_LANG, JNISDK.HU_LANG,
			JNISDK.CZ_LANG, JNISDK.SK_LANG, JNISDK.RU_LANG, JNISDK.GR_LANG, JNISDK.TR_LANG,
			JNISDK.AR_LANG, JNISDK.TH_LANG
	};

	/** Recognition languages that have a country-name table of their own (AddressUtil). */
	private static final byte[] COUNTRY_TABLE_LANGS = {
			JNISDK.B5_LANG, JNISDK.GB_LANG, JNISDK.EN_LANG, JNISDK.DE_LANG, JNISDK.FR_LANG,
			JNISDK.IT_LANG, JNISDK.ES_LANG, JNISDK.NL_LANG, JNISDK.PT_LANG, JNISDK.JP_LANG,
			JNISDK.KS_LANG
	};

	private static void addLanguages(ArrayList<Byte> aList, byte... aLanguages) {
		for (byte language : aLanguages) {
			if (!aList.contains(language)) {
				aList.add(language);
			}
		}
	}

	/**
	 * The recognition languages (JNISDK *_LANG kernel IDs) this app version offers, in menu order:
	 * the version's own languages first (Chinese: Traditional, Simplified, Hong Kong; Japanese;
	 * Korean; otherwise English and the other European languages). With AppDefs.LANG_UNLIMITED
	 * every version offers all languages; otherwise a CJK version offers its own languages and
	 * English, and the other versions everything but CJK.
	 */
	public static ArrayList<Byte> getRecognitionLanguageKernelIDsFromAppVersion(Activity aActivity) {
		ArrayList<Byte> languages = new ArrayList<Byte>();
		int appVersion = (aActivity != null) ? VersionManager.getAppVersion(aActivity) : 0;

		switch (appVersion) {
			case 1: // Chinese
				addLanguages(languages, JNISDK.B5_LANG, JNISDK.GB_LANG, JNISDK.HK_LANG, JNISDK.EN_LANG);
				break;
			case 2: // Japanese
				addLanguages(languages, JNISDK.JP_LANG, JNISDK.EN_LANG);
				break;
			case 3: // Korean
				addLanguages(languages, JNISDK.KS_LANG, JNISDK.EN_LANG);
				break;
			default: // World
				addLanguages(languages, WORLD_LANGS);
				break;
		}

		if (AppDefs.LANG_UNLIMITED) {
			if (appVersion >= 1 && appVersion <= 3) {
				addLanguages(languages, CJK_LANGS);
				addLanguages(languages, WORLD_LANGS);
			} else {
				addLanguages(languages, CJK_LANGS);
			}
		}
		return languages;
	}

	/**
	 * The string resources naming the given kernel languages, in the same order.
	 */
	public static ArrayList<Integer> getRecognitionLanguageResIDsFromLanguageKernelIDs(ArrayList<Byte> aKernelIDs) {
		ArrayList<Integer> resIDs = new ArrayList<Integer>();
		if (aKernelIDs != null) {
			for (Byte kernelID : aKernelIDs) {
				resIDs.add(getResIDFromKernelID((kernelID != null) ? kernelID : JNISDK.EN_LANG));
			}
		}
		return resIDs;
	}

	/**
	 * The string resource naming a recognition language (JNISDK *_LANG); English's for an unknown
	 * ID.
	 */
	public static int getResIDFromKernelID(byte aKernelID) {
		switch (aKernelID) {
			case JNISDK.B5_LANG:
				return R.string.Lang_B5;
			case JNISDK.HK_LANG:
				return R.string.Lang_HK;
			case JNISDK.GB_LANG:
				return R.string.Lang_GB;
			case JNISDK.DE_LANG:
				return R.string.Lang_DE;
			case JNISDK.FR_LANG:
				return R.string.Lang_FR;
			case JNISDK.IT_LANG:
				return R.string.Lang_IT;
			case JNISDK.ES_LANG:
				return R.string.Lang_ES;
			case JNISDK.NO_LANG:
				return R.string.Lang_NO;
			case JNISDK.HU_LANG:
				return R.string.Lang_HU;
			case JNISDK.PL_LANG:
				return R.string.Lang_PL;
			case JNISDK.SE_LANG:
				return R.string.Lang_SE;
			case JNISDK.NL_LANG:
				return R.string.Lang_NL;
			case JNISDK.TR_LANG:
				return R.string.Lang_TR;
			case JNISDK.RU_LANG:
				return R.string.Lang_RU;
			case JNISDK.JP_LANG:
				return R.string.Lang_JP;
			case JNISDK.KS_LANG:
				return R.string.Lang_KS;
			case JNISDK.DK_LANG:
				return R.string.Lang_DK;
			case JNISDK.FI_LANG:
				return R.string.Lang_FI;
			case JNISDK.PT_LANG:
				return R.string.Lang_PT;
			case JNISDK.GR_LANG:
				return R.string.Lang_GR;
			case JNISDK.BR_LANG:
				return R.string.Lang_BR;
			case JNISDK.MX_LANG:
				return R.string.Lang_MX;
			case JNISDK.CZ_LANG:
				return R.string.Lang_CZ;
			case JNISDK.SK_LANG:
				return R.string.Lang_SK;
			case JNISDK.AR_LANG:
				return R.string.Lang_AR;
			case JNISDK.TH_LANG:
				return R.string.Lang_TH;
			case JNISDK.EN_LANG:
			default:
				return R.string.Lang_EN;
		}
	}

	/**
	 * The languages a country name can be shown in: the offered recognition languages that have
	 * a country-name table of their own, as kernel IDs in menu order (the address language
	 * numbers AddressUtil takes).
	 */
	public static List<Integer> getSupportRecogLangTable(Activity aActivity) {
		ArrayList<Integer> table = new ArrayList<Integer>();
		for (Byte language : getRecognitionLanguageKernelIDsFromAppVersion(aActivity)) {
			for (byte tableLanguage : COUNTRY_TABLE_LANGS) {
				if (language == tableLanguage) {
					table.add((int) language);
					break;
				}
			}
		}
		return table;
	}

	/**
	 * Names of the languages of getSupportRecogLangTable, in the same order: in the UI language,
	 * or with aIsNativeName each in its own language ("Deutsch", "日本語", ...).
	 */
	public static List<String> getSupportRecogLangName(Activity aActivity, boolean aIsNativeName) {
		ArrayList<String> names = new ArrayList<String>();
		for (Integer language : getSupportRecogLangTable(aActivity)) {
			if (aIsNativeName) {
				names.add(getNativeLanguageName(language));
			} else {
				names.add(getString(aActivity, getResIDFromKernelID((byte) language.intValue())));
			}
		}
		return names;
	}

	private static String getNativeLanguageName(int aKernelID) {
		switch (aKernelID) {
			case JNISDK.B5_LANG:
				return "繁體中文";
			case JNISDK.GB_LANG:
				return "简体中文";
			case JNISDK.DE_LANG:
				return "Deutsch";
			case JNISDK.FR_LANG:
				return "Français";
			case JNISDK.IT_LANG:
				return "Italiano";
			case JNISDK.ES_LANG:
				return "Español";
			case JNISDK.NL_LANG:
				return "Nederlands";
			case JNISDK.PT_LANG:
				return "Português";
			case JNISDK.JP_LANG:
				return "日本語";
			case JNISDK.KS_LANG:
				return "한국어";
			case JNISDK.EN_LANG:
			default:
				return "English";
		}
	}

	//===============================================================================
	// Export
	//===============================================================================

	private static void ensureExportDirs(Context aContext) {
		if (!StringUtil.isValid(FileManager.ROOT_PATH)) {
			FileManager.createDirs(aContext);
		}
	}

	private static String getExportTimeStamp() {
		return DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault());
	}

	/** A file name part made of the text: characters not allowed in file names and blanks become
	 * '_'. */
	private static String toFileNamePart(String aText) {
		String text = StringUtil.filterNull(aText).trim();
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c == '/' || c == '\\' || c == ':' || c == '*' || c == '?' || c == '"'
					|| c == '<' || c == '>' || c == '|' || Character.isWhitespace(c)) {
				result.append('_');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	private static String existingPathOrEmpty(String aPath) {
		return FileUtil.isFileExists(aPath) ? aPath : "";
	}

	/**
	 * Writes the cards to a CSV file in FileManager.CSV_PATH with CSV_IO (aFormat is a
	 * CSV_IO.FORMAT value, e.g. GMAIL 0 or OUTLOOK 4; aHandler, if any, gets CSV_IO's progress
	 * messages) and returns its path, or "" when no file was written.
	 */
	public static String exportCSVAndGetPath(Activity aActivity, ArrayList<String> aCardIDs, int aFormat, Handler aHandler) {
		if (aActivity == null || aCardIDs == null || aCardIDs.size() == 0) {
			return "";
		}
		ensureExportDirs(aActivity);
		FileManager.createDir(FileManager.CSV_PATH);
		String prefix = (aFormat == CSV_IO.FORMAT.OUTLOOK) ? "Outlook_" : ((aFormat == CSV_IO.FORMAT.GMAIL) ? "Gmail_" : "CSV_");
		String path = FileManager.CSV_PATH + prefix + getExportTimeStamp() + ".csv";
		FileUtil.deleteFile(path);
		boolean result = CSV_IO.exportCSV(aActivity, aCardIDs, aFormat, aHandler, path);
		Log.d(TAG, "exportCSVAndGetPath: " + path + " result=" + result);
		return existingPathOrEmpty(path);
	}

	/**
	 * Writes one card to a vCard file in FileManager.V_CARD_PATH with VCard_IO and returns its
	 * path, or "" when no file was written. The file is named after the card's display name with
	 * a two-digit prefix from aIndex + 1 ("01_Ann_Lee.vcf"), so the cards of one export get
	 * distinct names.
	 */
	public static String exportVCardAndGetPath(Activity aActivity, String aCardID, int aIndex) {
		if (aActivity == null || !StringUtil.isValid(aCardID) || !Card.queryCardExist(aCardID, 1)) {
			return "";
		}
		ensureExportDirs(aActivity);
		FileManager.createDir(FileManager.V_CARD_PATH);
		CardModel card = Card.querySimpleCard(aActivity, aCardID);
		String displayName = (card != null) ? card.mDisplayName : "";
		if (!StringUtil.isValid(displayName) && card != null) {
			displayName = card.mDisplayCompany;
		}
		if (!StringUtil.isValid(displayName)) {
			displayName = getString(aActivity, R.string.Com_NoName);
		}
		String path = FileManager.V_CARD_PATH + String.format(Locale.ENGLISH, "%02d_", aIndex + 1)
				+ toFileNamePart(displayName) + ".vcf";
		FileUtil.deleteFile(path);
		VCard_IO.exportVCard(aActivity, aCardID, path);
		return existingPathOrEmpty(path);
	}

	/**
	 * Writes the cards to a WorldCard exchange file (.wcxf) in FileManager.WCXF_PATH with WCXF_IO
	 * (aHandler, if any, gets its progress messages) and returns its path, or "" when no file was
	 * written.
	 */
	public static String exportWCXFAndGetPath(Activity aActivity, ArrayList<String> aCardIDs, Handler aHandler) {
		if (aActivity == null || aCardIDs == null || aCardIDs.size() == 0) {
			return "";
		}
		ensureExportDirs(aActivity);
		FileManager.createDir(FileManager.WCXF_PATH);
		String path = FileManager.WCXF_PATH + "WorldCard_" + getExportTimeStamp() + AppDefs.WCXF_TAG;
		FileUtil.deleteFile(path);
		int result = WCXF_IO.exportWCXF(aActivity, aCardIDs, false, aHandler, path);
		if (result < 0) {
			Log.d(TAG, "exportWCXFAndGetPath: export failed " + result);
			FileUtil.deleteFile(path);
			return "";
		}
		return existingPathOrEmpty(path);
	}

	/**
	 * Writes the cards to an Excel workbook (.xlsx) in FileManager.CSV_PATH, the folder of the
	 * spreadsheet exports, with Excel_IO (aHandler, if any, gets its progress messages) and
	 * returns its path, or "" when no file was written.
	 */
	public static String exportXLSXAndGetPath(Activity aActivity, ArrayList<String> aCardIDs, Handler aHandler) {
		if (aActivity == null || aCardIDs == null || aCardIDs.size() == 0) {
			return "";
		}
		ensureExportDirs(aActivity);
		FileManager.createDir(FileManager.CSV_PATH);
		String path = FileManager.CSV_PATH + "WorldCard_" + getExportTimeStamp() + ".xlsx";
		FileUtil.deleteFile(path);
		Excel_IO.exportExcel(aActivity, aCardIDs, Excel_IO.FORMAT.XLSX, aHandler, path);
		return existingPathOrEmpty(path);
	}
}
