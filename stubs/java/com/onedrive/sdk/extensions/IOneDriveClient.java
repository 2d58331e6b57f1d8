/*
 * Stand-in for the OneDrive SDK's IOneDriveClient.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient
{
	DriveRequestBuilder getDrive();

	IAuthenticator getAuthenticator();
}
