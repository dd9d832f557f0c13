package com.iflytek.hydra.framework.plugin;

/**
 * A plugin to install from outside the app: its service name and its class.
 */
public class PluginInfo {
    public String className;
    public String pluginName;
}
