/*
 * Drives a server-side PDF signing flow: checking whether the stored user may sign PDFs, uploading
 * the PDF and seal image, requesting the PDF digest, signing that digest with a local key through
 * InfosecSign, and verifying a signed PDF. Each public method checks its inputs in a fixed order
 * and reports the first failure to the listener as an error-code Result, so later checks never
 * run. Methods that reach the server post a string map to a URL built from IMSSdk.PROTOCOL, HOST
 * and APP_NAME, and parse the reply with an anonymous parser. The methods whose names end in Param
 * make no request: they return a JSON string through the listener for the caller to send. Most
 * methods take the user name from default SharedPreferences under the key "userName"; the Param
 * variants and getSignedPDFDigest take it as an argument instead.
 */
package cn.com.brivotia.mobile.android.sign;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.net.RequestClient;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class InfosecPDFSign {


//    ①	检测用户是否开通PDF契约签
//    ②	上传签章图片/签章PDF
//    ③	获取待签章PDF摘要
//    ④	获取签章后的PDF契约签

    private RequestClient mInfosecHttp;

    /**
     * Default preferences of IMSSdk.mContext. getPDFDigest, getSignedPDF, uploadPDF and
     * uploadSignaturePictures read the stored "userName" from here, and each of them ends with
     * IE1001 when that value is null or empty.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * IMSSdk.mContext must already be set when an instance is created, because the preferences are
     * looked up from it here.
     */
    public InfosecPDFSign() {
        mInfosecHttp = RequestClient.getInstance();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
    }

    // 不声明即抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, and the cast is erased at runtime,
        // so the original JSONException object is thrown unchanged without a throws clause. The
        // method never returns normally; its return type exists so that callers can write "throw
        // rethrow(e)" and the compiler treats that branch as ending.
        throw (T) thrown;
    }

    /**
     * 检测用户是否开通pdf契约签功能
     *
     * @param resultListener 结果回调接口
     */
    public void checkPDFSign(@NonNull Result.ResultListener resultListener) {
        // Fetches its own default preferences instead of using the field. Both refer to the same
        // default preferences of IMSSdk.mContext, so they return the same "userName" value.
        Map<String, String> param = new HashMap<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        String userName = sharedPreferences.getString("userName", null);
        param.put("username", userName);
        param.put("imei", Util.getIdentifier(IMSSdk.mContext));
        // The listener is handed to RequestClient together with the parser. The parser turns the
        // server's JSON reply into the Result that reaches the listener.
        mInfosecHttp.post(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/"
                + IMSSdk.APP_NAME + "/sign/usePdfSign.action", param, resultListener,
                new Result.ResultParser() {
                    @Override
                    public Result parseResult(Object resultObject) {
                        // Relies on RequestClient passing the reply as a JSONObject. Any other
                        // type would throw ClassCastException here.
                        return parseJson((JSONObject) resultObject);
                    }

                    public Result parseJson(JSONObject resultValue) {
                        try {
                            // Only the resultcode survives. The rest of the reply is dropped,
                            // unlike the other endpoints, which also pass the full JSON text on.
                            return new Result(resultValue.getString("resultcode"));
                        } catch (JSONException e) {
                            throw rethrow(e);
                        }
                    }
                });
    }

    /**
     * 获取pdf摘要
     *
     * @param pdfName        待签章PDF名称
     * @param sealImage      签章图片名称
     * @param signMode       摘要算法，支持 SHA1、SHA256
     * @param userCert       用户证书
     * @param signReason     签章理由
     * @param signPosition   签章位置，格式：x1@y1@x2@y2，要求 x2 大于 x1 且 y2 大于 y1
     * @param pageNum        签章页数
     * @param pdfDisplayName pdf显示名称
     * @param resultListener 结果回调接口
     */
    public void getPDFDigest(@NonNull final String pdfName, @NonNull final String sealImage,
                             @NonNull final String signMode, @NonNull final String userCert, @NonNull final String signReason,
                             @NonNull final String signPosition, @NonNull final String pageNum, @NonNull final String pdfDisplayName,
                             @NonNull final Result.ResultListener resultListener) {

        // Checks run in this order: stored user, pdfName, sealImage, signMode presence, position,
        // page, display name, certificate, then the algorithm value. Only the first failure is
        // reported.
        String userNameStr = mSharedPreferences.getString("userName", null);
        if (TextUtils.isEmpty(userNameStr)) {
            resultListener.handleResult(new Result("IE1001"));
            return;
        }
        if (TextUtils.isEmpty(pdfName)) {
            resultListener.handleResult(new Result("IE1020"));
            return;
        }
        if (TextUtils.isEmpty(sealImage)) {
            resultListener.handleResult(new Result("IE1021"));
            return;
        }
        if (TextUtils.isEmpty(signMode)) {
            resultListener.handleResult(new Result("IE1022"));
            return;
        }
        if (TextUtils.isEmpty(signPosition)) {
            resultListener.handleResult(new Result("IE1023"));
            return;
        } else {
            String[] positions = signPosition.split("@");
            // The position must be four integers joined by "@", as x1, y1, x2, y2, with x2 > x1
            // and y2 > y1. "10@20@110@80" passes (width 100, height 60); "10@20@10@80" gives
            // IE1032, and so does a part that is not an integer. The length test comes first, so the
            // index reads never run on fewer than four parts.
            try {
                if (4 != positions.length || (Integer.parseInt(positions[2]) - Integer.parseInt(positions[0]) <= 0) || (Integer.parseInt(positions[3]) - Integer.parseInt(positions[1]) <= 0)) {
                    resultListener.handleResult(new Result("IE1032"));
                    return;
                }
            } catch (NumberFormatException e) {
                resultListener.handleResult(new Result("IE1032"));
                return;
            }
        }
        if (TextUtils.isEmpty(pageNum)) {
            resultListener.handleResult(new Result("IE1024"));
            return;
        }
        if (TextUtils.isEmpty(pdfDisplayName)) {
            resultListener.handleResult(new Result("IE1025"));
            return;
        }

        // The caller's certificate is converted to P7B form before it is sent. A null or empty
        // conversion result ends the call with IE1005.
        InfosecCert infosecCert = new InfosecCert();
        String p7bCert = infosecCert.getP7bCert(userCert);
        if (p7bCert == null || TextUtils.isEmpty(p7bCert)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }

        // The algorithm must match "SHA1" or "SHA256" exactly, so "sha256" fails. This test runs
        // after the certificate conversion, so signMode "MD5" together with a certificate that
        // cannot be converted reports IE1005, not IE1028.
        if (!signMode.equals("SHA1") && !signMode.equals("SHA256")) {
            resultListener.handleResult(new Result("IE1028"));
            return;
        }

        // signReason is never tested and goes into the request as given. The position string is
        // also sent in its original "x1@y1@x2@y2" form.
        Map<String, String> param = new HashMap<>();
        param.put("username", userNameStr);
        param.put("imei", Util.getIdentifier(IMSSdk.mContext));
        param.put("pdfname", pdfName);
        param.put("picname", sealImage);
        param.put("digestalg", signMode);
        param.put("cert", p7bCert);
        param.put("reason", signReason);
        param.put("pos", signPosition);
        param.put("page", pageNum);
        param.put("srcpdfname", pdfDisplayName);

        mInfosecHttp.post(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/"
                + IMSSdk.APP_NAME + "/sign/getPdfData.action", param, resultListener,
                new Result.ResultParser() {
                    @Override
                    public Result parseResult(Object resultObject) {
                        return parseJson((JSONObject) resultObject);
                    }

                    public Result parseJson(JSONObject resultValue) {
                        try {
                            // The whole reply is passed on as its JSON text in the third argument.
                            // This lets the caller read digest fields beyond resultcode.
                            return new Result(resultValue.getString("resultcode"), "", resultValue.toString());
                        } catch (JSONException e) {
                            throw rethrow(e);
                        }
                    }
                });
    }

    public void getPDFDigestParam(@NonNull final String userName, @NonNull final Bitmap sealImage, @NonNull final File pdfFile,
                                  @NonNull final String picName, @NonNull final String signMode, @NonNull final String userCert,
                                  @NonNull final String signReason, @NonNull final String signPosition, @NonNull final String pageNum,
                                  @NonNull final Result.ResultListener resultListener) {
        // Builds the digest request locally instead of posting it. The seal image and PDF file are
        // embedded as Base64, so the server does not need earlier uploads.
        if (TextUtils.isEmpty(userName)) {
            resultListener.handleResult(new Result("IE1001"));
            return;
        }
        if (sealImage == null) {
            resultListener.handleResult(new Result("IE1034"));
            return;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Android ignores the quality argument for PNG, which is lossless. NO_WRAP below produces
        // a single line, so the string length is exactly 4 × ceil(bytes / 3).
        sealImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        String sealImageStr = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
        if (TextUtils.isEmpty(sealImageStr)) {
            resultListener.handleResult(new Result("IE1014", "转换签章图片失败"));
            return;
        }
        // The limit applies to the Base64 length in characters, not to image bytes. For example,
        // with mSealerSize 100 the limit is 102400 characters, which is about 76800 PNG bytes.
        if (IMSSdk.mSealerSize * 1024 < sealImageStr.length()) {
            resultListener.handleResult(new Result("IE1013", "签章图片过大"));
            return;
        }


        // The same exists, extension and size checks appear in uploadPDF, verificationPDFSignValue
        // and getPdfCheckSignParam. IE1013 covers several causes, so only the description text
        // tells them apart.
        if (pdfFile == null || !pdfFile.exists()) {
            resultListener.handleResult(new Result("IE1013", "待签章PDF不可为空"));
            return;
        }
        String fileName = pdfFile.getName();
        if (TextUtils.isEmpty(fileName)) {
            resultListener.handleResult(new Result("IE1013", "待签章文件不是PDF格式"));
            return;
        } else {
            // The last dot-separated part must equal "pdf", case-sensitively. "a.pdf" passes;
            // "a.PDF" and "a" fail. "a.pdf." passes, because split drops trailing empty parts. A
            // name made only of dots splits to an empty array, so the length guard skips the test.
            String[] nameParts = fileName.split("\\.");
            if (nameParts.length >= 1 && !nameParts[nameParts.length - 1].equals("pdf")) {
                resultListener.handleResult(new Result("IE1013", "待签章文件不是PDF格式"));
                return;
            }
        }
        // Unlike the seal check, this limit compares raw file bytes. With mPDFSize 2048, a file
        // over 2097152 bytes is rejected.
        if (IMSSdk.mPDFSize * 1024 < pdfFile.length()) {
            resultListener.handleResult(new Result("IE1013", "待签章PDF文件过大"));
            return;
        }
        String sealPDFStr;
        // read returns -1 at end of file, which ends the loop. The whole file is held in memory
        // twice, as bytes and as Base64 text, before any of the string arguments below are
        // checked.
        try (FileInputStream fileInputStream = new FileInputStream(pdfFile)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fileInputStream.read(b)) > 0) {
                bos.write(b, 0, n);
            }
            sealPDFStr = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            resultListener.handleResult(new Result("IE1015", "读取待签章PDF失败"));
            return;
        }
        if (TextUtils.isEmpty(sealPDFStr)) {
            resultListener.handleResult(new Result("IE1014", "转换待签章PDF失败"));
            return;
        }

        // These checks come after the image and PDF encoding. A missing picName is therefore
        // reported only after the whole file has been read.
        if (TextUtils.isEmpty(picName)) {
            resultListener.handleResult(new Result("IE1020"));
            return;
        }
        if (TextUtils.isEmpty(signMode)) {
            resultListener.handleResult(new Result("IE1022"));
            return;
        }
        InfosecCert infosecCert = new InfosecCert();
        String p7bCert = infosecCert.getP7bCert(userCert);
        if (p7bCert == null || TextUtils.isEmpty(p7bCert)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }
        if (TextUtils.isEmpty(signPosition)) {
            resultListener.handleResult(new Result("IE1023"));
            return;
        } else {
            // Same four-part position rule and IE1032 result as in getPDFDigest, but here it runs
            // after the certificate conversion rather than before it.
            String[] positions = signPosition.split("@");
            try {
                if (4 != positions.length || (Integer.parseInt(positions[2]) - Integer.parseInt(positions[0]) <= 0) || (Integer.parseInt(positions[3]) - Integer.parseInt(positions[1]) <= 0)) {
                    resultListener.handleResult(new Result("IE1032"));
                    return;
                }
            } catch (NumberFormatException e) {
                resultListener.handleResult(new Result("IE1032"));
                return;
            }
        }
        if (TextUtils.isEmpty(pageNum)) {
            resultListener.handleResult(new Result("IE1024"));
            return;
        }

        if (!signMode.equals("SHA1") && !signMode.equals("SHA256")) {
            resultListener.handleResult(new Result("IE1028"));
            return;
        }

        // Success is reported locally with code 000000 and the JSON text in the third argument.
        // That JSON includes both Base64 payloads, so its size grows with the file.
        JSONObject param = new JSONObject();
        try {
            param.put("username", userName);
            param.put("imei", Util.getIdentifier(IMSSdk.mContext));
            param.put("picData", sealImageStr);
            param.put("pdfData", sealPDFStr);
            param.put("pdfName", picName);
            param.put("digestalg", signMode);
            param.put("cert", p7bCert);
            param.put("reason", signReason);
            param.put("posintion", signPosition);
            param.put("page", pageNum);
            resultListener.handleResult(new Result("000000", "操作成功", param.toString()));
        } catch (JSONException e) {
            // JSONException from put is reported as IE1036 and not rethrown.
            resultListener.handleResult(new Result("IE1036"));
        }
    }

    /**
     * 获取签章后pdf文件
     *
     * @param signatureDigest  待签名摘要 base64
     * @param signAlgorithm    签名算法，仅支持 SM2
     * @param password         sdk的ctk 密码
     * @param alias            sdk的ctk alias
     * @param resultListener   结果回调接口
     */
    public void getSignedPDF(@NonNull final String signatureDigest, @NonNull final String signAlgorithm,
                             @NonNull final String password, @NonNull final String alias,
                             @NonNull final Result.ResultListener resultListener) {
        // Second step of the remote flow: the digest returned by getPDFDigest is signed locally,
        // and the signature is posted to getPdfUrl.action.
        final String userName = mSharedPreferences.getString("userName", null);
        if (TextUtils.isEmpty(userName)) {
            resultListener.handleResult(new Result("IE1001"));
            return;
        }

        if (TextUtils.isEmpty(signatureDigest)) {
            resultListener.handleResult(new Result("IE1031"));
            return;
        }

        // Only the exact string "SM2" is accepted. Any other value, including "sm2", gives IE1028.
        if (!signAlgorithm.equals("SM2")) {
            resultListener.handleResult(new Result("IE1028"));
            return;
        }

        byte[] digest;
        try {
            // android.util.Base64 throws IllegalArgumentException on malformed input such as bad
            // padding. That case becomes IE1043 before any signing is attempted.
            digest = Base64.decode(signatureDigest, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            resultListener.handleResult(new Result("IE1043"));
            return;
        }
        // password and alias are passed through unchecked, and rawHashSign reports problems with
        // them through its own Result. The server request is made only inside this callback, after
        // signing succeeds.
        new InfosecSign().rawHashSign(digest, password, alias, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (result.getResultID().equals("000000")) {
                    Map<String, String> param = new HashMap<>(5);
                    param.put("username", userName);
                    param.put("imei", Util.getIdentifier(IMSSdk.mContext));
                    // On success, the signature text is carried in the signing Result's
                    // description and is sent as "data".
                    param.put("data", result.getResultDesc());
                    param.put("signalg", signAlgorithm);

                    mInfosecHttp.post(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/"
                            + IMSSdk.APP_NAME + "/sign/getPdfUrl.action", param, resultListener,
                            new Result.ResultParser() {
                                @Override
                                public Result parseResult(Object resultObject) {
                                    return parseJson((JSONObject) resultObject);
                                }

                                public Result parseJson(JSONObject resultValue) {
                                    try {
                                        return new Result(resultValue.getString("resultcode"), "", resultValue.toString());
                                    } catch (JSONException e) {
                                        throw rethrow(e);
                                    }
                                }
                            });
                } else {
                    // Any failure code from signing is replaced by IE1007, so the caller does not
                    // see the original cause.
                    resultListener.handleResult(new Result("IE1007"));
                }
            }
        });
    }

    public void getSignedPDFDigest(@NonNull final String userName, @NonNull final String data,
                                   @NonNull final String password, @NonNull final String alias,
                                   @NonNull final Result.ResultListener resultListener) {

        // Checks run in the order alias, userName, data, password. Unlike getSignedPDF, this
        // method needs no stored user and makes no request; it only hands back the signature.
        if (TextUtils.isEmpty(alias)) {
            resultListener.handleResult(new Result("IE1040"));
            return;
        }
        if (TextUtils.isEmpty(userName)) {
            resultListener.handleResult(new Result("IE1001"));
            return;
        }
        if (TextUtils.isEmpty(data)) {
            resultListener.handleResult(new Result("IE1031"));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            resultListener.handleResult(new Result("IE1037"));
            return;
        }

        // The try covers both the decode and the rawHashSign call. An IllegalArgumentException
        // thrown synchronously from signing would also be reported as IE1043.
        try {
            byte[] dataByte = Base64.decode(data, Base64.NO_WRAP);
            new InfosecSign().rawHashSign(dataByte, password, alias, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (result.getResultID().equals("000000")) {
                        // The signature is returned in the two-argument form, as the description.
                        resultListener.handleResult(new Result("000000", result.getResultDesc()));
                    } else {
                        resultListener.handleResult(new Result("IE1007"));
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            resultListener.handleResult(new Result("IE1043"));
        }
    }

    /**
     * 获取签章后的PDF参数
     *
     * @param userName       用户名
     * @param signatureValue 待签名数据 base64
     * @param password       sdk的ctk 密码
     * @param alias          sdk的ctk alias
     * @param resultListener 结果回调接口
     */
    public void getSignedPDFParam(@NonNull final String userName, @NonNull final String signatureValue,
                                  @NonNull final String password, @NonNull final String alias,
                                  @NonNull final Result.ResultListener resultListener) {
        // password and alias are not checked here, so rawHashSign alone decides how empty values
        // are reported.
        if (TextUtils.isEmpty(userName)) {
            resultListener.handleResult(new Result("IE1001"));
            return;
        }

        if (TextUtils.isEmpty(signatureValue)) {
            resultListener.handleResult(new Result("IE1031"));
            return;
        }

        // The decode sits outside any try. Malformed Base64 throws IllegalArgumentException to the
        // caller instead of giving IE1043 as getSignedPDF does.
        new InfosecSign().rawHashSign(Base64.decode(signatureValue, Base64.NO_WRAP), password, alias, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (result.getResultID().equals("000000")) {
                    JSONObject param = new JSONObject();
                    try {
                        param.put("username", userName);
                        param.put("imei", Util.getIdentifier(IMSSdk.mContext));
                        param.put("signature", result.getResultDesc());
                        // Returns the user name, device identifier and signature as JSON for the
                        // caller to send. The original signing code is again replaced by IE1007 on
                        // failure.
                        resultListener.handleResult(new Result("000000", "操作成功", param.toString()));
                    } catch (JSONException e) {
                        resultListener.handleResult(new Result("IE1036"));
                    }
                } else {
                    resultListener.handleResult(new Result("IE1007"));
                }
            }
        });
    }


    /**
     * 上传 待签名PDF
     *
     * @param pdfFile        待上传和签章PDF
     * @param resultListener 结果回调接口
     */
    public void uploadPDF(@NonNull final File pdfFile, @NonNull final Result.ResultListener resultListener) {
        // First upload step of the remote flow. The stored user must exist before the file is even
        // inspected.
        String userName = mSharedPreferences.getString("userName", null);
        if (TextUtils.isEmpty(userName)) {
            resultListener.handleResult(new Result("IE1001"));
            return;
        }

        if (pdfFile == null || !pdfFile.exists()) {
            resultListener.handleResult(new Result("IE1013", "待签章PDF不可为空"));
            return;
        }
        String fileName = pdfFile.getName();
        if (TextUtils.isEmpty(fileName)) {
            resultListener.handleResult(new Result("IE1013", "待签章文件不是PDF格式"));
            return;
        } else {
            String[] nameParts = fileName.split("\\.");
            if (nameParts.length >= 1 && !nameParts[nameParts.length - 1].equals("pdf")) {
                resultListener.handleResult(new Result("IE1013", "待签章文件不是PDF格式"));
                return;
            }
        }
        if (IMSSdk.mPDFSize * 1024 < pdfFile.length()) {
            resultListener.handleResult(new Result("IE1013", "待签章PDF文件过大"));
            return;
        }

        String filePDFStr;
        try (FileInputStream fileInputStream = new FileInputStream(pdfFile)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fileInputStream.read(b)) > 0) {
                bos.write(b, 0, n);
            }
            filePDFStr = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            resultListener.handleResult(new Result("IE1015", "读取待签章PDF失败"));
            return;
        }
        if (TextUtils.isEmpty(filePDFStr)) {
            resultListener.handleResult(new Result("IE1014", "转换待签章PDF失败"));
            return;
        }

        Map<String, String> param = new HashMap<>();
        param.put("username", userName);
        param.put("imei", Util.getIdentifier(IMSSdk.mContext));
        param.put("pdfdata", filePDFStr);
        // "length" is the length of the Base64 text, not the file size. For example, a 3000-byte
        // PDF is sent with length 4000. Type "1" marks a PDF; uploadSignaturePictures uses the
        // same endpoint with type "2".
        param.put("length", "" + filePDFStr.length());
        param.put("type", "1");
        mInfosecHttp.post(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/"
                + IMSSdk.APP_NAME + "/sign/uploadPdf.action", param, resultListener,
                new Result.ResultParser() {
                    @Override
                    public Result parseResult(Object resultObject) {
                        return parseJson((JSONObject) resultObject);
                    }

                    public Result parseJson(JSONObject resultValue) {
                        try {
                            return new Result(resultValue.getString("resultcode"), "", resultValue.toString());
                        } catch (JSONException e) {
                            throw rethrow(e);
                        }
                    }
                });

    }

    /**
     * 上传 签章图片
     *
     * @param sealPicture    签章图片
     * @param resultListener 结果回调接口
     */
    public void uploadSignaturePictures(Bitmap sealPicture, @NonNull final Result.ResultListener resultListener) {

        // Sends the seal image to the same upload endpoint as uploadPDF, using the same PNG,
        // Base64 and size rules as getPDFDigestParam.
        String userNameStr = mSharedPreferences.getString("userName", null);
        if (TextUtils.isEmpty(userNameStr)) {
            resultListener.handleResult(new Result("IE1001"));
            return;
        }

        if (sealPicture == null) {
            resultListener.handleResult(new Result("IE1013", "签章图片不可为空"));
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        sealPicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        String sealImageStr = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
        if (TextUtils.isEmpty(sealImageStr)) {
            resultListener.handleResult(new Result("IE1014", "转换签章图片失败"));
            return;
        }
        if (IMSSdk.mSealerSize * 1024 < sealImageStr.length()) {
            resultListener.handleResult(new Result("IE1013", "签章图片过大"));
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("username", userNameStr);
        param.put("imei", Util.getIdentifier(IMSSdk.mContext));
        // The image travels under the key "pdfdata", like the PDF does. Only the "type" value of
        // "2" distinguishes the two uploads.
        param.put("pdfdata", sealImageStr);
        param.put("length", "" + sealImageStr.length());
        param.put("type", "2");

        mInfosecHttp.post(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/"
                + IMSSdk.APP_NAME + "/sign/uploadPdf.action", param, resultListener,
                new Result.ResultParser() {
                    @Override
                    public Result parseResult(Object resultObject) {
                        return parseJson((JSONObject) resultObject);
                    }

                    public Result parseJson(JSONObject resultValue) {
                        try {
                            return new Result(resultValue.getString("resultcode"), "", resultValue.toString());
                        } catch (JSONException e) {
                            throw rethrow(e);
                        }
                    }
                });
    }


    /**
     * PDF验签
     *
     * @param pdfSignFiles   签章后PDF文件
     * @param resultListener 结果回调接口
     */
    public void verificationPDFSignValue(@NonNull File pdfSignFiles, @NonNull final Result.ResultListener resultListener) {
        String fileStr;
        // Verification needs no stored user name and sends no device identifier. Only the file
        // content and its encoded length are posted.
        if (pdfSignFiles == null || !pdfSignFiles.exists()) {
            resultListener.handleResult(new Result("IE1013", "待签章PDF不可为空"));
            return;
        }
        String fileName = pdfSignFiles.getName();
        if (TextUtils.isEmpty(fileName)) {
            resultListener.handleResult(new Result("IE1013", "待签章文件不是PDF格式"));
            return;
        } else {
            String[] nameParts = fileName.split("\\.");
            if (nameParts.length >= 1 && !nameParts[nameParts.length - 1].equals("pdf")) {
                resultListener.handleResult(new Result("IE1013", "待签章文件不是PDF格式"));
                return;
            }
        }
        if (IMSSdk.mPDFSize * 1024 < pdfSignFiles.length()) {
            resultListener.handleResult(new Result("IE1013", "签章PDF文件过大"));
            return;
        }
        try (FileInputStream fileInputStream = new FileInputStream(pdfSignFiles)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fileInputStream.read(b)) > 0) {
                bos.write(b, 0, n);
            }
            fileStr = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            resultListener.handleResult(new Result("IE1015", "读取签章PDF失败"));
            return;
        }
        if (TextUtils.isEmpty(fileStr)) {
            resultListener.handleResult(new Result("IE1014", "转换签章PDF失败"));
            return;
        }

        Map<String, String> param = new HashMap<>();
        // The value under "pdfinhex" is the NO_WRAP Base64 text produced above, and "filelength"
        // is its character count.
        param.put("pdfinhex", fileStr);
        param.put("filelength", "" + fileStr.length());
        mInfosecHttp.post(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/"
                + IMSSdk.APP_NAME + "/sign/pdfSignVerify.action", param, resultListener,
                new Result.ResultParser() {
                    @Override
                    public Result parseResult(Object resultObject) {
                        return parseJson((JSONObject) resultObject);
                    }

                    public Result parseJson(JSONObject resultValue) {
                        try {
                            return new Result(resultValue.getString("resultcode"), "", resultValue.toString());
                        } catch (JSONException e) {
                            throw rethrow(e);
                        }
                    }
                });

    }

    /**
     * Same reading and checks as verificationPDFSignValue, but the result is returned locally as
     * JSON instead of being posted.
     */
    public void getPdfCheckSignParam(@NonNull File pdfSignFiles, @NonNull final Result.ResultListener resultListener) {
        String fileStr;
        if (pdfSignFiles == null || !pdfSignFiles.exists()) {
            resultListener.handleResult(new Result("IE1013", "待签章PDF不可为空"));
            return;
        }
        String fileName = pdfSignFiles.getName();
        if (TextUtils.isEmpty(fileName)) {
            resultListener.handleResult(new Result("IE1013", "待签章文件不是PDF格式"));
            return;
        } else {
            String[] nameParts = fileName.split("\\.");
            if (nameParts.length >= 1 && !nameParts[nameParts.length - 1].equals("pdf")) {
                resultListener.handleResult(new Result("IE1013", "待签章文件不是PDF格式"));
                return;
            }
        }
        if (IMSSdk.mPDFSize * 1024 < pdfSignFiles.length()) {
            resultListener.handleResult(new Result("IE1013", "签章PDF文件过大"));
            return;
        }
        try (FileInputStream fileInputStream = new FileInputStream(pdfSignFiles)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fileInputStream.read(b)) > 0) {
                bos.write(b, 0, n);
            }
            fileStr = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            resultListener.handleResult(new Result("IE1015", "读取签章PDF失败"));
            return;
        }
        if (TextUtils.isEmpty(fileStr)) {
            resultListener.handleResult(new Result("IE1014", "转换签章PDF失败"));
            return;
        }
        JSONObject param = new JSONObject();
        try {
            param.put("pdfdata", fileStr);
            // The JSON goes into the second argument of the two-argument form, as in
            // getSignedPDFDigest, not into the third argument used by getPDFDigestParam and
            // getSignedPDFParam.
            resultListener.handleResult(new Result("000000", param.toString()));
        } catch (JSONException e) {
            resultListener.handleResult(new Result("IE1036"));
        }

    }
}
