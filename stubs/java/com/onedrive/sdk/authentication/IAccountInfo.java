/*
 * Stand-in for the OneDrive SDK's IAccountInfo: the signed-in account.
 */
package com.onedrive.sdk.authentication;

public interface IAccountInfo
{
	AccountType getAccountType();
}
