/*
 * Runs two-way synchronisation of cards and card groups with Google Contacts inside a bound
 * Android service, with card images kept on Google Drive. A sync starts from doSync, doAutoSync or
 * the five-minute doPeriodicTask. After account and network checks, a SyncThread checks the token
 * age and runs isAllDelete. A ServiceThread then runs doGroupSync followed by doContactSync. Token
 * requests go through OAuthTask, whose reply reaches mAuthHandler (or mReAuthHandler during a
 * contact pass) and then mSyncHandler, which starts the next thread. Status codes go to the static
 * UI and refresh handlers, waiting threads are woken through MainActivity.mSignal, and static
 * flags such as mIsSyncing, mIsServiceRunning and mTokenDateTime are shared by every instance and
 * thread.
 */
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
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.contact.ContactInfo;
import com.google.api.services.contact.ContactSyncInfo;
import com.google.api.services.contact.ContactsSync;
import com.google.api.services.model.PPContactEntry;
import com.google.api.services.model.PicasaInfo;
import com.google.api.services.model.SyncEntry;
import com.google.api.services.picasa.model.AlbumEntry;
import com.google.api.services.picasa.model.PhotoEntry;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.net.ssl.SSLException;

/**
 * Android service that drives cloud sync: an OAuth task reports to mAuthHandler, which posts to
 * mSyncHandler, which starts SyncThread or ServiceThread. Callers receive status codes through the
 * static UI and refresh handlers.
 * <p>
 * Background sync service. Much of its state is static, so the activity, the UI handlers, the
 * token time and the syncing flag are shared by every instance of the service.
 */
public class SyncService extends Service {

    /**
     * Set through setDestroy. While it is true, doContactSync stops before its next row, its
     * re-auth wait ends, and ServiceThread returns without retrying or scheduling anything.
     */
    private static boolean mIsDestroy = false;
    /**
     * The latest token request. It reports to mAuthHandler or to mReAuthHandler, depending on
     * which handler it was built with.
     */
    private OAuthTask mOAuthTask = null;
    /**
     * Account and token from the last token reply with arg1 0 or -4. mTokenName is added as
     * access_token when doContactSync downloads a contact photo.
     */
    private String mAccountName = "";
    private String mTokenName = "";

    /**
     * Created in onBind on the binding thread. doPeriodicTask is posted to it, so every scheduling
     * method checks it for null: until the service is bound, nothing can be scheduled.
     */
    private Handler mPeriodicHandler = null;
    private Thread  mSyncThread = null;
    /**
     * Failed attempts counted across mSyncHandler, SyncThread and ServiceThread. Below 3 a failure
     * triggers another attempt; at 3 it is reset to 0 and the failure is reported instead.
     */
    private int     mRetryTimes = 0;
    /**
     * Outcome of the last pass, as this code sets it: 0 after success, 1 while contact rows are
     * processed, -1 when authorisation failed, -2 for other failures, -7 when a Drive upload
     * reported no room. canAutoSync and ServiceThread read it.
     */
    private int     mSyncStatus = 0;
    private Thread  mServiceThread = null;
    /**
     * Start time of the current attempt. It is taken only while mRetryTimes is 0, so retries keep
     * the first start. doContactSync stores it under setting key 104.
     */
    private String  mStartSyncTime = "";
    /**
     * Local card ID of the row doContactSync is working on. ServiceThread sets it to an empty
     * string when a pass ends.
     */
    private String  mSyncCardID = "";
    /**
     * Progress in percent, as text; for example "37" after 3 of 8 rows. updateSyncStatus sends it
     * again.
     */
    private String  mStepMessage = "";
    /**
     * When true, FETCH_SYNC_START starts ServiceThread directly and SyncThread skips isAllDelete.
     * It is reset to false after a successful pass, after the last retry, and by doPeriodicTask.
     */
    private boolean mIsSkipDelete = false;
    /**
     * Handshake for the Drive download, upload and delete helpers. Each helper sets mIsWaiting,
     * the callback clears it, and the caller spins until then; mIsSuccess holds the callback's
     * result. Because these fields are shared, only one such helper may wait at a time.
     */
    private boolean mIsWaiting = true;
    private boolean mIsSuccess = true;
    /**
     * Same handshake, used only by createTargetEntry.
     */
    private boolean mIsCreateWaiting = true;
    /**
     * Decided at the start of each doContactSync run. uploadCardImage clears it when no Drive
     * folder can be made, which also makes doDeletePicasa do nothing for the rest of that run.
     */
    private boolean mIsGoogleDrive = false;
    /**
     * Handshake with mReAuthHandler. doContactSync sets mIsOAuthWaiting and polls it; the handler
     * clears it on any reply and sets mIsOAuthSuccess only for a 9102 reply with arg1 0.
     */
    private boolean mIsOAuthSuccess = false;
    private boolean mIsOAuthWaiting = false;

    /**
     * Message codes handled by mSyncHandler: START starts a worker thread, ERROR asks for a token
     * again, OAUTH_ERR reports -1. PAUSE has no case there.
     */
    public static final int FETCH_SYNC_START = 9201;
    public static final int FETCH_SYNC_PAUSE = 9202;
    public static final int FETCH_SYNC_ERROR = 9203;
    public static final int FETCH_OAUTH_ERR = 9204;

    /**
     * Message of the IOException that uploadPicasa throws when no usable album exists.
     */
    public static final String NOT_FUNCTION = "NOT_FUNCTION";

    /**
     * Static, so the handlers and activity last set by the caller serve every instance. Each send
     * to a handler is guarded by a null check.
     */
    private static Handler mUIHandler = null;
    private static Handler mRefreshHandler = null;
    private static Activity mActivity = null;
    /**
     * ID of the group the caller marked as current. When doGroupSync updates that group from
     * Google, it resets this to 1 and broadcasts group_id.
     */
    private static int mDefaultGroupID = 1;

    /**
     * Time the current token was obtained, copied from mSyncServices after each token reply. A gap
     * of 3570000 ms (59.5 minutes) from now makes SyncThread and doContactSync renew it.
     * setDestroy(true) sets it to 0, which forces a renewal.
     */
    private static long mTokenDateTime = 0;

    /**
     * Returned from onBind, so bound clients reach this instance through getService.
     */
    private final MyIBinder mIBinder = new MyIBinder();
    /**
     * Client holder shared with OAuthTask. Its mContactsService and token time are read throughout
     * this class.
     */
    public static SyncServices mSyncServices = new SyncServices();

    /**
     * True while a ServiceThread pass runs. SyncThread starts no second ServiceThread while it is
     * set.
     */
    private static boolean mIsServiceRunning = false;
    /**
     * True from the moment a sync is requested until it ends or fails. doSync and doPeriodicTask
     * start no new SyncThread while it is set.
     */
    private static boolean mIsSyncing = false;

    /**
     * Error code from the last Drive download callback; downloadByGoogleDrive stops retrying on
     * -5.
     */
    private int mStatus;
	private static final String			TAG						= "ZenveTia";
    /**
     * Lets callers check the static flag without binding.
     */
    public static boolean isSyncing() {
        return mIsSyncing;
    }
    /**
     * ServiceThread and SyncThread read this flag, so clearing it from outside lets a new
     * ServiceThread start.
     */
    public static void setRunning(boolean aIsRunning) {
        mIsServiceRunning = aIsRunning;
    }
    /**
     * Drive folder for card-image uploads in the current doContactSync run. It is created at most
     * once per run and reset to null at the start of each run.
     */
    private CloudEntry mCloudEntryFolder;
    /**
     * Entry returned by the latest Drive callback. The Drive helpers read their result from it
     * after their wait ends.
     */
    private CloudEntry mCloudEntryFile;

