/*
 * Polls the AACAudioManager on a background looper while it is in state 1. Every 500 ms it reports
 * the volume and the recorded length under "volume" and "voiceLen", with callback type 4 and a
 * trailing flag of 1. startListenering posts the first poll at once, and each poll posts the next
 * until isListenering is false or the state check fails. Unlike the playback listener, the final
 * flag-0 report is posted to the worker thread. That puts it in order behind any poll that is
 * already running, and stopListenering does nothing if listening never started.
 */
package com.iflytek.hydra.framework.plugin.additional.audio.listener;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.plugin.additional.audio.AudioCallback;
import com.iflytek.hydra.framework.plugin.additional.audio.ErrStateException;
import com.iflytek.hydra.framework.plugin.additional.audio.IAudioListener;
import com.iflytek.mobilex.aacRecorder.AACAudioManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音监听
 */
public class RecordListener implements IAudioListener {
    private AACAudioManager mAudioManager = null;

    private Handler mWorkerThreadHandler = null;
    /**
     * One looper thread serves every RecordListener instance and is created lazily by the first
     * start.
     */
    private static Looper sLooper = null;

    private int mError = 0;
    private boolean isListenering = false;

    private static final String PARAM_VOICE_POSITION = "voiceLen";
    private static final String PARAM_VOLUME = "volume";

    // callback,拿到回调
    private AudioCallback mRecordingCallback;

    public RecordListener(AudioCallback aCallback, AACAudioManager aacAudioManager) {
        mRecordingCallback = aCallback;
        mAudioManager = aacAudioManager;
    }

    /*
     * 开始录音监听
     */
    @Override
    public void startListenering() {
        // The class lock keeps concurrent starts from creating more than one HandlerThread.
        synchronized (RecordListener.class) {
            if (null == sLooper) {
                HandlerThread t = new HandlerThread("RecordListener");
                t.start();
                sLooper = t.getLooper();
            }
        }

        // A per-instance Handler lets stopListenering remove only this listener's pending polls.
        mWorkerThreadHandler = new Handler(sLooper);
        isListenering = true;
        delayProcess(0);
    }

    /**
     * 延时处理
     */
    private void delayProcess(long time) {
        // Once the flag is false no further poll is queued, so the polling chain stops.
        if (isListenering) {
            mWorkerThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recording();
                }
            }, time);
        }
    }

    /*
     * 正常录音监听
     */
    private void recording() {
        try {
            checkRecordingState();
            continuousCallback();
        } catch (ErrStateException e) {
            handleFailedState();
        }
    }

    /**
     * 连续回调
     */
    private void continuousCallback() {
        // 录音过程的连续回调
        if (null != mRecordingCallback && isListenering) {
            JSONObject message = new JSONObject();

            try {
                // If either put throws, the exception is logged and the message is sent with
                // whatever keys were already added.
                message.put(PARAM_VOLUME, mAudioManager.getVoiceLevel(100));
                message.put(PARAM_VOICE_POSITION, mAudioManager.getCurrentPosition());
            } catch (JSONException e) {
                HydraLog.e(e);
            }

            // Type 4 with a trailing 1 marks an in-progress recording report; the final report in
            // releaseCallback passes 0.
            mRecordingCallback.callback(4,
                    10000, message.toString(), 1);
            delayProcess();
        }
    }

    /**
     * 延时处理
     */
    private void delayProcess() {
        delayProcess(500);
    }

    // 检查状态，1 为录音中
    private void checkRecordingState() throws ErrStateException {
        int state = mAudioManager.getCurrentState();
        // Any state other than 1, meaning recording according to the comment above, ends the
        // polling through handleFailedState.
        if (state != 1) {
            throw new ErrStateException("ErrorState:" + state);
        }
    }

    @Override
    public void stopListenering() {
        // Without a prior start nothing is sent, not even the final report.
        if (null != mWorkerThreadHandler) {
            isListenering = false;
            // Pending polls are removed before the final report is posted, so that report is the
            // last task this listener queues.
            mWorkerThreadHandler.removeCallbacksAndMessages(null);
            releaseCallback();
        }
    }

    /*
     * 停止回调
     */
    private void releaseCallback() {
        final AudioCallback callback = mRecordingCallback;
        // Posting puts the final report on the worker thread, after any poll still running there.
        mWorkerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback captured at post time is used, so the report still goes out after
                // handleFailedState clears the field.
                if (null != callback) {
                    callback.callback(4, 10000, (new JSONObject()).toString(), 0);
                    mRecordingCallback = null;
                }
            }
        });

    }

    @Override
    public void setErrorCode(int code) {
        mError = code;
    }

    /*
     * 失败回调(队列释放资源)
     */
    private void handleFailedState() {
        if (null == mRecordingCallback) {
            return;
        }

        // Only error code 0 queues the final report; other codes end silently.
        switch (mError) {
            case 0: {
                releaseCallback();
                break;
            }
        }

        // Cleared at once, while the posted runnable still holds its own reference to the
        // callback.
        mRecordingCallback = null;
    }
}
