package com.iflytek.mobilex.volley;

/** The server did not answer in time. */
public class TimeoutError extends VolleyError {

    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
