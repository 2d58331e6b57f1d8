/*
 * Stand-in for the OneDrive SDK's DefaultClientConfig.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

public abstract class DefaultClientConfig implements IClientConfig
{
	public static IClientConfig createWithAuthenticator(final IAuthenticator authenticator)
	{
		// Unlike the SDK's logger, this only keeps the level, logging nothing.
		final ILogger logger = new ILogger()
		{
			private LoggerLevel mLevel = LoggerLevel.Error;

			public void setLoggingLevel(LoggerLevel level)
			{
				mLevel = level;
			}
		};
		return new DefaultClientConfig()
		{
			public IAuthenticator getAuthenticator()
			{
				return authenticator;
			}

			public ILogger getLogger()
			{
				return logger;
			}
		};
	}
}
