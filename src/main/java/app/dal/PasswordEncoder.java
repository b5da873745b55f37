/*
 * Encodes a password field value for the request: Base64 (no line breaks) of its ISO-8859-1 bytes,
 * the charset the request is sent in.
 */
package app.dal;

import android.util.Base64;

public class PasswordEncoder {
    public static String encode(String value) throws Exception {
        return Base64.encodeToString(value.getBytes("ISO-8859-1"), Base64.NO_WRAP);
    }
}
