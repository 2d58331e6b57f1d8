/*
 * Stand-in for Dropbox Android SDK v1's DropboxUnlinkedException: a call was made on a session
 * that is not linked (not signed in).
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException
{
	private static final long serialVersionUID = 1L;

	public DropboxUnlinkedException()
	{
		super("Session is not linked");
	}
}
