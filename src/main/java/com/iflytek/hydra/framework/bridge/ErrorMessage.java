package com.iflytek.hydra.framework.bridge;

import android.content.Context;

import com.iflytek.hydra.framework.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The page-readable message of each error code, as a string resource formatted with the error's
 * arguments. Plugins add their own codes.
 */
public class ErrorMessage {
    private static final Map<Integer, Integer> MESSAGES = new HashMap<>();

    static {
        add(20003, R.string.hydra_error_20003);
        add(20004, R.string.hydra_error_20004);
        add(50001, R.string.hydra_error_50001);
        add(50002, R.string.hydra_error_50002);
        add(10007, R.string.hydra_error_10007);
        add(60007, R.string.hydra_error_60007);
        add(99999, R.string.hydra_error_99999);
        add(10003, R.string.hydra_error_10003);
        add(20005, R.string.hydra_error_20005);
        add(30005, R.string.hydra_error_30005);
        add(40001, R.string.hydra_error_40001);
        add(50003, R.string.hydra_error_50003);
        add(60003, R.string.hydra_error_60003);
        add(60004, R.string.hydra_error_60004);
        add(70002, R.string.hydra_error_70002);
        add(70034, R.string.hydra_error_70034);
    }

    public static void add(int code, int stringResId) {
        MESSAGES.put(code, stringResId);
    }

    /** The message of the code; "" for a code that has none. */
    public static String getMessage(Context context, int code, Object... args) {
        Integer resId = MESSAGES.get(code);
        return resId == null ? "" : context.getString(resId, args);
    }
}
