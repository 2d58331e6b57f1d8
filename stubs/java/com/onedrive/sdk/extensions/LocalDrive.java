/*
 * Part of the OneDrive SDK stand-in (not an SDK class): the local folder that stands for the
 * drive. Item ids are paths below it starting with "root"; ".." is refused (accessDenied).
 */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.OneDriveServiceException;
import com.onedrive.sdk.options.Option;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

final class LocalDrive
{
	static final String ROOT_ID = "root";
	/** Bytes per upload step when the caller gives no chunk size (the SDK's default, 5 x 320 KiB). */
	private static final int DEFAULT_CHUNK_SIZE = 5 * 320 * 1024;

	private final java.io.File mRoot;
	private final IAuthenticator mAuthenticator;

	LocalDrive(java.io.File root, IAuthenticator authenticator)
	{
		mRoot = root;
		mAuthenticator = authenticator;
	}

	/** "root" + "Docs/a.txt" gives "root/Docs/a.txt". */
	static String child(String id, String path)
	{
		StringBuilder sb = new StringBuilder(id == null ? "" : id);
		if (path != null)
		{
			for (String segment : path.split("/"))
			{
				if (!segment.isEmpty() && !segment.equals("."))
				{
					sb.append('/').append(segment);
				}
			}
		}
		return sb.toString();
	}

	static OneDriveServiceException notFound(String id)
	{
		return new OneDriveServiceException("itemNotFound", 404, "Not Found: " + id);
	}

	java.io.File file(String id)
	{
		if (mAuthenticator == null || mAuthenticator.getAccountInfo() == null)
		{
			throw new ClientException("Not signed in", null);
		}
		if (!mRoot.isDirectory() && !mRoot.mkdirs())
		{
			throw new ClientException("Cannot create the drive folder " + mRoot, null);
		}
		String[] segments = (id == null) ? new String[] { "" } : id.split("/");
		if (!ROOT_ID.equals(segments[0]))
		{
			throw notFound(id);
		}
		java.io.File file = mRoot;
		for (int i = 1; i < segments.length; i++)
		{
			if (segments[i].equals(".."))
			{
				throw new OneDriveServiceException("accessDenied", 403, "Access denied: " + id);
			}
			if (!segments[i].isEmpty())
			{
				file = new java.io.File(file, segments[i]);
			}
		}
		return file;
	}

	java.io.File existing(String id)
	{
		java.io.File file = file(id);
		if (!file.exists())
		{
			throw notFound(id);
		}
		return file;
	}

	String idOf(java.io.File file)
	{
		return ROOT_ID + file.getAbsolutePath().substring(mRoot.getAbsolutePath().length()).replace(java.io.File.separatorChar, '/');
	}

	static String url(java.io.File file)
	{
		return "file://" + file.toURI().getRawPath();
	}

	Item item(java.io.File file, boolean withChildren)
	{
		String id = idOf(file);
		Item item = new Item();
		item.id = id;
		item.name = id.equals(ROOT_ID) ? ROOT_ID : file.getName();
		item.size = size(file);
		// Unlike the service's eTag, this one comes from the modification time and size alone.
		item.eTag = Long.toHexString(file.lastModified()) + "." + item.size;
		item.webUrl = url(file);
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		time.setTimeInMillis(file.lastModified());
		// Creation time is not tracked here: both times are the modification time, whereas the
		// service keeps them apart.
		item.createdDateTime = time;
		item.lastModifiedDateTime = (Calendar) time.clone();
		if (!id.equals(ROOT_ID))
		{
			String parentId = id.substring(0, id.lastIndexOf('/'));
			item.parentReference = new Item.ItemReference();
			item.parentReference.id = parentId;
			item.parentReference.path = "/drive/root:" + parentId.substring(ROOT_ID.length());
		}
		JsonObject raw = new JsonObject();
		raw.addProperty("id", id);
		raw.addProperty("name", item.name);
		if (file.isDirectory())
		{
			java.io.File[] children = file.listFiles();
			if (children == null)
			{
				children = new java.io.File[0];
			}
			Arrays.sort(children);
			item.folder = new Folder();
			item.folder.childCount = children.length;
			if (withChildren)
			{
				List<Item> page = new ArrayList<Item>();
				for (java.io.File child : children)
				{
					page.add(item(child, false));
				}
				item.children = new Item.ItemCollectionPage(page);
			}
		}
		else
		{
			String type = URLConnection.guessContentTypeFromName(file.getName());
			item.file = new Item.File();
			item.file.mimeType = (type != null) ? type : "application/octet-stream";
			raw.addProperty("@content.downloadUrl", url(file));
		}
		item.setRawObject(raw);
		return item;
	}

