package com.iflytek.mobilex.volley;

/** A request that failed: no answer, or an answer that is not a success. */
public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
