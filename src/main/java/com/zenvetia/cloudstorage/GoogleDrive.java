/*
 * Connects one process-wide object to Google Drive through the Drive v3 client library. It picks
 * and authorizes a Google account, then lists, looks up, downloads, uploads, deletes, creates
 * folders and turns public read links on or off. The account name and OAuth token are kept in a
 * private SharedPreferences file, while the credential and the Drive client sit in static fields
 * that are built lazily and cleared on logout or when the login check fails. Each file or folder
 * operation first calls isLoggedIn, which also builds the client when a name is stored, and then
 * starts an AsyncTask on the shared thread pool; doInBackground makes the blocking network calls
 * and onPostExecute reports a status code, a message and a payload to CloudListener.onReturn on
 * the main thread. In the custom dialog, the chosen name is stored and LoginTask fetches a token
 * through getGoogleAuth before it finishes the hosting activity with the result.
 */
package com.zenvetia.cloudstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps no per-call state of its own beyond the dialog selection index. The Drive client, the
 * credential and the instance are static, so every caller of getInstance shares one signed-in
 * account.
 */
public class GoogleDrive extends CloudBase {
    /**
     * Concatenating with an empty string turns a null message into the text "null" before it
     * reaches Log.d; the class name is the tag.
     */
    private static void log(String msg) {
        Log.d(GoogleDrive.class.getName(), "" + msg);
    }

    /** Store One CloudStorage member */
    private static GoogleDrive mInstance = null;

    /** Power this google drive to controll */
    private static Drive mDrive = null;

    /**
     * Fixed per-file ceiling used by getDriveInfo: 5 * 1000000000000L is 5,000,000,000,000 bytes,
     * and the long literal keeps the product in long arithmetic.
     */
    public static final long MAX_FILE_SIZE = 5 * 1000000000000L; // 5 TB

    /**
     * Field mask for single-item get and create calls, so the response carries the metadata that
     * convertToCloudEntry and the sharing task read; child listings request every field with "*"
     * instead.
     */
    private static final String FIELD_STRING = "id,name,mimeType,webViewLink,createdTime,modifiedTime,thumbnailLink,md5Checksum,description,webContentLink,size";

    /**
     * Private preferences file that holds only the account name and the token, which is why
     * clearAuth can wipe the whole file on logout.
     */
    private static final String PREFERENCES_NAME = "com_zenvetia_cloudstorage_GoogleDrive";
    private static final String KEY_ACCESS_NAME = "access_name";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * Drive accepts this alias in place of the root folder's id; it starts path walks and is the
     * default parent for listing and upload.
     */
    private static final String GOOGLE_ROOT_ID = "root";
    /**
     * MIME type Drive gives folders, and the only test used to tell folders from files in listings
     * and lookups.
     */
    private static final String GOOGLE_TYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * Account type passed both to the system account picker and to the AccountManager query behind
     * the custom dialog.
     */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Get one CloudStorage
     *
     * @return One CloudStorage
     */
    public static synchronized GoogleDrive getInstance() {
        // The method is synchronized on the class, so two threads making the first call cannot
        // create two instances.
        if (mInstance == null)
            mInstance = new GoogleDrive();
        return mInstance;
    }

    private GoogleDrive() {
    }

    /**
     * Counts as logged in when a non-blank account name is stored and a Drive client exists or can
     * be built; the stored token is not checked here. getDrive builds the client from the name
     * alone, so a stored name is enough. On failure both static objects are dropped, and the next
     * attempt rebuilds them from whatever name is stored then.
     */
    protected boolean isLoggedIn(Context context) {
        log("isLoggedIn()");

        if (CloudUtils.checkValidString(loadName(context))
                && getDrive(context) != null)
            return true;
        else {
            mGoogleAccountCredential = null;
            mDrive = null;
            return false;
        }
    }

    /**
     * No app keys are used here, so setting keys is refused and getKey returns an empty array.
     */
    protected boolean setKey(Context context, String... keys) {
        log("setKey()");
        return false;
    }

    protected String[] getKey(Context context) {
        log("getKey()");
        return new String[0];
    }

    /**
     * Takes tokens[0] as the account name and the optional tokens[1] as an access token. Example:
     * {"a@x", "t1"} stores both and returns true; {"a@x", ""} fails the two-value test and falls
     * through to the name-only branch; null or an empty array returns false. The name is written
     * first, so a failed token write can leave a new name next to the old token.
     */
    protected boolean setAccessTokenManually(Context context, String... tokens) {
        log("setAccessTokenManually()");
        // Concatenating the array prints its identity string, not its values; the first element is
        // logged separately.
        Log.i("ZenveTia", "setAccessTokenManually values=" + tokens);

        if (tokens != null) {
            Log.i("ZenveTia", "setAccessTokenManually values.length=" + tokens.length);
            // tokens[0] is read only when the array is not empty.
            Log.i("ZenveTia", "setAccessTokenManually values[0]=" + (tokens.length > 0 ? tokens[0] : null));

            // storeName runs first; if it fails, short-circuit evaluation skips storeToken and
            // false is returned.
            if (tokens.length >= 2 && CloudUtils.checkValidString(tokens[0]) && CloudUtils.checkValidString(tokens[1])){
                if (storeName(context, tokens[0]) && storeToken(context,tokens[1])){
                    return true;
                }else{
                    return false;
                }
            }
            else if (tokens.length >= 1 && CloudUtils.checkValidString(tokens[0])){
                // Only the name is written here, so any token stored earlier stays in place.
                return storeName(context, tokens[0]);
            }
        }
        return false;
    }

    /**
     * Returns the layout that setAccessTokenManually accepts: {name, token} when both are stored,
     * {name} when only the name is, and an empty array otherwise, including when a token exists
     * without a name.
     */
    protected String[] getAccessToken(Context context) {
        log("getAccessToken()");
        String token[] = null;
        String name = loadName(context);
        String access = loadToken(context);

        if (CloudUtils.checkValidString(name) && CloudUtils.checkValidString(access)){
            token = new String[2];
            token[0] = name;
            token[1] = access;
        }
        else if (CloudUtils.checkValidString(name)){
            token = new String[1];
            token[0] = name;
        }
        else {
            token = new String[0];
        }

        return token;
    }

    /**
     * Starts account selection and returns before it finishes. The outcome comes back to the
     * activity, either as an activity result under REQUEST_ACCOUNT_PICKER or through
     * finishAndReturn from the custom dialog and LoginTask. contextForUI must be an Activity, and
     * a CloudStorageActivity in the custom path, because the casts depend on it. Returns false
     * only when the custom path finds no usable Google account.
     */
    protected boolean login(Context contextForUI, Context contextForAuth, int id, CloudListener listener) {
        log("login()");
        // Any theme value other than 1 uses the system picker; 1 selects the in-app dialog built
        // from AccountManager.
        if (CloudStorageManager.mTheme != 1) {
            // The true argument asks the picker to show even when only one Google account exists,
            // so the user always confirms the choice.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { GOOGLE_ACCOUNT_TYPE }, true, null, null, null, null);
            ((Activity)contextForUI).startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
        }
        else {
            ArrayList<String> accountlist = new ArrayList<>();// Store account list
            // Accounts with a null or blank name are skipped, so the list can be shorter than the
            // array.
            Account[] accountArray = AccountManager.get(contextForUI).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if (accountArray != null && accountArray.length > 0) {
                for (Account account : accountArray)
                    if (account != null && CloudUtils.checkValidString(account.name))
                        accountlist.add(account.name);
            }

            // The list is never null at this point, so only its size decides; with no names, no
            // dialog is shown and false lets the caller react.
            if (accountlist != null && accountlist.size() > 0)
                showCustomLoginDialog(contextForUI, accountlist);
            else
                return false;
        }

        return true;
    }

