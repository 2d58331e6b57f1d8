/*
 * Stand-in for the OneDrive SDK's AccountType.
 */
package com.onedrive.sdk.authentication;

public enum AccountType
{
	MicrosoftAccount,
	ActiveDirectory
}
