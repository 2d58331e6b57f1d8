/*
 * Stand-in for the OneDrive SDK's item request builders and requests (IItemRequestBuilder and
 * the builders reached from it), on the local drive folder. See OneDriveClient and Item.
 * Errors are OneDriveServiceException: itemNotFound (404), nameAlreadyExists (409),
 * accessDenied (403), invalidRequest (400).
 */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.OneDriveServiceException;
import com.onedrive.sdk.options.Option;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ItemRequestBuilder
{
	private final LocalDrive mDrive;
	private final String mId;

	ItemRequestBuilder(LocalDrive drive, String id)
	{
		mDrive = drive;
		mId = id;
	}

	public ItemRequest buildRequest()
	{
		return new ItemRequest();
	}

	public ItemCollectionRequestBuilder getChildren()
	{
		return new ItemCollectionRequestBuilder();
	}

	/** The item at path below this one (it need not exist yet). */
	public ItemRequestBuilder getItemWithPath(String path)
	{
		return new ItemRequestBuilder(mDrive, LocalDrive.child(mId, path));
	}

	public ContentRequestBuilder getContent()
	{
		return new ContentRequestBuilder();
	}

	public CreateLinkRequestBuilder getCreateLink(String type)
	{
		return new CreateLinkRequestBuilder(type);
	}

	/**
	 * The token argument is ignored, so every delta request answers alike, while the service
	 * answers relative to the token it is given.
	 */
	public DeltaRequestBuilder getDelta(String token)
	{
		return new DeltaRequestBuilder();
	}

	public CreateSessionRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor descriptor)
	{
		return new CreateSessionRequestBuilder();
	}

	public class ItemRequest
	{
		private boolean mExpandChildren = false;

		/** Only "children" is honoured: the item then carries its children. */
		public ItemRequest expand(String value)
		{
			mExpandChildren = value != null && value.contains("children");
			return this;
		}

		public Item get()
		{
			return mDrive.item(mDrive.existing(mId), mExpandChildren);
		}

		public void get(ICallback<Item> callback)
		{
			Item item;
			try
			{
				item = get();
			}
			catch (ClientException e)
			{
				callback.failure(e);
				return;
			}
			callback.success(item);
		}

		/** Deletes the item, a folder with all it holds. The root cannot be deleted. */
		public void delete(ICallback<Void> callback)
		{
			try
			{
				java.io.File file = mDrive.existing(mId);
				if (mDrive.idOf(file).equals(LocalDrive.ROOT_ID))
				{
					throw new OneDriveServiceException("accessDenied", 403, "The root cannot be deleted");
				}
				if (!deleteTree(file))
				{
					throw new ClientException("Cannot delete " + mId, null);
				}
			}
			catch (ClientException e)
			{
				callback.failure(e);
				return;
			}
			callback.success(null);
		}
	}

	public class ItemCollectionRequestBuilder
	{
		public ItemCollectionRequest buildRequest()
		{
			return new ItemCollectionRequest();
		}

		/** The child with this id; a file name works too, as with the service. */
		public ItemRequestBuilder byId(String id)
		{
			return new ItemRequestBuilder(mDrive, LocalDrive.child(mId, id));
		}
	}

	public class ItemCollectionRequest
	{
		/** Creates the folder newItem describes (name and folder facet) in this item. */
		public Item create(Item newItem)
		{
			java.io.File parent = mDrive.existing(mId);
			if (!parent.isDirectory())
			{
				throw new OneDriveServiceException("invalidRequest", 400, "Not a folder: " + mId);
			}
			if (newItem == null || newItem.folder == null || newItem.name == null || newItem.name.isEmpty()
					|| newItem.name.contains("/") || newItem.name.equals(".") || newItem.name.equals(".."))
			{
				throw new OneDriveServiceException("invalidRequest", 400, "Only a named folder can be created");
			}
			java.io.File folder = new java.io.File(parent, newItem.name);
			if (folder.exists())
			{
				throw new OneDriveServiceException("nameAlreadyExists", 409, "Conflict: " + newItem.name);
			}
			if (!folder.mkdir())
			{
				throw new ClientException("Cannot create " + newItem.name, null);
			}
			return mDrive.item(folder, false);
		}
	}

	public class ContentRequestBuilder
	{
		public ContentRequest buildRequest(List<Option> options)
		{
			return new ContentRequest(options);
		}
	}

	public class ContentRequest
	{
		private final List<Option> mOptions;

		private ContentRequest(List<Option> options)
		{
			mOptions = options;
		}

		/** Stores content as this item (its folder must exist). */
		public void put(byte[] content, IProgressCallback<Item> callback)
		{
			Item item;
			try
			{
				item = mDrive.write(mId, new ByteArrayInputStream(content), content.length, content.length,
						mOptions, false, callback);
			}
			catch (ClientException e)
			{
				callback.failure(e);
				return;
			}
			catch (IOException e)
			{
				callback.failure(new ClientException("Upload failed: " + e.getMessage(), e));
				return;
			}
			callback.success(item);
		}
	}

	public class CreateLinkRequestBuilder
	{
		private final String mType;

		private CreateLinkRequestBuilder(String type)
		{
			mType = type;
		}

		public CreateLinkRequest buildRequest()
		{
			return new CreateLinkRequest(mType);
		}
	}

	public class CreateLinkRequest
	{
		private final String mType;

		private CreateLinkRequest(String type)
		{
			mType = type;
		}

		/** A file:// link to the local copy. */
		public Permission create()
		{
			java.io.File file = mDrive.existing(mId);
			Permission permission = new Permission();
			permission.id = mId;
			permission.link = new Permission.SharingLink();
			permission.link.type = mType;
			permission.link.webUrl = LocalDrive.url(file);
			return permission;
		}
	}

	public class DeltaRequestBuilder
	{
		public DeltaRequest buildRequest()
		{
			return new DeltaRequest();
		}
	}

	public class DeltaRequest
	{
		/** Only the new "@delta.token" is reported, not the changed items. */
		public DeltaCollectionPage get()
		{
			JsonObject raw = new JsonObject();
			raw.addProperty("@delta.token", mDrive.deltaToken());
			return new DeltaCollectionPage(raw);
		}
	}

	public static class DeltaCollectionPage
	{
		private final JsonObject mRawObject;

		private DeltaCollectionPage(JsonObject rawObject)
		{
			mRawObject = rawObject;
		}

		public JsonObject getRawObject()
		{
			return mRawObject;
		}
	}

	public class CreateSessionRequestBuilder
	{
		public CreateSessionRequest buildRequest()
		{
			return new CreateSessionRequest();
		}
	}

	public class CreateSessionRequest
	{
		public UploadSession post()
		{
			// Unlike the SDK, which asks the service for an upload URL, no session is opened; this
			// only checks sign-in and the id's form.
			mDrive.file(mId);
			return new UploadSession();
		}
	}

	public class UploadSession
	{
		public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client, InputStream stream,
				int streamSize, Class<T> uploadTypeClass)
		{
			// The client is ignored: this provider writes straight to the local folder instead of
			// sending chunks through the client as the SDK's provider does.
			return new ChunkedUploadProvider<T>(stream, streamSize, uploadTypeClass);
		}
	}

	/** Uploads streamSize bytes of the stream to this item's path, creating missing folders. */
	public class ChunkedUploadProvider<T>
	{
		private final InputStream mStream;
		private final int mStreamSize;
		private final Class<T> mUploadTypeClass;

		private ChunkedUploadProvider(InputStream stream, int streamSize, Class<T> uploadTypeClass)
		{
			mStream = stream;
			mStreamSize = streamSize;
			mUploadTypeClass = uploadTypeClass;
		}

		/** configs[0] is the chunk size; a retry count after it is not needed here. */
		public void upload(List<Option> options, IProgressCallback<T> callback, int... configs) throws IOException
		{
			T result;
			try
			{
				// The chunk size only sets how many bytes go between progress calls; zero or a
				// missing value falls back to LocalDrive's default step.
				int chunkSize = (configs != null && configs.length > 0) ? configs[0] : 0;
				result = mUploadTypeClass.cast(mDrive.write(mId, mStream, mStreamSize, chunkSize, options, true, callback));
			}
			catch (ClientException e)
			{
				callback.failure(e);
				return;
			}
			catch (IOException e)
			{
				callback.failure(new ClientException("Upload failed: " + e.getMessage(), e));
				return;
			}
			callback.success(result);
		}
	}

	private static boolean deleteTree(java.io.File file)
	{
		java.io.File[] children = file.listFiles();
		if (children != null)
		{
			for (java.io.File child : children)
			{
				deleteTree(child);
			}
		}
		return file.delete();
	}
}
