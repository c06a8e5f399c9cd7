/*
 * Builds fixed music and download folder paths under the external storage root.
 */
package com.baidu.music.data;

import android.os.Environment;

public class StoragePaths {
    public static String getMusicDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/baidu/music";
    }

    public static String getDownloadDir() {
        return getMusicDir() + "/download";
    }
}
