package com.iflytek.hydra.framework.plugin.additional.upload;

import com.google.gson.JsonElement;
import com.iflytek.mobilex.uniform.domain.ResponseData;

/** What the page gets of the server's answer to an upload: its message and data. */
public class LaterResponse {
    private String message;
    private JsonElement data;

    public static LaterResponse format(ResponseData response) {
        LaterResponse later = new LaterResponse();
        later.message = response.getMessage();
        later.data = response.getData();
        return later;
    }
}
