/*
 * Stand-in for the OneDrive SDK's IAuthenticator.
 */
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public interface IAuthenticator
{
	/** The signed-in account, or null when signed out. */
	IAccountInfo getAccountInfo();

	void logout(ICallback<Void> callback);
}
