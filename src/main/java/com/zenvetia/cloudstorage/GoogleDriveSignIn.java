/*
 * Implements Google Drive storage for the CloudBase contract. Google Sign-In through a
 * GoogleApiClient yields an account email and ID token, which are kept in a private
 * SharedPreferences file, and a Drive v3 REST client built from the stored account name serves the
 * file operations. Each file operation first calls isLoggedIn, which lazily builds the static
 * credential and Drive client, then starts an AsyncTask on the thread pool. The task makes its
 * Drive calls in doInBackground and reports one code, message and payload to the CloudListener in
 * onPostExecute. Folders are addressed either by Drive id or by slash paths, which are resolved
 * from the root through case-insensitive name matches. The sign-in client, credential and Drive
 * client are static and shared by the singleton and every task, so logout and LoginTask reset them
 * and the next use rebuilds them.
 */
package com.zenvetia.cloudstorage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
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

public class GoogleDriveSignIn extends CloudBase
{
	private static GoogleDriveSignIn mInstance = null; //Singleton

	/**
	 * Name of the single private preferences file that holds the account name and token; clearAuth
	 * empties the whole file on logout.
	 */
	private static final String PREFERENCES_NAME = "com_zenvetia_cloudstorage_GoogleDriveSignIn";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_ACCESS_NAME = "access_name";
	/**
	 * Request code sent with the sign-in intent in login; the activity receiving the result tells
	 * this flow apart by this value.
	 */
	protected static final int REQUEST_ACCOUNT_PICKER = 9001;

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/**
	 * MIME type Drive gives folders. Listings split entries into files and folders by comparing
	 * against it, and folder creation sets it on the new entry.
	 */
	private static final String GOOGLE_TYPE_FOLDER = "application/vnd.google-apps.folder";
	/**
	 * Drive's alias for the user's root folder. It is used when no parent id, parent entry or path
	 * segment is given.
	 */
	private static final String GOOGLE_ROOT_ID = "root";

	private static final List<String> SCOPES;
	/**
	 * Field mask for files.get and files.create, so the returned File carries everything
	 * convertToCloudEntry reads plus the webContentLink that CreateSharedLinkTask returns.
	 */
	private static final String FIELD_STRING = "id," +
											   "name," +
											   "mimeType," +
											   "webViewLink," +
											   "createdTime," +
											   "modifiedTime," +
											   "thumbnailLink," +
											   "md5Checksum," +
											   "description," +
											   "webContentLink," +	
											   "size";
	
	/**
	 * Upper cap on CloudInfo.mMaxFileSize; getDriveInfo takes the smaller of this and the
	 * remaining quota.
	 */
	public static final long MAX_FILE_SIZE = 5000000000000L;

	/**
	 * Built lazily by getGoogleAccountCredential and getDrive from the stored account name.
	 * isLoggedIn and logout null both, getGoogleAuth nulls the credential and LoginTask nulls the
	 * Drive client, so the next use rebuilds them from current preferences.
	 */
	private static GoogleAccountCredential mGoogleAccountCredential = null;
	private static Drive mDrive;
	
	/**
	 * One shared sign-in client; getApiClient replaces it for login, silent sign-in and logout,
	 * and the connection callbacks read it through this field.
	 */
	private static GoogleApiClient mGoogleApiClient = null;
	
	private static void log(String msg)
	{
		// Concatenating with "" turns a null msg into the text "null" before it reaches Log.d.
		Log.d(GoogleDriveSignIn.class.getName(), "" + msg);
	}

	private GoogleDriveSignIn()
	{
	}

