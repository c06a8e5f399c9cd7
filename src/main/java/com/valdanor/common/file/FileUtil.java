/*
 * File helpers built on Android's cache and bitmap APIs. saveBitmap writes a bitmap to a PNG or
 * JPEG file chosen by its name. getThumbPath turns a URL into a cache path made of the URL's MD5
 * hex and an extension taken from the URL. I/O errors are printed and not thrown, so callers learn
 * of a failed write only by checking the file.
 */
package com.valdanor.common.file;

import android.content.Context;
import android.graphics.Bitmap;

import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    public static boolean fileExists(final String filePath) {
        boolean exists = false;
        if (filePath != null) {
            try {
                exists = (new File(filePath)).exists();
            } catch (final Exception ex) {
                // An exception while checking the path is reported through Assertions, and the
                // method still returns false.
                Assertions.fail("file is unexist");
            }
        }
        return exists;
    }

    public static void saveBitmap(Bitmap bmp, final String filePath) {
        Assertions.assertNotNull(bmp);
        Assertions.assertNotBlank(filePath);

        // The scaled bitmap is always exactly 1024x1024, so the aspect ratio is not kept. For
        // example, 2048x1024 becomes 1024x1024.
        if (bmp.getWidth() > 1024 || bmp.getHeight() > 1024) {
            bmp = Bitmap.createScaledBitmap(bmp, 1024, 1024, false);
        }

        final File file = new File(filePath);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            // The format comes from a substring match anywhere in the name, so "a.png.tmp" is
            // saved as PNG.
            if (file.getName().toLowerCase().contains(".png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else if (file.getName().toLowerCase().contains(".jpg") || file.getName().toLowerCase().contains(".jpeg")) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } else {
                // With any other name nothing is compressed, but the file has already been created
                // or truncated, so it is left empty.
                Assertions.fail("invalid pic name");
                Logger.debug("AndroidFileUtil", "FileName: " + file);
            }
            fos.flush();
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static String getThumbPath(final Context context, final String url) {
        Assertions.assertNotBlank(url);
        Logger.debug("AndroidFileUtil", "URL: " + url);
        String name = StringUtil.md5(url);
        Assertions.assertNotBlank(name);

        // The extension is whatever follows the last dot of the last path segment, ignoring any
        // query string or fragment; a dot in the host does not count.
        int end = url.length();
        final int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        final int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        final String path = url.substring(0, end);
        final int slash = path.lastIndexOf("/");
        final int scheme = path.indexOf("://");
        int idx = path.lastIndexOf(".");
        String ext = "png";
        if (idx > 0 && idx > slash && slash >= (scheme >= 0 ? scheme + 3 : -1)) {
            ext = path.substring(idx + 1);
        }
        Assertions.assertNotBlank(ext);

        // The .thumb directory is resolved like any cache file and is created if it is missing.
        // The method returns null when no cache directory is available.
        final File cacheDir = CacheDirUtil.getCacheFile(context, ".thumb");
        if (null == cacheDir) {
            return null;
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        return cacheDir.getPath() + "/" + name + "." + ext;
    }
}
