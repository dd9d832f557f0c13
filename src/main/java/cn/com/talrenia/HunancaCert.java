/*
 * Manages one certificate under a fixed alias by pairing local Infosec store calls with posts to
 * the YunDun server through ResponseHelper.post. A request runs three steps in order: a YunDun
 * post that returns an openIden, the Infosec request for the double certificate, and a second
 * YunDun post that records the certificate. If that last step fails, the freshly stored
 * certificate is deleted. Deleting asks the server first and removes the local copy only after the
 * server agrees. Outcomes reach the listener as Results carrying codeOk or the step's own code.
 */
package cn.com.talrenia;

import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one certificate (a double certificate in the Infosec store under a fixed alias):
 * requested and recorded through the YunDun server, deleted there and here. Needs the SDK started
 * (TalreNia.initiSDk). Success is "10000".
 */
public class HunancaCert {
    /**
     * HunancaSign also signs under this alias.
     */
    static final String alias = SdkConstants.sdkName;

    public boolean checkCertExist() {
        // Checks the SDK context first, so before the SDK is started this returns false without
        // touching the store.
        return IMSSdk.mContext != null && new InfosecCert().checkCertExist(alias);
    }

    public Result getBase64Cert() {
        // The certificate is returned in the Result's data field, not in its description.
        String cert = checkCertExist() ? new InfosecCert().getP7bCert(alias) : "";
        if (TextUtils.isEmpty(cert)) {
            return new Result(SdkConstants.codeError10004, SdkConstants.messageCertNotExist);
        }
        return new Result(ResponseHelper.codeOk, SdkConstants.messageSuccess, cert);
    }

    /**
     * YunDun opens the request (openIden), the Infosec server issues the double certificate for
     * it, then YunDun records the certificate downloaded.
     */
    public void requestDoubleCert(String appKey, String appCode, final String idCardNo, String userName,
                                  final String mobileNo, final String pin, final Result.ResultListener listener) {
        // The order of checks decides the result: empty arguments first, then a missing SDK
        // context, then an existing certificate. An existing certificate is refused under
        // codeSaveCertDouble rather than replaced.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appCode) || TextUtils.isEmpty(idCardNo)
                || TextUtils.isEmpty(userName) || TextUtils.isEmpty(mobileNo) || TextUtils.isEmpty(pin)) {
            listener.handleResult(new Result(SdkConstants.codeParamEmpty, SdkConstants.messageParamEmpty));
            return;
        }
        if (IMSSdk.mContext == null) {
            listener.handleResult(new Result(SdkConstants.codeInitFail, SdkConstants.messageInitFail));
            return;
        }
        if (checkCertExist()) {
            listener.handleResult(new Result(SdkConstants.codeSaveCertDouble, SdkConstants.messageCertExist));
            return;
        }
        final String code = SdkConstants.codeSaveCertDouble;
        final String failed = SdkConstants.messageCertDownLoadError;
        // One map serves both YunDun posts. The second post reuses the first one's ids, device
        // fields and random iden, with openIden and the certificate added.
        final Map<String, String> params = ResponseHelper.params(appKey, appCode);
        params.put(SdkConstants.keyCertNum, idCardNo);
        params.put(SdkConstants.keyCustName, userName);
        params.put(SdkConstants.keyMobileNo, mobileNo);
        ResponseHelper.post(SdkConstants.pathRequestCertDouble, params, code, failed, listener, new ResponseHelper.Then() {
            @Override
            public void with(JSONObject object) throws JSONException {
                // getString throws when openIden is missing. ResponseHelper.post catches that
                // JSONException and reports code with failed plus its data-format message.
                final String openIden = object.getString(SdkConstants.keyOpenIden);
                new InfosecCert().requestDoubleCert(openIden, alias, idCardNo, mobileNo, pin, new Result.ResultListener() {
                    @Override
                    public void handleResult(Result result) {
                        // An Infosec failure such as IE1005 reaches the listener as failed
                        // followed by that id.
                        if (!"000000".equals(result.getResultID())) {
                            listener.handleResult(new Result(code, failed + result.getResultID()));
                            return;
                        }
                        params.put(SdkConstants.keyOpenIden, openIden);
                        // The certificate just issued is read back from the store and sent to
                        // YunDun.
                        params.put(SdkConstants.keyCertO, new InfosecCert().getP7bCert(alias));
                        ResponseHelper.post(SdkConstants.pathSaveDownInfo, params, code, failed, new Result.ResultListener() {
                            @Override
                            public void handleResult(Result result) {
                                // not recorded by YunDun: the certificate is not kept
                                new InfosecCert().deleteCert(alias);
                                // The listener gets the Result that ResponseHelper built: code,
                                // with failed followed by the reason.
                                listener.handleResult(result);
                            }
                        }, new ResponseHelper.Then() {
                            @Override
                            public void with(JSONObject object) {
                                listener.handleResult(new Result(ResponseHelper.codeOk, SdkConstants.messageCertDownloadSuccess));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Nothing is sent when no certificate exists; appKey and appCode are not checked here.
     */
    public void deleteCert(String appKey, String appCode, final Result.ResultListener listener) {
        if (!checkCertExist()) {
            listener.handleResult(new Result(SdkConstants.codeDeleteCert, SdkConstants.messageCertNotExist));
            return;
        }
        Map<String, String> params = ResponseHelper.params(appKey, appCode);
        params.put(SdkConstants.keyCertO, new InfosecCert().getP7bCert(alias));
        ResponseHelper.post(SdkConstants.pathDeleteCert, params, SdkConstants.codeDeleteCert,
                SdkConstants.messageDeleteCertFail, listener, new ResponseHelper.Then() {
                    @Override
                    public void with(JSONObject object) {
                        // The local copy is removed only after YunDun accepts. If the post fails,
                        // the certificate stays and the listener gets messageDeleteCertFail plus
                        // the reason.
                        if (new InfosecCert().deleteCert(alias)) {
                            listener.handleResult(new Result(ResponseHelper.codeOk, SdkConstants.messageDeleteCertSuccess));
                        } else {
                            // YunDun has already accepted the deletion here, but the store could
                            // not remove its copy.
                            listener.handleResult(new Result(SdkConstants.codeDeleteCert, SdkConstants.messageDeleteCertFail));
                        }
                    }
                });
    }
}
