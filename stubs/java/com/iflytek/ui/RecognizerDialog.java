// Stand-in for the iFlytek voice SDK (not served): a text field takes the microphone's place.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/**
 * Dictation dialog. The user types what he would say; OK hands the words to the listener as one
 * final result and then ends with no error. An empty field ends with a SpeechError instead.
 */
public class RecognizerDialog extends Dialog {

    // Dictation ends a sentence with a full stop, and callers drop the last character of a
    // result; the stand-in adds one so that the typed words reach the caller whole.
    private static final String SENTENCE_END = "。";

    private RecognizerDialogListener mListener;
    private final EditText mInput;

    public RecognizerDialog(Context context, String initParams) {
        super(context);
        setTitle("语音输入");

        LinearLayout vRoot = new LinearLayout(context);
        vRoot.setOrientation(LinearLayout.VERTICAL);
        TextView vHint = new TextView(context);
        vHint.setText("请输入要说的话");
        vRoot.addView(vHint);
        mInput = new EditText(context);
        mInput.setSingleLine(true);
        vRoot.addView(mInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button vOk = new Button(context);
        vOk.setText("确定");
        vOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishInput();
            }
        });
        vRoot.addView(vOk);
        setContentView(vRoot);
    }

    public void setListener(RecognizerDialogListener listener) {
        mListener = listener;
    }

    /** No effect: the stand-in has no engine to configure. */
    public void setEngine(String engine, String params, String grammar) {
    }

    /** No effect: the stand-in records no audio. */
    public void setSampleRate(SpeechConfig.RATE rate) {
    }

    @Override
    public void show() {
        mInput.setText("");
        super.show();
    }

    private void finishInput() {
        String vWords = mInput.getText().toString().trim();
        dismiss();
        if (mListener == null) {
            return;
        }
        if (vWords.length() == 0) {
            mListener.onEnd(new SpeechError("没有输入内容"));
            return;
        }
        ArrayList<RecognizerResult> vResults = new ArrayList<RecognizerResult>();
        vResults.add(new RecognizerResult(vWords + SENTENCE_END));
        mListener.onResults(vResults, true);
        mListener.onEnd(null);
    }
}
