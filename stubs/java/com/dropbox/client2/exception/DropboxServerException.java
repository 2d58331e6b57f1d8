/*
 * Stand-in for Dropbox Android SDK v1's DropboxServerException: the drive refused a request,
 * with an HTTP-style code (404 not found, 403 forbidden or conflict, 406 too many entries).
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException
{
	private static final long serialVersionUID = 1L;

	public int error;
	public String reason;
	public String server = "dropbox-standin";
	public String location;

	public DropboxServerException(int error, String reason)
	{
		super(error + " " + reason);
		this.error = error;
		this.reason = reason;
	}
}
