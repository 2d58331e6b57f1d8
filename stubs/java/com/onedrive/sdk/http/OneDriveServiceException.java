/*
 * Stand-in for the OneDrive SDK's OneDriveServiceException: the drive refused a request. The
 * message carries the service's error code and HTTP status, e.g.
 * "Error code: itemNotFound\n404 : Not Found: root/a.txt".
 */
package com.onedrive.sdk.http;

import com.onedrive.sdk.core.ClientException;

public class OneDriveServiceException extends ClientException
{
	private static final long serialVersionUID = 1L;

	public OneDriveServiceException(String errorCode, int status, String message)
	{
		super("Error code: " + errorCode + "\n" + status + " : " + message, null);
	}
}
