/*
 * Groups int and string constants in nested static classes for the camera code to share. Values
 * are distinct only within one class; several classes reuse 0, 1 and 2, so an int alone does not
 * tell which group it belongs to.
 */
package com.zenvetia.camera;

public class Define {
	
	//定義程式的各項長度參數
		public static final float MIN_SCALE = 1.0f;
		/**
		 * With MIN_SCALE this bounds a range of 1.0 to 4.0, and STANDARD_SCALE equals the lower
		 * end.
		 */
		public static final float MAX_SCALE = 4.0f;
		public static final float STANDARD_SCALE = 1.0f;
		public static final float SENSOR_DISTANCE = 10f;
		public static final float MIN_DISTANCE = 10f;

		//定義相機操作中各項Thread的結果狀態
		public static final class ResultCode {
			/**
			 * Seven distinct codes, 0 through 6.
			 */
			public static final int SUCCESS = 0;
			public static final int BACKSIDE =1;
			public static final int NONE =2;
			public static final int FAIL =3;
			public static final int RETAKE = 4;
			public static final int NEXT =5;
			public static final int DONE = 6;
		}

		public static final class ResultType {
			public static final int CAMERA = 0;
			public static final int QRCODE = 1;
			public static final int DOCK = 2;
		}
		
		public static final class CARD_SIDE_TIP {
			public static final int NONE = 0;
			public static final int FRONT = 1;
			public static final int REAR = 2;
		}

		public static final class Pref {
			/**
			 * Each string key has the same text as its constant name.
			 */
			public static final String FINISH_CAMERA = "FINISH_CAMERA";
			public static final String JUDGE_CODE_ID = "JUDGE_CODE_ID";
			public static final String IMAGE_NAME = "IMAGE_NAME";
			public static final String STORE_PATH = "STORE_PATH";
			public static final String COUNT = "COUNT";
			public static final String INTENT = "INTENT";
			public static final String CARD_ID = "CARD_ID";
			public static final String CARD_LANGUAGE = "CARD_LANGUAGE";
			public static final String IMAGE_PROCESS_SETTING = "IMAGE_PROCESS_SETTING";
			public static final String ROTATE_ANGLE = "ROTATE_ANGLE";
			public static final String BACKSIDE = "BACKSIDE";
			/**
			 * The two request codes, 2003 and 2004, differ, so results for each can be told apart.
			 */
			public static final int REQUESTCODE = 2003;
			public static final int REQUESTCODE_FOR_PREVIEW = 2004;
			public static final String CAMERA_RESULT = "CAMERA_RESULT";
			public static final String CAMERA_PREF ="CAMERA_PREF";
		}

		public static final class MULTI_TOUCH { // 當手指碰觸觸目時判斷目前狀態
			public static final int NONE = 0;
			public static final int DRAG = 1;
			public static final int ZOOM = 2;
		}

		public static final class RecogFile {
			/**
			 * Distinct values 0 to 2, the same numbers used by ResultType, CARD_SIDE_TIP and
			 * TrunImage.
			 */
			public static final int VCARD = 0;
			public static final int ESIGN = 1;
			public static final int IMAGE = 2;
		}
		
		public static final class TrunImage {
			public static final int NONE = 0;
			public static final int LEFT = 1;
			public static final int RIGHT = 2;
		}
		
		public static final class Image_Process_Setting {
			/**
			 * Four settings numbered 0 to 3, with CLOSE as 0.
			 */
			public static final int CLOSE = 0;
			public static final int TWIST = 1;
			public static final int LIGHT = 2;
			public static final int AUTO = 3;
		}
		
		public static final int MAX_AUTO_FOCUS_TIME_SECOND = 3;
		/**
		 * A fixed file name, so each save under the same directory reuses one path.
		 */
		public static final String QRCODE_FILE_NAME = "QRCode.jpg";
}
