package com.webank.facelight.ui;

/**
 * Stand-in for WeBank's face SDK (not served): the verification modes.
 */
public class FaceVerifyStatus {
    public enum Mode {
        REFLECTION
    }
}