    /**
     * Builds a single-choice list of account names followed by a sign-up row. Cancel and a
     * cancelled dialog both finish the activity with -2. OK either opens the system add-account
     * screen or stores the chosen name and starts LoginTask, which later finishes the activity.
     */
    private void showCustomLoginDialog(final Context contextForUI, ArrayList<String> accountlist) {
        // Appends to the caller's list, so the last index is always the sign-up row and the
        // account indexes stay unchanged.
        accountlist.add(contextForUI.getString(R.string.Stor_CloudStorage_SignUpGoogleAccount));
        // Reset to 0 so the stored selection matches the item checked at first; OK pressed without
        // touching the list uses the first account.
        mSelectedItemOfDialog = 0;
        final String[] itemArray = accountlist.toArray(new String[accountlist.size()]);
        final AlertDialog alertDialog = new AlertDialog.Builder(contextForUI)
                .setTitle(R.string.Stor_CloudStorage_Login)
                .setSingleChoiceItems(itemArray, mSelectedItemOfDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the choice; nothing happens until OK is pressed.
                        mSelectedItemOfDialog = which;
                    }
                })
                .setPositiveButton(R.string.Stor_CloudStorage_Button_OK, null)
                .setNegativeButton(R.string.Stor_CloudStorage_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((CloudStorageActivity)contextForUI).finishAndReturn(mIdForLogin, -2, "", null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((CloudStorageActivity)contextForUI).finishAndReturn(mIdForLogin, -2, "", null);
                    }
                })
                .show();
        // getButton returns the button only after show() has run, which is why the listener is
        // attached here. Replacing the click listener keeps the dialog from closing on every OK
        // press, so it is dismissed explicitly only on the account path and stays open behind the
        // settings screen on the sign-up path.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two accounts the items are {acc1, acc2, sign-up}, of length 3, so index 2
                // is the sign-up row and opens the system screen for adding a Google account.
                if (mSelectedItemOfDialog == itemArray.length - 1) {
                    Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                    intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { GOOGLE_ACCOUNT_TYPE });
                    contextForUI.startActivity(intent);
                }
                else {
                    log("accountName = " + itemArray[mSelectedItemOfDialog]);

                    // The name must be stored before LoginTask runs, because getGoogleAuth reads
                    // it back through loadName to build the credential and request the token. If
                    // the write fails, the activity is finished with -1 and no task starts.
                    if (GoogleDrive.storeName(contextForUI, itemArray[mSelectedItemOfDialog]))
                        new LoginTask(contextForUI, mContextForAuthForLogin, mIdForLogin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        ((CloudStorageActivity)contextForUI).finishAndReturn(mIdForLogin, -1, "", null);

                    // Dismissed after the task has started; LoginTask shows its own progress
                    // dialog in onPreExecute.
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Wipes the stored name and token and reports 0 or -1 to the listener on the calling thread.
     * It then drops the credential and the client whatever the clear result was. Always returns
     * true, since the outcome travels through the listener call.
     */
    protected boolean logout(Context context, int id, CloudListener listener) {
        log("logout()");

        if (clearAuth(context))
            listener.onReturn(id, 0, "", null);
        else
            listener.onReturn(id, -1, "Clear auth failed.", null);

        mGoogleAccountCredential = null;
        mDrive = null;

        return true;
    }

    /**
     * Same shape as every operation below. False means not logged in, and the listener is then
     * never called. True means a task was queued on the shared thread pool, so several operations
     * can run at once instead of one after another on AsyncTask's default serial executor.
     */
    protected boolean getDriveInfo(Context context, int id, CloudListener listener) {
        log("getDriveInfo()");
        if (isLoggedIn(context)) {
            new GetDriveInfoTask(id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * The folder must be non-null, and a blank folder id lists the root. The suffix filters by
     * extension; a blank suffix returns every non-folder child.
     */
    protected boolean listFiles(Context context, CloudEntry folder, String suffix, int id, CloudListener listener) {
        log("listFiles()");
        if (isLoggedIn(context)) {
            new ListFilesTask(folder, suffix, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Looks for a non-folder child of the given folder whose name equals the title ignoring case;
     * finding none still reports success, with a null entry.
     */
    protected boolean getFile(Context context, CloudEntry folder, String title, int id, CloudListener listener) {
        log("getFile()");
        if (isLoggedIn(context)) {
            new GetFileByEntryTask(folder, title, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * The folder is given as a slash-separated path resolved from the root by getIdFromPath, for
     * example "/Docs/Reports"; an empty path means the root.
     */
    protected boolean getFile(Context context, String folderPath, String title, int id, CloudListener listener) {
        log("getFile()");
        if (isLoggedIn(context)) {
            new GetFileByPathTask(folderPath, title, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * token is a Drive file id here; an id that names a folder reports success with a null entry.
     */
    protected boolean getFile(Context context, String token, int id, CloudListener listener) {
        log("getFile()");
        if (isLoggedIn(context)) {
            new GetFileByIdTask(token, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Fetches by the entry's id, but uses the entry's own mFileSize for the space check and the
     * progress total, so the size carried in the entry, not the server's, is what gets compared.
     */
    protected boolean downloadFile(Context context, String targetFileName, CloudEntry srcFile, int id, CloudListener listener) {
        log("downloadFile()");
        if (isLoggedIn(context)) {
            new DownloadFileByEntryTask(context, targetFileName, srcFile, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Identifies the source by id alone; the size for the space check and for progress is read
     * from freshly fetched metadata.
     */
    protected boolean downloadFile(Context context, String targetFileName, String token, int id, CloudListener listener) {
        log("downloadFile()");
        if (isLoggedIn(context)) {
            new DownloadFileByIdTask(context, targetFileName, token, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Uploads through the resumable uploader with a quota check and progress callbacks; a null
     * folder uploads to the root.
     */
    protected boolean uploadFile(Context context, CloudEntry folder, String title, String path, int id, CloudListener listener) {
        log("uploadFile()");
        if (isLoggedIn(context)) {
            new UploadFileTask(folder, title, path, id, listener, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Skips the drive-info quota check and progress reporting, and sends the file in the
     * uploader's direct mode.
     */
    protected boolean directUploadFile(Context context, CloudEntry folder, String title, String path, int id, CloudListener listener) {
        log("uploadFile()");
        if (isLoggedIn(context)) {
            new UploadFileTask(folder, title, path, id, listener, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Derives the MIME type from the file extension through MimeTypeMap; for example
     * ".../report.pdf" gives "pdf" and then "application/pdf". An unknown extension yields null,
     * which goes unchanged into the Drive metadata and the upload content.
     */
    private String getMimeType(File file) {
        String mimeType = null;

        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).getPath());
        if (extension != null)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return mimeType;
    }

    /**
     * Calls files().delete, which in Drive v3 removes the item permanently instead of moving it to
     * the trash.
     */
    protected boolean deleteFile(Context context, CloudEntry file, int id, CloudListener listener) {
        log("deleteFile()");
        if (isLoggedIn(context)) {
            new DeleteFileTask(file, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Same matching as getFile by entry, but among subfolders; a missing folder gives success with
     * a null entry.
     */
    protected boolean getFolder(Context context, CloudEntry folder, String title, int id, CloudListener listener) {
        log("getFolder()");
        if (isLoggedIn(context)) {
            new GetFolderByIdTask(folder, title, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Resolves the parent path the same way as getFile by path, then matches the title among that
     * folder's subfolders.
     */
    protected boolean getFolder(Context context, String folderPath, String title, int id, CloudListener listener) {
        log("getFolder()");
        if (isLoggedIn(context)) {
            new GetFolderByPathTask(folderPath, title, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Creates the folder under the entry's id without looking for an existing one, so repeated
     * calls can make several folders with the same name.
     */
    protected boolean createFolder(Context context, CloudEntry folder, String title, int id, CloudListener listener) {
        log("createFolder()");
        if (isLoggedIn(context)) {
            new CreateFolderByIdTask(folder, title, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Walks folderPath plus title from the root, reusing folders that exist and creating the
     * missing ones; the listener gets -6 with the existing entry when the final folder is already
     * there.
     */
    protected boolean createFolder(Context context, String folderPath, String title, int id, CloudListener listener) {
        log("createFolder()");
        // The logging expression also calls isLoggedIn, so the client may already be built by this
        // line, before the check below.
        Log.i("ZenveTia", "createFolder isLoggedIn(context)1=" + isLoggedIn(context));
        if (isLoggedIn(context)) {
            new CreateFolderByPathTask(folderPath, title, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Makes the file readable by anyone who has its link and returns the file's webContentLink as
     * the payload.
     */
    protected boolean createSharedLink(Context context, CloudEntry file, int id, CloudListener listener) {
        log("createSharedLink()");

        if (isLoggedIn(context)) {
            new CreateSharedLinkTask(file, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Removes every "anyone" permission from the file; grants to users or groups stay.
     */
    protected boolean destroySharedLink(Context context, CloudEntry file, int id, CloudListener listener) {
        log("destroySharedLink()");

        if (isLoggedIn(context)) {
            new DestroySharedLinkTask(file, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else
            return false;
    }

    /**
     * Store access token
     *
     * @param context
     * @param access
     * @return true: success, false: failed
     */
    public static boolean storeToken(Context context, String access) {
        // Null or empty values are refused. commit() writes synchronously and its result is
        // returned; mode 0 is Context.MODE_PRIVATE.
        if (context != null && access != null && access.length() > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, 0).edit();
            editor.putString(KEY_ACCESS_TOKEN, access);
            return editor.commit();
        }
        return false;
    }

    /**
     * Load access token
     *
     * @param context
     * @return
     */
    protected static String loadToken(Context context) {
        // Returns null when the context is null or when nothing has been stored.
        if (context != null) {
            SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, 0);
            return p.getString(KEY_ACCESS_TOKEN, null);
        }
        return null;
    }

    /**
     * Store access name
     *
     * @param context
     * @param access
     * @return true: success, false: failed
     */
    public static boolean storeName(Context context, String access) {
        // Same checks as storeToken, under the account-name key; the custom login dialog and
        // setAccessTokenManually write the name through here.
        if (context != null && access != null && access.length() > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, 0).edit();
            editor.putString(KEY_ACCESS_NAME, access);
            return editor.commit();
        }
        return false;
    }

    /**
     * Load access name
     *
     * @param context
     * @return
     */
    protected static String loadName(Context context) {
        // A null result makes isLoggedIn report false and leaves the credential without a selected
        // account.
        if (context != null) {
            SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, 0);
            return p.getString(KEY_ACCESS_NAME, null);
        }
        return null;
    }

    /**
     * Request code used both for the account picker and for the consent screen started by
     * getGoogleAuth, so the activity receives both results under the same code.
     */
    protected static final int REQUEST_ACCOUNT_PICKER = 9001;

    /**
     * Blocking call, run from LoginTask.doInBackground because GoogleAuthUtil.getToken cannot be
     * called on the main thread. Returns 0 once a token is stored and a client exists, and -10000
     * when a recovery screen was launched for the user. Every other failure returns -1, with the
     * exception only logged.
     */
    public static int getGoogleAuth(Context contextForUI, Context contextForAuth) {
        int result = -1;

        try {
            // Forces getGoogleAccountCredential to build a new credential, so it picks up the
            // account name stored just before this call.
            mGoogleAccountCredential = null;

            String token = loadToken(contextForAuth);
            // clearToken drops the cached token, so getToken below asks for a fresh one instead of
            // handing back the same, possibly expired, value.
            if (token != null)
                GoogleAuthUtil.clearToken(contextForAuth, token);

            // usingOAuth2 and setSelectedAccountName both return an object, so this guard passes
            // whenever building the credential does not throw.
            if (getGoogleAccountCredential(contextForAuth) != null) {
                // getScope() gives the "oauth2:" scope string that getToken expects. The token is
                // stored first, then getDrive returns a client; it is a new one because LoginTask
                // cleared mDrive. A null or empty token makes storeToken return false, and the
                // result stays -1.
                if (storeToken(contextForAuth, GoogleAuthUtil.getToken(contextForAuth, loadName(contextForAuth), mGoogleAccountCredential.getScope())) && getDrive(contextForAuth) != null)
                    result = 0;
            }
        }
        catch (GooglePlayServicesAvailabilityException e) {
            // GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, so it
            // has to be caught first; here it only logs and falls through to -1, with no Play
            // services prompt shown.
            e.printStackTrace();
            log("GooglePlayServicesAvailabilityException: " + e.getMessage());
        }
        catch (UserRecoverableAuthException e) {
            e.printStackTrace();
            log("UserRecoverableAuthException: " + e.getMessage());

            // The exception carries an intent for the consent or account screen. It is started for
            // a result on the UI activity, and -10000 tells LoginTask not to finish the activity
            // yet. Without an intent the result stays -1.
            if (e.getIntent() != null) {
                ((Activity)contextForUI).startActivityForResult(e.getIntent(), REQUEST_ACCOUNT_PICKER);

                return -10000;
            }
        }
        catch (GoogleAuthException e) {
            e.printStackTrace();
            log("GoogleAuthException: " + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            log("IOException: " + e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            log("Exception: " + e.getMessage());
        }

        return result;
    }

    /**
     * Clears every key in the preferences file, both the name and the token, and reports whether
     * the commit succeeded; context must be non-null.
     */
    private boolean clearAuth(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, 0).edit().clear().commit();
    }

    /**
     * Builds the credential once, for the full Drive scope, and selects the stored account. A
     * later change to the stored name takes effect only after mGoogleAccountCredential is set back
     * to null, as getGoogleAuth, isLoggedIn and logout do.
     */
    private static synchronized GoogleAccountCredential getGoogleAccountCredential(Context context) {
        if (mGoogleAccountCredential == null)
        {
            mGoogleAccountCredential = GoogleAccountCredential.usingOAuth2(context, SCOPES);
            Log.i("ZenveTia", "getGoogleAccountCredential loadName(context)=" + loadName(context));
            mGoogleAccountCredential = mGoogleAccountCredential.setSelectedAccountName(loadName(context));
        }

        return mGoogleAccountCredential;
    }

    /**
     * Full read-write access to the user's Drive, which the delete, upload and permission calls
     * need.
     */
    private static final List<String> SCOPES = Arrays.asList(DriveScopes.DRIVE);
    /**
     * Shared by getGoogleAuth, which reads its scope, and getDrive, which hands it to the client
     * as the request initializer that adds the authorization header.
     */
    private static GoogleAccountCredential mGoogleAccountCredential = null;
    /**
     * Index into the custom login dialog's item array; being instance state, it belongs to the
     * single GoogleDrive object.
     */
    private int mSelectedItemOfDialog = 0;

    /**
     * Builds the client with Android's HTTP transport, Gson JSON parsing and the credential. This
     * method and getGoogleAccountCredential both lock the class, and the nested call re-enters
     * that same lock.
     */
    private static synchronized Drive getDrive(Context context) {
        Log.i("ZenveTia", "getDrive mDrive=" + mDrive);
        if (mDrive == null && getGoogleAccountCredential(context) != null) {
            mDrive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mGoogleAccountCredential).build();
        }

        return mDrive;
    }

    /**
     * Fetches only the user and storageQuota fields of About. Example: a limit of 15,000,000,000
     * and usage of 4,000,000,000 give mMaxFileSize 11,000,000,000, since that is below
     * MAX_FILE_SIZE. A missing limit gives Long.MAX_VALUE minus usage, capped at
     * 5,000,000,000,000. Usage above the limit makes the difference negative, and Math.max turns
     * it into 0.
     */
    private CloudInfo getDriveInfo() throws IOException {
        CloudInfo cloudInfo = new CloudInfo();

        // get drive information
        About about = mDrive.about().get().setFields("user, storageQuota").execute();
        if (about != null) {
            // Provider code stored on every CloudInfo and CloudEntry built in this class.
            cloudInfo.mServiceProvider = 3;
            cloudInfo.mDisplayName = CloudUtils.filterNull(about.getUser().getDisplayName());

            if (about.getStorageQuota() != null) {
                try {
                    cloudInfo.mTotalSpace = about.getStorageQuota().getLimit();
                }
                // getLimit() may be null
                catch (NullPointerException e) {
                    cloudInfo.mTotalSpace = Long.MAX_VALUE;
                }

                try {
                    // getUsage() returns a Long; unboxing a null into the primitive field throws
                    // NullPointerException, which is read as zero usage.
                    cloudInfo.mUsedSpace = about.getStorageQuota().getUsage();
                }catch (NullPointerException e){
                    cloudInfo.mUsedSpace = 0;
                }
            }
            else {
                cloudInfo.mTotalSpace = Long.MAX_VALUE;
                cloudInfo.mUsedSpace = 0;
            }
            cloudInfo.mMaxFileSize =
                    Math.max(0,
                            Math.min(
                                    MAX_FILE_SIZE,
                                    cloudInfo.mTotalSpace - cloudInfo.mUsedSpace));
        }
        else
            return null;

        return cloudInfo;
    }

    /**
     * Returns the first subfolder of folderId whose name equals title ignoring case, or null;
     * title must be non-null. CreateFolderByPathTask uses it to decide whether to reuse or create
     * each level.
     */
    private CloudEntry getFolder(String folderId, String title) throws IOException {
        CloudEntry folder = null;

        List<CloudEntry> cloudEntryList = getFolderListFromId(folderId);
        if (cloudEntryList != null)
            for (CloudEntry temp : cloudEntryList) {
                if (temp.mName.toLowerCase().equals(title.toLowerCase())) {
                    folder = temp;
                    break;
                }
            }

        return folder;
    }

    /**
     * Resolves a slash path to a folder id by listing subfolders one level at a time; the first
     * case-insensitive match wins. Example: "/Photos/Trip" splits into {"", "Photos", "Trip"}; the
     * root's subfolders give the id of Photos, its subfolders give the id of Trip, and that id is
     * returned at the last segment. An unmatched segment returns null.
     */
    private String getIdFromPath(String path) throws IOException {
        // Only the empty string maps to the root. "/" splits into no elements and "Photos" into
        // one, so both skip the loop and end as null.
        if (path.length() == 0)
            return GOOGLE_ROOT_ID;
        
        String token = null;
        String[] tokenArray = path.split("/");

        token = GOOGLE_ROOT_ID; // first element is empty
        for (int i = 1; i < tokenArray.length; i++) {
            // Each level costs at least one listing request, so a deep path means many round
            // trips.
            ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(token);
            token = null;
            if (cloudEntryList != null) {
                for (CloudEntry cloudEntry : cloudEntryList) {
                    if (cloudEntry.mName != null && cloudEntry.mName.length() > 0
                            && cloudEntry.mName.toLowerCase().equals(tokenArray[i].toLowerCase())) {
                        token = cloudEntry.mId;
                        // Returns as soon as the last segment matches; an unmatched segment
                        // ends the walk with a null return.
                        if (i == tokenArray.length - 1)
                            return token;
                        break;
                    }
                }
            }
            if (token == null)
                return null;
        }

        // Reached only when the loop body never runs, since every iteration either returns the id
        // or returns null.
        return null;
    }

    /**
     * Fetches one item's metadata, limited to FIELD_STRING. An unknown id makes execute throw, and
     * the error response arrives as an IOException subclass.
     */
    private com.google.api.services.drive.model.File getEntryFromId(String token) throws IOException {
        com.google.api.services.drive.model.File ret;
        ret = mDrive.files().get(token).setFields(FIELD_STRING).execute();
        return ret;
    }

    /**
     * Collects every non-trashed direct child of the folder, files and folders alike, and follows
     * page tokens until none is left; the list it returns is never null. The id is quoted inside
     * the query text, so it is expected to be a Drive id or the "root" alias.
     */
    private ArrayList<com.google.api.services.drive.model.File> getEntryListFromParentId(String token) throws IOException {
        ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();

        // access google drive
        String q = "'" + token + "' in parents AND trashed = false";
        // "*" requests all fields of each item and of the list response, including the
        // nextPageToken that paging needs.
        Drive.Files.List files = mDrive.files().list().setFields("*");
        files.setQ(q);

        do {
            FileList fileList = files.execute();
            result.addAll(fileList.getFiles());
            // The last page has no next token, so setPageToken(null) ends the loop; a folder
            // spread over three pages takes three execute calls.
            files.setPageToken(fileList.getNextPageToken());
        } while (files.getPageToken() != null &&
                files.getPageToken().length() > 0);

        // An empty folder yields an empty list.
        return result;
    }

    /**
     * Keeps non-folder children, and when a suffix is given only those whose text after the last
     * dot equals it ignoring case. Example with suffix "pdf": "Report.Final.PDF" splits into three
     * parts and its last part matches, while "README" has one part and is dropped. A suffix like
     * "tar.gz" never matches, because only the final part is compared. A blank suffix keeps every
     * file.
     */
    private ArrayList<CloudEntry> getFileListFromId(String token, String suffix) throws IOException {
        ArrayList<com.google.api.services.drive.model.File> fileList = getEntryListFromParentId(token);
        if (fileList != null) {
            ArrayList<CloudEntry> cloudEntryList = new ArrayList<>();

            for (com.google.api.services.drive.model.File file : fileList) {
                // skip all folders
                if (!file.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                    CloudEntry cloudEntry = convertToCloudEntry(file);

                    String[] fileTokens = cloudEntry.mName.split("\\.");
                    if (!CloudUtils.checkValidString(suffix)
                            || (fileTokens.length > 1 && fileTokens[fileTokens.length - 1].toLowerCase().equals(
                            suffix.toLowerCase())))
                        cloudEntryList.add(cloudEntry);
                }
            }

            return cloudEntryList;
        }
        else
            return null;
    }

    /**
     * Counterpart of getFileListFromId that keeps only folders and applies no name filter;
     * getFolder, getIdFromPath and the folder tasks all search this list.
     */
    private ArrayList<CloudEntry> getFolderListFromId(String token) throws IOException {
        ArrayList<com.google.api.services.drive.model.File> fileList = getEntryListFromParentId(token);
        if (fileList != null) {
            ArrayList<CloudEntry> cloudEntryList = new ArrayList<>();

            for (com.google.api.services.drive.model.File file : fileList) {
                // folders only
                if (file.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                    CloudEntry cloudEntry = convertToCloudEntry(file);
                    cloudEntryList.add(cloudEntry);
                }
            }

            return cloudEntryList;
        }
        else
            return null;
    }

    /**
     * Copies Drive metadata into a CloudEntry and returns null only for a null file or a MIME type
     * spelled "folder". Folders get the type "folder", other items keep their MIME type, and the
     * path stays null because Drive items are addressed by id. Both link fields take webViewLink,
     * the page that opens the item in a browser.
     */
    private CloudEntry convertToCloudEntry(com.google.api.services.drive.model.File file) {
        CloudEntry cloudEntry = null;

        if (file != null
                && (file.getMimeType() == null || file.getMimeType().compareToIgnoreCase("folder") != 0)) {
            cloudEntry = new CloudEntry();
            cloudEntry.mServiceProvider = 3;
            cloudEntry.mType = file.getMimeType().equals(GOOGLE_TYPE_FOLDER) ? "folder" : file.getMimeType();
            cloudEntry.mPath = null;
            cloudEntry.mName = file.getName();
            cloudEntry.mId = file.getId();
            // The value from CloudUtils.filterNull is clamped, so a negative result becomes 0.
            cloudEntry.mFileSize = Math.max(0, CloudUtils.filterNull(file.getSize()));
            cloudEntry.mDownloadUrl = file.getWebViewLink();
            cloudEntry.mCreatedTime = null;
            // The input and output patterns are identical, so the call re-parses and re-formats
            // the RFC 3339 text; on a parse failure the time simply stays null.
            if (file.getCreatedTime() != null && CloudUtils.checkValidString(file.getCreatedTime().toStringRfc3339())) {
                try {
                    cloudEntry.mCreatedTime = CloudUtils.changeDateFormat(file.getCreatedTime().toStringRfc3339(),
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                }
                catch (ParseException e) {
                    e.printStackTrace();
                    log("ParseException: " + e.getMessage());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    log("Exception: " + e.getMessage());
                }
            }

            cloudEntry.mModifiedTime = null;
            // Handled the same way as the created time; a failure in one leaves the other
            // untouched.
            if (file.getModifiedTime() != null && CloudUtils.checkValidString(file.getModifiedTime().toStringRfc3339())) {
                try {
                    cloudEntry.mModifiedTime = CloudUtils.changeDateFormat(file.getModifiedTime().toStringRfc3339(),
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                }
                catch (ParseException e) {
                    e.printStackTrace();
                    log("ParseException: " + e.getMessage());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    log("Exception: " + e.getMessage());
                }
            }
            cloudEntry.mHashCode = file.getMd5Checksum();
            cloudEntry.mThumbnailLink = file.getThumbnailLink();
            cloudEntry.mDescription = file.getDescription();
            cloudEntry.mAlternateLink = file.getWebViewLink();
        }

        return cloudEntry;
    }

    /**
     * Runs getDriveInfo off the main thread and reports 0 with the CloudInfo, or -1 with the error
     * text; a null About gives -1 with "About is null.".
     */
    private class GetDriveInfoTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";
        private CloudInfo mCloudInfo = new CloudInfo();

        private GetDriveInfoTask(int id, CloudListener cloudListener) {
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                mCloudInfo = getDriveInfo();
                if (mCloudInfo != null)
                    return true;
                else
                    mReturnMessage = "About is null.";
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        /**
         * onPostExecute runs on the main thread, so listeners receive onReturn there; the message
         * is empty on success.
         */
        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudInfo);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Lists matching files under a folder. An empty list counts as success; only an exception
     * produces -1.
     */
    private class ListFilesTask extends AsyncTask<Void, Long, Boolean> {
        private CloudEntry mParentFolder = null;
        private String mSuffix = null;
        private int mId;
        private CloudListener mCloudListener;
        private ArrayList<CloudEntry> mCloudEntryList = null;
        private String mReturnMessage = "";

        private ListFilesTask(CloudEntry parentFolder, String suffix, int id,
                              CloudListener cloudListener) {
            this.mParentFolder = parentFolder;
            this.mSuffix = suffix;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                // mParentFolder is dereferenced here, so a null folder ends in the generic
                // exception branch with -1.
                if (CloudUtils.checkValidString(mParentFolder.mId))
                    mCloudEntryList = getFileListFromId(mParentFolder.mId, mSuffix);
                else
                    mCloudEntryList = getFileListFromId(GOOGLE_ROOT_ID, mSuffix);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntryList);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Finds a file by title in a given folder. The folder's id goes into the query as it is,
     * without the root fallback that ListFilesTask applies, so the entry must carry a Drive id or
     * "root".
     */
    private class GetFileByEntryTask extends AsyncTask<Void, Long, Boolean> {
        private CloudEntry mParentFolder = null;
        private String mTitle = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileByEntryTask(CloudEntry parentFolder, String title, int id,
                                   CloudListener cloudListener) {
            this.mParentFolder = parentFolder;
            this.mTitle = title;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                ArrayList<CloudEntry> cloudEntryList = getFileListFromId(mParentFolder.mId, null);
                if (cloudEntryList != null) {
                    for (CloudEntry cloudEntry : cloudEntryList) {
                        if (cloudEntry.mName != null && cloudEntry.mName.length() > 0) {
                            // When several files share a name, the first in the order the listing
                            // returned wins, since Drive allows duplicate names.
                            if (cloudEntry.mName.toLowerCase().equals(mTitle.toLowerCase())) {
                                mCloudEntry = cloudEntry;
                                break;
                            }
                        }
                    }
                    // Success even when nothing matched; onReturn then carries code 0 with a null
                    // entry.
                    return true;
                }
                else
                    mReturnMessage = "Fail to get entry list.";
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Path-based variant. The folder id comes from getIdFromPath, and an unresolvable path gives
     * -1 with "Invalid path.".
     */
    private class GetFileByPathTask extends AsyncTask<Void, Long, Boolean> {
        private String mFolderPath = null;
        private String mTitle = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileByPathTask(String folderPath, String title, int id,
                                  CloudListener cloudListener) {
            this.mFolderPath = folderPath;
            this.mTitle = title;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                String folderId = getIdFromPath(mFolderPath);
                if (folderId != null) {
                    ArrayList<CloudEntry> cloudEntryList = getFileListFromId(folderId, null);
                    if (cloudEntryList != null) {
                        for (CloudEntry cloudEntry : cloudEntryList) {
                            if (cloudEntry.mName != null && cloudEntry.mName.length() > 0) {
                                if (cloudEntry.mName.toLowerCase().equals(mTitle.toLowerCase())) {
                                    mCloudEntry = cloudEntry;
                                    break;
                                }
                            }
                        }
                        return true;
                    }
                    else
                        mReturnMessage = "Fail to get entry list.";
                }
                else
                    mReturnMessage = "Invalid path.";
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Looks up one id. A folder id or a null response ends as success with a null entry, while an
     * unknown id throws and gives -1.
     */
    private class GetFileByIdTask extends AsyncTask<Void, Long, Boolean> {
        private String mFileId = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileByIdTask(String file, int id, CloudListener cloudListener) {
            this.mFileId = file;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                com.google.api.services.drive.model.File file = getEntryFromId(mFileId);
                if (file != null && !file.getMimeType().equals(GOOGLE_TYPE_FOLDER))
                    mCloudEntry = convertToCloudEntry(file);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Downloads the content of the file an entry names into a local path, then reports a code, a
     * message and the refreshed entry. The code is 0 when the copy completes, -5 when the source
     * is missing or trashed, -4 when the entry's size is not below
     * CloudUtils.getAvailableStorageSize for the target, and -1 otherwise. Progress is sent from
     * the worker thread, not the main thread, after each buffer is written.
     */
    private class DownloadFileByEntryTask extends AsyncTask<Void, Long, Integer> {
        private Context mContext = null;
        private String mTargetFileName = null;
        private CloudEntry mSourceFile = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private DownloadFileByEntryTask(
                Context context, String targetFileName, CloudEntry sourceFile,
                int id, CloudListener cloudListener) {
            this.mContext = context;
            this.mTargetFileName = targetFileName;
            this.mSourceFile = sourceFile;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Integer doInBackground(Void... params) {
            int result = -1;
            InputStream in = null;
            FileOutputStream out = null;

            try {
                // Fetching the metadata first confirms the item still exists and refreshes the
                // entry handed to the listener; an unknown id throws and ends in -1.
                com.google.api.services.drive.model.File sourceFile = getEntryFromId(mSourceFile.mId);
                if (sourceFile != null){
                    // A null flag counts as not trashed; only an explicit true stops the download.
                    if (sourceFile.getExplicitlyTrashed() == null || sourceFile.getExplicitlyTrashed() == false){
                        mCloudEntry = convertToCloudEntry(sourceFile);
                    }else{
                        mReturnMessage = "Source file does not exist.";
                        result = -5;
                        return result;
                    }
                }else{
                    mReturnMessage = "Source file does not exist.";
                    result = -5;
                    return result;
                }

                File targetFile = new File(mTargetFileName);
                // An existing target is reused, and FileOutputStream overwrites it from the start;
                // otherwise an empty file is created first.
                if (targetFile.exists() || targetFile.createNewFile()) {
                    // Strict comparison: a file exactly as large as the reported available size is
                    // refused with -4.
                    if (mSourceFile.mFileSize < CloudUtils.getAvailableStorageSize(targetFile)) {
                        out = new FileOutputStream(targetFile);

                        // alt=media asks the v3 files endpoint for the content instead of the
                        // metadata. Building the request from mDrive's factory applies the
                        // credential, so the call is authorized.
                        String url = "https://www.googleapis.com/drive/v3/files/" + mSourceFile.mId + "?alt=media";

                        HttpRequest request = mDrive.getRequestFactory().buildGetRequest(new GenericUrl(url));
                        in = request.execute().getContent();

                        if (in != null) {
                            int read = 0;
                            long count = 0, filesize = mSourceFile.mFileSize;
                            byte[] buffer = new byte[1024];

                            // Copies in reads of up to 1024 bytes. With a 3000-byte file and full
                            // reads, the listener sees counts of 1024, 2048 and 3000 against a
                            // total of 3000. The total is the entry's size, so the count can pass
                            // it if that size differs from the real content.
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                count += read;
                                mCloudListener.onProgress(mId, count, filesize);
                            }
                            out.flush();
                            // Set only after the stream ends; a null stream leaves -1 with an
                            // empty message.
                            result = 0;
                        }
                    }
                    else
                        result = -4;
                }
                else {
                    mReturnMessage = "Target file does not exist.";
                    result = -1;
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }
            finally {
                // Closing runs on every path. A close error replaces the message but not the
                // result code, so a finished copy still reports 0.
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mReturnMessage = "IOException: " + e.getMessage();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    mReturnMessage = "Exception: " + e.getMessage();
                }
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            log(String.valueOf(result));
            // mCloudEntry is passed on every outcome, so a download that fails after the metadata
            // step still hands back the fetched entry.
            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

            super.onPostExecute(result);
        }
    }

    /**
     * Same flow as DownloadFileByEntryTask, but the source is an id, and the size for the space
     * check and for progress comes from the fetched metadata.
     */
    private class DownloadFileByIdTask extends AsyncTask<Void, Long, Integer> {
        private Context mContext = null;
        private String mTargetFileName = null;
        private String mFileId = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private DownloadFileByIdTask(
                Context context, String targetFileName, String fileId,
                int id, CloudListener cloudListener) {
            this.mContext = context;
            this.mTargetFileName = targetFileName;
            this.mFileId = fileId;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Integer doInBackground(Void... params) {
            int result = -1;
            InputStream in = null;
            FileOutputStream out = null;

            try {
                com.google.api.services.drive.model.File sourceFile = getEntryFromId(mFileId);
                if (sourceFile != null) {
                    if(sourceFile.getExplicitlyTrashed() == null || sourceFile.getExplicitlyTrashed() == false){
                        mCloudEntry = convertToCloudEntry(sourceFile);
                    } else {
                        mReturnMessage = "Source file does not exist.";
                        result = -5;
                        return result;
                    }
                } else {
                    mReturnMessage = "Source file does not exist.";
                    result = -5;
                    return result;
                }

                File targetFile = new File(mTargetFileName);
                if (targetFile.exists() || targetFile.createNewFile()) {
                    // The size is taken from the fetched metadata and clamped at 0, not from an
                    // entry supplied by the caller.
                    long fileSize = Math.max(0, CloudUtils.filterNull(sourceFile.getSize()));
                    if (fileSize < CloudUtils.getAvailableStorageSize(targetFile)) {
                        out = new FileOutputStream(targetFile);

                        String url = "https://www.googleapis.com/drive/v3/files/" + mFileId + "?alt=media";

                        HttpRequest request = mDrive.getRequestFactory().buildGetRequest(new GenericUrl(url));
                        in = request.execute().getContent();

                        if (in != null) {
                            int read = 0;
                            long count = 0, filesize = fileSize;
                            byte[] buffer = new byte[1024];

                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                count += read;
                                mCloudListener.onProgress(mId, count, filesize);
                            }
                            out.flush();
                            result = 0;
                        }
                    }
                    else
                        result = -4;
                }
                else {
                    mReturnMessage = "Target file does not exist.";
                    result = -1;
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + e.getMessage();
            }
            catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                // An HTTP 404 surfaces as an IOException whose message holds the status line, and
                // that case is mapped to -5 like a trashed source; other I/O errors keep -1.
                if(mReturnMessage.contains("404 Not Found"))
                    result = -5;
            }
            catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }
            finally {
                try {

                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mReturnMessage = "IOException: " + e.getMessage();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    mReturnMessage = "Exception: " + e.getMessage();
                }
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

            super.onPostExecute(result);
        }
    }

    /**
     * Uploads a local file into a Drive folder and reports the created entry. The normal path
     * checks the quota and uses a resumable upload in chunks, with progress callbacks. The direct
     * path skips both and sends the file in one request.
     */
    private class UploadFileTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mTargetParentFolder = null;
        private String mTargetFileName = null;
        private String mSourceFilePath = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private boolean mIsDirectUpload = false;

        private UploadFileTask(
                CloudEntry targetParentFolder, String targetFileName, String sourceFilePath,
                int id, CloudListener cloudListener, boolean directUpload) {
            this.mTargetParentFolder = targetParentFolder;
            this.mTargetFileName = targetFileName;
            this.mSourceFilePath = sourceFilePath;
            this.mId = id;
            this.mCloudListener = cloudListener;
            this.mIsDirectUpload = directUpload;

            Log.i("ZenveTia", "UploadFileTask mTargetParentFolder=" + mTargetParentFolder);
            Log.i("ZenveTia", "UploadFileTask mTargetFileName=" + mTargetFileName);
            Log.i("ZenveTia", "UploadFileTask mSourceFilePath=" + mSourceFilePath);
            Log.i("ZenveTia", "UploadFileTask mId=" + mId);
            Log.i("ZenveTia", "UploadFileTask mIsDirectUpload=" + mIsDirectUpload);
        }

        protected Integer doInBackground(Void... params) {
            int result = -1;

            try {
                final File sourceFile = new File(mSourceFilePath);
                // A missing source file gives -1 with "File does not exist." before any network
                // call.
                if (sourceFile.exists()) {
                    CloudInfo driveInfo = null;

                    if (!mIsDirectUpload) {
                        // One extra About request per upload; its mMaxFileSize is the smaller of
                        // the fixed cap and the remaining quota.
                        driveInfo = getDriveInfo();

                        if (driveInfo == null) {
                            mReturnMessage = "Fail to get drive info.";
                            result = -1;
                            return result;
                        }

                        // Example: with 11,000,000,000 bytes free, a 12,000,000,000-byte file is
                        // refused with -4 before any bytes are sent, and no message is set.
                        if (sourceFile.length() > driveInfo.mMaxFileSize) {
                            result = -4;
                            return result;
                        }
                    }

                    String type = getMimeType(sourceFile);
                    // A null parent uploads to the root; otherwise the parent entry is used
                    // through its id.
                    String folderId = mTargetParentFolder == null ? GOOGLE_ROOT_ID : mTargetParentFolder.mId;

                    com.google.api.services.drive.model.File requestFile = new com.google.api.services.drive.model.File();
                    requestFile.setName(mTargetFileName);
                    // The type from getMimeType may be null; the same value is set on both the
                    // metadata and the content.
                    requestFile.setMimeType(type);
                    requestFile.setParents(Arrays.asList(folderId));

                    FileContent mediaContent = new FileContent(type, sourceFile);
                    // Requesting FIELD_STRING makes the create response carry the metadata that
                    // convertToCloudEntry needs.
                    Drive.Files.Create create = mDrive.files().create(requestFile, mediaContent).setFields(FIELD_STRING);
                    if (!mIsDirectUpload) {
                        // 10485760 is 10 × 1024 × 1024 bytes, a multiple of the 256 KiB unit the
                        // resumable uploader requires for chunk sizes. Direct upload is switched
                        // off here because mIsDirectUpload is false on this branch.
                        create.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
                            @Override
                            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                // Only the MEDIA_IN_PROGRESS state reports. getProgress() is the
                                // fraction sent, so a 50 MiB file at 0.4 reports 20 MiB of 50 MiB.
                                // The initiation and completion states are ignored, so the
                                // listener may never see the full size.
                                switch (uploader.getUploadState()) {
                                    case MEDIA_IN_PROGRESS:
                                        mCloudListener.onProgress(
                                                mId,
                                                (long) (sourceFile.length() * uploader.getProgress()),
                                                sourceFile.length());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                                .setChunkSize(10485760)
                                .setDirectUploadEnabled(mIsDirectUpload);
                    }
                    else {
                        // 262144 is 256 KiB, the uploader's basic chunk unit; with direct upload
                        // enabled, the whole file goes in one request.
                        create.getMediaHttpUploader()
                                .setChunkSize(262144)
                                .setDirectUploadEnabled(mIsDirectUpload);
                    }
                    // Blocks until the upload finishes; the progress callbacks above run on this
                    // same worker thread.
                    com.google.api.services.drive.model.File file = create.execute();

                    if (file != null) {
                        // A null conversion, which here only a MIME type spelled "folder" could
                        // cause, is reported as -1.
                        mCloudEntry = convertToCloudEntry(file);
                        if (mCloudEntry != null) {
                            result = 0;
                            return result;
                        }
                        else {
                            mReturnMessage = "Result is null.";
                            result = -1;
                        }
                    }
                    else {
                        mReturnMessage = "Result is null.";
                        result = -1;
                    }
                }
                else {
                    mReturnMessage = "File does not exist.";
                    result = -1;
                }

                // Logged only when the try block falls through, which happens on the failure
                // branches; success returns earlier.
                Log.i("ZenveTia", "UploadFileTask mReturnMessage=" + mReturnMessage);
            }
            catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
                Log.i("ZenveTia", "UploadFileTask mReturnMessage=" + mReturnMessage);
            }
            catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
                Log.i("ZenveTia", "UploadFileTask mReturnMessage=" + mReturnMessage);
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes through the entry's id and reports 0 or -1, with no payload either way.
     */
    private class DeleteFileTask extends AsyncTask<Void, Long, Boolean> {
        private CloudEntry mFile = null;
        private int mId;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";

        private DeleteFileTask(CloudEntry file, int id, CloudListener cloudListener) {
            this.mFile = file;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                mDrive.files().delete(mFile.mId).execute();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, null);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Finds a subfolder by title under the entry's folder; as with the file lookups, no match is
     * success with a null entry.
     */
    private class GetFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
        private CloudEntry mParentFolder = null;
        private String mTitle = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFolderByIdTask(CloudEntry parentFolder, String title, int id, CloudListener cloudListener) {
            this.mParentFolder = parentFolder;
            this.mTitle = title;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(mParentFolder.mId);
                if (cloudEntryList != null) {
                    for (CloudEntry cloudEntry : cloudEntryList) {
                        if (cloudEntry.mName != null && cloudEntry.mName.length() > 0) {
                            if (cloudEntry.mName.toLowerCase().equals(mTitle.toLowerCase())) {
                                mCloudEntry = cloudEntry;
                                break;
                            }
                        }
                    }

                    return true;
                }
                else
                    mReturnMessage = "Fail to get entry list.";
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Path-based folder lookup: getIdFromPath resolves the parent, then the title is matched among
     * that folder's subfolders.
     */
    private class GetFolderByPathTask extends AsyncTask<Void, Long, Boolean> {
        private String mFolderPath = null;
        private String mTitle = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFolderByPathTask(String folderPath, String title, int id, CloudListener cloudListener) {
            this.mFolderPath = folderPath;
            this.mTitle = title;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                String folderId = getIdFromPath(mFolderPath);
                if (folderId != null) {
                    ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(folderId);
                    if (cloudEntryList != null) {
                        for (CloudEntry cloudEntry : cloudEntryList) {
                            if (cloudEntry.mName != null && cloudEntry.mName.length() > 0) {
                                if (cloudEntry.mName.toLowerCase().equals(mTitle.toLowerCase())) {
                                    mCloudEntry = cloudEntry;
                                    break;
                                }
                            }
                        }

                        return true;
                    }
                    else
                        mReturnMessage = "Fail to get entry list.";
                }
                else
                    mReturnMessage = "Invalid path.";
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Creates one folder named mTitle under the entry's id; no existing folder of that name is
     * looked for.
     */
    private class CreateFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
        private CloudEntry mParentFolder = null;
        private String mTitle = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private CreateFolderByIdTask(CloudEntry parentFolder, String title, int id, CloudListener cloudListener) {
            this.mParentFolder = parentFolder;
            this.mTitle = title;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setName(mTitle);
                body.setMimeType(GOOGLE_TYPE_FOLDER);
                body.setParents(Arrays.asList(mParentFolder.mId));

                com.google.api.services.drive.model.File file = mDrive.files().create(body).setFields(FIELD_STRING).execute();
                mCloudEntry = convertToCloudEntry(file);
                // Set explicitly, so callers see "folder" whatever MIME text the create response
                // carried.
                if (mCloudEntry != null)
                    mCloudEntry.mType = "folder";
                // Returns success even if the conversion produced null, so the listener can
                // receive 0 with a null entry.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return false;
        }

        protected void onPostExecute(Boolean valid) {
            log(mReturnMessage);
            Log.i("ZenveTia", "CreateFolderByIdTask mReturnMessage=" + mReturnMessage);

            if (valid)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(valid);
        }
    }

    /**
     * Creates a folder path level by level, reusing existing folders matched ignoring case.
     * Example: folderPath "/A" and title "B" give "/A/B", which splits into {"", "A", "B"}. A is
     * found or created under the root, then B is created under A and returned with 0; if B already
     * exists, -6 comes back with the existing B entry. An empty folderPath produces "/B", a folder
     * directly under the root.
     */
    private class CreateFolderByPathTask extends AsyncTask<Void, Long, Integer> {
        private String mFolderPath = null;
        private String mTitle = null;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private CreateFolderByPathTask(String folderPath, String title, int id, CloudListener cloudListener) {
            this.mFolderPath = folderPath;
            this.mTitle = title;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Integer doInBackground(Void... params) {
            int result = -1;

            try {
                String path = mFolderPath + "/" + mTitle;
                String[] tokenArray = path.split("/");

                String token = GOOGLE_ROOT_ID; // first element is empty
                for (int i = 1; i < tokenArray.length; i++) {
                    // Intermediate folders that exist are reused silently; only an existing final
                    // folder stops the walk with -6.
                    if ((mCloudEntry = getFolder(token, tokenArray[i])) !=null) {
                        if (i == tokenArray.length - 1) {
                            result = -6;
                            return result;
                        }
                    }
                    else {
                        // A missing level is created under the current parent id, so later levels
                        // nest inside the new folder.
                        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                        body.setName(tokenArray[i]);
                        body.setMimeType(GOOGLE_TYPE_FOLDER);
                        body.setParents(Arrays.asList(token));

                        com.google.api.services.drive.model.File file = mDrive.files().create(body).setFields(FIELD_STRING).execute();
                        mCloudEntry = convertToCloudEntry(file);
                        if (mCloudEntry != null)
                            mCloudEntry.mType = "folder";
                    }

                    // The id of the found or created folder becomes the parent for the next
                    // segment; a null entry stops the walk with -1 and no message.
                    if (mCloudEntry != null)
                        token = mCloudEntry.mId;
                    else
                    {
                        result = -1;
                        return result;
                    }
                }

                // Reaching here means the last segment was newly created, and mCloudEntry holds
                // it.
                result = 0;
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            log(mReturnMessage);

            // 0 and -6 both pass the entry, the new folder or the existing one; any other code,
            // including the result of an exception, is sent as -1 with no payload.
            switch (result) {
                case 0:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;
                case -6:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;
                default:
                    mCloudListener.onReturn(mId, -1, mReturnMessage, null);
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Checks that the file exists, grants a reader permission to anyone with the link, and returns
     * the file's webContentLink. The link is read from metadata fetched before the permission was
     * added.
     */
    private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mFile = null;
        private int mId;
        private CloudListener mCloudListener;
        private String mSharedLink = null;
        private String mReturnMessage = "";

        private CreateSharedLinkTask(CloudEntry file, int id, CloudListener cloudListener) {
            this.mFile = file;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Integer doInBackground(Void... params) {
            int result = -1;

            try {
                log("mFile.mId = " + mFile.mId);

                // An unknown id makes this call throw, so "File not found." appears only when
                // execute returns null.
                com.google.api.services.drive.model.File file = getEntryFromId(mFile.mId);
                if (file != null) {
                    // Permission errors are caught separately from the lookup, but they lead to
                    // the same -1 result with their own message.
                    try {
                        Permission permission = insertPermission(mFile.mId);
                        if (permission != null) {
                            log("Permission getType() = " + permission.getType());
                            log("Permission getRole() = " + permission.getRole());
                            log("Permission getId() = " + permission.getId());
                            mSharedLink = file.getWebContentLink();
                            result = 0;
                        }
                        else
                            mReturnMessage = "Return permission is null.";
                    } catch (IOException e) {
                        e.printStackTrace();
                        mReturnMessage = "IOException: " + e.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mReturnMessage = "Exception: " + e.getMessage();
                    }
                }
                else
                    mReturnMessage = "File not found.";
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            log(mReturnMessage);

            switch (result) {
                case 0:
                    log("mSharedLink = " + mSharedLink);
                    mCloudListener.onReturn(mId, result, mReturnMessage, mSharedLink);
                    break;
                default:
                    mCloudListener.onReturn(mId, -1, mReturnMessage, null);
                    break;
            }

            super.onPostExecute(result);
        }

        /**
         * Type "anyone" with role "reader" lets anyone who has the link view the file; the server
         * returns the permission it created.
         */
        private Permission insertPermission(String fileId) throws IOException {
            log("insertPermission");
            Permission permission = new Permission();
            permission.setType("anyone");
            permission.setRole("reader");
            return mDrive.permissions().create(fileId, permission).execute();
        }
    }

    /**
     * Checks that the file exists, then removes its public permissions; the result is 0 even when
     * there were none to remove.
     */
    private class DestroySharedLinkTask extends AsyncTask<Void, Long, Integer> {
        private CloudEntry mFile = null;
        private int mId;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";

        private DestroySharedLinkTask(CloudEntry file, int id, CloudListener cloudListener) {
            this.mFile = file;
            this.mId = id;
            this.mCloudListener = cloudListener;
        }

        protected Integer doInBackground(Void... params) {
            int result = -1;

            try {
                log("mFile.mId = " + mFile.mId);

                com.google.api.services.drive.model.File file = getEntryFromId(mFile.mId);
                if (file != null) {
                    try {
                        deletePermission(mFile.mId);
                        result = 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mReturnMessage = "IOException: " + e.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mReturnMessage = "Exception: " + e.getMessage();
                    }
                }
                else
                    mReturnMessage = "File not found.";
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            log(mReturnMessage);

            switch (result) {
                case 0:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                default:
                    mCloudListener.onReturn(mId, -1, mReturnMessage, null);
                    break;
            }

            super.onPostExecute(result);
        }

        private void deletePermission(String fileId) throws IOException {
            log("deletePermission");
            // Each permission of type "anyone", as granted by insertPermission, is removed by its
            // own id.
            for (Permission permission : mDrive.permissions().list(fileId).setFields("permissions(id,type)").execute().getPermissions()) {
                // Grants to users, groups or domains are left in place; a failing deletion throws
                // out of the loop, reporting -1 and skipping any later public permissions.
                if ("anyone".equals(permission.getType()))
                    mDrive.permissions().delete(fileId, permission.getId()).execute();
            }
        }
    }

    /**
     * Static, so it holds no reference to a GoogleDrive object and works only through the static
     * client and getGoogleAuth. It shows a spinner, runs the token fetch off the main thread, then
     * finishes the CloudStorageActivity with the result code unless a recovery screen is pending.
     */
    protected static class LoginTask extends AsyncTask<Void, Long, Integer> {
        private Context mContextForUI;
        private Context mContextForAuth;
        private int mId;
        private String mReturnMessage = "";
        private ProgressDialog mProgressDialog;

        protected LoginTask(Context contextForUI, Context contextForAuth, int id) {
            this.mContextForUI = contextForUI;
            this.mContextForAuth = contextForAuth;
            this.mId = id;
            this.mProgressDialog = new ProgressDialog(contextForUI);
        }

        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContextForUI.getString(R.string.Tip_CloudStorage_PleaseWait));
            // Not cancelable, so the user cannot dismiss the spinner while the token request runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        protected Integer doInBackground(Void... params) {
            // Clearing the client makes getGoogleAuth build a new one around the fresh credential,
            // instead of keeping the previous account's client.
            mDrive = null;
            return getGoogleAuth(mContextForUI, mContextForAuth);
        }

        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            mProgressDialog.dismiss();

            // -10000 means the consent screen was launched, so the activity stays open for its
            // result; 0 or -1 finishes it.
            if (result != -10000)
                ((CloudStorageActivity)mContextForUI).finishAndReturn(mId, result, "", null);

            super.onPostExecute(result);
        }
    }
}
