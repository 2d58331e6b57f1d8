/*
 * Connects the app's CloudBase operations to a OneDrive SDK client and reports each result to a
 * CloudListener. Each public operation first checks isLoggedIn, then starts an AsyncTask on the
 * thread pool. The task calls the SDK and finishes with onReturn, passing 0 for success, -1 for
 * failure, or the -4, -5 and -6 codes some tasks use. The client lives in a static AtomicReference
 * set by setDevice, and the client id, name and token are kept in a private SharedPreferences
 * file. Some callers block by polling the static mIsWaitingResponse flag until a task or SDK
 * callback clears it, and listings share the mCloudEntryList and mFileNameExtension fields.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.Permission;
import com.onedrive.sdk.http.OneDriveServiceException;
import com.onedrive.sdk.options.QueryOption;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Singleton provider whose state is partly static (client, drive cache, wait flag) and partly per
 * instance (listing results and filter); every operation needs a client installed through
 * setDevice first.
 */
public class OneDrive extends CloudBase {
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static OneDrive mInstance = null;

    /**
     * Upper bound on mMaxFileSize in getDriveInfo; the reported limit is the smaller of this and
     * the remaining quota, never below 0.
     */
    public static final long MAX_FILE_SIZE = 5000000000000L;
    /**
     * Item id used for the drive root; it is used when a listing has no parent id and as the start
     * of every path walk.
     */
    private static final String ROOT_ID = "root";

    /**
     * Flat expansion, chosen by getExpansionOptions for any account type other than
     * MicrosoftAccount.
     */
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED =
            "children,thumbnails";
    /**
     * Nested expansion that also asks for thumbnails of each child; only MicrosoftAccount clients
     * receive it.
     */
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS =
            "children(expand=thumbnails),thumbnails";

    /**
     * One static flag for every blocking operation: a caller sets it true, starts work, then
     * sleeps until a task or SDK callback sets it false, so overlapping waits share the same
     * signal.
     */
    private static boolean mIsWaitingResponse = true;
    /**
     * Holds the most recent listing; getFileListFromId and getFolderListFromId replace it with a
     * new list at the start, and itemCallback and folderItemCallback append to it.
     */
    private ArrayList<CloudEntry> mCloudEntryList = new ArrayList<CloudEntry>();

    /**
     * Drive metadata cache: getDrive fills it once, and GetDriveInfoTask refetches it so quota
     * figures are current.
     */
    private static Drive mDrive;
    /**
     * Current SDK client; every task reads it through get(), so a client swapped by setDevice is
     * seen by tasks started afterwards.
     */
    private static AtomicReference<IOneDriveClient> mClient = new AtomicReference<>();

    /**
     * Set as a side effect of getKey to the stored client id, or null when none is stored.
     */
    private static String mClientID;
    /**
     * Extension filter read by getFileListFromId and itemCallback; getFolderListFromId resets it
     * to an empty string.
     */
    private String mFileNameExtension = "";
    /**
     * Name of the private preferences file that holds the client id, account name and access token
     * under the three keys below.
     */
    private static final String PREFERENCES_NAME = "com_zenvetia_cloudstorage_OneDrive";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCESS_NAME = "access_name";
    private static final String KEY_CLIENT_ID = "client_id";

