/*
 * Connects page calls for recording and playback to the RecordManager and PlayerManager
 * singletons. Each entry point stores its JsMessage in a field and then delegates. The managers
 * answer through callback(type, code, info, keepCallback), where type picks which stored message
 * receives the reply, so a newer call of the same kind redirects later replies to itself.
 * Recording and playback exclude each other: startRecord refuses while the player state is
 * non-zero, and startPlay refuses while the recorder state is non-zero. Recording first checks the
 * RECORD_AUDIO permission and can resume in onRequestPermissionsResult.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.audio.handler.PlayerManager;
import com.iflytek.hydra.framework.plugin.additional.audio.handler.RecordManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlugin extends HydraPlugin implements AudioCallback {
	
	private static final String PARAM_FILE_PATH = "filePath";
	
	private static final int RECORD_PERMS_REQUEST_CODE = 201;

	/**
	 * Each field holds the last message of its kind; callback maps type 3, 4 and 5 to these three
	 * and 0, 1 and 2 to the play fields.
	 */
	private JsMessage mRecordJsMessage;
	private JsMessage mRecordListenJsMessage;
	private JsMessage mRecordStopJsMessage;

	private JsMessage mPlayJsMessage;
	private JsMessage mPlayListenJsMessage;
	private JsMessage mPlayStopJsMessage;

	static {
		// Runs once when the class is first loaded, before any plugin instance exists.
		SysCode.bindErrorMessage();
	}

	public AudioPlugin(HydraEngine engine) {
		super(engine);
	}

	public void startRecord(JsMessage jsMessage) {
		// Stored before the checks so that onRequestPermissionsResult can still answer this call
		// with 60001 after the asynchronous permission prompt.
		mRecordJsMessage = jsMessage;
		if (PlayerManager.getInstance().getState() != 0) {
			sendError(jsMessage, 70032);
			return;
		}
		if (requestRecordPermissionIfNeed()) {
            HydraLog.d("Need to request record permission");
			return;
        }
		RecordManager.getInstance().startRecord(this);
	}
	
	/**
	 * Returns true when a permission request was started and the caller must wait for
	 * onRequestPermissionsResult, false when already granted.
	 */
	private boolean requestRecordPermissionIfNeed() {
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		requestPermissions(RECORD_PERMS_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO});
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		HydraLog.d("onRequestPermissionResult: " + requestCode + " " + RECORD_PERMS_REQUEST_CODE);
		switch(requestCode) {
		case RECORD_PERMS_REQUEST_CODE:
			// Only the first result is checked because one permission was requested; an empty
			// array, as for an interrupted request, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				RecordManager.getInstance().startRecord(this);
			} else {
				sendError(mRecordJsMessage, 60001);
			}
			break;
		}
	}

	public void recordListener(JsMessage jsMessage) {
		mRecordListenJsMessage = jsMessage;
		RecordManager.getInstance().listenRecording(this);
	}

	public void stopRecord(JsMessage jsMessage) {
		mRecordStopJsMessage = jsMessage;
		RecordManager.getInstance().stopRecord(this);
	}

	public void startPlay(JsMessage jsMessage) {
		mPlayJsMessage = jsMessage;
		JSONObject params = jsMessage.parameters;
		// Any non-zero recorder state, including listening (3000) and the start and stop
		// transitions, blocks playback with 70010.
		if (RecordManager.getInstance().getState() != 0) {
			sendError(jsMessage, 70010);
			return;
		}
		if (params.isNull(PARAM_FILE_PATH)) {
			sendError(jsMessage, 20004, PARAM_FILE_PATH);
			return;
		}
		String path = null;
		try {
			path = params.getString(PARAM_FILE_PATH);
		} catch (JSONException e) {
		}
		if (TextUtils.isEmpty(path)) {
			sendError(jsMessage, 20004, PARAM_FILE_PATH);
			return;
		}
		PlayerManager.getInstance().startPlay(this,path);
	}

	public void playListener(JsMessage jsMessage) {
		mPlayListenJsMessage = jsMessage;
		PlayerManager.getInstance().listenPlaying(this);
	}

	public void stopPlay(JsMessage jsMessage) {
		mPlayStopJsMessage = jsMessage;
		PlayerManager.getInstance().stopPlay(this);
	}

	/**
	 * Only sessions being listened to are stopped; a recording or playback in any other state is
	 * left running.
	 */
	private void destroyAudio() {
		if (PlayerManager.getInstance().getState() == PlayerManager.LISTEN_PLAYING) {
			PlayerManager.getInstance().passiveStopPlay();
		}
		if (RecordManager.getInstance().getState() == RecordManager.LISTEN_RECORDING) {
			RecordManager.getInstance().passiveStopRecord();
		}
	}

	@Override
	public void onPageChanged(String pageUrl) {
		super.onPageChanged(pageUrl);
		destroyAudio();
	}

	@Override
	public void callback(int type, int code, String info, int keepCallback) {
		// type: 0 开始播放, 1 监听播放, 2 停止播放, 3 开始录音, 4 监听录音, 5 停止录音
		switch (type) {
		case 0:
			sendCallback(mPlayJsMessage, code, info, keepCallback);
			break;
		case 1:
			sendCallback(mPlayListenJsMessage, code, info, keepCallback);
			break;
		case 2:
			sendCallback(mPlayStopJsMessage, code, info, keepCallback);
			break;
		case 3:
			sendCallback(mRecordJsMessage, code, info, keepCallback);
			break;
		case 4:
			sendCallback(mRecordListenJsMessage, code, info, keepCallback);
			break;
		case 5:
			sendCallback(mRecordStopJsMessage, code, info, keepCallback);
			break;
		}
	}

	/**
	 * Code 10000 goes out as a JsResult carrying keepCallback; any other code goes through
	 * sendError with info as its argument, for example 70010 with null.
	 */
	private void sendCallback(JsMessage jsMessage, int errorCode, String arguments, int keepCallback) {
		if (errorCode == 10000) {
			sendResult(jsMessage, new JsResult(errorCode, arguments, keepCallback));
		} else {
			sendError(jsMessage, errorCode, arguments);
		}
	}

}
