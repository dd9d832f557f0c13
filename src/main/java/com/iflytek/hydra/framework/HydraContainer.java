package com.iflytek.hydra.framework;

import android.app.Activity;

/**
 * What hosts a HydraEngine: an Activity or a support Fragment.
 */
public interface HydraContainer {
    Activity getActivity();
}
