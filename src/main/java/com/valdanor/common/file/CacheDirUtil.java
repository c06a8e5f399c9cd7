/*
 * Builds a path for a named file inside the app's cache directory. It uses the external cache when
 * external storage is mounted or is not removable, and the internal cache otherwise. It returns
 * null when the chosen directory is unavailable, and it never creates the file itself.
 */
package com.valdanor.common.file;

import android.content.Context;
import android.os.Environment;

import com.valdanor.common.Assertions;

import java.io.File;

public class CacheDirUtil {
    public static File getCacheFile(final Context context, final String fileName) {
        String workDir = null;
        // If this branch runs and the external cache is null, the method returns null at once and
        // does not fall back to the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            final File extDir = context.getExternalCacheDir();
            if (extDir == null) {
                return null;
            }
            workDir = extDir.getPath();
        }

        if (workDir == null) {
            final File intDir = context.getCacheDir();
            if (intDir == null) {
                return null;
            }
            workDir = intDir.getPath();
        }

        File cacheFile = null;
        if (workDir != null) {
            final File cacheDir = new File(workDir);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            Assertions.assertFalse(cacheDir.getAbsolutePath().endsWith("/"));
            cacheFile = new File(cacheDir.getAbsolutePath() + File.separator + fileName);
        }
        return cacheFile;
    }
}
