package com.iflytek.hydra.framework;

import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;

public class HydraConstants {
    /** The container's directory on external storage, ending in "/": images and videos go below it. */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "hydra" + File.separator;

    /** The key names a page binds (bindButton's "keycode"), in the order of KEY_CODES. */
    private static final String[] KEY_NAMES = {"back", "menu", "search", "volumeup", "volumedown"};
    private static final int[] KEY_CODES = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};

    /** The key code for a name, KEYCODE_UNKNOWN for a name that is not known. */
    public static int getKeyCode(String name) {
        for (int i = 0; i < KEY_NAMES.length; i++) {
            if (KEY_NAMES[i].equalsIgnoreCase(name)) {
                return KEY_CODES[i];
            }
        }
        return KeyEvent.KEYCODE_UNKNOWN;
    }

    /** The name of a key code, as the page bound it; null for a key that has none. */
    public static String getKeyStr(int keyCode) {
        for (int i = 0; i < KEY_CODES.length; i++) {
            if (KEY_CODES[i] == keyCode) {
                return KEY_NAMES[i];
            }
        }
        return null;
    }
}
