/*
 * Started and stopped by its owner, and given error codes.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

public interface IAudioListener {
    void startListenering();

    void stopListenering();

    void setErrorCode(int error);
}
