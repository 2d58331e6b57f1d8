/*
 * Stand-in for Dropbox Android SDK v1's AndroidAuthSession (OAuth2 flow). Sign-in is plain: there
 * is no Dropbox server or auth screen. startOAuth2Authentication links the session at once and
 * leaves the result for the next session's authenticationSuccessful/finishAuthentication, as the
 * SDK's auth activity would. The token it hands out names the local folder that stands for the
 * drive (under the files folder of the context it was given), so a token stored by the app and
 * loaded later finds the same drive; see DropboxAPI.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;

public class AndroidAuthSession
{
	/** Prefix of the tokens this stand-in hands out; the rest is the drive folder's path. */
	public static final String STANDIN_TOKEN_PREFIX = "standin-local:";

	/** The outcome of the last sign-in, waiting for finishAuthentication (the SDK keeps it statically too). */
	private static String sPendingToken;

	private final AppKeyPair mAppKeyPair;
	private String mOAuth2AccessToken;
	private AccessTokenPair mAccessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair)
	{
		mAppKeyPair = appKeyPair;
	}

	public boolean isLinked()
	{
		return mOAuth2AccessToken != null || mAccessTokenPair != null;
	}

	public void unlink()
	{
		mOAuth2AccessToken = null;
		mAccessTokenPair = null;
		synchronized (AndroidAuthSession.class)
		{
			sPendingToken = null;
		}
	}

	public void startOAuth2Authentication(Context context)
	{
		File drive = new File(context.getFilesDir(), "dropbox-standin");
		String token = STANDIN_TOKEN_PREFIX + drive.getAbsolutePath();
		mOAuth2AccessToken = token;
		synchronized (AndroidAuthSession.class)
		{
			sPendingToken = token;
		}
	}

	public boolean authenticationSuccessful()
	{
		synchronized (AndroidAuthSession.class)
		{
			return sPendingToken != null;
		}
	}

	/** Takes over the pending sign-in; throws IllegalStateException when there is none. */
	public void finishAuthentication() throws IllegalStateException
	{
		synchronized (AndroidAuthSession.class)
		{
			if (sPendingToken == null)
			{
				throw new IllegalStateException("No authentication to finish");
			}
			mOAuth2AccessToken = sPendingToken;
			sPendingToken = null;
		}
	}

	public void setOAuth2AccessToken(String accessToken)
	{
		mOAuth2AccessToken = accessToken;
	}

	public String getOAuth2AccessToken()
	{
		return mOAuth2AccessToken;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair)
	{
		mAccessTokenPair = accessTokenPair;
	}

	public AccessTokenPair getAccessTokenPair()
	{
		return mAccessTokenPair;
	}
}
