/*
 * Lists the app's own storage folders and sums the usable and total space over a list of paths.
 */
package com.tencent.mtt.external.snifferconn.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {
    public static class StorageInfo {
        public long availableSpace;
        public long totalSpace;
    }

    /**
     * The app's folders on the data and the external storage, those that exist.
     */
    public static List<File> getStorageFiles(Context ctx) {
        List<File> files = new ArrayList<File>();
        // getExternalFilesDir may give null when there is no external storage, hence the null
        // check.
        for (File dir : new File[] { ctx.getFilesDir(), ctx.getExternalFilesDir(null) }) {
            if (dir != null && dir.exists()) {
                files.add(dir);
            }
        }
        return files;
    }

    public static StorageInfo getStorageInfo(List<String> paths) {
        StorageInfo info = new StorageInfo();
        for (String path : paths) {
            File dir = new File(path);
            // Totals are summed over the paths; an empty list gives zeros, and a path that does
            // not exist adds 0.
            info.availableSpace += dir.getUsableSpace();
            info.totalSpace += dir.getTotalSpace();
        }
        return info;
    }
}
