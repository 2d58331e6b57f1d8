/*
 * Stand-in for the OneDrive SDK's ClientException (unchecked): a request failed.
 */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
