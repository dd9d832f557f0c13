/*
 * Holds an audio state and is told of each change or failure.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

public interface IAudioHandler {
    int getState();

    void handleSuccess(int oldState, int newState);

    void handleFailed(int oldState, int errorCode);
}
