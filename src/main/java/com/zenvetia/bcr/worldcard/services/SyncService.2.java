package com.zenvetia.bcr.worldcard.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import com.google.api.services.contact.ContactSyncInfo;
import com.google.api.services.contact.ContactsSync;
import com.google.api.services.model.SyncEntry;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.service.SyncServices;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SyncService extends Service {

    private static boolean mIsServiceRunning = false;
    private static boolean mIsSyncing = false;
    private static Handler mUIHandler = null;
    private static Handler mRefreshHandler = null;
    private Handler mPeriodicHandler = null;
    private Thread mSyncThread = null;

    private int mRetryTimes = 0;
    private int mSyncStatus = 0;

    private String mStartSyncTime = "";

	/*******************************************************************************
	 * 執行自動同步.
     * @param aIsNow
	 ******************************************************************************/
	public void doAutoSync(boolean aIsNow) {
		LogUtil.writeToLogFile(getApplicationContext(), "doAutoSync()\n");
		Log.i("ZenveTia", "doAutoSync() aIsNow="+aIsNow);
        if(aIsNow) {
        	if(mPeriodicHandler != null) {
        		mPeriodicHandler.postDelayed(doPeriodicTask, 0);
        	}
        }
		else {
			Log.i("ZenveTia", "doAutoSync() mIsServiceRunning="+mIsServiceRunning);
			Log.i("ZenveTia", "doAutoSync() mIsSyncing="+mIsSyncing);
			if(!mIsServiceRunning && !mIsSyncing) {
				if(mPeriodicHandler != null) {
					Log.i("ZenveTia", "doAutoSync() removeCallbacks()");
					LogUtil.writeToLogFile(getApplicationContext(), "doAutoSync() removeCallbacks()\n");
					// Removing the callback before posting keeps a single delayed run queued.
					mPeriodicHandler.removeCallbacks(doPeriodicTask);
					mPeriodicHandler.postDelayed(doPeriodicTask, 300000L);
				}
			}
        }
	}
 
	/*******************************************************************************
	 * 執行人工起動同步或開啟程式同步.
     * @param aIsManually
	 ******************************************************************************/
	public void doSync(boolean aIsManually) {
		Log.i("ZenveTia", "doSync() mIsServiceRunning="+mIsServiceRunning);
		Log.i("ZenveTia", "doSync() mIsSyncing="+mIsSyncing);
		Log.i("ZenveTia", "doSync() aIsManually="+aIsManually);
		Log.i("ZenveTia", "doSync() canSync="+canSync(aIsManually));
		Log.i("ZenveTia", "doSync() mIsBackRestore="+MainActivity.mIsBackRestore);
		LogUtil.writeToLogFile(getApplicationContext(), "doSync() canSync()="+canSync(aIsManually)+"\n");
        // Any pending periodic run is cancelled first so it cannot start a second sync while this
        // one is decided.
        if(mPeriodicHandler != null) {
        	mPeriodicHandler.removeCallbacks(doPeriodicTask);
        }
		if(canSync(aIsManually) && !MainActivity.mIsBackRestore && !MainActivity.mIsStopSync) {
            int rtn_code = checkAccount(getApplicationContext());
			Log.i("ZenveTia", "doPeriodicTask rtn_code1="+rtn_code);
			Log.i("ZenveTia", "doPeriodicTask mIsSyncing1="+mIsSyncing);
			LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsServiceRunning1=" + mIsServiceRunning+"\n");
			LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsSyncing1=" + mIsSyncing+"\n");
			LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask rtn_code1=" + rtn_code+"\n");
			LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mRetryTimes1=" + mRetryTimes+"\n");
			if(rtn_code == 1) {
				if(!mIsSyncing) {
					mIsSyncing = true;
					if(mUIHandler != null) {
						mUIHandler.obtainMessage(3).sendToTarget();
					}
					if(mRefreshHandler != null) {
						mRefreshHandler.obtainMessage(3).sendToTarget();
					}
					// The start time is recorded only on the first attempt, so retries keep the
					// time of the original start.
					if(mRetryTimes == 0) {
						mStartSyncTime = DateTimeUtil.getNowDateInfo();
					}
					if(mSyncThread == null) {
						LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask SyncThread 111111111111\n");
						mSyncThread = new Thread(new SyncThread());
						mSyncThread.start();
		            }
					else {
						LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mSyncThread.getState()=" + mSyncThread.getState()+"\n");
						// A Thread can be started only once. A terminated thread is replaced, and
						// one still running is left alone with the syncing flag reset.
						if(mSyncThread.getState() == Thread.State.NEW) {
							mSyncThread.start();
						}
						else if(mSyncThread.getState() == Thread.State.TERMINATED) {
							mSyncThread = new Thread(new SyncThread());
							mSyncThread.start();
			            }
						else {
							mIsSyncing = false;
							synchronized(MainActivity.mSignal) {
								Log.i("ZenveTia","ServiceThread mSingal.notifyAll()");
								LogUtil.writeToLogFile(SyncService.this, "mSingal.notifyAll()\n");
								MainActivity.mSignal.notifyAll();
		                    }
						}
					}
				}
			}
			else {
				// An account check result of 0 or -1 means the bound account is gone, so the UI is
				// sent -5 instead of starting a sync.
				mIsSyncing = false;
				if(mUIHandler != null) {
					mUIHandler.obtainMessage(-5).sendToTarget();
				}
				if(mRefreshHandler != null) {
					mRefreshHandler.obtainMessage(-5).sendToTarget();
				}
				synchronized(MainActivity.mSignal) {
					Log.i("ZenveTia","ServiceThread mSingal.notifyAll()");
					LogUtil.writeToLogFile(SyncService.this, "mSingal.notifyAll()\n");
					MainActivity.mSignal.notifyAll();
                }
			}
		}
		else {
            int getMethod = AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext());
            LogUtil.writeToLogFile(getApplicationContext(), "doSync() getMethod="+getMethod+"\n");
            // Sync method 0 means no periodic sync, so nothing is rescheduled in that case.
            if(getMethod != 0) {
            	if(mPeriodicHandler != null) {
    				// An existing callback is removed only when idle. While a sync is active,
    				// another run is added to the pending one.
    				if(!mIsServiceRunning && !mIsSyncing) {
    					Log.i("ZenveTia", "doSync() removeCallbacks()");
    					LogUtil.writeToLogFile(getApplicationContext(), "doSync() removeCallbacks()\n");
    					mPeriodicHandler.removeCallbacks(doPeriodicTask);
    				}
    				mPeriodicHandler.postDelayed(doPeriodicTask, 300000L);
    			}
            }
			if(!MainActivity.mIsBackRestore && !MainActivity.mIsStopSync) {
				if(mUIHandler != null) {
					mUIHandler.obtainMessage(-3).sendToTarget();
				}
				if(mRefreshHandler != null) {
					mRefreshHandler.obtainMessage(-3).sendToTarget();
				}
			}
			synchronized(MainActivity.mSignal) {
				Log.i("ZenveTia","ServiceThread mSingal.notifyAll()");
				LogUtil.writeToLogFile(SyncService.this, "mSingal.notifyAll()\n");
				MainActivity.mSignal.notifyAll();
            }
		}
	}

	/*******************************************************************************
	 * 執行開啟程式自動同步.
	 ******************************************************************************/
	public void autoSync() {
    	int getMethod = AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext());
    	Log.i("ZenveTia", "autoSync getMethod="+getMethod);
    	LogUtil.writeToLogFile(this, "autoSync getMethod1=" + getMethod+"\n");
    	if(getMethod != 0) {
			if(mPeriodicHandler != null) {
				Log.i("ZenveTia", "autoSync mIsSyncing="+mIsSyncing);
				LogUtil.writeToLogFile(this, "autoSync mIsSyncing="+mIsSyncing+"\n");
				// The syncing flag is cleared so a stale true value cannot block the first
				// periodic run.
				mIsSyncing = false; //重設為false
				mPeriodicHandler.postDelayed(doPeriodicTask, 300000L);
			}
    	}
	}

	/*******************************************************************************
	 * 檢查裝置端帳號變更及刪除.
     * @param context
     * @return
	 ******************************************************************************/
	public static int checkAccount(final Context context) {
    	Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		int accountLenght = 0;
		int search = 0;
		
		String[] deviceAccounts = null;
		if(accounts != null && accounts.length > 0) {
			accountLenght = accounts.length;
			deviceAccounts = new String[accountLenght];
			for(int i = 0; i < accountLenght; i++)
				deviceAccounts[i] = accounts[i].name;
		}
		
		if(deviceAccounts != null && deviceAccounts.length != 0) {
	    	String backupAccount = MySetting.queryData(100);
	    	if(backupAccount != null && backupAccount.length() > 0) {
				accountLenght = deviceAccounts.length;
	            for(int i = 0; i < accountLenght; i++) {
	            	if(deviceAccounts[i].equalsIgnoreCase(backupAccount)) {
	            		search = 1;
	            		break;
	            	}
	            }
	            if(search != 1) {
	        	    MySetting.updateData(101, "");
	        	    MySetting.updateData(104, "");
	        	    MySetting.updateData(100, "");
	    		    search = 0;
	            }
	    	}
		}
		else {
    	    MySetting.updateData(101, "");
    	    MySetting.updateData(104, "");
    	    MySetting.updateData(100, "");
			search = -1;
		}
		return search;
	}

	/*******************************************************************************
	 * 檢查是否可進行自動同步.
     * @return
	 ******************************************************************************/
	private boolean canAutoSync() {
    	String getAccount = MySetting.queryData(100);
    	if(getAccount == null || getAccount.length() == 0) {
    		LogUtil.writeToLogFile(getApplicationContext(), "canSync() getAccount = null\n");
    		return false;
    	}

		//檢查是否需要連線
		int getMethod = AppPreferenceManager.getInstance().getSyncMethod(this);
		//需要連網方式
		if(getMethod == 1) {
			if(!NetworkUtil.isWifiConnected(getApplicationContext())) {
				LogUtil.writeToLogFile(getApplicationContext(), "canSync() isWifiConnected = false\n");
				return false;
			}
		}
		else if(getMethod == 2) {
			if(!NetworkUtil.isConnected(getApplicationContext())) {
				LogUtil.writeToLogFile(getApplicationContext(), "canSync() isConnected = false\n");
				return false;
			}
		}
		else {
			//其他同步方式依目前同步狀態決定
			if(!mIsServiceRunning && mSyncStatus != -1 &&
					mSyncStatus != -2 && 
						mSyncStatus != -3) {
				return false;
			}
			return true;
		}
		return true;
	}

	/*******************************************************************************
	 * 檢查是否可進行同步.
	 * @return
	 ******************************************************************************/
	private boolean canSync(boolean aIsManually) {
    	String getAccount = MySetting.queryData(100);
    	Log.i("ZenveTia", "canSync getAccount="+getAccount);
    	if(getAccount == null || getAccount.length() == 0) {
    		LogUtil.writeToLogFile(getApplicationContext(), "canSync() getAccount = null\n");
    		return false;
    	}

		//檢查是否需要連線
		int getMethod = AppPreferenceManager.getInstance().getSyncMethod(this);
		Log.i("ZenveTia", "getMethod="+getMethod);
		if(getMethod == 1) {
			Log.i("ZenveTia", "isWifiConnected="+NetworkUtil.isWifiConnected(this));
			//需要連網方式
			if(!NetworkUtil.isWifiConnected(this)) {
				LogUtil.writeToLogFile(getApplicationContext(), "canSync() isWifiConnected = false\n");
				return false;
			}
		}
		else {
			Log.i("ZenveTia", "isConnected="+NetworkUtil.isConnected(this));
			if(!NetworkUtil.isConnected(this)) {
				LogUtil.writeToLogFile(getApplicationContext(), "canSync() isConnected = false\n");
				return false;
			}
		}

		LogUtil.writeToLogFile(getApplicationContext(), "canSync aIsManually=" + aIsManually+"\n");
		//檢查是否可進行同步
		//人工同步及第一次同步不需檢查
		if(!aIsManually) {
        	String getLastDate = MySetting.queryData(104);
        	if(getLastDate == null || getLastDate.length() == 0) {
        		LogUtil.writeToLogFile(getApplicationContext(), "canSync() 從未同步\n");
        		return true;
        	}
        	long lastDate = DateTimeUtil.convertDateToLong(getLastDate);
        	long currentDate = DateTimeUtil.getPhoneUTCTime();
			Log.i("ZenveTia", "canSync getLastDate="+lastDate);
			Log.i("ZenveTia", "canSync getCurrentDate="+currentDate);
		    if(!isDoSync(lastDate, currentDate)) {
   				LogUtil.writeToLogFile(getApplicationContext(), "canSync isDoSync=false\n");
   				return false;
   			}
		}
		return true;
	}

	/**
	 * True once at least 300 seconds have passed since the last sync. Example: times 400000 ms
	 * apart give 400 seconds, so a sync is allowed. A last time in the future gives a negative gap
	 * and blocks the sync.
	 */
	private boolean isDoSync(final long aLastModifyTime, final long aCurrentTime) {
		long lastMinute = (aCurrentTime - aLastModifyTime);
		lastMinute = lastMinute / 1000; //毫秒轉秒
		if(lastMinute >= 300) { //超過5分鐘
			return true;
		}
		return false;
	}

	/*******************************************************************************
	 * 沒有同步的動作，但檢查是否刪除全部資料.
	 * @return
	 ******************************************************************************/
	private int isAllDelete() {
		try {
            ArrayList<SyncEntry> localSyncTable = Sync.querySyncContacts();
            SyncEntry entry = null;
            ArrayList<SyncEntry> googleSyncTable = new ArrayList<SyncEntry>();
    		ArrayList<ContactSyncInfo> groupEntriesList = ContactsSync.queryAllContactsSyncTable(SyncServices.mContactsService);
            if(localSyncTable != null) {
    			if(groupEntriesList != null) {
		            ContactSyncInfo groupEntry = null;
    				for(Iterator iter = groupEntriesList.iterator(); iter.hasNext();) {
    	                groupEntry = (ContactSyncInfo)iter.next();
		            	entry = new SyncEntry();
    		            entry.mGoogleID = groupEntry.getContactID();
    	                if(groupEntry.getModifiedTime() != null) {
    	                	entry.mModifiedTime = groupEntry.getModifiedTime().toString();
    	                }
    	                else {
    	                	entry.mModifiedTime = DateTimeUtil.getNowDateInfo();
    	                }
    		            entry.mETag = groupEntry.getContactETag();
    	                if(groupEntry.getIsDelete() == true) {
    	                	entry.mAction = 3;
    	                }
    	                googleSyncTable.add(entry);
    	    		}
    			}
                
                int googleCount = googleSyncTable.size();
	            LogUtil.writeToLogFile(this, "isAllDelete() google_count1=" + googleCount+"\n");
                int localCount = localSyncTable.size();
                LogUtil.writeToLogFile(this, "isAllDelete() local_count1=" + localCount+"\n");
                int localDeleteCount = 0;
                int downloadDeleteCount = 0;
                int googleDeleteCount = 0;
            	HashMap<String, Integer> matchByGoogleId = new HashMap<String, Integer>();
    			SyncEntry oSyncEntry;
                // Indexes Google entries by Google ID. A duplicate ID keeps only the last index,
                // so an earlier entry with the same ID is never matched.
                for(int i = 0; i < googleSyncTable.size(); ++i) {
        	        oSyncEntry = (SyncEntry)googleSyncTable.get(i);
    			    matchByGoogleId.put(oSyncEntry.mGoogleID,i);
    		    }
                for(Iterator iter = localSyncTable.iterator(); iter.hasNext();) {
                    entry = (SyncEntry)iter.next();
                    if(entry.mAction == 3) {
                    	localDeleteCount++;
                    }
    			    if(entry.mIsFound == true) {
    			    	continue;
    			    }
    			    // An entry without a Google ID has never been uploaded, so it is marked found
    			    // and left out of matching.
    			    if(entry.mGoogleID == null || entry.mGoogleID.length() <= 0) {
    				    entry.mIsFound = true;
                        continue;
    			    }
    			    Integer index = (Integer)matchByGoogleId.get(entry.mGoogleID);
                    if(index == null) {
    			        continue;
    			    }
                    SyncEntry oFound = (SyncEntry)googleSyncTable.get(index);
                    // The mIsFound check stops one Google entry from pairing with two local
                    // entries that share its ID.
                    if(oFound.mIsFound == false && entry.mGoogleID.equals(oFound.mGoogleID)) {
        	    	    entry.mIsFound = true;
        	    	    oFound.mIsFound = true;
        		        // A local delete takes precedence over a Google delete. Status 1 marks a
        		        // change to push to Google, and status 2 marks a change to pull to local.
        		        if(entry.mAction == 3) {
        			        //本機刪除
        			        entry.mAction = 3;
        				    entry.mStatus = 1;
        		        }
        		        else if(oFound.mAction == 3) {
        			        //Google刪除
        			        entry.mAction = 3;
        				    entry.mStatus = 2;
        		        }
        		        else {
        		        	Log.i("ZenveTia","doContactSync doSyncStatus");
        			        SyncUtil.doSyncStatus(entry, oFound);
        			        // When the result is a download, the local entry takes the Google ETag
        			        // so the next comparison sees them as equal.
        			        if(entry.mStatus == 2) {
        			    	    entry.mETag = oFound.mETag;
        			        }
        		        }
                    }
                }
                matchByGoogleId.clear();
                LogUtil.writeToLogFile(this, "isAllDelete() local_delete1=" + localDeleteCount+"\n");

                Iterator localIter = localSyncTable.iterator();
			    while(localIter.hasNext()) {
				    SyncEntry anEntry = (SyncEntry)localIter.next();
				    // A local entry that has a Google ID but no Google match is treated as deleted
				    // on Google and marked for local deletion.
				    if(anEntry.mIsFound == false) {
				        if(anEntry.mGoogleID != null && anEntry.mGoogleID.length() > 0) {
	    				    //mark it on delete
	    				    anEntry.mIsFound = true;
					        anEntry.mStatus = 2;
					        anEntry.mAction = 3;
					    }
	    			}
			    }
                
    			Iterator iterator = googleSyncTable.iterator();
    			while(iterator.hasNext()) {
    				entry = (SyncEntry)iterator.next();
    			    // A Google entry with no local match is added locally as a download, unless it
    			    // is already deleted on Google.
    			    if(entry.mIsFound == false && entry.mAction != 3) {
    			        //add it to local
                        entry.mStatus = 2;
                        entry.mAction = 2;
        				localSyncTable.add(entry);
            		}
    			}
                
                int downloadCount = 0;
                iterator = localSyncTable.iterator();
    			while(iterator.hasNext()) {
    				entry = (SyncEntry)iterator.next();
    			    if(entry.mStatus == 2) {
    				    downloadCount++;
                        if(entry.mAction == 3) {
                        	downloadDeleteCount++;
                        }
    			    }
    			    else {
    	    		    if(entry.mStatus == 1) {
    	    			    if(entry.mAction == 3) {
    	    				    googleDeleteCount++;
    		    	        }
    		        	}
    		        }
    			}
				Log.i("ZenveTia", "local_delete_count="+downloadDeleteCount);
				Log.i("ZenveTia", "local_count="+localCount);
				Log.i("ZenveTia", "download_count="+downloadCount);
				Log.i("ZenveTia", "google_delete_count="+googleDeleteCount);
				Log.i("ZenveTia", "google_count="+googleCount);
                // Reports a mass deletion only when Google has entries or some local entries are
                // not deleted. Returns 1 when every local entry would be deleted by download and
                // there is at least one, and 2 when every Google entry would be deleted on Google
                // and there is at least one. Example: with 5 local entries all marked status 2 and
                // action 3, downloadDeleteCount is 5 and the result is 1.
                if(googleCount != 0 || localDeleteCount != localCount) {
                    if(downloadDeleteCount == localCount && downloadDeleteCount > 0) {
                    	return 1;
                    }
                    if(googleDeleteCount == googleCount && googleDeleteCount > 0) {
                    	return 2;
                    }
                }
                return 0;
            }
            return 0;
		}
        catch(IOException ie) {
			Log.i("ZenveTia", "isAllDelete() IOException="+ie.getMessage());
			LogUtil.writeToLogFile(this, "isAllDelete() IOException="+ie.getMessage()+"\n");
            ie.printStackTrace();
        }
		catch(NullPointerException npe) {
			Log.i("ZenveTia", "isAllDelete() Exception="+npe.getMessage());
			LogUtil.writeToLogFile(this, "isAllDelete() NullPointerException="+npe.getMessage()+"\n");
            npe.printStackTrace();
        }
        catch(Exception e) {
			Log.i("ZenveTia", "isAllDelete() Exception="+e.getMessage());
			LogUtil.writeToLogFile(this, "isAllDelete() Exception="+e.getMessage()+"\n");
            e.printStackTrace();
        }
		return -1;
	}
}
