/*
 * Static string helpers: an empty check, strict boolean parsing, and an MD5 digest as lowercase
 * hex.
 */
package com.valdanor.common.file;

import com.valdanor.common.Assertions;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {
    public static boolean isEmpty(String string) {
        return null == string || string.length() == 0;
    }

    public static boolean parseBoolean(final String value) {
        Assertions.assertNotBlank(value);
        // Only "true", in any letter case, gives true. Values such as "yes" or "1" give false.
        return value.equalsIgnoreCase("true");
    }

    public static String md5(final String string) {
        byte[] hash;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes("UTF-8"));
            hash = md.digest();
        } catch (final NoSuchAlgorithmException e) {
            // Both failure cases return an empty string instead of a digest.
            return "";
        } catch (final UnsupportedEncodingException e) {
            return "";
        }

        final StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // A byte below 0x10 gets a leading zero, so 0x0A becomes "0a". Every digest is
            // therefore 32 hex characters.
            if ((0xFF & hash[i]) < 0x10) {
                hex.append("0" + Integer.toHexString((0xFF & hash[i])));
            } else {
                hex.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return hex.toString();
    }

}
