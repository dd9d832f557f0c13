/*
 * Drives a single AudioPlayer and keeps one shared state number in a static field. Only 0 allows
 * starting, values reported by the player are copied in, and the manager adds markers: 4000 while
 * starting, 5000 while stopping, 6000 while playback is being listened to. Each request checks and
 * sets the state inside a block synchronized on the listener object, then calls the player outside
 * it. The player's callbacks, synchronized on the same object, turn a transition seen during 4000
 * or 5000 into handleSuccess and store the new state; errors during 4000 or state 2 go to
 * handleFailed, and every error resets the state to 0. Results reach the AudioCallback with type 0
 * (start), 1 (listen) or 2 (stop).
 */
package com.iflytek.hydra.framework.plugin.additional.audio.handler;

import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.plugin.additional.audio.AudioCallback;
import com.iflytek.hydra.framework.plugin.additional.audio.IAudioHandler;
import com.iflytek.hydra.framework.plugin.additional.audio.listener.PlayListener;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.audioPlayer.AudioPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerManager implements IAudioHandler {

	private static final String TAG = "PlayerManager";

	public static final int LISTEN_PLAYING = 6000;

	private static final String PARAM_DURATION = "duration";

	private static final int PREPARE_START_PLAY = 4000;
	private static final int PREPARE_STOP_PLAY = 5000;

	private static PlayerManager sInstance;
	// 播放器状态，或 PREPARE_START_PLAY / PREPARE_STOP_PLAY / LISTEN_PLAYING 等中间状态
	private static Integer mCurrentState = 0;

	private AudioCallback mStartPlayCallback;
	private AudioCallback mPlayDoneCallback;

	private AudioPlayer mAudioPlayer;
	private PlayListener mPlayListener;

	/**
	 * The synchronized methods of this anonymous object lock the object itself, the same monitor
	 * the request methods use, so state checks and state updates do not interleave.
	 */
	private OnStateChangedListener mStateChangeListener = new OnStateChangedListener() {
		@Override
		public synchronized void onStateChanged(int fromState, int toState) {
			UnicLog.i(TAG, "onStateChange: FromState:" + fromState + "&ToState:" + toState);
			// The manager state is read before being overwritten, so only the first transition
			// after a request answers it. For example, startPlay sets 4000, the player reports 0
			// to 2, handleSuccess sends the duration, and the state becomes 2.
			switch (mCurrentState) {
			case PREPARE_START_PLAY:
			case PREPARE_STOP_PLAY:
				handleSuccess(fromState, toState);
				break;
			}
			mCurrentState = toState;
		}

		@Override
		public synchronized void onError(int fromState, int errorCode) {
			UnicLog.i(TAG, "onError: FromState:" + fromState + "&Error:" + errorCode);
			// Errors in other states, such as 6000 or 5000, are not reported to any callback but
			// still reset the state to 0.
			switch (mCurrentState) {
			case PREPARE_START_PLAY:
			case 2:
				handleFailed(fromState, errorCode);
				break;
			}
			mCurrentState = 0;
		}
	};

	private PlayerManager() {
		mAudioPlayer = new AudioPlayer();
		mAudioPlayer.setOnStateChangedListener(mStateChangeListener);
	}

	public static PlayerManager getInstance() {
		if (sInstance == null) {
			sInstance = new PlayerManager();
		}
		return sInstance;
	}

	@Override
	public int getState() {
		return mCurrentState;
	}

	public void startPlay(AudioCallback callback, String path) {
		// Check and set happen under one lock so two concurrent starts cannot both pass; the
		// player itself is started after leaving the lock.
		synchronized (mStateChangeListener) {
			if (mCurrentState == 0) {
				mCurrentState = PREPARE_START_PLAY;
			} else {
				UnicLog.i(TAG, "START_PLAY_ERR_STATE:" + mCurrentState);
				// States not listed, such as 4000 or 5000, return without calling the callback.
				switch (mCurrentState) {
				case 1:
					callback.callback(0, 70010, null, 0);
					break;
				case 2:
					callback.callback(0, 70011, null, 0);
					break;
				case LISTEN_PLAYING:
					callback.callback(0, 70011, null, 0);
					break;
				}
				return;
			}
		}
		// Stored before startPlayback so it is in place when the player's transition or error
		// reaches handleSuccess or handleFailed.
		mStartPlayCallback = callback;
		mAudioPlayer.startPlayback(path);
	}

	public void stopPlay(AudioCallback callback) {
		synchronized (mStateChangeListener) {
			if (mCurrentState == 2 || mCurrentState == LISTEN_PLAYING) {
				mCurrentState = PREPARE_STOP_PLAY;
			} else {
				UnicLog.i(TAG, "STOP_PLAY_ERR_STATE:" + mCurrentState);
				// Stopping during 5000 gives 70014; any other non-playing state, such as 0, gives
				// 70015.
				int errorCode = mCurrentState == PREPARE_STOP_PLAY ? 70014 : 70015;
				callback.callback(2, errorCode, null, 0);
				return;
			}
		}
		if (mPlayListener != null) {
			mPlayListener.stopListenering();
		}
		// Set before stopPlayback so that the transition to 0 finds it in handleSuccess.
		mPlayDoneCallback = callback;
		mAudioPlayer.stopPlayback();
	}

	/**
	 * No state check and no callback; the state stays 6000 instead of 5000, so the resulting
	 * transition only updates the state and answers nobody.
	 */
	public void passiveStopPlay() {
		if (mPlayListener != null)
			mPlayListener.stopListenering();
		mAudioPlayer.stopPlayback();
	}
	
	public void listenPlaying(AudioCallback callback) {
		synchronized (mStateChangeListener) {
			if (mCurrentState == 2) {
				mCurrentState = LISTEN_PLAYING;
			} else {
				UnicLog.i(TAG, "LISTEN_PLAY_ERR_STATE:" + mCurrentState);
				int errorCode = mCurrentState == LISTEN_PLAYING ? 70012 : 70013;
				callback.callback(1, errorCode, null, 0);
				return;
			}
		}
		// A new PlayListener is built for each listen request, wrapping this callback and the
		// shared player.
		mPlayListener = new PlayListener(callback, mAudioPlayer);
		mPlayListener.startListenering();
	}

	@Override
	public void handleSuccess(int oldState, int newState) {
		UnicLog.i(TAG, "PlaySuccess: FromState:" + oldState + "&ToState:" + newState);
		// A new state of 0 answers the stop request with "{}", and 2 answers the start request
		// with {"duration": n} read from the player; other states are ignored.
		switch (newState) {
		case 0:
			if (mPlayDoneCallback != null) {
				mPlayDoneCallback.callback(2, 10000, new JSONObject().toString(), 0);
			}
			break;
		case 2:
			int duration = mAudioPlayer.getDuration();
			JSONObject json = new JSONObject();
			try {
				json.put(PARAM_DURATION, duration);
			} catch (JSONException e) {
				HydraLog.e(e);
			}
			mStartPlayCallback.callback(0, 10000, json.toString(), 0);
			break;
		}
	}

	@Override
	public void handleFailed(int oldState, int errorCode) {
		UnicLog.i(TAG, "Play Fail, fromState:" + oldState + ", errorCode:" + errorCode);
		// From state 0 the start request fails: error 1 becomes 30001, 2 becomes 70009, and
		// anything else becomes 99999 "play error"; the start callback is then dropped. From state
		// 2 the error is only handed to an active listener.
		switch (oldState) {
		case 0:
			switch (errorCode) {
			case 1:
				mStartPlayCallback.callback(0, 30001, null, 0);
				break;
			case 2:
				mStartPlayCallback.callback(0, 70009, null, 0);
				break;
			default:
				mStartPlayCallback.callback(0, 99999, "play error", 0);
				break;
			}
			mStartPlayCallback = null;
			break;
		case 2:
			if (mPlayListener != null) {
				mPlayListener.setErrorCode(errorCode);
			}
			break;
		}
	}

}
