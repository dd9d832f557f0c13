package com.evvador.zhuzhou.listener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/** The outcome of IBFHttp.post, on OkHttp's thread. */
public interface IBFNetRequestListener {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response);
}
