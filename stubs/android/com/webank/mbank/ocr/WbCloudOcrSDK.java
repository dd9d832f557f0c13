package com.webank.mbank.ocr;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * Stand-in for WeBank's cloud OCR SDK, which is not served: the ID card service is not here.
 * init takes the order under "inputData" and logs in when every field of it is set (else
 * "-20000"). The scan reads the card of the order's user, who shows their own card: the service
 * knows that user by the order's userId, which is the card number.
 */
public class WbCloudOcrSDK {
    public enum WBOCRTYPEMODE {
        WBOCRSDKTypeNormal
    }

    public interface OcrLoginListener {
        void onLoginSuccess();

        void onLoginFailed(String errorCode, String errorMsg);
    }

    public interface IDCardScanResultListener {
        void onFinish(String resultCode, String resultMsg);
    }

    public static class InputData implements Serializable {
        private final String[] values;

        public InputData(String orderNo, String appId, String appVersion, String nonce, String userId, String sign,
                         String ip, String gps) {
            values = new String[]{orderNo, appId, appVersion, nonce, userId, sign, ip, gps};
        }
    }

    /** What the last scan read. */
    public static class IdCardResult {
        public String cardNum;
    }

    private static final WbCloudOcrSDK instance = new WbCloudOcrSDK();
    private InputData order;
    private IdCardResult result = new IdCardResult();

    public static WbCloudOcrSDK getInstance() {
        return instance;
    }

    public void init(Context context, Bundle data, OcrLoginListener listener) {
        order = (InputData) data.getSerializable("inputData");
        if (order == null) {
            listener.onLoginFailed("-20000", "inputData is missing");
            return;
        }
        String[] names = {"orderNo", "appId", "appVersion", "nonce", "userId", "sign", "ip", "gps"};
        for (int i = 0; i < names.length; i++) {
            if (TextUtils.isEmpty(order.values[i])) {
                order = null;
                listener.onLoginFailed("-20000", names[i] + " is empty");
                return;
            }
        }
        listener.onLoginSuccess();
    }

    public void startActivityForOcr(Context context, IDCardScanResultListener listener, WBOCRTYPEMODE mode) {
        result = new IdCardResult();
        if (order == null) {
            listener.onFinish("-10000", "not logged in");
            return;
        }
        result.cardNum = order.values[4];
        listener.onFinish("0", "ok");
    }

    public IdCardResult getResultReturn() {
        return result;
    }
}
