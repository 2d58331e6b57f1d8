/*
 * Stand-in for the OneDrive SDK's QueryOption. The OneDrive stand-in reads
 * "@name.conflictBehavior" ("fail" refuses to replace an existing item; otherwise it is replaced).
 */
package com.onedrive.sdk.options;

public class QueryOption extends Option
{
	public QueryOption(String name, String value)
	{
		super(name, value);
	}
}
