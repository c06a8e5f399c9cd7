package com.baidu.music.util;

import com.baidu.music.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Reads an HTTP reply body to text, un-gzipping it when the server compressed it (requests ask for
 * gzip).
 */
public class StreamReader {

    /**
     * Null entity gives "". The text is decoded with the entity's charset, else AppConfig.charset.
     */
    public static String readToString(HttpEntity entity) throws IOException {
        if (entity == null) {
            return "";
        }
        InputStream in = entity.getContent();
        // getContent can give null; that reads as "" just like a null entity.
        if (in == null) {
            return "";
        }
        try {
            Header encoding = entity.getContentEncoding();
            // Matches gzip anywhere in the value, case-insensitively, so "GZIP" and "x-gzip" both
            // get unzipped.
            if (encoding != null && encoding.getValue() != null
                    && encoding.getValue().toLowerCase().contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are read keeps a multi-byte character whole when it
            // spans two buffer reads.
            String charset = EntityUtils.getContentCharSet(entity);
            return out.toString(charset != null ? charset : AppConfig.charset);
        } finally {
            // Closing the GZIPInputStream also closes the entity stream it wraps.
            in.close();
        }
    }
}
