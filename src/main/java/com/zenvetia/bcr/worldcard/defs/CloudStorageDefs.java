/*
 * Returns a Dropbox app key or app secret string chosen by the running app's package name. Both
 * methods test the same twelve package names in the same order. Each test is a whole-string
 * equality check that ignores case. When no name matches, a method returns the empty string. A
 * package added to one method needs a matching branch in the other, or the key and secret lookups
 * will disagree.
 */
package com.zenvetia.bcr.worldcard.defs;

import android.content.Context;

public class CloudStorageDefs {
	
	/**
	 * The package name is read from context's ApplicationInfo in every branch, so context must not
	 * be null. Matching is exact apart from case, so the order of the branches does not change the
	 * result. For example, a name ending in .chinese.cn.lite fails the .chinese test in branch
	 * five and matches only in branch nine. Likewise, the base name is tested eighth, after its
	 * variants, without catching them.
	 */
	public static String getDropboxKey(Context context){
		if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite")==0)
			return "DROPBOX_APP_KEY_CHINESE_LITE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite")==0)
			return "DROPBOX_APP_KEY_JAPANESE_LITE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite")==0)
			return "DROPBOX_APP_KEY_KOREAN_LITE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.lite")==0)
			return"DROPBOX_APP_KEY_LITE"; 
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese")==0)
			return "DROPBOX_APP_KEY_CHINESE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese")==0)
			return "DROPBOX_APP_KEY_JAPANESE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean")==0)
			return "DROPBOX_APP_KEY_KOREAN";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard")==0)
			return "DROPBOX_APP_KEY";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite")==0)
			return "DROPBOX_APP_KEY_CHINESE_CN_LITE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.amazon.lite")==0)
			return "DROPBOX_APP_KEY_AMAZON_LITE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.kddi")==0)
			return "DROPBOX_APP_KEY_JAPANESE_KDDI";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.tstore")==0)
			return "DROPBOX_APP_KEY_KOREAN_TSTORE";
		else
			return "";
	}

    /**
     * Mirrors getDropboxKey branch for branch and returns the secret string for the same package.
     * For a package that is not listed, both methods return the empty string.
     */
    public static String getDropboxSecret(Context context){
    	if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite")==0)
            return "DROPBOX_APP_SECRET_CHINESE_LITE";
        else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite")==0)
            return "DROPBOX_APP_SECRET_JAPANESE_LITE";
        else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite")==0)
            return "DROPBOX_APP_SECRET_KOREAN_LITE";
        else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.lite")==0)
            return "DROPBOX_APP_SECRET_LITE";
        else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese")==0)
            return "DROPBOX_APP_SECRET_CHINESE";
        else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese")==0)
            return "DROPBOX_APP_SECRET_JAPANESE";
        else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean")==0)
            return "DROPBOX_APP_SECRET_KOREAN";
        else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard")==0)
            return "DROPBOX_APP_SECRET";
        else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite")==0)
			return "DROPBOX_APP_SECRET_CHINESE_CN_LITE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.amazon.lite")==0)
            return "DROPBOX_APP_SECRET_AMAZON_LITE";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.kddi")==0)
			return "DROPBOX_APP_SECRET_JAPANESE_KDDI";
		else if (context.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.tstore")==0)
            return "DROPBOX_APP_SECRET_KOREAN_TSTORE";
        else
            return "";
	}


}
