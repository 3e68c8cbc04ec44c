// Stand-in for the iFlytek voice SDK (not served): no speech engine, one recognised text per result.
package com.iflytek.speech;

/**
 * One recognition result: the words that the stand-in dialog hands back.
 */
public class RecognizerResult {

    public String text;

    public RecognizerResult(String text) {
        this.text = text;
    }
}
