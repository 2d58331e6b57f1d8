/*
 * Names and ids for the default groups, plus three shared settings. DEFAULT_ID fixes ids 1 to 7
 * and 100, and the four ids named like the DEFAULT_GOOGLE entries take 4 to 7.
 */
package com.zenvetia.bcr.worldcard.defs;

public class GroupDefs {
	public static class DEFAULT_GOOGLE {
		public static final String SYS_FAMILY 		= "System Group: Family";
		public static final String SYS_FRIENDS 		= "System Group: Friends";
		public static final String SYS_COWORKERS 	= "System Group: Coworkers";
		public static final String SYS_MY_CONTACTS 	= "System Group: My Contacts";
	}
	
	public static class DEFAULT_ID {
		public static final int ALL = 1;
		public static final int FAVORITES = 2;
		
		public static final int UNVERIFIED = 3;
		public static final int UNFILED = 100;
		public static final int FAMILY = 6;
		public static final int FRIENDS = 5;
		public static final int COWORKERS = 7;
		public static final int MY_CONTACTS = 4;
	}
	
	/**
	 * STARRED_IN_ANDROID, LIMIT_THRESHOLD_OF_CATEGORY and LOCAL_CATEGORY_INDEX are not final, so
	 * an assignment anywhere changes the value that every reader sees.
	 */
	public static String STARRED_IN_ANDROID = "Starred in Android";	
	
	public static int LIMIT_THRESHOLD_OF_CATEGORY = 50;
	
	public static long LOCAL_CATEGORY_INDEX = -1;
}
