// Stand-in for the iFlytek voice SDK (not served): only the sample rate that the app selects.
package com.iflytek.speech;

/**
 * Recognition settings. The stand-in records no audio, so the rate has no effect.
 */
public class SpeechConfig {

    public enum RATE {
        rate16k
    }
}
