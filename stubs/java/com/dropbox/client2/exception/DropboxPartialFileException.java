/*
 * Stand-in for Dropbox Android SDK v1's DropboxPartialFileException: a download stopped part way.
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException
{
	private static final long serialVersionUID = 1L;

	public DropboxPartialFileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
