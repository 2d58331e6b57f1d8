/*
 * Holds constants for syncing, retry limits, timeouts and photo upload names, with nested classes
 * that group related integer codes. There is no state or method here. Every field is a static
 * final constant with a literal value, so the Java compiler copies each value into the code that
 * reads it. A changed value therefore takes effect there only after that code is recompiled.
 */
package com.zenvetia.bcr.worldcard.defs;

public class SyncDefs {
    /**
     * 86400000 is 24 × 60 × 60 × 1000.
     */
    public static final int DAY_TIME_SECOND = 86400000; //One day (ms)
    public static final int INTERVAL_TIME_SECOND = 900000 ;
    public static final int MAX_SYNC_INTERVAL_DAYS = 10; //Days
    public static final int MAX_SYNC_INTERVAL_TIME_SECOND = 300; //Second
    /**
     * Declared long, as is MAX_WAIT_TIME; the numeric constants around them are int.
     */
    public static final long MAX_RECORDS_IMPORT_TIME = 200L;
    public static final int MAX_CONNECT_TIMEOUT = 30000;
    public static final int MAX_READ_TIMEOUT = 30000 ;
    public static final int MAX_RETRY_INTERVAL_TIME_SECOND = 10; //Second
    public static final int MAX_PICASA  = 2000;
    public static final int MAX_PHOTO_RETRY_TIMES = 10;
    public static final int MAX_SYNC_RETRY_TIMES = 3;
    public static final int MAX_AUTO_FOCUS_TIME_SECOND = 3 ; //Second
    public static final int SLEEP_TIMEOUT = 30000;
    public static final int TOKEN_TIMEOUT = 3570000;
    public static final long MAX_WAIT_TIME = 100;
    public static final int MAX_QUERY_TIMES = 40;
	public static final String PICASA_NAME = "WorldCard";
	public static final String PICASA_FILE_NAME = "CardImage.jpg";

    public static final String GOOGLE_DRIVE_KEY_NAME = "https://drive.google.com";

    
    public final static class EXT1_TYPE {
    	public static final String NONE = "";
    	public static final String FIXED_1 = "fixed_1";
    }
    
    /**
     * ALL (3) equals the bitwise OR of PHONE (1) and CLOUD (2), and ERROR is the only negative
     * code.
     */
    public final static class DELETE_TYPE {
    	public static final int NONE = 0; //No deleted
    	public static final int ERROR = -1;  //Error
    	public static final int PHONE = 1; //Deleted in the phone
    	public static final int CLOUD = 2; //Deleted in the cloud
    	public static final int ALL = 3; //Deleted all of both side
    }

	public static final class SYNC_ACTION {
		public static final int NONE = 0;
		public static final int UPDATE = 1;
		public static final int INSERT = 2;
		public static final int DELETE = 3;
	}

	public static final class SYNC_STATUS {
		public static final int NONE = 0;
		public static final int UPLOAD = 1;
		public static final int DOWNLOAD = 2;
	}
    
	public static final class SYNC_METHOD {
		public static final int CLOSE = 0;
		public static final int WIFI = 1;
		public static final int BOTH = 2;
	}
	
	/**
	 * Zero and positive values are states of a sync run, and every negative value is a distinct
	 * error code, so any value below zero marks an error.
	 */
	public static final class SYNC {
		public static final int NONE = 0;
		public static final int STEP = 1;
		public static final int FINISH = 2;	
		public static final int START = 3;
		public static final int PAUSE = 4;
		public static final int STOP = 5;			
		public static final int OAUTH_ERR = -1;
		public static final int NETWORK_ERR = -2;
		public static final int NO_NETWORK_ERR = -3;		
		public static final int MAX_RETRY_ERR = -4;
		public static final int NO_ACCOUNT_ERR = -5;
		public static final int UNKNOWN_ERR = -6;
		public static final int NOT_ENOUGH_STORAGE = -7;
	}
}
