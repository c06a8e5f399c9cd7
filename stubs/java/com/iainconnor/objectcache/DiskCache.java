package com.iainconnor.objectcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for the ObjectCache library's DiskCache: one file of text per key in a folder. The
 * folder is emptied when the app version differs from the one it was written by, and the least
 * recently used files are dropped once the folder grows past its size limit.
 */
public class DiskCache {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String VERSION_FILE = "version";

    private final File dir;
    private final long maxSize;

    public DiskCache(File diskCacheDir, int appVersion, int diskCacheSize) throws IOException {
        if (!diskCacheDir.isDirectory() && !diskCacheDir.mkdirs()) {
            throw new IOException("cannot create cache folder " + diskCacheDir);
        }
        this.dir = diskCacheDir;
        this.maxSize = diskCacheSize;
        File versionFile = new File(dir, VERSION_FILE);
        String version = String.valueOf(appVersion);
        if (!version.equals(readFile(versionFile))) {
            for (File f : entries()) {
                f.delete();
            }
            writeFile(versionFile, version);
        }
    }

    synchronized String read(String key) throws IOException {
        File f = fileFor(key);
        String value = readFile(f);
        if (value != null) {
            f.setLastModified(System.currentTimeMillis());
        }
        return value;
    }

    synchronized void write(String key, String value) throws IOException {
        writeFile(fileFor(key), value);
        trim();
    }

    synchronized void remove(String key) {
        fileFor(key).delete();
    }

    /** Deletes the least recently used entries until the folder fits maxSize. */
    private void trim() {
        File[] files = entries();
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File[] entries() {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        File[] out = new File[files.length];
        int n = 0;
        for (File f : files) {
            if (f.isFile() && !f.getName().equals(VERSION_FILE)) {
                out[n++] = f;
            }
        }
        return Arrays.copyOf(out, n);
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readFile(File f) throws IOException {
        if (!f.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(f);
        try {
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, UTF8);
        } finally {
            in.close();
        }
    }

    private static void writeFile(File f, String value) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(value.getBytes(UTF8));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                throw new IOException("cannot write " + f);
            }
        }
    }
}
