/*
 * Holds the shared constants of the email-signature component: the outcome codes and the keys for
 * the extras that carry data into and out of EmailSignatureMain.
 */
package com.zenvetia.emailsignaturecomponent;

public class ESDefine {

	/**
	 * These values are stored under Pref.JUDGECODEID in the result Intent. EmailSignatureMain
	 * always sets RESULT_OK, so this code, not the result code, tells the caller the outcome.
	 */
	public static final class ReturnCode {
		public static final int SUCCESS = 0;
		public static final int FAIL = 1;
		public static final int NONE = 2;
		public static final int NO_DATABASE_PATH = 3;
	}
	
	public static final class Pref
	{	
		// 資料庫的位置名稱
		public static final String DATABASEPATH = "DATABASEPATH"; 
		// 傳遞以及包裝 Intent 使用的變數
		public static String JUDGECODEID = "JUDGECODEID";
		public static String IDENTRESULT = "IDENTRESULT";
		public static String INTNET_ID_E_SIGNATURE_STRING = "e_signature_string";
		public static String INTNET_ID_IS_FIRST_OPEN = "is_first_open";
		//requestCode
		public static final int REQUESTCODE = 1001;
	}	
}
