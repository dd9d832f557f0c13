/*
 * Runs one speech recognition pass and hands its text back through EventBus. onCreate asks for the
 * microphone, listen creates and starts the recognizer, and partial results update the text view.
 * The first of onResults, onError, cancel, back or a denial posts one EventBusSearchMessage and
 * closes the screen; the isFinishing check in reply drops any later answer.
 */
package com.evnera.app.zsd.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.evnera.app.zsd.R;
import com.evnera.app.zsd.bean.search.EventBusSearchMessage;
import com.evnera.app.zsd.util.PermissionUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * 语音搜索: recognises what is said with the system's speech recognizer and posts the best result
 * as an EventBusSearchMessage; cancel, back, a refused microphone or a recognition error posts
 * "cancel".
 */
public class SearchActivity extends Activity implements RecognitionListener {
    private SpeechRecognizer recognizer;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        textView = (TextView) findViewById(R.id.search_text);
        findViewById(R.id.search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply("cancel");
            }
        });
        // Listening starts only after RECORD_AUDIO is granted; a refusal answers cancel without
        // creating a recognizer, so recognizer stays null until onDestroy.
        PermissionUtils.from(this).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onAllGranted() {
                        listen();
                    }

                    @Override
                    public void onDenied(@NonNull String[] permissions) {
                        reply("cancel");
                    }
                });
    }

    private void listen() {
        // This activity is the recognizer's listener, so results and errors arrive through the
        // callbacks below.
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Free-form recognition in Chinese as spoken in mainland China.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        // Partial results let the text view show what has been heard so far, before the final
        // answer.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Only the top guess of each partial result is shown; nothing is posted until onResults.
        ArrayList<String> texts = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts != null && !texts.isEmpty()) {
            textView.setText(texts.get(0));
        }
    }

    // The recognizer lists its results best first.
    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // An empty or missing result list is treated like a failure and answered with cancel.
        reply(texts == null || texts.isEmpty() ? "cancel" : texts.get(0));
    }

    @Override
    public void onError(int error) {
        // Any error code, whether no match, a timeout or a network error, ends the screen with
        // cancel.
        reply("cancel");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onBackPressed() {
        reply("cancel");
    }

    @Override
    protected void onDestroy() {
        // Frees the recognizer; it is null when the microphone was refused or the screen closed
        // before listening began.
        if (recognizer != null) {
            recognizer.destroy();
        }
        super.onDestroy();
    }

    // Posts once: the screen closes with its first answer.
    private void reply(String message) {
        if (!isFinishing()) {
            EventBus.getDefault().post(new EventBusSearchMessage(message));
            finish();
        }
    }
}
