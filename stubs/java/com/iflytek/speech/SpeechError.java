// Stand-in for the iFlytek voice SDK (not served): the error that ends a recognition without words.
package com.iflytek.speech;

/**
 * Reason why a recognition ended without a result.
 */
public class SpeechError {

    private final String mDescription;

    public SpeechError(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
