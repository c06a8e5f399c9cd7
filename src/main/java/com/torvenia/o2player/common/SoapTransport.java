package com.torvenia.o2player.common;

import com.valdanor.common.Logger;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one SOAP 1.1 request to a music service: the envelope is written as XML, POSTed with its
 * SOAPAction header, and the reply envelope is read back into the same envelope object.
 */
public class SoapTransport {

    private static final String TAG = "SoapTransport";

    /**
     * Setting read at each call: when set (for example "http://127.0.0.1:8090") it replaces the
     * scheme, host and port of the endpoint; the endpoint's path and query are kept.
     */
    public static final String BASE_PROPERTY = "o2player.smapi.base";

    /**
     * Applies to the connect and to each read separately, not to the whole call.
     */
    private static final int TIMEOUT_MS = 20000;

    private final String url;

    /** When true, the request and reply envelopes are written to the debug log. */
    public boolean debug;

    public SoapTransport(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        // The body is built in memory first so its length is known for fixed-length streaming.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        KXmlSerializer xw = new KXmlSerializer();
        xw.setOutput(request, "UTF-8");
        envelope.write(xw);
        xw.flush();
        byte[] body = request.toByteArray();

        // The base property is read for each call, so a change takes effect on the next request.
        String endpoint = endpoint(url);
        if (debug) {
            Logger.debug(TAG, "POST " + endpoint + " " + soapAction + "\n" + new String(body, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            // Sends a Content-Length header instead of chunked encoding, which needs the full body
            // length before writing.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // A fault comes back with an error status; its envelope is still read.
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream gives null when the error reply has no body.
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + endpoint);
            }
            byte[] reply = readAll(in);
            if (debug) {
                Logger.debug(TAG, "HTTP " + status + "\n" + new String(reply, "UTF-8"));
            }
            XmlPullParser xp = new KXmlParser();
            // The envelope is parsed with namespaces processed, so elements are matched by
            // namespace and not by prefix.
            xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            xp.setInput(new ByteArrayInputStream(reply), null);
            envelope.parse(xp);
        } finally {
            // Runs even when writing, reading or parsing throws.
            connection.disconnect();
        }
    }

    private static String endpoint(String url) throws IOException {
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        String file = new URL(url).getFile();
        // A trailing slash on the base is dropped, because the path from getFile already starts
        // with one.
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops at end of stream (-1). read returns 0 only for an empty buffer, so no data is
            // lost by stopping at 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
