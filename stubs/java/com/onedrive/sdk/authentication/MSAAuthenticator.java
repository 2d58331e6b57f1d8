/*
 * Stand-in for the OneDrive SDK's MSAAuthenticator (Microsoft account sign-in). Sign-in is
 * plain: there is no Microsoft server, login signs in at once as a Microsoft account and logout
 * signs out. The app subclass gives the client id and scopes, which nothing checks here.
 */
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public abstract class MSAAuthenticator implements IAuthenticator
{
	private static final IAccountInfo MICROSOFT_ACCOUNT = new IAccountInfo()
	{
		public AccountType getAccountType()
		{
			return AccountType.MicrosoftAccount;
		}
	};

	private volatile IAccountInfo mAccountInfo;

	public abstract String getClientId();

	public abstract String[] getScopes();

	/** Signs in at once; emailAddressHint is ignored. */
	public IAccountInfo login(String emailAddressHint)
	{
		mAccountInfo = MICROSOFT_ACCOUNT;
		return mAccountInfo;
	}

	public IAccountInfo getAccountInfo()
	{
		return mAccountInfo;
	}

	public void logout(ICallback<Void> callback)
	{
		mAccountInfo = null;
		if (callback != null)
		{
			callback.success(null);
		}
	}
}
