package com.iflytek.hydra.framework.plugin.additional.contacts;

public interface ContactResponse {
    /** contact is null when it could not be read. */
    void onReceived(Contact contact);
}
