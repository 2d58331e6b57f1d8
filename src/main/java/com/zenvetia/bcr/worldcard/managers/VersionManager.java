/*
 * Works out which build flavour of the app is running and prepares its on-device recognition data.
 * Package-name checks classify the build: a numeric version ID, and whether it is a lite, China,
 * Chinese lite, Amazon, KDDI, CJK or Play market build. getLiteLanguage builds on getAppVersion,
 * and locale checks turn the UI locale into numeric codes. copyLanguageDB copies raw resources
 * into the app's data directory through copyRawToDevice and copyFile. checkIsDatabaseExist
 * confirms that part of that output is readable, and deleteDatabase removes it so that a later
 * copy writes it again. Dialog and activity helpers send lite Play builds to the Payment screen,
 * and getBuyAccount returns an account identifier.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.iap.Payment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * All members are static and the only field is the log tag, so every query reads the Context again
 * and nothing is cached between calls.
 */
public class VersionManager {
	private static final String TAG = "VersionManager";

	/**
	 * Reads the package name through PackageManager and maps it to a build ID: 1 for Chinese or
	 * Amazon lite, 2 Japanese, 3 Korean, 4 cloud, 5 for the last prefix, and 0 for anything else.
	 * Lookup failures are logged and also give 0, so a caller cannot tell an error from an
	 * unmatched package.
	 */
	public static int getAppVersion(Context context) {
		int versionID = 0;
		try {
			String strPackageName = context.getApplicationContext()
					.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0).packageName;

			// Checks use startsWith, so ".lite", ".cn.lite" and ".tstore" suffixes map to the same
			// ID as their base name. Order matters: "com.zenvetia.bcr.worldcard.lite" and the
			// plain world package match none of these and stay 0.
			if (strPackageName
					.startsWith("com.zenvetia.bcr.worldcard.chinese")) {
				versionID = 1;
			} else if (strPackageName
					.startsWith("com.zenvetia.bcr.worldcard.japanese")) {
				versionID = 2;
			} else if (strPackageName
					.startsWith("com.zenvetia.bcr.worldcard.korean")) {
				versionID = 3;
			} else if (strPackageName
					.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				// Amazon lite shares ID 1 with Chinese, which is why getLiteLanguage tests the
				// package name a second time to tell them apart.
				versionID = 1;
			} else if (strPackageName
					.startsWith("com.zenvetia.bcr.worldcard.cloud")) {
				versionID = 4;
			} else if (strPackageName
					.startsWith("com.gigacloud.bcr.gigacard.cloud")) {
				versionID = 5;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "NameNotFoundException: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Exception: " + e.getMessage());
		}

