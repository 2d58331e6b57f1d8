/*
 * Stand-in for the OneDrive SDK's ChunkedUploadSessionDescriptor (no settings are used).
 */
package com.onedrive.sdk.extensions;

public class ChunkedUploadSessionDescriptor
{
	public ChunkedUploadSessionDescriptor()
	{
	}
}
