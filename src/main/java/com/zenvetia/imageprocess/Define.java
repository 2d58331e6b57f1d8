/*
 * Collects the constants shared by the image-processing screens: zoom limits and touch distances,
 * integer codes for processing type, turn direction, touch mode, card side, result, action and
 * recognized field, and the keys used to store or pass preferences. The nested classes hold only
 * static values, so each one serves as a namespace for its group of codes.
 */
package com.zenvetia.imageprocess;

public class Define {
    
    //影像處理參數設置
    public final static float MIN_SCALE = 1f;
    /**
     * MIN_SCALE and STANDARD_SCALE are both 1, so zoom is bounded between the unscaled size and
     * four times that size.
     */
    public final static float MAX_SCALE = 4f;
    public final static float STANDARD_SCALE = 1f;
    public final static float MIN_DISTANCE = 10f;
    public final static float SENSOR_DISTANCE = 10f;
    
    /**
     * BOTH is 3, which equals LIGHT | CUT (1 | 2), so a bitwise test against LIGHT or CUT also
     * matches BOTH.
     */
    public static final class IMAGE_PROCESS_TYPE {
        public final static int NONE = 0;
        public final static int LIGHT = 1;
        public final static int CUT = 2;
        public final static int BOTH = 3;
    }
    
    public static final class TurnImage {
        public final static int NONE = 0;
        public final static int LEFT = 1;
        public final static int RIGHT = 2;
    }
    
    public static final class MULTI_TOUCH {
        public final static int DRAG = 1;
        public final static int ZOOM = 2;
        public final static int NONE = 0;
    }
    
    public static final class CardDirection {
        public static final int POSITIVE = 0;
        public static final int NEGATIVE = 1;
    }
    
    public static final class ResultCode {
    	public static final int SUCCESS = 0;
    	public static final int FAIL = 1;
    	public static final int NO_FEIL = 2;
    	public static final int IDENT_SUCCESS = 3;
    	public static final int IMAGEPROCESS_FAIL = 4;
    	public static final int NO_FILE_PATH = 5;
    	public static final int NONE = 6;
    }
    
    public static final class Action {
    	public static final int IMAGE_PROCESS = 0;
    	public static final int ID_SELECT = 1;
    	public static final int MANUALLY_IDENT = 2;
    }
    
    /* for Bcr SDK */
    public static final class IdentField{
    	/**
    	 * IdentField and IdentENGField give the same eleven indexes, 0 through 10, to the same
    	 * field names, so an index from either group selects the same slot.
    	 */
    	public static final int NAME 		= 0;
    	public static final int COMPANY		= 1;
    	public static final int DEPARTMENT	= 2;
    	public static final int TITLE		= 3;
    	public static final int TELEPHONE	= 4;
    	public static final int PHONE		= 5;
    	public static final int FAX			= 6;
    	public static final int EMAIL		= 7;
    	public static final int WEB			= 8;
    	public static final int ADDRESS		= 9;
    	public static final int IM			= 10;
    }
    
    /* for Bcr SDK */
    public static final class IdentENGField{
    	public static final int NAME 		= 0;
    	public static final int COMPANY		= 1;
    	public static final int DEPARTMENT	= 2;
    	public static final int TITLE		= 3;
    	public static final int TELEPHONE	= 4;
    	public static final int PHONE		= 5;
    	public static final int FAX			= 6;
    	public static final int EMAIL		= 7;
    	public static final int WEB			= 8;
    	public static final int ADDRESS		= 9;
    	public static final int IM			= 10;
    }
    
    public static final class UpDownCard {
        public final static int UPCARD = 0;
        public final static int DOWNCARD = 1;
    }

    /**
     * REQUESTCODE is an int and the rest are string keys; each key's text matches its constant
     * name except IMAGE_PROCESS_PREF, whose text is "ImageProcessPref".
     */
    public static final class Pref {
    	public static final int REQUESTCODE = 1000;
    	public final static String FILED = "FILED";
    	public final static String CARD_DIRECTIONT = "CARD_DIRECTIONT";
    	public final static String IMAGE_PROCESS_PREF = "ImageProcessPref";
    	public final static String IMAGE_PROCESS_TYPE = "IMAGE_PROCESS_TYPE";
        public final static String IDENT_RESULT = "IDENT_RESULT";
        public final static String JUDGE_CODE_ID = "JUDGE_CODE_ID";
    	public final static String LANGUAGE = "LANGUAGE";
    }
}
