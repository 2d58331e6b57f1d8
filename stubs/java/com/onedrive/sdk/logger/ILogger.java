/*
 * Stand-in for the OneDrive SDK's ILogger: only the level is set by the app.
 */
package com.onedrive.sdk.logger;

public interface ILogger
{
	void setLoggingLevel(LoggerLevel level);
}
