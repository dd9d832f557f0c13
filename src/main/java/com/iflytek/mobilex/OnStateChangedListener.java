package com.iflytek.mobilex;

/** State changes and errors of a recorder or player, in AudioCode's states and errors. */
public interface OnStateChangedListener {
    void onStateChanged(int fromState, int toState);

    void onError(int fromState, int errorCode);
}
