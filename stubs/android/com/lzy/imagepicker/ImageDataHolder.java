package com.lzy.imagepicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the lzy ImagePicker fork (not served): image lists handed to its screens by key. */
public class ImageDataHolder {
    private static final ImageDataHolder INSTANCE = new ImageDataHolder();
    private final Map<String, ArrayList<String>> images = new HashMap<>();

    public static ImageDataHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void saveImages(String key, ArrayList<String> paths) {
        images.put(key, new ArrayList<>(paths));
    }

    /** The list saved under the key; empty when there is none. */
    public synchronized ArrayList<String> getImages(String key) {
        ArrayList<String> paths = images.get(key);
        return paths == null ? new ArrayList<String>() : new ArrayList<>(paths);
    }
}
