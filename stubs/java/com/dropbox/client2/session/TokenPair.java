/*
 * Stand-in for Dropbox Android SDK v1's TokenPair: a key and a secret.
 */
package com.dropbox.client2.session;

public abstract class TokenPair
{
	public final String key;
	public final String secret;

	protected TokenPair(String key, String secret)
	{
		this.key = key;
		this.secret = secret;
	}
}
