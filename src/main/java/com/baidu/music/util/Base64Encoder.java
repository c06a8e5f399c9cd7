package com.baidu.music.util;

import android.util.Base64;

/**
 * Base64 text of raw bytes, on one line, as HTTP Basic credentials and cipher output need it.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        // NO_WRAP leaves out line breaks, which would split a header value.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
