/*
 * Holds a portal version reply: code and msg inherited from Response, plus a nested detailData
 * with the version number, description, app URL, and forcedUpdate and debug flags. Every member is
 * a plain getter or setter with no checks.
 */
package com.evnera.app.zsd.bean;

import java.io.Serializable;

/**
 * The server's version.json: code and msg as in every portal reply, and the version data. The
 * bundled www/version.json holds a bare detailData.
 */
public class VersionInfo extends Response {
    /**
     * Null until setData is called.
     */
    private detailData data;

    public detailData getData() {
        return data;
    }

    public void setData(detailData data) {
        this.data = data;
    }

    /**
     * Static nested and Serializable on its own, so it can be created and serialized without an
     * enclosing VersionInfo.
     */
    public static class detailData implements Serializable {
        /**
         * Fields left unset keep Java defaults: 0 for version, false for forcedUpdate and debug,
         * null for the strings.
         */
        private int version;
        private String description;
        private String appUrl;
        private boolean forcedUpdate;
        private boolean debug;

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public boolean isForcedUpdate() {
            return forcedUpdate;
        }

        public void setForcedUpdate(boolean forcedUpdate) {
            this.forcedUpdate = forcedUpdate;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }
}
