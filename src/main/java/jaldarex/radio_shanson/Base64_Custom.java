/*
 * Encodes bytes to Base64 on a single line with no line breaks, and decodes Base64 text back into
 * bytes.
 */
package jaldarex.radio_shanson;

import android.util.Base64;

/**
 * Plain Base64, handed on to android.util.Base64.
 */
public class Base64_Custom {

    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    public static byte[] decode(String source) {
        return Base64.decode(source, Base64.DEFAULT);
    }
}
