package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import com.google.api.services.picasa.OAuthTask;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.service.SyncServices;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudEntry;

/**
 * Android service that drives cloud sync: an OAuth task reports to mAuthHandler, which posts to
 * mSyncHandler, which starts SyncThread or ServiceThread. Callers receive status codes through the
 * static UI and refresh handlers.
 */
public class SyncService extends Service {

    private static boolean mIsDestroy = false;
    private OAuthTask mOAuthTask = null;
    private String mAccountName = "";
    private String mTokenName = "";

    private Handler mPeriodicHandler = null;
    private Thread  mSyncThread = null;
    private int     mRetryTimes = 0;
    private int     mSyncStatus = 0;
    private Thread  mServiceThread = null;
    private String  mStartSyncTime = "";
    private String  mSyncCardID = "";
    private String  mStepMessage = "";
    private boolean mIsSkipDelete = false;
    private boolean mIsWaiting = true;
    private boolean mIsSuccess = true;
    private boolean mIsCreateWaiting = true;
    private boolean mIsGoogleDrive = false;
    private boolean mIsOAuthSuccess = false;
    private boolean mIsOAuthWaiting = false;

    public static final int FETCH_SYNC_START = 9201;
    public static final int FETCH_SYNC_PAUSE = 9202;
    public static final int FETCH_SYNC_ERROR = 9203;
    public static final int FETCH_OAUTH_ERR = 9204;

    public static final String NOT_FUNCTION = "NOT_FUNCTION";

    /**
     * These are static, so every instance and caller shares one set of UI targets. Each send is
     * null-checked, so sync runs even with no screen registered.
     */
    private static Handler mUIHandler = null;
    private static Handler mRefreshHandler = null;
    private static Activity mActivity = null;
    private static int mDefaultGroupID = 1;

    /**
     * Nonzero once an OAuth result has copied the token time from mSyncServices. setDestroy(true)
     * resets it to 0.
     */
    private static long mTokenDateTime = 0;

    private final MyIBinder mIBinder = new MyIBinder();
    public static SyncServices mSyncServices = new SyncServices();

    private static boolean mIsServiceRunning = false;
    private static boolean mIsSyncing = false;
    public static boolean isSyncing() {
        return mIsSyncing;
    }
    public static void setRunning(boolean aIsRunning) {
        mIsServiceRunning = aIsRunning;
    }
    private CloudEntry mCloudEntryFolder;
    private CloudEntry mCloudEntryFile;

    private Handler mSyncHandler = new Handler()
    {
        @Override
        public void handleMessage(Message aMessage)
        {
            LogUtil.writeToLogFile(getApplicationContext(), "aaaaa mSyncHandler() aMessage.what=" + aMessage.what + "\n");
            // If mIsSkipDelete is false, a full SyncThread run starts. If it is true, only
            // ServiceThread starts, and mIsSyncing is left untouched.
            if (aMessage.what == FETCH_SYNC_START)
            {
                LogUtil.writeToLogFile(getApplicationContext(), "aaaaa mSyncHandler() mIsServiceRunning=" + mIsServiceRunning + "\n");
                if (!mIsSkipDelete)
                {
                    if (!mIsSyncing)
                    {
                        mIsSyncing = true;
                    }
                    mSyncThread = new Thread(new SyncThread());
                    mSyncThread.start();
                }
                else
                {
                    mServiceThread = new Thread(new ServiceThread());
                    mServiceThread.start();
                }
            }
            else if (aMessage.what == FETCH_SYNC_ERROR)
            {
                LogUtil.writeToLogFile(getApplicationContext(), "mSyncHandler() mRetryTimes=" + mRetryTimes + "\n");

                // Allows up to three counted re-authentications before giving up and sending -1 to
                // both UI handlers.
                if (mRetryTimes < 3)
                {
                    String tAccount = MySetting.queryData(100);
                    LogUtil.writeToLogFile(getApplicationContext(), "mSyncHandler() getAccount=" + tAccount + "\n");
                    // The counter only advances once a token time is known. While mTokenDateTime
                    // is still 0, failures re-run OAuth without using up a retry, so the loop ends
                    // only on success or an OAuth error.
                    if (mTokenDateTime != 0)
                    {
                        mRetryTimes++;
                    }
                    // Without an activity no OAuth task is started, and the error is neither
                    // retried nor reported.
                    if (mActivity != null) {
                        mOAuthTask = new OAuthTask(mActivity, mSyncServices, mAuthHandler, null, tAccount, 9101);
                        mOAuthTask.execute();
                    }
                }
                else
                {
                    // The counter is reset so that the next periodic attempt starts with a full
                    // set of retries.
                    mRetryTimes = 0;
                    LogUtil.writeToLogFile(getApplicationContext(), "SyncThread SyncDefs.SYNC.OAUTH_ERR 12\n");
                    if (mUIHandler != null) {
                        mUIHandler.obtainMessage(-1).sendToTarget();
                    }
                    if (mRefreshHandler != null) {
                        mRefreshHandler.obtainMessage(-1).sendToTarget();
                    }
                }
            }
            else if (aMessage.what == FETCH_OAUTH_ERR)
            {
                // An OAuth error is final. It is reported at once, with no retry.
                mRetryTimes = 0;
                LogUtil.writeToLogFile(getApplicationContext(), "SyncThread SyncDefs.SYNC.OAUTH_ERR 13\n");
                if (mUIHandler != null) {
                    mUIHandler.obtainMessage(-1).sendToTarget();
                }
                if (mRefreshHandler != null) {
                    mRefreshHandler.obtainMessage(-1).sendToTarget();
                }
            }
        }
    };

