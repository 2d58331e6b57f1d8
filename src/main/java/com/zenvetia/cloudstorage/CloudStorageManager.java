/*
 * Routes cloud storage requests from the app to one provider backend, chosen through a
 * process-wide static provider code that setServiceProvider must set first. getServiceInstance
 * maps that code to a backend singleton. Each public operation checks the backend, context,
 * listener and arguments, normalizes paths and names with CloudUtils, and then delegates,
 * returning false when any check fails. Login for the five listed providers, and logout for
 * OneDrive, instead store the auth context, request id and listener on the backend and start
 * CloudStorageActivity with an action code in the intent. The boolean result only reports whether
 * the checks passed and the backend call or activity launch happened.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class CloudStorageManager {
    //***************************************************************
    // Log Func
    //***************************************************************
    private static void log(String message) {
        // Tags each message with the fully qualified class name. Concatenating with an empty
        // string turns a null message into the text null instead of passing null to Log.d.
        Log.d(CloudStorageManager.class.getName(), "" + message);
    }

    /**
     * Integer codes for setServiceProvider. getServiceInstance resolves only DROPBOX,
     * GOOGLE_DRIVE, DROPBOX_V2, GOOGLE_DRIVE_SIGN_IN and ONE_DRIVE; every other code, NONE
     * included, makes the null-checked operations fail.
     */
    public static class ServiceProvider {
        public static final int NONE = 0;
        public static final int DROPBOX = 1;
        public static final int BAIDU_CLOUD = 2;
        public static final int GOOGLE_DRIVE = 3;
        public static final int HUAWEI_DBANK = 4;
        public static final int WEIBO_VDISK = 5;
        public static final int DROPBOX_V2 = 6;
        public static final int GOOGLE_DRIVE_SIGN_IN = 7;
        public static final int ONE_DRIVE = 8;
    }

    //***************************************************************
    // Object
    //***************************************************************
    private static CloudStorageManager mInstance = new CloudStorageManager();
    /**
     * Shared by every caller, and also read by CloudUtils.checkValidFile and checkValidFolder,
     * which reject entries tagged with a different provider. After a change, entries created under
     * the old provider no longer pass those checks.
     */
    protected static int mServiceProvider = ServiceProvider.NONE;
    /**
     * Intent extra key that carries one of the Action codes to CloudStorageActivity.
     */
    protected static final String INTENT_ACTION = "com_zenvetia_cloudstorage_intent_action";
    /**
     * Written only by setTheme and returned by getTheme; it is 0 until setTheme is called.
     */
    protected static int mTheme = 0;

    /**
     * Private so that the eagerly created mInstance is the only instance. All state is static, so
     * the instance only gives callers a handle for the non-static methods.
     */
    private CloudStorageManager() {
    }

    public static CloudStorageManager getInstance() {
        return mInstance;
    }

    /**
     * Resolves the backend afresh from mServiceProvider on every call, so a provider change takes
     * effect on the next operation. Codes without a case give null, which each caller treats as
     * failure.
     */
    protected CloudBase getServiceInstance() {
        CloudBase serviceInstance = null;
        switch (mServiceProvider) {
            case ServiceProvider.DROPBOX:
                serviceInstance = Dropbox.getInstance();
                break;
            case ServiceProvider.GOOGLE_DRIVE:
                serviceInstance = GoogleDrive.getInstance();
                break;
            case ServiceProvider.DROPBOX_V2:
                serviceInstance = DropboxV2.getInstance();
                break;
            case ServiceProvider.GOOGLE_DRIVE_SIGN_IN:
                serviceInstance = GoogleDriveSignIn.getInstance();
                break;
            case ServiceProvider.ONE_DRIVE:
                serviceInstance = OneDrive.getInstance();
                break;
            default:
                break;
        }
        return serviceInstance;
    }

    public static void setTheme(int theme) {
        mTheme = theme;
    }

    public static int getTheme() {
        return mTheme;
    }

    //***************************************************************
    // Public Class
    //***************************************************************
    protected static class Action {
        protected static final int ACTION_NONE = 0;
        protected static final int ACTION_LOGIN = 1;
        protected static final int ACTION_LOGOUT = 2;
    }

    //***************************************************************
    // Method: APP
    //***************************************************************
    public static void setServiceProvider(int serviceProvider) {
        mServiceProvider = serviceProvider;
    }

    public static int getServiceProvider() {
        return mServiceProvider;
    }

    public boolean isLoggedIn(Context context) {
        boolean result = false;
        // The short-circuit order keeps the backend from being asked about a null context. A false
        // result covers both "no backend" and "not logged in".
        if (getServiceInstance() != null && context != null && getServiceInstance().isLoggedIn(context)) {
            result = true;
        }
        return result;
    }

    public boolean setKey(Context context, String... keys) {
        boolean result = false;
        // A null varargs array is rejected here; otherwise the keys go to the backend as given.
        if (getServiceInstance() != null && context != null && keys != null && getServiceInstance().setKey(context, keys)) {
            result = true;
        }
        return result;
    }

    public String[] getKey(Context context) {
        // When no backend or context is available, this returns an empty array rather than null,
        // so callers can iterate the result directly.
        return (getServiceInstance() == null || context == null) ? new String[0] : getServiceInstance().getKey(context);
    }

    public boolean setAccessTokenManually(Context context, String... accesses) {
        boolean result = false;
        if (getServiceInstance() != null && context != null && accesses != null && getServiceInstance().setAccessTokenManually(context, accesses)) {
            result = true;
        }
        return result;
    }

    public String[] getAccessToken(Context context) {
        // Same fallback as getKey: an empty array when there is no backend or context.
        return (getServiceInstance() == null || context == null) ? new String[0] : getServiceInstance().getAccessToken(context);
    }

    //***************************************************************
    // Method: User Interface
    //***************************************************************
    public boolean login(Context context, Context contextForAuth, int id, CloudListener cloudListener) {
        log("login()");
        boolean result = false;
        // The five providers that have backends authenticate through CloudStorageActivity. Here
        // true means only that the activity was launched, not that login succeeded.
        switch (mServiceProvider) {
            case ServiceProvider.DROPBOX:
            case ServiceProvider.GOOGLE_DRIVE:
            case ServiceProvider.DROPBOX_V2:
            case ServiceProvider.GOOGLE_DRIVE_SIGN_IN:
            case ServiceProvider.ONE_DRIVE:
                if (getServiceInstance() != null && context != null && contextForAuth != null && cloudListener != null) {
                    // The auth context, id and listener are stored on the backend before
                    // startActivity runs. A second login call overwrites them.
                    getServiceInstance().mContextForAuthForLogin = contextForAuth;
                    getServiceInstance().mIdForLogin = id;
                    getServiceInstance().mCloudListenerForLogin = cloudListener;
                    Intent intent = new Intent(context, CloudStorageActivity.class);
                    intent.putExtra(INTENT_ACTION, Action.ACTION_LOGIN);
                    context.startActivity(intent);
                    result = true;
                }
                break;
            default:
                // Other provider codes land here, and getServiceInstance gives null for them, so
                // the backend login call is not reached and the result is false.
                if (getServiceInstance() != null && context != null && contextForAuth != null && cloudListener != null && getServiceInstance().login(context, contextForAuth, id, cloudListener)) {
                    result = true;
                }
                break;
        }
        return result;
    }

    public boolean logout(Context context, int id, CloudListener cloudListener) {
        log("logout():" + mServiceProvider);
        // Starts true and is cleared by any failed check. The outcome matches login: true only
        // when a request was actually made.
        boolean result = true;
        switch (mServiceProvider) {
            // OneDrive logs out through CloudStorageActivity with the LOGOUT action, reusing the
            // login fields for the id and listener.
            case ServiceProvider.ONE_DRIVE:
                if (getServiceInstance() != null && cloudListener != null) {
                    getServiceInstance().mIdForLogin = id;
                    getServiceInstance().mCloudListenerForLogin = cloudListener;
                    Intent intent = new Intent(context, CloudStorageActivity.class);
                    intent.putExtra(INTENT_ACTION, Action.ACTION_LOGOUT);
                    context.startActivity(intent);
                } else {
                    result = false;
                }
                break;
            default:
                // Any failed precondition, or a false return from the backend logout, makes the
                // result false.
                if (getServiceInstance() == null || context == null || cloudListener == null || !getServiceInstance().logout(context, id, cloudListener)) {
                    result = false;
                }
                break;
        }
        return result;
    }

    public boolean getDriveInfo(Context context, int id, CloudListener cloudListener) {
        // This negated OR-chain, repeated in the methods below, calls the backend only if every
        // precondition holds. Any failed check yields false without a call.
        return !(getServiceInstance() == null || context == null || cloudListener == null) && getServiceInstance().getDriveInfo(context, id, cloudListener);
    }

    public boolean listFiles(Context context, CloudEntry entry, String fileExt, int id, CloudListener cloudListener) {
        // A null entry stands for the root: a folder entry tagged with the current provider and an
        // empty path. It passes checkValidFolder unless the provider is NONE.
        if (entry == null) {
            entry = new CloudEntry();
            entry.mServiceProvider = CloudStorageManager.mServiceProvider;
            entry.mType = "folder";
            entry.mPath = "";
        }

        // trimFileExt drops every dot, so a filter of .txt reaches the backend as txt, and null
        // becomes an empty string.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFolder(entry) || cloudListener == null) && getServiceInstance().listFiles(context, entry, CloudUtils.trimFileExt(fileExt), id, cloudListener);
    }

    public boolean getFile(Context context, CloudEntry entry, String fileName, int id, CloudListener cloudListener) {
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFolder(entry) || !CloudUtils.checkValidString(fileName) || cloudListener == null) && getServiceInstance().getFile(context, entry, CloudUtils.trimName(fileName), id, cloudListener);
    }

    public boolean getFile(Context context, String folderPath, String fileName, int id, CloudListener cloudListener) {
        // folderPath is normalized but not required. trimPath maps null or a slash-only string to
        // an empty string, and a//x/ to /x.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidString(fileName) || cloudListener == null) && getServiceInstance().getFile(context, CloudUtils.trimPath(folderPath), CloudUtils.trimName(fileName), id, cloudListener);
    }

    public boolean getFile(Context context, String fileId, int id, CloudListener cloudListener) {
        // Looks a file up by its backend id, which is passed unchanged once it is non-empty.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidString(fileId) || cloudListener == null) && getServiceInstance().getFile(context, fileId, id, cloudListener);
    }

    public boolean downloadFile(Context context, String localPath, CloudEntry entry, int id, CloudListener cloudListener) {
        // entry must be a non-folder of the current provider. localPath is normalized, so
        // downloads/ becomes /downloads.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidString(localPath) || !CloudUtils.checkValidFile(entry) || cloudListener == null) && getServiceInstance().downloadFile(context, CloudUtils.trimPath(localPath), entry, id, cloudListener);
    }

    public boolean downloadFile(Context context, String fileId, String localPath, int id, CloudListener cloudListener) {
        // In this overload fileId goes through trimPath, while localPath is passed as given once
        // it is non-empty.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidString(fileId) || !CloudUtils.checkValidString(localPath) || cloudListener == null) && getServiceInstance().downloadFile(context, CloudUtils.trimPath(fileId), localPath, id, cloudListener);
    }

    public boolean uploadFile(Context context, CloudEntry entry, String localName, String localPath, int id, CloudListener cloudListener) {
        // The target must be a folder entry. The local name loses its slashes and the local path
        // is normalized before the backend gets them.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFolder(entry) || !CloudUtils.checkValidString(localName) || !CloudUtils.checkValidString(localPath) || cloudListener == null) && getServiceInstance().uploadFile(context, entry, CloudUtils.trimName(localName), CloudUtils.trimPath(localPath), id, cloudListener);
    }

    public boolean directUploadFile(Context context, CloudEntry entry, String localName, String localPath, int id, CloudListener cloudListener) {
        // Same checks and normalization as uploadFile; only the backend method called differs.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFolder(entry) || !CloudUtils.checkValidString(localName) || !CloudUtils.checkValidString(localPath) || cloudListener == null) && getServiceInstance().directUploadFile(context, entry, CloudUtils.trimName(localName), CloudUtils.trimPath(localPath), id, cloudListener);
    }

    public boolean deleteFile(Context context, CloudEntry entry, int id, CloudListener cloudListener) {
        // Only non-folder entries pass checkValidFile, so this method never sends a folder to the
        // backend delete.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFile(entry) || cloudListener == null) && getServiceInstance().deleteFile(context, entry, id, cloudListener);
    }

    public boolean getFolder(Context context, CloudEntry entry, String folderName, int id, CloudListener cloudListener) {
        // folderName is not required to be non-empty here; trimName turns null into an empty
        // string.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFolder(entry) || cloudListener == null) && getServiceInstance().getFolder(context, entry, CloudUtils.trimName(folderName), id, cloudListener);
    }

    public boolean getFolder(Context context, String folderId, String folderName, int id, CloudListener cloudListener) {
        // Neither the id nor the name is validated. Both are normalized, with null becoming an
        // empty string.
        return !(getServiceInstance() == null || context == null || cloudListener == null) && getServiceInstance().getFolder(context, CloudUtils.trimPath(folderId), CloudUtils.trimName(folderName), id, cloudListener);
    }

    public boolean createFolder(Context context, CloudEntry entry, String folderName, int id, CloudListener cloudListener) {
        // Unlike getFolder, a non-empty folder name is required before creation.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFolder(entry) || !CloudUtils.checkValidString(folderName) || cloudListener == null) && getServiceInstance().createFolder(context, entry, CloudUtils.trimName(folderName), id, cloudListener);
    }

    public boolean createFolder(Context context, String folderPath, String folderName, int id, CloudListener cloudListener) {
        // The parent path is optional and normalized by trimPath, so null targets an empty path.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidString(folderName) || cloudListener == null) && getServiceInstance().createFolder(context, CloudUtils.trimPath(folderPath), CloudUtils.trimName(folderName), id, cloudListener);
    }

    public boolean createSharedLink(Context context, CloudEntry entry, int id, CloudListener cloudListener) {
        // Uses the same file-only check as deleteFile.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFile(entry) || cloudListener == null) && getServiceInstance().createSharedLink(context, entry, id, cloudListener);
    }

    public boolean destroySharedLink(Context context, CloudEntry entry, int id, CloudListener cloudListener) {
        // Uses the same file-only check as createSharedLink.
        return !(getServiceInstance() == null || context == null || !CloudUtils.checkValidFile(entry) || cloudListener == null) && getServiceInstance().destroySharedLink(context, entry, id, cloudListener);
    }

    public static boolean sortCloudEntryList(ArrayList<CloudEntry> entries, int sortMode) {
        // Sorts the caller's list in place with Collections.sort, which is stable, so entries that
        // compare equal keep their order. A null list, or a mode outside 1 to 6, leaves the list
        // untouched and returns false.
        boolean result = false;
        if (entries != null) {
            switch (sortMode) {
                case 1: // modified time, ascending
                    Collections.sort(entries, CloudComparators.MODIFIED_TIME_ASC);
                    result = true;
                    break;
                case 2: // modified time, descending
                    Collections.sort(entries, CloudComparators.MODIFIED_TIME_DESC);
                    result = true;
                    break;
                case 3: // file size, ascending
                    Collections.sort(entries, CloudComparators.FILE_SIZE_ASC);
                    result = true;
                    break;
                case 4: // file size, descending
                    Collections.sort(entries, CloudComparators.FILE_SIZE_DESC);
                    result = true;
                    break;
                case 5: // name, ascending
                    Collections.sort(entries, CloudComparators.NAME_ALPHABET_ASC);
                    result = true;
                    break;
                case 6: // name, descending
                    Collections.sort(entries, CloudComparators.NAME_ALPHABET_DESC);
                    result = true;
                    break;
            }
        }
        return result;
    }
}
