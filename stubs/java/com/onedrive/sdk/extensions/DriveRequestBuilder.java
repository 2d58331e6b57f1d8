/*
 * Stand-in for the OneDrive SDK's drive request builder (IDriveRequestBuilder): the drive itself
 * and its items by id. See OneDriveClient.
 */
package com.onedrive.sdk.extensions;

public class DriveRequestBuilder
{
	private final LocalDrive mDrive;

	DriveRequestBuilder(LocalDrive drive)
	{
		mDrive = drive;
	}

	public DriveRequest buildRequest()
	{
		return new DriveRequest();
	}

	public ItemRequestBuilder getItems(String id)
	{
		return new ItemRequestBuilder(mDrive, id);
	}

	public ItemRequestBuilder getRoot()
	{
		return new ItemRequestBuilder(mDrive, LocalDrive.ROOT_ID);
	}

	public class DriveRequest
	{
		public Drive get()
		{
			return mDrive.drive();
		}
	}
}