    private Handler mAuthHandler = new Handler()
    {
        @Override
        public void handleMessage(Message aMessage)
        {
            super.handleMessage(aMessage);
            Log.i("ZenveTia", "mAuthHandler aMessage.what=" + aMessage.what);
            Log.i("ZenveTia", "mAuthHandler aMessage.arg1=" + aMessage.arg1);
            LogUtil.writeToLogFile(getApplicationContext(), "mAuthHandler aMessage.what=" + aMessage.what + "\n");
            LogUtil.writeToLogFile(getApplicationContext(), "mAuthHandler aMessage.arg1=" + aMessage.arg1 + "\n");
            // 9102 is the only result code this handler acts on, and other messages are ignored.
            // Within it, arg1 0 means success, -4 is an OAuth error, and any other value is
            // treated as a retryable sync error.
            if (aMessage.what == 9102)
            {
                mTokenDateTime = mSyncServices.mTokenDateTime;
                Message tMessage = Message.obtain();
                if (aMessage.arg1 == 0)
                {
                    tMessage.what = FETCH_SYNC_START;
                    Bundle tBundle = aMessage.getData();
                    if (tBundle != null)
                    {
                        mAccountName = tBundle.getString("account_key");
                        mTokenName = tBundle.getString("token_key");
                    }
                }
                else if (aMessage.arg1 == -4)
                {
                    // This clears the flag before the error is posted, so the next periodic run
                    // can try again.
                    mIsSyncing = false;
                    tMessage.what = FETCH_OAUTH_ERR;
                    Bundle tBundle = aMessage.getData();
                    if (tBundle != null)
                    {
                        mAccountName = tBundle.getString("account_key");
                        mTokenName = tBundle.getString("token_key");
                    }
                }
                else
                {
                    tMessage.what = FETCH_SYNC_ERROR;
                }
                mSyncHandler.sendMessage(tMessage);
            }
        }
    };

    /**
     * Used for re-authentication while a sync is running. The caller waits on mIsOAuthWaiting and
     * then reads mIsOAuthSuccess.
     */
    private Handler mReAuthHandler = new Handler()
    {
        @Override
        public void handleMessage(Message aMessage)
        {
            super.handleMessage(aMessage);
            Log.i("ZenveTia", "mReAuthHandler aMessage.what=" + aMessage.what);
            Log.i("ZenveTia", "mReAuthHandler aMessage.arg1=" + aMessage.arg1);
            LogUtil.writeToLogFile(getApplicationContext(), "mReAuthHandler aMessage.what=" + aMessage.what + "\n");
            LogUtil.writeToLogFile(getApplicationContext(), "mReAuthHandler aMessage.arg1=" + aMessage.arg1 + "\n");
            if (aMessage.what == 9102)
            {
                mTokenDateTime = mSyncServices.mTokenDateTime;
                if (aMessage.arg1 == 0)
                {
                    mIsOAuthSuccess = true;
                    Bundle tBundle = aMessage.getData();
                    if (tBundle != null)
                    {
                        mAccountName = tBundle.getString("account_key");
                        mTokenName = tBundle.getString("token_key");
                    }
                }
            }
            // This is cleared for every message, not only 9102, so a waiter is released even when
            // no success was recorded.
            mIsOAuthWaiting = false;
        }
    };

