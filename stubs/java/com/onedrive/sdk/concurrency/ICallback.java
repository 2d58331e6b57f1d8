/*
 * Stand-in for the OneDrive SDK's ICallback: the result of a request, or its failure. The
 * OneDrive stand-in calls it on the thread that made the request, before the request returns.
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result>
{
	void success(Result result);

	void failure(ClientException ex);
}
