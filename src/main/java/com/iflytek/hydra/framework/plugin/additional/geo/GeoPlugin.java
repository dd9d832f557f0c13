package com.iflytek.hydra.framework.plugin.additional.geo;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;

/**
 * The built-in location service; an outside com.iflytek.plugin.geo.GeoPlugin takes its place when
 * the app has one.
 */
public class GeoPlugin extends HydraPlugin {

    public GeoPlugin(HydraEngine engine) {
        super(engine);
    }
}
