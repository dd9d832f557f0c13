/*
 * Manages recording through the shared AACAudioManager for SysCode.DEFAULT_VOICE_DIR, following
 * the same state scheme as PlayerManager. Its markers are 1000 while starting, 2000 while stopping
 * and 3000 while recording is being listened to, and only state 0 allows a start. Requests check
 * and set the static state under the listener's lock and then call the recorder. The recorder's
 * state callbacks turn the first transition after a start or stop into handleSuccess, and errors
 * during 1000 or state 1 into handleFailed. Replies use callback types 3 (start), 4 (listen) and 5
 * (stop), and a completed stop returns the recorded file path.
 */
package com.iflytek.hydra.framework.plugin.additional.audio.handler;

import com.iflytek.hydra.framework.plugin.additional.audio.AudioCallback;
import com.iflytek.hydra.framework.plugin.additional.audio.IAudioHandler;
import com.iflytek.hydra.framework.plugin.additional.audio.SysCode;
import com.iflytek.hydra.framework.plugin.additional.audio.listener.RecordListener;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.aacRecorder.AACAudioManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordManager implements IAudioHandler {

	private static final String TAG = "RecordManager";

	public static final int LISTEN_RECORDING = 3000;

	private static final String PARAM_FILE_PATH = "filePath";

	private static final int PREPARE_START_RECORD = 1000;
	private static final int PREPARE_STOP_RECORD = 2000;

	// 录音器状态，或 PREPARE_START_RECORD / PREPARE_STOP_RECORD / LISTEN_RECORDING 等中间状态
	private static Integer mCurrentState = 0;

	private static RecordManager sInstance;

	private AudioCallback mStartRecordCallback;
	private AudioCallback mRecordDoneCallback;

	private AACAudioManager mAudioManager;
	private RecordListener mRecordListener;

	private OnStateChangedListener mStateChangeListener = new OnStateChangedListener() {

		@Override
		public synchronized void onStateChanged(int fromState, int toState) {
			UnicLog.i(TAG, "onStateChange: FromState:" + fromState + "&ToState:" + toState);
			// Unlike PlayerManager, the new state is written before handleSuccess runs, so
			// getState called from inside a callback already returns toState, for example 1 after
			// a start.
			int oldState = mCurrentState;
			mCurrentState = toState;
			switch (oldState) {
			case PREPARE_START_RECORD:
			case PREPARE_STOP_RECORD:
				handleSuccess(fromState, toState);
				break;
			}
		}

		@Override
		public synchronized void onError(int fromState, int errorCode) {
			UnicLog.i(TAG, "onError: FromState:" + fromState + "&Error:" + errorCode);
			int oldState = mCurrentState;
			// Only errors during 1000 or state 1 are reported; the state is reset to 0 in every
			// case.
			switch (oldState) {
			case PREPARE_START_RECORD:
			case 1:
				handleFailed(fromState, errorCode);
				break;
			}
			mCurrentState = 0;
		}

	};

	/**
	 * The recorder comes from AACAudioManager's getInstance with the default voice directory; this
	 * manager registers its listener on it.
	 */
	private RecordManager() {
		mAudioManager = AACAudioManager.getInstance(SysCode.DEFAULT_VOICE_DIR);
		mAudioManager.setOnStateChangedListener(mStateChangeListener);
	}

	public static RecordManager getInstance() {
		if (sInstance == null) {
			sInstance = new RecordManager();
		}
		return sInstance;
	}

	@Override
	public int getState() {
		return mCurrentState;
	}

	public void startRecord(AudioCallback callback) {
		synchronized (mStateChangeListener) {
			// Any non-zero state, including 3000 and both transitions, is refused with 70003.
			if (mCurrentState == 0) {
				mCurrentState = PREPARE_START_RECORD;
			} else {
				UnicLog.i(TAG, "START_RECORD_ERR_STATE:" + mCurrentState);
				callback.callback(3, 70003, null, 0);
				return;
			}
		}
		mStartRecordCallback = callback;
		mAudioManager.prepareAudio();
	}

	public void listenRecording(AudioCallback callback) {
		synchronized (mStateChangeListener) {
			if (mCurrentState == 1) {
				mCurrentState = LISTEN_RECORDING;
			} else {
				UnicLog.i(TAG, "LISTEN_RECORD_ERR_STATE:" + mCurrentState);
				// 70006 if recording is already being listened to, 70005 for any other state other
				// than 1.
				int errorCode = mCurrentState == LISTEN_RECORDING ? 70006 : 70005;
				callback.callback(4, errorCode, null, 0);
				return;
			}
		}
		mRecordListener = new RecordListener(callback, mAudioManager);
		mRecordListener.startListenering();
	}

	public void stopRecord(AudioCallback callback) {
		synchronized (mStateChangeListener) {
			if (mCurrentState == 1 || mCurrentState == LISTEN_RECORDING) {
				mCurrentState = PREPARE_STOP_RECORD;
			} else {
				UnicLog.i(TAG, "STOP_RECORD_ERR_STATE:" + mCurrentState);
				// Stopping during 2000 gives 70007; any other state not recording, such as 0,
				// gives 70008.
				int errorCode = mCurrentState == PREPARE_STOP_RECORD ? 70007 : 70008;
				callback.callback(5, errorCode, null, 0);
				return;
			}
		}
		if (mRecordListener != null) {
			mRecordListener.stopListenering();
		}
		mRecordDoneCallback = callback;
		// release ends the recording; the transition to 0 that follows answers the stop with the
		// file path.
		mAudioManager.release();
	}
	
	/**
	 * No state change to 2000 and no stop callback is set, so the transition that follows only
	 * updates the state and answers nobody.
	 */
	public void passiveStopRecord() {
		if (mRecordListener != null)
			mRecordListener.stopListenering();
		mAudioManager.release();
	}

	@Override
	public void handleSuccess(int oldState, int newState) {
		UnicLog.i(TAG, "RecordSuccess: FromState:" + oldState + "&ToState:" + newState);
		// A new state of 1 answers the start with "{}". A new state of 0 answers a waiting stop
		// with {"filePath": path}, and is skipped when no stop callback is waiting.
		switch (newState) {
		case 1:
			mStartRecordCallback.callback(3, 10000, new JSONObject().toString(), 0);
			mStartRecordCallback = null;
			break;
		case 0:
			if (mRecordDoneCallback == null)
				break;
			JSONObject json = new JSONObject();
			try {
				json.put(PARAM_FILE_PATH, mAudioManager.getCurrentFilePath());
			} catch (JSONException e) {
			}
			mRecordDoneCallback.callback(5, 10000, json.toString(), 0);
			mRecordDoneCallback = null;
			break;
		}
	}

	@Override
	public void handleFailed(int oldState, int errorCode) {
		UnicLog.i(TAG, "Record fail, fromState:" + oldState + ", errorCode:" + errorCode);
		// From state 1 the error goes to an active listener. From state 0 the start fails: 2
		// becomes 70004, 3 becomes 70003, 4 becomes 60001, 1 becomes 30001, and anything else
		// becomes 99999 "record error"; the start callback is then dropped.
		switch (oldState) {
		case 1:
			if (mRecordListener != null) {
				mRecordListener.setErrorCode(errorCode);
			}
			break;
		case 0:
			switch (errorCode) {
			case 2:
				mStartRecordCallback.callback(3, 70004, null, 0);
				break;
			case 3:
				mStartRecordCallback.callback(3, 70003, null, 0);
				break;
			case 4:
				mStartRecordCallback.callback(3, 60001, null, 0);
				break;
			case 1:
				mStartRecordCallback.callback(3, 30001, null, 0);
				break;
			default:
				mStartRecordCallback.callback(3, 99999, "record error", 0);
				break;
			}
			mStartRecordCallback = null;
			break;

		}
	}

}