	/**
	 * Lazy singleton; synchronized so two threads cannot each create an instance on first use.
	 */
	synchronized public static GoogleDriveSignIn getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new GoogleDriveSignIn();
		}
		return mInstance;
	}
	
	/**
	 * Logged in means the stored account name passes CloudUtils.checkValidString and a Drive
	 * client exists; the stored token is not checked. getDrive builds the client on first call,
	 * and every operation below relies on that side effect because its task uses mDrive directly.
	 * On failure both cached clients are dropped so a later call starts from fresh preferences.
	 */
	@Override
	protected boolean isLoggedIn(Context context)
	{
		log("isLoggedIn()");
		
		if (CloudUtils.checkValidString(loadName(context)) && getDrive(context) != null)
		{
			return true;
		}
		
		mGoogleAccountCredential = null;
		mDrive = null;
		return false;
	}
	
	@Override
	protected boolean setKey(Context context, String... key)
	{
		log("setKey()");
		return false;
	}
	
	@Override
	protected String[] getKey(Context context)
	{
		log("getKey()");
		return new String[]{};
	}

	@Override
	protected boolean setAccessTokenManually(Context context, String... accessToken)
	{
		log("setAccessTokenManually()");
		if (accessToken != null)
		{
			if (accessToken.length >= 2 && CloudUtils.checkValidString(accessToken[0]) && CloudUtils.checkValidString(accessToken[1]))
			{
				if (storeName(context, accessToken[0]) && storeToken(context, accessToken[1]))
				{
					return true;
				}
			}
			else if (accessToken.length >= 1 && CloudUtils.checkValidString(accessToken[0]))
			{
				return storeName(context, accessToken[0]);
			}
		}
		return false;
	}

	@Override
	protected String[] getAccessToken(Context context)
	{
		log("getAccessToken()");
		final String name = loadName(context);
		final String token = loadToken(context);
		
		if (CloudUtils.checkValidString(name) && CloudUtils.checkValidString(token))
		{
			return new String[]{name, token};
		}
		else if (CloudUtils.checkValidString(name))
		{
			return new String[]{name};
		}
		return new String[]{};
	}
	
	@Override
	protected boolean login(final Context contextForUI, final Context context, final int id, final CloudListener cloudListener)
	{
		log("login(): [" + context + "]");
		getApiClient(context, null, new GoogleApiClient.ConnectionCallbacks(){
			@Override
			public void onConnected(Bundle arg0)
			{
				Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
    			((Activity) contextForUI).startActivityForResult(intent, GoogleDriveSignIn.REQUEST_ACCOUNT_PICKER);
			}
			
			@Override
			public void onConnectionSuspended(int i)
			{
				log("login() onConnectionSuspended i = " + i);
			}
		});
		
		return true;
	}

	protected static void disConnectApi()
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}
		mGoogleApiClient = null;
	}
	
	private void getApiClient(Context context, String accountName, GoogleApiClient.ConnectionCallbacks connectionCallbacks)
	{
		log("getApiClient()");
		
		disConnectApi();
		
		GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		// A null or empty accountName leaves the account unset; signInSilently and logout both
		// pass "".
		if (accountName != null && accountName.length() > 0)
		{
			signInOptionsBuilder.setAccountName(accountName);
		}
		GoogleSignInOptions signInOptions = signInOptionsBuilder
			.requestIdToken(context.getString(R.string.server_client_id))
			.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"), new Scope("https://www.google.com/m8/feeds/"), new Scope("http://picasaweb.google.com/data/"))
			.requestEmail()
			.build();
		
		mGoogleApiClient = new GoogleApiClient.Builder(context)
			.addConnectionCallbacks(connectionCallbacks)
			.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
			.build();
		
		// connect is asynchronous, so callers act only inside onConnected.
		mGoogleApiClient.connect();
	}
	
	private void signInSilently(final Context context)
	{
		log("signInSilently()");
		getApiClient(context, "", new GoogleApiClient.ConnectionCallbacks(){
			@Override
			public void onConnected(Bundle arg0)
			{
				OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
				if (opr != null)
				{
					log("opr.isDone() = " + opr.isDone());
					// Silent sign-in may already be finished from cached state or may need a round
					// trip. Both branches disconnect the client and then hand the result to
					// handleSignInResult.
					if (opr.isDone())
					{
						// The result is already available.
						GoogleSignInResult result = opr.get();
						disConnectApi();
						handleSignInResult(result, context);
					}
					else
					{
						// Wait for the silent sign-in to complete.
						opr.setResultCallback(new ResultCallback<GoogleSignInResult>(){
							@Override
							public void onResult(GoogleSignInResult result)
							{
								disConnectApi();
								handleSignInResult(result, context);
							}
						});
					}
				}
			}
			
			@Override
			public void onConnectionSuspended(int i)
			{
				log("signInSilently() onConnectionSuspended i = " + i);
			}
		});
	}
	
	private void handleSignInResult(GoogleSignInResult result, Context context)
	{
		log("handleSignInResult()");
		if (result != null)
		{
			log("Result: [" + result.isSuccess() + "][" + result.getStatus().getStatusCode() + "]");
			if (result.isSuccess())
			{
				GoogleSignInAccount acct = result.getSignInAccount();
				if (acct != null)
				{
					final String name = acct.getEmail();
					final String token = acct.getIdToken();
					log("Name: [" + acct.getDisplayName() + "][" + name + "]");
					// Only whether a token exists is logged; its value is masked.
					log("Token: [" + (token != null ? "***" : null) + "]");
					
					if (CloudUtils.checkValidString(name) && CloudUtils.checkValidString(token))
					{
						GoogleDriveSignIn.storeName(context, name);
						GoogleDriveSignIn.storeToken(context, token);
					}
				}
			}
		}
	}
	
	@Override
	protected boolean logout(final Context context, final int id, final CloudListener cloudListener)
	{
		log("logout()");
		getApiClient(context, "", new GoogleApiClient.ConnectionCallbacks(){
			@Override
			public void onConnected(Bundle arg0)
			{
				log("GoogleApiClient: [" + mGoogleApiClient.isConnected() + "][" + mGoogleApiClient.isConnecting() + "]");
				Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>(){
					@Override
					public void onResult(Status status)
					{
						log("onResult: status = " + status);
						disConnectApi();
					}
				});
				
				// Preferences are cleared right after signOut is requested, so the stored name and
				// token are gone even if signOut later fails.
				if (clearAuth(context))
				{
					cloudListener.onReturn(id, 0, "", null);
				}
				else
				{
					cloudListener.onReturn(id, -1, "Clear auth failed.", null);
				}

				// Dropping the shared clients makes the next isLoggedIn rebuild from the now empty
				// preferences, which returns false.
				mGoogleApiClient = null;
				mGoogleAccountCredential = null;
				mDrive = null;
			}
			
			@Override
			public void onConnectionSuspended(int i)
			{
				log("logout() i = " + i);
				cloudListener.onReturn(id, -1, "Clear auth failed.", null);
			}
		});
		
		return true;
	}

	@Override
	protected boolean getDriveInfo(Context context, int id, CloudListener cloudListener)
	{
		log("getDriveInfo()");
		if (isLoggedIn(context))
		{
			new GetDriveInfoTask(id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean listFiles(Context context, CloudEntry parentFolder, String filenameExtensions, int id, CloudListener cloudListener)
	{
		log("listFiles()");
		if (isLoggedIn(context))
		{
			new ListFilesTask(parentFolder, filenameExtensions, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}

	@Override
	protected boolean getFile(Context context, CloudEntry cloudEntry, String filename, int id, CloudListener cloudListener)
	{
		log("getFile()");
		if (isLoggedIn(context))
		{
			new GetFileByEntryTask(cloudEntry, filename, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean getFile(Context context, String cloudFolderPath, String filename, int id, CloudListener cloudListener)
	{
		log("getFile()");
		if (isLoggedIn(context))
		{
			new GetFileByPathTask(cloudFolderPath, filename, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean getFile(Context context, String fileId, int id, CloudListener cloudListener)
	{
		log("getFile()");
		if (isLoggedIn(context))
		{
			new GetFileByIdTask(fileId, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}

	@Override
	protected boolean downloadFile(Context context, String targetFilePath, CloudEntry targetFile, int id, CloudListener cloudListener)
	{
		log("downloadFile()");
		if (isLoggedIn(context))
		{
			new DownloadFileByEntryTask(context, targetFilePath, targetFile, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean downloadFile(Context context, String targetFilePath, String targetFileId, int id, CloudListener cloudListener)
	{
		log("downloadFile()");
		if (isLoggedIn(context))
		{
			new DownloadFileByIdTask(context, targetFilePath, targetFileId, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean uploadFile(Context context, CloudEntry cloudFolder, String cloudFilename, String sourceFilePath, int id, CloudListener cloudListener)
	{
		log("uploadFile()");
		if (isLoggedIn(context))
		{
			new UploadFileTask(cloudFolder, cloudFilename, sourceFilePath, id, cloudListener, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean directUploadFile(Context context, CloudEntry cloudFolder, String cloudFilename, String sourceFilePath, int id, CloudListener cloudListener)
	{
		log("uploadFile()");
		if (isLoggedIn(context))
		{
			new UploadFileTask(cloudFolder, cloudFilename, sourceFilePath, id, cloudListener, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	private String getMimeType(File file)
	{
	    String type = null;
	    String url = Uri.fromFile(file).getPath();
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null)
	    {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}

	@Override
	protected boolean deleteFile(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener)
	{
		log("deleteFile()");
		if (isLoggedIn(context))
		{
			new DeleteFileTask(cloudFile, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}

	@Override
	protected boolean getFolder(Context context, CloudEntry cloudEntry, String cloudFolderName, int id, CloudListener cloudListener)
	{
		log("getFolder()");
		if (isLoggedIn(context))
		{
			new GetFolderByIdTask(cloudEntry, cloudFolderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean getFolder(Context context, String cloudFolderPath, String cloudFolderName, int id, CloudListener cloudListener)
	{
		log("getFolder()");
		if (isLoggedIn(context))
		{
			new GetFolderByPathTask(cloudFolderPath, cloudFolderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}

	@Override
	protected boolean createFolder(Context context, CloudEntry parentFolder, String cloudFolderName, int id, CloudListener cloudListener)
	{
		log("createFolder()");
		if (isLoggedIn(context))
		{
			new CreateFolderByIdTask(parentFolder, cloudFolderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}

	@Override
	protected boolean createFolder(Context context, String parentFolderPath, String cloudFolderName, int id, CloudListener cloudListener)
	{
		log("createFolder()");
		if (isLoggedIn(context))
		{
			new CreateFolderByPathTask(parentFolderPath, cloudFolderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}

	@Override
	protected boolean createSharedLink(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener)
	{
		log("createSharedLink()");
		if (isLoggedIn(context))
		{
			new CreateSharedLinkTask(cloudFile, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}

	@Override
	protected boolean destroySharedLink(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener)
	{
		log("destroySharedLink()");
		if (isLoggedIn(context))
		{
			new DestroySharedLinkTask(cloudFile, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}

	static
	{
		// The REST client asks for the drive.file scope the sign-in options requested, so it
		// reaches the files this app created.
		SCOPES = Arrays.asList("https://www.googleapis.com/auth/drive.file");
	}
	
	public static boolean storeToken(Context context, String token)
	{
		// commit writes synchronously and returns whether the write succeeded; a null context or
		// an empty token stores nothing and returns false.
		if (context != null && token != null && token.length() > 0)
		{
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_ACCESS_TOKEN, token);
			return editor.commit();
		}
		return false;
	}

	protected static String loadToken(Context context)
	{
		// Null when there is no context or no token has been stored.
		if (context != null)
		{
			final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			return preferences.getString(KEY_ACCESS_TOKEN, null);
		}
		return null;
	}
	
	public static boolean storeName(Context context, String name)
	{
		// Same rules as storeToken, under the name key.
		if (context != null && name != null && name.length() > 0)
		{
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_ACCESS_NAME, name);
			return editor.commit();
		}
		return false;
	}

	protected static String loadName(Context context)
	{
		// Null when there is no context or no name has been stored.
		if (context != null)
		{
			final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			return preferences.getString(KEY_ACCESS_NAME, null);
		}
		return null;
	}
	
	public static int getGoogleAuth(Context context)
	{
		// Used by LoginTask to refresh authorization: the cached token is invalidated, the
		// credential is rebuilt from the stored name, and a Drive client is ensured. Returns 0
		// when both exist and -1 otherwise, including when any step throws.
		try
		{
			final String token = loadToken(context);
			mGoogleAccountCredential = null;
			if (token != null)
			{
				// clearToken blocks, so this method belongs on a worker thread, as in
				// LoginTask.doInBackground.
				GoogleAuthUtil.clearToken(context, token);
			}
			
			// mDrive is not reset here; LoginTask nulls it beforehand so getDrive builds a client
			// on the new credential.
			if (getGoogleAccountCredential(context) != null && getDrive(context) != null)
			{
				return 0;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log("Exception: " + e.getMessage());
		}
		return -1;
	}
	
	private boolean clearAuth(Context context)
	{
		// Clears every key in the file, both the name and the token, not just the auth keys by
		// name.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		return editor.clear().commit();
	}
	
	synchronized private static GoogleAccountCredential getGoogleAccountCredential(Context context)
	{
		// Created once with SCOPES and the account name stored at that moment; a later name change
		// takes effect only after this field is set to null.
		if (mGoogleAccountCredential == null)
		{
			mGoogleAccountCredential = GoogleAccountCredential.usingOAuth2(context, SCOPES);
			mGoogleAccountCredential.setSelectedAccountName(loadName(context));
		}
		return mGoogleAccountCredential;
	}
	
	synchronized private static Drive getDrive(Context context)
	{
		// Synchronized on the class like getGoogleAccountCredential, which it calls, so one thread
		// builds the shared client while others wait and then reuse it.
		if (mDrive == null && getGoogleAccountCredential(context) != null)
		{
			HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = new GsonFactory();
			mDrive = new Drive.Builder(httpTransport, jsonFactory, mGoogleAccountCredential)
					.build();
		}
		return mDrive;
	}

	private CloudInfo getDriveInfo() throws IOException
	{
		// Fills CloudInfo from one about.get call limited to user and storageQuota. Returns null
		// only when that call returns null; request failures propagate as IOException.
		CloudInfo ret = new CloudInfo();
		About about = mDrive.about().get().setFields("user, storageQuota").execute();
		
		if (about != null)
		{
			// Provider code for this service, set the same way in convertToCloudEntry.
			ret.mServiceProvider = 7;
			ret.mDisplayName = CloudUtils.filterNull(about.getUser().getDisplayName());
			
			if (about.getStorageQuota() != null)
			{
				try
				{
					// If reading the limit throws NullPointerException, the quota is treated as
					// unlimited, Long.MAX_VALUE; a failed usage read counts as 0.
					ret.mTotalSpace = about.getStorageQuota().getLimit();
				}
				catch (NullPointerException e)
				{
					ret.mTotalSpace = Long.MAX_VALUE;
				}
				try
				{
					ret.mUsedSpace = about.getStorageQuota().getUsage();
				}
				catch (NullPointerException e)
				{
					ret.mUsedSpace = 0L;
				}
			}
			else
			{
				ret.mTotalSpace = Long.MAX_VALUE;
				ret.mUsedSpace = 0L;
			}
			// Free space capped by MAX_FILE_SIZE and floored at 0. With total 15000 and used 4000
			// the result is 11000; with used above total the difference is negative and becomes 0.
			// When total is Long.MAX_VALUE and used is 0, the cap applies.
			ret.mMaxFileSize = Math.max(0, Math.min(MAX_FILE_SIZE, ret.mTotalSpace - ret.mUsedSpace));
		}
		else
		{
			ret = null;
		}

		return ret;
	}
	
	private CloudEntry getFolder(String parentId, String cloudFolderName) throws IOException
	{
		// Returns the first folder under parentId whose name matches ignoring case, or null when
		// none does.
		ArrayList<CloudEntry> folderList = getFolderListFromId(parentId);
		
		if (folderList != null)
		{
			for (CloudEntry folder: folderList)
			{
				if (folder.mName.toLowerCase().equals(cloudFolderName.toLowerCase()))
				{
					return folder;
				}
			}
		}
		
		return null;
	}
	
	// Resolves a slash-separated folder path to a Drive id, starting at the root folder.
	private String getIdFromPath(String path) throws IOException
	{
		String ret = null;
		String id = GOOGLE_ROOT_ID;
		// An empty path means the root itself.
		final int count = path.length();
		
		if (count == 0)
		{
			return id;
		}
		
		// Example: "/A/b" splits into "", "A", "b". Step 1 finds A among root's folders; step 2
		// finds b inside A and returns b's id. "/" splits into an empty array, so the loop never
		// runs and the result is null.
		String[] folders = path.split("/");
		
		// The first segment is always skipped, so a path is expected to start with "/"; for "A/b"
		// only b is searched, directly under root.
		for (int i = 1; i < folders.length; i++)
		{
			final String parentId = id;
			ArrayList<CloudEntry> fileList = getFolderListFromId(id);
			
			if (fileList != null)
			{
				for (CloudEntry file: fileList)
				{
					if (file.mName != null && file.mName.length() > 0 && file.mName.toLowerCase().equals(folders[i].toLowerCase()))
					{
						id = file.mId;
						
						// ret is set only when the last segment matches. If any segment is
						// missing, the walk stops and the result is null.
						if (i == folders.length - 1)
						{
							ret = id;
						}
						
						break;
					}
				}
			}
			// No folder matched this segment, so id never moved off the parent; the path cannot be
			// resolved.
			if (id.equals(parentId))
			{
				return null;
			}
		}
		
		return ret;
	}
	
	private com.google.api.services.drive.model.File getEntryFromId(String id) throws IOException
	{
		// Fetches one entry with the FIELD_STRING mask; a missing id surfaces as an IOException.
		return mDrive.files().get(id).setFields(FIELD_STRING).execute();
	}
	
	private ArrayList<com.google.api.services.drive.model.File> getEntryListFromParentId(String parentId) throws IOException
	{
		// Collects all non-trashed direct children of parentId, both files and folders, across
		// every result page.
		ArrayList<com.google.api.services.drive.model.File> resultList = new ArrayList<com.google.api.services.drive.model.File>();
		
		final String query = "'" + parentId + "' in parents AND trashed = false";
		Drive.Files.List request = mDrive.files().list().setFields("*");
		request.setQ(query);
		
		// Each page's next token is fed back into the same request; a null or empty token ends the
		// loop after the last page is added.
		do {
		    FileList files = request.execute();
		    
		    resultList.addAll(files.getFiles());
		    request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null &&
		         request.getPageToken().length() > 0);
		
		// An empty folder is reported as an empty list; a failed listing throws instead.

		return resultList;
	}
	
	private ArrayList<CloudEntry> getFileListFromId(String id, String ext) throws IOException
	{
		// Keeps only non-folder children, optionally filtered by extension; with no valid ext
		// every file is kept.
		ArrayList<CloudEntry> retList = null;
		ArrayList<com.google.api.services.drive.model.File> entryList = getEntryListFromParentId(id);
		
		if (entryList != null)
		{
			retList = new ArrayList<CloudEntry>();
			for (com.google.api.services.drive.model.File entry : entryList)
			{
				if (!entry.getMimeType().equals(GOOGLE_TYPE_FOLDER))
				{
					CloudEntry file = convertToCloudEntry(entry);
					// Example: for "photo.JPG" and ext "jpg" the tokens are "photo" and "JPG", and
					// the last one matches ignoring case. "README" yields one token and is dropped
					// whenever an ext is given; for "a.tar.gz" only "gz" is compared.
					String[] token = file.mName.split("\\.");
					
					if (!CloudUtils.checkValidString(ext) || (token.length > 1 && token[token.length - 1].toLowerCase().equals(ext.toLowerCase())))
					{
						retList.add(file);
					}
				}
			}
		}
		
		return retList;
	}
	
	private ArrayList<CloudEntry> getFolderListFromId(String id) throws IOException
	{
		// Keeps only folder children, converted to CloudEntry.
		ArrayList<CloudEntry> retList = null;
		ArrayList<com.google.api.services.drive.model.File> entryList = getEntryListFromParentId(id);
		
		if (entryList != null)
		{
			retList = new ArrayList<CloudEntry>();
			for (com.google.api.services.drive.model.File entry : entryList)
			{
				if (entry.getMimeType().equals(GOOGLE_TYPE_FOLDER))
				{
					retList.add(convertToCloudEntry(entry));
				}
			}
		}
		
		return retList;
	}
	
	private CloudEntry convertToCloudEntry(com.google.api.services.drive.model.File file)
	{
		// Maps a Drive File onto CloudEntry: Drive's folder MIME type becomes "folder", and both
		// mDownloadUrl and mAlternateLink get the web view link. Returns null for a null file, or
		// when its MIME type equals "folder" ignoring case.
		CloudEntry cloudEntry = null;
		
		if (file != null && (file.getMimeType() == null || file.getMimeType().compareToIgnoreCase("folder") != 0))
		{
			cloudEntry = new CloudEntry();
			cloudEntry.mServiceProvider = 7;
			cloudEntry.mType = file.getMimeType().equals(GOOGLE_TYPE_FOLDER) ? "folder" : file.getMimeType();
			cloudEntry.mPath = null;
			cloudEntry.mName = file.getName();
			cloudEntry.mId = file.getId();
			// Sizes below 0 are raised to 0.
			cloudEntry.mFileSize = Math.max(0, CloudUtils.filterNull(file.getSize()));
			cloudEntry.mDownloadUrl = file.getWebViewLink();
			cloudEntry.mCreatedTime = null;
			
			if (file.getCreatedTime() != null && CloudUtils.checkValidString(file.getCreatedTime().toStringRfc3339()))
			{
				try
				{
					// Parses and rewrites the RFC 3339 text with one pattern; on any parse or
					// other failure the time stays null and the rest of the entry is still filled.
					cloudEntry.mCreatedTime = CloudUtils.changeDateFormat(file.getCreatedTime().toStringRfc3339(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					log("ParseException: " + e.getMessage());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					log("Exception: " + e.getMessage());
				}
			}
			
			cloudEntry.mModifiedTime = null;
			
			if (file.getModifiedTime() != null && CloudUtils.checkValidString(file.getModifiedTime().toStringRfc3339()))
			{
				try
				{
					cloudEntry.mModifiedTime = CloudUtils.changeDateFormat(file.getModifiedTime().toStringRfc3339(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					log("ParseException: " + e.getMessage());
				}
				catch (Exception e)
				{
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

	private class GetDriveInfoTask extends AsyncTask<Void, Long, Boolean>
	{
		private CloudInfo mCloudInfo = new CloudInfo();
		private String mReturnMessage = "";
		private int mId;
		private CloudListener mCloudListener = null;

		private GetDriveInfoTask(int id, CloudListener cloudListener)
		{
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				mCloudInfo = getDriveInfo();
				if (mCloudInfo != null)
				{
					return true;
				}
				else
				{
					mReturnMessage = "About is null.";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			if (ret)
			{
				mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudInfo);
			}
			else
			{
				mCloudListener.onReturn(mId, -1, mReturnMessage, null);
			}

			super.onPostExecute(ret);
		}

	}
	
	private class ListFilesTask extends AsyncTask<Void, Long, Integer>
	{
		private ArrayList<CloudEntry> mCloudEntryList = null;
		private String mReturnMessage = "";
		private CloudEntry mParentFolder = null;
		private String mFilenameExtensions = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private ListFilesTask(CloudEntry parentFolder, String filenameExtensions, int id, CloudListener cloudListener)
		{
			mParentFolder = parentFolder;
			mFilenameExtensions = filenameExtensions;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				if (CloudUtils.checkValidString(mParentFolder.mId))
				{
					mCloudEntryList = getFileListFromId(mParentFolder.mId, mFilenameExtensions);
				}
				else
				{
					mCloudEntryList = getFileListFromId(GOOGLE_ROOT_ID, mFilenameExtensions);
				}
				return 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();

				// An HTTP 404 is detected only by looking for "404" in the exception message.
				if (mReturnMessage.contains("404"))
				{
					return -5;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntryList);
			super.onPostExecute(ret);
		}

	}
	
	private class GetFileByEntryTask extends AsyncTask<Void, Long, Integer>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private CloudEntry mParentFolder = null;
		private String mFileName = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private GetFileByEntryTask(CloudEntry parentFolder, String fileName, int id, CloudListener cloudListener)
		{
			mParentFolder = parentFolder;
			mFileName = fileName;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				ArrayList<CloudEntry> fileList = getFileListFromId(mParentFolder.mId, null);
				
				if (fileList != null)
				{
					for (CloudEntry file: fileList)
					{
						if (file.mName != null && file.mName.length() > 0 && file.mName.toLowerCase().equals(mFileName.toLowerCase()))
						{
							mCloudEntry = file;
							break;
						}
					}
					// Returns 0 even when no name matched; the listener then gets a null entry.
					return 0;
				}
				else
				{
					mReturnMessage = "Fail to get entry list.";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
				
				if (mReturnMessage.contains("404"))
				{
					return -5;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
			super.onPostExecute(ret);
		}

	}
	
	private class GetFileByPathTask extends AsyncTask<Void, Long, Integer>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private String mParentFolderPath = null;
		private String mFileName = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private GetFileByPathTask(String parentFolderPath, String fileName, int id, CloudListener cloudListener)
		{
			mParentFolderPath = parentFolderPath;
			mFileName = fileName;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				String fileId = getIdFromPath(mParentFolderPath);
				
				if (fileId != null)
				{
					ArrayList<CloudEntry> fileList = getFileListFromId(fileId, null);
					
					if (fileList != null)
					{
						for (CloudEntry file: fileList)
						{
							if (file.mName != null && file.mName.length() > 0 && file.mName.toLowerCase().equals(mFileName.toLowerCase()))
							{
								mCloudEntry = file;
								break;
							}
						}
						return 0;
					}
					else
					{
						mReturnMessage = "Fail to get entry list.";
					}
				}
				else
				{
					mReturnMessage = "Invalid path.";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
				
				if (mReturnMessage.contains("404"))
				{
					return -5;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
			super.onPostExecute(ret);
		}

	}

	private class GetFileByIdTask extends AsyncTask<Void, Long, Integer>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private String mFileId = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private GetFileByIdTask(String fileId, int id, CloudListener cloudListener)
		{
			mFileId = fileId;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				com.google.api.services.drive.model.File cloudFile = getEntryFromId(mFileId);

				if (cloudFile != null)
				{
					if (!cloudFile.getMimeType().equals(GOOGLE_TYPE_FOLDER))
					{
						mCloudEntry = convertToCloudEntry(cloudFile);

						if (mCloudEntry != null)
						{
							return 0;
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
				
				if (mReturnMessage.contains("404"))
				{
					return -5;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
			super.onPostExecute(ret);
		}

	}
	
	private class DownloadFileByEntryTask extends AsyncTask<Void, Long, Integer>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private Context mContext = null;
		private String mTargetFilePath = null;
		private CloudEntry mSourceFile = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private DownloadFileByEntryTask(Context context, String targetFilePath, CloudEntry targetFile, int id, CloudListener cloudListener)
		{
			mContext = context;
			mTargetFilePath = targetFilePath;
			mSourceFile = targetFile;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;

			try
			{
				com.google.api.services.drive.model.File cloudFile = getEntryFromId(mSourceFile.mId);

				// A null explicitlyTrashed value counts as not trashed.
				if (cloudFile != null && (cloudFile.getExplicitlyTrashed() == null || !cloudFile.getExplicitlyTrashed()))
				{
					mCloudEntry = convertToCloudEntry(cloudFile);
					
					File file = new File(mTargetFilePath);
					// Short-circuit: createNewFile runs only when the file is absent; an existing
					// file is overwritten from its start.
					if (file.exists() || file.createNewFile())
					{
						Log.i("Dev20200214", "mDownloadUrl2=" + mSourceFile.mDownloadUrl);
						
						// The size comes from the passed entry, so a stale or zero size also
						// passes this check and skews the progress total.
						if (mSourceFile.mFileSize < CloudUtils.getAvailableStorageSize(file))
						{
							fileOutputStream = new FileOutputStream(file);
							// alt=media asks Drive for the file content rather than its metadata;
							// the request is signed by the Drive client's credential.
							String url = "https://www.googleapis.com/drive/v3/files/" + mSourceFile.mId + "?alt=media";
							GenericUrl genericUrl = new GenericUrl(url);
							HttpRequest request = mDrive.getRequestFactory().buildGetRequest(genericUrl);
							HttpResponse response = request.execute();
							inputStream = response.getContent();
							if (inputStream != null)
							{
								long downloadTotalSize = mSourceFile.mFileSize;
								long progressSize = 0;
								int read;
								byte[] bytes = new byte[1024];

								while ((read = inputStream.read(bytes)) != -1)
								{
									fileOutputStream.write(bytes, 0, read);
									progressSize += read;
									// Called on the background thread after each block of up to
									// 1024 bytes, not through publishProgress, so the listener
									// must not touch views directly.
									mCloudListener.onProgress(mId, progressSize, downloadTotalSize);
								}

								fileOutputStream.flush();
								return 0;
							}
						}
						else
						{
							return -4;
						}
					}
					else
					{
						mReturnMessage = "Target file does not exist.";
					}
				}
				else
				{
					mReturnMessage = "Source file does not exist.";
					return -5;
				}
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be unreachable.
				e.printStackTrace();
				mReturnMessage = "FileNotFoundException: " + e.getMessage();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
				
				if (mReturnMessage.contains("404"))
				{
					return -5;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			finally
			{
				// Runs on every path. The return value chosen in the try stands; a failing close
				// only overwrites mReturnMessage.
				try
				{
					if (fileOutputStream != null)
						fileOutputStream.close();
					if (inputStream != null)
						inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					mReturnMessage = "IOException: " + e.getMessage();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mReturnMessage = "Exception: " + e.getMessage();
				}
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
			super.onPostExecute(ret);
		}

	}
	
	private class DownloadFileByIdTask extends AsyncTask<Void, Long, Integer>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private Context mContext = null;
		private String mTargetFilePath = null;
		private String mCloudEntryId = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private DownloadFileByIdTask(Context context, String targetFilePath, String cloudEntryId, int id, CloudListener cloudListener)
		{
			mContext = context;
			mTargetFilePath = targetFilePath;
			mCloudEntryId = cloudEntryId;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;


			try
			{
				com.google.api.services.drive.model.File cloudFile = getEntryFromId(mCloudEntryId);

				if (cloudFile != null && (cloudFile.getExplicitlyTrashed() == null || !cloudFile.getExplicitlyTrashed()))
				{
					mCloudEntry = convertToCloudEntry(cloudFile);

					File file = new File(mTargetFilePath);
					if (file.exists() || file.createNewFile())
					{
						// The total is the size Drive reports, raised to 0 when negative, and it
						// drives both the space check and progress.
						long downloadTotalSize = Math.max(0, CloudUtils.filterNull(cloudFile.getSize()));
						
						if (downloadTotalSize < CloudUtils.getAvailableStorageSize(file))
						{
							fileOutputStream = new FileOutputStream(file);
							String url = "https://www.googleapis.com/drive/v3/files/" + mCloudEntryId + "?alt=media";
							GenericUrl genericUrl = new GenericUrl(url);
							HttpRequest request = mDrive.getRequestFactory().buildGetRequest(genericUrl);
							HttpResponse response = request.execute();
							inputStream = response.getContent();

							if (inputStream != null)
							{
								int read;
								long progressSize = 0;
								byte[] bytes = new byte[1024];

								while ((read = inputStream.read(bytes)) != -1)
								{
									fileOutputStream.write(bytes, 0, read);
									progressSize += read;
									mCloudListener.onProgress(mId, progressSize, downloadTotalSize);
								}

								fileOutputStream.flush();
								return 0;
							}
						}
						else
						{
							return -4;
						}
					}
					else
					{
						mReturnMessage = "Target file does not exist.";
					}
				}
				else
				{
					mReturnMessage = "Source file does not exist.";
					return -5;
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				mReturnMessage = "FileNotFoundException: " + e.getMessage();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
				
				if (mReturnMessage.contains("404"))
				{
					return -5;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			finally
			{
				try
				{
					if (fileOutputStream != null)
						fileOutputStream.close();
					if (inputStream != null)
						inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					mReturnMessage = "IOException: " + e.getMessage();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mReturnMessage = "Exception: " + e.getMessage();
				}
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
			super.onPostExecute(ret);
		}

	}
	
	private class UploadFileTask extends AsyncTask<Void, Long, Integer>
	{
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		private CloudEntry mTargetParentFolder = null;
		String mTargetFileName = null;
		private String mSourceFilePath = null;
		private int mId;
		private CloudListener mCloudListener = null;
		private boolean mIsDirectUpload = false;

		private UploadFileTask(CloudEntry targetParentFolder, String targetFileName, String sourceFilePath, int id, CloudListener cloudListener, boolean isDirectUpload)
		{
			mTargetParentFolder = targetParentFolder;
			mTargetFileName = targetFileName;
			mSourceFilePath = sourceFilePath;
			mId = id;
			mCloudListener = cloudListener;
			mIsDirectUpload = isDirectUpload;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				final File file = new File(mSourceFilePath);
				String mimeType;
				
				if (file.exists())
				{
				    // Only the non-direct path checks the quota, costing an extra about.get call
				    // before the upload.
				    if (!mIsDirectUpload)
				    {
    		            CloudInfo driveInfo = getDriveInfo();
    		            if (driveInfo != null)
    		            {
        		            if (file.length() > driveInfo.mMaxFileSize)
        		            {
        		                return -4;
        		            }
    		            }
    		            else
    		            {
    		                mReturnMessage = "Fail to get drive info.";
    		                return -1;
    		            }
				    }
		            mimeType = getMimeType(file);
		            String parentId = null;
		            // A null parent entry uploads into the root.
		            if (null == mTargetParentFolder)
		            {
				        parentId = GOOGLE_ROOT_ID;
		            }
		            else
		            {
				        parentId = mTargetParentFolder.mId;
		            }

		            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
		            body.setName(mTargetFileName);
		            body.setMimeType(mimeType);
		            body.setParents(Arrays.asList(parentId));

		            FileContent content = new FileContent(mimeType, file);
		            
		            // The FIELD_STRING mask makes the create response complete enough for
		            // convertToCloudEntry.
		            Drive.Files.Create createRequest = mDrive.files().create(body, content).setFields(FIELD_STRING);
		            
		            if (!mIsDirectUpload)
		            {
    		            // Inside this branch mIsDirectUpload is false, so the uploader is set to
    		            // chunked mode with a progress listener; 10485760 bytes is a multiple of
    		            // the uploader's 256 KiB chunk unit.
    		            MediaHttpUploader uploader = createRequest.getMediaHttpUploader();
    		            uploader.setProgressListener(new MediaHttpUploaderProgressListener(){
    						@Override
    						public void progressChanged(MediaHttpUploader uploader) throws IOException
    						{
    							switch (uploader.getUploadState())
    							{
    							case MEDIA_IN_PROGRESS:
	    						    // Example: a 20000000-byte file at progress 0.5 reports
	    						    // 10000000 of 20000000; only the in-progress state is
	    						    // reported.
	    						    mCloudListener.onProgress(mId, (long)(file.length() * uploader.getProgress()), file.length());
	    							break;
    							}
    						}
    		            })
	    	            .setChunkSize(10485760)
	    	            .setDirectUploadEnabled(mIsDirectUpload);
		            }

                    com.google.api.services.drive.model.File ret = createRequest.execute();

					if (ret != null)
					{
						mCloudEntry = convertToCloudEntry(ret);
					}
					// A create call that returns nothing or an unconvertible File is reported as
					// -1 with "Result is null.".
					if (mCloudEntry == null)
					{
						mReturnMessage = "Result is null.";
						return -1;
					}
			        return 0;
				}
				else
				{
				    mReturnMessage = "File does not exist.";
				    return -1;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
			super.onPostExecute(ret);
		}

	}

	private class DeleteFileTask extends AsyncTask<Void, Long, Boolean>
	{
		private String mReturnMessage = "";
		private CloudEntry mFile = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private DeleteFileTask(CloudEntry file, int id, CloudListener cloudListener)
		{
			mFile = file;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
	            mDrive.files().delete(mFile.mId).execute();
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			if (ret)
			{
				mCloudListener.onReturn(mId, 0, mReturnMessage, null);
			}
			else
			{
				mCloudListener.onReturn(mId, -1, mReturnMessage, null);
			}

			super.onPostExecute(ret);
		}

	}
	
	private class GetFolderByIdTask extends AsyncTask<Void, Long, Boolean>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private CloudEntry mParentFolder = null;
		private String mFolderName = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private GetFolderByIdTask(CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener)
		{
			mParentFolder = parentFolder;
			mFolderName = folderName;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				ArrayList<CloudEntry> folderList = getFolderListFromId(mParentFolder.mId);
				
				if (folderList != null)
				{
					for (CloudEntry folder: folderList)
					{
						if (folder.mName != null && folder.mName.length() > 0 && folder.mName.toLowerCase().equals(mFolderName.toLowerCase()))
						{
							mCloudEntry = folder;
							break;
						}
					}
					return true;
				}
				else
				{
					mReturnMessage = "Fail to get entry list.";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			if (ret)
			{
				mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
			}
			else
			{
				mCloudListener.onReturn(mId, -1, mReturnMessage, null);
			}
			super.onPostExecute(ret);
		}

	}
	
	private class GetFolderByPathTask extends AsyncTask<Void, Long, Boolean>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private String mParentFolderPath = null;
		private String mFolderName = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private GetFolderByPathTask(String parentFolderPath, String folderName, int id, CloudListener cloudListener)
		{
			mParentFolderPath = parentFolderPath;
			mFolderName = folderName;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				String parentFolderId = getIdFromPath(mParentFolderPath);
				
				if (parentFolderId != null)
				{
					ArrayList<CloudEntry> folderList = getFolderListFromId(parentFolderId);
					
					if (folderList != null)
					{
						for (CloudEntry folder: folderList)
						{
							if (folder.mName != null && folder.mName.length() > 0 && folder.mName.toLowerCase().equals(mFolderName.toLowerCase()))
							{
								mCloudEntry = folder;
								break;
							}
						}
						return true;
					}
					else
					{
						mReturnMessage = "Fail to get entry list.";
					}
				}
				else
				{
					mReturnMessage = "Invalid path.";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			if (ret)
			{
				mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
			}
			else
			{
				mCloudListener.onReturn(mId, -1, mReturnMessage, null);
			}
			super.onPostExecute(ret);
		}

	}

	private class CreateFolderByIdTask extends AsyncTask<Void, Long, Boolean>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private CloudEntry mParentFolder = null;
		private String mFolderName = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private CreateFolderByIdTask(CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener)
		{
			mParentFolder = parentFolder;
			mFolderName = folderName;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setName(mFolderName);
                body.setMimeType(GOOGLE_TYPE_FOLDER);
                body.setParents(Arrays.asList(mParentFolder.mId));

                com.google.api.services.drive.model.File ret = mDrive.files().create(body).setFields(FIELD_STRING).execute();
                mCloudEntry = convertToCloudEntry(ret);

                if (mCloudEntry != null)
                {
                	mCloudEntry.mType = "folder";
                }

				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			if (ret)
			{
				mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
			}
			else
			{
				mCloudListener.onReturn(mId, -1, mReturnMessage, null);
			}
			super.onPostExecute(ret);
		}

	}
	
	private class CreateFolderByPathTask extends AsyncTask<Void, Long, Integer>
	{
		private CloudEntry mCloudEntry = null;
		private String mReturnMessage = "";
		private String mParentFolderPath = null;
		private String mFolderName = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private CreateFolderByPathTask(String parentFolderPath, String folderName, int id, CloudListener cloudListener)
		{
			mParentFolderPath = parentFolderPath;
			mFolderName = folderName;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				String parentFolderId = GOOGLE_ROOT_ID;
				com.google.api.services.drive.model.File body;
				
				// Example: parent "/A" and name "B" give "", "A", "B". An existing A is reused and
				// B is created under it; with parent "" only B is handled, under root. A parent
				// without a leading "/" has its first segment skipped, as in getIdFromPath.
				String[] folderNames = (mParentFolderPath + "/" + mFolderName).split("/");
				
				for (int i = 1; i < folderNames.length; i++)
				{
					mCloudEntry = getFolder(parentFolderId, folderNames[i]);

					if (mCloudEntry != null)
					{
						// Existing intermediate folders are reused silently; only an existing last
						// folder stops with -6.
						if (i == folderNames.length - 1)
						{
							return -6;
						}
					}
					else
					{
		                body = new com.google.api.services.drive.model.File();
		                body.setName(folderNames[i]);
		                body.setMimeType(GOOGLE_TYPE_FOLDER);
		                body.setParents(Arrays.asList(parentFolderId));

		                com.google.api.services.drive.model.File ret = mDrive.files().create(body).setFields(FIELD_STRING).execute();
		                mCloudEntry = convertToCloudEntry(ret);
		                
		                if (mCloudEntry != null)
		                {
		                	mCloudEntry.mType = "folder";
		                }
					}
					
					// Each found or created folder becomes the parent for the next segment.
					if (mCloudEntry != null)
					{
						parentFolderId = mCloudEntry.mId;
					}
					else
					{
						return -1;
					}
				}

				return 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			// doInBackground returns only 0, -6 or -1, so each result reaches the listener; only
			// -1 drops the entry.
			switch (ret)
			{
				case 0:
				{
					mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
					break;
				}
				case -6:
				{
					mCloudListener.onReturn(mId, ret, mReturnMessage, mCloudEntry);
					break;
				}
				case -1:
				{
					mCloudListener.onReturn(mId, ret, mReturnMessage, null);
					break;
				}
			}
			super.onPostExecute(ret);
		}

	}
	
	private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer>
	{
		private String mSharedLink = null;
		private String mReturnMessage = "";
		private CloudEntry mFile = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private CreateSharedLinkTask(CloudEntry file, int id, CloudListener cloudListener)
		{
			mFile = file;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				log("mFile.mId = " + mFile.mId);
				com.google.api.services.drive.model.File cloudFile = getEntryFromId(mFile.mId);
				
				if (cloudFile != null)
				{
					// Permission errors are caught here, so they always become -1, even when the
					// message contains "404".
					try
					{
						Permission permission = insertPermission(mFile.mId);
						
						if (permission != null)
						{
							log("Permission getType() = " + permission.getType());
							log("Permission getRole() = " + permission.getRole());
							log("Permission getId() = " + permission.getId());
							// The link comes from the entry fetched before the permission was
							// added.
							mSharedLink = cloudFile.getWebContentLink();
							return 0;
						}
						else
						{
							mReturnMessage = "Return permission is null.";
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						mReturnMessage = "IOException: " + e.getMessage();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
				}
				else
				{
					mReturnMessage = "File not found.";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();

				if (mReturnMessage.contains("404"))
				{
					return -5;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			// 0, -5 and -1 are passed to the listener; doInBackground returns no other codes.
			switch (ret)
			{
				case 0:
				{
					log("mSharedLink = " + mSharedLink);
					mCloudListener.onReturn(mId, ret, mReturnMessage, mSharedLink);
					break;
				}
				case -5:
				case -1:
				{
					mCloudListener.onReturn(mId, ret, mReturnMessage, null);
					break;
				}
			}
			super.onPostExecute(ret);
		}
		
		private Permission insertPermission(String fileId) throws IOException
		{
			log("insertPermission");
			Permission object = new Permission();
			object.setType("anyone");
			object.setRole("reader");
			
			return mDrive.permissions().create(fileId, object).execute();
		}
	}
	
	private class DestroySharedLinkTask extends AsyncTask<Void, Long, Integer>
	{
		private String mReturnMessage = "";
		private CloudEntry mFile = null;
		private int mId;
		private CloudListener mCloudListener = null;

		private DestroySharedLinkTask(CloudEntry file, int id, CloudListener cloudListener)
		{
			mFile = file;
			mId = id;
			mCloudListener = cloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				log("mFile.mId = " + mFile.mId);
				com.google.api.services.drive.model.File cloudFile = getEntryFromId(mFile.mId);
				
				if (cloudFile != null)
				{
					try
					{
						deletePermission(mFile.mId);
						return 0;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						mReturnMessage = "IOException: " + e.getMessage();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
				}
				else
				{
					mReturnMessage = "File not found.";
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
				
				if (mReturnMessage.contains("404"))
				{
					return -5;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret)
		{
			log("[" + ret + "][" + mReturnMessage + "]");
			// As in CreateSharedLinkTask, a -5 result is passed to the listener like -1.
			switch (ret)
			{
				case 0:
				{
					mCloudListener.onReturn(mId, ret, mReturnMessage, null);
					break;
				}
				case -5:
				case -1:
				{
					mCloudListener.onReturn(mId, ret, mReturnMessage, null);
					break;
				}
			}
			super.onPostExecute(ret);
		}
		
		private void deletePermission(String fileId) throws IOException
		{
			log("deletePermission");
			// Each permission of type "anyone", as granted in CreateSharedLinkTask, is removed by
			// its own id.
			for (Permission permission : mDrive.permissions().list(fileId).setFields("permissions(id,type)").execute().getPermissions())
			{
				// Other permissions, such as the owner's, have other types and are kept.
				if ("anyone".equals(permission.getType()))
				{
					mDrive.permissions().delete(fileId, permission.getId()).execute();
				}
			}
		}
	}
	
	protected static class LoginTask extends AsyncTask<Void, Long, Integer>
    {
		private String mReturnMessage = "";
        private Context mContextForUI = null;
        private Context mContextForAuth = null;
        private int mId;

        protected LoginTask(Context contextForUI, Context contextForAuth, int id)
        {
            mContextForUI = contextForUI;
            mContextForAuth = contextForAuth;
            mId = id;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Clearing the Drive client first makes getGoogleAuth build a new one on the rebuilt
            // credential.
            mDrive = null;
            return getGoogleAuth(mContextForAuth);
        }

        @Override
        protected void onPostExecute(Integer ret)
        {
        	log("[" + ret + "][" + mReturnMessage + "]");
            // getGoogleAuth returns only 0 or -1, so this test passes for every result and the
            // activity always receives it.
            if (ret != -10000)
            {
                ((CloudStorageActivity) mContextForUI).finishAndReturn(mId, ret, "", null);
            }
            super.onPostExecute(ret);
        }

    }
}
