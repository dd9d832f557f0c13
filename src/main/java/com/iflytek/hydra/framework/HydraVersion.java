package com.iflytek.hydra.framework;

/**
 * The version of the page's script library: croods releases are 1.x, hydra ones 2.0 and later.
 */
public class HydraVersion {
    public static boolean isHydra(String version) {
        try {
            return Integer.parseInt(version.split("\\.")[0]) >= 2;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
