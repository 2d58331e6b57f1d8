/*
 * Code sets for name indexing, sort language, name order and sort mode. INDEX_MODE and SORT_LANG
 * list the same eight languages under different numbers, e.g. ENGLISH is 5 in one and 0 in the
 * other, and HANPIN is 0 and 4. Only THAI at 6 and SWEDEN at 7 agree, so a value from one set does
 * not name the same language in the other.
 */
package com.zenvetia.bcr.worldcard.defs;

public class IndexDefs {
	public static final class INDEX_MODE {
		public static final int HANPIN    = 0;
		public static final int ZHUYIN    = 1;
		public static final int STROKE    = 2;
		public static final int JAPANESE  = 3;
		public static final int KOREAN    = 4;
		public static final int ENGLISH   = 5;
		public static final int THAI      = 6;
		public static final int SWEDEN    = 7;
	}

	public static final class SORT_LANG {
		public static final int ENGLISH   = 0; 
		public static final int KOREAN    = 1;
		public static final int JAPANESE  = 2;
		public static final int ZHUYIN    = 3;
		public static final int HANPIN    = 4;
		public static final int STROKE    = 5; 
		public static final int THAI      = 6;
		public static final int SWEDEN    = 7;
	}
	
	public static final class INDEX_BY_NAME {
		public static final int FIRST_LAST = 0;
		public static final int LAST_FIRST = 1;
	}

	/**
	 * Only date ordering comes in both directions; created-time and modified-time orders run
	 * newest first only.
	 */
	public static final class SORT_MODE {
		public static final int BY_NAME = 0;
		public static final int BY_COMPANY = 1;
		public static final int BY_DATE_NEW2OLD = 2;
		public static final int BY_DATE_OLD2NEW = 3;
		public static final int BY_CREATED_TIME_NEW2OLD = 4;
		public static final int BY_MODIFIED_TIME_NEW2OLD = 5;
	}
}
