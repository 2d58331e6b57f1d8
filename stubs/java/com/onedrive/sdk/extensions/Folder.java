/*
 * Stand-in for the OneDrive SDK's Folder facet: set on an Item that is a folder.
 */
package com.onedrive.sdk.extensions;

public class Folder
{
	public Integer childCount;

	public Folder()
	{
	}
}
