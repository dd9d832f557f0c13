package com.iflytek.hydra.framework.plugin.additional.audio;

/** The player or recorder is not in the state a listener expects. */
public class ErrStateException extends Exception {
    public ErrStateException(String message) {
        super(message);
    }
}