	Drive drive()
	{
		file(ROOT_ID);
		Drive drive = new Drive();
		drive.id = "standin";
		drive.owner = new Drive.IdentitySet();
		drive.owner.user = new Drive.Identity();
		drive.owner.user.id = "standin";
		drive.owner.user.displayName = "OneDrive stand-in";
		drive.quota = new Drive.Quota();
		// The quota is that of the local disk holding the folder, not a OneDrive quota, so used
		// counts every other file on that disk too.
		drive.quota.total = mRoot.getTotalSpace();
		drive.quota.remaining = mRoot.getUsableSpace();
		drive.quota.used = drive.quota.total - drive.quota.remaining;
		return drive;
	}

	/** Latest change anywhere in the drive, as a token. */
	String deltaToken()
	{
		return Long.toHexString(latestChange(file(ROOT_ID)));
	}

	/**
	 * Writes size bytes of in (all of it when size < 0) to the item id, step by step, telling
	 * callback the progress. "@name.conflictBehavior" = "fail" refuses an existing item; else a
	 * file there is replaced. Missing parent folders are created only when createParents.
	 */
	Item write(String id, InputStream in, long size, int chunkSize, List<? extends Option> options,
			boolean createParents, IProgressCallback<?> callback) throws IOException
	{
		java.io.File target = file(id);
		if (idOf(target).equals(ROOT_ID) || target.isDirectory())
		{
			throw new OneDriveServiceException("nameAlreadyExists", 409, "A folder is at " + id);
		}
		if (target.exists() && options != null)
		{
			for (Option option : options)
			{
				if ("@name.conflictBehavior".equals(option.getName()) && "fail".equals(option.getValue()))
				{
					throw new OneDriveServiceException("nameAlreadyExists", 409, "Conflict: " + id);
				}
			}
		}
		java.io.File parent = target.getParentFile();
		if (!parent.isDirectory() && !(createParents && parent.mkdirs()))
		{
			throw notFound(idOf(parent));
		}
		byte[] buffer = new byte[chunkSize > 0 ? chunkSize : DEFAULT_CHUNK_SIZE];
		long done = 0;
		OutputStream out = new FileOutputStream(target);
		try
		{
			while (size < 0 || done < size)
			{
				int want = (int) (size < 0 ? buffer.length : Math.min(buffer.length, size - done));
				int n = 0;
				while (n < want)
				{
					int r = in.read(buffer, n, want - n);
					if (r < 0)
					{
						break;
					}
					n += r;
				}
				if (n > 0)
				{
					out.write(buffer, 0, n);
					done += n;
					callback.progress(done, size < 0 ? done : size);
				}
				if (n < want)
				{
					break;
				}
			}
		}
		catch (IOException e)
		{
			out.close();
			target.delete();
			throw e;
		}
		out.close();
		return item(target, false);
	}

	private static long size(java.io.File file)
	{
		if (!file.isDirectory())
		{
			return file.length();
		}
		long total = 0;
		java.io.File[] children = file.listFiles();
		if (children != null)
		{
			for (java.io.File child : children)
			{
				total += size(child);
			}
		}
		return total;
	}

	private static long latestChange(java.io.File file)
	{
		long latest = file.lastModified();
		java.io.File[] children = file.listFiles();
		if (children != null)
		{
			for (java.io.File child : children)
			{
				latest = Math.max(latest, latestChange(child));
			}
		}
		return latest;
	}
}
