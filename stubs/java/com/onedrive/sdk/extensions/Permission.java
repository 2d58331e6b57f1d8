/*
 * Stand-in for the OneDrive SDK's Permission: a sharing link to an item.
 */
package com.onedrive.sdk.extensions;

public class Permission
{
	public String id;
	public SharingLink link;

	public static class SharingLink
	{
		public String type;
		public String webUrl;
	}
}
