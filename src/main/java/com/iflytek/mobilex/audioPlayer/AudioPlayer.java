/*
 * Wraps one MediaPlayer that is created fresh for each file and released on stop, completion or
 * error. The class keeps its own state and reports changes to a single listener. Transitions go
 * through setState, which drops repeats. Errors go through setError, which releases the player and
 * returns to idle. Methods that touch the player are synchronized, and MediaPlayer's completion
 * and error callbacks feed into those same paths.
 */
package com.iflytek.mobilex.audioPlayer;

import android.media.MediaPlayer;

import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.AudioCode;
import com.iflytek.mobilex.OnStateChangedListener;

import java.io.IOException;

/**
 * Plays one file at a time through MediaPlayer: IDLE_STATE, then PLAYING_STATE until it is stopped
 * or the file ends. A file that cannot be read is FILE_ACCESS_ERROR, any other failure
 * INTERNAL_ERROR; an error goes to onError alone, from the state it interrupted.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private MediaPlayer mPlayer;
    private int mState = AudioCode.IDLE_STATE;
    private OnStateChangedListener mStateChangeListener;

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateChangeListener = listener;
    }

    public synchronized void startPlayback(String path) {
        // An earlier player is released without a callback, so starting while playing moves from
        // PLAYING_STATE to PLAYING_STATE and setState reports nothing.
        releasePlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            // The listeners are set before prepare so later playback errors reach this object, and
            // prepare blocks until the file is ready.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            UnicLog.e(TAG, "cannot read " + path, e);
            // setError releases the half-built player and reports from the current state, which is
            // IDLE_STATE unless another file was playing.
            setError(AudioCode.FILE_ACCESS_ERROR);
            return;
        } catch (RuntimeException e) {
            UnicLog.e(TAG, "cannot play " + path, e);
            setError(AudioCode.INTERNAL_ERROR);
            return;
        }
        setState(AudioCode.PLAYING_STATE);
    }

    public synchronized void stopPlayback() {
        // stop is called only while playing, an errored or idle player is just released, and the
        // IDLE_STATE notice is dropped when already idle.
        if (mPlayer != null && mState == AudioCode.PLAYING_STATE) {
            mPlayer.stop();
        }
        releasePlayer();
        setState(AudioCode.IDLE_STATE);
    }

    public synchronized int getDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    public synchronized int getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public int getCurrentState() {
        return mState;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        UnicLog.w(TAG, "error " + what + "/" + extra);
        setError(AudioCode.INTERNAL_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setState(int state) {
        if (state == mState) {
            return;
        }
        int lastState = mState;
        mState = state;
        if (mStateChangeListener != null) {
            mStateChangeListener.onStateChanged(lastState, state);
        }
    }

    private void setError(int error) {
        releasePlayer();
        int lastState = mState;
        mState = AudioCode.IDLE_STATE;
        if (mStateChangeListener != null) {
            mStateChangeListener.onError(lastState, error);
        }
    }
}
