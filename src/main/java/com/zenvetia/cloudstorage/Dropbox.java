/*
 * Keeps one shared Dropbox API client for the app, backed by two SharedPreferences files: one
 * holds the app key and secret, the other the stored access token. Every public operation first
 * calls isLoggedIn, which goes through getApi to rebuild the client from those files when needed.
 * If the check passes, the operation starts an AsyncTask on the thread pool and returns true at
 * once. The task does the network work in doInBackground, maps exceptions to integer result codes
 * and a message, and reports back through CloudListener.onReturn in onPostExecute. A caller must
 * store an app key with setKey before any login or operation can succeed.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Single process-wide instance reached through getInstance. The cached client in mApi and the key
 * fields are shared by every caller and every background task.
 */
public class Dropbox extends CloudBase
{
	/**
	 * Concatenating with an empty string turns a null message into the text "null" before it
	 * reaches Log.d.
	 */
	private static void log(String msg)
	{
		Log.d(Dropbox.class.getName(), msg + "");
	}
	/**
	 * The app key and the access token live in separate preference files, because clearAuth wipes
	 * the whole access file with clear(). Logging out therefore leaves the app key in place.
	 */
	private static final String PREFERENCES_NAME_APP_KEY = "com_zenvetia_cloudstorage_Dropbox_AppKey";
	private static final String KEY_APP_KEY = "app_key";
	private static final String KEY_APP_SECRET = "app_secret";
	
	private static final String PREFERENCES_NAME_ACCESS = "com_zenvetia_cloudstorage_Dropbox";
	private static final String KEY_ACCESS_KEY = "access_key";
	private static final String KEY_ACCESS_SECRET = "access_secret";
	/**
	 * Upper bound in bytes for mMaxFileSize, so even an account with a large free quota never
	 * reports more than 20,000,000,000 bytes.
	 */
	public static final long MAX_FILE_SIZE = 20000000000L;
	/**
	 * Passed as the file limit to the metadata listing in getEntryFromDirectory.
	 */
	public static final int MAX_NUMBER_OF_FILES = 10000;
	private static Dropbox mInstance = null;
	/**
	 * Cached client. It is built lazily by getApi, and set back to null by isLoggedIn, logout and
	 * getApi so the next use rebuilds it from stored preferences.
	 */
	protected DropboxAPI<AndroidAuthSession> mApi = null;
	/**
	 * Filled as a side effect of getKey. getApi and buildSession read these fields right after
	 * calling it.
	 */
	private String mKey;
	private String mSecret;
	/**
	 * Attempt limit for the chunked upload loop in UploadFileTask.
	 */
	private static final long MAX_RETRIES = 5;
	
	private Dropbox(){}
	
