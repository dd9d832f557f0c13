package com.tencent.sonic.sdk;

/**
 * Stand-in for VasSonic (not served): the process-wide engine that makes sessions.
 */
public class SonicEngine {
    private static SonicEngine sInstance;

    private final SonicRuntime runtime;

    private SonicEngine(SonicRuntime runtime) {
        this.runtime = runtime;
    }

    public static synchronized boolean isGetInstanceAllowed() {
        return sInstance != null;
    }

    public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
        if (sInstance == null) {
            sInstance = new SonicEngine(runtime);
        }
        return sInstance;
    }

    public static synchronized SonicEngine getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SonicEngine::createInstance() needs to be called before SonicEngine::getInstance()!");
        }
        return sInstance;
    }

    /** Starts fetching the page at once, while the WebView is still being made. */
    public SonicSession createSession(String url, SonicSessionConfig config) {
        return new SonicSession(url, config, runtime);
    }
}
