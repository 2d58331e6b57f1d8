/*
 * Stand-in for the OneDrive SDK's IClientConfig: the authenticator and logger a client uses.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;

public interface IClientConfig
{
	IAuthenticator getAuthenticator();

	ILogger getLogger();
}
