/*
 * Integer constants for card fields: field ordinals, type codes, subtype codes, per-kind count
 * limits, preferred actions, value kinds, value sources and slot positions within a field's
 * numbered data values. Nothing here holds state or runs logic. TYPE codes and
 * NORMALIZED_FIELDS_ORDINAL positions are two separate numberings. Every DATA_INDEX position falls
 * within the NUMBER_OF_DATA slot count.
 */
package com.zenvetia.bcr.worldcard.defs;

public class CardFieldDefs {
	/**
	 * Matches the thirteen DataN column names in DBDefs.CARD_FIELD_TABLE (Data1 to Data13); every
	 * DATA_INDEX position below lies in 0 to 12, inside this count.
	 */
	public static final int NUMBER_OF_DATA = 13;
	/**
	 * Matches the four data_syncN column names in DBDefs.CARD_FIELD_TABLE.
	 */
	public static final int NUMBER_OF_SYNC_DATA = 4;

	/**
	 * Contiguous positions 0 to 15, so sixteen slots cover every kind; these are not TYPE codes,
	 * e.g. PHONE is 1 here but 6 in TYPE, and ORGANIZATION is 3 here but 100 there.
	 */
	public static final class NORMALIZED_FIELDS_ORDINAL {
		public static final int NAME = 0;
		public static final int PHONE = 1;
		public static final int EMAIL = 2;
		public static final int ORGANIZATION = 3;
		public static final int ADDRESS = 4;
		public static final int WEB = 5;
		public static final int INSTANT_MESSAGE  = 6;
		public static final int BIRTHDAY = 7;
		public static final int DATE = 8;
		public static final int NICKNAME = 9;
		public static final int COMPANY_REGISTRATION_NUMBER = 10;
		public static final int NOTE = 11;
		public static final int CUSTOM_FIELD = 12;
		public static final int PP_ACCOUNT = 13;
		public static final int SEX = 14;
		public static final int HIDE_FIELD = 15;
	}
	
	/**
	 * Per-kind counts: SEX, NOTE, BIRTHDAY, NICKNAME and COMPANY_REGISTRATION_NUMBER allow 1,
	 * while PHONE and CUSTOM_FIELD allow the most at 16.
	 */
	public static final class MAX_NUMBER_OF_FIELD{
		public static final int SEX = 1; 
		public static final int NAME = 4;
		public static final int ORGANIZATION = 6;
		public static final int COMPANY = 6;
		public static final int DEPARTMENT = 6;
		public static final int JOB_TITLE = 6;
		public static final int PHONE = 16;
		public static final int EMAIL = 6;
		public static final int ADDRESS = 6;
		public static final int WEB = 6; 	
		public static final int INSTANT_MESSAGE = 10;
		public static final int DATE = 4;
		public static final int NOTE = 1;
		public static final int BIRTHDAY = 1;
		public static final int NICKNAME = 1;
		public static final int CUSTOM_FIELD = 16;
		public static final int COMPANY_REGISTRATION_NUMBER = 1;
	}
	
	/**
	 * Codes 0 to 14 form one dense run, and the remaining kinds use 100 to 105, declared out of
	 * numeric order; a new code must not reuse a number from either range.
	 */
	public static final class TYPE {
		public static final int NONE 				= 0;
		public static final int NAME 				= 1;
		public static final int COMPANY 			= 2;
		public static final int ADDRESS 			= 3;
		public static final int DEPARTMENT 			= 4;
		public static final int JOB_TITLE 			= 5;
		public static final int PHONE 				= 6;
		public static final int EMAIL 				= 7;
		public static final int WEB 				= 8;
		public static final int INSTANT_MESSAGE 	= 9;
		public static final int DATE 				= 10;
		public static final int NOTE 				= 11;
		public static final int SEX 				= 12;
		public static final int OTHER 				= 13;
		public static final int COMPANY_REGISTRATION_NUMBER = 14;
		
		public static final int PP_ACCOUNT 			= 103;
		public static final int HIDE_FIELD 			= 102;
		public static final int CUSTOM_FIELD		= 101;
		public static final int ORGANIZATION 		= 100;

		public static final int BIRTHDAY 			= 104;
		public static final int NICKNAME 			= 105;
	}

	/**
	 * DATA_INDEX reserves position 12, named PREF_ACTION_ID, for phone, email, address, web and IM
	 * fields, which are the same kinds the trailing comments list for these actions.
	 */
	public static final class PREF_ACTION {
		public static final int NONE 		= 0;
		public static final int PHONE_CALL 	= 1;	// Phone
		public static final int SMS 		= 2;	// Phone
		public static final int EMAIL 		= 3;	// Email
		public static final int MAP 		= 4;	// Address
		public static final int WEBSITE 	= 5;	// Web
		public static final int FACE_TIME 	= 6;	// Phone
		public static final int HANGOUTS  	= 7;	// Phone
		public static final int SKYPE  		= 8;	// IM
	}

	public static final class VALUE_TYPE {
		public static final int NONE 		= 0;
		public static final int STRING 		= 1;
		public static final int INTEGER 	= 2;
		public static final int DATETIME 	= 3;

		// Dictionary: map a integer to string for display use.
		// e.g. subtype of IM.
		public static final int DICTIONARY 	= 4;

		// Field value comes from a list of Spinner like  
		// subtype for phone and email. 
		public static final int OPTION 		= 5;
	}

	/**
	 * Marks whether a field was entered by the user or taken from front or rear recognition.
	 */
	public static final class SOURCE {
		public static final int USER_CREATED = 0;
		public static final int FRONT_RECOGNITION = 1;
		public static final int REAR_RECOGNITION = 2;
	}

