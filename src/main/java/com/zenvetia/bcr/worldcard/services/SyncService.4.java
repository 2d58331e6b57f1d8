package com.zenvetia.bcr.worldcard.services;
import android.app.Activity;
import android.app.Service;
import android.os.Binder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.model.PicasaInfo;
import com.google.api.services.picasa.OAuthTask;
import com.google.api.services.picasa.model.AlbumEntry;
import com.google.api.services.picasa.model.PhotoEntry;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.service.SyncServices;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import java.io.IOException;

/**
 * Background sync service. Much of its state is static, so the activity, the UI handlers, the
 * token time and the syncing flag are shared by every instance of the service.
 */
public class SyncService extends Service {

    public static SyncServices mSyncServices = new SyncServices();
    private static Handler mUIHandler;
    private static Handler mRefreshHandler;
    private static Activity mActivity;
    private static long mTokenDateTime = 0;
    private OAuthTask mOAuthTask = null;
    private static boolean mIsServiceRunning = false;
    private Handler mPeriodicHandler = null;
    private int mRetryTimes = 0;
    private static boolean mIsSyncing = false;
    private Thread mServiceThread = null;
    private boolean mIsSkipDelete = false;
    private boolean mIsGoogleDrive = false;

    /**
     * Removes every local image of the card: the front and back images, the profile image and the
     * thumbnail.
     */
    private void deleteCardImage(String aCardID) {
        ImageManager.deleteCardImage(aCardID, true);
        ImageManager.deleteCardImage(aCardID, false);
        ImageManager.deleteProfileImage(aCardID);
        ImageManager.deleteThumbnail(aCardID);
    }

