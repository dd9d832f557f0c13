package com.danikula.videocache;

import java.io.File;

/** Stand-in for AndroidVideoCache (not served): how much of a url is in the cache, on the main thread. */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
