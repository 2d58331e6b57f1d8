/*
 * Writes debug text either to logcat or appended to a text file in FileManager.TEMP_PATH, with
 * each file entry prefixed by a timestamp. logMemory gathers device memory figures and per-process
 * figures for this app's main process, and writes them through logToFile one line per call.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Debugger {

	private static final String LOG_FILE_NAME = "log";

	private static final String TAG = Debugger.class.getSimpleName();

	public static final String LOG_DATE_TIME_PATTERN = "yyyy-MM-dd' 'HH:mm:ss";

	public static void log(String message) { 
		Log.d(TAG, message);	
	}

	/**
	 * The file is opened in append mode, so entries accumulate across calls. No newline is added,
	 * so callers supply their own "\n", as logMemory does. Any failure is logged and swallowed.
	 */
	public static void logToFile(String message) {
		File f = new File(FileManager.TEMP_PATH + LOG_FILE_NAME + ".txt");

		try {
			FileOutputStream fos;
			PrintStream ps;
			String sTimestamp = DateTimeUtil.getCurrentDate(LOG_DATE_TIME_PATTERN);
			String sLog = sTimestamp + "    " + message;

			fos = new FileOutputStream(f, true);
			ps = new PrintStream(fos);
			ps.append(sLog);
			ps.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "IOException: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Exception: " + e.getMessage());
		}
	}

	public static void logMemory(Context context) {
		// Runs only on API 16 and later because MemoryInfo.totalMem needs that level; on older
		// versions nothing is logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			
			logToFile("avail/total = " + mi.availMem + "/" + mi.totalMem + ", threshold = " + mi.threshold);
			
			// a list of all running app processes.
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			
			// put this app's process ids in a map
			Map<Integer, String> pidMap = new TreeMap<Integer, String>();
			
			for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
				// Only processes named exactly like the app's main process are kept, so app
				// processes with other names are skipped.
				if (procInfo.processName.equals(context.getApplicationInfo().processName)) {
					pidMap.put(procInfo.pid, procInfo.processName);
				}
			}
			
			// get memory for all processes we are interested in.
			Iterator<Integer> iter = pidMap.keySet().iterator();

			// Queries one pid per call. Debug.MemoryInfo totals are in kilobytes.
			while (iter.hasNext()) { 
				int[] pids = new int[1];
				pids[0] = iter.next();
				android.os.Debug.MemoryInfo[] MI = activityManager.getProcessMemoryInfo( pids );

				// report on each process individually.
				for (android.os.Debug.MemoryInfo pidMemoryInfo : MI) {
					logToFile(", " + String.format("** MEMINFO in pid %d [%s] **\n", pids[0], pidMap.get(pids[0])));
					logToFile(",** pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n");
					logToFile(",** pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n");
					logToFile(",** pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n");
				}
			}

			logToFile("=====================================================================\n\n");
		}
	}
}
