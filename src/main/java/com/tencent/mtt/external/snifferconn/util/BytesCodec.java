/*
 * Base64 without line breaks, so encoded cipher text stays on one line; decoding returns null
 * instead of throwing on bad input.
 */
package com.tencent.mtt.external.snifferconn.util;

import android.util.Base64;

public class BytesCodec {
    public static String encodeBytes(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Null for text that isn't Base64.
     */
    public static byte[] decodeBytes(String text) {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
