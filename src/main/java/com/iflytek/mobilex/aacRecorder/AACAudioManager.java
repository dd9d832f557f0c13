/*
 * A single shared manager that runs one AAC recording at a time. prepareAudio() creates the target
 * directory, picks a random .aac file and starts an AAC recorder thread. That thread calls back
 * setState and setError, which pass state changes and errors on to the registered
 * OnStateChangedListener. release() only signals the recorder to stop, while cancel() also deletes
 * the file. Position and a scaled voice level are read from the current AAC.
 */
package com.iflytek.mobilex.aacRecorder;

import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.AudioCode;
import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.utils.FileUtils;

import java.io.File;
import java.util.UUID;

public class AACAudioManager {
    private final static String TAG = AACAudioManager.class.getSimpleName();
    private boolean isPrepared;
    private static AACAudioManager mInstance;
    private String mDir;
    private String mCurrentFilePath;
    private AAC mAAC;

    private String RECORD_FORMAT = ".aac";
    private int mState = AudioCode.IDLE_STATE;
    private OnStateChangedListener mStateChangeListener;

    private AACAudioManager(String dir) {
        this.mDir = dir;
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    public boolean isEmptyFile() {
        return FileUtils.isEmptyFile(mCurrentFilePath);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateChangeListener = listener;
    }

    /**
     * 为设置AACAudioManager的目标存储目录
     *
     * @param dir 目标存储目录
     * @return 单例实例
     */
    public static AACAudioManager getInstance(String dir) {
        // The instance is created lazily under a lock. The dir argument only matters on the first
        // call, and later calls keep the directory chosen then.
        if (mInstance == null) {
            synchronized (AACAudioManager.class) {
                if (mInstance == null) {
                    mInstance = new AACAudioManager(dir);
                }
            }
        }
        return mInstance;
    }

    public void prepareAudio() {
        isPrepared = false;
        File dir = new File(mDir);
        if (!dir.exists()) {
            // 创建文件夹
            if (!dir.mkdirs()) {
                // With no listener set, the error is not reported at all, and isPrepared stays
                // false.
                if (mStateChangeListener != null) {
                    setError(AudioCode.FILE_ACCESS_ERROR);
                }
                return;
            }
        }
        // 返回文件名称
        String fileName = generateFileName();
        // 获得文件完整路径
        File file = new File(dir, fileName);
        mCurrentFilePath = file.getAbsolutePath();
        mAAC = new AAC(mCurrentFilePath, this);

        // On failure the AAC has already called setError, and isPrepared stays false, so
        // getVoiceLevel returns 0.
        if (mAAC.start()) {
            setState(AudioCode.RECORDING_STATE);
            isPrepared = true;
        }


    }

    void setState(int state) {
        // Repeated states are ignored, so the listener only sees real changes. setError while
        // already idle fires onError but not onStateChanged.
        if (state == mState)
            return;
        //设置状态发生改变
        int lastState = mState;
        mState = state;
        if (mStateChangeListener != null)
            mStateChangeListener.onStateChanged(lastState, mState);
    }


    public int getCurrentState() {
        return mState;
    }

    /**
     * Requires prepareAudio() to have created mAAC first, because it is null before that.
     */
    public long getCurrentPosition() {
        return mAAC.getCurrentPosition();
    }

    void setError(int error) {
        int lastState = mState;
        setState(AudioCode.IDLE_STATE);
        UnicLog.w(TAG, "error:" + error);
        if (mStateChangeListener != null)
            mStateChangeListener.onError(lastState, error);
    }


    /**
     * 根据当前体积获得音量等级
     *
     * @param maxLevel 最大等级
     * @return 音量等级
     */
    public int getVoiceLevel(int maxLevel) {
        if (isPrepared) {
            // mAAC.getVolume()取值范围为0~30，按比例投射到0~maxLevel范围
            float ratio = mAAC.getVolume() / 30.0F;
            float max = maxLevel;
            return (int) Math.min(ratio * max, max);
        }

        return 0;
    }

    /**
     * Stopping is asynchronous. The recorder thread finishes its current chunk, closes the file
     * and then sets the state to idle.
     */
    public void release() {
        if (mAAC != null) {
            mAAC.stop();
        }
    }

    public void cancel() {
        release();
        // Clearing the path after deleting the file means getCurrentFilePath no longer points at
        // the removed recording.
        if (mCurrentFilePath != null) {
            File file = new File(mCurrentFilePath);
            file.delete();
            mCurrentFilePath = null;
        }
    }

    private String generateFileName() {
        // A random UUID gives every recording a new file name in the same directory.
        return UUID.randomUUID().toString() + RECORD_FORMAT;
    }

}
