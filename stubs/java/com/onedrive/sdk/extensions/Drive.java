/*
 * Stand-in for the OneDrive SDK's Drive: the owner and the quota.
 */
package com.onedrive.sdk.extensions;

public class Drive
{
	public String id;
	public IdentitySet owner;
	public Quota quota;

	public static class IdentitySet
	{
		public Identity user;
	}

	public static class Identity
	{
		public String id;
		public String displayName;
	}

	public static class Quota
	{
		public Long total;
		public Long used;
		public Long remaining;
	}
}
