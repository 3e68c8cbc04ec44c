// Stand-in for the iFlytek voice SDK (not served): the callbacks of RecognizerDialog.
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/**
 * Receives the results of a RecognizerDialog, then its end (null error when words came back).
 */
public interface RecognizerDialogListener {

    void onResults(ArrayList<RecognizerResult> results, boolean isLast);

    void onEnd(SpeechError error);
}
