/*
 * Holds shared constants: network kinds, version numbers, feature switches, intervals, message and
 * request codes, and string keys for actions, extras, tags and file extensions.
 */
package com.zenvetia.bcr.worldcard.defs;

public class AppDefs {
	/**
	 * Codes run from 0 to 3 with NONE at 0, so a zero value means none of the listed network
	 * kinds.
	 */
	public static final class NETWORK_TYPE{
		public static final int NONE = 0x00;
		public static final int MOBILE_2G = 0x01;
		public static final int MOBILE_3G = 0x02;
		public static final int MOBILE_4G = 0x03;
	}

	public static final int INITIAL_GOOGLE_CONTACT_VERSION = 1;
	public static final int FIXED_BUG_VERSION = 2;
	public static final int GOOGLE_API_VERSION = 1;

	public static final boolean ENABLE_DEBUG = false;

	public static final boolean ENABLE_SYNC = false;

	public static final String LOGO_TAG = "ZenveTia";

	public static final boolean LANG_UNLIMITED = true;

	public static final int NOTIFY_INTERVAL_TIME = 5000;

	/**
	 * 1440 is 24 times 60, so this interval is counted in minutes.
	 */
	public static final int NOTIFY_REPEAT_INTERVAL = 1440; //1day

	/**
	 * These follow the request codes 1001 and 1002 below, so none of the four values overlap.
	 */
	public static final int ACTIVE_CODE_MESSAGE = 1003;
	public static final int LVL_MESSAGE = 1004;

	public static final String ACTION_NOTIFICATION = "ZenveTiaActionNotification";
	public static final String ACTION_NOTIFICATION_DESTORY = "ZenveTiaActionNotificationDestory";

	/**
	 * Extensions include the leading dot, so they can be appended to a base name or matched at the
	 * end of a file name as they stand.
	 */
	public static final String GMAIL_TYPE = "com.google";
	public static final String WCXF_TAG = ".wcxf";
	public static final String VCARD_VCF_TAG = ".vcf";
	public static final String INTENT_BATCH_RECOGNIZE = "batch_recognize";
	public static final String INTENT_IMPORT_DATA = "import_data";

	/**
	 * Strings are compared by value, so changing any of these texts changes what matches, even
	 * though every reference still compiles.
	 */
	public static final String INTENT_UPDATE_ACTION = "com.zenvetia.update";
	public static final String INTENT_UPDATE_CARD = "card_id";
	public static final String INTENT_UPDATE_GROUP = "group_id";
	public static final String INTENT_UPDATE_CARD_DELETED = "card_deleted";
	public static final String INTENT_UPDATE_CARD_NUMBER = "card_number";
	public static final String INTENT_UPDATE_CARD_MODIFIED = "card_modified";
	public static final String INTENT_UPDATE_NOTIFY = "notify_update";
	public static final String INTENT_UPDATE_SETTING = "setting_update";
	public static final String INTENT_UPDATE_CATEGORY = "update_category";
	public static final String INTENT_UPDATE_CARD_CATEGORY = "card_category";

	public static final String TAG_WORKER_NOTIFY = "worker_notify";

	public static final String TAG_FRAGMENT_SEARCH_CONATCT_FIELD = "add_search_contact_field";
	public static final String TAG_FRAGMENT_SEARCH_CUSTOM_FIELD = "add_search_custom_field";

	public static final int INAPPBILLING_INTENT_REQUESTCODE = 1001;
	public static final int CHUNGHWA_INTENT_REQUESTCODE = 1002;

	/**
	 * Three spellings of one name, in English, simplified Chinese and traditional Chinese, in that
	 * order.
	 */
	public static final String CHUNGHWA_EN_NAME = "Chunghwa";
	public static final String CHUNGHWA_CHS_NAME = "中华";
	public static final String CHUNGHWA_CHT_NAME = "中華";
}
