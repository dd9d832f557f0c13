package com.iflytek.hydra.framework.plugin.additional.audio;

/**
 * What the player and recorder answer to the page. type: 0 start play, 1 listen play, 2 stop
 * play, 3 start record, 4 listen record, 5 stop record; keepCallback 1 keeps the page's callback.
 */
public interface AudioCallback {
    void callback(int type, int code, String info, int keepCallback);
}
