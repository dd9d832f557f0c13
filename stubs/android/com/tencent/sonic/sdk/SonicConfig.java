package com.tencent.sonic.sdk;

/**
 * Stand-in for VasSonic (not served): the engine-wide settings; the stand-in has none to set.
 */
public class SonicConfig {
    public static class Builder {
        public SonicConfig build() {
            return new SonicConfig();
        }
    }
}
