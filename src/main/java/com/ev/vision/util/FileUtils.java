/*
 * Gathers file and storage helpers: static paths to the app's working folders, saving and loading
 * JPEG bitmaps, listing, deleting and sizing files, extracting zip archives and reporting storage
 * size. The external paths are fixed when the class loads, but the internal ones stay null until
 * init runs with a Context, so init must come before anything that builds paths from filesDir,
 * materialDir, cropDir or watermarkPath. Most methods catch their own exceptions, print the stack
 * trace and return null, zero or nothing instead of throwing. unzip instead turns an IOException
 * into a RuntimeException.
 */
package com.ev.vision.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

public final class FileUtils {

    public static String filesDir;
    public static String materialDir;
    public static String cropDir;
    public static String watermarkPath;
    public static String externalRoot;
    public static String rootDir;
    public static String videoWorkDir;
    public static String imagePrefix;
    public static String jpgExtension;
    public static String watermarkName;

    static {
        // Shared external folder. rootDir and videoWorkDir are built from it, and its trailing
        // slash lets a name be appended directly, as in externalRoot + "video_work".
        externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Hooah/";
        rootDir = externalRoot;
        videoWorkDir = externalRoot + "video_work";
        imagePrefix = "img_";
        jpgExtension = ".jpg";
        watermarkName = "watermark";
    }

    /**
     * Call before using filesDir, materialDir, cropDir or watermarkPath. materialDir and cropDir
     * end with "/", so callers add only a name; watermarkPath is the watermark file itself.
     */
    public static void init(Context context) {
        // getFilesDir is the app's private internal storage, so these paths need no storage
        // permission.
        filesDir = context.getFilesDir().getAbsolutePath();
        materialDir = filesDir + File.separator + "material/";
        cropDir = filesDir + File.separator + "crop/";
        watermarkPath = filesDir + File.separator + watermarkName;
    }

    /**
     * @return if success, returns a File of the new file created or what just inserted or updated. Otherwise, null.
     */
    public static File saveBitmap(Bitmap b, String path, String dirName){
        // Stays null unless the JPEG was fully written, so null is the caller's only sign of
        // failure.
        File newFile = null;
        try {
            File dir = new File(path);
            // mkdirs creates any missing parent folders as well; its result is not checked, and a
            // failure shows up later when the stream is opened.
            if(!dir.exists()) {
                dir.mkdirs();
            }
            // The second argument is appended with no separator, so path must end with one, as
            // materialDir and cropDir do; for example, materialDir + "a.jpg".
            File f = new File(path + dirName);
            if (!f.exists()) {
                dir.createNewFile();
            }

            // Closed on the exception path too.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
                // Quality 100 is the highest JPEG setting, and JPEG keeps no alpha channel, so
                // transparent pixels lose their transparency.
                b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            }
            // Reached only when compress and flush did not throw.
            newFile = f;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newFile;
    }

