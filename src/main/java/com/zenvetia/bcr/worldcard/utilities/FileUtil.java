/*
 * Static helpers for files on the device: existence and readability checks, whole-file reads and
 * writes, copying (including a path that resizes large images through a native JPEG call),
 * recursive delete and size, zipping with progress messages, unzipping that keeps entries inside
 * the target, free-space queries, and finding storage roots and listing files by extension, newest
 * first. Many helpers start from isFileExists or isReadableFile, so a null, empty or missing input
 * usually gives false, null or 0 instead of an exception. The two static byte counters are shared
 * between the public zipFiles and its recursive private overload during one compression run. They
 * are class-wide, so they hold the figures of the most recent run that had a progress handler.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.Log;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.cardviewer.CommonUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Total byte count of all sources for the current zip run. The public zipFiles sets it before
     * compressing, and it is the divisor when the percentage is computed.
     */
    private static long mSizeBeforeCompressing;
    /**
     * Bytes written so far in the current zip run. It is reset to 0 at the start and grows by each
     * buffer chunk written in the private zipFiles.
     */
    private static long mSizeOfCompressed;

    /**
     * A missing path returns false. An existing path returns true when opening it shows no
     * available bytes (an empty file) or when opening or reading throws. Opening a directory
     * raises FileNotFoundException, so an existing directory also returns true.
     */
    public static boolean isReDownload(String path){
        File file = new File(path);
        if (file.exists()){

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                // On a freshly opened FileInputStream, available() reports the remaining bytes, so
                // a zero-length file gives 0 here and the method returns true.
                if(inputStream.available()<=0){
                    return true;
                }else{
                    return false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return true;
            }

        }else{

            return false;
        }
    }

    /**
     * Check the file's path is exists or not.
     *
     * @param file
     * @return True: Exists
     * False: Not exists
     */
    public static boolean isFileExists(File file) {
        return (file != null && file.exists());
    }

    /**
     * Check the file's path is exists or not.
     *
     * @param path
     * @return True: Exists
     * False: Not exists
     */
    public static boolean isFileExists(String path) {
        // A null or empty string short-circuits before a File is built, so "" returns false
        // without touching the filesystem.
        return (path != null && path.length() > 0 && isFileExists(new File(path)));
    }

    /**
     * Check the file exists and can be readable or not.
     *
     * @param file
     * @return True: The file can be readable.
     * False: The file can't be readable.
     */
    public static boolean isReadableFile(File file) {
        // A null or missing file is unreadable. Any other file returns true unless the length step
        // below ends in an IOException.
        if (!isFileExists(file)) {
            return false;
        }

        try {
            long length = file.length();
            if (length > Long.MAX_VALUE) {
                throw new IOException("Could not completely read file " + file.getName() + " as it is too long (" + length + " bytes, max supported " + Long.MAX_VALUE + ").");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Check the file exists and can be readable or not.
     *
     * @param path
     * @return True: The file can be readable.
     * False: The file can't be readable.
     */
    public static boolean isReadableFile(String path) {
        return isReadableFile(new File(path));
    }

    /**
     * Creates the directory first when it is absent, because StatFs needs an existing path. Free
     * space is block size times available blocks; for example, 4096-byte blocks times 1,000,000
     * free blocks gives 4,096,000,000 bytes.
     */
    public static long getAvailableStorageSpace(String dirPath) {
        if(!isFileExists(dirPath)){
            //dirPath is not exist
            File dir = new File(dirPath);
            dir.mkdirs();
        }

        StatFs statFs;
        try {
            statFs = new StatFs(dirPath);
            // API levels below 18 lack the long-returning StatFs getters, so the int versions are
            // used there and the product is still computed in long.
            if (Build.VERSION.SDK_INT < 18) {
                long blockSize = statFs.getBlockSize();
                long availableBlcoks = statFs.getAvailableBlocks();
                return blockSize * availableBlcoks;
            } else {
                long blockSize = statFs.getBlockSizeLong();
                long availableBlocks = statFs.getAvailableBlocksLong();
                return blockSize * availableBlocks;
            }
        }catch (IllegalArgumentException e) {
            e.printStackTrace();

            // If StatFs rejects the given path with IllegalArgumentException, the free space of
            // the primary external storage root is returned instead.
            statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Build.VERSION.SDK_INT < 18) {
                long blockSize = statFs.getBlockSize();
                long availableBlcoks = statFs.getAvailableBlocks();
                return blockSize * availableBlcoks;
            } else {
                long blockSize = statFs.getBlockSizeLong();
                long availableBlocks = statFs.getAvailableBlocksLong();
                return blockSize * availableBlocks;
            }
        }

    }

    /**
     * Returns nothing to the caller. A missing source leaves the destination untouched.
     */
    public static void renameFile(String srcPath, String dstPath) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (src.exists()) {
            src.renameTo(dst);
        }
    }

    /**
     * Copy a file from source path to destination path.
     *
     * @param fileSrc
     * @param fileDest
     * @return True: copy success.
     * False: copy error.
     */
    public static boolean copyFile(File fileSrc, File fileDest) {
        // Reads the whole source into memory with readBytesFromFile and writes it in one call, so
        // memory use grows with file size. An unreadable source returns false before the
        // destination is opened. An existing destination is truncated and overwritten by
        // FileOutputStream.
        boolean result = false;

        FileOutputStream fos = null;
        try {
            byte[] src = readBytesFromFile(fileSrc);
            if (src == null) {
                return result;
            }
            fos = new FileOutputStream(fileDest);
            fos.write(src);
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException: " + e.getMessage());
        } finally {
            // Closing in finally releases the destination handle even when the write throws. A
            // close failure is only logged.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "IOException: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Copy a file from source path to destination path.
     *
     * @param sourcePath
     * @param destPath
     * @return True: copy success.
     * False: copy error.
     */
    public static boolean copyFile(String sourcePath, String destPath) {
        boolean result = false;

        if (sourcePath == null || destPath == null) {
            return false;
        }

        File fileSrc = new File(sourcePath);
        File fileDest = new File(destPath);

        // Copies only when the source exists and the destination does not. An existing destination
        // returns false and is left as it is.
        if (isFileExists(fileSrc) && !isFileExists(destPath)) {
            result = copyFile(fileSrc, fileDest);
        }

        return result;
    }

    /**
     * Copy a file from source path to destination path for resize.
     *
     * @param sourcePath
     * @param destPath
     * @return True: copy success.
     * False: copy error.
     */
    public static boolean copyFileForResize(String sourcePath, String destPath) {

        String srcpath = sourcePath;
        String dstpath = destPath;
        boolean bRet = false;

        // Reads the image bounds, then asks BitmapUtil for a sample size aimed at 1600x1200. A
        // 4000x3000 image has 12,000,000 pixels, above 2,000,000, so it always goes to the native
        // resize. A 1200x900 image (1,080,000 pixels) is resized only when the sample size is
        // above 1; otherwise it is byte-copied.
        BitmapFactory.Options info = BitmapUtil.getSizeOptions(srcpath);
        int iSampleSize = BitmapUtil.computeSampleSize(info.outWidth, info.outHeight, 1600, 1200);
        if ((iSampleSize > 1) || (info.outWidth * info.outHeight > 2000000)) {
            // The result of the native resize is not checked
            JNISDK.JpegFileResize(srcpath.getBytes(), iSampleSize, 1600, dstpath.getBytes());
            bRet = true;

        } else {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                try {
                    in = new FileInputStream(srcpath);
                    // The destination is opened in append mode, so any existing file at dstPath
                    // keeps its old bytes and gets the copy after them.
                    out = new FileOutputStream(dstpath, true);

                    // The result of CommonUtility.copyFile alone decides bRet on this path.
                    if (CommonUtility.copyFile(in, out)) {
                        bRet = true;
                    }
                    out.close();
                    in.close();
                } catch (FileNotFoundException e) {
                    // When a stream can't be opened, whichever streams did open are closed and
                    // false is returned. If that closing throws, the method returns true instead.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        e.printStackTrace();
                        return true;
                    }
                    return false;
                }

            } catch (IOException e) {
                // Any other IOException from the copy or from closing the streams returns false.
                e.printStackTrace();
                return false;
            }
        }
        return bRet;
    }

    /**
     * Delete a file
     *
     * @param file
     * @return True: Delete success
     * False: Delete failed
     */
    public static boolean deleteFile(File file) {
        // Deletes a directory's children depth-first before the directory itself, because
        // File.delete fails on a non-empty directory. Results of the child deletions are ignored,
        // and only the final delete's result is returned. A missing file returns false.
        boolean result = false;
        if (!isFileExists(file)) {
            return result;
        }

        // listFiles returns null for a non-directory or on an I/O error, so that case skips the
        // recursion and goes straight to delete.
        if (file.isDirectory() && file.listFiles() != null) {
            for (File f : file.listFiles()) {
                deleteFile(f);
            }
        }
        return file.delete();
    }

    /**
     * Delete a file
     *
     * @param filePath
     * @return True: Delete success
     * False: Delete failed
     */
    public static boolean deleteFile(String filePath) {
        return deleteFile(new File(filePath));
    }

    /**
     * Read bytes data from a file.
     *
     * @param file
     * @return byte[]: The bytes data of the file.
     */
    public static byte[] readBytesFromFile(File file) {
        // Returns null when the file is unreadable or the read fails. Otherwise the whole file is
        // held in one array sized from file.length().
        if (!isReadableFile(file)) {
            return null;
        }

        try {
            int length = (int) file.length();
            byte[] bytes = new byte[length];

            InputStream in = new FileInputStream(file);
            int offset = 0;
            int numRead = 0;
            // A single read may return fewer bytes than asked for, so the loop advances offset
            // until the array is full or read returns -1. For example, a 10,000-byte file might
            // arrive as 8192 and then 1808 bytes.
            while (offset < length && (numRead = in.read(bytes, offset, length - offset)) >= 0) {
                offset += numRead;
            }
            in.close();

            // If the file shrank while it was read, the end of stream comes early and offset stays
            // below length. That raises an IOException, which is caught and turned into a null
            // result.
            if (offset != length) {
                throw new IOException("Could not completely read file " + file.getName());
            }
            return bytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("FileUtils", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FileUtils", "IOException: " + e.getMessage());
        }
        return null;
    }

    /**
     * Read bytes data from a file.
     *
     * @param filePath
     * @return byte[]:The bytes data of the file.
     */
    public static byte[] readBytesFromFile(String filePath) {
        return readBytesFromFile(new File(filePath));
    }

    /**
     * Write bytes data to a file.
     *
     * @param file
     * @param bytes
     * @return True: Write success
     * False: Write failed
     * @throws IOException
     */
    public static boolean writeBytesToFile(File file, byte[] bytes) throws IOException {
        // Overwrites the file. An IOException from opening or writing reaches the caller because
        // nothing catches it, while errors from flush or close are only logged. True is returned
        // whenever no exception escapes.
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } finally {
            if (bos != null) {
                try {
                    // Flushing before close pushes the bytes still held in the buffer down to the
                    // file stream.
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("FileUtils", "Exception: " + e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Write bytes data to a file.
     *
     * @param filePath
     * @param bytes
     * @return True: Write success
     * False: Write failed
     * @throws IOException
     */
    public static boolean writeBytesToFile(String filePath, byte[] bytes) throws IOException {
        return writeBytesToFile(new File(filePath), bytes);
    }

    /**
     * Unzip a file.
     *
     * @param zipFile
     * @param targetPath
     * @return Always false; errors are only logged.
     */
    public static boolean unzipFile(String zipFile, String targetPath) {
        return unzipFile(new File(zipFile), targetPath);
    }

    /**
     * Unzip a file.
     *
     * @param zipFile
     * @param targetPath
     * @return Always false; errors are only logged.
     */
    public static boolean unzipFile(File zipFile, String targetPath) {
        boolean result = false;
        File folder = new File(targetPath);

        // mkdirs is called for its side effect, and its result is only logged. The target must
        // exist afterwards for extraction to start.
        Log.d(TAG, "Return true if the directory was created, false if the directory already existed: " + folder.mkdirs());

        if (isFileExists(zipFile) && isFileExists(targetPath)) {
            try {
                ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                // The trailing separator keeps a sibling such as /data/out2 from passing the
                // prefix test meant for /data/out.
                final String canonicalTarget = folder.getCanonicalPath() + File.separator;

                ZipEntry ze = null;
                final int BUFFER = 8192;
                int count;
                byte data[] = new byte[BUFFER];

                while ((ze = zin.getNextEntry()) != null) {
                    File file = new File(targetPath, ze.getName());
                    // Canonical form resolves ".." and symbolic links. With target /data/out, an
                    // entry named ../evil.txt becomes /data/evil.txt, which lacks the /data/out/
                    // prefix and is skipped.
                    final String canonicalPath = file.getCanonicalPath();
                    // Skip entries that would land outside the target directory
                    if (!canonicalPath.startsWith(canonicalTarget)) {
                        continue;
                    }

                    // A directory entry creates itself, and a file entry creates its parent,
                    // because an archive may hold files without separate entries for their
                    // folders.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    // A directory that can't be created ends the whole extraction through the
                    // FileNotFoundException catch. Files already written stay on disk.
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    if (ze.isDirectory()) {
                        continue;
                    }

                    FileOutputStream fout = new FileOutputStream(file);
                    try {

                        // ZipInputStream.read returns only the current entry's data and gives -1
                        // at that entry's end, so each output file receives exactly its entry's
                        // bytes.
                        while ((count = zin.read(data)) != -1) {
                            fout.write(data, 0, count);
                        }

                    } finally {
                        // Each output file is closed even when a write fails, before the failure
                        // moves on to the outer catch.
                        fout.close();
                    }
                }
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
        return result;
    }

    /**
     * Sums file lengths recursively through subdirectories. If the argument is a regular file,
     * listFiles returns null and the result is 0.
     */
    public static long getFolderSize(File dir) {
        long size = 0;


        if (dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                } else
                    size += getFolderSize(file);
            }
        }
        return size;
    }

    /**
     * Zip the file list to zip file.
     *
     * @param srcPaths
     * @param zipFileName
     * @return True: Zip success
     * False: Zip failed
     */
    public static boolean zipFiles(ArrayList<String> srcPaths, String dstPath, String zipFileName, Handler progressHandler) {
        // Creates dstPath first. With a progress handler, every source is checked and sized before
        // the archive is opened, and any missing source returns false with no zip created. The
        // archive is written to dstPath/zipFileName, and the work is handed to the recursive
        // overload.
        Log.d(TAG, "Return true if the directory was created, false if the directory already existed: " + new File(dstPath).mkdirs());

        boolean result = false;
        if (progressHandler != null) {
            mSizeBeforeCompressing = 0;
            mSizeOfCompressed = 0;
            for (String path : srcPaths) {
                if (isFileExists(path)) {
                    File file = new File(path);
                    long nRet = getFolderSize(file);
                    mSizeBeforeCompressing += nRet;
                } else {
                    mSizeBeforeCompressing = 0;
                    return false;
                }
            }

            // Sends an initial 0 percent message. Later messages from the recursive overload carry
            // the running percentage in arg1.
            Message msg = new Message();
            msg.arg1 = 0;
            progressHandler.sendMessage(msg);

        }

        ZipOutputStream zos = null;
        try {
            // The recursion starts with an empty base, so top-level sources become root entries of
            // the archive.
            zos = new ZipOutputStream(new FileOutputStream(dstPath + File.separator + zipFileName));
            result = zipFiles(srcPaths, zos, "", progressHandler);
            // Closing the ZipOutputStream writes the archive's central directory, so the file is a
            // complete zip only after this call.
            zos.close();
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
        return result;
    }

    /**
     * Files become entries named base plus file name. Directories with content recurse with the
     * base extended by their name and a separator. Returns false as soon as a path is missing or a
     * nested call fails, and entries already written remain in the stream.
     */
    private static boolean zipFiles(ArrayList<String> srcPaths, ZipOutputStream zos, String base, Handler progressHandler) {
        boolean result = false;

        ArrayList<File> files = new ArrayList<File>();
        for (String path : srcPaths) {
            Log.d(TAG, "srcPath = " + path);
            if (isFileExists(path)) {
                Log.d(TAG, "isFileExists = true");
                files.add(new File(path));
            } else {
                Log.d(TAG, "isFileExists = false");
                return false;
            }
        }

        try {
            byte[] buffer = new byte[1024];
            ZipEntry entry = null;
            FileInputStream fis = null;
            for (File file : files) {
                if (file.isFile()) {
                    entry = new ZipEntry(base + file.getName());
                    zos.putNextEntry(entry);
                    fis = new FileInputStream(file);
                    int len = -1;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                        if (progressHandler != null) {
                            mSizeOfCompressed += len;
                            Message msg = new Message();
                            // The product is computed in long before dividing. For example,
                            // 524,288 bytes done out of 2,097,152 gives 100 * 524288 / 2097152 =
                            // 25.
                            msg.arg1 = (int) (100 * mSizeOfCompressed / mSizeBeforeCompressing);
                            progressHandler.sendMessage(msg);
                        }
                    }
                    fis.close();
                    zos.closeEntry();
                } else {

                    // list() gives bare names, so the full child paths are rebuilt by joining each
                    // name to the directory path.
                    String[] subFiles = file.list();
                    if (subFiles.length <= 0) {
                        // An empty directory is stored as an entry whose name ends in a separator,
                        // so the folder is kept in the archive.
                        entry = new ZipEntry(base + file.getName() + File.separator);
                        zos.putNextEntry(entry);
                        zos.closeEntry();

                    } else {
                        ArrayList<String> tmpSrcPaths = new ArrayList<String>();
                        for (String subFile : subFiles) {
                            tmpSrcPaths.add((file + File.separator + subFile));
                        }
                        result = zipFiles(tmpSrcPaths, zos, ((base + file.getName()) + File.separator), progressHandler);
                        if (!result) {
                            return false;
                        }
                    }
                }
            }
            // Reached only after every file and nested directory in this level has been written.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns 0 for a null, missing or unreadable file, so 0 does not tell an empty file apart
     * from an absent one.
     */
    public static long getFileSize(File file) {
        if (isReadableFile(file)) {
            return file.length();
        } else {
            return 0;
        }
    }

    /**
     * Same rule as the File overload: a missing or unreadable path gives 0.
     */
    public static long getFileSize(String filePath) {
        File file = new File(filePath);
        if (isReadableFile(file)) {
            return file.length();
        } else {
            return 0;
        }
    }

    /**
     * Keeps only readable paths from aPaths. If none remain, the storage roots from findSDCards
     * are used, and if that is empty too, the parent of the primary external storage directory is
     * scanned. Each root is searched with no depth limit, and the matches are sorted newest first.
     */
    public static File[] listFilesByLastModifiedTime(String[] aPaths, String[] aExtNames) {
        ArrayList<File> pathList = new ArrayList<File>();

        if (aPaths != null) {
            Log.i("Lena20210818", "listFilesByLastModifiedTime aPaths.length=" + aPaths.length);
            for (String path : aPaths) {
                Log.i("Lena20210818", "listFilesByLastModifiedTime path=" + path);
                if (FileUtil.isReadableFile(path)) {
                    pathList.add(new File(path));
                }
            }
        }

        File[] mPaths;
        if (pathList.size() > 0) {
            mPaths = (File[]) pathList.toArray(new File[pathList.size()]);
        } else {
            mPaths = findSDCards();
        }

        if (mPaths.length == 0) {
            return listFilesByLastModifiedTime(new File(Environment.getExternalStorageDirectory().getParent()), aExtNames);
        } else {
            return listFilesByLastModifiedTime(mPaths, aExtNames);
        }
    }

    /**
     * Returns an empty array unless external storage is MEDIA_MOUNTED. Below API 19, extra card
     * paths from fstab are used when more than one is found; otherwise, and on 19 and later, only
     * the primary external directory is a candidate. Only existing, writable directories are kept.
     */
    public static File[] findSDCards() {
        Vector<File> vt = new Vector<File>();
        String status = Environment.getExternalStorageState();
        boolean ismounted = false;

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            ismounted = true;
        }

        if (ismounted) {

            if (Build.VERSION.SDK_INT < 19) {
                ArrayList<String> paths = FileUtil.findExternalSDCards();

                // With zero or one parsed card path, the primary external storage directory is
                // used instead of the parsed list.
                if (paths == null || paths.size() <= 1) {

                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File file = new File(dir);
                    if (file.exists() && file.canWrite()) {
                        vt.add(file);
                    }

                } else {

                    for (String folder : paths) {
                        File dir = new File(folder);
                        if (dir.exists() && dir.canWrite()) {
                            vt.add(dir);
                        }
                    }
                }

            } else {

                String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(dir);
                if (file.exists() && file.canWrite()) {
                    vt.add(file);
                }
            }


        }
        return vt.toArray(new File[vt.size()]);
    }

    /**
     * Reads vold.fstab line by line. A line longer than 16 characters that starts with dev_mount
     * and contains sdcard (case-insensitive) adds its third whitespace-separated field, unless
     * that field equals the primary external path. A missing file gives an empty list.
     */
    public static ArrayList<String> findExternalSDCards() {

        ArrayList<String> mSdCardPaths = new ArrayList<String>();
        String vold_fstab = "/system/etc/vold.fstab";
        File fileFstab = new File(vold_fstab);
        FileReader fsReader = null;

        try {
            fsReader = new FileReader(fileFstab);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fsReader != null) {
            BufferedReader bufReader = null;
            try {
                bufReader = new BufferedReader(fsReader);
                String line = null;
                while ((line = bufReader.readLine()) != null) {
                    if (line.length() <= 16)
                        continue;

                    if (line.toLowerCase().contains("sdcard") && line.toLowerCase().startsWith("dev_mount")) {
                        // Splitting on a single whitespace character means consecutive spaces
                        // produce empty fields. For "dev_mount sdcard /mnt/sdcard auto", parts[2]
                        // is /mnt/sdcard.
                        String[] parts = line.split("\\s");
                        String path = parts[2];
                        if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
                            mSdCardPaths.add(path);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Both readers are closed in finally, whether the loop ends normally or by an
                    // IOException.
                    if (fsReader != null) {
                        fsReader.close();
                    }
                    if (bufReader != null) {
                        bufReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mSdCardPaths;
    }

    private static File[] listFilesByLastModifiedTime(final File aPath, final String[] aExtNames) {
        return listFilesByLastModifiedTime(new File[]{aPath}, aExtNames);
    }

    /**
     * Orders files by their names using String natural ordering.
     */
    private static Comparator<? super File> FileComparatorByName = new Comparator<File>() {

        @Override
        public int compare(File file1, File file2) {
            return String.valueOf(file1.getName()).compareTo(file2.getName());
        }
    };

    /**
     * A larger lastModified value sorts first, so the newest file leads, and equal timestamps
     * compare as 0. The method compares instead of subtracting, because the long difference does
     * not fit the int result.
     */
    private static Comparator<? super File> FileComparatorByLMT = new Comparator<File>() {

        @Override
        public int compare(File aFile1, File aFile2) {
            long timestamp1 = aFile1.lastModified();
            long timestamp2 = aFile2.lastModified();
            return timestamp1 > timestamp2 ? -1 : (timestamp1 == timestamp2 ? 0 : 1);
        }

    };

    private static File[] listFilesByLastModifiedTime(final File[] aPaths, final String[] aExtNames) {
        // One filter per extension. Dots are stripped and a single dot is put back in front, so
        // "jpg" and ".jpg" both match names ending in ".jpg". The endsWith test is case-sensitive,
        // so "A.JPG" does not match "jpg".
        FilenameFilter[] mFileFilters = new FilenameFilter[aExtNames.length];
        int cnt = 0;
        for (final String extName : aExtNames) {
            mFileFilters[cnt++] = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("." + extName.replace(".", ""));
                }
            };
        }

        Vector<File> vt = new Vector<File>();
        for (File path : aPaths) {
            // A depth of -1 asks listFiles for a search with no depth limit below each root.
            File[] fs = listFilesToArray(path, mFileFilters, -1);
            if (fs.length > 0) {
                Collections.addAll(vt, fs);
            }
        }
        File[] retFiles = vt.toArray(new File[vt.size()]);
        // Arrays.sort on objects is stable, so files with equal timestamps keep the order in which
        // they were collected.
        Arrays.sort(retFiles, FileComparatorByLMT);

        return retFiles;
    }

    private static File[] listFilesToArray(final File aPath, final FilenameFilter[] aFileFilters, final int aSubDepth) {
        java.util.Collection<File> listFileSet = listFiles(aPath, aFileFilters, aSubDepth);
        return listFileSet.toArray(new File[listFileSet.size()]);
    }

    /**
     * Adds each child once for every filter that accepts its name, so two filters that both match
     * one file add it twice. Then it recurses: a negative depth has no limit, a positive depth
     * descends into directories, and 0 stops. Depth 1 scans the root and its subdirectories'
     * immediate children.
     */
    private static java.util.Collection<File> listFiles(final File aPath, final FilenameFilter[] aFileFilters, final int aSubDepth) {
        java.util.Vector<File> fileSet = new java.util.Vector<File>();
        File[] filProc;
        int nLevel = aSubDepth;

        if ((filProc = aPath.listFiles()) != null) {

            for (File fil : filProc) {
                for (FilenameFilter fNF : aFileFilters) {
                    if (fNF.accept(aPath, fil.getName())) {
                        fileSet.add(fil);
                    }
                }

                // A negative depth means no depth limit
                if ((nLevel <= -1) || (nLevel > 0 && fil.isDirectory() == true)) {
                    // The depth is lowered for the child call and restored afterward, so every
                    // sibling sees the same depth. From -1 it becomes -2, which is still negative,
                    // so there is still no limit.
                    nLevel--;
                    fileSet.addAll(listFiles(fil, aFileFilters, nLevel));
                    nLevel++;
                }
            }
        }
        return fileSet;
    }

    /**
     * Looks up the display name through the content resolver and copies the uri's stream into the
     * app's files directory, optionally under newDirName. The file's path is returned even when
     * the copy throws, because the exception is only logged.
     */
    private String copyFileToInternalStorage(Context context, Uri uri, String newDirName) {
        Uri returnUri = uri;

        Cursor returnCursor = context.getContentResolver().query(returnUri, new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        }, null, null, null);


        /*
         * Get the column indexes of the data in the Cursor,
         * move to the first row in the Cursor and read the data.
         * */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        // Moves to the first row before columns are read, since the query is expected to return a
        // single row for the uri.
        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));
        if (name != null) {
            // getName keeps only the last path segment, so a display name such as a/b.jpg is
            // written as b.jpg directly in the chosen folder.
            name = new File(name).getName();
        }
        String size = (Long.toString(returnCursor.getLong(sizeIndex)));

        File file;
        // newDirName must not be null. An empty string writes into the files directory root, and
        // mkdir creates only one folder level.
        if (!newDirName.equals("")) {
            File dir = new File(context.getFilesDir() + "/" + newDirName);

            if (!dir.exists()) {
                dir.mkdir();
            }
            file = new File(context.getFilesDir() + "/" + newDirName + "/" + name);
        } else {
            file = new File(context.getFilesDir() + "/" + name);
        }
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(file);

            int read = 0;
            final byte[] buffers = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }

            inputStream.close();
            outputStream.close();

        } catch (Exception e) {

            Log.e("Exception", e.getMessage());
        }

        return file.getPath();
    }

    /**
     * Overwrites destFile. Returns true only when the full copy and both closes finish, and any
     * exception is logged and returns false.
     */
    public static boolean copyFileToInternalStorage(String sourceFile, String destFile) {
        try {
            FileInputStream inputStream = new FileInputStream(new File(sourceFile));
            FileOutputStream outputStream = new FileOutputStream(new File(destFile));

            int read = 0;
            byte[] bytes = new byte[1024];


            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

            inputStream.close();
            outputStream.close();
            return true;
        } catch (Exception e) {

            Log.e("Exception", e.getMessage());
            return false;
        }
    }

    /**
     * Lists one level only and returns absolute paths of entries that are not directories, in the
     * order File.listFiles gives them. A missing or unreadable folder yields an empty list.
     */
    public static ArrayList<String> listFiles(String folderPath) {
        ArrayList<String> fileList = new ArrayList<String>();
        File dir = new File(folderPath);
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    fileList.add(file.getAbsolutePath());
                }
            }
        }
        return fileList;
    }
}
