/*
 * Stand-in for Dropbox Android SDK v1's AccessTokenPair: an OAuth1 access token.
 */
package com.dropbox.client2.session;

public final class AccessTokenPair extends TokenPair
{
	public AccessTokenPair(String key, String secret)
	{
		super(key, secret);
	}
}
