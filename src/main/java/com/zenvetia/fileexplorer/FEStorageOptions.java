package com.zenvetia.fileexplorer;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the storage roots the file explorer lists. Every path it returns ends with "/", because
 * the explorer appends names to them directly.
 */
public class FEStorageOptions {

	private static final String APP_DATA_DIR = "/Android/data/";

	/**
	 * The root of a removable SD card when one is mounted; otherwise the primary external storage
	 * root, which the explorer recognises by its last path segment and then treats as internal.
	 */
	public static String determineStorageOptions() {
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				if (isUsableDir(new File(path)))
					return withSlash(path);
			}
		}
		File[] volumes = new File("/storage").listFiles();
		if (volumes != null) {
			for (File volume : volumes) {
				String name = volume.getName();
				if (!name.equals("emulated") && !name.equals("self") && isUsableDir(volume))
					return withSlash(volume.getPath());
			}
		}
		return withSlash(Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * The roots of the storage volumes the app can write its files to, the primary (internal) one
	 * first; null when none is mounted.
	 */
	public static String[] getInternalSDcardPath(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		File[] dirs = context.getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir == null)
					continue;
				String path = dir.getPath();
				int index = path.indexOf(APP_DATA_DIR);
				paths.add(withSlash(index > 0 ? path.substring(0, index) : path));
			}
		}
		return paths.isEmpty() ? null : paths.toArray(new String[paths.size()]);
	}

	private static boolean isUsableDir(File dir) {
		return dir.isDirectory() && dir.canRead();
	}

	private static String withSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}
}
