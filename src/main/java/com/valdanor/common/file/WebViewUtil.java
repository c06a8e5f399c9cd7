/*
 * Lets a WebView load a page with text substitutions. It downloads the URL with a GET request,
 * rewrites each line by replacing every key of the mapping with its value, and writes the result
 * to a temporary file in the app's files directory. It then returns a WebResourceResponse that
 * streams that file as UTF-8 HTML. On any I/O or HTTP client error it prints the stack trace and
 * returns null.
 */
package com.valdanor.common.file;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewUtil {
    public static WebResourceResponse fetchAndReplaceHtml(final String url, final Context context, final Map<String, String> replaceMapping) {
        Assertions.assertNotBlank(url);
        Assertions.assertNotNull(context);
        Assertions.assertNotNull(replaceMapping);

        // A random UUID gives each call its own file name, so concurrent calls do not write to the
        // same file.
        final UUID uuid = UUID.randomUUID();
        final String filename = uuid.toString();
        Assertions.assertNotBlank(filename);

        final File file = new File(context.getFilesDir(), filename + ".html");

        BufferedReader responseBuffer = null;
        BufferedWriter writeBuffer = null;
        try {
            // The body is used whatever the HTTP status is.
            final HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));

            responseBuffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
            writeBuffer = new BufferedWriter(new FileWriter(file));

            final Set<String> keys = replaceMapping.keySet();
            String line = null;
            while ((line = responseBuffer.readLine()) != null) {
                // Keys are applied in the map's iteration order, so a value inserted by one key
                // can be matched by a later key. A key that spans a line break never matches,
                // because the text is handled one line at a time.
                for (final String key : keys) {
                    if (line.contains(key)) {
                        line = line.replace(key, replaceMapping.get(key));
                    }
                }
                // readLine strips line terminators, so one is written back after each line.
                writeBuffer.write(line);
                writeBuffer.newLine();
                writeBuffer.flush();
                Logger.debug("WebViewUtil", ">> " + line);
            }
            // The FileInputStream stays open for the WebView to read; the file itself is deleted
            // in finally, and the already open stream can still read it.
            return new WebResourceResponse("text/html", "utf-8", new FileInputStream(file));
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (final ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (responseBuffer != null) {
                    responseBuffer.close();
                }
                if (writeBuffer != null) {
                    writeBuffer.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
            file.delete();
        }
        // This is reached only after one of the caught exceptions; the success path returns inside
        // the try.
        return null;
    }
}
