/*
 * Stand-in for Dropbox Android SDK v1's AppKeyPair: the app's key and secret.
 */
package com.dropbox.client2.session;

public final class AppKeyPair extends TokenPair
{
	public AppKeyPair(String key, String secret)
	{
		super(key, secret);
	}
}
