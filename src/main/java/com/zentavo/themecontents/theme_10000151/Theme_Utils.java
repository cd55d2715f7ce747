package com.zentavo.themecontents.theme_10000151;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free storage sizes for the storage dialog, and their display.
 */
public class Theme_Utils {

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * -1 when external storage is not mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (!externalMemoryAvailable()) {
            return -1;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Under 1024 the number itself, then whole KB, from 1024 KB on whole MB.
     */
    public static String formatSize(long size) {
        String suffix = "";
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }
        return size + suffix;
    }
}
