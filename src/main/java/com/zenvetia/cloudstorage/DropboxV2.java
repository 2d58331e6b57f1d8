package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DownloadBuilder;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.DbxUserUsersRequests;
import com.dropbox.core.v2.users.FullAccount;
import com.zenvetia.cloudstorage.dropbox.FileThumbnailRequestHandler;
import com.zenvetia.cloudstorage.dropbox.ProgressInputStream;
import com.zenvetia.cloudstorage.dropbox.ProgressOutputStream;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxV2 extends CloudBase {

	private static DropboxV2 mInstance;
	public static final long MAX_FILE_SIZE = 20000000000L;
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_APP_KEY = "app_key";
	private static final String PREFERENCES_NAME_APP_KEY = "com_zenvetia_cloudstorage_Dropbox_2_AppKey";
	private static final String PREFERENCES_NAME_ACCESS = "com_zenvetia_cloudstorage_Dropbox_2";
	
	protected DbxClientV2 mApi;
	private String mKey;
	
	private static final int CHUNK_SIZE = 1024 * 1024 * 4;
	
	private Picasso mPicassoApi;
	private DbxClientV2 mPicassoClient;

	// Chunk size for chunked uploads. Files smaller than this are uploaded in one request.
	private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8 MiB
	private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

	static private void log(String msg) {
		Log.d(DropboxV2.class.getName(), "" + msg);
	}

	private DropboxV2() {
	}

	/**
	 * Get an instance of Dropbox API.
	 * 
	 * @param :
	 *            N/A.
	 * @return: The DropboxV2 instance.
	 */
	public synchronized static DropboxV2 getInstance() {
		if (mInstance == null)
			mInstance = new DropboxV2();

		return mInstance;
	}

	/**
	 * Check if this app is already linked with the user's Dropbox account or
	 * not.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @return: true/false = linked/not linked.
	 */
	@Override
	protected boolean isLoggedIn(Context context) {
		log("isLoggedIn()");

		if (getApi(context) != null) {
			return true;
		} else {
			// This clears the cached client even though getApi has just returned null.
			mApi = null;
			return false;
		}
	}

	/**
	 * Set the Dropbox App Key.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param key
	 *            : The Dropbox App Key.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean setKey(Context context, String... key) {
		log("setKey()");

		if (key == null || key.length < 1 || !CloudUtils.checkValidString(key[0]))
			return false;

		mKey = key[0];

		// commit writes to storage synchronously and reports whether the write succeeded.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME_APP_KEY, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_APP_KEY, mKey);
		return editor.commit();
	}
	
	@Override
	protected String[] getKey(Context context) {
		log("getKey()");

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME_APP_KEY, Context.MODE_PRIVATE);
		mKey = prefs.getString(KEY_APP_KEY, null);
		if (CloudUtils.checkValidString(mKey))
			return new String[] { mKey };
		else
			return new String[] {};
	}
	
	@Override
	protected boolean setAccessTokenManually(Context context, String... accessToken) {
		log("setAccessTokenManually()");

		if (accessToken == null || accessToken.length < 1 || !CloudUtils.checkValidString(accessToken[0]))
			return false;

		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_ACCESS_TOKEN, accessToken[0]);
		return editor.commit();
	}
	
	@Override
	protected String[] getAccessToken(Context context) {
		log("getAccessToken()");

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
		if (CloudUtils.checkValidString(accessToken))
			return new String[] { accessToken };
		else
			return new String[] {};
	}

	/**
	 * Link the user's Dropbox account to this app.
	 * 
	 * @param context
	 *            : The Android context. None-activity context may fail to start
	 *            AuthActivity for Dropbox sign-in.
	 * @param loginContext
	 *            : The context from which the Dropbox App Key is loaded.
	 * @param requestId
	 *            : The request ID of the call.
	 * @param listener
	 *            : The listener of the caller.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean login(Context context, Context loginContext, int requestId, CloudListener listener) {
		log("login()");

		// getKey loads the stored app key into mKey as a side effect. Login goes ahead only if a
		// key was stored earlier.
		getKey(loginContext);
		if (CloudUtils.checkValidString(mKey)) {
			// OAuth
			Locale locale = Locale.getDefault();
			Locale target = new Locale(locale.getLanguage(), locale.getCountry());
		    Configuration config = new Configuration();
		    config.locale = target;
		    context.getResources().updateConfiguration(config, null);
			
			log(String.format("Locale: [%s][%s]", locale.toString(), target.toString()));
			Auth.startOAuth2Authentication(context, mKey);
			return true;
		}
		else
			return false;
	}

	/**
	 * UnLink the user's Dropbox account with this app.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean logout(Context context, int requestId, CloudListener listener) {
		log("logout()");

		// The listener is always called, and the client is always dropped, whether or not clearing
		// the stored token succeeded.
		if (clearAuth(context))
			listener.onReturn(requestId, 0, "", null);
		else
			listener.onReturn(requestId, -1, "Clear auth failed.", null);
		mApi = null;

		return true;
	}

	/**
	 * Get user account information.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the account
	 *            info.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean getDriveInfo(Context context, int requestId, CloudListener listener) {
		log("getDriveInfo()");

		if (isLoggedIn(context)) {
			new GetDriveInfoTask(requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * List files in a specified folder.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the data
	 *            list.
	 * @param parentFolder
	 *            : The information of the parent folder. Download URL of a file
	 *            is optional. Please set to null if not used.
	 * @param filenameExtensions
	 *            : The filter of the listing files. To list all the files, set
	 *            the filter string set to null.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean listFiles(Context context, CloudEntry parentFolder, String filenameExtensions, int requestId, CloudListener listener) {
		log("listFiles()");

		if (isLoggedIn(context)) {
			new ListFilesTask(parentFolder, filenameExtensions, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the information of a specified file.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the data
	 *            list.
	 * @param parentFolder
	 *            : The information about the parent folder. The path of the
	 *            folder will be checked. Id/Download URL of the folder is
	 *            optional. Please set to null if not used ID/Download URL.
	 * @param filename
	 *            : The filename of the target file. Please do not include path
	 *            in the filename.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean getFile(Context context, CloudEntry parentFolder, String filename, int requestId, CloudListener listener) {
		log("getFile()");

		if (isLoggedIn(context)) {
			new GetFileTask(parentFolder.mPath, filename, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the information of a specified file.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the data
	 *            list.
	 * @param parentFolderPath
	 *            : The path of the parent folder.
	 * @param filename
	 *            : The filename of the target file. Please do not include path
	 *            in the filename.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean getFile(Context context, String parentFolderPath, String filename, int requestId, CloudListener listener) {
		log("getFile()");

		if (isLoggedIn(context)) {
			new GetFileTask(parentFolderPath, filename, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the information of a specified file by path. Not supported.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call.
	 * @param listener
	 *            : The listener of the caller.
	 * @param filePath
	 *            : The path of the target file.
	 * @return: false.
	 */
	@Override
	protected boolean getFile(Context context, String filePath, int requestId, CloudListener listener) {
		log("getFile()");

		return false;
	}

	/**
	 * Download a specified file.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the file
	 *            data.
	 * @param targetFilePath
	 *            : The local path of the target file.
	 * @param sourceFile
	 *            : The information of the file to be downloaded. Id/Download
	 *            URL of the file is optional. Please set to null if not used
	 *            Id/Download URL.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile, int requestId, CloudListener listener) {
		log("downloadFile()");

		if (isLoggedIn(context)) {
			new DownloadFileTask(targetFilePath, sourceFile, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Download a specified file by path. Not supported.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call.
	 * @param listener
	 *            : The listener of the caller.
	 * @param targetFilePath
	 *            : The local path of the target file.
	 * @param sourceFilePath
	 *            : The path of the file to be downloaded.
	 * @return: false.
	 */
	@Override
	protected boolean downloadFile(Context context, String targetFilePath, String sourceFilePath, int requestId, CloudListener listener) {
		log("downloadFile()");

		return false;
	}

	@Override
	protected boolean directUploadFile(Context context, CloudEntry parentFolder, String filename, String filePath, int requestId, CloudListener listener) {
		log("uploadFile()");

		if (isLoggedIn(context)) {
			File targetFile = new File(filePath);
			if (targetFile.exists()) {
				// Files under 8 MiB go up in a single request; larger ones use an upload session.
				// The chunked task depends on this split, because it always sends one full chunk
				// at start.
				if (targetFile.length() < CHUNKED_UPLOAD_CHUNK_SIZE)
					new UploadFileTask(parentFolder.mPath + "/" + filename, filePath, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new chunkedUploadFile(parentFolder.mPath + "/" + filename, filePath, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Upload a file to a specified folder.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the file
	 *            data.
	 * @param parentFolder
	 *            : The information of the parent folder to which the file is
	 *            uploaded.
	 * @param filename
	 *            : The filename of the target file. Please do not include path
	 *            in the filename.
	 * @param filePath
	 *            : The local path of the file to be uploaded.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean uploadFile(Context context, CloudEntry parentFolder, String filename, String filePath, int requestId, CloudListener listener) {
		log("uploadFile()");

		if (isLoggedIn(context)) {
			File targetFile = new File(filePath);
			if (targetFile.exists()) {
				if (targetFile.length() < CHUNKED_UPLOAD_CHUNK_SIZE)
					new UploadFileTask(parentFolder.mPath + "/" + filename, filePath, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new chunkedUploadFile(parentFolder.mPath + "/" + filename, filePath, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Delete a specified file.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message.
	 * @param file
	 *            : The information of the file to be deleted.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean deleteFile(Context context, CloudEntry file, int requestId, CloudListener listener) {
		log("deleteFile()");

		if (isLoggedIn(context)) {
			new DeleteFileTask(file, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create a new share link for a file.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call.
	 * @param listener
	 *            : The listener of the caller.
	 * @param fileToShare
	 *            : The information of the file to be shared.
	 * @return: false.
	 */
	@Override
	protected boolean createSharedLink(Context context, CloudEntry fileToShare, int requestId, CloudListener listener) {
		// Not supported.
		return false;
	}

	/**
	 * Remove a share link from a file.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call.
	 * @param listener
	 *            : The listener of the caller.
	 * @param fileIsShared
	 *            : The information of the shared file.
	 * @return: false.
	 */
	@Override
	protected boolean destroySharedLink(Context context, CloudEntry fileIsShared, int requestId, CloudListener listener) {
		// Not supported.
		return false;
	}

	/**
	 * Get a sub-folder from a parent folder.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the
	 *            information of the folder.
	 * @param parentFolder
	 *            : The information of the parent folder.
	 * @param folderName
	 *            : The name of the sub-folder. Please do not include path.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean getFolder(Context context, CloudEntry parentFolder, String folderName, int requestId, CloudListener listener) {
		log("getFolder()");

		if (isLoggedIn(context)) {
			new GetFolderTask(parentFolder.mPath, folderName, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else
			return false;
	}

	/**
	 * Get a sub-folder from a parent folder.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the
	 *            information of the folder.
	 * @param parentFolderPath
	 *            : The path of the parent folder.
	 * @param folderName
	 *            : The name of the sub-folder. Please do not include path.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean getFolder(Context context, String parentFolderPath, String folderName, int requestId, CloudListener listener) {
		log("getFolder()");

		if (isLoggedIn(context)) {
			new GetFolderTask(parentFolderPath, folderName, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else
			return false;
	}

	/**
	 * Create a sub-folder in a specified folder.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the
	 *            information of the folder.
	 * @param parentFolder
	 *            : The information of the parent folder.
	 * @param folderName
	 *            : The sub-folder to be created.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean createFolder(Context context, CloudEntry parentFolder, String folderName, int requestId, CloudListener listener) {
		log("createFolder()");

		if (isLoggedIn(context)) {
			new CreateFolderTask(parentFolder.mPath, folderName, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else
			return false;
	}

	/**
	 * Create a sub-folder in a specified folder.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @param requestId
	 *            : The request ID of the call. The ID will be returned to the
	 *            callback function as a parameter.
	 * @param listener
	 *            : The listener for receiving the callback. The callback will
	 *            set the right result and error message along with the
	 *            information of the folder.
	 * @param parentFolderPath
	 *            : The path of the parent folder.
	 * @param folderName
	 *            : The sub-folder to be created.
	 * @return: true/false = success/failure.
	 */
	@Override
	protected boolean createFolder(Context context, String parentFolderPath, String folderName, int requestId, CloudListener listener) {
		log("createFolder()");

		if (isLoggedIn(context)) {
			new CreateFolderTask(parentFolderPath, folderName, requestId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} else
			return false;
	}

	/**
	 * Get the instance of the The Dropbox API.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @return: The instance of the The Dropbox API / null.
	 */
	protected synchronized DbxClientV2 getApi(Context context) {
		// The client is created once, from the stored token, and is reused until logout or a
		// failed login check sets it back to null.
		if (mApi == null) {
			String accessToken = loadAuth(context);
			if (CloudUtils.checkValidString(accessToken)) {
				// Create Dropbox client
	            DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/java-tutorial").build();
	            mApi = new DbxClientV2(config, accessToken);
			}
		}

		return mApi;
	}
	
	protected synchronized Picasso getPicassoApi(Context context) {
		// The Picasso instance holds the API client that existed when it was built. It is
		// rebuilt whenever the current client differs from that one.
		DbxClientV2 api = getApi(context);
		if (mPicassoApi == null || mPicassoClient != api) {
			if (mPicassoApi != null)
				mPicassoApi.shutdown();
			mPicassoClient = api;
		    // Use the custom request handler to fetch Dropbox file thumbnails.
			mPicassoApi =
		        new Picasso.Builder(context.getApplicationContext())
		        .downloader(new OkHttpDownloader(context.getApplicationContext()))
		        .addRequestHandler(new FileThumbnailRequestHandler(api))
		        .build();
		}

		return mPicassoApi;
	}

	/**
	 * Load the storaged access token.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @return: The access token. / null if no access token is stored.
	 */
	protected String loadAuth(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
		return accessToken;
	}

	/**
	 * Store the access token.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @return: true/false = success/failure.
	 */
	protected boolean storeAuth(Context context) {
		// Retrieve the credential from the previous step
        String accessToken = Auth.getOAuth2Token();
		if (CloudUtils.checkValidString(accessToken)) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_ACCESS_TOKEN, accessToken);
			return editor.commit();
		} else {
			return false;
		}
	}

	/**
	 * Clear the access token.
	 * 
	 * @param context
	 *            : The context of the caller.
	 * @return: true/false = success/failure.
	 */
	private boolean clearAuth(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
		// This clears every value in the access preferences file, not only the token.
		return prefs.edit().clear().commit();
	}

	/**
	 * Get Dropbox user account information.
	 * 
	 * @return: The account info / null if failed.
	 */
	private CloudInfo getDriveInfo() throws DbxException {
		CloudInfo di = new CloudInfo();

		DbxUserUsersRequests dbxUser = mApi.users();
		if (dbxUser != null) {
			FullAccount newAccount = dbxUser.getCurrentAccount();
			// Each getSpaceUsage() call is a separate request. A null at any level of account or
			// allocation info makes this method return null.
			if (newAccount != null && newAccount.getName() != null && dbxUser.getSpaceUsage() != null
					&& dbxUser.getSpaceUsage().getAllocation() != null
					&& dbxUser.getSpaceUsage().getAllocation().getIndividualValue() != null) {
				// 6 is the service-provider tag this class puts on every CloudInfo and CloudEntry
				// it builds.
				di.mServiceProvider = 6;
				di.mDisplayName = CloudUtils.filterNull(newAccount.getName().getDisplayName());
				di.mTotalSpace = dbxUser.getSpaceUsage().getAllocation().getIndividualValue().getAllocated();
				di.mUsedSpace = dbxUser.getSpaceUsage().getUsed();
				// The largest allowed upload is the free space, capped at MAX_FILE_SIZE and never
				// below zero. Example: with 2 GB allocated and 1.5 GB used, the limit is 500 MB;
				// if usage exceeds the allocation, the limit is 0.
				di.mMaxFileSize = Math.max(0L, Math.min(MAX_FILE_SIZE, di.mTotalSpace - di.mUsedSpace));

				return di;
			}
		}

		return null;
	}
	
	private CloudEntry getFolder(String parentPath, String folderName) throws DbxException {
		List<CloudEntry> folderList = getFolderListFromDirectory(parentPath);
		if (folderList != null) {
			for (CloudEntry folder : folderList) {
				// Folder names are matched ignoring case, and the first match wins.
				if (folder.mName.toLowerCase().equals(folderName.toLowerCase()))
					return folder;
			}
		}
		
		return null;
	}
	
	private ArrayList<CloudEntry> getFileListFromDirectory(String parentPath, String filenameExtensions) throws DbxException {
		ListFolderResult folderMetadata = mApi.files().listFolder(parentPath);
		if (folderMetadata != null) {
			ArrayList<CloudEntry> fileList = new ArrayList<CloudEntry>();
			if (folderMetadata.getEntries() != null) {
				// Results arrive in pages. hasMore is read before the entries are processed, and
				// the next page is fetched with the cursor until the server reports no more pages.
				while (true) {
					boolean hasMore = folderMetadata.getHasMore();
					for (Metadata metadata : folderMetadata.getEntries()) {
						if (metadata instanceof FileMetadata) {
							CloudEntry cloudEntry = convertToCloudEntry(metadata);
							String[] splitedPath = cloudEntry.mName.split("\\.");
							if (CloudUtils.checkValidString(filenameExtensions)) {
								// The filter compares only the text after the last dot, ignoring
								// case. Names without a dot never match when a filter is set.
								// Example: "a.tar.GZ" matches "gz".
								if (splitedPath.length > 1 && splitedPath[splitedPath.length - 1].toLowerCase().equals(filenameExtensions.toLowerCase()))
									fileList.add(cloudEntry);
							} else {
								fileList.add(cloudEntry);
							}
						}
					}
					if (!hasMore)
						break;
					else
						folderMetadata = mApi.files().listFolderContinue(folderMetadata.getCursor());
				}
			}
			
			if (fileList.size() > 0)
				Collections.sort(fileList, CloudComparators.MODIFIED_TIME_DESC);
			
			return fileList;
		} else {
			return null;
		}
	}
	
	private ArrayList<CloudEntry> getFolderListFromDirectory(String parentPath) throws DbxException {
		ListFolderResult folderMetadata = mApi.files().listFolder(parentPath);
		if (folderMetadata != null) {
			ArrayList<CloudEntry> folderList = new ArrayList<CloudEntry>();
			if (folderMetadata.getEntries() != null) {
				while (true) {
					boolean hasMore = folderMetadata.getHasMore();
					for (Metadata metadata : folderMetadata.getEntries()) {
						if (metadata instanceof FolderMetadata) {
							folderList.add(convertToCloudEntry(metadata));
						}
					}
					if (!hasMore)
						break;
					else
						folderMetadata = mApi.files().listFolderContinue(folderMetadata.getCursor());
				}
			}

			return folderList;
		} else {
			return null;
		}
	}

	private CloudEntry convertToCloudEntry(Metadata source) {
		if (source == null)
			return null;

		CloudEntry cloudEntry = null;
		if (source instanceof FolderMetadata) {
			FolderMetadata fileMetadata = (FolderMetadata)source;
			
			cloudEntry = new CloudEntry();
			cloudEntry.mServiceProvider = 6;
			cloudEntry.mType = "folder";
			cloudEntry.mPath = CloudUtils.trimPath(fileMetadata.getPathDisplay());
			String[] splitedPath = cloudEntry.mPath.split("/");
			cloudEntry.mName = splitedPath[splitedPath.length - 1];
			cloudEntry.mId = null;
			cloudEntry.mFileSize = 0L;
			cloudEntry.mDownloadUrl = null;
			cloudEntry.mCreatedTime = null;
			cloudEntry.mModifiedTime = null;
			// This hash is the local object's hashCode, not a content hash from the server.
			cloudEntry.mHashCode = String.valueOf(fileMetadata.hashCode());
			cloudEntry.mThumbnailLink = null;
			cloudEntry.mDescription = null;
		} else if (source instanceof FileMetadata) {
			FileMetadata fileMetadata = (FileMetadata)source;
			
			cloudEntry = new CloudEntry();
			cloudEntry.mServiceProvider = 6;
			// The MIME type comes from the text after the last dot. A name with no dot passes the
			// whole name.
			cloudEntry.mType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileMetadata.getName().substring(fileMetadata.getName().lastIndexOf(".") + 1));
			cloudEntry.mPath = CloudUtils.trimPath(fileMetadata.getPathDisplay());
			String[] splitedPath = cloudEntry.mPath.split("/");
			cloudEntry.mName = splitedPath[splitedPath.length - 1];
			cloudEntry.mId = null;
			cloudEntry.mFileSize = Math.max(0L, fileMetadata.getSize());
			cloudEntry.mDownloadUrl = null;
			cloudEntry.mCreatedTime = null;
			cloudEntry.mModifiedTime = null;
			Date modifiedDate = fileMetadata.getServerModified();
			if (modifiedDate != null) {
				try {
					// The modification time is stored as a UTC ISO-8601 string. A formatting
					// failure leaves it null.
					cloudEntry.mModifiedTime = CloudUtils.changeDateFormat(modifiedDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
				} catch (ParseException e) {
					e.printStackTrace();
					log("ParseException: " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					log("Exception: " + e.getMessage());
				}
			}
			cloudEntry.mHashCode = String.valueOf(fileMetadata.hashCode());
			cloudEntry.mThumbnailLink = null;
			// The description field holds the file revision.
			cloudEntry.mDescription = fileMetadata.getRev();
			cloudEntry.mAlternateLink = null;
		}

		return cloudEntry;
	}

	/**
	 * Task: GetDriveInfoTask
	 * 
	 * @return: The account info / null if failed.
	 */
	private class GetDriveInfoTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;

		private CloudInfo mCloudInfo = new CloudInfo();
		private String mReturnMessage = "";

		private GetDriveInfoTask(int requestId, CloudListener listener) {
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			CloudInfo cloudInfo = null;
			try {
				cloudInfo = getDriveInfo();
				if (cloudInfo != null) {
					mCloudInfo = cloudInfo;
					ret = 0;
				} else {
					mReturnMessage = "Account info is null.";
					ret = -1;
				}
			} catch (DbxException dbxe) {
				dbxe.printStackTrace();
				mReturnMessage = "DbxException: " + dbxe.getMessage();
				ret = -1;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				ret = -1;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			// Results other than 0, -1 and -3 send no callback at all.
			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudInfo);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Task: ListFilesTask
	 * 
	 * @return: The file list / null if failed.
	 */
	private class ListFilesTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private String mFilenameExtensions;
		private CloudEntry mParentFolder;
		private CloudListener mCloudListener;

		private ArrayList<CloudEntry> mCloudEntryList;
		private String mReturnMessage = "";

		private ListFilesTask(CloudEntry parentFolder, String filenameExtensions, int requestId, CloudListener listener) {
			mParentFolder = parentFolder;
			mFilenameExtensions = filenameExtensions;
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			try {
				mCloudEntryList = getFileListFromDirectory(mParentFolder.mPath, mFilenameExtensions);
				ret = 0;
			} catch (DbxException dbxe) {
				dbxe.printStackTrace();
				mReturnMessage = "DbxException: " + dbxe.getMessage();
				ret = -1;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				ret = -1;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			// Any failure sends a null list. Success can still send a null list if the listing
			// itself came back null.
			if (result != 0)
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
			else
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntryList);

			super.onPostExecute(result);
		}
	}

	/**
	 * Task: GetFileTask
	 */
	private class GetFileTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private String mFileName;
		private String mParentFolderPath;
		private CloudListener mCloudListener;

		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";

		private GetFileTask(String parentFolderPath, String fileName, int requestId, CloudListener listener) {
			mParentFolderPath = parentFolderPath;
			mFileName = fileName;
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			try {
				List<CloudEntry> fileList = getFileListFromDirectory(mParentFolderPath, null);
				if (fileList != null) {
					for (CloudEntry file : fileList) {
						// A file name is matched ignoring case. If nothing matches the result is
						// still 0, with a null entry.
						if (file.mName.toLowerCase().equals(mFileName.toLowerCase())) {
							mCloudEntry = file;
							break;
						}
					}
					ret = 0;
				} else {
					mReturnMessage = "Fail to get entry list.";
					ret = -1;
				}
			} catch (DbxException dbxe) {
				dbxe.printStackTrace();
				mReturnMessage = "DbxException: " + dbxe.getMessage();
				ret = -1;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				ret = -1;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Task: DownloadFileTask
	 */
	private class DownloadFileTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;

		private CloudEntry mSourceFile;
		private String mTargetFilePath;
		private String mReturnMessage = "";

		private long mCompletedSize = 0;
		private long mTotalSize = 0;
		private long mChunkCompletedSize = 0;

		private DownloadFileTask(String targetFilePath, CloudEntry sourceFile, int requestId, CloudListener listener) {
			mTargetFilePath = targetFilePath;
			mSourceFile = sourceFile;
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			FileOutputStream fileOutputStream = null;
			try {
				File targetFile = new File(mTargetFilePath);
				// An existing target file is opened without append, so its old contents are
				// replaced.
				if (targetFile.exists() || targetFile.createNewFile()) {
					// -4 means the local volume has no room for the file as sized in the listing
					// entry.
					if (mSourceFile.mFileSize < CloudUtils.getAvailableStorageSize(targetFile)) {
						fileOutputStream = new FileOutputStream(targetFile);
					} else {
						return -4;
					}

					DownloadBuilder downloadBuilder = mApi.files().downloadBuilder(mSourceFile.mPath);

					// The start call fetches the file metadata, which gives the total size that
					// limits the range loop.
					DbxDownloader<FileMetadata> metaDownloader = downloadBuilder.start();
					FileMetadata newFileMeta = metaDownloader.getResult();
					metaDownloader.close();
					mTotalSize = newFileMeta.getSize();
					
					// Download the file in ranges of CHUNK_SIZE bytes.
					mCompletedSize = 0L;
					// The file is downloaded in ranges of CHUNK_SIZE (4 MiB) starting at the bytes
					// received so far. Example: a 10 MiB file takes ranges at 0, 4 and 8 MiB.
					// mChunkCompletedSize is set by the progress callback, so the offset only
					// moves forward if that callback reports a byte count.
					while (mCompletedSize < mTotalSize) {
						newFileMeta = downloadBuilder.range(mCompletedSize, CHUNK_SIZE).download(new ProgressOutputStream(mTotalSize, fileOutputStream, new ProgressOutputStream.Listener() {
							@Override
							public void progress(long progress, long totalSize) {
						    	mChunkCompletedSize = progress;
								// Progress is reported for the whole file: bytes from finished
								// ranges plus bytes of the current range.
								long totalProcessSize = mCompletedSize + progress;
								mCloudListener.onProgress(mId, totalProcessSize, totalSize);
							}
						}));

						mCompletedSize += mChunkCompletedSize;
					}
					
					ret = 0;
				} else {
					mReturnMessage = "Target file does not exist.";
					ret = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				ret = -1;
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						mReturnMessage = "IOException: " + e.getMessage();
					} catch (Exception e) {
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			// The callback carries no data. The result code tells the listener whether the
			// download succeeded, ran out of space (-4) or failed (-1).
			mCloudListener.onReturn(mId, result, mReturnMessage, null);

			super.onPostExecute(result);
		}
	}

	/**
	 * Task: uploadFile
	 */
	private class UploadFileTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;

		private String mTargetFilePath;
		private String mSourceFilePath;
		private String mReturnMessage = "";

		private CloudEntry mCloudEntry = null;

		private UploadFileTask(String targetFilePath, String sourceFilePath, int requestId, CloudListener listener) {
			mTargetFilePath = targetFilePath;
			mSourceFilePath = sourceFilePath;
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			FileInputStream fileInputStream = null;
			try {
				File sourceFile = new File(mSourceFilePath);
				if (!sourceFile.exists()) {
					mReturnMessage = "File does not exist.";
					return -1;
				}
				CloudInfo cloudInfo = getDriveInfo();
				if (cloudInfo == null) {
					mReturnMessage = "Fail to get drive info.";
					return -1;
				}
				// Uploads larger than the free-space limit fail with -4 before any data is sent.
				if (sourceFile.length() <= cloudInfo.mMaxFileSize) {
					fileInputStream = new FileInputStream(sourceFile);
				} else {
					return -4;
				}
				
				FileMetadata newFileMeta = mApi.files()
						.uploadBuilder(mTargetFilePath)
						.withMode(WriteMode.OVERWRITE)
						.uploadAndFinish(new ProgressInputStream(sourceFile.length(), fileInputStream, new ProgressInputStream.Listener() {
						@Override
						public void progress(long uploadBytes, long totalBytes) {
							mCloudListener.onProgress(mId, uploadBytes, totalBytes);
						}
				}));

				// Both branches return 0, so a successful upload without metadata still reports
				// success, with a null entry.
				if (newFileMeta != null && (mCloudEntry = convertToCloudEntry(newFileMeta)) != null)
					ret = 0;
				else
					ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				ret = -1;
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						mReturnMessage = "IOException: " + e.getMessage();
					} catch (Exception e) {
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

			super.onPostExecute(result);
		}
	}
	
	/**
	 * Task: chunkedUploadFile
	 */
	private class chunkedUploadFile extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;

		private String mTargetFilePath;
		private String mSourceFilePath;
		private String mReturnMessage = "";

		private CloudEntry mCloudEntry = null;

		private chunkedUploadFile(String targetFilePath, String sourceFilePath, int requestId, CloudListener listener) {
			mTargetFilePath = targetFilePath;
			mSourceFilePath = sourceFilePath;
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			File sourceFile = new File(mSourceFilePath);
			try {
				CloudInfo cloudInfo = getDriveInfo();
				// If the drive info is null the size check is skipped and the upload goes ahead
				// anyway. -4 matches the code the single-request upload uses.
				if (cloudInfo != null && sourceFile.length() > cloudInfo.mMaxFileSize)
					return -4;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				return -1;
			}
				
			long size = sourceFile.length();

			long uploaded = 0L;

	        // Chunked uploads have 3 phases, each of which can accept uploaded bytes:
	        //
	        //    (1)  Start: initiate the upload and get an upload session ID
	        //    (2)  Append: upload chunks of the file to append to our session
	        //    (3)  Finish: commit the upload and close the session
	        //
	        // We track how many bytes we've uploaded to determine which phase we should be in.
	        String sessionId = null;
	        // Each attempt reopens the file and skips to the byte count already accepted, so a
	        // retry resumes where the last good request left off instead of restarting. The
	        // counter is shared across phases: after 5 failed attempts in total the task returns
	        // -1.
	        for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {
	        	try (InputStream in = new FileInputStream(sourceFile)) {
	        		
	        		// if this is a retry, make sure seek to the correct offset
	                in.skip(uploaded);
	
	                // (1) Start
	                if (sessionId == null) {
	                    // The start call sends one full chunk of CHUNKED_UPLOAD_CHUNK_SIZE bytes
	                    // (8 MiB). This path is only taken for files of at least that size, so the
	                    // first chunk is always full.
	                    sessionId = mApi.files().uploadSessionStart()
	                            .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE)
	                            .getSessionId();
	                    // The count grows by the chunk size rather than by bytes actually read.
	                    // That matches the data only because every chunk before the finish step is
	                    // a full 8 MiB.
	                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
	                    mCloudListener.onProgress(mId, uploaded, size);
	                }
	
	                UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);
	
	                // (2) Append
	                while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
	                	mApi.files().uploadSessionAppendV2(cursor)
	                            .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE);
	                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
	                    mCloudListener.onProgress(mId, uploaded, size);
	                    // The cursor offset must equal the bytes the server holds for this
	                    // session, or the server answers with an incorrect-offset error.
	                    cursor = new UploadSessionCursor(sessionId, uploaded);
	                }
	
	                // (3) Finish
	                long remaining = size - uploaded;
	                CommitInfo commitInfo = CommitInfo.newBuilder(mTargetFilePath)
	                        .withMode(WriteMode.OVERWRITE)
	                        .withClientModified(new Date(sourceFile.lastModified()))
	                        .build();
	                // Finish sends the remaining bytes and commits them to the target path.
	                // OVERWRITE replaces any file already there, and the client-modified time is
	                // taken from the local file.
	                FileMetadata newFileMeta = mApi.files().uploadSessionFinish(cursor, commitInfo).uploadAndFinish(in, remaining);

	                if (newFileMeta != null && (mCloudEntry = convertToCloudEntry(newFileMeta)) != null) {
	                	return 0;
	                }
	                
	                return ret;
	            } catch (RetryException ex) {
	                // back off and retry
	                sleepQuietly(ex.getBackoffMillis());
	                continue;
	            } catch (NetworkIOException ex) {
	                // retry
	                continue;
	            } catch (UploadSessionLookupErrorException ex) {
	                // The server reports the offset it actually holds. The next attempt skips to
	                // that offset in the freshly opened stream and keeps the same session ID.
	                if (ex.errorValue.isIncorrectOffset()) {
	                    // We got the offset incorrect, retry using correct offset
	                    uploaded = ex.errorValue
	                            .getIncorrectOffsetValue()
	                            .getCorrectOffset();
	                    continue;
	                } else {
	                    // Session lookup failed for some reason, upload is hopeless
	                    return -1;
	                }
	            } catch (UploadSessionFinishErrorException ex) {
	                // Only an offset mismatch during lookup can be recovered from. Any other
	                // finish failure ends the task with -1.
	                if (ex.errorValue.isLookupFailed() &&
	                        ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {

	                    // We got the offset incorrect, retry using correct offset
	                    uploaded = ex.errorValue
	                            .getLookupFailedValue()
	                            .getIncorrectOffsetValue()
	                            .getCorrectOffset();
	                    continue;
	                } else {
	                    // Finish commit failed for some reason, upload is hopeless
	                    return -1;
	                }
	            } catch (DbxException ex) {
	                // Some other error occurred, upload is hopeless
	                return -1;
	            } catch (IOException ex) {
	                // Client-side I/O error reading from input, upload is hopeless
	                return -1;
	            }
	        }

	        // All attempts used up
			return -1;
		}
		
	    /**
	     * An interrupt during backoff cuts the wait short and the next attempt goes ahead.
	     */
	    private void sleepQuietly(long millis) {
	        try {
	            Thread.sleep(millis);
	        } catch (InterruptedException ex) {
	        	ex.getMessage();
	        }
	    }

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);

			super.onPostExecute(result);
		}
	}

	/**
	 * Task: DeleteFileTask
	 */
	private class DeleteFileTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;

		private CloudEntry mFile;
		private String mReturnMessage = "";

		private DeleteFileTask(CloudEntry file, int requestId, CloudListener listener) {
			mFile = file;
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			try {
				// A path missing on the server surfaces as an exception and gives -1.
				mApi.files().delete(mFile.mPath);
				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				ret = -1;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Task: GetFolderTask
	 */
	private class GetFolderTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;

		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";

		private String mParentFolderPath;
		private String mFolderName;

		private GetFolderTask(String parentFolderPath, String folderName, int requestId, CloudListener listener) {
			mParentFolderPath = parentFolderPath;
			mFolderName = folderName;
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			try {
				mCloudEntry = getFolder(mParentFolderPath, mFolderName);
				ret = 0;
			} catch (DbxException dbxe) {
				dbxe.printStackTrace();
				mReturnMessage = "DbxException: " + dbxe.getMessage();
				ret = -1;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				ret = -1;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Task: CreateFolderTask
	 */
	private class CreateFolderTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;

		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";

		private String mParentFolderPath;
		private String mFolderName;

		private CreateFolderTask(String parentFolderPath, String folderName, int requestId, CloudListener listener) {
			mParentFolderPath = parentFolderPath;
			mFolderName = folderName;
			mId = requestId;
			mCloudListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;

			try {
				// Walk the path; if every folder along it already exists, return -6 with the existing folder.
				String[] splitedPath = (mParentFolderPath + "/" + mFolderName).split("/");
				String path = "";
				// Element 0 is skipped because a path starting with "/" splits with an empty first
				// element. Each level is looked up under the path built so far, starting from ""
				// (the root).
				for (int i = 1; i < splitedPath.length; i++) {
					mCloudEntry = getFolder(path, splitedPath[i]);
					path += ("/" + splitedPath[i]);
					if (mCloudEntry == null) {
						mCloudEntry = null;
						break;
					} else {
						// Every level, including the new folder name, already exists, so -6 is
						// returned with the existing folder entry and nothing is created.
						if (i == splitedPath.length - 1) {
							ret = -6;
							return ret;
						}
					}
				}
				
				mCloudEntry = convertToCloudEntry(mApi.files().createFolder(mParentFolderPath + "/" + mFolderName));
				if (mCloudEntry != null) {
					mCloudEntry.mType = "folder";
					ret = 0;
				} else {
					mReturnMessage = "CloudEntry is null.";
					ret = -1;
				}
			} catch (CreateFolderErrorException cfee) {
				cfee.printStackTrace();
				mReturnMessage = "CreateFolderErrorException: " + cfee.getMessage();
				ret = -1;
			} catch (DbxException dbxe) {
				dbxe.printStackTrace();
				mReturnMessage = "DbxException: " + dbxe.getMessage();
				ret = -1;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				ret = -1;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			// -6 passes the existing folder so the caller can use it as if it had just been
			// created.
			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -6:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			}

			super.onPostExecute(result);
		}
	}
}
