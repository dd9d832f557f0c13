/*
 * A plugin bound to its engine through HydraPlugin's constructor, with no members or behaviour of
 * its own.
 */
package com.iflytek.hydra.framework.plugin.additional.prefer;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;

/**
 * The built-in key/value storage service.
 */
public class StoragePlugin extends HydraPlugin {

    public StoragePlugin(HydraEngine engine) {
        super(engine);
    }
}