    private OneDrive() {
        super();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static OneDrive getInstance() {
        if (mInstance == null) {
            mInstance = new OneDrive();
        }

        return mInstance;
    }

    /**
     * Returns the holder itself rather than the client, so a caller can read or replace the client
     * directly.
     */
    public static AtomicReference<IOneDriveClient> getClient() {
        return mClient;
    }

    public static void setDevice(IOneDriveClient client) {
        mClient.set(client);
    }

    private static void log(String logMessage) {
        Log.d(OneDrive.class.getName(), "" + logMessage);
    }

    @Override
    protected boolean isLoggedIn(Context context) {
        log("isLoggedIn()");
        // Makes no network request: a client is present and its drive request builder is not null;
        // login and logout do not change this, only setDevice does.
        return mClient != null && mClient.get() != null && mClient.get().getDrive() != null;
    }

    @Override
    protected boolean setKey(Context context, String... keyArray) {
        log("setKey()");
        // Only the first element is stored and any others are ignored; a null array, an empty
        // array or a first value that checkValidString rejects returns false and writes nothing.
        if ((keyArray != null) && keyArray.length >= 1 && CloudUtils.checkValidString(keyArray[0])) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_CLIENT_ID, keyArray[0]);

            // commit writes synchronously and returns whether the write reached storage, which
            // becomes this method's result.
            return editor.commit();
        } else {
            return false;
        }
    }

    @Override
    protected String[] getKey(Context context) {
        log("getKey()");
        // Reads the stored id and also caches it in the static mClientID field.
        mClientID = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CLIENT_ID, null);

        if (CloudUtils.checkValidString(mClientID)) {
            return new String[]{ mClientID };
        } else {
            // An empty array, not null, signals that no client id is stored.
            return new String[] {  };
        }
    }

    @Override
    protected boolean setAccessTokenManually(Context context, String... accessTokenArray) {
        log("setAccessTokenManually()");
        // With two valid values, element 0 is stored as the name and element 1 as the token;
        // because of &&, the token is not written when storing the name fails. With one valid
        // value only the name is stored; refresh relies on this single-value path, so the delta
        // token it passes ends up under the name key.
        if (accessTokenArray != null && accessTokenArray.length >= 2
                && CloudUtils.checkValidString(accessTokenArray[0])
                && CloudUtils.checkValidString(accessTokenArray[1])) {
            boolean ret = storeName(context, accessTokenArray[0]);
            ret = ret && storeToken(context, accessTokenArray[1]);

            return ret;
        } else if (accessTokenArray != null && accessTokenArray.length >= 1
                && CloudUtils.checkValidString(accessTokenArray[0])) {
            return storeName(context, accessTokenArray[0]);
        } else {
            return false;
        }
    }

    @Override
    protected String[] getAccessToken(Context context) {
        log("getAccessToken()");
        // Returns null when not logged in. Otherwise it returns the stored name and token after
        // GetTokenTask has refreshed them, an array holding only the name when no token is stored,
        // or an empty array when neither is stored.
        if (isLoggedIn(context)) {
            // The flag is set before the task starts so the loop below cannot see a value already
            // cleared by an earlier operation's task.
            mIsWaitingResponse = true;
            new GetTokenTask(context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The calling thread sleeps in 1 ms steps until GetTokenTask clears the flag; the
            // stored values are only read after refresh has run.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            String name = loadName(context);
            String token = loadToken(context);
            if (CloudUtils.checkValidString(name) && CloudUtils.checkValidString(token)) {
                return new String[] { name, token };
            } else if (CloudUtils.checkValidString(name)) {
                return new String[] { name };
            } else {
                return new String[] { };
            }
        } else {
            return null;
        }
    }

    /**
     * Runs on GetTokenTask's pool thread and makes a blocking delta request on the root.
     */
    private void refresh(Context context) {
        try {
            // A delta request with a null token asks for changes from the beginning; only the
            // "@delta.token" property of the raw JSON response is kept.
            JsonElement result = mClient.get().getDrive()
                    .getRoot()
                    .getDelta(null)
                    .buildRequest()
                    .get()
                    .getRawObject()
                    .get("@delta.token");
            // When the response has no delta token, the stored name and token are left unchanged.
            if (result != null) {
                setAccessTokenManually(context, result.getAsString());
            }
        } catch (OneDriveServiceException e) {
            // Only OneDriveServiceException is caught here; other exceptions propagate into
            // GetTokenTask.doInBackground.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean login(Context context, Context contextForLogin, int transmissionId,
                            CloudListener cloudListener) {
        // No sign-in happens here and true is always returned; isLoggedIn only becomes true once
        // setDevice has supplied a client.
        log("login(): [" + contextForLogin + "]");
        return true;
    }

    @Override
    protected boolean logout(Context context, int transmissionId, CloudListener cloudListener) {
        log("logout()");

        // Only logs and returns true; the client in mClient stays in place, so isLoggedIn is
        // unaffected.
        return true;
    }

    @Override
    protected boolean getDriveInfo(Context context, int transmissionId,
            CloudListener cloudListener) {
        log("getDriveInfo()");

        // Same contract as the other operations: false means the listener is never called, true
        // means a task was started and onReturn follows on the main thread when it finishes.
        if (isLoggedIn(context)) {
            new GetDriveInfoTask(transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean listFiles(Context context, CloudEntry parentFolder, String filenameExtensions,
            int transmissionId, CloudListener cloudListener) {
        log("listFiles()");

        if (isLoggedIn(context)) {
            // Unlike most operations, listFiles blocks until ListFilesTask finishes its background
            // work; onReturn is still delivered later through onPostExecute.
            mIsWaitingResponse = true;
            new ListFilesTask(parentFolder, filenameExtensions, transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFile(Context context, CloudEntry folder, String filename,
                              int transmissionId, CloudListener cloudListener) {
        log("getFile()");

        if (isLoggedIn(context)) {
            // Blocks in the same way as listFiles until GetFileByEntryTask clears the shared flag
            // on its return path.
            mIsWaitingResponse = true;
            new GetFileByEntryTask(folder, filename, transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFile(Context context, String parentFolderPath, String filename,
                              int transmissionId, CloudListener cloudListener) {
        log("getFile()");

        if (isLoggedIn(context)) {
            // Does not wait: GetFileByPathTask never touches mIsWaitingResponse, so this returns
            // as soon as the task is queued.
            new GetFileByPathTask(parentFolderPath, filename,
                    transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFile(Context context, String cloudEntryId, int transmissionId,
                              CloudListener cloudListener) {
        log("getFile()");

        if (isLoggedIn(context)) {
            // Does not wait; GetFileByIdTask fetches the item by id and reports through the
            // listener.
            new GetFileByIdTask(cloudEntryId, transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile,
            int transmissionId, CloudListener cloudListener) {
        log("downloadFile()");

        if (isLoggedIn(context)) {
            // The download uses the URL and size already stored in sourceFile, so no metadata
            // request is made first.
            new DownloadFileByEntryTask(targetFilePath, sourceFile, transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Streams the bytes at strUrl into targetPath in reads of up to 1024 bytes and reports
     * cumulative progress against fileSize. For a 2500-byte file with full reads, onProgress
     * receives 1024, 2048 and then 2500. It returns true once the stream is exhausted; URL, I/O
     * and security failures are logged and return false.
     */
    private boolean downloadFile(String strUrl, long fileSize, String targetPath,
                                    int transmissionId, CloudListener cloudListener) {
        try {
            URL url = new URL(strUrl);
            InputStream in = url.openStream();

            DataInputStream dis = new DataInputStream(in);

            int length = -1;
            byte[] buffer = new byte[1024];// buffer for portion of data from connection

            long currentSize = 0;
            // FileOutputStream creates or truncates targetPath, so an existing file there is
            // overwritten.
            FileOutputStream fos = new FileOutputStream(new File(targetPath));
            // The loop runs until read returns -1 at end of stream.
            while ((length = dis.read(buffer))>0){
                fos.write(buffer,0, length);
                // The running total is used only for progress, so it is kept only when a listener
                // exists.
                if (cloudListener != null) {
                    currentSize = currentSize + length;
                    cloudListener.onProgress(transmissionId, currentSize, fileSize);
                }
            }
            return true;
        } catch (MalformedURLException mue) {
            Log.e("SYNC getUpdate", "malformed url error", mue);
        } catch (IOException ioe) {
            Log.e("SYNC getUpdate", "io error", ioe);
        } catch (SecurityException se) {
            Log.e("SYNC getUpdate", "security error", se);
        }

        return false;

    }

    @Override
    protected boolean downloadFile(Context context, String targetFilePath,
                                   String cloudEntryId,
                                   int transmissionId,
                                   CloudListener cloudListener) {
        log("downloadFile()");

        if (isLoggedIn(context)) {
            // Unlike the entry variant, DownloadFileByIdTask first fetches the item to obtain a
            // download URL and size.
            new DownloadFileByIdTask(targetFilePath, cloudEntryId,
                                        transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean directUploadFile(Context context, CloudEntry targetParentFolder,
            String targetFilename, String sourceFilePath, int transmissionId,
            CloudListener cloudListener) {
        log("directUploadFile()");
        if (isLoggedIn(context)) {
            // Uses the same chunked UploadLargeFileTask as uploadFile, so both operations behave
            // identically.
            new UploadLargeFileTask(
                    targetParentFolder, targetFilename, sourceFilePath,
                    transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean uploadFile(Context context, CloudEntry targetParentFolder,
            String targetFilename, String sourceFilePath, int transmissionId,
            CloudListener cloudListener) {
        log("uploadFile()");
        if (isLoggedIn(context)) {
            // Same task as directUploadFile; the file goes through a chunked upload session rather
            // than a single request.
            new UploadLargeFileTask(
                    targetParentFolder, targetFilename, sourceFilePath,
                    transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean deleteFile(Context context, CloudEntry file, int transmissionId,
            CloudListener cloudListener) {
        log("deleteFile()");

        if (isLoggedIn(context)) {
            // DeleteFileTask waits on its own per-task flag rather than the shared static one.
            new DeleteFileTask(file, transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }

    }

    @Override
    protected boolean getFolder(Context context, CloudEntry parentFolder, String folderName,
            int transmissionId, CloudListener cloudListener) {
        log("getFolder()");

        if (isLoggedIn(context)) {
            // GetFolderByIdTask blocks inside doInBackground through getFolderListFromId, but this
            // method returns right after queuing it.
            new GetFolderByIdTask(context, parentFolder, folderName,
                    transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFolder(Context context, String parentFolderPath, String folderName,
            int transmissionId, CloudListener cloudListener) {
        log("getFolder()");

        if (isLoggedIn(context)) {
            // The path variant walks folder names from the root one request per segment before
            // looking for folderName.
            new GetFolderByPathTask(context, parentFolderPath, folderName,
                    transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean createFolder(Context context, CloudEntry parentFolder, String folderName,
            int transmissionId, CloudListener cloudListener) {
        log("createFolder()");

        if (isLoggedIn(context)) {
            // Creates folderName directly under parentFolder.mId with a single create request.
            new CreateFolderByIdTask(context, parentFolder, folderName,
                    transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean createFolder(Context context, String parentFolderPath, String folderName,
            int transmissionId, CloudListener cloudListener) {
        log("createFolder()");

        if (isLoggedIn(context)) {
            // The path variant creates any missing folders along parentFolderPath before creating
            // folderName.
            new CreateFolderByPathTask(context, parentFolderPath, folderName,
                    transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean createSharedLink(Context context, CloudEntry target, int transmissionId,
            CloudListener cloudListener) {
        log("createSharedLink()");

        if (isLoggedIn(context)) {
            // The task requests an "edit" link and passes its web URL string to onReturn.
            new CreateSharedLinkTask(target, transmissionId, cloudListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean destroySharedLink(Context context, CloudEntry target, int transmissionId,
            CloudListener cloudListener) {
        log("destroySharedLink()");

        // Only logs and returns true; no request is made and the listener is never called.
        return true;
    }


    // Store an instance of the credentials
    public static boolean storeToken(Context context, String token) {

        // Rejects a null context and a null or empty token with false before touching preferences.
        if (context == null || token == null || !(token.length() > 0)) {
            return false;
        }

        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCESS_TOKEN, token);

        return editor.commit();
    }

    /**
     * Returns null for a null context and also when no token has been stored.
     */
    protected static String loadToken(Context context) {

        if (context == null) {
            return null;
        }

        SharedPreferences platformPrefs =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return platformPrefs.getString(KEY_ACCESS_TOKEN, null);
    }

    // Store an instance of the credentials
    public static boolean storeName(Context context, String name) {

        // Same checks as storeToken, applied to the account name.
        if (context == null || name == null || !(name.length() > 0)) {
            return false;
        }

        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCESS_NAME, name);

        return editor.commit();
    }

    /**
     * Returns null for a null context and also when no name has been stored.
     */
    protected static String loadName(Context context) {

        if (context == null) {
            return null;
        }

        SharedPreferences platformPrefs =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return platformPrefs.getString(KEY_ACCESS_NAME, null);
    }

    /**
     * Fetches the drive once with a blocking request and caches it; synchronized so concurrent
     * first calls do not both start the fetch.
     */
    private synchronized static Drive getDrive() {
        if (mDrive == null) {
            mDrive = mClient.get().getDrive().buildRequest().get();
        }

        return mDrive;
    }

    /**
     * Builds CloudInfo from the cached drive; remaining space is total minus used. With total
     * 5,000,000,000 and used 1,000,000,000, the maximum file size is min(MAX_FILE_SIZE,
     * 4,000,000,000) = 4,000,000,000. When used exceeds total the result is clamped to 0, so
     * upload tasks reject any non-empty file with -4.
     */
    private CloudInfo getDriveInfo() throws IOException {
        CloudInfo cloudInfo = new CloudInfo();
        if (getDrive() != null) {
            cloudInfo.mServiceProvider = 8;
            cloudInfo.mDisplayName = getDrive().owner.user.displayName;
            cloudInfo.mTotalSpace = getDrive().quota.total;
            cloudInfo.mUsedSpace = getDrive().quota.used;
            long remainingSpace = cloudInfo.mTotalSpace - cloudInfo.mUsedSpace;
            cloudInfo.mMaxFileSize = Math.max(0, Math.min(MAX_FILE_SIZE, remainingSpace));

            return cloudInfo;
        } else {
            return null;
        }
    }

    /**
     * Returns the first entry from getFolderListFromId whose name matches folderName ignoring
     * case, or null; a null folderName throws once there is an entry to compare.
     */
    private CloudEntry getFolder(String parentFolderId, String folderName)
            throws IOException {
        List<CloudEntry> cloudEntryList = getFolderListFromId(parentFolderId);
        if (cloudEntryList != null) {
            for(CloudEntry entry:cloudEntryList){
                if (entry.mName.toLowerCase().equals(folderName.toLowerCase())) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Picks the children expansion string from the account type reported by the client's
     * authenticator.
     */
    private String getExpansionOptions(IOneDriveClient oneDriveClient) {
        switch (oneDriveClient.getAuthenticator().getAccountInfo().getAccountType()) {
            case MicrosoftAccount:
                return EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS;

            default:
                return EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED;
        }
    }

    /**
     * Makes one blocking request for folderId with children expanded, and only the children in the
     * first page are examined. Folders are skipped, files are kept when they pass the extension
     * filter, and the result is sorted by modification time, newest first. The returned list is
     * the same object stored in mCloudEntryList.
     */
    private ArrayList<CloudEntry> getFileListFromId(String folderId,
                                                    String fileNameExtension)
            throws IOException {

        // Both fields are replaced before the request, so a listing running at the same time on
        // another thread sees its list and filter swapped.
        mCloudEntryList = new ArrayList<CloudEntry>();
        mFileNameExtension = fileNameExtension;
        for (Item item : mClient.get().getDrive().getItems(folderId).buildRequest().expand(getExpansionOptions(mClient.get())).get().children.getCurrentPage()) {
            CloudEntry entry = new CloudEntry();
            entry.mServiceProvider = 8;
            entry.mName = item.name;

            // A date that fails to convert is logged and leaves the time unset; the entry is still
            // built and can still be listed.
            try {
                entry.mCreatedTime = CloudUtils.changeDateFormat(item.createdDateTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e) {
                e.printStackTrace();
                log("ParseException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log("Exception: " + e.getMessage());
            }
            try {
                entry.mModifiedTime = CloudUtils.changeDateFormat(item.lastModifiedDateTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e) {
                e.printStackTrace();
                log("ParseException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log("Exception: " + e.getMessage());
            }

            entry.mFileSize = item.size;
            entry.mAlternateLink = item.webUrl;
            entry.mDescription = item.description;
            entry.mHashCode = item.eTag;
            entry.mId = item.id;
            // Colons are removed from the parent path, so "/drive/root:/Docs" becomes
            // "/drive/root/Docs".
            entry.mPath = item.parentReference.path.replace(":", "");

            // Folders get the type "folder" and never enter the list, because the add calls are
            // only in the file branch.
            if (item.folder != null) {
                entry.mType = "folder";
            } else {

                entry.mType = item.file.mimeType;
                // toString on the JSON element keeps the surrounding quotes, which replace strips
                // before the URL is stored.
                entry.mDownloadUrl = item.getRawObject().get("@content.downloadUrl").toString().replace("\"", "");
                // without an extension filter every file is listed
                if (mFileNameExtension == null) {
                    mCloudEntryList.add(entry);
                } else if (item.name != null && item.name.toLowerCase().endsWith(mFileNameExtension)) {
                    mCloudEntryList.add(entry);
                }
            }
        }

        // Sorting is skipped for an empty list; the empty list is still returned.
        if (mCloudEntryList != null && mCloudEntryList.size() > 0) {

            Collections.sort(mCloudEntryList, CloudComparators.MODIFIED_TIME_DESC);
        }

        return mCloudEntryList;
    }

    /**
     * Issues an asynchronous request and sleeps until folderItemCallback clears the shared flag.
     * The request fetches the item folderId itself without expanding its children, so the list
     * holds at most that one item, and only when it is a folder.
     */
    private ArrayList<CloudEntry> getFolderListFromId(String folderId)
            throws IOException {

        mCloudEntryList = new ArrayList<CloudEntry>();
        // Clears the filter used by itemCallback; folderItemCallback does not read it.
        mFileNameExtension = "";

        mIsWaitingResponse = true;
        mClient.get().getDrive().getItems(folderId).buildRequest().get(folderItemCallback);

        while (mIsWaitingResponse) {
            SystemClock.sleep(1);
        }

        return mCloudEntryList;
    }

    /**
     * Converts an item that has a file facet whose mime type is null or not "folder"
     * (case-insensitive); anything else, including a plain folder, yields null. The size is run
     * through filterNull and clamped to at least 0, and dates that fail to convert stay unset.
     */
    private CloudEntry convertToCloudEntry(Item item) {
        if (item != null && item.file != null &&
                (item.file.mimeType == null ||
                        item.file.mimeType.compareToIgnoreCase("folder") != 0)) {

            CloudEntry entry = new CloudEntry();
            entry.mServiceProvider = 8;
            entry.mPath = item.parentReference.path.replace(":", "");
            entry.mName = item.name;
            entry.mId = item.id;
            entry.mFileSize =
                    Math.max(0, CloudUtils.filterNull(item.size));

            try {

                entry.mCreatedTime = CloudUtils.changeDateFormat(item.createdDateTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e) {
                e.printStackTrace();
                log("ParseException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log("Exception: " + e.getMessage());
            }
            try {
                entry.mModifiedTime = CloudUtils.changeDateFormat(item.lastModifiedDateTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e) {
                e.printStackTrace();
                log("ParseException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log("Exception: " + e.getMessage());
            }

            // Given the guard above, this branch is taken only for an item that carries both a
            // file facet and a folder facet.
            if (item.folder != null) {
                entry.mType = "folder";
            } else {
                entry.mType = item.file.mimeType;
                // Unlike getFileListFromId, the download URL is copied only when the raw object
                // contains it, so a missing URL leaves the field unset instead of throwing.
                if (item.getRawObject()!=null && item.getRawObject().get("@content.downloadUrl")!=null) {
                    entry.mDownloadUrl = item.getRawObject().get("@content.downloadUrl").toString().replace("\"", "");
                }
            }

            entry.mHashCode = item.eTag;
            entry.mAlternateLink = item.webUrl;
            entry.mDescription = item.description;
            entry.mAlternateLink = item.webUrl;

            return entry;
        } else {
            return null;
        }
    }

    /**
     * Converts an item with a folder facet and returns null for anything else; the parent path is
     * filled only when the parent reference and its path exist, so root-level results may have no
     * mPath.
     */
    private CloudEntry convertToCloudEntryForFolder(Item folder) {
        if (folder != null &&
                folder.folder != null) {

            CloudEntry entry = new CloudEntry();
            entry.mServiceProvider = 8;
            if (folder.parentReference != null) {
                if (folder.parentReference.path!=null ) {
                    // Colons are stripped here too, matching the path format that
                    // getFileListFromId produces.
                    entry.mPath = folder.parentReference.path.replace(":", "");
                }
            }
            entry.mName = folder.name;
            entry.mId = folder.id;
            entry.mFileSize =
                    Math.max(0, CloudUtils.filterNull(folder.size));
            try {

                entry.mCreatedTime = CloudUtils.changeDateFormat(folder.createdDateTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e) {
                e.printStackTrace();
                log("ParseException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log("Exception: " + e.getMessage());
            }
            try {
                entry.mModifiedTime = CloudUtils.changeDateFormat(folder.lastModifiedDateTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e) {
                e.printStackTrace();
                log("ParseException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log("Exception: " + e.getMessage());
            }

            if (folder.folder != null) {
                entry.mType = "folder";
            } else {
                entry.mType = folder.file.mimeType;
                entry.mDownloadUrl = folder.getRawObject().get("@content.downloadUrl").toString().replace("\"", "");
            }

            entry.mHashCode = folder.eTag;
            entry.mAlternateLink = folder.webUrl;
            entry.mDescription = folder.description;
            entry.mAlternateLink = folder.webUrl;


            return entry;
        } else {
            return null;
        }
    }

    /**
     * Background half of getAccessToken: it runs refresh when the client has a drive and then
     * releases the waiting caller.
     */
    private class GetTokenTask extends AsyncTask<Void, Long, Boolean> {
        private Context mContext;

        private GetTokenTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            if (mClient.get().getDrive()!=null) {
                refresh(mContext);
            }

            // Cleared only after refresh returns, so getAccessToken reads preferences after any
            // new delta token has been stored.
            mIsWaitingResponse = false;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "]");

            super.onPostExecute(result);
        }
    }

    /**
     * Refreshes the drive metadata and reports it as CloudInfo with status 0, or null with -1 and
     * a message.
     */
    private class GetDriveInfoTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudInfo mCloudInfo = new CloudInfo();
        private String mReturnMessage = "";

        private GetDriveInfoTask(int transmissionId, CloudListener cloudListener) {
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            try {
                if (mClient.get().getDrive()!=null) {
                    // Overwrites the cached drive with a fresh fetch, so the quota used by
                    // getDriveInfo below is current and not the first cached value.
                    mDrive = mClient.get().getDrive().buildRequest().get();
                }
                mCloudInfo = getDriveInfo();
                if (mCloudInfo != null) {
                    return true;
                } else {
                    // getDriveInfo returns null only when getDrive returned null.
                    mReturnMessage = "About is null.";

                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            // Result 0 carries the CloudInfo; any failure carries -1 and null with the stored
            // message.
            if (result) {
                mCloudListener.onReturn(mId,
                        0,
                        mReturnMessage,
                        mCloudInfo);
            } else {
                mCloudListener.onReturn(mId,
                        -1,
                        mReturnMessage,
                        null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Background half of listFiles; it must clear mIsWaitingResponse on every return path or
     * listFiles keeps sleeping.
     */
    private class ListFilesTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private String mFilenameExtensions;
        private CloudEntry mParentFolder;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";
        private ArrayList<CloudEntry> mCloudEntryList;

        private ListFilesTask(CloudEntry parentFolder, String filenameExtensions,
                int transmissionId, CloudListener cloudListener) {
            this.mParentFolder = parentFolder;
            this.mFilenameExtensions = filenameExtensions;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            try {
                // A missing parent folder or parent id lists the drive root.
                if (mParentFolder == null || mParentFolder.mId == null) {
                    mCloudEntryList = getFileListFromId(ROOT_ID, mFilenameExtensions);
                } else {
                    mCloudEntryList = getFileListFromId(mParentFolder.mId, mFilenameExtensions);
                }
                // The flag is cleared before the return, so listFiles resumes while this task
                // still has onPostExecute to run.
                mIsWaitingResponse = false;
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();

                // An IOException whose message contains "404" becomes -5; every other failure
                // becomes -1.
                if (mReturnMessage.contains("404")) {
                    mIsWaitingResponse = false;
                    return -5;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }
            mIsWaitingResponse = false;
            return -1;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");

            // The list is null when the listing threw, and is otherwise the sorted, filtered list
            // even when it is empty.
            mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntryList);
            super.onPostExecute(ret);
        }
    }

    /**
     * Lists every file in the parent folder and keeps the first whose name matches ignoring case.
     * It returns 0 even when nothing matches, so the listener then receives a null entry with
     * status 0.
     */
    private class GetFileByEntryTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private String mFileName;
        private CloudEntry mParentFolder;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileByEntryTask(CloudEntry parentFolder, String filename,
                int transmissionId, CloudListener cloudListener) {
            this.mParentFolder = parentFolder;
            this.mFileName = filename;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            try {
                // A null parent folder throws NullPointerException, which the general catch turns
                // into -1.
                ArrayList<CloudEntry> entryList = getFileListFromId(mParentFolder.mId, null);
                if (entryList != null) {
                    for (CloudEntry entry : entryList) {
                        if (entry.mName != null && entry.mName.length() > 0 &&
                                entry.mName.toLowerCase().equals(mFileName.toLowerCase())) {
                            mCloudEntry = entry;
                            break;
                        }
                    }

                    // The flag is cleared here and on every failure path so getFile, which is
                    // waiting, can resume.
                    mIsWaitingResponse = false;
                    return 0;
                } else {
                    mReturnMessage = "Fail to get entry list.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                if (mReturnMessage.contains("404")) {
                    mIsWaitingResponse = false;
                    return -5;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }
            // Reached when listing failed or threw something other than a 404; both lead to -1.
            mIsWaitingResponse = false;
            return -1;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
            super.onPostExecute(ret);
        }
    }

    private class GetFileByPathTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private String mFileName;
        private String mParentFolderPath;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mFolderName;

        private String mReturnMessage = "";
        private ArrayList<CloudEntry> mFolderCloudEntry = new ArrayList<CloudEntry>();
        final DefaultCallback<Item> folderItemCallback = new DefaultCallback<Item>(mContextForAuthForLogin) {

            @Override
            public void success(Item item) {

                if (item != null) {
                    CloudEntry entry = convertToCloudEntryForFolder(item);
                    if (entry != null) {
                        if (entry.mName!=null && entry.mName.compareToIgnoreCase(mFolderName) == 0) {
                            mFolderCloudEntry.add(entry);
                        }
                    }

                }

                mIsWaitingResponse = false;
            }
        };
        /**
         * Resolves parentFolderPath by folder names from the root, then finds filename in that
         * folder; the file is returned only when both are found.
         */
        private GetFileByPathTask(String parentFolderPath, String filename,
                int transmissionId, CloudListener cloudListener) {
            this.mParentFolderPath = parentFolderPath;
            this.mFileName = filename;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            try {
                // A leading "/root" is dropped, so "/root/Docs/Work" becomes "/Docs/Work"; replace
                // removes every occurrence of "/root", not just the first.
                if (mParentFolderPath.startsWith("/" + ROOT_ID)) {
                    mParentFolderPath = mParentFolderPath.replace("/" + ROOT_ID, "");
                }
                Item parentFolder = null;
                // The root is fetched with its children expanded, because the walk below scans the
                // children of each level.
                Item root = mClient.get().getDrive().getItems(ROOT_ID).buildRequest().expand(getExpansionOptions(mClient.get())).get();
                parentFolder = root;
                // "/Docs/Work" splits into "", "Docs" and "Work"; the empty first element is why
                // the loop starts at index 1. A path of "" or "/" skips the loop, leaving
                // folderEntry null, so the root itself cannot be the parent.
                String[] pathList = mParentFolderPath.split("/");
                CloudEntry folderEntry = null;
                // A segment with no matching child ends the walk, so folderEntry stays null. Only a
                // match on the last segment sets folderEntry.
                for (int i = 1; i < pathList.length; i++) {
                    Item searchedFolder = parentFolder;
                    for (Item item : parentFolder.children.getCurrentPage()) {
                        if (item.name.compareToIgnoreCase(pathList[i]) == 0) {
                            if (i == pathList.length - 1) {
                                folderEntry = convertToCloudEntryForFolder(item);
                            } else {
                                // Intermediate segments fetch the matching child with its children
                                // expanded so the next segment can be matched; only the first page
                                // of children is searched.
                                parentFolder = mClient.get().getDrive().getItems(item.id).buildRequest().expand(getExpansionOptions(mClient.get())).get();
                            }
                            break;
                        }
                    }
                    // The loop stops when nothing moved it to a new folder; this also stops it
                    // after the last segment, where a match fills folderEntry without changing
                    // parentFolder.
                    if (parentFolder == searchedFolder)
                        break;
                }
                if (folderEntry != null) {
                    // Lists every file in the resolved folder with no extension filter and keeps
                    // the first whose name matches ignoring case.
                    ArrayList<CloudEntry> entryList = getFileListFromId(folderEntry.mId, null);
                    if (entryList != null) {
                        for (CloudEntry entry : entryList) {
                            if (entry.mName != null && entry.mName.length() > 0 &&
                                    entry.mName.toLowerCase().equals(mFileName.toLowerCase())) {
                                mCloudEntry = entry;
                                break;
                            }
                        }

                        if (mCloudEntry != null) {
                            return 0;
                        }
                    } else {
                        mReturnMessage = "Fail to get entry list.";
                    }
                }
                // Reached when the folder was not found or the file was not in it, and replaces
                // any earlier "Fail to get entry list." message.
                mReturnMessage = "Invalid path.";
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                // No wait flag is cleared here because getFile by path does not block on this
                // task.
                if (mReturnMessage.contains("404")) {
                    return -5;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
            super.onPostExecute(ret);
        }
    }

    /**
     * Fetches a single item by id and converts it as a file; a folder id converts to null and
     * reports -1.
     */
    private class GetFileByIdTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private String mFileId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileByIdTask(String fileId,
                int transmissionId, CloudListener cloudListener) {
            this.mFileId = fileId;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            // Not wrapped in try, so an exception from the SDK leaves doInBackground without
            // setting a status.
            Item newFile = mClient.get().getDrive().getItems(mFileId).buildRequest().get();
            if (newFile != null) {
                mCloudEntry = convertToCloudEntry(newFile);
            }

            if (mCloudEntry != null) {
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
            super.onPostExecute(ret);
        }
    }

    /**
     * Downloads using the URL and size already stored in the given entry; the listener receives a
     * null entry with either status.
     */
    private class DownloadFileByEntryTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private String mTargetFilePath;
        private CloudEntry mSourceFile;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private DownloadFileByEntryTask(String targetFilePath, CloudEntry sourceFile,
                int transmissionId, CloudListener cloudListener) {
            this.mTargetFilePath = targetFilePath;
            this.mSourceFile = sourceFile;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            // The result of the private downloadFile maps to 0 or -1; mReturnMessage is never set,
            // so the message is empty either way.
            return downloadFile(mSourceFile.mDownloadUrl, mSourceFile.mFileSize, mTargetFilePath,
                                        mId, mCloudListener) ?
                    0 : -1;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
            super.onPostExecute(ret);
        }
    }

    /**
     * Fetches the item by id first to obtain a download URL and size, then streams it to the
     * target path.
     */
    private class DownloadFileByIdTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private String mTargetFilePath;
        private String mCloudEntryId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private DownloadFileByIdTask(String targetFilePath, String cloudEntryId,
                int transmissionId, CloudListener cloudListener) {
            this.mTargetFilePath = targetFilePath;
            this.mCloudEntryId = cloudEntryId;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            Item newFile = mClient.get().getDrive().getItems(mCloudEntryId).buildRequest().get();
            if (newFile!=null) {
                mCloudEntry = convertToCloudEntry(newFile);
            } else {
                // An item that could not be fetched ends with -1 before any progress is reported.
                return -1;
            }
            if (mCloudEntry!=null) {
                // Reports 0 bytes of the known size first, so the listener learns the total before
                // the first chunk arrives.
                mCloudListener.onProgress(mId, 0, mCloudEntry.mFileSize);

                return downloadFile(mCloudEntry.mDownloadUrl, mCloudEntry.mFileSize, mTargetFilePath, mId, mCloudListener) ?
                        0 : -1;
            }
            else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
            super.onPostExecute(ret);
        }
    }

    /**
     * Chunked upload: it checks that the source exists and fits within the drive's maximum file
     * size, opens an upload session for a path resolved under the drive root, and waits for the
     * SDK callback. Status is 0 after the upload finishes, -4 when the file is too large and -1
     * for a missing file, missing drive info or I/O error.
     */
    private class UploadLargeFileTask  extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private String mSourceFilePath;
        private CloudEntry mTargetParentFolder;
        private String mTargetFileName;
        private CloudListener mCloudListener;

        private String mReturnMessage = "";
        private CloudEntry mCloudEntry = null;

        private UploadLargeFileTask(CloudEntry targetParentFolder, String targetFilename,
                String sourceFilePath, int transmissionId, CloudListener cloudListener) {
            this.mTargetParentFolder = targetParentFolder;
            this.mTargetFileName = targetFilename;
            this.mSourceFilePath = sourceFilePath;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            try {
                // The shared flag is set before any work, and the SDK callback below clears it.
                mIsWaitingResponse = true;
                File file = new File(mSourceFilePath);
                if (file.exists()) {
                    CloudInfo driveInfo;
                    driveInfo = getDriveInfo();
                    if (driveInfo != null) {
                        // Files larger than mMaxFileSize from getDriveInfo give -4 without opening
                        // the file.
                        if (file.length() <= driveInfo.mMaxFileSize) {
                            final InputStream fs = new FileInputStream(file);

                            // The size passed to the upload provider is whatever available()
                            // reports on the freshly opened stream.
                            final int bufferSize = fs.available();
                            // "fail" makes the service reject the upload when an item with the
                            // same name already exists at the target path.
                            final QueryOption option = new QueryOption("@name.conflictBehavior", "fail");


                            // The target is the last segment of the parent's path, then the
                            // parent's name, then the file name. For mPath "/drive/root/Docs",
                            // name "Work" and file "a.txt" it is "Docs/Work/a.txt", resolved under
                            // the drive root.
                            String targetFolderPath = mTargetParentFolder.mPath;
                            String[] pathList = targetFolderPath.split("/");
                            String targetPath = mTargetParentFolder.mName + "/" + mTargetFileName;
                            // split drops trailing empty strings, so only an mPath made entirely
                            // of slashes, such as "/", gives zero segments and keeps the shorter
                            // "Work/a.txt" form.
                            if (pathList.length > 0) {
                                targetPath = pathList[pathList.length-1] + "/" + mTargetParentFolder.mName + "/" + mTargetFileName;
                            }

                            // Progress is forwarded to the listener; success converts the uploaded
                            // item, while failure only releases the wait. doInBackground still
                            // returns 0 after a failure, and the listener then receives a null
                            // entry.
                            final IProgressCallback<Item> callback = new IProgressCallback<Item>() {
                                @Override
                                public void progress(long current, long max) {
                                    mCloudListener.onProgress(mId, current, max);
                                }

                                @Override
                                public void success(Item file) {
                                    mCloudEntry = convertToCloudEntry(file);
                                    mIsWaitingResponse = false;
                                }

                                @Override
                                public void failure(ClientException ex) {
                                    mIsWaitingResponse = false;
                                }
                            };
                            // Opens an upload session for the item path and hands the open stream
                            // to the SDK's chunked upload provider, which calls the callback
                            // above.
                            mClient.get().getDrive().getRoot().getItemWithPath(targetPath)
                                    .getCreateSession(new ChunkedUploadSessionDescriptor()).buildRequest().post()
                                    .createUploadProvider(mClient.get(), fs, bufferSize, Item.class)
                                    .upload(Collections.singletonList(option), callback, 655360, 5);
                            // Sleeps in 1 ms steps until the callback clears the shared flag; the
                            // stream is closed only afterwards because the provider reads from it
                            // while uploading.
                            while(mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }

                            fs.close();

                            return 0;
                        } else {
                            return -4;
                        }
                    } else {
                        mReturnMessage = "Fail to get drive info.";
                    }
                } else {
                    mReturnMessage = "File does not exist.";
                }

            } catch (FileNotFoundException e) {
                // The exception message is read but not kept, so these failures reach the listener
                // as -1 with an empty message.
                e.getMessage();
            } catch (IOException e) {
                e.getMessage();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
            super.onPostExecute(ret);
        }
    }

    /**
     * Single-request variant: it reads the whole file into memory and PUTs it as the content of a
     * child named targetFilename under the parent id, with the same size check and status codes as
     * UploadLargeFileTask.
     */
    private class UploadFileTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private String mSourceFilePath;
        private CloudEntry mTargetParentFolder;
        private String mTargetFileName;
        private CloudListener mCloudListener;

        private String mReturnMessage = "";
        private CloudEntry mCloudEntry = null;

        private UploadFileTask(CloudEntry targetParentFolder, String targetFilename,
                String sourceFilePath, int transmissionId, CloudListener cloudListener) {
            this.mTargetParentFolder = targetParentFolder;
            this.mTargetFileName = targetFilename;
            this.mSourceFilePath = sourceFilePath;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            try {
                mIsWaitingResponse = true;
                File file = new File(mSourceFilePath);
                if (file.exists()) {
                    CloudInfo driveInfo;
                    driveInfo = getDriveInfo();
                    if (driveInfo != null) {
                        if (file.length() <= driveInfo.mMaxFileSize) {
                            FileInputStream fileInputStream = new FileInputStream(file);

                            // The array is sized from available() and filled by one read call,
                            // then the stream is closed before the request starts.
                            final byte[] bytes = new byte[fileInputStream.available()];
                            fileInputStream.read(bytes);

                            fileInputStream.close();

                            // Upload a file
                            final QueryOption option = new QueryOption("@name.conflictBehavior", "fail");
                            // The child is addressed through byId with the file name, and the
                            // conflict option goes onto the content request.
                            mClient.get().getDrive()
                                    .getItems(mTargetParentFolder.mId)
                                    .getChildren()
                                    .byId(mTargetFileName)
                                    .getContent()
                                    .buildRequest(Collections.singletonList(option))
                                    .put(bytes, new IProgressCallback<Item>(){
                                        @Override
                                        public void success(final Item file) {
                                            mCloudEntry = convertToCloudEntry(file);
                                            mIsWaitingResponse = false;
                                        }

                                        @Override
                                        public void failure(final ClientException ex) {
                                            mIsWaitingResponse = false;
                                        }

                                        @Override
                                        public void progress(final long current, final long max) {
                                            mCloudListener.onProgress(mId, current, max);
                                        }
                                    });
                            // Waits on the shared flag, which all three callback methods clear;
                            // status is 0 whether the PUT succeeded or failed.
                            while(mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }
                            return 0;
                        } else {
                            return -4;
                        }
                    } else {
                        mReturnMessage = "Fail to get drive info.";
                    }
                } else {
                    mReturnMessage = "File does not exist.";
                }

            } catch (FileNotFoundException e) {
                e.getMessage();
            } catch (IOException e) {
                e.getMessage();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");

            mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
            super.onPostExecute(ret);
        }
    }

    /**
     * Deletes the item by id and waits on a per-task flag, so it does not depend on the shared
     * static flag.
     */
    private class DeleteFileTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudEntry mFile;
        private CloudListener mCloudListener;

        private String mReturnMessage = "";
        private boolean mIsSuccess = false;
        private boolean mIsWaiting = true;

        private DeleteFileTask(CloudEntry file, int transmissionId, CloudListener cloudListener) {
            this.mFile = file;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            mIsSuccess = false;
            // The delete is asynchronous; the callback records whether it succeeded and then
            // releases the loop below.
            mClient.get().getDrive().getItems(mFile.mId).buildRequest().delete(new DefaultCallback<Void>(mContextForAuthForLogin) {
                @Override
                public void success(Void result) {
                    mIsSuccess = true;
                    mIsWaiting = false;
                }

                @Override
                public void failure(ClientException ex) {
                    mIsSuccess = false;
                    mIsWaiting = false;
                }
            });

            // Polls every 10 ms on the pool thread until either callback method runs.
            while (mIsWaiting) {
                SystemClock.sleep(10);
            }

            // The outcome comes only from the callback; mReturnMessage is never set, so the
            // listener always gets an empty message.
            return mIsSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            log("[" + isSuccess + "][" + mReturnMessage + "]");

            if (isSuccess) {
                mCloudListener.onReturn(mId, 0, mReturnMessage, null);
            } else {
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            }
            super.onPostExecute(isSuccess);
        }
    }

    /**
     * Looks up folderName through getFolderListFromId on the parent's id and keeps the first entry
     * whose name matches ignoring case. It returns true even without a match, so the listener can
     * receive 0 with a null entry.
     */
    private class GetFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private Context mContext;
        private CloudEntry mParentFolder;
        private String mFolderName;
        private CloudListener mCloudListener;

        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFolderByIdTask(Context context, CloudEntry parentFolder, String folderName,
                int transmissionId, CloudListener cloudListener) {
            this.mContext = context;
            this.mParentFolder = parentFolder;
            this.mFolderName = folderName;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            try {
                // A null parent folder throws NullPointerException, which the general catch
                // reports as -1 with its message.
                ArrayList<CloudEntry> entryList = getFolderListFromId(mParentFolder.mId);
                if (entryList != null) {
                    for (CloudEntry entry : entryList) {
                        if (entry.mName != null && entry.mName.length() > 0 &&
                                entry.mName.toLowerCase().equals(mFolderName.toLowerCase())) {
                            mCloudEntry = entry;
                            break;
                        }
                    }

                    return true;
                } else {
                    mReturnMessage = "Fail to get entry list.";
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            if (result) {
                mCloudListener.onReturn(mId,
                        0,
                        mReturnMessage,
                        mCloudEntry);
            } else {
                // onPostExecute runs on the main thread, which is what allows the Toast; it is
                // shown only when the failure message mentions "accessDenied".
                if (mReturnMessage != null && mReturnMessage.contains("accessDenied")) {
                    Toast.makeText(mContext, mContext.getResources().getString
                            (R.string.Stor_CloudStorage_AccessDenied), Toast.LENGTH_SHORT).show();
                }
                mCloudListener.onReturn(mId,
                        -1,
                        mReturnMessage, null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Walks parentFolderPath from the root as GetFileByPathTask does, then fetches the resolved
     * folder with its children and returns the child named folderName, matched ignoring case, with
     * true.
     */
    private class GetFolderByPathTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private Context mContext;
        private String mParentFolderPath;
        private String mFolderName;
        private CloudListener mCloudListener;

        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFolderByPathTask(Context context, String parentFolderPath, String folderName,
                int transmissionId, CloudListener cloudListener) {
            this.mContext = context;
            this.mParentFolderPath = parentFolderPath;
            this.mFolderName = folderName;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            try {
                if (mParentFolderPath.startsWith("/" + ROOT_ID)) {
                    // Strips "/root" the same way as the other path tasks, so "/root" alone
                    // becomes an empty path and resolves to no folder.
                    mParentFolderPath = mParentFolderPath.replace("/" + ROOT_ID, "");
                }
                Item parentFolder = null;
                Item root = mClient.get().getDrive().getItems(ROOT_ID).buildRequest().expand(getExpansionOptions(mClient.get())).get();
                parentFolder = root;
                CloudEntry folderEntry = null;
                String[] pathList = mParentFolderPath.split("/");
                for (int i = 1; i < pathList.length; i++) {
                    Item searchedFolder = parentFolder;
                    for (Item item : parentFolder.children.getCurrentPage()) {
                        if (item.name.compareToIgnoreCase(pathList[i]) == 0) {
                            if (i == pathList.length - 1) {
                                folderEntry = convertToCloudEntryForFolder(item);
                            } else {
                                parentFolder = mClient.get().getDrive().getItems(item.id).buildRequest().expand(getExpansionOptions(mClient.get())).get();
                            }
                            break;
                        }
                    }
                    // An unmatched segment ends the walk, so folderEntry stays null.
                    if (parentFolder == searchedFolder)
                        break;
                }

                if (folderEntry!=null) {
                    // convertToCloudEntryForFolder keeps only the id, so the resolved folder is
                    // fetched again to get its children.
                    Item parentForFolderCreation = mClient.get().getDrive().getItems(folderEntry.mId).buildRequest().expand(getExpansionOptions(mClient.get())).get();
                    if (parentForFolderCreation!=null) {
                        for (Item item: parentForFolderCreation.children.getCurrentPage()) {
                            if (item.name.compareToIgnoreCase(mFolderName) == 0) {
                                mCloudEntry = convertToCloudEntryForFolder(item);
                                mReturnMessage = "";
                                return true;
                            }
                        }

                    }

                }

                // Reached when the path or the folder could not be found; a match returns earlier
                // with an empty message.
                mReturnMessage = "Invalid path.";
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            if (result) {
                mCloudListener.onReturn(mId,
                        0,
                        mReturnMessage,
                        mCloudEntry);
            } else {
                if (mReturnMessage != null && mReturnMessage.contains("accessDenied")) {
                    Toast.makeText(mContext, mContext.getResources().getString
                            (R.string.Stor_CloudStorage_AccessDenied), Toast.LENGTH_SHORT).show();
                }
                mCloudListener.onReturn(mId,
                        -1,
                        mReturnMessage, null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Creates folderName as a child of the given parent by posting an Item that has only a name
     * and an empty folder facet.
     */
    private class CreateFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private Context mContext;
        private CloudEntry mParentFolder;
        private String mFolderName;
        private CloudListener mCloudListener;

        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private CreateFolderByIdTask(Context context, CloudEntry parentFolder, String folderName,
                int transmissionId, CloudListener cloudListener) {
            this.mContext = context;
            this.mParentFolder = parentFolder;
            this.mFolderName = folderName;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            Item i = new Item();
            i.name = mFolderName;
            i.folder = new Folder();
            // Not wrapped in try, so an SDK exception or a null parent leaves doInBackground
            // without a result.
            Item newFolder = mClient.get().getDrive().getItems(mParentFolder.mId).getChildren().buildRequest().create(i);
            if (newFolder!=null) {
                mCloudEntry = convertToCloudEntryForFolder(newFolder);
            } else {
                return false;
            }

            // convertToCloudEntryForFolder returns null only when the created item has no folder
            // facet, which becomes a failure.
            if (mCloudEntry!=null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log("[" + result + "][" + mReturnMessage + "]");

            if (result) {
                mCloudListener.onReturn(mId,
                        0,
                        mReturnMessage,
                        mCloudEntry);
            } else {
                if (mReturnMessage != null && mReturnMessage.contains("accessDenied")) {
                    Toast.makeText(mContext, mContext.getResources().getString
                            (R.string.Stor_CloudStorage_AccessDenied), Toast.LENGTH_SHORT).show();
                }
                mCloudListener.onReturn(mId,
                        -1,
                        mReturnMessage, null);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Walks parentFolderPath from the root, creating each missing segment, and then creates
     * folderName inside the last folder. It returns 0 with the new folder, -6 with the existing
     * folder when folderName is already there, or -1 with a message.
     */
    private class CreateFolderByPathTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private Context mContext;
        private String mParentFolderPath;
        private String mFolderName;
        private CloudListener mCloudListener;

        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private CreateFolderByPathTask(Context context, String parentFolderPath, String folderName,
                int transmissionId, CloudListener cloudListener) {
            this.mContext = context;
            this.mParentFolderPath = parentFolderPath;
            this.mFolderName = folderName;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            try {
                if (mParentFolderPath.startsWith("/" + ROOT_ID)) {
                    // "/root/A/B" becomes "/A/B", which splits into "", "A" and "B"; only elements
                    // from index 1 are folder names.
                    mParentFolderPath = mParentFolderPath.replace("/" + ROOT_ID, "");
                }
                Item parentFolder = null;
                Item root = mClient.get().getDrive().getItems(ROOT_ID).buildRequest().expand(getExpansionOptions(mClient.get())).get();
                parentFolder = root;
                String[] pathList = mParentFolderPath.split("/");
                for (int i = 1; i < pathList.length; i++) {
                    boolean bFind = false;
                    // A folder created earlier in this walk has no expanded children, so every
                    // later segment under it is treated as missing and created. For "/A/B" with A
                    // absent, A is created at the root and B inside the new A.
                    if (parentFolder.children!=null) {
                        Iterator<Item> childrenList = parentFolder.children.getCurrentPage().iterator();
                        while (childrenList.hasNext()) {
                            Item item = childrenList.next();
                            if (item.name.compareToIgnoreCase(pathList[i]) == 0) {
                                if (i == pathList.length - 1) {
                                    // On the last segment the match is kept as the final parent
                                    // and the walk does not descend further.
                                    mCloudEntry = convertToCloudEntryForFolder(item);
                                    bFind = true;
                                    break;
                                } else {
                                    parentFolder = mClient.get().getDrive().getItems(item.id).buildRequest().expand(getExpansionOptions(mClient.get())).get();
                                    bFind = true;
                                    break;
                                }
                            }
                        }

                    }
                    // A missing segment is created under the current parent; when the service
                    // returns nothing the walk stops with -1.
                    if (!bFind) {
                        Item i1 = new Item();
                        i1.name = pathList[i];
                        i1.folder = new Folder();
                        Item newFolder = mClient.get().getDrive().getItems(parentFolder.id).getChildren().buildRequest().create(i1);
                        if (newFolder!=null) {
                            parentFolder = newFolder;
                            if (i == pathList.length - 1) {
                                mCloudEntry = convertToCloudEntryForFolder(newFolder);
                            }
                        } else {
                            mReturnMessage = "Invalid path.";
                            return -1;
                        }

                    }
                }

                // mCloudEntry is still null when the path had no segments, as with "/root" or "/",
                // so that case ends as "Invalid path."
                if (mCloudEntry!=null) {
                    // A folder of that name that already exists is returned with -6.
                    Item last = mClient.get().getDrive().getItems(mCloudEntry.mId).buildRequest().expand(getExpansionOptions(mClient.get())).get();
                    // Only the first page of the final parent's children is checked for an
                    // existing folder of that name.
                    for (Item child : last.children.getCurrentPage()) {
                        if (child.name.compareToIgnoreCase(mFolderName) == 0) {
                            mCloudEntry = convertToCloudEntryForFolder(child);
                            return -6;
                        }
                    }
                    Item i = new Item();
                    i.name = mFolderName;
                    i.folder = new Folder();
                    Item newFolder = mClient.get().getDrive().getItems(mCloudEntry.mId).getChildren().buildRequest().create(i);
                    // The assignment inside the condition replaces mCloudEntry with the new
                    // folder, which is what a 0 result reports.
                    if (newFolder!=null && (mCloudEntry = convertToCloudEntryForFolder(newFolder)) != null) {
                        mReturnMessage = "";
                        return 0;
                    }
                }

                mReturnMessage = "Invalid path.";
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log("[" + result + "][" + mReturnMessage + "]");

            // Status 0 and -6 both pass the folder entry; -1 passes null and may show the
            // access-denied Toast first.
            switch(result) {
                case 0:
                mCloudListener.onReturn(mId,
                        0,
                        mReturnMessage,
                        mCloudEntry);
                    break;
                case -1:
                if (mReturnMessage != null && mReturnMessage.contains("accessDenied")) {
                    Toast.makeText(mContext, mContext.getResources().getString
                            (R.string.Stor_CloudStorage_AccessDenied), Toast.LENGTH_SHORT).show();
                }
                    mCloudListener.onReturn(mId,
                            -1,
                            mReturnMessage, null);
                    break;
                case -6:
                    mCloudListener.onReturn(mId,
                            -6,
                            mReturnMessage,
                            mCloudEntry);
                    break;
                default:
                    break;

            }



            super.onPostExecute(result);
        }
    }

    /**
     * Requests an "edit" sharing link for the entry's id and reports its web URL string as the
     * payload.
     */
    private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private CloudEntry mFile;
        private CloudListener mCloudListener;
        private String mSharedLink = null;
        private String mReturnMessage = "";

        private CreateSharedLinkTask(CloudEntry file, int transmissionId,
                CloudListener cloudListener) {
            this.mFile = file;
            this.mId = transmissionId;
            this.mCloudListener = cloudListener;
        }

        @Override
        protected Integer doInBackground(Void... Unused) {
            // Not wrapped in try; a response without a link or web URL gives -1.
            Permission linkResult = mClient.get().getDrive().getItems(mFile.mId).getCreateLink("edit").buildRequest().create();
            if (linkResult!=null && linkResult.link!=null && linkResult.link.webUrl!=null) {
                mSharedLink = linkResult.link.webUrl;
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer ret) {
            log("[" + ret + "][" + mReturnMessage + "]");
            // The payload is the link string on 0 and null on -1; no other status is produced.
            switch(ret) {
                case 0:
                    mCloudListener.onReturn(mId, ret, mReturnMessage, mSharedLink);
                    break;
                case -1:
                    mCloudListener.onReturn(mId, ret, mReturnMessage, null);
                    break;

                default:
                    break;
            }
            super.onPostExecute(ret);
        }
    }

    /**
     * Callback that converts an item as a file and appends it to mCloudEntryList when its last
     * dot-separated part equals mFileNameExtension ignoring case, or always when checkValidString
     * rejects the filter. "photo.JPG" with filter "jpg" splits into "photo" and "JPG" and matches;
     * "README" has one part and never matches. It clears the shared flag either way.
     */
    final DefaultCallback<Item> itemCallback = new DefaultCallback<Item>(mContextForAuthForLogin) {

        @Override
        public void success(Item item) {

            if (item != null) {
                CloudEntry entry = convertToCloudEntry(item);
                if (entry != null) {
                    if (entry.mName!=null) {
                        // The split pattern is an escaped dot because split takes a regular
                        // expression.
                        String[] typeArray = entry.mName.split("\\.");
                        if (CloudUtils.checkValidString(mFileNameExtension)) {
                            if (typeArray.length > 1 && typeArray[typeArray.length - 1].toLowerCase().equals(mFileNameExtension.toLowerCase())) {
                                mCloudEntryList.add(entry);
                            }
                        } else {
                            mCloudEntryList.add(entry);
                        }
                    }

                }

            }

            mIsWaitingResponse = false;
        }
    };

    /**
     * Used by getFolderListFromId: it appends the item when it converts to a folder entry and then
     * clears the shared flag that getFolderListFromId is sleeping on.
     */
    final DefaultCallback<Item> folderItemCallback = new DefaultCallback<Item>(mContextForAuthForLogin) {

        @Override
        public void success(Item item) {

            if (item != null) {
                CloudEntry entry = convertToCloudEntryForFolder(item);
                if (entry != null) {
                    mCloudEntryList.add(entry);
                }

            }

            mIsWaitingResponse = false;
        }
    };
}
