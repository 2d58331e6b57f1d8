/*
 * Stand-in for the OneDrive SDK's Item: a file or folder of the drive, with the fields the app
 * reads. In the OneDrive stand-in the id is the item's path below the drive folder, starting
 * with "root" ("root", "root/Docs", "root/Docs/a.txt"); parentReference.path is in the
 * service's form ("/drive/root:" or "/drive/root:/Docs"). children is set only when the request
 * expanded "children". For a file the raw object holds "@content.downloadUrl", a file:// URL.
 */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;

public class Item
{
	public String id;
	public String name;
	public String description;
	public Long size;
	public String eTag;
	public String webUrl;
	public Calendar createdDateTime;
	public Calendar lastModifiedDateTime;
	public Folder folder;
	public File file;
	public ItemReference parentReference;
	public ItemCollectionPage children;

	private JsonObject mRawObject;

	public Item()
	{
	}

	/** The item as the service sent it; null for an item the app made itself. */
	public JsonObject getRawObject()
	{
		return mRawObject;
	}

	void setRawObject(JsonObject rawObject)
	{
		mRawObject = rawObject;
	}

	/** The file facet. */
	public static class File
	{
		public String mimeType;
	}

	public static class ItemReference
	{
		public String id;
		public String path;
	}

	public static class ItemCollectionPage
	{
		private final List<Item> mCurrentPage;

		ItemCollectionPage(List<Item> currentPage)
		{
			mCurrentPage = currentPage;
		}

		public List<Item> getCurrentPage()
		{
			return mCurrentPage;
		}
	}
}