    /**
     * Periodic entry point. It starts a sync only when auto sync is allowed and no backup/restore
     * or user stop is in progress. Otherwise it reports why and calls autoSync() again when a sync
     * method is set.
     */
    private Runnable doPeriodicTask = new Runnable() {
        public void run()
        {
            Log.i("ZenveTia", "doPeriodicTask canAutoSync=" + canAutoSync());
            Log.i("ZenveTia", "doPeriodicTask mIsServiceRunning=" + mIsServiceRunning);
            Log.i("ZenveTia", "doPeriodicTask mIsBackRestore=" + MainActivity.mIsBackRestore);
            Log.i("ZenveTia", "doPeriodicTask mSyncStatus=" + mSyncStatus);
            Log.i("ZenveTia", "doPeriodicTask mRetryTimes=" + mRetryTimes);

            LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mSyncStatus=" + mSyncStatus + "\n");
            LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mRetryTimes=" + mRetryTimes + "\n");
            LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsServiceRunning=" + mIsServiceRunning + "\n");
            LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask canAutoSync()=" + canAutoSync()+"\n");
            LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask MainActivity.mIsStopSync=" + MainActivity.mIsStopSync + "\n");
            LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask MainActivity.mIsBackRestore=" + MainActivity.mIsBackRestore + "\n");
            if (canAutoSync() && !MainActivity.mIsBackRestore && !MainActivity.mIsStopSync)
            {
                int rtn_code = checkAccount(getApplicationContext());
                Log.i("ZenveTia", "doPeriodicTask rtn_code=" + rtn_code);
                Log.i("ZenveTia", "doPeriodicTask mIsSyncing=" + mIsSyncing);

                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsServiceRunning=" + mIsServiceRunning + "\n");
                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsSyncing=" + mIsSyncing + "\n");
                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask rtn_code=" + rtn_code + "\n");
                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mRetryTimes=" + mRetryTimes + "\n");

                // Only return code 1 from checkAccount proceeds. Any other value is reported to
                // the UI as -5.
                if (rtn_code == 1)
                {
                    // mIsSyncing guards against starting a second sync while one is running.
                    if (!mIsSyncing)
                    {
                        mIsSyncing = true;

                        if (mUIHandler != null) {
                            mUIHandler.obtainMessage(3).sendToTarget();
                        }
                        if (mRefreshHandler != null) {
                            mRefreshHandler.obtainMessage(3).sendToTarget();
                        }

                        // The start time is recorded only on a first attempt. A retry keeps the
                        // original time.
                        if (mRetryTimes == 0)
                        {
                            mStartSyncTime = DateTimeUtil.getNowDateInfo();
                        }

                        // A Thread can be started only once. A NEW thread is started, a TERMINATED
                        // one is replaced, and a running one is left alone.
                        if (mSyncThread == null)
                        {
                            LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask SyncThread 111111111111\n");
                            mSyncThread = new Thread(new SyncThread());
                            mSyncThread.start();
                        }
                        else
                        {
                            LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mSyncThread.getState()=" + mSyncThread.getState() + "\n");
                            if (mSyncThread.getState() == Thread.State.NEW)
                            {
                                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask SyncThread 222222222222\n");
                                mSyncThread.start();
                            }
                            else if (mSyncThread.getState() == Thread.State.TERMINATED)
                            {
                                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask SyncThread 333333333333\n");
                                mSyncThread = new Thread(new SyncThread());
                                mSyncThread.start();
                            }
                            else
                            {
                                // The thread is still alive, so this tick starts nothing. The flag
                                // is cleared because this tick did not begin a sync.
                                mIsSyncing = false;
                            }
                        }
                    }
                }
                else
                {
                    mIsSyncing = false;
                    if (mUIHandler != null) {
                        mUIHandler.obtainMessage(-5).sendToTarget();
                    }
                    if (mRefreshHandler != null) {
                        mRefreshHandler.obtainMessage(-5).sendToTarget();
                    }
                }
            }
            else
            {
                mIsSyncing = false;
                mIsSkipDelete = false;
                // A backup/restore or a user stop stays silent. Otherwise the UI gets -3 when
                // offline, or -2 when online but auto sync is not allowed.
                if (!MainActivity.mIsBackRestore && !MainActivity.mIsStopSync)
                {
                    if (!NetworkUtil.isConnected(getApplicationContext()))
                    {
                        if (mUIHandler != null) {
                            mUIHandler.obtainMessage(-3).sendToTarget();
                        }
                        if (mRefreshHandler != null) {
                            mRefreshHandler.obtainMessage(-3).sendToTarget();
                        }
                    }
                    else
                    {
                        if (mUIHandler != null) {
                            mUIHandler.obtainMessage(-2).sendToTarget();
                        }
                        if (mRefreshHandler != null) {
                            mRefreshHandler.obtainMessage(-2).sendToTarget();
                        }
                    }
                }
                int getMethod = AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext());
                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask getMethod=" + getMethod + "\n");
                // A sync method of 0 stops rescheduling. Any other value re-arms auto sync with
                // the delete step enabled.
                if (getMethod != 0)
                {
                    setSkipDelete(false);
                    autoSync();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent aIntent)
    {
        // The periodic handler is created only here, so stopSyncTask does nothing before the first
        // bind.
        mPeriodicHandler = new Handler();
        Log.i("Dbg20200319", "onBind()");
        return mIBinder;
    }

    @Override
    public boolean onUnbind(Intent aIntent) {
        Log.i("ZenveTia", "ServiceThread onUnbind()");
        mIsSyncing = false;
        // Returning false means onRebind is not called for later binds; onBind is used instead.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.i("ZenveTia", "ServiceThread onDestroy()");
        mIsSyncing = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    public static void setActivity(Activity activity) {
        SyncService.mActivity = activity;
    }

    public static Activity getActivity() {
        return SyncService.mActivity;
    }

    public static void setCurrentGroupID(int currentGroupID) {
        SyncService.mDefaultGroupID = currentGroupID;
    }

    /**
     * setDestroy(false) marks the service as not running. setDestroy(true) clears the token time,
     * so the next error pass re-runs OAuth without counting a retry.
     */
    public static void setDestroy(boolean destroy) {
        LogUtil.writeToLogFile(mActivity, "setDestroy()" + destroy + "\n");
        mIsDestroy = destroy;
        if (!mIsDestroy) {
            mIsServiceRunning = false;
        } else {
            mTokenDateTime = 0;
        }
        LogUtil.writeToLogFile(mActivity, "setDestroy mTokenDateTime=" + mTokenDateTime+"\n");
    }

    public static void setHandler(Handler handler) {
        SyncService.mUIHandler = handler;
    }

    public static void setRefreshHandler(Handler handler) {
        SyncService.mRefreshHandler = handler;
    }

    public void setSkipDelete(boolean aIsSkipDelete)
    {
        mIsSkipDelete = aIsSkipDelete;
    }

    public class MyIBinder extends Binder{
        public Service getService(){
            Log.i("Dbg20200319", "MyIBinder getService()");
            return SyncService.this;
        }
    }

    public void stopSyncTask()
    {
        if (mPeriodicHandler != null)
        {
            Log.i("ZenveTia", "stopSyncTask removeCallbacks()");
            LogUtil.writeToLogFile(getApplicationContext(), "stopSyncTask removeCallbacks()\n");
            // This removes only pending runs of doPeriodicTask. A SyncThread already running is
            // not stopped.
            mPeriodicHandler.removeCallbacks(doPeriodicTask);
        }
    }

    public void updateSyncStatus()
    {
        if (mRefreshHandler != null)
        {
            // Sends the current status as the message's what value and the step text as obj.
            mRefreshHandler.obtainMessage(mSyncStatus, mStepMessage).sendToTarget();
        }
    }
}