	/**
	 * Each group takes its own hundreds block, and the hundreds part equals the matching TYPE
	 * code, e.g. 603 / 100 = 6 = TYPE.PHONE and 1002 / 100 = 10 = TYPE.DATE. Each block's NONE is
	 * its base value, while the top-level NONE is 0.
	 */
	public static final class SUBTYPE {
		public static final int NONE = 0;

		public static final class PHONE {
			public static final int NONE = 600;
			public static final int WORK = 601;
			public static final int HOME = 602;
			public static final int MOBILE = 603;
			public static final int MAIN = 604;
			public static final int IPHONE = 605;
			public static final int PAGER = 606;
			public static final int WORK_FAX = 607;
			public static final int HOME_FAX = 608;
			public static final int OTHER = 609;
			/**
			 * Keep new phone subtypes within 600 to 699 so the hundreds part still equals
			 * TYPE.PHONE.
			 */
			public static final int GOOGLE_VOICE = 611;
		}

		public static final class ADDRESS {
			public static final int NONE = 300;
			public static final int WORK = 301;
			public static final int HOME = 302;
			public static final int OTHER = 303;
		}

		public static final class WEB {
			public static final int NONE = 800;
			public static final int HOMEPAGE = 801;
			public static final int WORK = 802;
			public static final int HOME = 803;
			public static final int OTHER = 804;
			public static final int FACEBOOK = 805;
			public static final int TWITTER = 806;
			public static final int PLURK = 807;
			public static final int LINKEDIN = 808;
			public static final int BLOG = 809;
			public static final int PROFILE = 810;
		}

		public static final class EMAIL {
			public static final int NONE = 700;
			public static final int WORK = 701;
			public static final int HOME = 702;
			public static final int OTHER = 703;
		}
			
		public static final class INSTANT_MESSAGE {
			public static final int NONE = 900;
			public static final int SKYPE = 901;
			public static final int MSN = 902;
			public static final int YAHOO = 903;
			public static final int ICQ = 904;
			public static final int QQ = 905;
			public static final int JABBER = 906;
			public static final int GOOGLE_TALK = 907;
			public static final int AIM = 908;
			public static final int OTHER = 909;
		}
		
		public static final class DATE {
			public static final int NONE = 1000;
			public static final int BIRTHDAY = 1001;
			public static final int ANNIVERSARY = 1002;
			public static final int OTHER = 1003;
		}
	}

	/**
	 * Positions within a field's numbered data values, grouped by field type. Several types share
	 * position 10 for COMBINATION_ID and position 12 for PREF_ACTION_ID, so those numbers must not
	 * take another meaning in those types.
	 */
	public static final class DATA_INDEX {

		/**
		 * Each part has a FIELD_ID slot just before its value: company at 0 with its name at 1 and
		 * phonetic name at 2, department at 3 then 4, and job title at 5 then 6.
		 */
		public static final class ORGANIZATION {
			public static final int FIELD_ID_COMPANY = 0;
			public static final int COMPANY_NAME = 1;
			public static final int COMPANY_PHONETIC_NAME = 2;
			public static final int FIELD_ID_DEPARTMENT = 3;
			public static final int DEPARTMENT = 4;
			public static final int FIELD_ID_JOB_TITLE = 5;
			public static final int JOB_TITLE = 6;
			// property combination id (pointing to property combination field) 
			public static final int COMBINATION_ID = 10;
		}
		
		public static final class NAME {
			public static final int PREFIX_NAME = 0;
			public static final int FIRST_NAME = 1;
			public static final int MIDDLE_NAME = 2;
			public static final int LAST_NAME = 3;
			public static final int SUFFIX_NAME = 4;
			public static final int FIRST_PHONETIC_NAME = 5;
			public static final int LAST_PHONETIC_NAME = 7;
			public static final int NICKNAME = 8;
		}

		public static final class COMPANY {
			public static final int COMPANY_PHONETIC_NAME = 0;
			// property combination id (pointing to property combination field)
			public static final int COMBINATION_ID = 10;
		}
		
		/**
		 * Slots 0 to 8 hold the address parts and the location values. PREF_ACTION_ID sits at 12,
		 * which is the highest position that NUMBER_OF_DATA's 13 slots allow.
		 */
		public static final class ADDRESS {
			public static final int STREET = 0;
			public static final int CITY = 1;
			public static final int STATE = 2;
			public static final int POSTAL_CODE = 3;
			public static final int COUNTRY = 4;
			public static final int COUNTRY_CODE = 5;
			public static final int GPS = 6;
			public static final int FORMAT_ID = 7;
			public static final int BAIDU_GPS = 8;
			public static final int PREF_ACTION_ID = 12;
		}

		public static final class DEPARTMENT {
			public static final int COMBINATION_ID = 10;
		}
		
		public static final class JOB_TITLE {
			public static final int COMBINATION_ID = 10;
		}

		public static final class PHONE {
			public static final int PREF_ACTION_ID = 12;
		}

		public static final class EMAIL {
			public static final int PREF_ACTION_ID = 12;
		}

		public static final class WEB {
			public static final int PREF_ACTION_ID = 12;
		}

		public static final class INSTANT_MESSAGE {
			public static final int PREF_ACTION_ID = 12;
		}

		/**
		 * Custom and hidden fields both keep their label at position 0.
		 */
		public static final class CUSTOM_FIELD {
			public static final int LABEL = 0;
		}

		public static final class HIDE_FIELD {
			public static final int LABEL = 0;
		}
}

}