    public static File[] listFiles(String path) {
        File[] files = null;
        try {
            File f = new File(path);
            if (!f.canWrite()) {
                f.setWritable(true);
            }
            // File.listFiles gives null when the path is not a directory or cannot be read, so
            // callers must handle null as well as an empty array.
            files = f.listFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    public static Bitmap loadBitmap(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of each side, so a 4000x3000 image comes back at about
                    // 1000x750, which is a sixteenth of the pixels. The result is null when the
                    // file is missing or cannot be decoded.
                    options.inSampleSize = 4;
                    return BitmapFactory.decodeStream(fis, null, options);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String generateImageName() {
        // A clock reading of 1234 ms gives img_1234.jpg.
        return imagePrefix + System.currentTimeMillis() + jpgExtension;
    }

    /**
     * Extracts each entry under location and keeps the archive's folder layout. The method returns
     * true after the last entry; any I/O failure is thrown instead, so it never returns false.
     */
    public static boolean unzip(File zipFile, String location) {
        ZipFile zipFile1 = null;
        try {
            try {
                zipFile1 = new ZipFile(zipFile.getAbsoluteFile());

                Enumeration zipEntries = zipFile1.getEntries();

                while(zipEntries.hasMoreElements()) {
                    ZipArchiveEntry zipEntry = (ZipArchiveEntry)zipEntries.nextElement();
                    String newFile = zipEntry.getName();
                    // Any entry whose name contains _MACOSX anywhere is skipped, whether it is a
                    // folder or a file.
                    if (newFile.contains("_MACOSX")) {
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        newFile = zipEntry.getName();
                        // Entry names are resolved against location, so an entry a/b.png lands at
                        // location/a/b.png.
                        File dir = new File(location, newFile);
                        // An entry whose canonical path leaves location, for example through ../
                        // segments, is skipped and the rest of the archive is still extracted.
                        if (!isInside(location, dir)) {
                            continue;
                        }
                        ensureDirectory(dir);

                    } else {
                        String name = zipEntry.getName();
                        File file = new File(location, name);
                        if (!isInside(location, file)) {
                            continue;
                        }
                        // Parent folders are created here because a file entry may come before its
                        // directory entry, or the archive may have no directory entry for it.
                        ensureDirectory(file.getParentFile());

                        InputStream inputStream = zipFile1.getInputStream(zipEntry);

                        FileOutputStream outputStream = null;
                        try {
                            // FileOutputStream truncates any existing file, so an earlier
                            // extraction to the same place is overwritten.
                            outputStream = new FileOutputStream(file);
                            IOUtils.copy(inputStream, outputStream);
                        } finally {
                            IOUtils.closeQuietly(inputStream);
                            // Both streams are closed after each entry, also when it fails, so no
                            // handle stays open across iterations.
                            IOUtils.closeQuietly(outputStream);
                        }
                    }
                }

                return true;
            } catch (IOException e) {
                // Any IOException, including one thrown by isInside, leaves as an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        } finally {
            // Runs on both the success path and the thrown path. A failure to close is only
            // printed and does not replace the result.
            if (zipFile1 != null) {
                try {
                    zipFile1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    // Keeps archive entries from being written outside the target directory.
    private static boolean isInside(String location, File file) throws IOException {
        // The separator is appended so that a sibling such as /x/matA does not pass as inside
        // /x/mat. getCanonicalPath resolves .. segments and symbolic links before the prefix
        // check.
        String root = new File(location).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(root);
    }

    /**
     * Creates the folder with any missing parents and asks for write permission; both results are
     * ignored.
     */
    private static void ensureDirectory(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }

        if (!file.canWrite()) {
            file.setWritable(true);
        }
    }

    /**
     * Null or empty paths and missing files are ignored, and errors are only printed.
     */
    public static void deleteFile(String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    if (!file.canExecute()) {
                        file.setExecutable(true);
                    }
                    // A directory (a downloaded material) goes with its contents.
                    if (file.isDirectory()) {
                        // Children are removed first because File.delete fails on a directory that
                        // is not empty; the recursion empties nested folders from the bottom up.
                        for (File child : file.listFiles()) {
                            deleteFile(child.getAbsolutePath());
                        }
                    }
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the count that FileInputStream.available reports for a freshly opened file, or 0
     * when the file is missing or opening fails.
     */
    public static long fileSize(String path) {
        FileInputStream fis = null;
        long size = 0;
        try {
            File file = new File(path);
            if (file.exists()) {
                fis = new FileInputStream(file);
                size = fis.available();
            }
        } catch (Exception e) {
            if (fis != null) {
                try {
                    fis.close();
                    // Clearing fis here keeps the finally block from closing the stream a second
                    // time.
                    fis = null;
                } catch (Exception closeError) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return size;
    }

    /**
     * Total size of the external storage in GB, or 4 when it is not mounted.
     */
    public static int getStorageSizeGb() {
        String sdStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            return 4;
        } else {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // count is the block size in KB, so count times blockCount is the total in KB, and
            // dividing by 1048576 (1024 x 1024) gives GB. For example, 4096-byte blocks give a
            // count of 4, and 7864320 blocks give 4 x 7864320 / 1048576 = 30. The integer division
            // drops any fraction.
            long count = stat.getBlockSize() / 1024;
            long blockSize = stat.getBlockSize();
            Log.d("vision_tag", "sdcard count = " + count + " block size = " + blockSize);
            long blockCount = stat.getBlockCount();
            return (int) (count * blockCount / 1048576L);
        }
    }

}
