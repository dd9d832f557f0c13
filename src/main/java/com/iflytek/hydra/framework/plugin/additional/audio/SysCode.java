/*
 * Holds the directory that recordings are written to and registers the audio plugin's error codes
 * with ErrorMessage, so JsResult.error can turn them into page messages.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

import android.os.Environment;

import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;

public class SysCode {
    /** Where recordings are written. */
    public static final String DEFAULT_VOICE_DIR = Environment.getExternalStorageDirectory().getPath() + "/hydra/voice/";

    /**
     * Call this before the plugin answers with these codes. Until then, ErrorMessage.getMessage
     * gives no text for them. Calling it again just puts the same entries into the map once more.
     */
    public static void bindErrorMessage() {
        ErrorMessage.add(30001, R.string.hydra_error_30001);
        ErrorMessage.add(60001, R.string.hydra_error_60001);
        ErrorMessage.add(70003, R.string.hydra_error_70003);
        ErrorMessage.add(70004, R.string.hydra_error_70004);
        ErrorMessage.add(70005, R.string.hydra_error_70005);
        ErrorMessage.add(70006, R.string.hydra_error_70006);
        ErrorMessage.add(70007, R.string.hydra_error_70007);
        ErrorMessage.add(70008, R.string.hydra_error_70008);
        ErrorMessage.add(70009, R.string.hydra_error_70009);
        ErrorMessage.add(70010, R.string.hydra_error_70010);
        ErrorMessage.add(70011, R.string.hydra_error_70011);
        ErrorMessage.add(70012, R.string.hydra_error_70012);
        ErrorMessage.add(70013, R.string.hydra_error_70013);
        ErrorMessage.add(70014, R.string.hydra_error_70014);
        ErrorMessage.add(70015, R.string.hydra_error_70015);
        ErrorMessage.add(70032, R.string.hydra_error_70032);
    }
}
