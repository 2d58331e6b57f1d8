/*
 * Builds a plain-text diagnostic report for feedback and logs memory figures. getFeedbackInfo
 * appends the caller's text and a separator line, then "KEY = value" lines in a fixed order. These
 * cover device build data, ad URLs, locale, stored app settings, version code, screen size,
 * available memory, account types, network, camera sizes and focus areas, and contact group rows.
 * getNetworkName and getMemoryInfo supply two of those values with fallbacks ("unknown" and -1).
 * logMemoryInfo writes system and heap memory figures to logcat under the caller's tag.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Groups;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LogUtil {
	public static void writeToFile(Context aContext, String aMessage) {
	}
	
	public static void writeToTimeFile(Context aContext, String aMessage) {
	}
	
	public static void writeToLogFile(Context aContext, String aMessage) {
	}
	
	public static void writeToLogMemory(Context aContext, String aMessage) {
	}
	
	public static void writeToPhotoFile(Context aContext, String aMessage) {
	}

	/**
	 * Values go through StringBuilder.append, so a null setting prints as "null". The
	 * lite-purchase flag is reported only when VersionManager reports the lite version. If opening
	 * or reading the camera throws a RuntimeException, the report built so far is returned, and
	 * the contact groups section is left out.
	 */
	public static String getFeedbackInfo(Context aContext, String aInputStr, boolean isLitePurchased) {
		StringBuilder contents = new StringBuilder();

		contents.append(aInputStr);
		contents.append("\n");
		contents.append("=================================\n");
		contents.append("MANUFACTURER = ");
		contents.append(android.os.Build.MANUFACTURER);
		contents.append("\n");
		contents.append("MODEL = ");
		contents.append(android.os.Build.MODEL);
		contents.append("\n");
		contents.append("AD = ");
		contents.append(PromotionUtil.getAdUrl(aContext,false));
		contents.append("\n");
		contents.append("AD phonekit = ");
		contents.append(PromotionUtil.getAdUrl(aContext,true));
		contents.append("\n");
		contents.append("VERSION.SDK = ");
		contents.append(android.os.Build.VERSION.SDK);
		contents.append("\n");
		contents.append("VERSION.RELEASE = ");
		contents.append(android.os.Build.VERSION.RELEASE);
		contents.append("\n");
		contents.append("PACKAGE_NAME = ");
		contents.append(aContext.getApplicationInfo().packageName);
		contents.append("\n");
		contents.append("TIME_ZONE = ");
		contents.append(TimeZone.getDefault().getDisplayName());
		contents.append("\n");
		contents.append("LOCALE COUNTRY = ");
		contents.append(Locale.getDefault().getCountry());
		contents.append("\n");
		contents.append("LOCALE LANGUAGE = ");
		contents.append(Locale.getDefault().getDisplayLanguage());
		contents.append("\n");
		
		contents.append("SYNC_METHOD = ");
		contents.append(AppPreferenceManager.getInstance().getSyncMethod(aContext));
		contents.append("\n");
		
		contents.append("SYNC_START_TIME = ");
		contents.append(MySetting.queryData(104));
		contents.append("\n");
		
		contents.append("SYNC_FINISH_TIME = ");
		contents.append(MySetting.queryData(101));
		contents.append("\n");
		
		if (VersionManager.isLiteVersion(aContext) == true) {
			contents.append("mIsLitePurchased = ");
			contents.append(isLitePurchased);
			contents.append("\n");
		}
		
		// If the package lookup fails, the exception is printed and the version code line is
		// simply omitted.
		int versionCode = 0;
		
		try {
			versionCode = aContext.getPackageManager().getPackageInfo(aContext.getApplicationContext().getPackageName(), 0).versionCode;
			
			contents.append("APP VersionCode = ");
			contents.append(versionCode);
			contents.append("\n");

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		WindowManager wm = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
		
		// Width and height come from the default display in pixels, and both lines are skipped
		// when no window service is returned.
		if (wm != null) {
			contents.append("SCREEN WIDTH = ");
			contents.append(wm.getDefaultDisplay().getWidth());
			contents.append("\n");

			contents.append("SCREEN HEIGHT = ");
			contents.append(wm.getDefaultDisplay().getHeight());
			contents.append("\n");
		}

		contents.append("AVAILABLE MEMORY = ");
		// Prints the system's available memory in bytes, or -1 when no ActivityManager was
		// returned.
		contents.append(getMemoryInfo(aContext));
		contents.append("\n");
		
		AccountManager accountManager = AccountManager.get(aContext);
		
		// Only account types are listed, indexed from 0. For example, two accounts give "ACCOUNT
		// TYPE[0]" and "ACCOUNT TYPE[1]".
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccounts();
			
			if (accounts != null) {
				for (int i = 0 ; i < accounts.length ; i++) {
					contents.append("ACCOUNT TYPE[" + i + "] = ");
					contents.append(accounts[i].type);
					contents.append("\n");
				}
			}
		}
		
		contents.append("getExportToSystemValue = ");
		contents.append(AppPreferenceManager.getInstance().getExportToContact(aContext));
		contents.append("\n");			

		contents.append("getTargetAccountCategory = ");
		contents.append(AppPreferenceManager.getInstance().getTargetAccountCategory(aContext));
		contents.append("\n");			

		contents.append("getTargetAccountName = ");
		contents.append(AppPreferenceManager.getInstance().getTargetAccountName(aContext));
		contents.append("\n");			

		contents.append("getTargetAccountType = ");
		contents.append(AppPreferenceManager.getInstance().getTargetAccountType(aContext));
		contents.append("\n");			
		
		contents.append("getIsMotoBlur = ");
		contents.append(AppPreferenceManager.getInstance().getIsMotoBlur(aContext));
		contents.append("\n");			

		contents.append("getKernelVersion = ");
		contents.append(AppPreferenceManager.getInstance().getKernelVersion(aContext));
		contents.append("\n");			
		
		contents.append("getIndexByName = ");
		contents.append(AppPreferenceManager.getInstance().getWesternNameOrder(aContext));
		contents.append("\n");
		
		contents.append("getCardholderCategoryID = ");
		contents.append(AppPreferenceManager.getInstance().getCardholderCategoryID(aContext));
		contents.append("\n");
		
		contents.append("getExportLang = ");
		contents.append(AppPreferenceManager.getInstance().getExportLang(aContext));
		contents.append("\n");
		
		contents.append("getDefaultUiLang = ");
		contents.append(VersionManager.getSystemLang(aContext));
		contents.append("\n");
		
		contents.append("network name (telephony) = ");
		contents.append(getNetworkName(aContext));
		contents.append("\n");

		contents.append("network type = ");
		contents.append(NetworkUtil.getNetworkTypeName(aContext));
		contents.append("\n");

		// The camera is opened only to read its parameters. Camera.open() returns null when the
		// device has no back-facing camera, in which case the camera lines are skipped.
		Camera camera = null;

		try {
			 camera = Camera.open();
			 
			 if (camera != null) {
				Parameters parameters = camera.getParameters();
				List<Size> sizeList = parameters.getSupportedPreviewSizes();

				if (sizeList != null && sizeList.size() > 0) {
					// Each size writes a WIDTH and a HEIGHT line. Three preview sizes produce
					// CAMERA[0] to CAMERA[2], six lines in all.
					for (int i = 0 ; i < sizeList.size() ; i++) {
						contents.append("CAMERA[" + i + "].WIDTH = ");
						contents.append(parameters.getSupportedPreviewSizes().get(i).width);
						contents.append("\n");
						
						contents.append("CAMERA[" + i + "].HEIGHT = ");
						contents.append(parameters.getSupportedPreviewSizes().get(i).height);
						contents.append("\n");
					}
				}
			
				sizeList = parameters.getSupportedPictureSizes();
				
				if (sizeList != null && sizeList.size() > 0) {
					for (int i = 0 ; i < sizeList.size() ; i++) {
						contents.append("JPG[" + i + "].WIDTH = ");
						contents.append(parameters.getSupportedPictureSizes().get(i).width);
						contents.append("\n");

						contents.append("JPG[" + i + "].HEIGHT = ");
						contents.append(parameters.getSupportedPictureSizes().get(i).height);
						contents.append("\n");
					}
				}
				
				// Focus-area queries exist from API 14. Areas are listed only when the device
				// supports at least one and a non-null list is returned.
				if (Build.VERSION.SDK_INT >= 14) { 
					contents.append("CAMERA MaxNumFocusAreas = ");
					contents.append(parameters.getMaxNumFocusAreas());
					contents.append("\n");
					
					if (parameters.getMaxNumFocusAreas() > 0 && parameters.getFocusAreas() != null) {
						for (Area com  : parameters.getFocusAreas()) {
							contents.append("CAMERA FOCUS AREA WEIGHT = ");
							contents.append(com.weight);
							contents.append("\n");
							
							contents.append("CAMERA FOCUS AREA LEFT = ");
							contents.append(com.rect.left);
							contents.append("\n");
							
							contents.append("CAMERA FOCUS AREA TOP = ");
							contents.append(com.rect.top);
							contents.append("\n");
							
							contents.append("CAMERA FOCUS AREA RIGHT = ");
							contents.append(com.rect.right);
							contents.append("\n");
							
							contents.append("CAMERA FOCUS AREA BOTTOM = ");
							contents.append(com.rect.bottom);
							contents.append("\n");
						}
					}
				}
				
				// The camera is released once its parameters are read, so other code can open it.
				camera.release();
			}
		} catch (RuntimeException aException) {
			// The camera is released on the error path as well. Returning here skips the groups
			// query below.
			if (camera != null) {
				camera.release();
			}
			return contents.toString();
		}
		
		// Queries the contact groups provider for account type, name, title, id, sync1 and sync3,
		// ordered by _ID. The row count is printed first, then six lines per row in projection
		// order.
		Uri groupsUri = Groups.CONTENT_URI ;
		String[] projection = new String[] {
			     Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME , Groups.TITLE , Groups._ID , "sync1" , "sync3"
		};
		Cursor aCursor = aContext.getContentResolver().query(groupsUri, projection, null, null, Groups._ID);

		if (aCursor != null) {
			contents.append("getCount = ");
			contents.append(aCursor.getCount());
			contents.append("\n");
			
			while (aCursor.moveToNext()) {

				contents.append("Account TYPE = ");
				contents.append(aCursor.getString(0));
				contents.append("\n");
				
				contents.append("Account NAME = ");
				contents.append(aCursor.getString(1));
				contents.append("\n");
				
				contents.append("Account TITLE = ");
				contents.append(aCursor.getString(2));
				contents.append("\n");
				
				contents.append("Account ID = ");
				contents.append(aCursor.getString(3));
				contents.append("\n");
				
				contents.append("Account SYNC1 = ");
				contents.append(aCursor.getString(4));
				contents.append("\n");
				
				contents.append("Account SYNC3 = ");
				contents.append(aCursor.getString(5));
				contents.append("\n");
			}
			
			// The cursor is closed only after every row has been appended.
			aCursor.close();
		}

		return contents.toString();
	}
	
	/**
	 * Returns the operator name as reported, which may be empty, or "unknown" when no telephony
	 * service is returned.
	 */
	private static String getNetworkName(Context aContext) {
		String network = "unknown";
		
		TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null) {
			network = tm.getNetworkOperatorName();
		}

		return network;
	}
	
	/**
	 * The figure is ActivityManager.MemoryInfo.availMem, in bytes. It stays -1 when the service is
	 * missing.
	 */
	private static long getMemoryInfo(Context aContext) {
		long freePhysicalMemory = -1;
		
        ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        
        if (activityManager != null) {
            MemoryInfo mi = new MemoryInfo();
            
            activityManager.getMemoryInfo(mi);
            
            freePhysicalMemory = mi.availMem;
        }

        return freePhysicalMemory;
	}

	/**
	 * The memory class is the per-app heap limit in megabytes. The availMem and threshold figures
	 * are in bytes.
	 */
	public static void logMemoryInfo(Context aContext, String aTag) {
		ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		long used, free, max, total;
		
		int memClass = am.getMemoryClass();
		MemoryInfo mi = new MemoryInfo();
		
		am.getMemoryInfo(mi);

		Log.i(aTag, "\n" + "------------ RAM -------------");
		Log.i(aTag, "mem class: " + memClass);
		Log.i(aTag, "mem avail: " + mi.availMem);
		Log.i(aTag, "low mem:   " + mi.lowMemory);
		Log.i(aTag, "threshold: " + mi.threshold);

		Runtime r = Runtime.getRuntime();

		// Used is the allocated heap minus its free part. Max is the ceiling the heap may grow to.
		used = r.totalMemory() - r.freeMemory();
		free = r.freeMemory();
		total = r.totalMemory();
		max = r.maxMemory();

		// Dividing by 1024*1024 gives whole megabytes, truncated. For example, 52428800 bytes logs
		// as 50.
		Log.i(aTag, "Used Memory:  " + used / (1024 * 1024));
		Log.i(aTag, "Free Memory:  " + free / (1024 * 1024));
		Log.i(aTag, "Total Memory: " + total / (1024 * 1024));
		Log.i(aTag, "Max Memory:   " + max / (1024 * 1024));
	}
}
