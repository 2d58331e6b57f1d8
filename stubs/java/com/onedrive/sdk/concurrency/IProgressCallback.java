/*
 * Stand-in for the OneDrive SDK's IProgressCallback: an ICallback also told the progress of an
 * upload.
 */
package com.onedrive.sdk.concurrency;

public interface IProgressCallback<Result> extends ICallback<Result>
{
	void progress(long current, long max);
}
