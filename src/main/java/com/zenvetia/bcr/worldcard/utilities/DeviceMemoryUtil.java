package com.zenvetia.bcr.worldcard.utilities;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

/**
 * A series of methods for the device memory.
 *
 */
public class DeviceMemoryUtil {
	/**
	 * Check external memory if available.
	 *
	 * @return external memory status
	 */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Get available internal memory size.
	 *
	 * @return available internal memory size
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		// Both factors are long, so large volumes do not overflow int.
		return availableBlocks * blockSize;
	}

	/**
	 * Get total internal memory size.
	 *
	 * @return total internal memory size
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		return totalBlocks * blockSize;
	}

	/**
	 * Get available external memory size.
	 *
	 * @return available external memory size
	 */
	public static long getAvailableExternalMemorySize() {
		// Returns -1 when external storage is not mounted, so callers must tell that apart from 0
		// bytes free.
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			return  availableBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/**
	 * Get folder size.
	 *
	 * @return folder size
	 */
	public static long getFolderSize(File folder) {
		long size = 0;
		// Recurses into subfolders and sums file lengths; a file passed directly returns its own
		// length.
		if (folder.isDirectory()) {
			File[] filesInFolder = folder.listFiles();
			// listFiles() returns null when the directory cannot be read
			if (filesInFolder != null) {
				for (File fileInFolder : filesInFolder) {
					size += getFolderSize(fileInFolder);
				}
			}
		} else {
			size += folder.length();
		}
		return size;
	}

	/**
	 * Get total external memory size.
	 *
	 * @return total external memory size
	 */
	public static long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long totalBlocks = stat.getBlockCountLong();
			return totalBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/**
	 * Parse file size string by unit.
	 *
	 * @param size
	 * @return the size formatted with its unit
	 */
	public static String readableFileSize(long size) {
		// Zero and negative sizes both print "0" and avoid log10 of a non-positive value.
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		// digitGroups is the power of 1024 below size: 1536 gives log ratio about 1.06, so 1 and
		// "1.5 kB".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
