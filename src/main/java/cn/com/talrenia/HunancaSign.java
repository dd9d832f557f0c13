/*
 * Signs data with the certificate's key and converts the Infosec Result into this module's codes.
 * On success, the Base64 signature moves from the description into the data field.
 */
package cn.com.talrenia;

import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;

/**
 * Signs with the key of the app's certificate (HunancaCert). Success is "10000" with the Base64
 * signature as the data.
 */
public class HunancaSign {

    public void rawSign(byte[] data, String pin, final Result.ResultListener listener) {
        // This also fails when the SDK is not started, because checkCertExist checks the context.
        if (!new HunancaCert().checkCertExist()) {
            listener.handleResult(new Result(SdkConstants.codeRawSign, SdkConstants.messageCertNotExist));
            return;
        }
        // data is passed as the hash. rawHashSign answers synchronously, so the listener runs on
        // the caller's thread.
        new InfosecSign().rawHashSign(data, pin, HunancaCert.alias, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if ("000000".equals(result.getResultID())) {
                    listener.handleResult(new Result(ResponseHelper.codeOk, SdkConstants.messageRawSignSuccess, result.getResultDesc()));
                } else {
                    // For example, an Infosec IE1010 becomes codeRawSign with messageRawSignFail
                    // followed by "IE1010".
                    listener.handleResult(new Result(SdkConstants.codeRawSign, SdkConstants.messageRawSignFail + result.getResultID()));
                }
            }
        });
    }
}
