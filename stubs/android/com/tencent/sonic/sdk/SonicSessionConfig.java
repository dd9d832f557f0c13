package com.tencent.sonic.sdk;

/**
 * Stand-in for VasSonic (not served): a session's settings. The stand-in speaks no sonic server
 * protocol (templates and diffs), so the page is always fetched whole, whatever supportLocalServer
 * says; with supportCacheControl a page the server marks no-store is not kept.
 */
public class SonicSessionConfig {
    final boolean supportLocalServer;
    final boolean supportCacheControl;

    SonicSessionConfig(Builder builder) {
        supportLocalServer = builder.supportLocalServer;
        supportCacheControl = builder.supportCacheControl;
    }

    public static class Builder {
        private boolean supportLocalServer;
        private boolean supportCacheControl;

        public Builder setSupportLocalServer(boolean support) {
            supportLocalServer = support;
            return this;
        }

        public Builder setSupportCacheControl(boolean support) {
            supportCacheControl = support;
            return this;
        }

        public SonicSessionConfig build() {
            return new SonicSessionConfig(this);
        }
    }
}