    /**
     * Uploads to the first album named "WorldCard" that holds fewer than 2000 photos. Unlike
     * updatePicasa, it never creates an album. It throws IOException("NOT_FUNCTION") when no such
     * album exists.
     */
    private PhotoEntry uploadPicasa(CardModel aCardModel, boolean aIsSideFront) throws IOException, UserRecoverableAuthException, HttpResponseException {
        PhotoEntry uploadedPhoto = null;
        boolean isFound = false;
        AlbumEntry albumEntryTarget = null;

        java.util.List<AlbumEntry> albums = SyncServices.mPicasaService.queryAlbums(SyncServices.mPicasaClient);

        if (albums != null) {
            for (AlbumEntry album : albums) {
                if ((album.title.compareTo("WorldCard") == 0)) {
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
            throw new IOException("NOT_FUNCTION");
        }

        return uploadedPhoto;
    }

    /**
     * Same as uploadPicasa, except that when no suitable album exists, a new private "WorldCard"
     * album is created. Here a null album list is not checked.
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
        uploadedPhoto = SyncServices.mPicasaService.uploadPhoto(SyncServices.mPicasaClient, albumEntryTarget, "CardImage.jpg", path);

        return uploadedPhoto;
    }

    /**
     * Deletes the remote file for each side whose ID is set, and only when Google Drive is the
     * backend. Otherwise it does nothing.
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

    class SyncThread implements Runnable {

        @Override
        public void run() {
            // Checks how old the token is before doing any work. A token that is too old sends the
            // thread into the reauthorisation path instead of the sync path.
            long now = DateTimeUtil.getPhoneUTCTime();
            LogUtil.writeToLogFile(getApplicationContext(), "SyncThread start\n");
            LogUtil.writeToLogFile(getApplicationContext(), "aaaaa SyncThread (getNow - mTokenDateTime)=" + (now - mTokenDateTime) + "\n");
            LogUtil.writeToLogFile(getApplicationContext(), "aaaaa SyncThread mTokenDateTime=" + mTokenDateTime + "\n");
            // The token is treated as expired a little before one hour has passed
            if (now - mTokenDateTime >= 3570000) {
                try {
                    // Waits 30 s before starting OAuth again.
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("ZenveTia", "SyncThread mRetryTimes=" + mRetryTimes);
                // Allows at most 3 token renewals in a row. After that the count is reset, both
                // handlers receive message -2, and any thread waiting on MainActivity.mSignal is
                // woken.
                if (mRetryTimes < 3) {
                    String account = MySetting.queryData(100);
                    Log.i("ZenveTia", "SyncThread getAccount=" + account);
                    // The very first authorisation, when mTokenDateTime is still 0, does not count
                    // as a retry.
                    if (mTokenDateTime != 0) {
                        mRetryTimes++;
                    }
                    // OAuth needs an Activity. Without one, nothing is started and mIsSyncing
                    // stays as it was.
                    if (mActivity != null) {
                        mOAuthTask = new OAuthTask(mActivity, mSyncServices, mAuthHandler, null, account, 9101);
                        mOAuthTask.execute();
                    }
                } else {
                    mRetryTimes = 0;
                    mIsSyncing = false;
                    if (mUIHandler != null) {
                        mUIHandler.obtainMessage(-2).sendToTarget();
                    }
                    if (mRefreshHandler != null) {
                        mRefreshHandler.obtainMessage(-2).sendToTarget();
                    }
                    // Threads blocked on mSignal wait for the sync to end. Every exit path that
                    // stops the sync must call notifyAll, or those threads stay blocked.
                    synchronized (MainActivity.mSignal) {
                        Log.i("ZenveTia", "ServiceThread mSingal.notifyAll()");
                        LogUtil.writeToLogFile(SyncService.this, "mSingal.notifyAll()\n");
                        MainActivity.mSignal.notifyAll();
                    }
                }
            } else {
                int type;
                if (!mIsSkipDelete) {
                    // isAllDelete returns 0 to go on with the sync, -1 when authorisation is
                    // needed, and any other value is passed to the UI as arg1 of message 4.
                    type = isAllDelete();
                } else {
                    type = 0;
                }
                Log.i("ZenveTia", "SyncThread getType=" + type);
                LogUtil.writeToLogFile(getApplicationContext(), "SyncThread getType=" + type + "\n");
                if (type == 0) {
                    // While this sync runs, pending periodic triggers are cancelled, but only when
                    // a sync method is set and no service thread is already running.
                    if (AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext()) != 0
                            && mPeriodicHandler != null && !mIsServiceRunning) {
                        Log.i("ZenveTia", "SyncThread removeCallbacks()");
                        LogUtil.writeToLogFile(getApplicationContext(), "SyncThread removeCallbacks()\n");
                        mPeriodicHandler.removeCallbacks(doPeriodicTask);
                    }
                    Log.i("ZenveTia", "aaaaa SyncThread mIsServiceRunning=" + mIsServiceRunning);
                    LogUtil.writeToLogFile(getApplicationContext(), "aaaaa SyncThread mIsServiceRunning=" + mIsServiceRunning + "\n");
                    // Starts at most one ServiceThread. The flag is checked without a lock, so two
                    // SyncThreads started at the same moment could both pass the check.
                    if (!mIsServiceRunning) {
                        mServiceThread = new Thread(new ServiceThread());
                        mServiceThread.start();
                    }
                } else if (type == -1) {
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

    private int mStatus;
    private boolean mIsWaiting = true;
    private boolean mIsSuccess = true;
    private boolean mIsCreateWaiting = true;
    /**
     * Blocks the calling thread until the download listener reports back, polling every
     * millisecond. It must never be called on the thread that delivers the listener callback, or
     * the wait never ends. Returns the listener's error code, which is 0 on success.
     */
    private int downloadGoogleDriveFile(String aID, String aPath) {
        mIsWaiting = true;
        mIsSuccess = false;
        // The result fields are reset before the request starts, so a leftover success from an
        // earlier call cannot end the wait early or be reported again.
        CloudStorageManager.getInstance().downloadFile(mActivity, aID, aPath, 0, new CloudListener() {
            @Override
            public void onProgress(int nReqID, long progress, long size) {
            }

            @Override
            public void onReturn(int nReqID, int nErrCode, String strMessage, Object ReturnData) {
                if (nErrCode == 0) {
                    mIsSuccess = true;
                    // On success the returned entry is kept in the shared mCloudEntryFile field.
                    // downloadByGoogleDrive reads it from there after this method returns.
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

    private CloudEntry mCloudEntryFile;
    /**
     * Creates a folder and waits for the result. An error code of -6 is accepted as well as 0, and
     * in both cases the returned entry is used. When the call is rejected at once, the wait is
     * skipped. The entry from a previous call is then still in mCloudEntryFile and is returned
     * again.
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
        // If createFolder returns false, no callback is expected, so the flag is cleared here so
        // the loop below does not spin forever.
        if (!isOK) {
            mIsCreateWaiting = false;
        }
        while (mIsCreateWaiting) {
            SystemClock.sleep(10);
        }
        return mCloudEntryFile;
    }

    public class GoogleDownloadInfo {
        public boolean mIsSuccess;
        public int mErrorCode;
    }
    /**
     * Uploads one file and waits for the listener. The result goes both into the returned info
     * object and into the shared fields mIsSuccess and mCloudEntryFile. For any error other than 0
     * or -4, info.mIsSuccess keeps its default value of false.
     */
    private GoogleDownloadInfo uploadGoogleDriveFile(String aID, CloudEntry aEntry, String aPath) {
        mIsWaiting = true;
        mIsSuccess = false;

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
     * Works in two steps. First it looks up the entry by ID, then it deletes that entry.
     * mCloudEntryFile is cleared first so that a failed lookup skips the delete step instead of
     * deleting an entry left over from an earlier call. Returns true only when the final step
     * succeeded. If the lookup fails, it returns false.
     */
    private boolean deleteGoogleDriveFile(String aID) {
        mIsWaiting = true;
        mIsSuccess = false;
        mCloudEntryFile = null;
        CloudStorageManager.getInstance().getFile(mActivity, aID, 0, new CloudListener() {
            @Override
            public void onProgress(int nReqID, long progress, long size) {
            }

            @Override
            public void onReturn(int nReqID, int nErrCode, String strMessage, Object ReturnData) {
                if (nErrCode == 0) {
                    // A successful lookup with no data still counts as a success, but there is
                    // nothing to delete.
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
     * Tries the download up to 3 times. Error -5 stops the retries at once. Returns null when
     * every attempt fails. On success, mSide is 1 for the front of the card and 2 for the back,
     * and mAlbumID is left empty because Drive has no album.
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

    public class GoogleInfo {
        public PicasaInfo mInfo;
        public java.lang.String mETag;
        public java.lang.String mLink;
        public boolean mHasFile;
        public int mErrorCode;
        public GoogleInfo() {
            mInfo = new PicasaInfo();
        }
    }

    /**
     * Uploads with up to 3 attempts. Error -4 is returned at once as an info object with only
     * mErrorCode set. Any other failure is retried, and null is returned after 3 failures. The
     * upload name is always "CardImage.jpg".
     */
    private GoogleInfo uploadByGoogleDrive(String aCardID, CloudEntry aEntryFile, boolean mIsSideFront, String aPath) {
        android.util.Log.i("ZenveTia", "uploadByGoogleDrive aCardID="+aCardID);
        for (int i = 0; i < 3; i++) {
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
                GoogleInfo errorInfo = new GoogleInfo();
                errorInfo.mErrorCode = info.mErrorCode;
                return errorInfo;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
    }

    public class MyIBinder extends Binder {
        public Service getService() {
            Log.i("Dev20200319", "MyIBinder getService()");
            return SyncService.this;
        }
    }
}
