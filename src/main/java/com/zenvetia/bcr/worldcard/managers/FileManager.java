/*
 * Works out where the app keeps its files, creates those folders, and copies the SQLite database
 * between internal storage and a temp folder. The static path fields start empty and are filled by
 * initDir or createDirs(Context). Both pick a base directory: a stored card data path if either
 * preference flag is set, otherwise the OBB dir. They then append the folder name from
 * getAppDirName and fixed subfolder names. Code that reads these fields, including the backup
 * methods that build on TEMP_PATH, depends on one of those calls having run first. targetDir fills
 * a parallel set of TARGET_ paths that always sit under the OBB dir.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileManager {
    /**
     * Log tag used by the backup and media scanner messages below.
     */
    @SuppressWarnings("unused")
    private static final String TAG = "FileManager";

    /**
     * These four are read from Environment when the class loads. SDCARD_PATH is not final because
     * initDir and createDirs(Context) overwrite it.
     */
    public static final String DATA_PATH = Environment.getDataDirectory().getAbsolutePath() + File.separator;
    public static final String PICTURE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
    public static final String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;
    public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    /**
     * Every path here stays empty until initDir or createDirs(Context) runs. Each one ends with a
     * separator, so callers append file names directly.
     */
    public static String ROOT_PATH = "";
    public static String THUMBNAILS_PATH = "";
    public static String IMAGES_PATH = "";
    public static String BITMAPS_PATH = "";
    public static String TEMP_PATH = "";
    public static String BACKUP_PATH = "";
    public static String WCXF_PATH = "";
    public static String V_CARD_PATH = "";
    public static String CSV_PATH = "";

    /**
     * These point into the app's internal data directory, not external storage.
     */
    public static String PRIVATE_ROOT_PATH = "";
    public static String PRIVATE_DB_PATH = "";
    public static String PRIVATE_LIB_PATH = "";

    /**
     * Filled only by targetDir(Context), whose base is always the OBB dir and never the
     * preference-selected path.
     */
    public static String TARGET_THUMBNAILS_PATH = "";
    public static String TARGET_IMAGES_PATH = "";
    public static String TARGET_BITMAPS_PATH = "";
    public static String TARGET_TEMP_PATH = "";
    public static String TARGET_BACKUP_PATH = "";
    public static String TARGET_WCXF_PATH = "";
    public static String TARGET_V_CARD_PATH = "";
    public static String TARGET_CSV_PATH = "";

    /**
     * Only computes the paths and creates no directories. For example, with both move flags false
     * and an OBB dir of /x/obb, ROOT_PATH becomes /x/obb/<app dir>/ and IMAGES_PATH becomes
     * /x/obb/<app dir>/images/.
     */
    public static void initDir(Context iContext) {
        Log.i("Dev20210818", "aContext.getObbDir()="+iContext.getObbDir());
        Log.i("Dev20210818", "getIsMoveData="+AppPreferenceManager.getIsMoveData(iContext));
        Log.i("Dev20210818", "getIsMoveData9="+AppPreferenceManager.getIsMoveData9(iContext));
        // Either flag being true sends all app folders to the stored card data path, which is
        // given a trailing separator here.
        if(AppPreferenceManager.getIsMoveData(iContext) || AppPreferenceManager.getInstance().getIsMoveData9(iContext)){
            SDCARD_PATH = AppPreferenceManager.getCardDataPathValue(iContext) + File.separator;
            ROOT_PATH = SDCARD_PATH + FileManager.getAppDirName(iContext) + File.separator;
        }else {
            SDCARD_PATH = iContext.getObbDir() + File.separator;
            ROOT_PATH = SDCARD_PATH + FileManager.getAppDirName(iContext) + File.separator;
        }

        Log.i("Dev20210818", "SDCARD_PATH="+SDCARD_PATH);
        Log.i("Dev20210818", "ROOT_PATH="+ROOT_PATH);

        Log.i("Dev20220325", "initDir SDCARD_PATH="+SDCARD_PATH);
        THUMBNAILS_PATH = ROOT_PATH + "thumbnails" + File.separator;
        IMAGES_PATH = ROOT_PATH + "images" + File.separator;
        BITMAPS_PATH = ROOT_PATH + "bitmap" + File.separator;
        TEMP_PATH = ROOT_PATH + "tmp" + File.separator;
        BACKUP_PATH = ROOT_PATH + "backup" + File.separator;
        WCXF_PATH = ROOT_PATH + "wcxf" + File.separator;
        V_CARD_PATH = ROOT_PATH + "vCard" + File.separator;
        CSV_PATH = ROOT_PATH + "csv" + File.separator;

        // dataDir is the app's private data folder. The database and "bcr" subfolders are only
        // named here, not created.
        PRIVATE_ROOT_PATH = iContext.getApplicationInfo().dataDir + File.separator;
        PRIVATE_DB_PATH = PRIVATE_ROOT_PATH + "databases" + File.separator;
        PRIVATE_LIB_PATH = PRIVATE_ROOT_PATH + "bcr" + File.separator;
    }

    /**
     * Builds each path from the OBB dir plus the app folder name and a subfolder, then creates all
     * eight. No .nomedia files are written here, unlike in the createDirs methods.
     */
    public static void targetDir(Context iContext) {
        TARGET_THUMBNAILS_PATH = iContext.getObbDir() + File.separator+ getAppDirName(iContext) + File.separator + "thumbnails" + File.separator;
        TARGET_IMAGES_PATH =  iContext.getObbDir() + File.separator + getAppDirName(iContext) + File.separator + "images" + File.separator;
        TARGET_BITMAPS_PATH = iContext.getObbDir() + File.separator + getAppDirName(iContext) + File.separator + "bitmap" + File.separator;
        TARGET_TEMP_PATH = iContext.getObbDir() + File.separator + getAppDirName(iContext) + File.separator + "tmp" + File.separator;
        TARGET_BACKUP_PATH = iContext.getObbDir() + File.separator + getAppDirName(iContext) + File.separator + "backup" + File.separator;
        TARGET_WCXF_PATH = iContext.getObbDir() + File.separator + getAppDirName(iContext) + File.separator + "wcxf" + File.separator;
        TARGET_V_CARD_PATH = iContext.getObbDir() + File.separator + getAppDirName(iContext) + File.separator + "vCard" + File.separator;
        TARGET_CSV_PATH = iContext.getObbDir() + File.separator + getAppDirName(iContext) + File.separator + "csv" + File.separator;

        createDir(TARGET_THUMBNAILS_PATH);
        createDir(TARGET_IMAGES_PATH);
        createDir(TARGET_BITMAPS_PATH);
        createDir(TARGET_TEMP_PATH);
        createDir(TARGET_BACKUP_PATH);
        createDir(TARGET_WCXF_PATH);
        createDir(TARGET_V_CARD_PATH);
        createDir(TARGET_CSV_PATH);
    }

    /**
     * Returns a string and creates nothing. A separator is inserted after aTargetPath, so
     * targetDir(ctx, "/a") gives "/a/<app dir>/".
     */
    public static String targetDir(Context iContext, String aTargetPath) {
        return aTargetPath + File.separator +  getAppDirName(iContext) + File.separator;
    }

    /**
     * Builds the same tree under aTargetPath without touching any static field. aTargetPath is
     * concatenated as is, so it must already end with a separator: "/mnt/card/" yields
     * "/mnt/card/<app dir>/images/".
     */
    public static void createDirs(Context iContext, String aTargetPath) {
        String lRootPath = aTargetPath + FileManager.getAppDirName(iContext) + File.separator;
        Log.i("Dev20220325", "createDirs rootPath="+lRootPath);
        String lThumbnailsPath = lRootPath + "thumbnails" + File.separator;
        String lImagesPath = lRootPath + "images" + File.separator;
        String lBitmapsPath = lRootPath + "bitmap" + File.separator;
        String lTempPath = lRootPath + "tmp" + File.separator;
        String lBackupPath = lRootPath + "backup" + File.separator;
        String lWcxfPath = lRootPath + "wcxf" + File.separator;
        String lVcardPath = lRootPath + "vCard" + File.separator;
        String lCsvPath = lRootPath + "csv" + File.separator;

        createDir(lThumbnailsPath);
        createDir(lImagesPath);
        createDir(lBitmapsPath);
        createDir(lTempPath);
        createDir(lBackupPath);
        createDir(lWcxfPath);
        createDir(lVcardPath);
        createDir(lCsvPath);
        // A .nomedia file goes only into thumbnails, images and tmp, so media indexing skips those
        // three. The bitmap, backup and export folders stay visible.
        createNomediaFile(lThumbnailsPath);
        createNomediaFile(lImagesPath);
        createNomediaFile(lTempPath);
    }

    /**
     * Uses the same base-path choice as initDir, but also creates every folder and the .nomedia
     * files. Of the two, this is the one that makes the directories exist.
     */
    public static void createDirs(Context iContext) {
        if(AppPreferenceManager.getIsMoveData(iContext) || AppPreferenceManager.getInstance().getIsMoveData9(iContext)){
            SDCARD_PATH = AppPreferenceManager.getCardDataPathValue(iContext) + File.separator;
        }else{
            SDCARD_PATH = iContext.getObbDir() + File.separator;
        }
        ROOT_PATH = SDCARD_PATH + FileManager.getAppDirName(iContext) + File.separator;

        Log.i("Dev20220325", "createDirs SDCARD_PATH="+SDCARD_PATH);
        THUMBNAILS_PATH = ROOT_PATH + "thumbnails" + File.separator;
        IMAGES_PATH = ROOT_PATH + "images" + File.separator;
        BITMAPS_PATH = ROOT_PATH + "bitmap" + File.separator;
        TEMP_PATH = ROOT_PATH + "tmp" + File.separator;
        BACKUP_PATH = ROOT_PATH + "backup" + File.separator;
        WCXF_PATH = ROOT_PATH + "wcxf" + File.separator;
        V_CARD_PATH = ROOT_PATH + "vCard" + File.separator;
        CSV_PATH = ROOT_PATH + "csv" + File.separator;

        createDir(THUMBNAILS_PATH);
        createDir(IMAGES_PATH);
        createDir(BITMAPS_PATH);
        createDir(TEMP_PATH);
        createDir(BACKUP_PATH);
        createDir(WCXF_PATH);
        createDir(V_CARD_PATH);
        createDir(CSV_PATH);
        createNomediaFile(THUMBNAILS_PATH);
        createNomediaFile(IMAGES_PATH);
        createNomediaFile(TEMP_PATH);

        // Goes through the application context here, while initDir uses the given context
        // directly.
        PRIVATE_ROOT_PATH = iContext.getApplicationContext().getApplicationInfo().dataDir + File.separator;
        PRIVATE_DB_PATH = PRIVATE_ROOT_PATH + "databases" + File.separator;
        PRIVATE_LIB_PATH = PRIVATE_ROOT_PATH + "bcr" + File.separator;
    }

    /**
     * aPath must end with a separator, or the name gets glued to the last folder name. An existing
     * file is left alone, and a failure to create one is only logged.
     */
    public static void createNomediaFile(String aPath) {
        String path = aPath + ".nomedia";
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When aUseBackup is true, copies the internal database into TEMP_PATH. When false, copies the
     * TEMP_PATH copy back into the databases folder. Returns true only after the copy and scanner
     * call. It returns false when the external storage root is not writable, even for a restore
     * into internal storage, or on any exception.
     */
    public static boolean backupDatabase(Context iContext, boolean aUseBackup) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                String currentDBPath = iContext.getFilesDir().getParent() + File.separator + "databases" + File.separator + "worldcard.sqlite";
                String backupDBPath = FileManager.TEMP_PATH + "worldcard.sqlite";
                if (!aUseBackup) {
                    currentDBPath = FileManager.TEMP_PATH + "worldcard.sqlite";
                    backupDBPath = iContext.getFilesDir().getParent() + File.separator + "databases" + File.separator + "worldcard.sqlite";
                }
                File currentDB = new File(currentDBPath);
                File backupDB = new File(backupDBPath);
                // The source is opened before the target is touched, so a missing source fails
                // here and leaves the target as it was.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                // mkdirs on the file's own path creates its parent folders and also an empty
                // folder with the file's name. The next check deletes that empty folder, or an
                // older file at the path, so FileOutputStream can create a fresh file.
                if (!backupDB.exists()) {
                    backupDB.mkdirs();
                }
                if (backupDB.exists()) {
                    backupDB.delete();
                }
                // The streams are not closed if opening the target or the transfer throws; any
                // exception ends in the catch below and returns false.
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies from position 0 for the source's full size as read at this moment.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                // Scans the destination path so media-aware apps see the new or replaced file.
                callMediaScanner(iContext, new String[]{backupDBPath});
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Reports true only when the external storage root is writable and a file exists at TEMP_PATH
     * plus the database name. It relies on TEMP_PATH having been set by initDir or createDirs.
     */
    public static boolean hasBackupDatabase(Context iContext) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                String backupDBPath = FileManager.TEMP_PATH + "worldcard.sqlite";
                File backupDB = new File(backupDBPath);
                if (backupDB != null && backupDB.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * The result reflects only the writability check, not whether a file was actually removed. The
     * scanner runs afterwards so the index drops the deleted path.
     */
    public static boolean deleteBackupDatabase(Context iContext) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                String backupDBPath = FileManager.TEMP_PATH + "worldcard.sqlite";
                File backupDB = new File(backupDBPath);
                if (backupDB != null && backupDB.exists()) {
                    backupDB.delete();
                }
                callMediaScanner(iContext, new String[]{backupDBPath});
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns at once; the scan runs asynchronously. With null MIME types the scanner infers each
     * type from the file, and the callback only logs the result.
     */
    public static void callMediaScanner(Context aContext, String[] aFilePath) {
        MediaScannerConnection.scanFile(aContext, aFilePath, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i(TAG, "onScanCompleted path = " + path);
                Log.i(TAG, "onScanCompleted uri = " + uri);
            }
        });
    }

    /**
     * Returns true if something already exists at the path, even a regular file, or if mkdirs
     * creates the full chain. It returns false when creation fails.
     */
    public static boolean createDir(String path) {
        File file = new File(path);
        if (file == null) {
            return false;
        }
        if (!file.exists()) {

            return file.mkdirs();

        } else {
            return true;
        }
    }

    /**
     * Returns the per-package folder name, falling back to the default for any unlisted package.
     * The exact-match Japanese package is tested before the broader Japanese prefix, or it would
     * get the generic Japanese name. The Korean and lite variants must match the whole package
     * name, ignoring case.
     */
    public static String getAppDirName(Context iContext) {
        String lDirString = "worldcard_mobile";
        if (iContext.getApplicationInfo().packageName.startsWith("com.zenvetia.bcr.worldcard.chinese")) {
            lDirString = "worldcard_mobile_ch";
        } else if (iContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.kddi") == 0) {
            lDirString = "worldcard_mobile_jp_kddi";
        } else if (iContext.getApplicationInfo().packageName.startsWith("com.zenvetia.bcr.worldcard.japanese")) {
            lDirString = "worldcard_mobile_jp";
        } else if (iContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean") == 0) {
            lDirString = "worldcard_mobile_ksc";
        } else if (iContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.tstore") == 0) {
            lDirString = "worldcard_mobile_ksc_ts";
        } else if (iContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.ozstore") == 0) {
            lDirString = "worldcard_mobile_ksc_os";
        } else if (iContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.amazon.lite") == 0) {
            lDirString = "worldcard_mobile_amazon";
        }

        return lDirString;
    }

    /**
     * Uses 1024-based units with two decimals. For example, 1536 gives "1.50 KB" and 1048576 gives
     * "1.00 MB". Negative sizes fall into the bytes branch. String.format uses the default locale,
     * so the decimal mark can be a comma.
     */
    public static String getFileSizeString(long aSize) {
        if (aSize < 1024) {
            return aSize + " bytes";
        } else if (aSize >= 1024 && aSize < (1024 * 1024)) {
            return String.format("%.2f", (double) aSize / 1024) + " KB";
        } else if (aSize >= (1024 * 1024) && aSize < (1024 * 1024 * 1024)) {
            return String.format("%.2f", (double) aSize / (1024 * 1024)) + " MB";
        } else {
            return String.format("%.2f", (double) aSize / (1024 * 1024 * 1024)) + " GB";
        }

    }

    /**
     * True only for the fully mounted state. A read-only mount reports a different state and
     * returns false.
     */
    public static boolean hasMountedSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