		return versionID;
	}

	/**
	 * Looks only at the locale's language and ignores the country. It returns 1 for Chinese, 2 for
	 * Japanese, 3 for Korean and 0 otherwise, the same values getAppVersion gives those builds.
	 * For example, zh_TW and zh_CN both return 1.
	 */
	public static int getUILanguage(Context context) {
		int language = 0;
		String lang = context.getResources().getConfiguration().locale
				.getLanguage();
		if (lang.equalsIgnoreCase(Locale.JAPAN.getLanguage())) {
			language = 2;
		} else if (lang.equalsIgnoreCase(Locale.KOREA.getLanguage())) {
			language = 3;
		} else if (lang.equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
			language = 1;
		}
		return language;
	}

	/**
	 * Maps the system locale to a numeric code. The code defaults to 3 when no branch matches, for
	 * example for English. Chinese is the only language split by country: TW gives 0, CN gives 2,
	 * HK gives 1, and any other Chinese country keeps the default 3.
	 */
	public static int getSystemLang(Context context) {
		int systemLang = 3;
		String lang = context.getResources().getConfiguration().locale
				.getLanguage();
		if (lang.equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
			String country = context.getResources().getConfiguration().locale
					.getCountry();
			// The three country tests are separate ifs rather than an else-if chain, but a country
			// string can equal at most one of them, so the result is the same.
			if (country.equalsIgnoreCase(Locale.TAIWAN.getCountry()) == true)
				systemLang = 0;
			if (country.equalsIgnoreCase(Locale.CHINA.getCountry()) == true)
				systemLang = 2;
			if (country.equalsIgnoreCase("HK") == true)
				systemLang = 1;
		} else if (lang.equalsIgnoreCase(Locale.JAPAN.getLanguage())) {
			systemLang = 15;
		} else if (lang.equalsIgnoreCase(Locale.KOREA.getLanguage())) {
			systemLang = 16;
		} else if (lang.equalsIgnoreCase(Locale.FRANCE.getLanguage())) {
			systemLang = 5;
		} else if (lang.equalsIgnoreCase(Locale.GERMANY.getLanguage())) {
			systemLang = 4;
		} else if (lang.equalsIgnoreCase(Locale.ITALY.getLanguage())) {
			systemLang = 6;
		} else if (lang.equalsIgnoreCase("es")) {
			systemLang = 7;
		} else if (lang.equalsIgnoreCase("mx")) {
			systemLang = 22;
		} else if (lang.equalsIgnoreCase("pt")) {
			systemLang = 19;
		} else if (lang.equalsIgnoreCase("br")) {
			systemLang = 21;
		} else if (lang.equalsIgnoreCase("nl")) {
			systemLang = 12;
		} else if (lang.equalsIgnoreCase("pl")) {
			systemLang = 10;
		} else if (lang.equalsIgnoreCase("hu")) {
			systemLang = 9;
		} else if (lang.equalsIgnoreCase("cs")) {
			systemLang = 23;
		} else if (lang.equalsIgnoreCase("sk")) {
			systemLang = 24;
		} else if (lang.equalsIgnoreCase("ru")) {
			systemLang = 14;
		} else if (lang.equalsIgnoreCase("tr")) {
			systemLang = 13;
		} else if (lang.equalsIgnoreCase("da")) {
			systemLang = 17;
		} else if (lang.equalsIgnoreCase("fi")) {
			systemLang = 18;
		} else if (lang.equalsIgnoreCase("el")) {
			systemLang = 20;
		} else if (lang.equalsIgnoreCase("sv")) {
			systemLang = 11;
		} else if (lang.equalsIgnoreCase("no")) {
			systemLang = 8;
		} else if (lang.equalsIgnoreCase("ar")) {
			systemLang = 25;
		} else if (lang.equalsIgnoreCase("th")) {
			systemLang = 26;
		}
		return systemLang;
	}

	/**
	 * Returns true only when every listed file in the data dir is readable, and returns false at
	 * the first one that is not. copyRawToDevice deletes a file whose copy failed partway, so an
	 * interrupted copy or a deleteDatabase call makes this return false.
	 */
	public static boolean checkIsDatabaseExist(Context context) {
		// Files are looked up directly under the application's data directory, the same place
		// copyRawToDevice writes them.
		String dataDir = context.getApplicationInfo().dataDir;
		String dataPath = dataDir + File.separator;

		if (FileUtil.isReadableFile(dataPath + "dict_eng.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "engdict.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "ppkkc.dat") == false)
			return false;

		VersionManager.getAppVersion(context);
		if (FileUtil.isReadableFile(dataPath + "cocr_dts") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "bphrase1.gbk") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "cocr_sim") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "phgb.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "bphrase1.big") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "phb5.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "phceng.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "cocr_trad") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "dict_weu.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "eupdict.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "bphrase1.ksc") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "kocr") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "phceng.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "phks.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "bphrase1.jap") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "jocr") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "jocra") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "phjeng.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "phjp.dat") == false)
			return false;

		// The Thai dictionaries and surname.dat are also required, so a copy that stopped before
		// them still counts as incomplete.
		if (FileUtil.isReadableFile(dataPath + "dict_proto_th.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "dict_th.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "thaidict.dat") == false)
			return false;
		if (FileUtil.isReadableFile(dataPath + "surname.dat") == false)
			return false;

		return true;
	}

	/**
	 * Removes three fixed-name files from the data dir. The paths use '/' rather than
	 * File.separator, which is the same character on Android.
	 */
	public static void deletePaymentFile(Context context) {
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/lite.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/lite2.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/code.dat");
	}

	/**
	 * Deletes the files that checkIsDatabaseExist requires, so that check fails and the next
	 * copyLanguageDB, which skips existing files, writes them afresh. Other files copyLanguageDB
	 * writes, such as amedict.dat or the Arabic dictionaries, are not touched here and keep their
	 * current contents.
	 */
	public static void deleteDatabase(Context context) {
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/dict_eng.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/engdict.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/ppkkc.dat");

		VersionManager.getAppVersion(context);
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/cocr_dts");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/bphrase1.gbk");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/cocr_sim");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/phgb.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/bphrase1.big");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/phb5.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/phceng.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/cocr_trad");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/dict_weu.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/eupdict.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/bphrase1.ksc");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/kocr");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/phceng.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/phks.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir
				+ "/bphrase1.jap");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/jocr");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/jocra");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/phjeng.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/phjp.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/surname.dat");

		// Thai dictionaries
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/dict_proto_th.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/dict_th.dat");
		FileUtil.deleteFile(context.getApplicationInfo().dataDir + "/thaidict.dat");
	}

	/**
	 * Appends the whole raw resource to the shared output stream in 2 KB chunks. Any exception is
	 * printed and rethrown unchecked, so the caller can discard the partial file.
	 */
	private static void copyFile(Context context,
			BufferedOutputStream bufferedOutputStream, int id) {
		try {
			// A new input stream is opened for each resource, while the output stream belongs to
			// the caller and is shared by every piece of one file.
			InputStream inputStream = context.getResources().openRawResource(id);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream, 2048);
			byte[] buffer = new byte[2048];
			int i;
			// read returns how many bytes it filled, up to 2048, and -1 only at the end of the
			// stream. Writing just buffer[0..i) keeps stale bytes out of the output: a final
			// 500-byte read writes 500 bytes, not 2048.
			while ((i = bufferedInputStream.read(buffer)) != -1) {
				bufferedOutputStream.write(buffer, 0, i);
			}
			// Only the input is closed here, because copyRawToDevice keeps appending the next
			// resource to the same output stream.
			bufferedInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	// Concatenates up to four raw resources (-1 = unused) into one file in the data dir, if absent
	private static void copyRawToDevice(Context context, int id0, int id1,
			int id2, int id3, String fileName) {
		String dataDir = context.getApplicationInfo().dataDir + File.separator;
		dataDir += fileName;
		Log.d("*****", dataDir);
		OutputStream fileOutputStream;
		BufferedOutputStream bufferedOutputStream;
		File file = new File(dataDir);
		// An existing file is never rewritten, whatever its contents. That keeps repeated
		// copyLanguageDB calls cheap, and only deleting the file first, as deleteDatabase does,
		// forces a new copy.
		if (file.exists() == false) {
			try {
				fileOutputStream = new FileOutputStream(file);
				bufferedOutputStream = new BufferedOutputStream(
						fileOutputStream, 2048);
				// The slots are written in order id0 to id3, and that order is the byte order of
				// the output. For example, ppkkc.dat is ppkkc1 followed by ppkkc2 and then ppkkc3.
				if (id0 != -1)
					copyFile(context, bufferedOutputStream, id0);
				if (id1 != -1)
					copyFile(context, bufferedOutputStream, id1);
				if (id2 != -1)
					copyFile(context, bufferedOutputStream, id2);
				if (id3 != -1)
					copyFile(context, bufferedOutputStream, id3);

				// Closing the buffered stream flushes its last partly filled 2 KB buffer into the
				// file, and without this the tail of the data would be lost.
				bufferedOutputStream.close();
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Deleting the partial file after a read or write failure, including the
				// RuntimeException from copyFile, lets a later copyLanguageDB try again instead of
				// skipping a truncated file.
				file.delete();
			} catch (RuntimeException e) {
				e.printStackTrace();
				file.delete();
			}
		}
	}

	/**
	 * Copies every dictionary into the data dir, one output file per copyRawToDevice call, and
	 * does nothing for a null context. Errors are only logged and never reported to the caller, so
	 * whether the data is complete is known only by calling checkIsDatabaseExist afterwards.
	 */
	public static void copyLanguageDB(Context context) {
		if (context == null)
			return;

		copyRawToDevice(context, R.raw.dict_eng, -1, -1, -1, "dict_eng.dat");
		copyRawToDevice(context, R.raw.engdict, -1, -1, -1, "engdict.dat");
		// ppkkc, kocr and cocr_sim are stored as three raw parts and cocr_trad and eupdict as two;
		// each is joined back into one device file.
		copyRawToDevice(context, R.raw.ppkkc1, R.raw.ppkkc2, R.raw.ppkkc3, -1,
				"ppkkc.dat");

		copyRawToDevice(context, R.raw.bphrase1_ksc, -1, -1, -1,
				"bphrase1.ksc");
		copyRawToDevice(context, R.raw.kocr1, R.raw.kocr2, R.raw.kocr3, -1,
				"kocr");
		copyRawToDevice(context, R.raw.phceng, -1, -1, -1, "phceng.dat");
		copyRawToDevice(context, R.raw.phks, -1, -1, -1, "phks.dat");
		copyRawToDevice(context, R.raw.bphrase1_jap, -1, -1, -1,
				"bphrase1.jap");
		copyRawToDevice(context, R.raw.jocr, -1, -1, -1, "jocr");
		copyRawToDevice(context, R.raw.jocra, -1, -1, -1, "jocra");
		copyRawToDevice(context, R.raw.phjeng, -1, -1, -1, "phjeng.dat");
		copyRawToDevice(context, R.raw.phjp, -1, -1, -1, "phjp.dat");
		copyRawToDevice(context, R.raw.bphrase1_gbk, -1, -1, -1,
				"bphrase1.gbk");
		copyRawToDevice(context, R.raw.cocr_sim1, R.raw.cocr_sim2,
				R.raw.cocr_sim3, -1, "cocr_sim");
		copyRawToDevice(context, R.raw.phgb, -1, -1, -1, "phgb.dat");
		copyRawToDevice(context, R.raw.bphrase1_big, -1, -1, -1,
				"bphrase1.big");
		copyRawToDevice(context, R.raw.phb5, -1, -1, -1, "phb5.dat");
		copyRawToDevice(context, R.raw.phceng, -1, -1, -1, "phceng.dat");

		copyRawToDevice(context, R.raw.cocr_dts, -1, -1, -1, "cocr_dts");
		copyRawToDevice(context, R.raw.cocr_trad1, R.raw.cocr_trad2, -1,
				-1, "cocr_trad");
		copyRawToDevice(context, R.raw.dict_weu, -1, -1, -1, "dict_weu.dat");
		copyRawToDevice(context, R.raw.eupdict1, R.raw.eupdict2, -1, -1,
				"eupdict.dat");

		// Apart from surname.dat and the Thai files, the files from here to the end are not
		// checked by checkIsDatabaseExist and not removed by deleteDatabase.
		copyRawToDevice(context, R.raw.amedict, -1, -1, -1, "amedict.dat");
		copyRawToDevice(context, R.raw.dict_br, -1, -1, -1, "dict_br.dat");
		copyRawToDevice(context, R.raw.dict_eeu, -1, -1, -1, "dict_eeu.dat");
		copyRawToDevice(context, R.raw.dict_gr, -1, -1, -1, "dict_gr.dat");
		copyRawToDevice(context, R.raw.dict_neu, -1, -1, -1, "dict_neu.dat");
		copyRawToDevice(context, R.raw.dict_rus, -1, -1, -1, "dict_rus.dat");
		copyRawToDevice(context, R.raw.dict_tky, -1, -1, -1, "dict_tky.dat");
		copyRawToDevice(context, R.raw.esteupdict, -1, -1, -1, "esteupdict.dat");
		copyRawToDevice(context, R.raw.grdict, -1, -1, -1, "grdict.dat");
		copyRawToDevice(context, R.raw.neudict, -1, -1, -1, "neudict.dat");
		copyRawToDevice(context, R.raw.russiadict, -1, -1, -1, "russiadict.dat");
		copyRawToDevice(context, R.raw.turkeydict, -1, -1, -1, "turkeydict.dat");

		copyRawToDevice(context, R.raw.arabicdict, -1, -1, -1, "arabicdict.dat");
		copyRawToDevice(context, R.raw.dict_ar, -1, -1, -1, "dict_ar.dat");

		copyRawToDevice(context, R.raw.surname, -1, -1, -1, "surname.dat");

		// Thai dictionaries
		copyRawToDevice(context, R.raw.dict_proto_th, -1, -1, -1, "dict_proto_th.dat");
		copyRawToDevice(context, R.raw.dict_th, -1, -1, -1, "dict_th.dat");
		copyRawToDevice(context, R.raw.thaidict, -1, -1, -1, "thaidict.dat");
	}

	/**
	 * Compares the name exactly, ignoring case, against eight packages: the plain world, Chinese,
	 * Japanese and Korean packages and their .lite forms. Unlike getAppVersion's prefix test,
	 * names with other suffixes such as .cn.lite, .kddi, .tstore or amazon.lite return false.
	 */
	public static boolean isPlayMarket(Context context) {
		if (context.getApplicationInfo().packageName
				.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.lite") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * True for exactly six .lite package names, ignoring case. In showDialogLiteWarning, this
	 * decides whether the get button opens the in-app Payment screen or the store page.
	 */
	public static boolean isLiteVersion(Context context) {
		if (context.getApplicationInfo().packageName
				.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.amazon.lite") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Matches only the .cn.lite package. The plain chinese.lite package returns false here and is
	 * covered by isChineseLite instead.
	 */
	public static boolean isChinaVersion(Context context) {
		if (context.getApplicationInfo().packageName
				.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Exact match, so the full Chinese package and the .cn.lite package both return false.
	 */
	public static boolean isChineseLite(Context context) {
		if (context.getApplicationInfo().packageName
				.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0) {
			return true;
		}
		return false;
	}

	public static boolean isAmazonMarket(Context context) {
		if (context.getApplicationInfo().packageName
				.compareToIgnoreCase("com.zenvetia.bcr.worldcard.amazon.lite") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * The value comes from a boolean resource, so it follows whichever resource qualifier set
	 * Android selects for the current configuration rather than any measurement made at run time.
	 */
	public static boolean isTablet(Context context) {
		Resources res = context.getResources();
		boolean isTablet = res.getBoolean(R.bool.is_tablet);
		return isTablet;
	}

	public static boolean isKddiVersion(Context context) {
		if (context.getApplicationInfo().packageName
				.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.kddi") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Exact matches against nine package names. It includes chinese.cn.lite, japanese.kddi and
	 * korean.tstore, which isPlayMarket leaves out, and matches no world or cloud package.
	 */
	public static boolean isCJKVersion(Context context) {
		if (context.getApplicationInfo().packageName
				.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.kddi") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.tstore") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite") == 0
				|| context.getApplicationInfo().packageName
						.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Converts getAppVersion's ID into a language ID: 1 gives 2 (Chinese), 2 gives 3 (Japanese), 3
	 * gives 4 (Korean), and anything else, including the cloud IDs 4 and 5, gives 1 (world). The
	 * amazon.lite prefix overrides every branch with 100. That package reaches the id == 1 branch,
	 * because getAppVersion returns 1 for it, and leaves with 100.
	 */
	public static int getLiteLanguage(Context context) {
		int languageID = 0;
		int id = VersionManager.getAppVersion(context);
		if (id == 1) {
			if (context.getApplicationInfo().packageName
					.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				languageID = 100; // amazon version
			} else {
				languageID = 2; // chinese version
			}
		} else if (id == 2) {
			if (context.getApplicationInfo().packageName
					.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				languageID = 100; // amazon version
			} else {
				languageID = 3; // japanese version
			}
		} else if (id == 3) {
			if (context.getApplicationInfo().packageName
					.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				languageID = 100; // amazon version
			} else {
				languageID = 4; // korean version
			}
		} else {
			if (context.getApplicationInfo().packageName
					.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				languageID = 100; // amazon version
			} else {
				languageID = 1; // world version
			}
		}

		return languageID;
	}

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if cls is already running in the current task, the activities
	 * above it are closed rather than stacking a second copy. When isfinish is true, finishing
	 * after the launch removes the caller from the back stack.
	 */
	public static void startActivity(Activity activity, Class<?> cls, boolean isfinish) {
		Intent intent = new Intent(activity, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		if (isfinish) {
			activity.finish();
		}
	}

	/**
	 * Shows a warning that cannot be cancelled, so the buttons are the only way out and their
	 * listeners carry the finish logic. Play market builds get a get button plus OK; every other
	 * build gets only OK. Each button finishes the context when aIsFinish is true and the context
	 * is an Activity.
	 */
	public static void showDialogLiteWarning(final Context aContext, final boolean aIsFinish) {
		if (isPlayMarket(aContext)) {
			new AlertDialog.Builder(aContext).setCancelable(false)
				.setMessage(R.string.Prot_lite_warning)
				.setPositiveButton(R.string.Com_lvl_dialog_get_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For lite builds aContext must be an Activity, because it is cast to
						// launch Payment through startActivity without finishing.
						if (isLiteVersion(aContext)) {
							startActivity((Activity) aContext, Payment.class, false);
						} else {
							// The store URL is built from this package's own name, so each flavour
							// opens its own listing.
							String marketLink = "http://market.android.com/details?id=" + aContext.getPackageName();
							Intent buyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
							aContext.startActivity(buyIntent);
						}
						if (aIsFinish) {
							// FragmentActivity extends Activity, so both branches end in the same
							// finish() call.
							if (aContext instanceof FragmentActivity) {
								((FragmentActivity) aContext).finish();
							} else if (aContext instanceof Activity) {
								((Activity) aContext).finish();
							}
						}
					}
				}).setNegativeButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (aIsFinish) {
							if (aContext instanceof FragmentActivity) {
								((FragmentActivity) aContext).finish();
							} else if (aContext instanceof Activity) {
								((Activity) aContext).finish();
							}
						}
					}
				}).show();
		} else {
			new AlertDialog.Builder(aContext).setCancelable(false)
				.setMessage(R.string.Prot_lite_warning)
				.setNegativeButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    if (aIsFinish) {
	                        if (aContext instanceof FragmentActivity) {
	                            ((FragmentActivity) aContext).finish();
	                        } else if (aContext instanceof Activity) {
	                            ((Activity) aContext).finish();
	                        }
	                    }
	                }
	            }).show();
		}		
	}

	/**
	 * Returns the name of the first account of type com.google that AccountManager lists. With two
	 * Google accounts, the one listed first is used, so the result follows the account order.
	 */
	public static String getBuyAccount(Context context) {
		String account = "";
		AccountManager accountManager = AccountManager.get(context);
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts != null && accounts.length > 0) {
				// Appending to the empty string is the same as assigning the name, and it leaves
				// account empty when no Google account is found.
				account += accounts[0].name;
			}
		}
		// Fall back to the Wi-Fi MAC address when no Google account is present
		if (account.length() == 0) {
			account = PPLicenseChecker.getWifiMacAddress(context);
		}
		return account;
	}
}
