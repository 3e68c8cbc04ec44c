package com.briveno.mobile.appstore.encryption;

/**
 * Base64编解码，交给 android.util.Base64。Decoding ignores line breaks and other whitespace;
 * encoding gives one line without breaks. Bad input throws IllegalArgumentException, which the
 * signing helpers catch.
 */
public final class Base64 {

    private static final String TAG = Base64.class.getSimpleName();

    private Base64() {
    }

    /**
     * @param pData Base64 text, null is taken as empty
     * @return the decoded bytes
     */
    public static byte[] decode(String pData) {
        if (pData == null) {
            return new byte[0];
        }
        return android.util.Base64.decode(pData, android.util.Base64.DEFAULT);
    }

    /**
     * @param pData bytes to encode, null is taken as empty
     * @return Base64 text without line breaks
     */
    public static String encode(byte[] pData) {
        if (pData == null) {
            return "";
        }
        return android.util.Base64.encodeToString(pData, android.util.Base64.NO_WRAP);
    }
}
