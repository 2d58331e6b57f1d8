/*
 * Collects device account and contact-group data used to choose where exported contacts go.
 * AccountManager supplies the accounts, and ContactsContract.Groups rows supply each account's
 * groups, which become parallel name and id lists headed by an all-contacts entry.
 * getAccountExpandList builds chooser data: a local entry first, then accounts of the configured
 * types, each with its own group list. updateAccountData checks whether the target account saved
 * in AppPreferenceManager can still be found. Smaller helpers return Google account names, an
 * activation URL and a purchase identifier.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;

import java.util.ArrayList;
import java.util.Locale;

public class AccountUtil {
	
	/**
	 * Column positions into GROUP_PROJECTION, so the two must stay in the same order; the helpers
	 * that declare their own three-column projection read 0, 1 and 2 as type, name and title
	 * instead.
	 */
	private static final class GROUP_INDEX {
		public static final int ACCOUNT_TYPE 	= 0;
		public static final int ACCOUNT_NAME 	= 1;
		public static final int DELETED 		= 2;
		public static final int TITLE 			= 3;
		public static final int _ID 			= 4;
		public static final int SYNC1			= 5;
		public static final int SYNC3			= 6;
	}	
	private static final String[] GROUP_PROJECTION = new String[] {   
		ContactsContract.Groups.ACCOUNT_TYPE,
		ContactsContract.Groups.ACCOUNT_NAME,
		ContactsContract.Groups.DELETED,
		ContactsContract.Groups.TITLE,
		ContactsContract.Groups._ID,
		ContactsContract.Groups.SYNC1,
		ContactsContract.Groups.SYNC3
	};
	
	/**
	 * Returns true as soon as any account of type "com.google" is found; a null context gives
	 * false.
	 */
	public static boolean isExistGoogleAccount(Context context){
		if (context != null) {
			AccountManager mgr = AccountManager.get(context);
			if (mgr != null) {
				Account[] accts = mgr.getAccounts();
				for(Account account:accts) {
				    if (account.type.compareTo("com.google") == 0) {
				    	return true;
				    }
				}
			}
		}
		return false;
	}		
	
	/**
	 * Appends the package name and the default locale's country without URL encoding, e.g. package
	 * "com.x" and country "US" give "...activation.asp?Product=com.x&lang-ver=US".
	 */
	public static String getActiveCodeUrl(Context context) {
		String region = Locale.getDefault().getCountry();
		String url = "http://activation.example/activation.asp?"; 
		url += "Product=" + context.getPackageName();
		url += "&";
		url += "lang-ver=" + region;
		return url;
	}
	
	/**
	 * Appends the name of each "com.google" account to the caller's list in AccountManager order;
	 * nothing is cleared first, so repeated calls add duplicates.
	 */
	public static void getGoogleAccounts(Context context, ArrayList<String> accountList) {
		if (context != null) {
			AccountManager mgr = AccountManager.get(context);
			if (mgr != null) {
				Account[] accts = mgr.getAccounts();
				if (accts != null) {
					 for(Account account:accts){
					    if (account.type.compareTo("com.google") == 0) {
					    	accountList.add(account.name);
					    }
					 } 
				}		
			}
		}
	}
	
	/**
	 * Returns true only when export to contacts is enabled and the saved target account is neither
	 * found among contact group rows nor matched through AccountManager, i.e. when the stored
	 * target needs to be chosen again.
	 */
	public static boolean updateAccountData(Activity activity) {
		if(AppPreferenceManager.getInstance().getExportToContact(activity)) {						
			if(checkLocalAccount(activity, AppPreferenceManager.getInstance().getTargetAccountName(activity), 
					AppPreferenceManager.getInstance().getTargetAccountType(activity))){
				return false;
			} else {
				if(checkAccountIsExist(activity, AppPreferenceManager.getInstance().getTargetAccountName(activity), AppPreferenceManager.getInstance().getTargetAccountType(activity), 
						AppPreferenceManager.getInstance().getTargetAccountCategory(activity))) {
					return false;
				}
			}
		} else {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Scans every group row for one whose account type and name both equal the given pair, so an
	 * account counts as present here as soon as it owns at least one contacts group.
	 */
	private static boolean checkLocalAccount(Activity activity, String account_name, String account_type) {
		boolean bLocalAccount = false;
		// Shadows the class projection with three columns, so index 2 below is TITLE, not DELETED.
		String[] GROUP_PROJECTION = new String[] {   
				ContactsContract.Groups.ACCOUNT_TYPE,
				ContactsContract.Groups.ACCOUNT_NAME,
				ContactsContract.Groups.TITLE, 
			};
				
		Cursor groupCursor = activity.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null, Groups.ACCOUNT_TYPE);	        		         
		if (groupCursor != null) {								    	
			while (groupCursor.moveToNext()) {					
				if(groupCursor.getString(0) != null) {
					if(groupCursor.getString(0).compareTo(account_type) == 0) {
						if(groupCursor.getString(1) != null) {
							if(groupCursor.getString(1).compareTo(account_name) == 0) {
								bLocalAccount = true;
								break;
							}
						}
					}
				}				
			}
			groupCursor.close();
		}
		
		return bLocalAccount;
	}
	
	/**
	 * For a Google account the name match alone is not enough: the saved category must also exist
	 * as a group title of that account; any other type is accepted on the name match.
	 */
	private static boolean checkAccountIsExist(Activity activity, String google_id,
			 String account_type, String category_id) {
		AccountManager am = AccountManager.get(activity);
		if (am != null) {
			Account[] accounts = am.getAccountsByType(account_type);
			for(Account account : accounts) {
				if(account.name.compareTo(google_id) == 0){
					if(account_type.compareTo("com.google") == 0){
						return checkCategoryIsExist(activity, google_id, category_id);
					} else {
						return true;
					}
				}
			}
		}
		
		return false;
	}
		
	/**
	 * Looks for a Google group of this account whose title, after removing every "System Group:"
	 * prefix, equals category_id; the starred group is never counted. Deleted rows are not
	 * filtered out.
	 */
	private static boolean checkCategoryIsExist(Activity activity, String google_id, String category_id) {
		
		boolean bCategoryExist = false;
		
		String[] GROUP_PROJECTION = new String[] {   
				ContactsContract.Groups.ACCOUNT_TYPE,
				ContactsContract.Groups.ACCOUNT_NAME,
				ContactsContract.Groups.TITLE, 
			};
		
		Cursor groupCursor = activity.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null, Groups.ACCOUNT_TYPE);	        		         
		if (groupCursor != null) {								    	
			
			while (groupCursor.moveToNext()) {					
				if(groupCursor.getString(0) != null) {
					if(groupCursor.getString(0).compareTo("com.google") == 0) {
						if(groupCursor.getString(1) != null) {
							if(groupCursor.getString(1).compareTo(google_id) == 0) {
								if(groupCursor.getString(2) != null) {
									if(groupCursor.getString(2).compareTo(GroupDefs.STARRED_IN_ANDROID) != 0) {
										// replace keeps the space after the colon, so a title
										// "System Group: Friends" compares as " Friends", matching
										// the names produced by getGmailCategory.
										if(groupCursor.getString(2).replace("System Group:", "").compareTo(category_id) == 0) {
											bCategoryExist = true;
											break;
										}
									}
								}
							}
						}
					}
				}				
			}
			
			groupCursor.close();
		}
		
		return bCategoryExist;
	}
	
	
	/**
	 * Fills four caller lists that stay index-aligned: each entry adds one account name, its type,
	 * its group names and its group ids. Returns -1 for a null activity, otherwise the position of
	 * the saved target account counted among the accounts added after the local entry, starting at
	 * 0.
	 */
	public static int getAccountExpandList(Activity activity, String phoneAccount, ArrayList<String> accountList, 
			ArrayList<String> accountTypeList, 
			ArrayList<ArrayList<String>> categoryNameList, 
			ArrayList<ArrayList<Long>> categoryIdList, String outlookAccount) {
		
		if(null == activity) {
			return -1;
		}
		
		int currentGroup = 0;
		
		
		String local_account_name = activity.getResources().getString(R.string.Com_PhoneContacts);
		String local_account_type = activity.getResources().getString(R.string.Com_AllContacts);
		
		ArrayList<String> categoryNameLocalAccount = new ArrayList<String>();
		ArrayList<Long> categoryIdLocalAccount = new ArrayList<Long>();
		
		// The local entry is always index 0 and is labelled with resource strings, while its
		// groups come from the real local account resolved below.
		accountList.add(local_account_name);
		accountTypeList.add(local_account_type);
		
		String[] LOCAL_TYPE_ARRAY = activity.getResources().getStringArray(R.array.LOCAL_TYPE_ARRAY);
		
		// The local account is searched first among AccountManager accounts, then among contact
		// group rows; if neither has a matching type, the resource labels stay as name and type.
		int accountLocalIndex = getLocalTypeIndexOnAccount(activity, LOCAL_TYPE_ARRAY);
		
		if(accountLocalIndex != -1){
			AccountManager am = AccountManager.get(activity);
			if (am != null) {
				Account[] accounts = am.getAccounts();
				if(accounts != null ) {
					// Reads the index from a fresh getAccounts call, relying on the same account
					// order as in getLocalTypeIndexOnAccount.
					local_account_name = accounts[accountLocalIndex].name;
					local_account_type = accounts[accountLocalIndex].type;
				}
			}
		} else {
			accountLocalIndex = getLocalTypeIndexOnGroup(activity, LOCAL_TYPE_ARRAY);
			if(accountLocalIndex != -1) {
				Cursor groupCursor = activity.getContentResolver().query(
						Groups.CONTENT_URI, GROUP_PROJECTION, null, null, Groups._ID);	        		         
				if (groupCursor != null) {								    	
					
					// The position came from getLocalTypeIndexOnGroup over a query with the same
					// _ID sort order, so it points at that group row.
					groupCursor.moveToPosition(accountLocalIndex);
					local_account_name = groupCursor.getString(GROUP_INDEX.ACCOUNT_NAME);
					local_account_type = groupCursor.getString(GROUP_INDEX.ACCOUNT_TYPE);
					groupCursor.close();
				}
			}
		}
					
		getCategory(activity, local_account_name, local_account_type, categoryNameLocalAccount, categoryIdLocalAccount, true);
		
		categoryNameList.add(categoryNameLocalAccount);
		categoryIdList.add(categoryIdLocalAccount);		
				
		AccountManager am = AccountManager.get(activity);
		if (am != null) {
			String ACCOUNT_TYPE_ARRAY[] = activity.getResources().getStringArray(R.array.ACCOUNT_TYPE_ARRAY);
			int nGrupIndex = 0;
			if(ACCOUNT_TYPE_ARRAY != null && ACCOUNT_TYPE_ARRAY.length > 0) {
				// Accounts are grouped by the order of the configured type array: with types {A,
				// B}, every A account is listed before any B account.
				for(int i=0; i<ACCOUNT_TYPE_ARRAY.length; i++){
					Account[] accounts = am.getAccounts();
					for(Account account : accounts) {
						ArrayList<String> categoryName = new ArrayList<String>();
						ArrayList<Long> categoryId = new ArrayList<Long>();
						if(account.type.compareTo(ACCOUNT_TYPE_ARRAY[i]) == 0) {
							// Accounts named like the stored setting, the phone account or the
							// Outlook account (last two case-insensitively) are left out of every
							// list.
							if(!account.name.equals(MySetting.queryData(100))) {
								
								if( phoneAccount != null && phoneAccount.length() > 0 && phoneAccount.equalsIgnoreCase(account.name)){
									continue;
								}
								if( outlookAccount != null && outlookAccount.length() > 0 && outlookAccount.equalsIgnoreCase(account.name)){
									continue;
								}
							
								accountList.add(account.name);
								accountTypeList.add(account.type);
								getGmailCategory(activity, account.name, categoryName, categoryId);
								
								String default_account_name = AppPreferenceManager.getInstance().getTargetAccountName(activity);
								String default_account_type = AppPreferenceManager.getInstance().getTargetAccountType(activity);
								// The currentGroup == 0 test keeps the first match; a match at
								// index 0 also leaves it 0, so both cases return 0.
								if(currentGroup == 0 && default_account_name != null && default_account_name.compareTo(account.name) == 0 
										&& default_account_type != null && default_account_type.compareTo(account.type) == 0) {
									currentGroup = nGrupIndex;
								}
								
								nGrupIndex++;
								
								categoryNameList.add(categoryName);
								categoryIdList.add(categoryId);
								
							}
						}
					}
				}
			}			
		}
		
		return currentGroup;
		
	}
	
	/**
	 * Returns the position, in AccountManager order, of the first account whose type equals the
	 * earliest possible entry of the local type array, or -1.
	 */
	private static int getLocalTypeIndexOnAccount(Activity activity, String LOCAL_TYPE_ARRAY[]){		
		AccountManager am = AccountManager.get(activity);
		if(LOCAL_TYPE_ARRAY != null && LOCAL_TYPE_ARRAY.length > 0) {
			for(int i=0; i<LOCAL_TYPE_ARRAY.length; i++){						
				Account[] accounts = am.getAccounts();
				int nAccountIndex = 0;
				for(Account account : accounts) {
					if(account.type.compareTo(LOCAL_TYPE_ARRAY[i]) == 0) {															
						return nAccountIndex;
					}
					nAccountIndex++;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the cursor position, under _ID order, of the first non-deleted group whose type
	 * matches, trying each local type in turn; the position counts every row, not only matching
	 * ones.
	 */
	private static int getLocalTypeIndexOnGroup(Activity activity, String LOCAL_TYPE_ARRAY[]){				
		if(LOCAL_TYPE_ARRAY != null && LOCAL_TYPE_ARRAY.length > 0) {
			Cursor groupCursor = activity.getContentResolver().query(
					Groups.CONTENT_URI, GROUP_PROJECTION, null, null, Groups._ID);
			
			if (groupCursor != null) {
				for(int i=0; i<LOCAL_TYPE_ARRAY.length; i++){	
					// Rewinds before each type so every type scans the whole cursor.
					groupCursor.moveToPosition(-1);						
						int nAccountGroupIndex = 0;
						while (groupCursor.moveToNext()) {					
							if(groupCursor.getString(GROUP_INDEX.ACCOUNT_TYPE) != null) {								
								if(groupCursor.getString(GROUP_INDEX.ACCOUNT_TYPE).compareTo(LOCAL_TYPE_ARRAY[i]) == 0) {									
									if(groupCursor.getLong(GROUP_INDEX.DELETED) == 0) {										
										groupCursor.close();
										return nAccountGroupIndex;
									}									
								}
							}
							nAccountGroupIndex++;
						}								
				}	
				
				groupCursor.close();	
			}
			
		}
		return -1;
	}
	
	/**
	 * Starts with the all-contacts entry, then adds every non-starred group whose account name
	 * matches, whatever its account type or deleted flag.
	 */
	private static void getGmailCategory(Activity activity, String account_name, ArrayList<String> categoryName, 
			ArrayList<Long> categoryId) {
		
		categoryName.add(activity.getResources().getString(R.string.Com_AllContacts));
		categoryId.add(new Long(GroupDefs.LOCAL_CATEGORY_INDEX));
		
		Cursor groupCursor = activity.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null, Groups.ACCOUNT_TYPE);	        		         
		if (groupCursor != null) {								    	
			
			while (groupCursor.moveToNext()) {
				if(groupCursor.getString(GROUP_INDEX.ACCOUNT_NAME) != null) {
					if(groupCursor.getString(GROUP_INDEX.ACCOUNT_NAME).compareTo(account_name) == 0) {
						if(groupCursor.getString(GROUP_INDEX.TITLE) != null) {
							if(groupCursor.getString(GROUP_INDEX.TITLE).compareTo(GroupDefs.STARRED_IN_ANDROID) != 0) {
								categoryName.add(groupCursor.getString(GROUP_INDEX.TITLE).replace("System Group:", ""));
								categoryId.add(new Long(groupCursor.getLong(GROUP_INDEX._ID )));
							}
						}
					}
				}				
			}
			
			groupCursor.close();
		}	
		
	}
	
	/**
	 * With contain_local, rows owned by the account named "pcsc" are also included, regardless of
	 * type.
	 */
	private static void getCategory(Activity activity, String account_name, 
			String account_type, ArrayList<String> categoryName, 
			ArrayList<Long> categoryId, boolean contain_local) {
		
		if(contain_local) {
			categoryName.add(activity.getResources().getString(R.string.Com_AllContacts));
			categoryId.add(new Long(GroupDefs.LOCAL_CATEGORY_INDEX));
		}
		
		if(account_name != null && account_type != null) {
			Cursor groupCursor = activity.getContentResolver().query(
					Groups.CONTENT_URI, GROUP_PROJECTION, null, null, Groups._ID);	        		         
			if (groupCursor != null) {								    	
				
				while (groupCursor.moveToNext()) {
					
					if((groupCursor.getString(GROUP_INDEX.ACCOUNT_NAME) != null &&		
							groupCursor.getString(GROUP_INDEX.ACCOUNT_NAME).compareTo(account_name) == 0 && 
						    groupCursor.getString(GROUP_INDEX.ACCOUNT_TYPE).compareTo(account_type) == 0) ||
						    (contain_local && groupCursor.getString(GROUP_INDEX.ACCOUNT_NAME) != null && 
									groupCursor.getString(GROUP_INDEX.ACCOUNT_NAME).compareTo("pcsc") == 0)) {
																
						// Deleted groups and the starred, "Frequent Contacts" and "Favorite_"
						// groups are skipped; only a leading "System Group: " is removed for
						// display, so "System Group: Friends" shows as "Friends".
						if(groupCursor.getLong(GROUP_INDEX.DELETED) == 0) {
							String displayMsg = groupCursor.getString(GROUP_INDEX.TITLE);
							if(displayMsg != null) {
								if(groupCursor.getString(GROUP_INDEX.TITLE).startsWith("System Group: ")) {							
									displayMsg = groupCursor.getString(GROUP_INDEX.TITLE).replaceFirst("System Group: ", "");
								}								
								if(groupCursor.getString(GROUP_INDEX.TITLE).compareTo(GroupDefs.STARRED_IN_ANDROID) != 0 
										&& groupCursor.getString(GROUP_INDEX.TITLE).compareToIgnoreCase("Frequent Contacts") != 0 
										&& !groupCursor.getString(GROUP_INDEX.TITLE).startsWith("Favorite_")) {
									categoryName.add(displayMsg);
									categoryId.add(new Long(groupCursor.getLong(GROUP_INDEX._ID )));
								}
							}
						}
					}															
				}
				
				groupCursor.close();
			}
		}
		
		// With contain_local the first entry already exists, so this fallback only applies when
		// contain_local is false and no group matched.
		if(categoryName.size() == 0) {
			categoryName.add(activity.getResources().getString(R.string.Com_AllContacts));
			categoryId.add(new Long(GroupDefs.LOCAL_CATEGORY_INDEX));
		}
	}
	
	/**
	 * Returns null rather than an empty array when there are no Google accounts.
	 */
	public static String[] getAccountNames(Context context) {
		AccountManager mgr = AccountManager.get(context);
		Account[] accts = mgr.getAccountsByType("com.google");
		String []names = null;
		
		if(accts != null && accts.length > 0) {
			int size = accts.length;
			names = new String[size];
			for(int i = 0; i < size; i++) {
				names[i] = accts[i].name;
			}
		}
		return names;
	}
	
	/**
	 * Uses the first Google account's name; when there is none, the value from
	 * PPLicenseChecker.getWifiMacAddress is returned instead.
	 */
	public static String getBuyAccount(Context context) {
		AccountManager mgr = AccountManager.get(context);
		String buyAccount = "";
		if (mgr != null) {
			Account[] accts = mgr.getAccountsByType("com.google");
			if (accts != null && accts.length > 0) {
				buyAccount += accts[0].name;
			}		
		}
		if (buyAccount.length() == 0) {
			buyAccount = PPLicenseChecker.getWifiMacAddress(context);
		}
		return buyAccount;
	}	
}
