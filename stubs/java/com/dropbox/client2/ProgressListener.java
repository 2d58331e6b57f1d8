/*
 * Stand-in for Dropbox Android SDK v1's ProgressListener: told the bytes done so far and the
 * total during a transfer.
 */
package com.dropbox.client2;

public abstract class ProgressListener
{
	public ProgressListener()
	{
	}

	public abstract void onProgress(long bytes, long total);
}
