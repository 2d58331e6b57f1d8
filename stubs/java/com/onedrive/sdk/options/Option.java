/*
 * Stand-in for the OneDrive SDK's Option: a name and a value sent with a request.
 */
package com.onedrive.sdk.options;

public class Option
{
	private final String mName;
	private final String mValue;

	protected Option(String name, String value)
	{
		mName = name;
		mValue = value;
	}

	public String getName()
	{
		return mName;
	}

	public String getValue()
	{
		return mValue;
	}
}
