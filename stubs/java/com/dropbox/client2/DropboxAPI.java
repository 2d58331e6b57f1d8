/*
 * Stand-in for Dropbox Android SDK v1's DropboxAPI, used by com.zenvetia.cloudstorage.Dropbox.
 * There is no Dropbox server: the drive is a local folder. It is the folder named by the
 * session's stand-in token (under the files folder of the context that signed in, see
 * AndroidAuthSession), or, for any other token, java.io.tmpdir/dropbox-standin. Paths are
 * Dropbox-style ("/a/b", "" or "/" for the root) and may not leave the folder.
 * Every call needs a linked session (else DropboxUnlinkedException). Errors are
 * DropboxServerException with the codes the real service uses: 404 missing, 403 already exists
 * or not allowed, 406 more entries than the limit asked for.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends AndroidAuthSession>
{
	private static final int BUFFER_SIZE = 64 * 1024;
	/** Bytes one ChunkedUploader.upload call sends, as the SDK's default chunk. */
	private static final int CHUNK_SIZE = 4 * 1024 * 1024;

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session)
	{
		mSession = session;
	}

	public SESS_T getSession()
	{
		return mSession;
	}

	public static class Account
	{
		public String displayName;
		public long quota;
		public long quotaNormal;
		public long quotaShared;
	}

	public static class Entry
	{
		public boolean isDir;
		/** The children, for a folder asked for with list == true; else null. */
		public List<Entry> contents;
		public String mimeType;
		public String path;
		public long bytes;
		/** RFC 1123 date, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
		public String modified;
		public String hash;
		public String rev;
	}

	public static class DropboxLink
	{
		public String url;
		/** Null: stand-in links do not expire. */
		public Date expires;
	}

	/** The quota is the drive folder's file system: its size, and what is used on it. */
	public Account accountInfo() throws DropboxException
	{
		File root = root();
		Account account = new Account();
		// A fixed name, where the service gives the signed-in user's.
		account.displayName = "Dropbox stand-in";
		account.quota = root.getTotalSpace();
		account.quotaNormal = root.getTotalSpace() - root.getUsableSpace();
		account.quotaShared = 0;
		return account;
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException
	{
		// hash and rev are ignored: a folder whose hash still matches is listed in full, where the
		// service answers 304, and rev never picks an older version.
		File file = existing(path);
		Entry entry = toEntry(file);
		if (entry.isDir && list)
		{
			File[] children = file.listFiles();
			if (children == null)
			{
				throw new DropboxServerException(500, "Cannot list " + path);
			}
			if (children.length > fileLimit)
			{
				throw new DropboxServerException(406, "Too many entries in " + path);
			}
			Arrays.sort(children);
			entry.contents = new ArrayList<Entry>();
			for (File child : children)
			{
				entry.contents.add(toEntry(child));
			}
		}
		return entry;
	}

	/** Copies the file at path to os, telling listener the progress. rev is ignored. */
	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException
	{
		File file = existing(path);
		if (file.isDirectory())
		{
			throw new DropboxServerException(404, "Not a file: " + path);
		}
		long total = file.length();
		long done = 0;
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				os.write(buffer, 0, n);
				done += n;
				if (listener != null)
				{
					listener.onProgress(done, total);
				}
			}
			os.flush();
		}
		catch (IOException e)
		{
			throw new DropboxPartialFileException("Download of " + path + " stopped after " + done + " bytes", e);
		}
		finally
		{
			closeQuietly(in);
		}
	}

	public ChunkedUploader getChunkedUploader(InputStream is, long length)
	{
		return new ChunkedUploader(is, length);
	}

	public void delete(String path) throws DropboxException
	{
		File file = existing(path);
		if (file.equals(root()))
		{
			throw new DropboxServerException(403, "The root cannot be deleted");
		}
		if (!deleteTree(file))
		{
			throw new DropboxServerException(500, "Cannot delete " + path);
		}
	}

	/** Creates the folder and any missing parents. */
	public Entry createFolder(String path) throws DropboxException
	{
		File folder = resolve(path);
		if (folder.exists())
		{
			throw new DropboxServerException(403, "Already exists: " + path);
		}
		if (!folder.mkdirs())
		{
			throw new DropboxServerException(500, "Cannot create " + path);
		}
		return toEntry(folder);
	}

	/** A file:// link to the local copy. */
	public DropboxLink share(String path) throws DropboxException
	{
		File file = existing(path);
		DropboxLink link = new DropboxLink();
		link.url = "file://" + file.toURI().getRawPath();
		return link;
	}

	/**
	 * Uploads a stream of a known length: upload() reads it in chunks (into a temporary file),
	 * finish() puts it at its path in the drive.
	 */
	public class ChunkedUploader
	{
		private final InputStream mStream;
		private final long mLength;
		private long mOffset = 0;
		private boolean mEnded = false;
		private File mTemp;

		private ChunkedUploader(InputStream stream, long length)
		{
			mStream = stream;
			mLength = length;
		}

		public boolean isComplete()
		{
			return mEnded || mOffset >= mLength;
		}

		/** Sends the rest of the stream, a chunk at a time, telling listener the progress. */
		public void upload(ProgressListener listener) throws DropboxException, IOException
		{
			root();
			if (mTemp == null)
			{
				mTemp = File.createTempFile("dropbox-upload", ".part");
			}
			OutputStream out = new FileOutputStream(mTemp, true);
			try
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				while (!isComplete())
				{
					long chunkEnd = Math.min(mLength, mOffset + CHUNK_SIZE);
					while (mOffset < chunkEnd)
					{
						int n = mStream.read(buffer, 0, (int) Math.min(buffer.length, chunkEnd - mOffset));
						if (n < 0)
						{
							mEnded = true;
							break;
						}
						out.write(buffer, 0, n);
						mOffset += n;
					}
					out.flush();
					if (listener != null)
					{
						listener.onProgress(mOffset, mLength);
					}
				}
			}
			finally
			{
				out.close();
			}
		}

		/** Puts what was uploaded at path (replacing a file there) and returns its entry. parentRev is ignored. */
		public Entry finish(String path, String parentRev) throws DropboxException
		{
			File target = resolve(path);
			if (target.isDirectory())
			{
				throw new DropboxServerException(403, "A folder is at " + path);
			}
			File parent = target.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs())
			{
				throw new DropboxServerException(500, "Cannot create the folder of " + path);
			}
			try
			{
				if (mTemp == null)
				{
					mTemp = File.createTempFile("dropbox-upload", ".part");
				}
				copy(mTemp, target);
			}
			catch (IOException e)
			{
				throw new DropboxException("Cannot store " + path, e);
			}
			finally
			{
				if (mTemp != null)
				{
					mTemp.delete();
					mTemp = null;
				}
			}
			return toEntry(target);
		}
	}

	private File root() throws DropboxException
	{
		if (mSession == null || !mSession.isLinked())
		{
			throw new DropboxUnlinkedException();
		}
		String token = mSession.getOAuth2AccessToken();
		File root;
		// A token this stub did not hand out still works, on one shared temp folder; the service
		// refuses a token it does not know.
		if (token != null && token.startsWith(AndroidAuthSession.STANDIN_TOKEN_PREFIX))
		{
			root = new File(token.substring(AndroidAuthSession.STANDIN_TOKEN_PREFIX.length()));
		}
		else
		{
			root = new File(System.getProperty("java.io.tmpdir"), "dropbox-standin");
		}
		if (!root.isDirectory() && !root.mkdirs())
		{
			throw new DropboxServerException(500, "Cannot create the drive folder");
		}
		return root;
	}

	private File resolve(String path) throws DropboxException
	{
		File file = root();
		if (path != null)
		{
			for (String segment : path.split("/"))
			{
				if (segment.isEmpty() || segment.equals("."))
				{
					continue;
				}
				if (segment.equals(".."))
				{
					throw new DropboxServerException(400, "Bad path: " + path);
				}
				file = new File(file, segment);
			}
		}
		return file;
	}

	private File existing(String path) throws DropboxException
	{
		File file = resolve(path);
		if (!file.exists())
		{
			throw new DropboxServerException(404, "Not found: " + path);
		}
		return file;
	}

	private Entry toEntry(File file) throws DropboxException
	{
		String rootPath = root().getAbsolutePath();
		String relative = file.getAbsolutePath().substring(rootPath.length()).replace(File.separatorChar, '/');
		SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc1123.setTimeZone(TimeZone.getTimeZone("UTC"));

		Entry entry = new Entry();
		entry.isDir = file.isDirectory();
		entry.path = relative.isEmpty() ? "/" : relative;
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.modified = rfc1123.format(new Date(file.lastModified()));
		// rev and hash follow the modified time, so a change in the same millisecond keeps them;
		// the service gives each revision its own rev.
		entry.rev = Long.toHexString(file.lastModified());
		if (entry.isDir)
		{
			String[] names = file.list();
			entry.hash = Integer.toHexString(Arrays.toString(names).hashCode() ^ (int) file.lastModified());
		}
		else
		{
			String type = URLConnection.guessContentTypeFromName(file.getName());
			entry.mimeType = (type != null) ? type : "application/octet-stream";
		}
		return entry;
	}

	private static boolean deleteTree(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteTree(child);
			}
		}
		return file.delete();
	}

	private static void copy(File from, File to) throws IOException
	{
		InputStream in = new FileInputStream(from);
		try
		{
			OutputStream out = new FileOutputStream(to);
			try
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	private static void closeQuietly(InputStream in)
	{
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// nothing to do
			}
		}
	}
}
