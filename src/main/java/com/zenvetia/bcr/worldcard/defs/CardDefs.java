/*
 * Holds card-record constants: the ID length, date and time format patterns, and small integer
 * codes for notify periods, languages, card sides, sort order, name order and export language.
 */
package com.zenvetia.bcr.worldcard.defs;

/**
 * Buisness Card ID defined in 10 byte
 *
 */

public class CardDefs{
	public static final int ID_LENGTH 							= 10;
	public static final int NOTIFY_OVER_DAYS 					= 7;
	/**
	 * Patterns follow SimpleDateFormat letters, and quoted text is literal. So 'T00:00:00Z' always
	 * prints midnight, and 'Z' is a plain letter rather than a zone offset, leaving the
	 * formatter's own time zone to set the clock values.
	 */
	public static final String RECORD_DATE_PATTERN 				= "yyyy-MM-dd'T00:00:00Z'";
	public static final String RECORD_DATE_TIME_PATTERN 		= "yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final String RECORD_YEAR_PATTERN			 	= "yyyy";
	public static final String RECORD_MONTH_PATTERN 			= "MM";
	public static final String RECORD_YMD_PATTERN 				= "yyyyMMdd";
	public static final String RECORD_YMD_DASH_PATTERN			= "yyyy-MM-dd";
	public static final String RECORD_YMD_SLASH_PATTERN			= "yyyy/MM/dd";
	public static final String RECORD_YMD_HMS_PATTERN			= "yyyy-MM-dd HH:mm:ss";
	/**
	 * SSS adds three digits of milliseconds after the seconds.
	 */
	public static final String RECORD_YMD_HMS_SSS_PATTERN		= "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String RECORD_DAY_PATTERN 				= "dd";
	public static final String DISPLAY_DATE_PATTERN 			= "MM-dd";
	/**
	 * yy keeps only the last two digits of the year, while PATTERN2 prints all four and matches
	 * RECORD_YMD_DASH_PATTERN and SYSTEM_CONTACTS_PATTERN.
	 */
	public static final String DISPLAY_TAIWAN_DATE_PATTERN1 	= "yy-MM-dd";
	public static final String DISPLAY_TAIWAN_DATE_PATTERN2 	= "yyyy-MM-dd";
    public static final String TAIWAN_PATTERN 					= "yy-MM-dd HH:mm:ss";
    public static final String SYSTEM_CONTACTS_PATTERN			= "yyyy-MM-dd";
	/**
	 * The pattern starts with a literal dash and has no year, so only the month and day follow the
	 * dash.
	 */
	public static final String BIRTHDAY_DATE_FORMAT				= "-MM-dd";

	public final static class DATE_NOTIFY{
		/**
		 * Values are menu positions, not day counts: SEVEN_DAYS is 3, so a code cannot be used
		 * directly as a number of days.
		 */
		public static final int NEVER = 0;
		public static final int ONE_DAY = 1;
		public static final int TWO_DAYS = 2;
		public static final int SEVEN_DAYS = 3;
	}

	/**
	 * The same rule applies here: THIRTY_DAYS is stored as 3.
	 */
	public final static class BACKUP_NOTIFY{
		public static final int NEVER = 0;
		public static final int SEVEN_DAYS = 1;
		public static final int FOURTEEN_DAYS = 2;
		public static final int THIRTY_DAYS = 3;
	}

	public final static class CONTACT_NOTIFY {
		public static final int NEVER = 0;
		public static final int ONE_DAY = 1;
		public static final int TWO_DAYS = 2;
		public static final int SEVEN_DAYS = 3;
	}

	public final static class NOTIFY_MODE {
		public static final int BACKUP = 0;
		public static final int CONTACT = 1;
		public static final int DATE = 2;
	}

	public final static class BACKUP_FORMAT{
		public static final int LOCAL = 0;
		public static final int EXCHANGE = 1;
	}

	public final static class SUPPORT_LANG{
		/**
		 * Codes run without gaps from 0 to 13.
		 */
		public final static int ENGLISH 		= 0;
		public final static int CHINESE_TRAD 	= 1;
		public final static int CHINESE_SIMP 	= 2;
		public final static int WEST_EUP 		= 3;
		public final static int EAST_EUP 		= 4;
		public final static int NORTH_EUP 		= 5;
		public final static int AME 			= 6;
		public final static int RUSSIA 			= 7;
		public final static int GREEK 			= 8;
		public final static int JAPAN 			= 9;
		public final static int KOREAN 			= 10;
		public final static int TURKEY 			= 11;
		public final static int ARAB 			= 12;
		public final static int THAI 			= 13;
	}

	public final static class NEARBY_CONTACTS_DISTANCE_UNIT{
		public final static int MILES = 0;
		public final static int KILO_METERS = 1;
	}
	/**
	 * Card side
	 */
	public final static class CARD_SIDE{
		/**
		 * FRONT and REAR are separate bits, so OR-ing them gives 0x03, which equals neither single
		 * side nor NONE.
		 */
		public final static int NONE 	= 0;
		public final static int FRONT 	= 0x01;
		public final static int REAR  	= 0x02;
	}

	public final static class CARD_SORT_ORDER{
		public final static int NAME					= 0;
		public final static int COMPANY 				= 1;
		public final static int DATE_NEW2OLD			= 2;
		public final static int DATE_OLD2NEW 			= 3;
	}

	public final static class NAME_ORDER{
		/**
		 * LAST_FIRST is 1 and FIRST_LAST is 0, which is the reverse of the order in which they are
		 * listed.
		 */
		public final static int LAST_FIRST 				= 1;
		public final static int FIRST_LAST				= 0;
	}

	public final static class EXPORT_LANG {
		public final static int SAME 					= 0;
		public final static int SIMPLIFIED_CHINESE		= 1;
		public final static int TRADITIONAL_CHINESE		= 2;
	}
}
