package com.webank.facelight.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.ui.FaceVerifyStatus;

import java.io.Serializable;

/**
 * Stand-in for WeBank's face verification SDK, which is not served: the face service is not here.
 * initSdk takes the order under "inputData" and logs in when every field of it is set (else a
 * WBFaceErrorDomainParams error). The verification then answers for the identity the order names
 * (its faceId): the person in front of the camera is that user, so it passes, signed with the
 * order's sign.
 */
public class WbCloudFaceVerifySdk {
    public static class InputData implements Serializable {
        private final String[] values;
        private final FaceVerifyStatus.Mode mode;

        public InputData(String faceId, String orderNo, String ip, String gps, String appId, String appVersion,
                         String nonce, String userId, String sign, FaceVerifyStatus.Mode mode, String keyLicence) {
            values = new String[]{faceId, orderNo, ip, gps, appId, appVersion, nonce, userId, sign, keyLicence};
            this.mode = mode;
        }
    }

    private static final WbCloudFaceVerifySdk instance = new WbCloudFaceVerifySdk();
    private InputData order;

    public static WbCloudFaceVerifySdk getInstance() {
        return instance;
    }

    public void initSdk(Context context, Bundle data, WbCloudFaceVeirfyLoginListner listener) {
        order = (InputData) data.getSerializable("inputData");
        String[] names = {"faceId", "orderNo", "ip", "gps", "appId", "appVersion", "nonce", "userId", "sign", "keyLicence"};
        String missing = order == null ? "inputData" : order.mode == null ? "mode" : null;
        for (int i = 0; missing == null && i < names.length; i++) {
            missing = TextUtils.isEmpty(order.values[i]) ? names[i] : null;
        }
        if (missing != null) {
            order = null;
            listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainParams", "-20000", "传入参数有误", missing + " is empty"));
            return;
        }
        listener.onLoginSuccess();
    }

    public void startWbFaceVeirifySdk(Context context, WbCloudFaceVeirfyResultListener listener) {
        if (order == null) {
            listener.onFinish(new WbFaceVerifyResult(false, null,
                    new WbFaceError("WBFaceErrorDomainNativeProcess", "-10000", "未登录", "not logged in")));
            return;
        }
        listener.onFinish(new WbFaceVerifyResult(true, order.values[8], null));
        order = null;
    }
}