    /**
     * Bound to the looper of the thread that created the service. It starts worker threads in
     * reply to the FETCH_* codes, which mAuthHandler sends after each token reply.
     */
    private Handler mSyncHandler = new Handler()
    {
        @Override
        public void handleMessage(Message aMessage)
        {
            LogUtil.writeToLogFile(getApplicationContext(), "aaaaa mSyncHandler() aMessage.what=" + aMessage.what + "\n");
            if (aMessage.what == FETCH_SYNC_START)
            {
                LogUtil.writeToLogFile(getApplicationContext(), "aaaaa mSyncHandler() mIsServiceRunning=" + mIsServiceRunning + "\n");
                // The normal path runs SyncThread, so the token age and isAllDelete are checked
                // first. With mIsSkipDelete set, the group and contact pass starts at once.
                if (!mIsSkipDelete)
                {
                    // A token reply can arrive after SyncThread's -1 path cleared the flag, so it
                    // is set again before the new thread starts.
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

                // Token retry: up to three counted attempts, then the failure is reported as -1.
                if (mRetryTimes < 3)
                {
                    String tAccount = MySetting.queryData(100);
                    LogUtil.writeToLogFile(getApplicationContext(), "mSyncHandler() getAccount=" + tAccount + "\n");
                    // The first token fetch, while mTokenDateTime is still 0, does not use up a
                    // retry. For example, with an earlier token, three failed replies bring
                    // mRetryTimes to 3 and the fourth reports -1.
                    if (mTokenDateTime != 0)
                    {
                        mRetryTimes++;
                    }
                    // Without an activity no token request is made, so no further message follows
                    // from this branch.
                    if (mActivity != null) {
                        mOAuthTask = new OAuthTask(mActivity, mSyncServices, mAuthHandler, null, tAccount, 9101);
                        mOAuthTask.execute();
                    }
                }
                else
                {
                    // Retries exhausted: the counter starts over for the next sync, and both
                    // screens get -1.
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
                // A -4 token reply ends the sync without retrying; mIsSyncing was already cleared
                // in mAuthHandler.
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

    /**
     * Turns an OAuthTask reply into a mSyncHandler message. arg1 0 starts the sync, -4 reports an
     * authorisation error with no retry, and any other value retries through FETCH_SYNC_ERROR.
     * Messages other than 9102 are ignored.
     */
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
            if (aMessage.what == 9102)
            {
                // Copied before dispatch, so the next SyncThread measures the age of the new
                // token.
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
                    // -4 ends the sync here, so the flag is cleared and the next request can
                    // start.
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
                    // Any other arg1 leaves the account and token fields unchanged and goes down
                    // the retry path.
                    tMessage.what = FETCH_SYNC_ERROR;
                }
                mSyncHandler.sendMessage(tMessage);
            }
        }
    };

    /**
     * Used only by the renewal in the middle of doContactSync. Unlike mAuthHandler it starts
     * nothing; it only releases the worker thread that waits on mIsOAuthWaiting.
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
                // Updated even on a failed reply, so doContactSync's age check uses whatever
                // mSyncServices now holds.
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
            // Cleared for every message, so the worker also stops waiting on a non-9102 reply,
            // with mIsOAuthSuccess still false.
            mIsOAuthWaiting = false;
        }
    };

    /**
     * Scheduled check that runs on mPeriodicHandler. When canAutoSync allows it and
     * MainActivity.mIsBackRestore and mIsStopSync are both false, it checks the device account and
     * starts or reuses SyncThread. Otherwise it reports -3 or -2 and, when a sync method is set,
     * queues itself again five minutes later through autoSync.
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
                // Also clears the stored account settings when the account has left the device.
                int rtn_code = checkAccount(getApplicationContext());
                Log.i("ZenveTia", "doPeriodicTask rtn_code=" + rtn_code);
                Log.i("ZenveTia", "doPeriodicTask mIsSyncing=" + mIsSyncing);

                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsServiceRunning=" + mIsServiceRunning + "\n");
                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsSyncing=" + mIsSyncing + "\n");
                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask rtn_code=" + rtn_code + "\n");
                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mRetryTimes=" + mRetryTimes + "\n");

                // 1 means the saved account is still on the device. 0 and -1 are both reported as
                // -5.
                if (rtn_code == 1)
                {
                    if (!mIsSyncing)
                    {
                        mIsSyncing = true;

                        if (mUIHandler != null) {
                            mUIHandler.obtainMessage(3).sendToTarget();
                        }
                        if (mRefreshHandler != null) {
                            mRefreshHandler.obtainMessage(3).sendToTarget();
                        }

                        // mStartSyncTime is kept across retries, so the stored start time is that
                        // of the first attempt.
                        if (mRetryTimes == 0)
                        {
                            mStartSyncTime = DateTimeUtil.getNowDateInfo();
                        }

                        // The thread field is reused where possible: a NEW thread is started, a
                        // TERMINATED one is replaced, and a thread still running means a pass is
                        // underway, so the flag just set is dropped again.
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
                                mIsSyncing = false;
                            }
                        }
                    }
                }
                else
                {
                    // The account check failed, so no thread starts and the flag is cleared for
                    // the next request.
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
                // Auto sync was refused or is blocked. Clearing mIsSkipDelete means the next
                // attempt runs isAllDelete again.
                mIsSyncing = false;
                mIsSkipDelete = false;
                // Only reported when no backup/restore or stop flag is set. -3 means no network at
                // all; -2 means connected, but canAutoSync refused (no account, no Wi-Fi for
                // method 1, or the state check for other methods).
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
                // With sync method 0 the task is not queued again. Otherwise autoSync queues it
                // five minutes ahead.
                int getMethod = AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext());
                LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask getMethod=" + getMethod + "\n");
                if (getMethod != 0)
                {
                    setSkipDelete(false);
                    autoSync();
                }
            }
        }
    };

    /**
     * The periodic handler is created here. Until the first bind, doAutoSync, doSync, autoSync and
     * stopSyncTask find it null and do nothing with it.
     */
    @Override
    public IBinder onBind(Intent aIntent)
    {
        mPeriodicHandler = new Handler();
        Log.i("Dbg20200319", "onBind()");
        return mIBinder;
    }

    /**
     * Returning false means Android will not call onRebind on later binds. The static syncing flag
     * is cleared, so a later bind can start a sync.
     */
    @Override
    public boolean onUnbind(Intent aIntent) {
        Log.i("ZenveTia", "ServiceThread onUnbind()");
        mIsSyncing = false;
        return false;
    }

    /**
     * Only the static syncing flag is reset here; posted tasks and worker threads are left as they
     * are.
     */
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

    /**
     * Token requests in mSyncHandler, SyncThread and doContactSync are skipped while this is null,
     * and doContactSync then keeps Drive off.
     */
    public static void setActivity(Activity activity) {
        SyncService.mActivity = activity;
    }

    public static Activity getActivity() {
        return SyncService.mActivity;
    }

    /**
     * Read and reset by doGroupSync when it updates that group from Google.
     */
    public static void setCurrentGroupID(int currentGroupID) {
        SyncService.mDefaultGroupID = currentGroupID;
    }

    /**
     * Static, so it affects every instance and the threads they started.
     */
    public static void setDestroy(boolean destroy) {
        LogUtil.writeToLogFile(mActivity, "setDestroy()" + destroy + "\n");
        mIsDestroy = destroy;
        // false clears the running flag. true sets the token time to 0, so the next SyncThread
        // renews the token before syncing.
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

    /**
     * Public so a bound client can send the next FETCH_SYNC_START straight to ServiceThread,
     * skipping SyncThread and isAllDelete.
     */
    public void setSkipDelete(boolean aIsSkipDelete)
    {
        mIsSkipDelete = aIsSkipDelete;
    }

    public class MyIBinder extends Binder{
        /**
         * Returns the running instance, so bound clients can call doSync, doAutoSync and the other
         * public methods on it.
         */
        public Service getService(){
            Log.i("Dbg20200319", "MyIBinder getService()");
            return SyncService.this;
        }
    }

    /**
     * Cancels only pending doPeriodicTask runs; threads already started carry on.
     */
    public void stopSyncTask()
    {
        if (mPeriodicHandler != null)
        {
            Log.i("ZenveTia", "stopSyncTask removeCallbacks()");
            LogUtil.writeToLogFile(getApplicationContext(), "stopSyncTask removeCallbacks()\n");
            mPeriodicHandler.removeCallbacks(doPeriodicTask);
        }
    }

    public void updateSyncStatus()
    {
        if (mRefreshHandler != null)
        {
            // Sends mSyncStatus as the message code and mStepMessage as obj, for example (1, "37")
            // during a contact pass. Only the refresh handler gets it.
            mRefreshHandler.obtainMessage(mSyncStatus, mStepMessage).sendToTarget();
        }
    }

	/*******************************************************************************
	 * 執行自動同步.
     * @param aIsNow
	 ******************************************************************************/
	public void doAutoSync(boolean aIsNow) {
		LogUtil.writeToLogFile(getApplicationContext(), "doAutoSync()\n");
		Log.i("ZenveTia", "doAutoSync() aIsNow="+aIsNow);
        // With aIsNow, the check is posted with no delay even while a sync runs. doPeriodicTask
        // itself then refuses to start a second SyncThread while mIsSyncing is set.
        if(aIsNow) {
        	if(mPeriodicHandler != null) {
        		mPeriodicHandler.postDelayed(doPeriodicTask, 0);
        	}
        }
		else {
			Log.i("ZenveTia", "doAutoSync() mIsServiceRunning="+mIsServiceRunning);
			Log.i("ZenveTia", "doAutoSync() mIsSyncing="+mIsSyncing);
			// Without aIsNow, a check is queued 300000 ms (five minutes) ahead, replacing any
			// pending one, but only while nothing runs.
			if(!mIsServiceRunning && !mIsSyncing) {
				if(mPeriodicHandler != null) {
					Log.i("ZenveTia", "doAutoSync() removeCallbacks()");
					LogUtil.writeToLogFile(getApplicationContext(), "doAutoSync() removeCallbacks()\n");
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
        // Pending periodic checks are dropped first, so this request replaces the scheduled one.
        if(mPeriodicHandler != null) {
        	mPeriodicHandler.removeCallbacks(doPeriodicTask);
        }
		// aIsManually skips only the five-minute spacing in canSync; an account and a network are
		// still required.
		if(canSync(aIsManually) && !MainActivity.mIsBackRestore && !MainActivity.mIsStopSync) {
            int rtn_code = checkAccount(getApplicationContext());
			Log.i("ZenveTia", "doPeriodicTask rtn_code1="+rtn_code);
			Log.i("ZenveTia", "doPeriodicTask mIsSyncing1="+mIsSyncing);
			LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsServiceRunning1=" + mIsServiceRunning+"\n");
			LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mIsSyncing1=" + mIsSyncing+"\n");
			LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask rtn_code1=" + rtn_code+"\n");
			LogUtil.writeToLogFile(getApplicationContext(), "doPeriodicTask mRetryTimes1=" + mRetryTimes+"\n");
			// Same start logic as doPeriodicTask. In addition, paths that start no thread wake
			// threads waiting on MainActivity.mSignal.
			if(rtn_code == 1) {
				if(!mIsSyncing) {
					mIsSyncing = true;
					if(mUIHandler != null) {
						mUIHandler.obtainMessage(3).sendToTarget();
					}
					if(mRefreshHandler != null) {
						mRefreshHandler.obtainMessage(3).sendToTarget();
					}
					// A retry keeps the first attempt's start time, which doContactSync later
					// stores.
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
						// A NEW thread is started, a TERMINATED one is replaced, and a running one
						// makes this request a no-op.
						if(mSyncThread.getState() == Thread.State.NEW) {
							mSyncThread.start();
						}
						else if(mSyncThread.getState() == Thread.State.TERMINATED) {
							mSyncThread = new Thread(new SyncThread());
							mSyncThread.start();
			            }
						else {
							// The request is dropped and waiters are woken, so they do not wait
							// for a pass this call did not start.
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
				// The saved account is gone (checkAccount returned 0 or -1), so -5 is reported and
				// waiters are released.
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
            // Sync is not possible now. A check is queued in five minutes when a sync method is
            // set. -3 is reported for every refusal in this branch, including one caused only by
            // the five-minute spacing.
            int getMethod = AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext());
            LogUtil.writeToLogFile(getApplicationContext(), "doSync() getMethod="+getMethod+"\n");
            if(getMethod != 0) {
            	if(mPeriodicHandler != null) {
    				// When a sync is running, the pending check is not removed again (it was
    				// removed above anyway) before a new one is queued.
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
			// Waiters are always woken on refusal, since no SyncThread or ServiceThread will be
			// started to signal them.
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
    	// Queues a periodic check five minutes ahead when a sync method is set; it is also the
    	// rescheduling step at the end of doPeriodicTask.
    	int getMethod = AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext());
    	Log.i("ZenveTia", "autoSync getMethod="+getMethod);
    	LogUtil.writeToLogFile(this, "autoSync getMethod1=" + getMethod+"\n");
    	if(getMethod != 0) {
			if(mPeriodicHandler != null) {
				Log.i("ZenveTia", "autoSync mIsSyncing="+mIsSyncing);
				LogUtil.writeToLogFile(this, "autoSync mIsSyncing="+mIsSyncing+"\n");
				// Forced to false so the queued doPeriodicTask is not blocked by the flag left
				// from an earlier attempt.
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
    	// Only accounts of type com.google are compared.
    	Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		int accountLenght = 0;
		int search = 0;
		
		String[] deviceAccounts = null;
		// accounts may be null or empty; in both cases deviceAccounts stays null and the else
		// branch below runs.
		if(accounts != null && accounts.length > 0) {
			accountLenght = accounts.length;
			deviceAccounts = new String[accountLenght];
			for(int i = 0; i < accountLenght; i++)
				deviceAccounts[i] = accounts[i].name;
		}
		
		// Example: the device has a@x and b@x. If key 100 holds "A@x", it matches ignoring case
		// and 1 is returned. If key 100 holds c@x, keys 101, 104 and 100 are cleared and 0 is
		// returned. An empty key 100 returns 0 without clearing anything.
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
	            // The saved account is no longer on the device, so its sync settings are cleared.
	            // The next sync then finds no account and reports -5.
	            if(search != 1) {
	        	    MySetting.updateData(101, "");
	        	    MySetting.updateData(104, "");
	        	    MySetting.updateData(100, "");
	    		    search = 0;
	            }
	    	}
		}
		else {
    	    // No Google account on the device at all: the settings are cleared and -1 is returned.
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
    	// Without a saved account, auto sync is never allowed.
    	String getAccount = MySetting.queryData(100);
    	if(getAccount == null || getAccount.length() == 0) {
    		LogUtil.writeToLogFile(getApplicationContext(), "canSync() getAccount = null\n");
    		return false;
    	}

		//檢查是否需要連線
		int getMethod = AppPreferenceManager.getInstance().getSyncMethod(this);
		//需要連網方式
		if(getMethod == 1) {
			// Method 1 needs Wi-Fi.
			if(!NetworkUtil.isWifiConnected(getApplicationContext())) {
				LogUtil.writeToLogFile(getApplicationContext(), "canSync() isWifiConnected = false\n");
				return false;
			}
		}
		else if(getMethod == 2) {
			// Method 2 accepts any connection.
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
				// Any other method is allowed only while a ServiceThread runs, or after a pass
				// ended with status -1, -2 or -3. For example, mSyncStatus 0 with nothing running
				// returns false.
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
    	// Unlike canAutoSync, every method other than 1 only needs some connection, and the time
    	// since the last sync is checked.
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
			// Example: method 2 with mobile data and no Wi-Fi passes this check; method 1 would
			// fail it.
			if(!NetworkUtil.isConnected(this)) {
				LogUtil.writeToLogFile(getApplicationContext(), "canSync() isConnected = false\n");
				return false;
			}
		}

		LogUtil.writeToLogFile(getApplicationContext(), "canSync aIsManually=" + aIsManually+"\n");
		//檢查是否可進行同步
		//人工同步及第一次同步不需檢查
		if(!aIsManually) {
        	// Key 104 holds the start time of the last completed contact pass, which doContactSync
        	// writes.
        	String getLastDate = MySetting.queryData(104);
        	// A device that has never synced always passes, so the first sync is not held back by
        	// the spacing rule.
        	if(getLastDate == null || getLastDate.length() == 0) {
        		LogUtil.writeToLogFile(getApplicationContext(), "canSync() 從未同步\n");
        		return true;
        	}
        	// Both values are compared in milliseconds by isDoSync.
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
	 * Example: last sync at 12:00:00 and now 12:04:59 gives 299 s, so false. At 12:05:00 it gives
	 * 300 s, so true. A clock moved back gives a negative gap, so false.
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
		// Reads the same tables that doContactSync works on, but pairs the rows only in memory; it
		// writes nothing through Sync or DBManager itself. It returns 1 when every local row would
		// be deleted locally, 2 when every listed Google contact would be deleted on Google, 0
		// otherwise, and -1 on any failure.
		try {
            ArrayList<SyncEntry> localSyncTable = Sync.querySyncContacts();
            SyncEntry entry = null;
            ArrayList<SyncEntry> googleSyncTable = new ArrayList<SyncEntry>();
    		// Always the full Google listing, so a contact missing from Google can be told apart
    		// from one that is merely unchanged.
    		ArrayList<ContactSyncInfo> groupEntriesList = ContactsSync.queryAllContactsSyncTable(SyncServices.mContactsService);
            // With no local rows at all, the result is 0.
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
    	                // A Google-side deletion is marked as action 3, the same mark as a local
    	                // delete.
    	                if(groupEntry.getIsDelete() == true) {
    	                	entry.mAction = 3;
    	                }
    	                googleSyncTable.add(entry);
    	    		}
    			}
                
                // Counts are taken before Google-only rows are appended, so localCount is the
                // number of rows that were stored.
                int googleCount = googleSyncTable.size();
	            LogUtil.writeToLogFile(this, "isAllDelete() google_count1=" + googleCount+"\n");
                int localCount = localSyncTable.size();
                LogUtil.writeToLogFile(this, "isAllDelete() local_count1=" + localCount+"\n");
                int localDeleteCount = 0;
                int downloadDeleteCount = 0;
                int googleDeleteCount = 0;
            	// For a duplicated Google ID, the later index wins.
            	HashMap<String, Integer> matchByGoogleId = new HashMap<String, Integer>();
    			SyncEntry oSyncEntry;
                for(int i = 0; i < googleSyncTable.size(); ++i) {
        	        oSyncEntry = googleSyncTable.get(i);
    			    matchByGoogleId.put(oSyncEntry.mGoogleID,i);
    		    }
                for(Iterator iter = localSyncTable.iterator(); iter.hasNext();) {
                    entry = (SyncEntry)iter.next();
                    // Local deletes are counted before the found check, so rows already settled
                    // are counted too.
                    if(entry.mAction == 3) {
                    	localDeleteCount++;
                    }
    			    if(entry.mIsFound == true) {
    			    	continue;
    			    }
    			    // Rows never linked to Google cannot be paired, so they are set aside.
    			    if(entry.mGoogleID == null || entry.mGoogleID.length() <= 0) {
    				    entry.mIsFound = true;
                        continue;
    			    }
    			    Integer index = matchByGoogleId.get(entry.mGoogleID);
                    if(index == null) {
    			        continue;
    			    }
                    SyncEntry oFound = googleSyncTable.get(index);
                    if(oFound.mIsFound == false && entry.mGoogleID.equals(oFound.mGoogleID)) {
        	    	    entry.mIsFound = true;
        	    	    oFound.mIsFound = true;
        		        // The order is the same as in doContactSync: a local delete wins over a
        		        // Google delete, and only live pairs go to SyncUtil.doSyncStatus.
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
        			        if(entry.mStatus == 2) {
        			    	    entry.mETag = oFound.mETag;
        			        }
        		        }
                    }
                }
                matchByGoogleId.clear();
                LogUtil.writeToLogFile(this, "isAllDelete() local_delete1=" + localDeleteCount+"\n");

                // A linked row whose contact is missing from the full listing counts as deleted on
                // Google.
                Iterator localIter = localSyncTable.iterator();
			    while(localIter.hasNext()) {
				    SyncEntry anEntry = (SyncEntry)localIter.next();
				    if(anEntry.mIsFound == false) {
				        if(anEntry.mGoogleID != null && anEntry.mGoogleID.length() > 0) {
	    				    //mark it on delete
	    				    anEntry.mIsFound = true;
					        anEntry.mStatus = 2;
					        anEntry.mAction = 3;
					    }
	    			}
			    }
                
    			// Live Google contacts without a local row count as downloads; they do not affect
    			// the delete counts.
    			Iterator iterator = googleSyncTable.iterator();
    			while(iterator.hasNext()) {
    				entry = (SyncEntry)iterator.next();
    			    if(entry.mIsFound == false && entry.mAction != 3) {
    			        //add it to local
                        entry.mStatus = 2;
                        entry.mAction = 2;
        				localSyncTable.add(entry);
            		}
    			}
                
                // downloadDeleteCount counts rows to be deleted locally; googleDeleteCount counts
                // local deletes still to be sent.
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
                // Example: 5 linked local rows and Google lists all 5 as deleted, so
                // downloadDeleteCount 5 equals localCount 5 and the result is 1. Google lists 4
                // contacts, each paired with a local row marked action 3 and with no other rows,
                // so googleDeleteCount 4 equals googleCount 4 and the result is 2. The outer test
                // skips an empty listing where every local row is already a local delete.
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

	/**
	 * Two-way sync of card groups with Google contact groups, run by ServiceThread before
	 * doContactSync. It returns the group rows, whose Google IDs doContactSync uses to map
	 * memberships, or null after any failure inside the try, with mSyncStatus -2. fullSync lists
	 * every Google group and lets missing ones delete local groups. Otherwise it lists only groups
	 * changed since lastSyncDate less 15 minutes, deletions included, and local groups missing
	 * from that listing are left alone.
	 */
	private ArrayList<SyncEntry> doGroupSync( boolean fullSync,
			 String lastSyncDate )
            throws ServiceException, IOException {
		
		// Read before the try, so a failure here reaches ServiceThread as an exception rather than
		// as a null result.
		ArrayList<SyncEntry> groupSyncList = Sync.querySyncGroup();
		
		try {

			ArrayList<SyncEntry> googleEntryList = new ArrayList<SyncEntry>();
			
			// In the full listing, Google-side deletions do not appear; a deletion shows up only
			// as a missing group.
			if (fullSync == true) {
				for (ContactGroupEntry entry : ContactsSync.queryGroups(SyncServices.mContactsService)) {
					
					SyncEntry tempEntry = new SyncEntry();
					tempEntry.mName = entry.getTitle().getPlainText();
					tempEntry.mGoogleID = entry.getId();
					tempEntry.mModifiedTime = entry.getUpdated().toString();
					tempEntry.mETag = entry.getEtag();
					
					if( entry.hasSystemGroup() == true )
					{
						tempEntry.mIsSystem = true;
					}
					googleEntryList.add(tempEntry);
					
				}
			}
			else{
				
				// The start point is moved back 900000 ms (15 minutes), so groups changed just
				// before the last sync are listed again. For example, a last sync at 10:00 lists
				// changes since 9:45.
				long lastSyncTime = DateTimeUtil.convertDateToLong(lastSyncDate);
				DateTime dt = new DateTime(lastSyncTime);
				// query 15 minutes before the last sync
				dt.setValue(lastSyncTime-(1000*60*15));
				// The partial listing includes deleted groups, which are marked for local deletion
				// (status 2, action 3).
				for (ContactGroupEntry entry : ContactsSync.queryPartialGroups(SyncServices.mContactsService, dt)) {
					
					SyncEntry tempEntry = new SyncEntry();
					tempEntry.mName = entry.getTitle().getPlainText();
					tempEntry.mGoogleID = entry.getId();
					tempEntry.mModifiedTime = entry.getUpdated().toString();
					tempEntry.mETag = entry.getEtag();
					if( entry.getDeleted() !=null && entry.getDeleted().getExtensionLocalName().compareToIgnoreCase( "deleted" )==0)
					{
						tempEntry.mStatus = 2;
						tempEntry.mAction = 3;
					}
					
					if( entry.hasSystemGroup() == true )
					{
						tempEntry.mIsSystem = true;
					}
					googleEntryList.add(tempEntry);
					
				}
			}
			
			// match local groups with google groups; these local group IDs are skipped
			for (SyncEntry localEntry : groupSyncList) {
				// Local groups 1, 2, 3 and 100 are marked found. This keeps them from being
				// paired, and from being deleted for being missing from Google.
				if( localEntry.mLocalID.compareTo(String.valueOf(1))==0 ||
						localEntry.mLocalID.compareTo(String.valueOf(3))==0 ||
						localEntry.mLocalID.compareTo(String.valueOf(100))==0 ||
						localEntry.mLocalID.compareTo(String.valueOf(2))==0 )
				{
					localEntry.mIsFound = true;
				}
				else
				{
					// A local row is compared with Google groups until it is found. A local row
					// and a Google group can pair only if both are system groups or both are not.
					for (SyncEntry googleEntry : googleEntryList) {
						
						if( localEntry.mIsFound == true )
						{
							break;
						}
						
						// Local IDs 4 to 7 are tied to Google's system groups by title. Each match
						// copies the Google ID, time and ETag before SyncUtil.doSyncStatus picks
						// the direction.
						if(localEntry.mIsSystem == true && googleEntry.mIsSystem== true )
						{
							if( localEntry.mLocalID.equals(String.valueOf(4)))
							{
								if( googleEntry.mName.equalsIgnoreCase("System Group: My Contacts")){
									googleEntry.mIsFound = true;
									localEntry.mIsFound = true;
									localEntry.mGoogleID = googleEntry.mGoogleID;
									localEntry.mModifiedTime = googleEntry.mModifiedTime;
									localEntry.mETag = googleEntry.mETag;
									SyncUtil.doSyncStatus(localEntry, googleEntry);
									break;
								}
							}
							else if( localEntry.mLocalID.equals(String.valueOf(5)) )
							{
								if( googleEntry.mName.equalsIgnoreCase("System Group: Friends")){
									googleEntry.mIsFound = true;
									localEntry.mIsFound = true;
									localEntry.mGoogleID = googleEntry.mGoogleID;
									localEntry.mModifiedTime = googleEntry.mModifiedTime;
									localEntry.mETag = googleEntry.mETag;
									SyncUtil.doSyncStatus(localEntry, googleEntry);
									break;
								}
							}
							else if( localEntry.mLocalID.equals(String.valueOf(6)) )
							{
								if( googleEntry.mName.equalsIgnoreCase("System Group: Family")){
									googleEntry.mIsFound = true;
									localEntry.mIsFound = true;
									localEntry.mGoogleID = googleEntry.mGoogleID;
									localEntry.mModifiedTime = googleEntry.mModifiedTime;
									localEntry.mETag = googleEntry.mETag;
									SyncUtil.doSyncStatus(localEntry, googleEntry);
									break;
								}
								
							}
							else if( localEntry.mLocalID.equals(String.valueOf(7)) )
							{
								if( googleEntry.mName.equalsIgnoreCase("System Group: Coworkers")){
									googleEntry.mIsFound = true;
									localEntry.mIsFound = true;
									localEntry.mGoogleID = googleEntry.mGoogleID;
									localEntry.mModifiedTime = googleEntry.mModifiedTime;
									localEntry.mETag = googleEntry.mETag;
									SyncUtil.doSyncStatus(localEntry, googleEntry);
									break;
								}
								
							}
						}
						else if ((localEntry.mIsSystem == false) && (googleEntry.mIsSystem == false)) {
		                	
		                	// A linked local group pairs only with the Google group that has the
		                	// same ID. A pending local delete is not overridden.
		                	if(localEntry.mGoogleID != null && localEntry.mGoogleID.length() > 0 )
		                	{
		                		if( localEntry.mGoogleID.equals(googleEntry.mGoogleID) )
		                		{
		                			localEntry.mIsFound = true;
		                			googleEntry.mIsFound = true;
		                			googleEntry.mLocalID = localEntry.mLocalID; 
		                			// When a Google update is downloaded (status 2, action 1), the
		                			// Google name replaces the local one.
		                			if( localEntry.mAction != 3 )
		                			{
		                				SyncUtil.doSyncStatus(localEntry, googleEntry);
		                				if( localEntry.mStatus == 2 )
		                				{
		                					if( localEntry.mAction == 1 ){
		                						localEntry.mName = googleEntry.mName;
		                					}
		                				}
		                			}
		                			break;
		                		}
		                	}
		                	else
		                	{
			                	// A local group never linked is paired with the first unlinked,
			                	// non-system Google group of exactly the same name. This stops an
			                	// equal group from being created twice on Google.
			                	localEntry.mIsFound = true;
			                	boolean matched = false;
			                	// not linked yet: look for a google group with the same name
			                	for (SyncEntry googleEntryChild : googleEntryList) {
			                		Log.i("ZenveTia", "Google Group mIsFound="+googleEntryChild.mIsFound);
			                		if (googleEntryChild.mIsSystem == true || googleEntryChild.mIsFound == true)
										continue;
			                		// The match is case-sensitive, unlike the system-group titles
			                		// above.
			                		if (googleEntryChild.mName.equals(localEntry.mName)) {
			                			localEntry.mIsFound = true;
			                			googleEntryChild.mIsFound = true;
			                			localEntry.mGoogleID = googleEntryChild.mGoogleID;
			                			localEntry.mETag = googleEntryChild.mETag;
			                			// The link is saved at once when the local row has no
			                			// time, or an earlier one (compared as text). The group is
			                			// then counted as in step.
			                			if (localEntry.mModifiedTime == null || localEntry.mModifiedTime.length() == 0) {
			                				localEntry.mModifiedTime = googleEntryChild.mModifiedTime;
			                				localEntry.mStatus = 0;
			                				localEntry.mAction = 0;
			                				Sync.updateGroupSyncByLocal(localEntry.mLocalID, localEntry.mGoogleID, localEntry.mETag ,localEntry.mModifiedTime);
			                			}
			                			else if(localEntry.mModifiedTime.compareTo(googleEntryChild.mModifiedTime)<0)
			                			{
			                				localEntry.mModifiedTime = googleEntryChild.mModifiedTime;
			                				
			                				localEntry.mStatus = 0;
			                				localEntry.mAction = 0;
			                				Sync.updateGroupSyncByLocal(localEntry.mLocalID, localEntry.mGoogleID,localEntry.mETag , localEntry.mModifiedTime);
			                			}
			                			matched = true;
			                			break;
			                		}
			                	}
			                	// No equal name was found, so the group is queued for creation on
			                	// Google unless an update or a delete is already pending.
			                	if (matched == false) {
			                		localEntry.mStatus = 1;
			                		if(localEntry.mAction != 1 && localEntry.mAction != 3)
			    					{
			    						localEntry.mAction = 2;
			    					}
			                	}
			                	// The unlinked case never needs the outer Google loop again, so
			                	// the loop ends after the single name search.
			                	break;
		                	}
		                }
					}
				}
                
            }
			
			// local groups linked to google that google no longer returns in a full listing
			for (SyncEntry localEntry : groupSyncList) {
				// Only a full listing proves that a linked group is gone from Google, so the
				// partial pass keeps such groups.
				if(localEntry.mIsFound == true || fullSync == false){
					continue;
				}
				if( localEntry.mGoogleID != null && localEntry.mGoogleID.length() > 0 )
				{
					localEntry.mIsFound = true;
					localEntry.mStatus = 2;
					localEntry.mAction = 3;
				}
			}
			
			// google groups without a local group
			int localMaxID = DBManager.mGroup.getMaxGroupID()+1;
			// Example: if the highest local group ID is 12, unmatched live Google groups get 13,
			// 14, and so on in listing order. Deleted ones get no local ID.
			for (SyncEntry googleEntry : googleEntryList) {
				if(googleEntry.mIsFound == false){
					googleEntry.mStatus = 2;
					if( googleEntry.mAction != 3 )
					{
						googleEntry.mLocalID = String.valueOf(localMaxID);
						googleEntry.mAction = 2;
						localMaxID ++;
					}
					groupSyncList.add(googleEntry);
				}
			}

            // Update to local or Google.
            for (SyncEntry object : groupSyncList) {
            	// The full pass also deletes unfound status-0 rows locally. In the partial pass
            	// below, status-0 rows are left untouched.
            	if( fullSync == true )
            	{
            		if( object.mStatus == 0 )
            		{
            			// A settled row that no pairing step reached is removed locally, together
            			// with its sync record.
            			if( object.mIsFound == false )
            			{
            				object.mStatus = 2;
            				object.mAction = 3;
            				// delete local record
            				GroupModel groupModel = new GroupModel();
            				groupModel.mNameExt = object.mName;
            				groupModel.mID = Integer.valueOf(object.mLocalID);
            				DBManager.mGroup.deleteGroup(groupModel.mID);
            				Sync.deleteGroupSyncByLocal(object.mLocalID);
            			}
            		}
            		else if( object.mStatus == 2 )
                	{
            			// Download paths: 2 inserts a local group, 1 updates or re-inserts it, 3
            			// deletes it with its card memberships.
            			if( object.mAction == 2 )
            			{
            				// insert local record
            				GroupModel groupModel = new GroupModel();
            				// mName gets the current Unix time appended, while mNameExt keeps the
            				// plain name that the upload paths read back.
            				groupModel.mName = object.mName+DateTimeUtil.getCurrentUnixTime();
            				groupModel.mNameExt = object.mName;
            				Log.d("ZenveTia", "object.mName="+groupModel.mName);
            				// The ID assigned in the unmatched-Google step is reused; max + 1 is
            				// only a fallback.
            				if( object.mLocalID !=null && object.mLocalID.length() >0)
            				{
            					groupModel.mID = Integer.valueOf(object.mLocalID);
            				}
            				else
            				{
            					groupModel.mID = DBManager.mGroup.getMaxGroupID() + 1;
            					object.mLocalID = String.valueOf(groupModel.mID);
            				}
            				Log.d("ZenveTia", "object.mID="+groupModel.mID);
            				DBManager.mGroup.insertGroup(groupModel);
            				Sync.insertGroupSync(String.valueOf(groupModel.mID), object.mGoogleID, object.mETag,object.mModifiedTime);
            			}
            			else if( object.mAction == 1 )
            			{
            				// update local record
            				GroupModel groupModel = new GroupModel();
            				groupModel.mName = object.mName+DateTimeUtil.getCurrentUnixTime();
            				groupModel.mNameExt = object.mName;
            				groupModel.mID = Integer.valueOf(object.mLocalID);
            				// An update for a group missing locally becomes an insert, so the sync
            				// record always has a group behind it.
            				if( DBManager.mGroup.queryGroupExist(groupModel.mID) == true )
            				{
            					DBManager.mGroup.updateGroupRecord(groupModel);
            					Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID, object.mETag,object.mModifiedTime);
            				}
            				else
            				{
            					DBManager.mGroup.insertGroup(groupModel);
            					Sync.insertGroupSync(String.valueOf(groupModel.mID), object.mGoogleID, object.mETag,object.mModifiedTime);
            				}
            				
            				// The group shown by the caller was replaced, so the shown group goes
            				// back to 1 and the screen is told through the update broadcast.
            				if( SyncService.mDefaultGroupID == groupModel.mID ){
            					SyncService.mDefaultGroupID = 1;
        						Intent intentGroup = new Intent();
        						intentGroup.setAction("com.zenvetia.update");
        						intentGroup.putExtra("group_id", SyncService.mDefaultGroupID);
        						SyncService.this.sendBroadcast(intentGroup);
        					}
            			}
            			else if( object.mAction == 3)
            			{
            				// delete local records
            				GroupModel groupModel = new GroupModel();
            				groupModel.mNameExt = object.mName;
            				groupModel.mID = Integer.valueOf(object.mLocalID);
            				DBManager.mGroup.deleteGroup(groupModel.mID);
            				Sync.deleteGroupSyncByLocal(object.mLocalID);
            				// Cards lose their membership in the deleted group, and the screen
            				// gets the affected category ID through card_category.
            				DBManager.mCard.deleteGroupOfCardByGroupID(groupModel.mID);
            				String []cardCategory = {object.mLocalID};
            				
            				Intent intentCard = new Intent();
    						intentCard.setAction("com.zenvetia.update");
    						intentCard.putExtra( "card_category", cardCategory );
    						SyncService.this.sendBroadcast(intentCard);
            			}
                	}
                	else
                	{
                		// Any other status in a full pass sends local changes to Google. Rows
                		// whose local group no longer exists are skipped.
                		if( object.mAction == 2 )
                		{
                			// create google group
                			GroupModel groupModel = DBManager.mGroup.queryGroup(Integer.valueOf(object.mLocalID));
                			if( groupModel != null )
                			{
                				object.mName = groupModel.mNameExt;
                				// A null result leaves the row unlinked, so the group is sent
                				// again in a later pass.
                				ContactGroupEntry googleGroup = ContactsSync.createContactGroup(object.mName, SyncServices.mContactsService);
                				if( googleGroup != null )
                				{
                					object.mGoogleID = googleGroup.getId();
                					object.mETag = googleGroup.getEtag();
                					object.mModifiedTime = googleGroup.getUpdated().toString();
                					Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID, object.mETag,object.mModifiedTime);
                				}
                			}
                		}
                		else if( object.mAction == 1 )
                		{
                			// update google group
                			GroupModel groupModel = DBManager.mGroup.queryGroup(Integer.valueOf(object.mLocalID));
                			if( groupModel != null )
                			{
                				object.mName = groupModel.mNameExt;
                				ContactGroupEntry googleGroup = ContactsSync.updateContactGroup(object.mGoogleID, object.mName, SyncServices.mContactsService);
                				if( googleGroup != null )
                				{
                					object.mETag = googleGroup.getEtag();
                					object.mModifiedTime = googleGroup.getUpdated().toString();
                					Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID, object.mETag,object.mModifiedTime);
                				}
                			}
                		}
                		else if( object.mAction == 3 )
                		{
                			// The sync record is removed even when the group never reached Google.
                			if (object.mGoogleID != null && object.mGoogleID.length() > 0) {
                				ContactsSync.deleteContactGroup(object.mGoogleID, SyncServices.mContactsService);
                			}
                			// delete sync record
                			Sync.deleteGroupSyncByLocal(object.mLocalID);
                		}
                	}
            	}
            	else
            	{
	                // Partial pass: status 2 applies Google changes locally, status 1 sends local
	                // changes, status 0 is untouched.
	                if (object.mStatus == 2)
	                {
	                	if( object.mAction == 2 )
	            		{
	                		// insert local record
	            			GroupModel groupModel = new GroupModel();
	    					groupModel.mName = object.mName+DateTimeUtil.getCurrentUnixTime();
	    					groupModel.mNameExt = object.mName;
	            			// Here a new local group always gets max + 1, replacing the ID
	            			// assigned in the unmatched-Google step.
	            			groupModel.mID = DBManager.mGroup.getMaxGroupID() + 1;
	            			object.mLocalID = String.valueOf(groupModel.mID);
	    					Log.d("ZenveTia", "object.mName="+groupModel.mName);
	    					Log.d("ZenveTia", "object.mID="+groupModel.mID);
	            			DBManager.mGroup.insertGroup(groupModel);
	            			Sync.insertGroupSync(String.valueOf(groupModel.mID), object.mGoogleID, object.mETag,object.mModifiedTime);
	            		}
	            		else if( object.mAction == 1 )
	            		{
	            			// update local record
	            			GroupModel groupModel = new GroupModel();
	    					groupModel.mName = object.mName+DateTimeUtil.getCurrentUnixTime();
	    					groupModel.mNameExt = object.mName;
	            			groupModel.mID = Integer.valueOf(object.mLocalID);
	            			if( DBManager.mGroup.queryGroupExist(groupModel.mID) == true )
	            			{
	            				DBManager.mGroup.updateGroupRecord(groupModel);
	            				Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID ,object.mETag,object.mModifiedTime);
	            			}
	            			else
	            			{
	            				DBManager.mGroup.insertGroup(groupModel);
	            				Sync.insertGroupSync(String.valueOf(groupModel.mID), object.mGoogleID, object.mETag,object.mModifiedTime);
	            			}
	            			
	            			
	            			// Same reset of the shown group as in the full pass.
	            			if( SyncService.mDefaultGroupID == groupModel.mID ){
		    					SyncService.mDefaultGroupID = 1;
	    						Intent intentGroup = new Intent();
	    						intentGroup.setAction("com.zenvetia.update");
	    						intentGroup.putExtra("group_id", SyncService.mDefaultGroupID);
	    						SyncService.this.sendBroadcast(intentGroup);
	    					}
	            		}
	            		else if( object.mAction == 3 )
	            		{
	            			// delete local records
	                		GroupModel groupModel = new GroupModel();
	    					groupModel.mNameExt = object.mName;
	    					groupModel.mID = Integer.valueOf(object.mLocalID);
	    					// Deletes the local group, its sync record and its card memberships,
	    					// then broadcasts card_category, as in the full pass.
	    					DBManager.mGroup.deleteGroup(groupModel.mID);
	    					Sync.deleteGroupSyncByLocal(object.mLocalID);
	    					DBManager.mCard.deleteGroupOfCardByGroupID(groupModel.mID);
	    					String []cardCategory = {object.mLocalID};
							
							Intent intent = new Intent();
    						intent.setAction("com.zenvetia.update");
    						intent.putExtra( "card_category", cardCategory );
    						SyncService.this.sendBroadcast(intent);
	            		}
	                }
	                else if( object.mStatus != 0 )
	            	{
	                	if( object.mAction == 2 )
	                	{
	                		// create google group
	                		GroupModel groupModel = DBManager.mGroup.queryGroup(Integer.valueOf(object.mLocalID));
	                		if( groupModel != null )
	                		{
	                			object.mName = groupModel.mNameExt;
	                			ContactGroupEntry googleGroup = ContactsSync.createContactGroup(object.mName, SyncServices.mContactsService);
	                			if( googleGroup != null )
	                			{
	                				object.mModifiedTime = googleGroup.getUpdated().toString();
	                				object.mGoogleID = googleGroup.getId();
	                				// The Google ID and ETag go straight into the sync record; the
	                				// row object keeps its old ETag.
	                				Sync.updateGroupSyncByLocal(object.mLocalID, googleGroup.getId(), googleGroup.getEtag(), object.mModifiedTime);
	                			}
	                		}
	                	}
	                	else if( object.mAction == 1 )
	                	{
	                		// update google group
	    					GroupModel groupModel = DBManager.mGroup.queryGroup(Integer.valueOf(object.mLocalID));
	    					if( groupModel != null )
	    					{
	    						object.mName = groupModel.mNameExt;
	    						ContactGroupEntry googleGroup = ContactsSync.updateContactGroup(object.mGoogleID, object.mName, SyncServices.mContactsService);
	    						if( googleGroup != null )
	    						{
	    							// Only the time is refreshed; the stored ETag stays as it was
	    							// before the update.
	    							object.mModifiedTime = googleGroup.getUpdated().toString();
	    							Sync.updateGroupSyncByLocal(object.mLocalID, object.mGoogleID, object.mETag,object.mModifiedTime);
	    						}
	    					}
	                	}
	                	else if( object.mAction == 3 )
	                	{
	                		if (object.mGoogleID != null && object.mGoogleID.length() > 0) {
	                			ContactsSync.deleteContactGroup(object.mGoogleID, SyncServices.mContactsService);
							}
	                		// delete sync record
	                		Sync.deleteGroupSyncByLocal(object.mLocalID);
	                	}
	            	}
            	}
            	
            }

			return groupSyncList;
		} catch (SSLException ex) {
			// Every failure caught here returns null with mSyncStatus -2. ServiceThread then skips
			// the contact pass and counts the attempt as failed.
			groupSyncList = null;
			Log.i( "ZenveTia", "doGroupSync SSLException="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (SocketException ex) {
			groupSyncList = null;
			Log.i( "ZenveTia", "doGroupSync SocketException="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (ServiceException ex) {
			groupSyncList = null;
			Log.i( "ZenveTia", "doGroupSync ServiceException="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (IOException ex) {
			groupSyncList = null;
			Log.i( "ZenveTia", "doGroupSync IOException="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (NullPointerException ex) {
			Log.i( "ZenveTia", "doGroupSync NullPointerException="+ex.getMessage());
			groupSyncList = null;
			mOAuthTask = null;
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (Exception ex) {
			Log.i( "ZenveTia", "doGroupSync Exception="+ex.getMessage());
			ex.printStackTrace();
			mSyncStatus = -2;
			groupSyncList = null;
		}
		return groupSyncList;
	}

	/**
	 * Two-way sync of the cards with Google contacts, run after doGroupSync. aGroupTable is the
	 * group list doGroupSync returned; only its linked, live entries are used to map memberships.
	 * 1. The Google side is listed: every contact when aIsAllDownload (or a one-off repair is due,
	 *    or no last date is known), otherwise those changed since aLastDate less 15 minutes, with
	 *    deleted ones.
	 * 2. Each GoogleContactSync row is paired with its contact by Google ID as isAllDelete does: a
	 *    local delete wins, then a Google delete, else SyncUtil.doSyncStatus picks the direction.
	 *    In a full listing a linked row whose contact is gone is deleted locally (aIsFixedBug:
	 *    queued for a new upload instead); an unpaired live contact becomes a new local card.
	 *    aIsUpgradeVersion marks pending updates that are not newer than Google as uploaded.
	 * 3. Every row that needs work is applied and written back at once: status 2 downloads or
	 *    deletes the card, status 1 with action 3 deletes the contact, other status 1 rows create
	 *    or update it. Card images go through Google Drive (PicasaSync table), the contact photo
	 *    is the card's profile image. Progress goes to the handlers as message 1.
	 * Returns true when all rows are done; then settings 104/101 get the start and end times. It
	 * returns false when stopped or on any failure, with mSyncStatus -1 (authorisation), -7 (no
	 * Drive space) or -2 (other, e.g. offline). Rows finished before a failure stay finished.
	 */
	private boolean doContactSync(ArrayList<SyncEntry> aGroupTable, String aLastDate,
			boolean aIsAllDownload, boolean aIsUpgradeVersion, boolean aIsFixedBug) {
		// The start time, rather than the end time, becomes the next last-sync date. Contacts
		// changed on Google while this run worked therefore fall inside the next partial listing,
		// before its 15-minute margin is even applied.
		String startTime = mStartSyncTime;
		if(startTime == null || startTime.length() == 0) {
			startTime = DateTimeUtil.getNowDateInfo();
		}
		try {
			// Only groups linked to Google and not being deleted can be mapped.
			ArrayList<SyncEntry> groupTable = new ArrayList<SyncEntry>();
			if(aGroupTable != null) {
				for(SyncEntry group : aGroupTable) {
					if(group.mLocalID != null && group.mLocalID.length() > 0 && group.mGoogleID != null
							&& group.mGoogleID.length() > 0 && group.mAction != 3) {
						groupTable.add(group);
					}
				}
			}
			// Card images go to Google Drive only while its client is usable, because the Drive
			// helpers wait for a callback that a rejected request never sends.
			mIsGoogleDrive = AppPreferenceManager.getInstance().getIsGoogleDrive(getApplicationContext())
					&& mActivity != null
					&& CloudStorageManager.getServiceProvider() == CloudStorageManager.ServiceProvider.GOOGLE_DRIVE
					&& CloudStorageManager.getInstance().isLoggedIn(mActivity);
			// The Drive folder is looked up again in every run. The first upload that needs it
			// creates or finds it.
			mCloudEntryFolder = null;

			long lastTime = DateTimeUtil.convertDateToLong(aLastDate);
			boolean isFullList = aIsAllDownload || aIsUpgradeVersion || aIsFixedBug || lastTime == 0;
			ArrayList<ContactSyncInfo> contactList;
			if(isFullList) {
				contactList = ContactsSync.queryAllContactsSyncTable(SyncServices.mContactsService);
			}
			else {
				// query 15 minutes before the last sync, as doGroupSync does
				contactList = ContactsSync.queryPartialContactsSyncTable(SyncServices.mContactsService,
						new DateTime(lastTime - (1000 * 60 * 15)));
			}
			LogUtil.writeToLogFile(this, "doContactSync isFullList=" + isFullList + ", google_count=" + contactList.size() + "\n");

			ArrayList<SyncEntry> googleSyncTable = new ArrayList<SyncEntry>();
			// Index for pairing rows by Google ID. For a duplicated ID, the later contact replaces
			// the earlier one.
			HashMap<String, SyncEntry> googleByID = new HashMap<String, SyncEntry>();
			for(ContactSyncInfo contact : contactList) {
				SyncEntry entry = new SyncEntry();
				entry.mGoogleID = contact.getContactID();
				entry.mETag = contact.getContactETag();
				if(contact.getModifiedTime() != null) {
					entry.mModifiedTime = contact.getModifiedTime().toString();
				}
				else {
					entry.mModifiedTime = DateTimeUtil.getNowDateInfo();
				}
				// SyncUtil.isModifyContact reads the Google time from mOrgTime.
				entry.mOrgTime = entry.mModifiedTime;
				// Deleted contacts appear only in the partial listing.
				if(contact.getIsDelete()) {
					entry.mAction = 3;
				}
				googleSyncTable.add(entry);
				googleByID.put(entry.mGoogleID, entry);
			}

			// Holds only the rows that need work. Its size is the 100 % mark for progress.
			ArrayList<SyncEntry> workList = new ArrayList<SyncEntry>();
			for(SyncEntry entry : Sync.querySyncContacts()) {
				// Kept to notice a card edited while its upload runs.
				entry.mOrgTime = entry.mModifiedTime;
				// Rows without a Google ID keep their stored status and go to the work list if it
				// is 1 or 2.
				if(entry.mGoogleID != null && entry.mGoogleID.length() > 0) {
					SyncEntry found = googleByID.get(entry.mGoogleID);
					if(found == null) {
						// Only a full listing shows that the contact is gone from Google.
						if(isFullList && !(entry.mStatus == 1 && entry.mAction == 3)) {
							if(aIsFixedBug) {
								// 已上傳但已從Google刪除: 改為待上傳
								entry.mGoogleID = "";
								entry.mETag = "";
								entry.mPhotoETag = "";
								entry.mStatus = 1;
								entry.mAction = 2;
							}
							else {
								entry.mStatus = 2;
								entry.mAction = 3;
							}
						}
					}
					else if(!found.mIsFound) {
						found.mIsFound = true;
						// A pending local delete stays as it is (status 1, action 3), even if
						// Google changed the contact.
						if(entry.mStatus == 1 && entry.mAction == 3) {
							//本機刪除
						}
						else if(found.mAction == 3) {
							//Google刪除
							entry.mStatus = 2;
							entry.mAction = 3;
						}
						else {
							// 軟體升級: a pending update not newer than Google counts as uploaded.
							if(aIsUpgradeVersion && entry.mStatus == 1 && entry.mAction == 1
									&& SyncUtil.isModifyContact(entry, found)) {
								// The row is reset before SyncUtil.doSyncStatus, so the direction
								// is chosen as if the card had been uploaded.
								entry.mStatus = 0;
								entry.mAction = 0;
							}
							SyncUtil.doSyncStatus(entry, found);
						}
					}
				}
				// Status 1 sends to Google and status 2 applies from Google; settled rows are
				// skipped.
				if(entry.mStatus == 1 || entry.mStatus == 2) {
					workList.add(entry);
				}
			}
			for(SyncEntry entry : googleSyncTable) {
				// add it to local
				if(!entry.mIsFound && entry.mAction != 3) {
					entry.mStatus = 2;
					entry.mAction = 2;
					workList.add(entry);
				}
			}
			googleByID.clear();

			// Example: 8 rows give 12, 25, 37, 50 and so on, reported after each row.
			int total = workList.size();
			int done = 0;
			boolean isLocalChanged = false;
			// Card IDs deleted in this run, sent in one broadcast after the loop.
			ArrayList<String> deletedCards = new ArrayList<String>();
			LogUtil.writeToLogFile(this, "doContactSync work_count=" + total + "\n");
			for(SyncEntry entry : workList) {
				// Checked before each row, so a stop request ends the run between rows. The rows
				// already done keep their new state.
				if(mIsDestroy || MainActivity.mIsStopSync || MainActivity.mIsBackRestore) {
					Log.i("ZenveTia", "doContactSync stopped");
					LogUtil.writeToLogFile(this, "doContactSync stopped\n");
					return false;
				}
				// A token about to expire is renewed through mReAuthHandler before going on.
				if(DateTimeUtil.getPhoneUTCTime() - mTokenDateTime >= 3570000 && mActivity != null) {
					// The renewal must run on mSyncHandler's thread, so the account is read here
					// and the task is posted there.
					final String account = MySetting.queryData(100);
					mIsOAuthSuccess = false;
					mIsOAuthWaiting = true;
					mSyncHandler.post(new Runnable() {
						public void run() {
							mOAuthTask = new OAuthTask(mActivity, mSyncServices, mReAuthHandler, null, account, 9101);
							mOAuthTask.execute();
						}
					});
					// Polls every 100 ms until mReAuthHandler answers or setDestroy(true) is
					// called. A destroy during the wait counts as a failed renewal.
					while(mIsOAuthWaiting && !mIsDestroy) {
						SystemClock.sleep(100);
					}
					if(!mIsOAuthSuccess) {
						LogUtil.writeToLogFile(this, "doContactSync re-auth failed\n");
						mSyncStatus = -1;
						return false;
					}
				}
				// Published for other code while this row is processed.
				mSyncCardID = entry.mLocalID;

				if(entry.mStatus == 2 && entry.mAction == 3) {
					// Google刪除: delete the local card
					if(entry.mLocalID != null && entry.mLocalID.length() > 0) {
						// The card, its images, both image rows and its sync row are removed
						// together. The card ID is sent in the card_deleted broadcast.
						DBManager.mCard.deleteCompletedCard(entry.mLocalID);
						deleteCardImage(entry.mLocalID);
						Sync.deleteSyncPicasa(entry.mLocalID, 1);
						Sync.deleteSyncPicasa(entry.mLocalID, 2);
						Sync.deleteSyncContactByCardID(entry.mLocalID);
						deletedCards.add(entry.mLocalID);
					}
				}
				else if(entry.mStatus == 2) {
					// 下載: add or update the local card
					ContactInfo contactInfo = null;
					try {
						contactInfo = ContactsSync.queryContact(SyncServices.mContactsService, entry.mGoogleID);
					}
					catch(ResourceNotFoundException ex) {
						// Removed since the listing; the next listing reports the delete.
						Log.i("ZenveTia", "doContactSync queryContact not found=" + entry.mGoogleID);
					}
					// A contact that has vanished gives a null contactInfo. The row is then
					// neither counted as changed nor saved, but it is still counted as done.
					if(contactInfo != null) {
						if(entry.mLocalID != null && entry.mLocalID.length() > 0) {
							contactInfo.setCardID(entry.mLocalID);
						}
						CardModel card = SyncUtil.convertToCardModel(this, contactInfo, groupTable);
						// Decides between updating the card and saving it as a new one.
						boolean isExist = DBManager.mCard.queryCardExist(card.mID, 1);
						// Favourites (2) and the phone-contacts group (3) are local only.
						if(isExist) {
							for(GroupModel group : DBManager.mCard.queryGroupsOfCard(card.mID)) {
								if(group.mID == 2 || group.mID == 3) {
									card.mGroups.add(group);
								}
							}
						}
						else if(contactInfo.isMyFavorite()) {
							// A new card from a contact marked as favourite is put in local group
							// 2.
							GroupModel group = new GroupModel();
							group.mID = 2;
							card.mGroups.add(group);
						}
						// Images are applied before the card is saved, and they record their ETags
						// in the row.
						downloadCardImage(entry, contactInfo, card.mID, true);
						downloadCardImage(entry, contactInfo, card.mID, false);

						// The contact photo is the card's profile image.
						String photoETag = contactInfo.getPhotoETag();
						// Local path of the profile image, checked and replaced below.
						String photoPath = ImageManager.getProfileImagePath(card.mID);
						if(photoETag != null && photoETag.length() > 0) {
							String photoLink = contactInfo.getPhotoLink();
							// The photo is fetched only when its ETag changed or the local file is
							// missing.
							if(photoLink != null && (!photoETag.equals(entry.mPhotoETag) || !new File(photoPath).exists())) {
								photoLink = photoLink.replace("http:", "https:");
								photoLink += (photoLink.contains("?") ? "&" : "?") + "access_token=" + mTokenName;
								String tempPath = ImageManager.getSyncCardImagePath(card.mID);
								// The photo is saved to a temporary path and renamed over the
								// profile image, so a failed download never leaves half a file in
								// place.
								if(SyncUtil.saveUrl(tempPath, photoLink) && new File(tempPath).renameTo(new File(photoPath))) {
									ImageManager.deleteThumbnail(card.mID);
								}
								else {
									// On failure the old ETag is kept, so the next sync tries the
									// download again.
									new File(tempPath).delete();
									photoETag = entry.mPhotoETag;
								}
							}
						}
						else if(entry.mPhotoETag != null && entry.mPhotoETag.length() > 0) {
							// The photo was removed on Google, so the local profile image and
							// thumbnail go too.
							ImageManager.deleteProfileImage(card.mID);
							ImageManager.deleteThumbnail(card.mID);
						}

						// The card must be saved before the row is settled. A failed save ends the
						// run with -2 and leaves this row pending.
						boolean isSaved;
						if(isExist) {
							isSaved = DBManager.mCard.updateCompletedCard(this, card);
						}
						else {
							isSaved = Sync.saveSyncFieldToDatabase(this, card, 1) >= 0;
						}
						if(!isSaved) {
							LogUtil.writeToLogFile(this, "doContactSync save card failed=" + card.mID + "\n");
							mSyncStatus = -2;
							return false;
						}
						// The row is settled with the contact's current ETag, time and photo ETag.
						entry.mLocalID = card.mID;
						entry.mETag = contactInfo.getContactETag();
						if(contactInfo.getModifiedTime() != null) {
							entry.mModifiedTime = contactInfo.getModifiedTime().toString();
						}
						entry.mPhotoETag = photoETag;
						entry.mStatus = 0;
						entry.mAction = 0;
						// A contact that was only on Google has no sync row yet, so one is
						// inserted.
						if(Sync.querySyncContact(entry.mLocalID) == null) {
							Sync.insertSyncContact(entry);
						}
						else {
							Sync.updateSyncContact(entry);
						}
						isLocalChanged = true;
					}
				}
				else if(entry.mAction == 3) {
					// 本機刪除: delete the contact and its card images on Google
					if(entry.mGoogleID != null && entry.mGoogleID.length() > 0) {
						// Only images the Drive helpers uploaded (image rows with mExt1 "1") are
						// deleted from Drive.
						PicasaInfo front = Sync.querySyncPicasa(entry.mLocalID, 1);
						PicasaInfo rear = Sync.querySyncPicasa(entry.mLocalID, 2);
						// A contact that is already gone counts as deleted, so the local rows are
						// still removed below.
						doDeletePicasa((front != null && "1".equals(front.mExt1)) ? front.mPhotoID : null,
								(rear != null && "1".equals(rear.mExt1)) ? rear.mPhotoID : null);
						try {
							ContactsSync.deleteContact(SyncServices.mContactsService,
									new URL(entry.mGoogleID.replace("http:", "https:")));
						}
						catch(ResourceNotFoundException ex) {
							Log.i("ZenveTia", "doContactSync deleteContact already gone=" + entry.mGoogleID);
						}
					}
					// The image rows and sync row are removed even when the contact never reached
					// Google.
					Sync.deleteSyncPicasa(entry.mLocalID, 1);
					Sync.deleteSyncPicasa(entry.mLocalID, 2);
					Sync.deleteSyncContactByCardID(entry.mLocalID);
				}
				else if(!DBManager.mCard.queryCardExist(entry.mLocalID, 1)) {
					// The card is gone without a delete mark: its row becomes a pending delete,
					// or goes when it never reached Google.
					Sync.deleteSyncContact(entry.mLocalID);
				}
				else {
					// 上傳: create or update the contact
					CardModel card = DBManager.mCard.queryCompletedCard(this, entry.mLocalID);
					ContactInfo contactInfo = SyncUtil.convertToContactInfo(this, card, groupTable);
					// Images go first because their Drive links are written into contactInfo. Both
					// sides must succeed, and a -7 set by uploadCardImage is kept.
					if(!uploadCardImage(entry, contactInfo, true) || !uploadCardImage(entry, contactInfo, false)) {
						LogUtil.writeToLogFile(this, "doContactSync upload image failed=" + entry.mLocalID + "\n");
						if(mSyncStatus != -7) {
							mSyncStatus = -2;
						}
						return false;
					}
					// An empty Google ID means the contact does not exist yet.
					String googleID = entry.mGoogleID;
					boolean isUploaded = true;
					boolean isRequeued = false;
					if(googleID == null || googleID.length() == 0) {
						PPContactEntry result = ContactsSync.createContact(this, entry, SyncServices.mContactsService, contactInfo);
						if(result.mIsEmpty) {
							// Nothing to send; the row is settled as it is.
							isUploaded = false;
						}
						else if(!result.mIsSuccessContact || result.mContactEntry == null) {
							LogUtil.writeToLogFile(this, "doContactSync createContact failed=" + entry.mLocalID + "\n");
							mSyncStatus = -2;
							return false;
						}
						else {
							// The contact's self link becomes its Google ID.
							googleID = result.mContactEntry.getSelfLink().getHref();
						}
					}
					else {
						// The stored ID is switched to https before it is used as the update
						// address.
						googleID = googleID.replace("http:", "https:");
						contactInfo.setContactID(googleID);
						// An unchanged photo ETag keeps updateContact from sending the photo again.
						contactInfo.setPhotoETag(entry.mPhotoETag);
						try {
							ContactsSync.updateContact(this, entry, SyncServices.mContactsService, googleID, contactInfo);
						}
						catch(ResourceNotFoundException ex) {
							// Removed on Google meanwhile: queued to be created again.
							entry.mGoogleID = "";
							entry.mETag = "";
							entry.mPhotoETag = "";
							// Action 2 and status 1 are saved, so the next pass creates the
							// contact again.
							entry.mAction = 2;
							Sync.updateSyncContact(entry);
							isUploaded = false;
							isRequeued = true;
						}
					}
					if(isUploaded) {
						// The ETags and time are read back, since a photo upload changes them.
						ContactInfo remote = ContactsSync.queryContact(SyncServices.mContactsService, googleID);
						// All values read back here replace the stored ones, including the Google
						// ID returned by the server.
						entry.mGoogleID = remote.getContactID();
						entry.mETag = remote.getContactETag();
						entry.mPhotoETag = remote.getPhotoETag();
						if(remote.getModifiedTime() != null) {
							entry.mModifiedTime = remote.getModifiedTime().toString();
						}
						// A card edited during the upload stays pending.
						SyncEntry current = Sync.querySyncContact(entry.mLocalID);
						// mOrgTime is the time of the row when it was read. A different stored
						// time means the card was edited during the upload, so the row stays
						// pending (action 1) and is uploaded again.
						if(current != null && current.mModifiedTime != null && !current.mModifiedTime.equals(entry.mOrgTime)) {
							entry.mStatus = 1;
							entry.mAction = 1;
						}
						else {
							entry.mStatus = 0;
							entry.mAction = 0;
						}
						Sync.updateSyncContact(entry);
					}
					else if(!isRequeued) {
						// A contact that had nothing to send is settled as it is.
						entry.mStatus = 0;
						entry.mAction = 0;
						Sync.updateSyncContact(entry);
					}
				}

				// Counted even for rows that changed nothing, so progress reaches 100 after the
				// last row.
				done++;
				mSyncStatus = 1;
				// mSyncStatus 1 marks a pass in progress for canAutoSync, and ServiceThread sets
				// it back to 0 on success.
				mStepMessage = String.valueOf(done * 100 / total);
				if(mUIHandler != null) {
					mUIHandler.obtainMessage(1, mStepMessage).sendToTarget();
				}
				if(mRefreshHandler != null) {
					mRefreshHandler.obtainMessage(1, mStepMessage).sendToTarget();
				}
			}

			// One broadcast lists every card deleted in the run.
			if(deletedCards.size() > 0) {
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("card_deleted", deletedCards.toArray(new String[deletedCards.size()]));
				SyncService.this.sendBroadcast(intent);
			}
			// update_category is sent once when any card was downloaded.
			if(isLocalChanged) {
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("update_category", true);
				SyncService.this.sendBroadcast(intent);
			}
			// 同步開始及完成時間
			MySetting.updateData(104, startTime);
			// Only a complete run stores the times, so a run that stopped early lists the same
			// window again.
			MySetting.updateData(101, DateTimeUtil.getNowDateInfo());
			LogUtil.writeToLogFile(this, "doContactSync done=" + done + "\n");
			return true;
		} catch (AuthenticationException ex) {
			Log.i( "ZenveTia", "doContactSync AuthenticationException="+ex.getMessage());
			LogUtil.writeToLogFile(this, "doContactSync AuthenticationException=" + ex.getMessage() + "\n");
			ex.printStackTrace();
			mSyncStatus = -1;
		} catch (ServiceException ex) {
			Log.i( "ZenveTia", "doContactSync ServiceException="+ex.getMessage());
			LogUtil.writeToLogFile(this, "doContactSync ServiceException=" + ex.getMessage() + "\n");
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (IOException ex) {
			Log.i( "ZenveTia", "doContactSync IOException="+ex.getMessage());
			LogUtil.writeToLogFile(this, "doContactSync IOException=" + ex.getMessage() + "\n");
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (NullPointerException ex) {
			Log.i( "ZenveTia", "doContactSync NullPointerException="+ex.getMessage());
			LogUtil.writeToLogFile(this, "doContactSync NullPointerException=" + ex.getMessage() + "\n");
			mOAuthTask = null;
			ex.printStackTrace();
			mSyncStatus = -2;
		} catch (Exception ex) {
			Log.i( "ZenveTia", "doContactSync Exception="+ex.getMessage());
			LogUtil.writeToLogFile(this, "doContactSync Exception=" + ex.getMessage() + "\n");
			ex.printStackTrace();
			mSyncStatus = -2;
		}
		return false;
	}

	/**
	 * Brings one side's card image of a card being uploaded to Google Drive and puts its link in
	 * aInfo. A side whose image is gone loses its Drive copy and PicasaSync row; one already
	 * uploaded (ETag and row present) keeps its link; otherwise the image is uploaded into the
	 * "WorldCard" folder, replacing the old copy. Without Drive the stored link is kept. Returns
	 * false when the upload fails (mSyncStatus -7 when Drive is out of space).
	 */
	private boolean uploadCardImage(SyncEntry aEntry, ContactInfo aInfo, boolean aIsFront) {
		// Side 1 is the front image and side 2 the rear, as stored in the image rows.
		int side = aIsFront ? 1 : 2;
		String path = ImageManager.getCardImagePath(aEntry.mLocalID, aIsFront);
		// The ETag stored for this side. An empty one means the side has not been uploaded yet.
		String eTag = aIsFront ? aEntry.mFrontETag : aEntry.mRearETag;
		PicasaInfo old = Sync.querySyncPicasa(aEntry.mLocalID, side);
		// No local image: the Drive copy goes only when the stored row marks it as uploaded by the
		// Drive helpers.
		if(!new File(path).exists()) {
			if(old != null) {
				if("1".equals(old.mExt1)) {
					doDeletePicasa(old.mPhotoID, null);
				}
				Sync.deleteSyncPicasa(aEntry.mLocalID, side);
			}
			// A missing image clears the side's ETag, so a new image is uploaded when it appears.
			eTag = "";
		}
		else {
			// The folder is looked up only when an upload is really needed, and at most once per
			// run.
			if(mIsGoogleDrive && (old == null || eTag == null || eTag.length() == 0) && mCloudEntryFolder == null) {
				// Cleared first, so a createFolder request that is refused, which skips the wait,
				// gives null here.
				mCloudEntryFile = null;
				mCloudEntryFolder = createTargetEntry("", "WorldCard");
				// Any entry that is not a folder also turns Drive off for the rest of the run.
				if(mCloudEntryFolder == null || !"folder".equals(mCloudEntryFolder.mType)) {
					// No folder to upload into: images wait for a later sync.
					mCloudEntryFolder = null;
					mIsGoogleDrive = false;
				}
			}
			// Upload only when no image row exists or the side has no ETag; otherwise the stored
			// link is reused below.
			if(mIsGoogleDrive && (old == null || eTag == null || eTag.length() == 0)) {
				// The same file name is sent for every card; the folder comes from
				// createTargetEntry.
				GoogleInfo info = uploadByGoogleDrive(aEntry.mLocalID, mCloudEntryFolder, aIsFront, path);
				if(info == null) {
					return false;
				}
				// Drive reported error -4, which this code reports as -7. ServiceThread then shows
				// -7 without retrying.
				if(info.mErrorCode == -4) {
					mSyncStatus = -7;
					return false;
				}
				// When the upload succeeded but returned no entry, no link is set and the ETag is
				// unchanged, yet true is returned.
				if(info.mHasFile) {
					if(old != null && "1".equals(old.mExt1)) {
						doDeletePicasa(old.mPhotoID, null);
					}
					// The old row is replaced by the new upload's row.
					Sync.deleteSyncPicasa(aEntry.mLocalID, side);
					Sync.insertSyncPicasa(info.mInfo);
					// The Drive hash becomes the ETag; the Drive file ID is used when there is no
					// hash.
					eTag = (info.mETag != null && info.mETag.length() > 0) ? info.mETag : info.mInfo.mPhotoID;
					aInfo.setImageLink(info.mLink, aIsFront);
				}
			}
			else if(old != null) {
				// Album and photo IDs are passed on only for rows with an album ID; Drive rows
				// store an empty album ID.
				aInfo.setImageLink(old.mSelfLink, aIsFront);
				if(old.mAlbumID != null && old.mAlbumID.length() > 0) {
					if(aIsFront) {
						aInfo.setFrontCardImageID(old.mAlbumID, old.mPhotoID);
					}
					else {
						aInfo.setRearCardImageID(old.mAlbumID, old.mPhotoID);
					}
				}
			}
		}
		// The ETag is written back to the row, which the caller saves with the contact.
		if(aIsFront) {
			aEntry.mFrontETag = eTag;
		}
		else {
			aEntry.mRearETag = eTag;
		}
		return true;
	}

	/**
	 * Applies one side's card image of a downloaded contact to card aCardID. A side without a
	 * link loses its local image and PicasaSync row; a new Drive image is downloaded and recorded.
	 * A failed download is only logged, and other links (old albums) are not fetched.
	 */
	private void downloadCardImage(SyncEntry aEntry, ContactInfo aInfo, String aCardID, boolean aIsFront) {
		// Side 1 is the front image and side 2 the rear.
		int side = aIsFront ? 1 : 2;
		String path = ImageManager.getCardImagePath(aCardID, aIsFront);
		String link = aInfo.getImageLink(aIsFront);
		String driveID = aInfo.getGDriveID(aIsFront);
		// Kept unless the image is removed or a new one is downloaded.
		String eTag = aIsFront ? aEntry.mFrontETag : aEntry.mRearETag;
		PicasaInfo old = Sync.querySyncPicasa(aCardID, side);
		// The contact has no link for this side, so the local image, its row and the thumbnail are
		// removed.
		if(link == null || link.length() == 0) {
			if(old != null) {
				Sync.deleteSyncPicasa(aCardID, side);
				ImageManager.deleteCardImage(aCardID, aIsFront);
				ImageManager.deleteThumbnail(aCardID);
			}
			eTag = "";
		}
		else if(driveID != null && driveID.length() > 0) {
			// The same Drive file that is already on disk needs no download.
			boolean isSame = old != null && driveID.equals(old.mPhotoID) && new File(path).exists();
			// Without Drive nothing is fetched, and the ETag stays as it was.
			if(!isSame && mIsGoogleDrive) {
				GoogleInfo info = downloadByGoogleDrive(aCardID, aIsFront, path, driveID);
				if(info != null && info.mHasFile) {
					Sync.deleteSyncPicasa(aCardID, side);
					Sync.insertSyncPicasa(info.mInfo);
					// Same rule as in uploadCardImage: the hash is preferred, otherwise the Drive
					// file ID.
					eTag = (info.mETag != null && info.mETag.length() > 0) ? info.mETag : driveID;
					ImageManager.deleteThumbnail(aCardID);
				}
				else {
					Log.i("ZenveTia", "doContactSync download image failed=" + driveID);
				}
			}
		}
		if(aIsFront) {
			aEntry.mFrontETag = eTag;
		}
		else {
			aEntry.mRearETag = eTag;
		}
	}

    /**
     * Removes both card images, the profile image and the thumbnail of one card.
     */
    private void deleteCardImage(String aCardID) {
        ImageManager.deleteCardImage(aCardID, true);
        ImageManager.deleteCardImage(aCardID, false);
        ImageManager.deleteProfileImage(aCardID);
        ImageManager.deleteThumbnail(aCardID);
    }

    /**
     * Uploads one side of a card into the first album whose title matches the fixed name and that
     * holds fewer than 2000 photos. When there is none, it throws an IOException with the
     * NOT_FUNCTION message instead of creating one.
     */
    private PhotoEntry uploadPicasa(CardModel aCardModel, boolean aIsSideFront) throws IOException, UserRecoverableAuthException, HttpResponseException {
        PhotoEntry uploadedPhoto = null;
        boolean isFound = false;
        AlbumEntry albumEntryTarget = null;

        java.util.List<AlbumEntry> albums = SyncServices.mPicasaService.queryAlbums(SyncServices.mPicasaClient);

        if (albums != null) {
            for (AlbumEntry album : albums) {
                if ((album.title.compareTo("WorldCard") == 0)) {
                    // An album with 2000 photos or more is skipped, so a later album with the same
                    // title can be used.
                    if (album.numPhotos < 2000) {
                        isFound = true;
                        albumEntryTarget = album;
                        break;
                    }
                }
            }
        }

        if (isFound) {
            String path = ImageManager.getCardImagePath(aCardModel.mID, true);
            if (!aIsSideFront) {
                path = ImageManager.getCardImagePath(aCardModel.mID, false);
            }
            uploadedPhoto = SyncServices.mPicasaService.uploadPhoto(SyncServices.mPicasaClient, albumEntryTarget, "CardImage.jpg", path);
        } else {
            // The NOT_FUNCTION message lets a caller tell this case apart from a network
            // IOException.
            throw new IOException("NOT_FUNCTION");
        }

        return uploadedPhoto;
    }

    /**
     * Like uploadPicasa, but it creates a new private album with the fixed title when no album
     * under 2000 photos exists.
     */
    private PhotoEntry updatePicasa(CardModel aCardModel, boolean aIsSideFront) throws IOException, UserRecoverableAuthException, HttpResponseException {
        PhotoEntry uploadedPhoto = null;
        boolean isFound = false;
        boolean isNeedCreate = false;
        AlbumEntry albumEntryTarget = null;

        java.util.List<AlbumEntry> albums = SyncServices.mPicasaService.queryAlbums(SyncServices.mPicasaClient);
        for (AlbumEntry album : albums) {
            if ((album.title.compareTo("WorldCard") == 0)) {
                if (album.numPhotos < 2000) {
                    isFound = true;
                    albumEntryTarget = album;
                    break;
                }
            }
        }

        if (!isFound) {
            isNeedCreate = true;
        }

        if (isNeedCreate) {
            AlbumEntry newAlbum = new AlbumEntry();
            newAlbum.title = "WorldCard";
            newAlbum.access = "private";
            newAlbum.summary = "zenvetia";
            albumEntryTarget = SyncServices.mPicasaService.createAlbum(SyncServices.mPicasaClient, newAlbum);
        }

        String path = ImageManager.getCardImagePath(aCardModel.mID, true);
        if (!aIsSideFront) {
            path = ImageManager.getCardImagePath(aCardModel.mID, false);
        }
        // The rear path replaces the front path when aIsSideFront is false.
        uploadedPhoto = SyncServices.mPicasaService.uploadPhoto(SyncServices.mPicasaClient, albumEntryTarget, "CardImage.jpg", path);

        return uploadedPhoto;
    }

    /**
     * Deletes up to two Drive files by ID; null or empty IDs are skipped. It does nothing while
     * Drive is off for the current run.
     */
    private void doDeletePicasa(String aID0, String aID1) {
        if (mIsGoogleDrive) {
            if (aID0 != null && aID0.length() > 0) {
                deleteGoogleDriveFile(aID0);
            }
            if (aID1 != null && aID1.length() > 0) {
                deleteGoogleDriveFile(aID1);
            }
        }
    }

    /**
     * First step of a sync. A token older than 3570000 ms is renewed; otherwise isAllDelete is
     * run, unless mIsSkipDelete is set. A result of 0 starts ServiceThread, -1 retries the token,
     * and 1 or 2 goes to the screen as message 4 with no sync.
     */
    class SyncThread implements Runnable {

        @Override
        public void run() {
            // The token age is taken once at start, so the choice below uses a single reading.
            long now = DateTimeUtil.getPhoneUTCTime();
            LogUtil.writeToLogFile(getApplicationContext(), "SyncThread start\n");
            LogUtil.writeToLogFile(getApplicationContext(), "aaaaa SyncThread (getNow - mTokenDateTime)=" + (now - mTokenDateTime) + "\n");
            LogUtil.writeToLogFile(getApplicationContext(), "aaaaa SyncThread mTokenDateTime=" + mTokenDateTime + "\n");
            // The token is treated as expired a little before one hour has passed
            if (now - mTokenDateTime >= 3570000) {
                try {
                    // Waits 30 seconds before asking for a token. The sync then restarts only when
                    // the reply reaches mSyncHandler as FETCH_SYNC_START.
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("ZenveTia", "SyncThread mRetryTimes=" + mRetryTimes);
                // Same counted retry as in mSyncHandler: a first fetch with mTokenDateTime 0 does
                // not use up an attempt.
                if (mRetryTimes < 3) {
                    String account = MySetting.queryData(100);
                    Log.i("ZenveTia", "SyncThread getAccount=" + account);
                    if (mTokenDateTime != 0) {
                        mRetryTimes++;
                    }
                    if (mActivity != null) {
                        mOAuthTask = new OAuthTask(mActivity, mSyncServices, mAuthHandler, null, account, 9101);
                        mOAuthTask.execute();
                    }
                } else {
                    // Retries exhausted: -2 is reported and waiters on MainActivity.mSignal are
                    // woken.
                    mRetryTimes = 0;
                    mIsSyncing = false;
                    if (mUIHandler != null) {
                        mUIHandler.obtainMessage(-2).sendToTarget();
                    }
                    if (mRefreshHandler != null) {
                        mRefreshHandler.obtainMessage(-2).sendToTarget();
                    }
                    synchronized (MainActivity.mSignal) {
                        Log.i("ZenveTia", "ServiceThread mSingal.notifyAll()");
                        LogUtil.writeToLogFile(SyncService.this, "mSingal.notifyAll()\n");
                        MainActivity.mSignal.notifyAll();
                    }
                }
            } else {
                int type;
                // With mIsSkipDelete set, the check is skipped and the result is treated as 0.
                if (!mIsSkipDelete) {
                    type = isAllDelete();
                } else {
                    type = 0;
                }
                Log.i("ZenveTia", "SyncThread getType=" + type);
                LogUtil.writeToLogFile(getApplicationContext(), "SyncThread getType=" + type + "\n");
                if (type == 0) {
                    // Pending periodic checks are cancelled, so none starts while the pass runs.
                    // ServiceThread queues the next one itself.
                    if (AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext()) != 0
                            && mPeriodicHandler != null && !mIsServiceRunning) {
                        Log.i("ZenveTia", "SyncThread removeCallbacks()");
                        LogUtil.writeToLogFile(getApplicationContext(), "SyncThread removeCallbacks()\n");
                        mPeriodicHandler.removeCallbacks(doPeriodicTask);
                    }
                    Log.i("ZenveTia", "aaaaa SyncThread mIsServiceRunning=" + mIsServiceRunning);
                    LogUtil.writeToLogFile(getApplicationContext(), "aaaaa SyncThread mIsServiceRunning=" + mIsServiceRunning + "\n");
                    // No second ServiceThread is started while one runs.
                    if (!mIsServiceRunning) {
                        mServiceThread = new Thread(new ServiceThread());
                        mServiceThread.start();
                    }
                } else if (type == -1) {
                    // isAllDelete failed, which is treated as a token problem: the flag is cleared
                    // and a token is requested again.
                    mIsSyncing = false;
                    LogUtil.writeToLogFile(getApplicationContext(), "aaaaa SyncThread mRetryTimes=" + mRetryTimes + "\n");
                    if (mRetryTimes < 3) {
                        String account = MySetting.queryData(100);
                        Log.i("ZenveTia", "SyncThread getAccount=" + account);
                        if (mTokenDateTime != 0) {
                            mRetryTimes++;
                        }
                        if (mActivity != null) {
                            mOAuthTask = new OAuthTask(mActivity, mSyncServices, mAuthHandler, null, account, 9101);
                            mOAuthTask.execute();
                        }
                    } else {
                        mRetryTimes = 0;
                        if (mUIHandler != null) {
                            mUIHandler.obtainMessage(-2).sendToTarget();
                        }
                        if (mRefreshHandler != null) {
                            mRefreshHandler.obtainMessage(-2).sendToTarget();
                        }
                        synchronized (MainActivity.mSignal) {
                            Log.i("ZenveTia", "ServiceThread mSingal.notifyAll()");
                            LogUtil.writeToLogFile(SyncService.this, "mSingal.notifyAll()\n");
                            MainActivity.mSignal.notifyAll();
                        }
                    }
                } else {
                    // A result of 1 or 2 needs the user's decision, so only the UI handler gets
                    // message 4 with the type in arg1, and waiters are woken.
                    mIsSyncing = false;
                    if (mUIHandler != null) {
                        mUIHandler.obtainMessage(4, type, 0).sendToTarget();
                    }
                    synchronized (MainActivity.mSignal) {
                        Log.i("ZenveTia", "ServiceThread mSingal.notifyAll()");
                        LogUtil.writeToLogFile(SyncService.this, "mSingal.notifyAll()\n");
                        MainActivity.mSignal.notifyAll();
                    }
                }
            }
            LogUtil.writeToLogFile(getApplicationContext(), "SyncThread end\n");
        }
    }
    /**
     * Blocks the calling worker thread until the Drive download callback arrives, polling every
     * millisecond. It returns the callback's error code, 0 on success, and leaves the entry in
     * mCloudEntryFile.
     */
    private int downloadGoogleDriveFile(String aID, String aPath) {
        mIsWaiting = true;
        mIsSuccess = false;
        CloudStorageManager.getInstance().downloadFile(mActivity, aID, aPath, 0, new CloudListener() {
            @Override
            public void onProgress(int nReqID, long progress, long size) {
            }

            @Override
            public void onReturn(int nReqID, int nErrCode, String strMessage, Object ReturnData) {
                // Only success stores the entry. mStatus gets every error code, including -5, on
                // which downloadByGoogleDrive stops.
                if (nErrCode == 0) {
                    mIsSuccess = true;
                    mCloudEntryFile = (CloudEntry)ReturnData;
                }
                mStatus = nErrCode;
                mIsWaiting = false;
            }
        });
        while (mIsWaiting) {
            SystemClock.sleep(1);
        }
        return mStatus;
    }
    /**
     * Creates or looks up a Drive folder with the given name under aID and blocks until the
     * callback arrives. It returns mCloudEntryFile, which the callback sets only for codes 0 and
     * -6.
     */
    private CloudEntry createTargetEntry(String aID, String aName) {
        mIsCreateWaiting = true;
        boolean isOK = CloudStorageManager.getInstance().createFolder(mActivity, aID, aName, 0, new CloudListener() {
            @Override
            public void onProgress(int nReqID, long progress, long size) {
            }

            @Override
            public void onReturn(int nReqID, int nErrCode, String strMessage, Object ReturnData) {
                if (nErrCode == 0 || nErrCode == -6) {
                    mCloudEntryFile = (CloudEntry) ReturnData;
                }
                mIsCreateWaiting = false;
            }
        });
        // A request that is refused returns at once without a callback, so the wait is skipped.
        if (!isOK) {
            mIsCreateWaiting = false;
        }
        while (mIsCreateWaiting) {
            SystemClock.sleep(10);
        }
        return mCloudEntryFile;
    }

    /**
     * Result of one upload attempt: the success flag and the callback's error code.
     */
    public class GoogleDownloadInfo {
        public boolean mIsSuccess;
        public int mErrorCode;
    }
    /**
     * Blocks until the Drive upload callback arrives. aID is used as the file name. The stored
     * entry is in mCloudEntryFile when the attempt succeeds.
     */
    private GoogleDownloadInfo uploadGoogleDriveFile(String aID, CloudEntry aEntry, String aPath) {
        mIsWaiting = true;
        mIsSuccess = false;

        // Final so the callback can fill it in; a new instance per call keeps attempts apart.
        final GoogleDownloadInfo info = new GoogleDownloadInfo();


        CloudStorageManager.getInstance().directUploadFile(mActivity, aEntry, aID, aPath, 0, new CloudListener() {
            @Override
            public void onProgress(int nReqID, long progress, long size) {
            }

            @Override
            public void onReturn(int nReqID, int nErrCode, String strMessage, Object ReturnData) {
                if (nErrCode == 0) {
                    info.mIsSuccess = true;
                    mIsSuccess = true;
                    mCloudEntryFile = (CloudEntry)ReturnData;
                }
                else if (nErrCode == -4) {
                    // -4 is handled apart, so uploadByGoogleDrive can return it at once instead of
                    // retrying.
                    info.mIsSuccess = false;
                    mIsSuccess = false;
                }
                info.mErrorCode = nErrCode;

                mIsWaiting = false;
            }
        });
        while (mIsWaiting) {
            SystemClock.sleep(1);
        }
        return info;
    }

    /**
     * Two blocking steps: the file ID is looked up to get its entry, and that entry is then
     * deleted. It returns whether the last step that ran succeeded.
     */
    private boolean deleteGoogleDriveFile(String aID) {
        mIsWaiting = true;
        mIsSuccess = false;
        // Cleared first, so a failed lookup leaves it null and no delete is attempted.
        mCloudEntryFile = null;
        CloudStorageManager.getInstance().getFile(mActivity, aID, 0, new CloudListener() {
            @Override
            public void onProgress(int nReqID, long progress, long size) {
            }

            @Override
            public void onReturn(int nReqID, int nErrCode, String strMessage, Object ReturnData) {
                if (nErrCode == 0) {
                    if (ReturnData != null) {
                        mCloudEntryFile = (CloudEntry) ReturnData;
                    }
                    mIsSuccess = true;
                }
                mIsWaiting = false;

            }
        });
        while (mIsWaiting) {
            SystemClock.sleep(1);
        }

        // Only an entry found by the lookup can be deleted.
        if (mCloudEntryFile != null) {
            mIsWaiting = true;
            mIsSuccess = false;
            CloudStorageManager.getInstance().deleteFile(mActivity, mCloudEntryFile, 0, new CloudListener() {
                @Override
                public void onProgress(int nReqID, long progress, long size) {
                }

                @Override
                public void onReturn(int nReqID, int nErrCode, String strMessage, Object ReturnData) {
                    if (nErrCode == 0) {
                        mIsSuccess = true;
                    }
                    mIsWaiting = false;
                }
            });
            while (mIsWaiting) {
                SystemClock.sleep(1);
            }

        }
        return mIsSuccess;
    }

    /**
     * Up to three download attempts; -5 stops at once. It returns null when every attempt failed,
     * or a GoogleInfo with mHasFile false when the download succeeded without an entry.
     */
    private GoogleInfo downloadByGoogleDrive(String aCardID, boolean mIsSideFront,  String aPath, String aID) {
        for (int i = 0; i < 3; i++) {
            mStatus = downloadGoogleDriveFile(aID, aPath);
            if (mIsSuccess) {
                GoogleInfo info = new GoogleInfo();
                if (mCloudEntryFile != null) {
                    info.mHasFile = true;
                    info.mETag = mCloudEntryFile.mHashCode;
                    info.mLink = mCloudEntryFile.mAlternateLink;
                    info.mInfo.mCardID = aCardID;
                    info.mInfo.mAlbumID = "";
                    info.mInfo.mPhotoID = mCloudEntryFile.mId;
                    info.mInfo.mSelfLink = mCloudEntryFile.mAlternateLink;
                    if (mIsSideFront) {
                        info.mInfo.mSide = 1;
                    }
                    else {
                        info.mInfo.mSide = 2;
                    }
                    // Rows written with mExt1 "1" mark images handled by these Drive helpers. The
                    // delete paths check for this mark.
                    info.mInfo.mExt1 = "1";
                } else {
                    info.mHasFile = false;
                }
                return info;
            }
            else if (mStatus == -5) {
                break;
            }
        }
        return null;
    }

    /**
     * Result of one Drive download or upload: the image row to store, the hash and link, whether
     * an entry came back, and an error code, which is set only on the -4 upload path.
     */
    public class GoogleInfo {
        public PicasaInfo mInfo;
        public java.lang.String mETag;
        public java.lang.String mLink;
        public boolean mHasFile;
        public int mErrorCode;
        /**
         * The image row is always present, so callers can fill it in without a null check.
         */
        public GoogleInfo() {
            mInfo = new PicasaInfo();
        }
    }

    /**
     * Up to three upload attempts into aEntryFile. A -4 code returns an error-only GoogleInfo at
     * once, which uploadCardImage turns into -7. After three other failures it returns null.
     */
    private GoogleInfo uploadByGoogleDrive(String aCardID, CloudEntry aEntryFile, boolean mIsSideFront, String aPath) {
        android.util.Log.i("ZenveTia", "uploadByGoogleDrive aCardID="+aCardID);
        for (int i = 0; i < 3; i++) {
            // The same file name is used for every card image.
            GoogleDownloadInfo info = uploadGoogleDriveFile("CardImage.jpg", aEntryFile, aPath);
            if (info.mIsSuccess) {
                GoogleInfo googleInfo = new GoogleInfo();
                if (mCloudEntryFile != null) {
                    googleInfo.mHasFile = true;
                    googleInfo.mETag = mCloudEntryFile.mHashCode;
                    googleInfo.mLink = mCloudEntryFile.mAlternateLink;
                    googleInfo.mInfo.mCardID = aCardID;
                    googleInfo.mInfo.mAlbumID = "";
                    googleInfo.mInfo.mPhotoID = mCloudEntryFile.mId;
                    googleInfo.mInfo.mSelfLink = mCloudEntryFile.mAlternateLink;
                    if (mIsSideFront) {
                        googleInfo.mInfo.mSide = 1;
                    }
                    else {
                        googleInfo.mInfo.mSide = 2;
                    }
                    googleInfo.mInfo.mExt1 = "1";
                } else {
                    googleInfo.mHasFile = false;
                }
                return googleInfo;
            }
            else if (info.mErrorCode == -4) {
                // mHasFile stays false, so the caller looks only at the error code.
                GoogleInfo errorInfo = new GoogleInfo();
                errorInfo.mErrorCode = info.mErrorCode;
                return errorInfo;
            }
        }
        return null;
    }

    /**
     * Nothing is prepared here. The periodic handler is created in onBind, and the handlers are
     * field initialisers.
     */
    @Override
    public void onCreate() {
    }
	
	/**
	 * Second step of a sync: doGroupSync, then doContactSync with the resulting group table. It
	 * then settles the one-off repair flags and either finishes, syncs again for pending uploads,
	 * or retries. mIsServiceRunning is true for the whole pass.
	 */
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
			// Compared with the stored last date to decide on a full listing.
			String nowDate = DateTimeUtil.getNowDateInfo();
			boolean isAllDownload = true;
			// A last date is present, so SyncUtil.isCalculateMaxDays decides whether a full
			// listing is needed anyway.
			if ((stuLastDate != null) && (stuLastDate.length() != 0)) {
				isAllDownload = SyncUtil.isCalculateMaxDays(stuLastDate, nowDate);
			}
			
			boolean isSuccess = false;
			ArrayList getGroupTable = null;
			try {
				Log.i(TAG, "ServiceThread doGroupSync start");
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread doGroupSync start\n");
				// Full group listing when contacts are fully listed, otherwise changes since the
				// last date.
				getGroupTable = doGroupSync(isAllDownload, stuLastDate);
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread doGroupSync end\n");
				Log.i(TAG, "ServiceThread doGroupSync end");
				// ==========================================
				Intent intent = new Intent();
				// The update broadcast is sent even when doGroupSync returned null, since that
				// result is checked only afterwards.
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
				// Any other exception also drops the group table, so the contact pass is skipped.
				Log.i(TAG, "Group Exception=" + e.getMessage());
				e.printStackTrace();
				getGroupTable = null;
			}
			
			Log.i(TAG, "Group isSuccess=" + isSuccess);
			Log.i(TAG, "Group getGroupTable=" + getGroupTable);
			
			Log.i(TAG, "doContactSync isAllDownload=" + isAllDownload);
			Log.i(TAG, "doContactSync getLastDate=" + stuLastDate);
			
			// A null group table means doGroupSync failed inside, so the contact pass is skipped
			// and the attempt counts as failed.
			if ((isSuccess == true) && (getGroupTable != null)) {
				boolean isUpgradeVersion = false;
				boolean isFixedBug = false;
				Log.i(TAG, "ServiceThread doContactSync");
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread doContactSync start\n");
				// 是否軟體升級 將修改聯絡人資料為已上傳, 就不會又重新上傳
				if (AppPreferenceManager.getInstance().getUpgradeGoogleVersion(getApplicationContext()) < 1) {
					// Stays true until a pass succeeds; success stores 1.
					isUpgradeVersion = true;
				}
				// 修補之前的bug(原本上傳,從google delete, 已上傳狀態不對, 現修改為待上傳)
				if (AppPreferenceManager.getInstance().getFixedBug(getApplicationContext()) < 2) {
					// Stays true until a pass succeeds; success stores 2.
					isFixedBug = true;
				}
				// 是否第一次同步, 第一次同步時, 取出所有Google Contact
				if (AppPreferenceManager.getInstance().getInitialGoogleContact(getApplicationContext()) < 1) {
					// Until one pass succeeds, every contact is listed.
					isAllDownload = true;
				}
				isSuccess = doContactSync(getGroupTable, stuLastDate, isAllDownload, isUpgradeVersion, isFixedBug);
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread doContactSync end=" + isSuccess + "\n");
			} else {
				isSuccess = false;
			}
			// 將同步中的 cardID 清空
			mSyncCardID = "";
			// A destroy request ends the pass with no retry and no scheduling; waiters are woken
			// so they do not wait on a pass that is over.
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
			// Cleared so the next doSync or doPeriodicTask builds a new SyncThread.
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
				
				// Success clears the retry state and the status, so canAutoSync and the retry
				// counter start fresh.
				mIsSkipDelete = false;
				mIsSyncing = false;
				mRetryTimes = 0;
				mSyncStatus = 0;
				
				// Rows edited during the upload, or queued again, are still pending.
				int getCount = Sync.querySyncUploadContact();
				Log.i(TAG, "ServiceThread getCount=" + getCount);
				LogUtil.writeToLogFile(SyncService.this, "ServiceThread querySyncUploadContact getCount=" + getCount + "\n");
				// Pending rows trigger an immediate manual doSync. The running flag is cleared
				// first, since SyncThread starts no ServiceThread while it is set.
				if (getCount > 0) {
					// 仍有待上傳的名片, 再同步一次
					mIsServiceRunning = false;
					doSync(true);
				} else {
					// With a sync method set, the next check is queued five minutes ahead; then
					// message 2 is sent to both screens.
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
				// Both flags are cleared, so a retry or a new request can start.
				mIsSyncing = false;
				mIsServiceRunning = false;
				
				// 儲存空間不足, 若無空間上傳, 就不會又重複上傳
				if (mSyncStatus == -7) {
					// A full Drive is not retried, since every retry would fail the same way.
					if (mUIHandler != null) mUIHandler.obtainMessage(-7).sendToTarget();
					if (mRefreshHandler != null) mRefreshHandler.obtainMessage(-7).sendToTarget();
				} else if (mRetryTimes < 3) {
					// Up to three retries: -1 asks for a new token through mAuthHandler, and other
					// failures queue doPeriodicTask 10 seconds ahead.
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
					// Retries exhausted: the counter and the skip flag are reset, and -4 is sent
					// to both screens.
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