	/**
	 * Lazy creation under the class lock, so two threads calling at the same time still get the
	 * same instance.
	 */
	public static synchronized Dropbox getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new Dropbox();
		}
		return mInstance;
	}

	@Override
	protected boolean isLoggedIn(Context context)
	{
		log("isLoggedIn()");
		
		// getApi returns null when no valid app key is stored, and then this reports false.
		if(getApi(context) != null)
		{
			if(mApi.getSession() != null && mApi.getSession().isLinked())
			{
				return true;
			}
			else
			{
				// The session exists but is not linked, so the client is dropped. The next getApi
				// call builds a fresh session and reloads any tokens stored since then.
				mApi = null;
			}
		}
		return false;
	}
	
	@Override
	protected boolean setKey(Context context, String... key)
	{
		log("setKey()");
		
		// At least two non-empty entries are required: index 0 is the key and index 1 the secret.
		// Any further entries are ignored.
		if(key != null && key.length >= 2 && CloudUtils.checkValidString(key[0]) && CloudUtils.checkValidString(key[1]))	
		{
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
	
			prefs = context.getSharedPreferences(PREFERENCES_NAME_APP_KEY, Context.MODE_PRIVATE);
			editor = prefs.edit();
			editor.putString(KEY_APP_KEY, key[0]);
			editor.putString(KEY_APP_SECRET, key[1]);
			
			// The value from commit() is returned. An already cached mApi keeps the session it was
			// built with until it is cleared.
			return editor.commit();
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected String[] getKey(Context context)
	{
		log("getKey()");
		
		SharedPreferences prefs;
		
		prefs = context.getSharedPreferences(PREFERENCES_NAME_APP_KEY, Context.MODE_PRIVATE);
		// Also refreshes mKey and mSecret, even when the stored values fail the check, so getApi
		// sees the current state.
		mKey = prefs.getString(KEY_APP_KEY, null);
		mSecret = prefs.getString(KEY_APP_SECRET, null);	
		if(CloudUtils.checkValidString(mKey) && CloudUtils.checkValidString(mSecret)) 
		{
			String[] key = new String[2];
			key[0] = mKey;
			key[1] = mSecret;
			return key;
		}
		else
		{
			// An empty array rather than null, so callers can test the length.
			return new String[0];
		}
	}
	
	@Override
	protected boolean setAccessTokenManually(Context context, String... token)
	{
		log("setAccessTokenManually()");
		
		// Writes to the same preference keys as storeAuth. Passing "oauth2:" as token[0] makes
		// loadAuth treat token[1] as an OAuth2 token; any other key is loaded as an OAuth1
		// key/secret pair.
		if(token != null && token.length >= 2 && CloudUtils.checkValidString(token[0]) && CloudUtils.checkValidString(token[1]))	
		{
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
	
			prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
			editor = prefs.edit();
			editor.putString(KEY_ACCESS_KEY, token[0]);
			editor.putString(KEY_ACCESS_SECRET, token[1]);
			
			return editor.commit();
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected String[] getAccessToken(Context context)
	{
		log("getAccessToken()");
		
		SharedPreferences prefs;
		String key;
		String secret;
		
		prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
		key = prefs.getString(KEY_ACCESS_KEY, null);
		secret = prefs.getString(KEY_ACCESS_SECRET, null);
		
		// When storeAuth saved an OAuth2 token, s[0] is the literal "oauth2:" marker and s[1] the
		// token itself.
		if(CloudUtils.checkValidString(key) && CloudUtils.checkValidString(secret))
		{
			String[] s = new String[2];
			s[0] = key;
			s[1] = secret;
			return s;
		}
		else
		{
			return new String[0];
		}
	}

	@Override
	protected boolean login(Context context, Context appContext, int token, CloudListener listener)
	{
		log("login()");
		
		if (getApi(context) != null)
		{
			// Only starts the interactive authentication flow and returns. The listener is not
			// called here, and the resulting token is not persisted by this method.
			mApi.getSession().startOAuth2Authentication(context);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	protected boolean logout(Context context, int token, CloudListener listener)
	{
		log("logout()");
		
		// The access preference file is cleared first. The listener then gets code 0 or -1
		// synchronously on the caller's thread, before the session is unlinked.
		if (clearAuth(context))
		{
			listener.onReturn(token, 0, "", null);
		}
		else
		{
			listener.onReturn(token, -1, "Clear auth failed.", null);
		}
		if(mApi != null && mApi.getSession() != null)
		{
			mApi.getSession().unlink();
		}
		// Always returns true, whatever the outcome of clearing the preferences.
		mApi = null;
		return true;
	}
	
	@Override
	protected boolean getDriveInfo(Context context, int token, CloudListener listener)
	{
		log("getDriveInfo()");
		
		if(isLoggedIn(context))
		{
			new GetDriveInfoTask(token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean listFiles(Context context, CloudEntry parentFolder, String filenameExtensions, int token, CloudListener listener)
	{
		log("listFiles()");
		
		if(isLoggedIn(context))
		{
			new ListFilesTask(parentFolder, filenameExtensions, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean getFile(Context context, CloudEntry parentFolder, String fileName, int token, CloudListener listener)
	{
		log("getFile()");
		
		if(isLoggedIn(context))
		{
			// The folder's mPath is used as the listing path. The match on fileName happens in the
			// task.
			new GetFileTask(parentFolder.mPath, fileName, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean getFile(Context context, String parentFolderId, String fileName, int token, CloudListener listener)
	{
		log("getFile()");
		
		if(isLoggedIn(context))
		{
			// The string passed as the folder id is used directly as the folder path.
			new GetFileTask(parentFolderId, fileName, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean getFile(Context context, String fileName, int token, CloudListener listener)
	{
		log("getFile()");
		
		// Returns false and starts no task, so no callback follows.
		return false;
	}

	@Override
	protected boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile, int token, CloudListener listener)
	{
		log("downloadFile()");
		
		if(isLoggedIn(context))
		{
			// sourceFile.mFileSize is compared with free local space before the download begins,
			// so it must be filled in, for example by convertToCloudEntry.
			new DownloadFileTask(targetFilePath, sourceFile, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean downloadFile(Context context, String parentFolderId, String sourceFileId, int token, CloudListener listener)
	{
		log("downloadFile()");
		
		// Returns false and starts no task, so no callback follows.
		return false;
	}
	
	@Override
	protected boolean directUploadFile(Context context, CloudEntry parentFolder, String fileName, String sourceFilePath, int token, CloudListener listener)
	{
		log("directUploadFile()");
		
		if(isLoggedIn(context))
		{
			// The remote path is the folder path, a slash, then the name. For example, "/Photos"
			// and "a.jpg" give "/Photos/a.jpg". A root folder with an empty mPath gives "/a.jpg".
			new UploadFileTask(parentFolder.mPath + "/" + fileName, sourceFilePath, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean uploadFile(Context context, CloudEntry parentFolder, String fileName, String sourceFilePath, int token,
			CloudListener listener)
	{
		log("uploadFile()");
		
		if(isLoggedIn(context))
		{
			// Takes the same path as directUploadFile: one chunked UploadFileTask to
			// parentFolder.mPath + "/" + fileName.
			new UploadFileTask(parentFolder.mPath + "/" + fileName, sourceFilePath, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean deleteFile(Context context, CloudEntry file, int token, CloudListener listener)
	{
		log("deleteFile()");
		
		if(isLoggedIn(context))
		{
			new DeleteFileTask(file, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean getFolder(Context context, CloudEntry parentFolder, String folderName, int token, CloudListener listener)
	{
		log("getFolder()");
		
		if(isLoggedIn(context))
		{
			// The lookup lists the parent folder and compares folder names case-insensitively
			// inside the task.
			new GetFolderTask(parentFolder.mPath, folderName, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean getFolder(Context context, String parentFolderId, String folderName, int token, CloudListener listener)
	{
		log("getFolder()");
		
		if(isLoggedIn(context))
		{
			new GetFolderTask(parentFolderId, folderName, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean createFolder(Context context, CloudEntry parentFolder, String folderName, int token, CloudListener listener)
	{
		log("createFolder()");
		
		if(isLoggedIn(context))
		{
			// The task walks the path from the root. If every segment already exists, it reports
			// -6 with the existing folder instead of creating it.
			new CreateFolderTask(parentFolder.mPath, folderName, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean createFolder(Context context, String parentFolderId, String folderName, int token, CloudListener listener)
	{
		log("createFolder()");
		
		if(isLoggedIn(context))
		{
			new CreateFolderTask(parentFolderId, folderName, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean createSharedLink(Context context, CloudEntry file, int token, CloudListener listener)
	{
		log("createSharedLink()");
		
		if(isLoggedIn(context))
		{
			// The listener gets the link as a String payload on success.
			new CreateSharedLinkTask(file.mPath, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected boolean destroySharedLink(Context context, CloudEntry file, int token, CloudListener listener)
	{
		log("destroySharedLink()");
		
		// Returns false and starts no task, so no callback follows.
		return false;
	}
	
	// ****************************************************************************
	// * Class
	// ****************************************************************************

	/*************************************************************************
	 * Initialization
	 *************************************************************************/
	
	protected synchronized DropboxAPI<AndroidAuthSession> getApi(Context context)
	{
		// Called only for its side effect of reloading mKey and mSecret from preferences on every
		// call.
		getKey(context);
		
		if(CloudUtils.checkValidString(mKey) && CloudUtils.checkValidString(mSecret)) 
		{		
			// An existing client is reused even if the stored key has changed since it was built.
			// Only a missing client is rebuilt.
			if(mApi == null) 
			{
				AndroidAuthSession session = buildSession(context);
				mApi = new DropboxAPI<AndroidAuthSession>(session);
			}
		}
		else
		{
			// With no valid app key there is no client, and every operation's isLoggedIn check
			// fails.
			mApi = null;
		}
	    return mApi;
	}
	
	/**
	 * Must run after getKey has filled mKey and mSecret, because both go into the AppKeyPair.
	 */
	private AndroidAuthSession buildSession(Context context) 
	{
		AppKeyPair key = new AppKeyPair(mKey, mSecret);
		AndroidAuthSession session = new AndroidAuthSession(key);
	    loadAuth(session, context);
	    return session;
	}
	
	private AndroidAuthSession loadAuth(AndroidAuthSession session, Context context) 
	{
		SharedPreferences prefs;
		String key;
		String secret;
		
		prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
		key = prefs.getString(KEY_ACCESS_KEY, null);
		secret = prefs.getString(KEY_ACCESS_SECRET, null);
		
		// With no complete stored token the session is returned without credentials, and
		// isLoggedIn then finds it not linked.
		if (key == null || secret == null || key.length() == 0 || secret.length() == 0) 
	        return session;

	    // "oauth2:" in the key slot is the marker that storeAuth writes for OAuth2 tokens.
	    // Anything else is treated as an OAuth1 key/secret pair.
	    if (key.equals("oauth2:")) 	
	        session.setOAuth2AccessToken(secret);
	    else
	        session.setAccessTokenPair(new AccessTokenPair(key, secret));
	    
	    return session;
	}
	
	/**
	 * Persists the session's credentials into the access preference file. An OAuth2 token takes
	 * priority over an OAuth1 pair; with neither present nothing is written and the result is
	 * false.
	 */
	protected boolean storeAuth(AndroidAuthSession session, Context context) 
	{
	    // Store the Dropbox API authentication credentials.
	    String oauth2AccessToken = session.getOAuth2AccessToken();
	    
	    if (oauth2AccessToken != null) 
	    {
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
	
			prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
			editor = prefs.edit();
			// The marker goes into the key slot so loadAuth can tell the two token kinds apart.
			editor.putString(KEY_ACCESS_KEY, "oauth2:");
			editor.putString(KEY_ACCESS_SECRET, oauth2AccessToken);
			
			return editor.commit();
	    }
	    
	    AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
	    
	    if (oauth1AccessToken != null) 
	    {
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
	
			prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
			editor = prefs.edit();
			editor.putString(KEY_ACCESS_KEY, oauth1AccessToken.key);
			editor.putString(KEY_ACCESS_SECRET, oauth1AccessToken.secret);

			return editor.commit();
	    }
	    else
	    {
	    	return false;
	    }
	}
	
	private boolean clearAuth(Context context) 
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
		editor = prefs.edit();
		// clear() empties the whole access file, both key and secret. The app key file is
		// untouched.
		editor.clear();		
		return editor.commit();
	}

	/*************************************************************************
	 * Cloud operation
	 *************************************************************************/
	
	// Get Dropbox drive information  
	private CloudInfo getDriveInfo() throws DropboxException
	{
		CloudInfo cloudInfo = new CloudInfo();
		// Blocking network call. It must run off the main thread, which is why it is only called
		// from the async tasks.
		DropboxAPI.Account account = mApi.accountInfo();
		
		if(account !=null)
		{
			cloudInfo.mServiceProvider = 1;
			cloudInfo.mDisplayName = CloudUtils.filterNull(account.displayName);
			cloudInfo.mTotalSpace = account.quota;
			cloudInfo.mUsedSpace = account.quotaNormal + account.quotaShared;
			// The limit is the free quota capped at MAX_FILE_SIZE and clamped at zero. For
			// example, quota 2,000,000,000 with 1,500,000,000 used gives min(20,000,000,000,
			// 500,000,000) = 500,000,000. If usage exceeds the quota the difference is negative
			// and becomes 0.
			cloudInfo.mMaxFileSize = Math.max(0, Math.min(MAX_FILE_SIZE, cloudInfo.mTotalSpace - cloudInfo.mUsedSpace));
			return cloudInfo;
		}
		else
		{
			return null;
		}
	}
	
	// Get the entry from the parent folder with the folder name
	private CloudEntry getFolder(String parentFolder, String folderName) throws DropboxException
	{		
		// A null result means the parent path is not a listable folder, and the method then
		// returns null just as when no name matches.
		ArrayList<CloudEntry> cloudEntryArrayList = getFolderListFromDirectory(parentFolder);
		
		// Go through folder list of the parent folder
		if (cloudEntryArrayList != null)
		{
			for (CloudEntry entry : cloudEntryArrayList)
			{
				// Compares case-insensitively and returns the first match in listing order. A null
				// folderName throws here, and the calling task reports it as -1.
				if (entry.mName.toLowerCase().equals(folderName.toLowerCase()))
				{
					return entry;
				}
			}
		}
		
		return null;
	}
	
	private Entry getEntryFromDirectory(String directory) throws DropboxException
	{
		// Requests the folder listing with children, capped at MAX_NUMBER_OF_FILES entries. The
		// null hash and rev arguments ask for the current state.
		Entry dropboxEntry = mApi.metadata(directory, MAX_NUMBER_OF_FILES, null, true, null);
		
		if (dropboxEntry != null)
		{
			// A file path, or a folder without contents, gives null rather than an entry, so
			// callers see a non-folder the same as a missing listing.
			if (dropboxEntry.isDir && dropboxEntry.contents != null)
			{
				return dropboxEntry;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns only files, not folders, from the given directory. A valid fileType restricts them
	 * to names whose final dot-separated segment equals it, ignoring case.
	 */
	private ArrayList<CloudEntry> getFileListFromDirectory(String directory, String fileType) throws DropboxException
	{
		Entry dropboxEntry = getEntryFromDirectory(directory);
		
		if (dropboxEntry != null)
		{
			CloudEntry cloudEntry;
			ArrayList<CloudEntry> currentFileList = new ArrayList<CloudEntry>();
			
			// Go through file list
			for (Entry entry : dropboxEntry.contents)
			{
				if (!entry.isDir)
				{
					cloudEntry = convertToCloudEntry(entry);
					
					// Add file to current file list
					String[] segments = cloudEntry.mName.split("\\.");
					boolean isInSelection = false;

					if (CloudUtils.checkValidString(fileType))
					{
						// The whole fileType string is compared with the last segment. For
						// example, "Report.PDF" splits into ["Report", "PDF"] and matches "pdf",
						// while a name with no dot has one segment and never matches a filter.
						if(segments.length > 1 && segments[segments.length - 1].toLowerCase().equals(fileType.toLowerCase()))
						{
							isInSelection = true;
						}
					}
					else
					{
						// With no usable fileType every file is kept.
						isInSelection = true;
					}
					if(isInSelection)
					{
						currentFileList.add(cloudEntry);
					}
				}
			}
			return currentFileList;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Mirror of getFileListFromDirectory that keeps only folders, with no name filter. It returns
	 * null when the path is not a listable folder.
	 */
	private ArrayList<CloudEntry> getFolderListFromDirectory(String directory) throws DropboxException
	{
		Entry dropboxEntry = getEntryFromDirectory(directory);
		
		if(dropboxEntry != null)
		{
			ArrayList<CloudEntry> currentFolderList = new ArrayList<CloudEntry>();
			
			// Go through folder list
			for (Entry entry : dropboxEntry.contents)
			{
				if (entry.isDir)
				{
					// Add folder to current folder list
					currentFolderList.add(convertToCloudEntry(entry));
				}
			}
			return currentFolderList;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Maps a library Entry onto the provider-neutral CloudEntry. Fields the Entry does not carry,
	 * such as id, download URL and creation time, are set to null.
	 */
	private CloudEntry convertToCloudEntry(Entry dropboxEntry)
	{
		if (dropboxEntry == null)
		{
			return null;
		}
		
		CloudEntry cloudEntry = new CloudEntry();
		
		String[] pathSegments;
		
		cloudEntry.mServiceProvider = 1;
		// Folders get the fixed type "folder", and files get the MIME type the server reported.
		cloudEntry.mType = (dropboxEntry.isDir) ? "folder" : dropboxEntry.mimeType;
		cloudEntry.mPath = CloudUtils.trimPath(dropboxEntry.path);
		pathSegments = cloudEntry.mPath.split("/");
		// The name is the last path segment. For example, "/Docs/a.txt" gives "a.txt".
		cloudEntry.mName = pathSegments[pathSegments.length - 1];
		cloudEntry.mId = null;
		// Clamped so the reported size is never negative.
		cloudEntry.mFileSize = Math.max(0, CloudUtils.filterNull(dropboxEntry.bytes));
		cloudEntry.mDownloadUrl = null;
		cloudEntry.mCreatedTime = null;
		cloudEntry.mModifiedTime = null;
		if(CloudUtils.checkValidString(dropboxEntry.modified))
		{
			try
			{
				// Reformats the server's RFC-style timestamp into the pattern
				// "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". On any failure both handlers log it and
				// mModifiedTime stays null, so one bad date never fails the conversion.
				cloudEntry.mModifiedTime = CloudUtils.changeDateFormat(dropboxEntry.modified, "EEE, dd MMM yyyy kk:mm:ss ZZZZZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			}
			catch(ParseException e)
			{
				e.printStackTrace();
				log("ParseException: " + e.getMessage());
			}
			catch(Exception e)
			{
				e.printStackTrace();	
				log("Exception: " + e.getMessage());
			}
		}
		cloudEntry.mHashCode = dropboxEntry.hash;
		cloudEntry.mThumbnailLink = null;
		// The revision string from the server is kept in mDescription.
		cloudEntry.mDescription = dropboxEntry.rev;
		cloudEntry.mAlternateLink = null;
		
		return cloudEntry;
	}

	/*************************************************************************
	 * Async task
	 *************************************************************************/
	private class GetDriveInfoTask extends AsyncTask<Void, Long, Integer>
	{
		/**
		 * Fetches account details off the main thread and passes a CloudInfo to the listener on
		 * success. The codes it can return are 0, -1 and -3, and all three are handled in
		 * onPostExecute.
		 */
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudInfo mCloudInfo = new CloudInfo();
		
		private GetDriveInfoTask(int id, CloudListener cloudListener)
		{
			mId = id;
			mCloudListener = cloudListener;
		}
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			try
			{
				mCloudInfo = getDriveInfo();
				
				if(mCloudInfo != null)
				{
					return 0;
				}
				else
				{
					mReturnMessage = "Account info is null.";
					return -1;
				}
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				log("[" + e.error + "][" + e.reason + "][" + e.server + "][" + e.location + "]");
				// A 401 from the server and an unlinked session both map to -3. Any other server
				// error falls through to the -1 at the end of the method.
				if(e.error == 401)
				{
					return -3;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();	
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			switch(result)
			{
			case 0:
				mCloudListener.onReturn(mId,result, mReturnMessage, mCloudInfo);
				break;
			case -1:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Lists the files in one folder, optionally filtered by extension, and delivers an ArrayList
	 * of CloudEntry. The 406 status gets its own code, -7.
	 */
	private class ListFilesTask extends AsyncTask<Void, Long, Integer>
	{
		private CloudEntry mParentFolder;
		private String mFilenameExtensions;
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private ArrayList<CloudEntry> mCloudEntryList;
		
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
				// If the path is not a listable folder, the helper returns null and the task still
				// reports 0, with a null list.
				mCloudEntryList = getFileListFromDirectory(mParentFolder.mPath, mFilenameExtensions);
				return 0;
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				log("[" + e.error + "][" + e.reason + "][" + e.server + "][" + e.location + "]");
				if(e.error == 401)
				{
					return -3;
				}
				else if(e.error == 406)
				{
					return -7;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();	
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			// Every non-zero code, including -7, is delivered with a null payload.
			if(result != 0)
			{
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
			}
			else
			{
				mCloudListener.onReturn(mId,result, mReturnMessage, mCloudEntryList);
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Finds a single file by name in a folder and delivers it as a CloudEntry. The folder is
	 * listed without an extension filter.
	 */
	private class GetFileTask extends AsyncTask<Void, Long, Integer>
	{
		private String mParentFolderPath;
		private String mFileName;
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		
		private GetFileTask(String parentFolderPath, String fileName, int id, CloudListener cloudListener) 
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
				ArrayList<CloudEntry> cloudEntryArrayList = getFileListFromDirectory(mParentFolderPath, null);
			
				if(cloudEntryArrayList != null)
				{
					for (CloudEntry entry : cloudEntryArrayList)
					{
						// Case-insensitive, first match wins. If nothing matches, the task still
						// returns 0 with a null entry, so callers must check the payload.
						if (entry.mName.toLowerCase().equals(mFileName.toLowerCase()))
						{
							mCloudEntry = entry;
							break;
						}
					}
					return 0;			
				}
				else
				{
					mReturnMessage = "Fail to get entry list.";
					return -1;
				}
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				if(e.error == 401)
				{
					return -3;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();	
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			switch(result)
			{
			case 0:
				mCloudListener.onReturn(mId,result, mReturnMessage, mCloudEntry);
				break;
			case -1:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Streams a remote file into a local path. Besides 0 and -1 it can report -3, -4 when local
	 * free space is too small, and -5 when the server returns 404.
	 */
	private class DownloadFileTask extends AsyncTask<Void, Long, Integer>
	{
		private String mTargetFilePath;
		private CloudEntry mSourceFile;
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		
		private DownloadFileTask(String targetFilePath, CloudEntry sourceFile, int id, CloudListener cloudListener)
		{
			mTargetFilePath = targetFilePath;
			mSourceFile = sourceFile;
			mId = id;
			mCloudListener = cloudListener;
		}
		
		@Override
		protected Integer doInBackground(Void... param) 
		{
			FileOutputStream fileOutputStream = null;
			
			try
			{
				File outputFile = new File(mTargetFilePath);
				
				// A file that does not yet exist is created first, so the free-space check
				// measures the target's own volume.
				if(outputFile.exists() || outputFile.createNewFile())
				{
					// Requires strictly more free space than the remote size. If the sizes are
					// equal the task returns -4 and the message stays empty.
					if(mSourceFile.mFileSize < CloudUtils.getAvailableStorageSize(outputFile))
					{
						// FileOutputStream opened this way truncates an existing file, so any
						// earlier content is replaced.
						fileOutputStream = new FileOutputStream(outputFile);
					}
					else
					{
						return -4;
					}
				}
				else
				{
					mReturnMessage = "Target file does not exist.";
					return -1;
				}
				
				// Progress goes straight to the listener from inside this call, not through
				// publishProgress.
				mApi.getFile(mSourceFile.mPath, null, fileOutputStream, new ProgressListener()
						{
							@Override
							public void onProgress(long progress, long total) 
							{
								mCloudListener.onProgress(mId, progress, total);
							}
						});			
				
				// The finally block below still closes the stream before this code is returned.
				return 0;
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				mReturnMessage = "FileNotFoundException: " + e.getMessage();
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				if(e.error == 401)
				{
					return -3;
				}
				else if(e.error == 404)
				{
					return -5;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxPartialFileException e)
			{
				e.printStackTrace();	
				mReturnMessage = "DropboxPartialFileException: " + e.getMessage();
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();				
			}
			catch(IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			finally
			{
				if(fileOutputStream != null)
				{
					try
					{
						fileOutputStream.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
						// A failed close replaces the message but leaves the result code already
						// returned, so a successful download can arrive as 0 with an error
						// message.
						mReturnMessage = "IOException: " + e.getMessage();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
				}
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			mCloudListener.onReturn(mId,result, mReturnMessage, null);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Uploads a local file in chunks to a full remote path, then delivers the CloudEntry the
	 * server returns. A file larger than the account's free space, capped at MAX_FILE_SIZE, is
	 * refused with -4 before any data is sent.
	 */
	private class UploadFileTask extends AsyncTask<Void, Long, Integer>
	{
		private String mTargetFilePath;
		private String mSourceFilePath;
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		
		private UploadFileTask(String targetFilePath, String sourceFilePath, int id, CloudListener cloudListener)
		{
			mTargetFilePath = targetFilePath;
			mSourceFilePath = sourceFilePath;
			mId = id;
			mCloudListener = cloudListener;
		}
		
		@Override
		protected Integer doInBackground(Void... param) 
		{
			FileInputStream fileInputStream = null;
			
			try
			{
				File sourceFile = new File(mSourceFilePath);
				
				if(sourceFile.exists())
				{
					// The size check costs an extra account-info request before the upload starts.
					CloudInfo cloudInfo = getDriveInfo();
					
					if(cloudInfo != null)
					{
						// Unlike the download check this allows equality. For example, a
						// 500,000,000-byte file passes when mMaxFileSize is exactly 500,000,000.
						if(sourceFile.length() <= cloudInfo.mMaxFileSize)
						{
							fileInputStream = new FileInputStream(sourceFile);
						}
						else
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
				else
				{
					mReturnMessage = "File does not exist.";
					return -1;
				}
				
				DropboxAPI.ChunkedUploader uploader = mApi.getChunkedUploader(fileInputStream, sourceFile.length());
				
				// Both Dropbox and I/O errors count against the retry limit
				int retries = 0;
				// Loops until the uploader reports completion. DropboxException and IOException
				// both count toward MAX_RETRIES (5). At the limit the last error is rethrown to
				// the outer handlers, so finish() is never called on a partial upload.
				while(!uploader.isComplete())
				{
					try
					{
						uploader.upload(new ProgressListener()
						{
							@Override
							public void onProgress(long progress, long total) 
							{
								mCloudListener.onProgress(mId, progress, total);							
							}
						});
					}
					catch(DropboxException e)
					{
						e.printStackTrace();
						if(++retries >= MAX_RETRIES)
						{
							throw e;
						}
					}
					catch(IOException e)
					{
						e.printStackTrace();
						if(++retries >= MAX_RETRIES)
						{
							throw e;
						}
					}
				}
				
				// Runs only after the uploader completes; any exception it throws falls through
				// to the outer handlers.
				Entry dropboxEntry = uploader.finish(mTargetFilePath, null);		
				
				if(dropboxEntry != null)
				{
					// The entry is set only on this path, so the listener receives a non-null
					// CloudEntry only with code 0.
					mCloudEntry = convertToCloudEntry(dropboxEntry);
					
					if(mCloudEntry != null)
					{
						return 0;
					}
				}
				// Reached when finish returns null or the conversion fails, and the method then
				// ends in -1.
				mReturnMessage = "Request failed.";
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				mReturnMessage = "FileNotFoundException: " + e.getMessage();
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				if(e.error == 401)
				{
					return -3;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxPartialFileException e)
			{
				e.printStackTrace();	
				mReturnMessage = "DropboxPartialFileException: " + e.getMessage();
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			finally
			{
				if(fileInputStream != null)
				{
					try
					{
						fileInputStream.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
						// A close failure changes only the message. The code already chosen in the
						// try block is kept.
						mReturnMessage = "IOException: " + e.getMessage();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
				}
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			// The payload is passed for every code, and it is null for all codes except 0.
			mCloudListener.onReturn(mId,result, mReturnMessage, mCloudEntry);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Deletes the remote item at the entry's path. The listener gets no payload for any result.
	 */
	private class DeleteFileTask extends AsyncTask<Void, Long, Integer>
	{
		private CloudEntry mFile;
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		
		private DeleteFileTask(CloudEntry file, int id, CloudListener cloudListener)
		{
			mFile = file;
			mId = id;
			mCloudListener = cloudListener;
		}
		
		@Override
		protected Integer doInBackground(Void... param) 
		{
			try
			{
				// The path is taken directly from the entry, so a folder entry is deleted the same
				// way as a file.
				mApi.delete(mFile.mPath);
				return 0;
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				if(e.error == 401)
				{
					return -3;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			switch(result)
			{
			case 0:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			case -1:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Looks up a subfolder by name, ignoring case, and delivers it as a CloudEntry.
	 */
	private class GetFolderTask extends AsyncTask<Void, Long, Integer>
	{
		private String mParentFolderPath;
		private String mFolderName;
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		
		private GetFolderTask(String parentFolderPath, String folderName, int id, CloudListener cloudListener)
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
				// If no folder matches, the result is still 0 with a null entry.
				mCloudEntry = getFolder(mParentFolderPath, mFolderName);
				
				return 0;
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				if(e.error == 401)
				{
					return -3;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();	
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			switch(result)
			{
			case 0:
				mCloudListener.onReturn(mId,result, mReturnMessage, mCloudEntry);
				break;
			case -1:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			}
			
			super.onPostExecute(result);
		}
	}
	
	// Create folder with the folder name in the parent folder
	private class CreateFolderTask extends AsyncTask<Void, Long, Integer>
	{
		/**
		 * Resolved against the root segment by segment in doInBackground, not as a single lookup.
		 */
		private String mParentFolderPath;
		private String mFolderName;
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		
		private CreateFolderTask(String parentFolderPath, String folderName, int id, CloudListener cloudListener)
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
				// The full path is split on slashes and index 0 is skipped because it is empty.
				// For example, "/A" and "B" give ["", "A", "B"]: "A" is looked up in the root "",
				// then "B" in "/A".
				String[] pathSegments = (mParentFolderPath + "/" + mFolderName).split("/");
				String parentFolder = "";

				for (int i = 1; i < pathSegments.length; i ++)
				{
					// Each lookup lists the folder built so far, so a path n levels deep costs up
					// to n listing requests.
					mCloudEntry = getFolder(parentFolder, pathSegments[i]);
					parentFolder += "/" + pathSegments[i];

					// The first missing segment stops the walk, and the whole path is then created
					// in one call.
					if (mCloudEntry == null)
					{
						mCloudEntry = null;
						break;
					}
					else if (i == pathSegments.length - 1)
					{
						// -6 means the folder already exists. onPostExecute passes mCloudEntry on
						// for this code so the caller gets the existing folder.
						return -6;
					}
				}

				// Create folder
				mCloudEntry = convertToCloudEntry(mApi.createFolder(mParentFolderPath + "/" + mFolderName));

				// Set the type as "folder"
				if (mCloudEntry != null)
				{
					// The type is set again here even though convertToCloudEntry already gives
					// folders the type "folder".
					mCloudEntry.mType = "folder";
				}
				else
				{
					mReturnMessage = "CloudEntry is null.";
					return -1;
				}
				
				return 0;
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				if(e.error == 401)
				{
					return -3;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			switch(result)
			{
			case 0:
				mCloudListener.onReturn(mId,result, mReturnMessage, mCloudEntry);
				break;
			case -1:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			case -6:
				mCloudListener.onReturn(mId,result, mReturnMessage, mCloudEntry);
				break;
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Creates a share link for a path and delivers it as a String. The URL returned by the library
	 * is passed through CloudUtils.expandUrl first.
	 */
	private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer>
	{
		private String mFilePath;
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private String mSharedLink = null;
		
		private CreateSharedLinkTask(String filePath, int id, CloudListener cloudListener)
		{
			mFilePath = filePath;
			mId = id;
			mCloudListener = cloudListener;
		}
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				DropboxAPI.DropboxLink sharedLink = mApi.share(mFilePath);
				// The expiry is only logged, so the listener receives the URL alone.
				log("link.expires = " + sharedLink.expires);
				log("link.url = " + sharedLink.url);
				mSharedLink = CloudUtils.expandUrl(sharedLink.url);
				return 0;
			}
			catch(DropboxServerException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxServerException: " + e.getMessage();
				if(e.error == 401)
				{
					return -3;
				}
			}
			catch(DropboxUnlinkedException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
				return -3;
			}
			catch(DropboxException e)
			{
				e.printStackTrace();
				mReturnMessage = "DropboxException: " + e.getMessage();				
			}
			catch(IOException e)
			{
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			log("[" + result + "][" + mReturnMessage + "]");
			
			// Codes 0, -1 and -3 produce a callback.
			switch(result)
			{
			case 0:
				log("mSharedLink = " + mSharedLink);
				mCloudListener.onReturn(mId,result, mReturnMessage, mSharedLink);
				break;
			case -1:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId,result, mReturnMessage, null);
				break;
			}
			
			super.onPostExecute(result);
		}
	}
}
