package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import com.google.api.services.picasa.OAuthTask;
import com.google.gdata.util.ServiceException;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.service.SyncServices;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import java.io.IOException;
import java.util.ArrayList;

public class SyncService extends Service
{
	private static final String			TAG						= "ZenveTia";
	
	private static Activity				mActivity;
	private static boolean				mIsDestroy;
	private static Handler				mRefreshHandler;
	private static Handler				mUIHandler;
	public static SyncServices			mSyncServices			= new SyncServices();
	private static boolean				mIsServiceRunning		= false;
	private static boolean				mIsSyncing				= false;
	private OAuthTask					mOAuthTask				= null;
	private Handler						mPeriodicHandler		= null;
	private Thread						mSyncThread				= null;
	private int							mRetryTimes				= 0;
	private int							mSyncStatus				= 0;
	private String						mSyncCardID				= "";
	private boolean						mIsSkipDelete			= false;
	
	class ServiceThread implements Runnable
	{
		@Override
		public void run()
		{
			mIsServiceRunning = true;
			Log.i(TAG, "ServiceThread start");
			LogUtil.writeToLogFile(SyncService.this, "ServiceThread start\n");
			
			// 沒有上次同步日期時, isAllDownload＝true (全部下載)
			String stuLastDate = MySetting.queryData(104);
			String nowDate = DateTimeUtil.getNowDateInfo();
			boolean isAllDownload = true;
			// A null or empty last date keeps isAllDownload true; otherwise the span from that
			// date to now decides it.
			if ((stuLastDate != null) && (stuLastDate.length() != 0)) {
				isAllDownload = SyncUtil.isCalculateMaxDays(stuLastDate, nowDate);
			}
			
			boolean isSuccess = false;
			ArrayList getGroupTable = null;
			try {
				Log.i(TAG, "ServiceThread doGroupSync start");
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread doGroupSync start\n");
				getGroupTable = doGroupSync(isAllDownload, stuLastDate);
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread doGroupSync end\n");
				Log.i(TAG, "ServiceThread doGroupSync end");
				// ==========================================
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("update_category", true);
				SyncService.this.sendBroadcast(intent);
				// ==========================================
				isSuccess = true;
			} catch (IOException e) {
				Log.i(TAG, "Group IOException=" + e.getMessage());
				e.printStackTrace();
			} catch (ServiceException e) {
				Log.i(TAG, "Group ServiceException=" + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(TAG, "Group Exception=" + e.getMessage());
				e.printStackTrace();
				getGroupTable = null;
			}
			
			Log.i(TAG, "Group isSuccess=" + isSuccess);
			Log.i(TAG, "Group getGroupTable=" + getGroupTable);
			
			Log.i(TAG, "doContactSync isAllDownload=" + isAllDownload);
			Log.i(TAG, "doContactSync getLastDate=" + stuLastDate);
			
			// Contact sync runs only when group sync returned a table; IOException and
			// ServiceException leave isSuccess false, and any other exception also clears the
			// table.
			if ((isSuccess == true) && (getGroupTable != null)) {
				boolean isUpgradeVersion = false;
				boolean isFixedBug = false;
				Log.i(TAG, "ServiceThread doContactSync");
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread doContactSync start\n");
				// 是否軟體升級 將修改聯絡人資料為已上傳, 就不會又重新上傳
				if (AppPreferenceManager.getInstance().getUpgradeGoogleVersion(getApplicationContext()) < 1) {
					isUpgradeVersion = true;
				}
				// 修補之前的bug(原本上傳,從google delete, 已上傳狀態不對, 現修改為待上傳)
				if (AppPreferenceManager.getInstance().getFixedBug(getApplicationContext()) < 2) {
					isFixedBug = true;
				}
				// 是否第一次同步, 第一次同步時, 取出所有Google Contact
				if (AppPreferenceManager.getInstance().getInitialGoogleContact(getApplicationContext()) < 1) {
					isAllDownload = true;
				}
				isSuccess = doContactSync(getGroupTable, stuLastDate, isAllDownload, isUpgradeVersion, isFixedBug);
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread doContactSync end=" + isSuccess + "\n");
			} else {
				isSuccess = false;
			}
			// 將同步中的 cardID 清空
			mSyncCardID = "";
			// When destroyed, the thread clears the running and syncing flags and wakes threads
			// waiting on MainActivity.mSignal, then returns before any retry or reschedule.
			if (mIsDestroy) {
				mIsServiceRunning = false;
				mIsSyncing = false;
				// mIsDestroy為true時停止Sync, 並通知等待中的執行緒
				synchronized (MainActivity.mSignal) {
					Log.i(TAG, "ServiceThread mSingal.notifyAll()");
					LogUtil.writeToLogFile(SyncService.this, "aaaaa mSingal.notifyAll()\n");
					MainActivity.mSignal.notifyAll();
				}
				return;
			}
			mSyncThread = null;
			
			LogUtil.writeToLogFile(SyncService.this, "aaaaa ServiceThread isSuccess=" + isSuccess + "\n");
			Log.i(TAG, "ServiceThread isSuccess=" + isSuccess);
			
			if (isSuccess) {
				// 完成軟體升級需要將修改聯絡人資料為已上傳
				AppPreferenceManager.getInstance().setUpgradeGoogleVersion(getApplicationContext(), 1);
				// 修復上次BUG後, 將p1_sync_contact中已上傳的修改待上傳
				AppPreferenceManager.getInstance().setFixedBug(getApplicationContext(), 2);
				// 是否第一次同步, 當同步完後, 表格取出的資料就等於目前的聯絡人
				AppPreferenceManager.getInstance().setInitialGoogleContact(getApplicationContext(), 1);
				
				// Success resets the retry counter and status so later failures start from zero.
				mIsSkipDelete = false;
				mIsSyncing = false;
				mRetryTimes = 0;
				mSyncStatus = 0;
				
				int getCount = Sync.querySyncUploadContact();
				Log.i(TAG, "ServiceThread getCount=" + getCount);
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread querySyncUploadContact getCount=" + getCount + "\n");
				// Cards still waiting to upload start another sync at once; mIsServiceRunning is
				// cleared first so the new doSync call is not blocked.
				if (getCount > 0) {
					// 仍有待上傳的名片, 再同步一次
					mIsServiceRunning = false;
					doSync(true);
				} else {
					if (AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext()) != 0) {
						// 五分鐘查詢一次名片有無修改
						mPeriodicHandler.postDelayed(doPeriodicTask, 300000L);
					}
					
					Log.i(TAG, "ServiceThread FINISH_1");
					LogUtil.writeToLogFile(SyncService.this, "ServiceThread querySyncUploadContact FINISH \n");
					mIsServiceRunning = false;
					if (mUIHandler != null) mUIHandler.obtainMessage(2).sendToTarget();
					if (mRefreshHandler != null) mRefreshHandler.obtainMessage(2).sendToTarget();
				}
			} else {
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread mRetryTimes=" + mRetryTimes + "\n");
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread mSyncStatus=" + mSyncStatus + "\n");
				Log.i(TAG, "ServiceThread mRetryTimes=" + mRetryTimes);
				Log.i(TAG, "ServiceThread mSyncStatus=" + mSyncStatus);
				mIsSyncing = false;
				mIsServiceRunning = false;
				
				// 儲存空間不足, 若無空間上傳, 就不會又重複上傳
				if (mSyncStatus == -7) {
					if (mUIHandler != null) mUIHandler.obtainMessage(-7).sendToTarget();
					if (mRefreshHandler != null) mRefreshHandler.obtainMessage(-7).sendToTarget();
				} else if (mRetryTimes < 3) {
					mRetryTimes++;
					// 重新再抓token
					if (mSyncStatus == -1) {
						String refreshToken = MySetting.queryData(100);
						mOAuthTask = new OAuthTask(mActivity, mSyncServices, mAuthHandler, null, refreshToken, 9101);
						mOAuthTask.execute();
					} else {
						mPeriodicHandler.postDelayed(doPeriodicTask, 10000L);
					}
				} else {
					mRetryTimes = 0;
					mIsSkipDelete = false;
					if (mUIHandler != null) mUIHandler.obtainMessage(-4).sendToTarget();
					if (mRefreshHandler != null) mRefreshHandler.obtainMessage(-4).sendToTarget();
				}
			}
			LogUtil.writeToLogFile(SyncService.this, "aaaaa ServiceThread end\n");
		}
	}
}
