/*
 * Defines integer codes for the recorder's states (idle, recording, playing) and its errors, and
 * turns an error code into its constant name for logging and callbacks.
 */
package com.iflytek.mobilex;

public class AudioCode {
    // 空闲状态
    public static final int IDLE_STATE = 0;

    // 录音状态
    public static final int RECORDING_STATE = 1;

    // 播放状态
    public static final int PLAYING_STATE = 2;

    public static final int NO_ERROR = 0;

    public static final int FILE_ACCESS_ERROR = 1;

    public static final int INTERNAL_ERROR = 2;

    public static final int IN_CALL_RECORD_ERROR = 3;

    // 权限错误,例如禁止获取录音权限
    public static final int PERMISSION_ERROR = 4;

    /**
     * Only codes 1 to 4 have names. NO_ERROR shares the value 0 and has no case, so 0 returns
     * "UNKNOWN", as does any other unlisted value.
     */
    public static String getErrorString(int error) {
        switch (error) {
            case FILE_ACCESS_ERROR:
                return "FILE_ACCESS_ERROR";

            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";

            case IN_CALL_RECORD_ERROR:
                return "IN_CALL_RECORD_ERROR";

            case PERMISSION_ERROR:
                return "PERMISSION_ERROR";

            default:
                return "UNKNOWN";
        }
    }
}
