/*
 * Registers the file plugin's error codes with ErrorMessage, including the 70048 that FileUnzip
 * throws, so their page messages resolve.
 */
package com.iflytek.hydra.framework.plugin.additional.file;

import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;

public class SysCode {
    public static void bindErrorMessage() {
        ErrorMessage.add(30004, R.string.hydra_error_30004);
        ErrorMessage.add(30006, R.string.hydra_error_30006);
        ErrorMessage.add(70047, R.string.hydra_error_70047);
        ErrorMessage.add(70048, R.string.hydra_error_70048);
    }
}
