/*
 * Declares static native entry points implemented in the library "pplite", which is loaded when
 * the class is first initialized, together with short constants for product variants, modes and
 * result codes. Callers invoke the native methods directly; the constants give names to the
 * integer values these calls exchange.
 */
package com.zenvetia.lite;

public class JNISDK_LITE
{
	static {
		// Runs once during class initialization, before any native method here can be called; if
		// the library cannot be found, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("pplite");
	}
	
	/**
	 * Product variant identifiers; every value in this group is distinct, so one number picks
	 * exactly one variant.
	 */
	public static final short WEUP_VERSION = 1;
	public static final short WCT_VERSION = 11;
	
	public static final short AMAZON_VERSION = 100;
	public static final short AMAZON_HD_VERSION = 200;
    public static final short CHINESE_VERSION = 2;
    public static final short JAPANESE_VERSION = 3;
    public static final short KOREAN_VERSION = 4;
    public static final short HD_VERSION = 5;
    public static final short IME_TV_VERSION = 6;
	public static final short WDS_VERSION = 7;
	public static final short WDI_VERSION = 8;
	public static final short WDS_PLAY_VERSION = 9;
	public static final short IME_PLAY_VERSION = 10;
	public static final short SAMSUNG_VERSION = 1000;
    
	/**
	 * These are two mode families that reuse the same values (RECOG and BILLING are both 1, IMPORT
	 * and ACTIVE_CODE are both 2), so a bare number does not tell which family it belongs to; the
	 * call it is used with decides.
	 */
	public static final short RECOG_MODE = 1;
	public static final short IMPORT_MODE = 2;
	public static final short BILLING_MODE = 1;
	public static final short ACTIVE_CODE_MODE = 2;

    /**
     * Zero means success and every error code is negative, grouped by hundreds: -1xx for invalid
     * input fields, -200 to -203 for encoding, checksum, file and verification failures, and -3xx
     * for counts, memory, decoding and setup state.
     */
    public static final short ERROR_NONE	 			= 0;// 沒問題. 
    public static final short ERROR_ENCODE_STRING_EMPTY	= -200;// 編碼前後字串皆為空 
    public static final short ERROR_RECOG_TIMES_STRING	= -300;// 最大剩餘次數不合法 
    public static final short ERROR_IMPORT_TIMES_STRING	= -301;// 最大剩餘次數不合法 
    public static final short ERROR_OTHER_TIMES_STRING	= -302;// 最大剩餘次數不合法  
    public static final short ERROR_ALLOC_MEMORY		= -303;// 配置記憶體錯誤  
    public static final short ERROR_OVER_RECOG_TIMES_STRING		= -304;// 超過最大剩餘次數 
    public static final short ERROR_OVER_IMPORT_TIMES_STRING	= -305;// 超過最大剩餘次數  
    public static final short ERROR_DECODE 				= -306;// Decode 錯誤  
    public static final short ERROR_INPUT_DATA 			= -307;// 輸入字串或其它參數不對  
    public static final short ERROR_NOT_FOUND_FILE 		= -308;// 找不到授權檔  
    public static final short ERROR_ACCOUNT 			= -309;// 帳號不存在  
    public static final short ERROR_PATH 				= -310;
    public static final short ERROR_PACKAGENAME 		= -311;// Package Name 錯誤  
    public static final short ERROR_INIT 				= -312;// 此 Library 未 Init  
    public static final short ERROR_PRODUCTID 			= -313;// ProductID 不合法.  
    public static final short ERROR_VERSION 			= -314;// 此版本不可使用此功能  
    
    public static final short ERROR_TIMES_STRING		= -100;// 剩餘次數不合法 
    public static final short ERROR_DATE_STRING 		= -101;// 時間不合法
    public static final short ERROR_MODEL_STRING 		= -102;// 手機型號不合法 
    public static final short ERROR_MANUFACTURE_STRING	= -103;// 廠商名稱不合法 
    public static final short ERROR_IMEI_STRING			= -104;// IMEI 字串不合法 
    public static final short ERROR_NAME_STRING 		= -105;// 名字字串不合法
    
    public static final short ERROR_TIMES_CHECKSUM		= -201;// 剩餘次數 Checksum 錯誤 
    public static final short ERROR_TIMES_OPENFILE		= -202;// 剩餘次數檔不存在 
    public static final short ERROR_VERIFY_FAILED 		= -203;// 檢查不合法 
    
    public static final short MAX_REPRESENT_NUMBER_LENGTH	= 10;	
    public static final short MAX_PLAINTEXT_LENGTH			= 8;	
    
    /**
     * Array arguments reach native code by reference, so the native side can fill any of them in
     * place; the separate length arguments are passed through exactly as the caller gives them,
     * not taken from the arrays.
     */
    public native static int GetCount(byte[] license, int type);
    
    public native static int EncodeID(char[] ID, int IDlen, char[] ID_encode);
    
    public native static int ExportFieldEx(byte[] license, byte[] in_data, int in_data_len, char[] Field, char[] out_data);
    
    public native static int ExportFieldEx2(byte[] license, char[] Productid, char[] Field, char[] out_data, int out_data_len);
    
    public native static int Protection(byte[] in, byte[] out, int out_size, char[] dir, int dir_len, char[] packageName, int product_len, char[] key, int key_len);
    
    public native static int QueryActiveMode(byte[] license);
    
    public native static int UrlEasyEncodeEx_Bin(byte[] in, int in_len, byte[] out, int out_size);
    
    public native static int ServerEasyDecodeEx_Bin(byte[] out, byte[] in, int in_len, char[] SN, int SN_len);
    
    public native static int GeneratePaymentFile(byte[] PaymentFile, byte[] in, byte[] key, byte[] out);
    
    public native static int VerifyPaymentFile(byte[] in, byte[] key, int key_len);
    
    public native static int VerifyPaymentFile2(byte[] out, char[] key, int key_len);
    
    public native static int VerifyLicenseForWCT(byte[] in, byte[] in_len, byte[] id, byte[] out, int out_len, byte[] key);
    
    /**
     * Returns nothing, so no result code comes back from this call.
     */
    public native static void OverTrialTimes(byte[] license, char[] packagename, int product_len);
}
