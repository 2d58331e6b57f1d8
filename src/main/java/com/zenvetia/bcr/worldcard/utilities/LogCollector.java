/*
 * Captures the device log by running logcat, detects new crash lines from this app, and hands the
 * captured log to a mail app, either as inline text or as file attachments. collect() fills
 * mLastLogs, and sendLog and both sendLogFile overloads read that list. While the list is empty
 * they send nothing (the overloads return false), so collect() must run before any of them.
 * hasForceCloseHappened() runs its own error-only dump and stores each new crash line's prefix in
 * SharedPreferences, so each crash line is reported once across calls. File attachments use a
 * FileProvider URI on API 24 and above and a plain file URI below that.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenvetia.bcr.worldcard.lite.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCollector {
	
	// The lines of the last collected log
	private ArrayList<String> mLastLogs;
	
	// The variables for crash app log
	private Pattern mPattern;
	private String mPackageName;
	private SharedPreferences mPrefs;

	private static final String LOG_TAG = LogCollector.class.getSimpleName();
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	private Context mContext;

	public LogCollector(Context aContext) {
		mContext = aContext;
		// The package name is also used, with its dots escaped, in the crash pattern. For a
		// package com.a.b, only stack frames starting "at com.a.b" match, and the dots match only
		// literal dots.
		mPackageName = mContext.getPackageName();
		
		// Matches AndroidRuntime error lines of a stack trace that point into this package,
		//	group 1 captures everything before the tag
		mPattern = Pattern.compile(String.format("(.*)E\\/AndroidRuntime\\(\\s*\\d+\\)\\:\\s*at\\s%s.*", 
				mPackageName.replace(".", "\\.")));
		// This private preferences file holds one boolean per crash-line prefix already reported
		// by hasForceCloseHappened.
		mPrefs = mContext.getSharedPreferences("LogCollector", Context.MODE_PRIVATE);
		
		this.mLastLogs = new ArrayList<String> ();
	}
	
	/**
	 * Builds the command "logcat -d -v <format> [-b <buffer>] [filter specs...]", runs it, and
	 * appends each output line to aLogLines after clearing it. The -d flag makes logcat dump and
	 * exit, which lets the readLine loop end. For example, ("time", null, {"*:E"}) runs "logcat -d
	 * -v time *:E".
	 */
	private void collectLog(List<String> aLogLines, String aFormat, String aBuffer, String[] aFilterSpecs) {

		// Clear old logs
		aLogLines.clear();
		
		List<String> cmdLog = new ArrayList<String>();

		// A null format falls back to "time", the same format hasForceCloseHappened requests. Its
		// timestamp prefix is what the crash key is built from.
		if (aFormat == null) {
			aFormat = "time";
		}
		cmdLog.add("-v");
		cmdLog.add(aFormat);
		
        if (aBuffer != null) {
            // enable separate buffers
            cmdLog.add("-b");
            cmdLog.add(aBuffer);
        }
        // Each spec becomes its own argument. "*:E" keeps only error-or-higher entries from every
        // tag.
        if (aFilterSpecs != null) {
            for (String aFilterSpec : aFilterSpecs) {
                cmdLog.add(aFilterSpec);
            }
        }
        
		try {
			// Execute logcat command
			List<String> cmdList = new ArrayList<String>();
			cmdList.add("logcat");
			cmdList.add("-d");
			cmdList.addAll(cmdLog);
			
			String[] cmdLine = cmdList.toArray(new String[0]);
			
			java.lang.Process process = Runtime.getRuntime().exec(cmdLine);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = "";

			while ((line = bufferedReader.readLine()) != null) {
				aLogLines.add(line);
			}
			
		} catch (IOException e) {
			// On failure the error is only logged. The caller keeps whatever lines were read
			// before it, possibly none.
			Log.e(LOG_TAG, 
					String.format("collectAndSendLog failed - format:%s, buffer:%s, filterSpecs:%s",
							aFormat, aBuffer, aFilterSpecs), e);
		}

	}

	/* 
	 * Check the crashed log
	 */
	public boolean hasForceCloseHappened() {
		// Dumps only error entries and matches each against mPattern. Group 1 of a match (the text
		// before "E/AndroidRuntime", e.g. "<time> " for "<time> E/AndroidRuntime( 1234): at
		// <package>.Foo.bar(...)") becomes the preference key. Keys already stored are skipped.
		// The method returns true only when at least one key was stored for the first time during
		// this call.
		String[] mFilterSpecs = new String[] {"*:E"};
		ArrayList<String> lastLogEntries = new ArrayList<String>();
		
		collectLog(lastLogEntries, "time", null, mFilterSpecs);
		
		if (lastLogEntries.size() > 0) {
			boolean result = false;
			
			for (String line : lastLogEntries) {
				Matcher matcher = mPattern.matcher(line);
				
				if (matcher.matches()) {
					String logKey = matcher.group(1);
					
					// This crash line was already recorded once
					if (mPrefs.getBoolean(logKey, false)) {
						continue;
					}
					
					// commit() writes the key before the loop continues. A later line in the same
					// dump with an identical prefix is therefore seen as already recorded and does
					// not count again.
					mPrefs.edit().putBoolean(logKey, true).commit();
					
					result = true;
				}
			}
			
			return result;
		}
		
		return false;
	}

	/**
	 * Returns three newline-terminated lines. The line labelled "Carrier" holds Build.BRAND,
	 * followed by the model and the OS release string.
	 */
	private String collectPhoneInfo() {
		String sphoneInfo = null;
		
		sphoneInfo = String.format("Carrier:%s\nModel:%s\nFirmware:%s\n", 
                android.os.Build.BRAND, android.os.Build.MODEL,
                android.os.Build.VERSION.RELEASE);
		
		return sphoneInfo;
	}
	
	/*
	 * Collect the current logcat output
	 */
	public boolean collect() {
		// Replaces mLastLogs with a full dump in the default "time" format. Returns true when at
		// least one line was read.
		collectLog(this.mLastLogs, null, null, null);

		return (this.mLastLogs.size() > 0);
	}
	
	/* 
	 * Send the log to the specific mail address
	 */
	public void sendLog(String aEmail, String aSubject, String aInputStr) {
		
		// The body is aInputStr, a blank line, the phone info, and then each log line on its own
		// line. ACTION_SENDTO with a mailto: URI targets only apps that handle mailto links. No
		// resolver check is made before startActivity.
		if (this.mLastLogs.size() > 0) {
			Uri uri = Uri.parse("mailto:" + aEmail);
			StringBuilder textBuilder = new StringBuilder(aInputStr);
			
			textBuilder.append(LINE_SEPARATOR);
			String phoneInfo = collectPhoneInfo();
			textBuilder.append(LINE_SEPARATOR).append(phoneInfo);
			
			// Get the data of log
			for (String line : this.mLastLogs) {
				textBuilder.append(LINE_SEPARATOR).append(line);
			}

			String text = textBuilder.toString();
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

			intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Returns true when at least one activity can handle the intent, as resolved by the package
	 * manager.
	 */
	public static boolean isIntentAvailable(Context aContext, Intent aIntent) {
	    PackageManager packageManager = aContext.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(aIntent, PackageManager.GET_ACTIVITIES);
	    
	    return list.size() > 0;
	}

	/*
	 * Send the log file and some information to assigned e-mail
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public boolean sendLogFile(String aEmail, String aSubject, String aInputStr, String aLogHeader, String aFilename) {
		// Writes the header, phone info and log to aFilename, then builds a SEND intent with the
		// recipient, the subject and aInputStr as the body. The file is attached only if it exists
		// afterwards, so a failed write leaves the mail without an attachment. Returns true only
		// when a chooser was started.
		if (this.mLastLogs.size() > 0) {
			StringBuilder textBuilder = new StringBuilder(aLogHeader);
			
			textBuilder.append(LINE_SEPARATOR);
			String phoneInfo = collectPhoneInfo();
			textBuilder.append(LINE_SEPARATOR).append(phoneInfo);
			
			// Get the data of log
			for (String line : this.mLastLogs) {
				textBuilder.append(LINE_SEPARATOR).append(line);
			}

			String content = textBuilder.toString();

			try {
				FileWriter aFW = new FileWriter(aFilename);
				BufferedWriter aBW = new BufferedWriter(aFW);

				aBW.write(content);
				aBW.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String[] recipients = new String[]{aEmail};
			Intent intent = new Intent("android.intent.action.SEND");
			
			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
			intent.putExtra(Intent.EXTRA_TEXT, aInputStr);
		
			if (new File(aFilename).exists()) {
				if (android.os.Build.VERSION.SDK_INT >= 24) {
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext,
							mContext.getResources().getString(R.string.bcr_file_authorities),
							new File(aFilename)));
				} else {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + aFilename));
				}
			}
			
			// Prefer Gmail, otherwise let any matching app handle it
			intent.setPackage("com.google.android.gm");
			intent.setType("*/*");
			

			// The first attempt is limited to the package set above. If nothing resolves, the
			// package is cleared and any matching app is tried. If neither resolves, the method
			// falls through and returns false.
			if (isIntentAvailable(mContext, intent)) {
				mContext.startActivity(Intent.createChooser(intent, null));
				return true;
			}
			else {
				intent.setPackage(null);

				if (isIntentAvailable(mContext, intent)) {
					mContext.startActivity(Intent.createChooser(intent, null));
					return true;
				}
			}
		}
		
		return false;	
	}

	/**
	 * Returns false at once unless that mail package is installed. Otherwise it works like the
	 * other overload, but it uses ACTION_SEND_MULTIPLE with up to two attachments: the log file
	 * and the QR code file. Each is added only when its path is non-null, non-empty and exists, so
	 * the list may hold zero, one or two URIs.
	 */
	public boolean sendLogFile(String aEmail, String aSubject, String aInputStr, String aLogHeader, String aFilename, String aQRCodeFilename) {
		Log.i("Alex20210715", "sendLogFile=" + aEmail);
		if (!isPackageExists("com.google.android.gm")) {
			return false;
		}

		Log.i("Alex20210715", "aEmail=" + aEmail);
		Log.i("Alex20210715", "aSubject=" + aSubject);
		Log.i("Alex20210715", "aFileName=" + aFilename);
		Log.i("Alex20210715", "aQRCodeFileName=" + aQRCodeFilename);

		if (this.mLastLogs.size() > 0) {
			StringBuilder textBuilder = new StringBuilder(aLogHeader);

			textBuilder.append(LINE_SEPARATOR);
			String phoneInfo = collectPhoneInfo();
			textBuilder.append(LINE_SEPARATOR).append(phoneInfo);

			// Get the data of log
			for (String line : this.mLastLogs) {
				textBuilder.append(LINE_SEPARATOR).append(line);
			}

			String content = textBuilder.toString();

			try {
				FileWriter aFW = new FileWriter(aFilename);
				BufferedWriter aBW = new BufferedWriter(aFW);

				aBW.write(content);
				aBW.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String[] recipients = new String[]{aEmail};
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
			intent.putExtra(Intent.EXTRA_TEXT, aInputStr);
			//Set complex attachment
			ArrayList<Parcelable> uriList = new ArrayList<Parcelable>();
			
			// The null check must come first, because new File(null) throws a
			// NullPointerException.
			if (aFilename != null && aFilename.length() > 0 && new File(aFilename).exists()) {
				Uri outputFileUri = null;

				if (android.os.Build.VERSION.SDK_INT >= 24) {
					outputFileUri = FileProvider.getUriForFile(mContext,
							mContext.getResources().getString(R.string.bcr_file_authorities),
							new File(aFilename));
				} else {
					outputFileUri = Uri.fromFile(new File(aFilename));
				}
				uriList.add(outputFileUri);
			}
			
			if (aQRCodeFilename != null && aQRCodeFilename.length() > 0 && new File(aQRCodeFilename).exists()) {
				Uri outputFileUri = null;

				if (android.os.Build.VERSION.SDK_INT >= 24) {
					outputFileUri = FileProvider.getUriForFile(mContext,
							mContext.getResources().getString(R.string.bcr_file_authorities),
							new File(aQRCodeFilename));
				} else {
					outputFileUri = Uri.fromFile(new File(aQRCodeFilename));
				}
				uriList.add(outputFileUri);
			}

			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			intent.setPackage("com.google.android.gm");
			intent.setType("*/*");
			if (isIntentAvailable(mContext, intent)) {
				mContext.startActivity(Intent.createChooser(intent, null));
				return true;
			}
			else {
				intent.setPackage(null);

				if (isIntentAvailable(mContext, intent)) {
					mContext.startActivity(Intent.createChooser(intent, null));
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Linearly scans all installed applications and logs each package name until a match. Returns
	 * a boxed Boolean.
	 */
	public Boolean isPackageExists(String targetPackage){
		List<ApplicationInfo> packages;
		PackageManager pm;

		pm = mContext.getPackageManager();
		packages = pm.getInstalledApplications(0);

		for (ApplicationInfo packageInfo : packages) {
			Log.i("Alex20210715", "isPackageExists=" + packageInfo.packageName);
			if(packageInfo.packageName.equals(targetPackage)) return true;
		}
		return false;
	}

}
