/*
 * Plain holder of gateway settings, filled from string resources by both gateway apps.
 */
package com.evvador.zhuzhou.api;

public class ConfigureParameter {
    public String appId;
    public String appSecret;
    public String host;
    public int httpPort;
    public int httpsPort;
    public String stage;
    public String publicKey;
}
