package com.iflytek.mobilex.uniform;

import com.iflytek.mobilex.volley.VolleyError;

/** The listeners of the requests ServerAPI makes. */
public class VolleyWrapper {

    /** The answer of a request, on the main thread: the body of a success, or the error. */
    public interface IResponseListener {
        void onResponse(String response);

        void onError(VolleyError error);
    }
}
