/*
 * Polls the AudioPlayer on a background looper and reports its playback position through the
 * AudioCallback. Reports go out about every 500 ms while the player is in state 2, each with a
 * trailing flag of 1. A last report with flag 0 is sent when playback leaves that state or
 * listening stops. startListenering builds the worker handler and posts the first poll at once,
 * and each poll then posts the next one. The chain ends when isListenering turns false or the
 * state check fails. Both ending paths clear mPlayingCallback, so later reports are dropped.
 */
package com.iflytek.hydra.framework.plugin.additional.audio.listener;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.iflytek.hydra.framework.plugin.additional.audio.AudioCallback;
import com.iflytek.hydra.framework.plugin.additional.audio.ErrStateException;
import com.iflytek.hydra.framework.plugin.additional.audio.IAudioListener;
import com.iflytek.mobilex.audioPlayer.AudioPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放录音监听
 */
public class PlayListener implements IAudioListener {
    private static final String TAG = "PlayListener";
    private AudioPlayer mPlayer;

    private Handler mWorkerThreadHandler = null;
    /**
     * Shared by every PlayListener instance, so all of them poll on one HandlerThread, which the
     * first startListenering creates.
     */
    private static Looper sLooper = null;

    private AudioCallback mPlayingCallback;
    private boolean isListenering = false;
    /**
     * Set through setErrorCode; in handleFailedState only 0 sends a final position report, and any
     * other value ends without one.
     */
    private int mError = 0;

    private static final String PARAM_VOICE_POSITION = "currentPosition";

    public PlayListener(AudioCallback aCallback, AudioPlayer player) {
        mPlayingCallback = aCallback;
        mPlayer = player;
        isListenering = false;
    }

    @Override
    public void startListenering() {
        // The class lock stops two instances that start together from each creating a
        // HandlerThread and overwriting sLooper.
        synchronized (PlayListener.class) {
            if (null == sLooper) {
                HandlerThread t = new HandlerThread(TAG);
                t.start();
                sLooper = t.getLooper();
            }
        }

        // Each start gets its own Handler, so removeCallbacksAndMessages(null) in stopListenering
        // clears only this listener's polls, not those of other instances on the shared looper.
        mWorkerThreadHandler = new Handler(sLooper);
        isListenering = true;
        delayProcess(0);
    }

    /**
     * 延时处理
     */
    private void delayProcess(long time) {
        // Checked before every post, so once stopListenering sets the flag false, a poll already
        // running schedules no successor.
        if (isListenering) {
            mWorkerThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listenering();
                }
            }, time);
        }
    }

    /**
     * 延时处理
     */
    private void delayProcess() {
        delayProcess(500);
    }

    // 检查状态，2 为播放中
    private void checkPlayingState() throws ErrStateException {
        int state = mPlayer.getCurrentState();
        // Any state other than 2 throws, which sends the poll to handleFailedState instead of
        // continuousCallback.
        if (2 != state) {
            throw new ErrStateException("ErrorState:" + state);
        }
    }

    @Override
    public void stopListenering() {
        // When listening was never started the handler is null, and only the final callback is
        // sent.
        if (null != mWorkerThreadHandler) {
            isListenering = false;
            mWorkerThreadHandler.removeCallbacksAndMessages(null);
        }
        releaseCallback();
    }

    /**
     * 持续回调
     */
    private void continuousCallback() {
        // 播放过程的连续回调
        AudioCallback callback = mPlayingCallback;
        // The field is read once into a local, so the null check and the call use the same
        // reference even if another path clears the field.
        if (null != callback && isListenering) {
            JSONObject result = new JSONObject();

            try {
                int currentPosition = mPlayer.getCurrentPosition();
                result.put(PARAM_VOICE_POSITION, currentPosition);
            } catch (JSONException e) {
                // 不处理
            }

            // Example payload {"currentPosition":1500} with a trailing 1; the final reports in
            // releaseCallback and handleFailedState pass 0 instead.
            callback.callback(1,
                    10000, result.toString(), 1);
            // Reschedules the next poll 500 ms later, so active playback is reported about twice a
            // second.
            delayProcess();
        }

    }

    /*
     * 正常播放流程
     */
    private void listenering() {
        try {
            checkPlayingState();
            continuousCallback();
        } catch (ErrStateException e) {
            handleFailedState();
        }
    }

    /**
     * 资源释放回调
     */
    private void releaseCallback() {
        AudioCallback callback = mPlayingCallback;
        if (null != callback) {
            // The final report after a stop carries an empty JSON object "{}".
            callback.callback(1, 10000, (new JSONObject()).toString(), 0);
            mPlayingCallback = null;
        }
    }

    /*
     * 失败回调
     */
    private void handleFailedState() {
        AudioCallback callback = mPlayingCallback;
        if (null == callback) {
            return;
        }

        // Only code 0 is handled; for other codes no final report is sent.
        switch (mError) {
            case 0: {
                JSONObject result = new JSONObject();

                try {
                    int currentPosition = mPlayer.getCurrentPosition();
                    result.put(PARAM_VOICE_POSITION, currentPosition);
                } catch (JSONException e) {}
                callback.callback(1, 10000, result.toString(), 0);
                break;
            }
        }

        // Cleared even when no report was sent, so a later stopListenering sends no second final
        // report.
        mPlayingCallback = null;
    }

    @Override
    public void setErrorCode(int error) {
        mError = error;
    }
}
