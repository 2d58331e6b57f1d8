/*
 * Stand-in for the OneDrive SDK's OneDriveClient. There is no OneDrive service: sign-in is plain
 * (the config's MSAAuthenticator signs in at once) and the drive is a local folder,
 * "onedrive-standin" in the files folder of the activity that signed in (java.io.tmpdir when
 * there is none). Requests run on the calling thread, and callbacks are called before the
 * request returns. Once the authenticator has logged out, requests throw ClientException.
 */
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient implements IOneDriveClient
{
	private final IAuthenticator mAuthenticator;
	private final DriveRequestBuilder mDrive;

	private OneDriveClient(IAuthenticator authenticator, java.io.File root)
	{
		mAuthenticator = authenticator;
		mDrive = new DriveRequestBuilder(new LocalDrive(root, authenticator));
	}

	public DriveRequestBuilder getDrive()
	{
		return mDrive;
	}

	public IAuthenticator getAuthenticator()
	{
		return mAuthenticator;
	}

	public static class Builder
	{
		private IClientConfig mConfig;

		public Builder()
		{
		}

		public Builder fromConfig(IClientConfig config)
		{
			mConfig = config;
			return this;
		}

		/** Signs in and hands the client to callback.success, or the error to callback.failure. */
		public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback)
		{
			IAuthenticator authenticator = (mConfig != null) ? mConfig.getAuthenticator() : null;
			if (!(authenticator instanceof MSAAuthenticator))
			{
				callback.failure(new ClientException("No Microsoft account authenticator in the client config", null));
				return;
			}
			((MSAAuthenticator) authenticator).login(null);
			java.io.File base = (activity != null) ? activity.getFilesDir() : new java.io.File(System.getProperty("java.io.tmpdir"));
			callback.success(new OneDriveClient(authenticator, new java.io.File(base, "onedrive-standin")));
		}
	}
}
