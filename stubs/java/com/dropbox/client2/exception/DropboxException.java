/*
 * Stand-in for Dropbox Android SDK v1's DropboxException (checked): base of every error the
 * DropboxAPI stand-in throws.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DropboxException(String message)
	{
		super(message);
	}

	public DropboxException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
