/*
 * Sets out the operations every cloud storage back end must provide: login and logout, drive info,
 * folder and file lookups, upload, download, delete, listing, shared links, and access token and
 * key storage. Most operations take an int id and a CloudListener next to the Context and return a
 * boolean. isLoggedIn and the token and key accessors take only a Context plus values, and they
 * return data directly.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;

public abstract class CloudBase
{	
	/**
	 * These three fields are open to subclasses for login state; nothing in this class sets or
	 * reads them.
	 */
	protected Context mContextForAuthForLogin = null;
	protected int mIdForLogin = 0;
	protected CloudListener mCloudListenerForLogin = null;
	
	/**
	 * Takes two contexts, one general and one for the authentication step, plus the id and
	 * listener that the other operations also take.
	 */
	protected abstract boolean login(Context aContext, Context aContextForAuth, int aId, CloudListener aCloudListener);
	
	protected abstract boolean isLoggedIn(Context aContext);
	
	protected abstract boolean logout(Context aContext, int aId, CloudListener aCloudListener);
	
	protected abstract boolean getDriveInfo(Context aContext, int aId, CloudListener aCloudListener);
	
	protected abstract boolean getFolder(Context aContext, CloudEntry aCloudEntry, String aPath, int aId, CloudListener aCloudListener);
	
	protected abstract boolean getFolder(Context aContext, String aFolderName, String aPath, int aId, CloudListener aCloudListener);
	
	protected abstract boolean getFile(Context aContext, String aPath, int aId, CloudListener aCloudListener);
	
	protected abstract boolean getFile(Context aContext, CloudEntry aCloudEntry, String aPath, int aId, CloudListener aCloudListener);
	
	protected abstract boolean getFile(Context aContext, String aPath, String aName, int aId, CloudListener aCloudListener);
	
	protected abstract boolean uploadFile(Context aContext, CloudEntry aCloudEntry, String aPhotoName, String aPath, int aId, CloudListener aCloudListener);
	
	protected abstract boolean createFolder(Context aContext, String aPath, String aFolderName, int aId, CloudListener aCloudListener);
	
	protected abstract boolean createFolder(Context aContext, CloudEntry aCloudEntry, String aPath, int aId, CloudListener aCloudListener);
	
	protected abstract boolean deleteFile(Context aContext, CloudEntry aCloudEntry, int aId, CloudListener aCloudListener);
	
	protected abstract boolean downloadFile(Context aContext, String aPath, CloudEntry aCloudEntry, int aId, CloudListener aCloudListener);
	
	protected abstract boolean downloadFile(Context aContext, String aPath, String aName, int aId, CloudListener aCloudListener);
	
	protected abstract boolean directUploadFile(Context aContext, CloudEntry aCloudEntry, String aPhotoName, String aPath, int aId, CloudListener aCloudListener);

	protected abstract boolean listFiles(Context aContext, CloudEntry aCloudEntry, String aSearchParams, int aId, CloudListener aCloudListener);
	
	protected abstract boolean createSharedLink(Context aContext, CloudEntry aCloudEntry, int aId, CloudListener aCloudListener);
	
	protected abstract boolean destroySharedLink(Context aContext, CloudEntry aCloudEntry, int aId, CloudListener aCloudListener);
	
	protected abstract String[] getAccessToken(Context aContext);
	
	/**
	 * The token parts are passed as varargs; BaseApplication clears a session by passing a single
	 * empty string.
	 */
	protected abstract boolean setAccessTokenManually(Context aContext, String... aArgsOfAccessToken);
	
	protected abstract String[] getKey(Context aContext);
	
	/**
	 * Takes the key parts as varargs, in the same form as setAccessTokenManually.
	 */
	protected abstract boolean setKey(Context aContext, String... aArgsOfKey);
}
