package com.briveno.mobile.appstore.encryption;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * 付费apk解密。A stream cipher keyed by a string (the phone's IMEI): an RC4 keystream built from
 * the key's UTF-8 bytes is XORed over the data. The keystream position is kept between calls,
 * so a file must be fed through one instance in order, chunk after chunk; encrypting and
 * decrypting are the same operation.
 *
 * An empty or null key has no keystream, and the data is left unchanged.
 */
public class Decrypt {

    private static final String TAG = Decrypt.class.getSimpleName();

    private final int[] mState = new int[256];
    private int mI;
    private int mJ;
    private final boolean mHasKey;

    public Decrypt(String pKey) {
        byte[] vKey = null;
        if (pKey != null && pKey.length() > 0) {
            try {
                vKey = pKey.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                vKey = pKey.getBytes();
            }
        }
        mHasKey = vKey != null && vKey.length > 0;
        if (!mHasKey) {
            Log.w(TAG, "no key, data is left unchanged");
            return;
        }
        // RC4 key schedule
        for (int i = 0; i < 256; i++) {
            mState[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + mState[i] + (vKey[i % vKey.length] & 0xff)) & 0xff;
            int vTmp = mState[i];
            mState[i] = mState[j];
            mState[j] = vTmp;
        }
        mI = 0;
        mJ = 0;
    }

    /**
     * 原地解密 pBuf 中 [pOff, pOff + pLen) 的数据，接着上一次调用的位置继续。
     */
    public void decryptData(byte[] pBuf, int pOff, int pLen) {
        if (!mHasKey || pBuf == null || pLen <= 0) {
            return;
        }
        if (pOff < 0 || pOff + pLen > pBuf.length) {
            throw new ArrayIndexOutOfBoundsException("off=" + pOff + ", len=" + pLen
                    + ", buffer=" + pBuf.length);
        }
        for (int k = pOff; k < pOff + pLen; k++) {
            mI = (mI + 1) & 0xff;
            mJ = (mJ + mState[mI]) & 0xff;
            int vTmp = mState[mI];
            mState[mI] = mState[mJ];
            mState[mJ] = vTmp;
            int vKeyByte = mState[(mState[mI] + mState[mJ]) & 0xff];
            pBuf[k] = (byte) (pBuf[k] ^ vKeyByte);
        }
    }
}
