/*
 * A Cordova plugin that connects the web layer to native screens and SDKs. Action strings passed
 * to execute open activities, run QR scanning, social login and sharing, file download, key-value
 * storage, ID-card OCR followed by face verification, and certificate download and signing.
 * Long-running actions park the caller's CallbackContext in mCallbackContext and finish it later
 * from an EventBus subscriber, an RxJava subscriber observing on the main thread, or an SDK
 * listener. Signing chains a permission request, a file download into mSignByte, a main-looper
 * Handler message, MD5 hashing, HunancaSign.rawSign and a server sync, and mSignType tells
 * downloadCert which signing path to resume after it fetches a certificate.
 */
package org.apache.cordova.nativeapi;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.com.talrenia.HunancaCert;
import cn.com.talrenia.HunancaSign;
import cn.com.brivotia.mobile.android.result.Result;

import com.alipay.sdk.app.OpenAuthTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evnera.app.zsd.retrofit.client.RetrofitClient;
import com.evnera.app.zsd.bean.EventBusWXMessage;
import com.evnera.app.zsd.bean.Response;
import com.evnera.app.zsd.bean.ca.BaseCAResponse;
import com.evnera.app.zsd.bean.ca.CABGInfo;
import com.evnera.app.zsd.bean.ca.CACertInfo;
import com.evnera.app.zsd.bean.ca.CASignInfo;
import com.evnera.app.zsd.bean.ca.CASyncInfo;
import com.evnera.app.zsd.bean.ca.CAUserInfo;
import com.evnera.app.zsd.bean.scan.EventBusScanMessage;
import com.evnera.app.zsd.bean.search.EventBusSearchMessage;
import com.evnera.app.zsd.bean.verify.FaceIdInfo;
import com.evnera.app.zsd.service.AppContext;
import com.evnera.app.zsd.service.FileDownloader;
import com.evnera.app.zsd.service.DownloadListener;
import com.evnera.app.zsd.ui.MediaControllerTestActivity;
import com.evnera.app.zsd.ui.ScanQrCodeActivity;
import com.evnera.app.zsd.ui.SearchActivity;
import com.evnera.app.zsd.ui.WebActivity;
import com.evnera.app.zsd.util.AppConstants;
import com.evnera.app.zsd.util.JsonUtils;
import com.evnera.app.zsd.util.Md5Utils;
import com.evnera.app.zsd.util.PermissionUtils;
import com.evnera.app.zsd.util.SharedPrefs;
import com.evnera.app.zsd.wxapi.WXEntryActivity;
import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.webank.mbank.ocr.WbCloudOcrSDK;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every call from the page, so the fields below carry state between actions
 * and across asynchronous callbacks.
 */
public class NativeApi extends CordovaPlugin {
    private final String TAG = "NativeApi";

    /**
     * Callback of the most recent action that replies asynchronously. Each later success or error
     * goes to whatever context is stored here when the event arrives, so starting a second such
     * action before the first completes sends the first's result to the second caller.
     */
    private CallbackContext mCallbackContext;
    /**
     * Created on the first execute call. getOrcId, synCa, getFile and getOneKeyFile add their
     * subscriptions here, and onDestroy clears it so pending network work is dropped.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     *************CA所需参数 start********************
     */
    private byte[] mSignByte;                   //签名文件的byte数组
    /**
     * Filled only by the verifyFace branch and read by getOrcId. getFile and getOneKeyFile read
     * the same preference into a local variable instead of using this field.
     */
    private String sessionId;                  //服务器接口校验标识
    /**
     * Selects what downloadCert does once a certificate arrives: 0 replies with certificate info,
     * 1 resumes signData, and 2 resumes oneKeySignData. synCa sets it back to 0 after a successful
     * sync.
     */
    private int mSignType;                         //签名类型
    /**
     * The identity and PIN are kept so that signData and oneKeySignData can call downloadCert when
     * no certificate exists. The PIN is also passed to rawSign and stored as user_id in each
     * CABGInfo.
     */
    private String mIdCardNo;
    private String mUserPIN;
    private String mUserName;
    private String mPhone;
    /**
     * mInterval holds the current time during the cooldown check. mIntervalEnd holds the time the
     * last face verification was launched or finished, and stays 0 until the first attempt, which
     * disables the cooldown.
     */
    private long mInterval;
    private long mIntervalEnd;
    /**
     * Face SDK options that openCloudFaceService copies into its Bundle. No action in this class
     * changes them.
     */
    private String color = "black";
    private boolean isShowSuccess = true;
    private boolean isShowFail = true;
    private boolean isRecordVideo = true;
    private boolean isEnableCloseEyes = false;
    private String compareType = "idCard";
    /**
     * The item id is sent with every synCa request. mFileAddress is the single path used by
     * getFile in binary signing.
     */
    private String mItemId;
    private String mFileAddress;
    /**
     * The batch input is replaced by Gson on each batchCASign call. The entry at mCertNum is the
     * file currently being fetched and signed, and its fileID labels the matching CASyncInfo.
     */
    private ArrayList<CASignInfo> mFileAddressDatas = new ArrayList<>();                       //存储需要签名的数据  - 原文
    /**
     * Holds one entry per signed file in batch mode, a fileID plus its signature. It is serialized
     * to JSON and returned to the web layer after a successful sync.
     */
    private ArrayList<CASyncInfo> mFGDatas = new ArrayList<>();                    //存储需要传到后台的前景数据  - 签名详情
    /**
     * Holds certificate, hash, signature and PIN for each signed file, serialized as the synCa
     * request body. Both signing actions clear it first, so entries from earlier runs are not
     * resent.
     */
    private ArrayList<CABGInfo> mBGDatas = new ArrayList<>();                      //存储需要传到后台的后景数据  - 签名证书

    /**
     * Index into mFileAddressDatas of the file in progress. oneKeySignData advances it, and it is
     * reset to 0 both when a batch starts and after the last file is signed.
     */
    private int mCertNum = 0;                                //签名证书下标
    /**
     ************* CA所需参数 end********************
     */

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Lazy creation here means the container exists before any branch below starts a network
        // request.
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }

        // Every action, including the storage ones, is refused with a toast while the SDK flag is
        // false. Returning false makes Cordova treat the action as not handled.
        if (!AppContext.sdkInitialized) {
            Toast.makeText(cordova.getActivity(), "" + AppContext.resultId + "初始化未成功，请检查网络或者重新初始化", Toast.LENGTH_LONG).show();
            return false;
        }

        // The branch reads all five keys with getString and getBoolean, which throw JSONException
        // when a key is missing, so callers must supply every field. No reply is sent through the
        // callback.
        if (action.equals("showHtml")) {
            JSONObject jsonObject = args.getJSONObject(0);

            String url = jsonObject.getString("url");
            String bg_color = jsonObject.getString("bg_color");
            boolean isRefresh = jsonObject.getBoolean("isRefresh");
            boolean isShare = jsonObject.getBoolean("isShare");
            String shareContent = jsonObject.getString("shareContent");

            Intent intent = new Intent(cordova.getActivity(), WebActivity.class);
            intent.putExtra("LoadURL", url);
            intent.putExtra("isRefresh", isRefresh);
            intent.putExtra("isShare", isShare);
            intent.putExtra("shareContent", shareContent);
            intent.putExtra("bg_color", bg_color);
            cordova.getActivity().startActivity(intent);
            return true;
        }

        // The isRegistered guard avoids the exception EventBus throws when the same subscriber
        // registers twice. The scan result returns through getScanMessage.
        if (action.equals("scanQrCode")) {
            mCallbackContext = callbackContext;
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            scan();
            return true;
        }

        // Fire-and-forget: the activity receives type 1 and no result is reported back.
        if (action.equals("shareApp")) {
            Intent intent = new Intent(cordova.getActivity(), WXEntryActivity.class);
            intent.putExtra("type", 1);
            cordova.getActivity().startActivity(intent);
            return true;
        }

        // Type 10 starts the login flow in WXEntryActivity, and the outcome arrives as an
        // EventBusWXMessage handled by getWXMessage.
        if (action.equals("loginWithWX")) {
            mCallbackContext = callbackContext;
            if (!EventBus.getDefault().isRegistered(this))  //加上判断
            {
                EventBus.getDefault().register(this);
            }

            Intent intent = new Intent(cordova.getActivity(), WXEntryActivity.class);
            intent.putExtra("type", 10);
            cordova.getActivity().startActivity(intent);
            return true;
        }

        // The result is delivered by openAuthCallback, which reads mCallbackContext, so the
        // context must be stored before the task starts.
        if (action.equals("loginWithAli")) {
            mCallbackContext = callbackContext;
            loginWithAli();

            return true;
        }

        // Type 2 tells WXEntryActivity to share the given title, description and url. No reply is
        // sent.
        if (action.equals("shareUrl")) {
            JSONObject jsonObject = args.getJSONObject(0);

            String title = jsonObject.getString("title");
            String description = jsonObject.getString("description");
            String url = jsonObject.getString("url");

            Intent intent = new Intent(cordova.getActivity(), WXEntryActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("title", title);
            intent.putExtra("description", description);
            intent.putExtra("url", url);

            cordova.getActivity().startActivity(intent);
            return true;
        }

        // The recognition result comes back as an EventBusSearchMessage through getSearchMessage.
        if (action.equals("searchWav")) {
            mCallbackContext = callbackContext;
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            Intent intent = new Intent(cordova.getActivity(), SearchActivity.class);
            cordova.getActivity().startActivity(intent);

            return true;
        }

        // The callback is answered from the download listener, not from this method, which returns
        // true at once.
        if (action.equals("downloadFile")) {
            JSONObject jsonObject = args.getJSONObject(0);

            final String fileUrl = jsonObject.getString("fileUrl");
            jsonObject.getBoolean("isOpen");

            // The listener is attached before the permission request, so it is in place whenever
            // start runs. start is called only after the storage permission is granted.
            final FileDownloader manager = new FileDownloader(cordova.getActivity(), fileUrl);

            manager.setListener(new DownloadListener() {
                @Override
                public void onPrepare() {
                }

                @Override
                public void onSuccess(String path) {
                    // The reply text includes the saved path returned by the downloader.
                    callbackContext.success("下载成功：" + path);
                    Toast.makeText(cordova.getActivity(), "下载成功" + path, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailed(Throwable e) {
                    callbackContext.error("下载失败");
                }
            });

            // If the permission is denied, only a settings dialog is shown and the download never
            // starts.
            PermissionUtils.from(cordova.getActivity())
                    .requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new PermissionUtils.PermissionCallback() {
                                @Override
                                public void onAllGranted() {
                                    manager.start();
                                }

                                @Override
                                public void onDenied(@NonNull String[] deniedPermissions) {
                                    PermissionUtils.showInstallPermissionDialog(cordova.getActivity());
                                }
                            });
            return true;
        }

        /************************** 人脸识别 ***********************************/
        if (action.equals("verifyFace")) {
            mCallbackContext = callbackContext;
            // Cooldown check. For example, with mIntervalEnd = 1,000,000 and the time now
            // 1,045,000, the gap of 45,000 ms is not above 60,000, so the toast is shown. At
            // 1,061,000 the gap is 61,000 and verification proceeds. A gap of exactly 60,000 is
            // still rejected.
            if (mIntervalEnd > 0) {
                mInterval = System.currentTimeMillis();
                if (mInterval - mIntervalEnd > 60 * 1000) {
                    sessionId = (String) SharedPrefs.getValue(cordova.getContext(), AppConstants.PARAM_KEY, AppConstants.SESSION_ID_KEY, "");
                    // OCR only starts when a non-empty session id is stored, because getOrcId
                    // sends it to the server.
                    if (sessionId != null && sessionId.length() > 0) {     // 已登录
                        getOrcId();
                    }
                } else {
                    Toast.makeText(cordova.getActivity(), "认证过于频繁，请一分钟后再试！", Toast.LENGTH_SHORT).show();
                }
            } else {
                // This is the first attempt since the plugin was created (mIntervalEnd is 0), so
                // no cooldown applies.
                sessionId = (String) SharedPrefs.getValue(cordova.getContext(), AppConstants.PARAM_KEY, AppConstants.SESSION_ID_KEY, "");
                if (sessionId != null && sessionId.length() > 0) {     // 已登录
                    getOrcId();
                }
            }
            return true;
        }

        /**
         *********************************************************************
         *                     以下是数字CA功能方法
         *********************************************************************
         */
        if ("downloadCACert".equals(action)) {                 //下载证书
            Log.d(TAG, "downloadCACert");
            mCallbackContext = callbackContext;
            mSignType = 0;
            // The first argument object is mapped onto CAUserInfo. Its id card number, name,
            // mobile number and PIN feed downloadCert.
            CAUserInfo userInfo = JsonUtils.fromJsonObject(args.getJSONObject(0), CAUserInfo.class);
            // An existing certificate short-circuits the download. mSignType 0 means downloadCert
            // would only reply with certificate info anyway.
            if (checkCertExist()) {
                callbackContext.success("证书已下载");
            } else {
                downloadCert(userInfo.getIdCardNo(), userInfo.getUserName(), userInfo.getMobileNo(), userInfo.getCertPIN());
            }
            return true;
        }

        if ("deleteCACert".equals(action)) {                   //删除证书
            Log.d(TAG, args.toString());
            if (checkCertExist()) {
                HunancaCert hunancaCert = new HunancaCert();
                // The outcome is shown as a toast and logged. The Cordova callback is not
                // completed by this branch.
                hunancaCert.deleteCert(AppContext.appKey, AppContext.appCode, new Result.ResultListener() {
                    @Override
                    public void handleResult(Result result) {

                        Toast.makeText(cordova.getActivity(), result.getResultID() + result.getResultDesc(), Toast.LENGTH_LONG).show();
                        Log.e("==deleteCert", "================" + result.getResultID() + result.getResultDesc());
                    }
                });
            }
            return true;
        }

        // Binary signing of one file. The fields set here are read later by getFile, signData,
        // downloadCert and synCa, after several asynchronous hops.
        if ("signCABinary".equals(action)) {                  //二进制证书签名
            mCallbackContext = callbackContext;
            mSignType = 1;
            mUserPIN = args.getJSONObject(0).getString("userpin");
            mFileAddress = args.getJSONObject(0).getString("fileAddress");
            mIdCardNo = args.getJSONObject(0).getString("idCardNo");
            mUserName = args.getJSONObject(0).getString("userName");
            mPhone = args.getJSONObject(0).getString("mobileNo");
            mItemId = args.getJSONObject(0).getString("itemID");

            // Clearing first means the sync body later holds only this file's entry.
            if (mBGDatas != null)
                mBGDatas.clear();

            getFileWithPermission();
            return true;
        }

        if ("batchCASign".equals(action)) {                      // CA证书批量签名

            mCallbackContext = callbackContext;
            mSignType = 2;
            mIdCardNo = args.getJSONObject(0).getString("idCardNo");
            mUserName = args.getJSONObject(0).getString("userName");
            mPhone = args.getJSONObject(0).getString("mobileNo");
            mUserPIN = args.getJSONObject(0).getString("userpin");
            // fileAddress arrives as a string containing a JSON array, which Gson parses below
            // into CASignInfo entries.
            String fileAddressArray = args.getJSONObject(0).getString("fileAddress");
            mItemId = args.getJSONObject(0).getString("itemID");

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<CASignInfo>>() {
            }.getType();
            // The list must be non-empty, because getOneKeyFile reads entry mCertNum, starting at
            // index 0.
            mFileAddressDatas = gson.fromJson(fileAddressArray, type);

            if (mFGDatas != null)
                mFGDatas.clear();
            if (mBGDatas != null)
                mBGDatas.clear();

            // Resetting the index here guarantees the batch starts at the first file even if an
            // earlier batch stopped partway.
            mCertNum = 0;

            getOneKeyFileWithPermission();
            return true;
        }

        // The value is stored by saveSession, which ignores empty data. No reply is sent.
        if (action.equals("setSessionAttribute")) {
            JSONObject jsonObject = args.getJSONObject(0);
            String key = jsonObject.getString("key");
            String data = jsonObject.getString("data");

            saveSession(key, data);
            return true;
        }

        if (action.equals("removeSessionAttribute")) {
            // This action takes the key as a plain string argument, not as an object.
            String key = args.getString(0);

            if (SharedPrefs.contains(cordova.getActivity(), key, AppConstants.PARAM_KEY)) {
                SharedPrefs.remove(cordova.getActivity(), AppConstants.PARAM_KEY, key);
            }
            return true;
        }

        if (action.equals("clearSessionAttribute")) {
            SharedPrefs.clear(cordova.getActivity(), AppConstants.PARAM_KEY);
            return true;
        }

        // The reply is the map's toString text, not a JSON object.
        if (action.equals("getSessionAttribute")) {
            Map<String, ?> allEntries = SharedPrefs.getAll(cordova.getActivity(), AppConstants.PARAM_KEY);
            if (allEntries != null) {
                callbackContext.success(allEntries.toString());
            } else {
                callbackContext.error("无数据");
            }
            return true;
        }

        // The result is reported only through success or error, with no payload on success.
        if (action.equals("containsSessionAttribute")) {
            String key = args.getString(0);

            if (SharedPrefs.contains(cordova.getActivity(), key, AppConstants.PARAM_KEY)) {
                callbackContext.success();
            } else {
                callbackContext.error("本地无改参数");
            }
            return true;
        }

        // All four fields are required, since getString and getBoolean throw when a key is absent.
        if (action.equals("videoPlayer")) {
            String videoUrl = args.getJSONObject(0).getString("videoUrl");
            String coverUrl = args.getJSONObject(0).getString("coverUrl");
            boolean isPlay = args.getJSONObject(0).getBoolean("isPlay");
            boolean isFullScreen = args.getJSONObject(0).getBoolean("isFullScreen");

            Intent intent = new Intent(cordova.getActivity(), MediaControllerTestActivity.class);
            intent.putExtra("videoUrl", videoUrl);
            intent.putExtra("coverUrl", coverUrl);
            intent.putExtra("isPlay", isPlay);
            intent.putExtra("isFullScreen", isFullScreen);

            cordova.getActivity().startActivity(intent);
            return true;
        }
        // Unknown actions return false, which Cordova reports as an invalid action.
        return false;
    }

    /**
     * The callback gets the message back on success. A null or empty message produces an error
     * instead of a toast.
     */
    private void showToast(String message, CallbackContext callbackCtx) {
        if (message != null && message.length() > 0) {
            Toast toast = Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT);
            toast.show();
            callbackCtx.success(message);
        } else {
            callbackCtx.error("Expected one non-empty string argument.");
        }
    }

    /**
     * 扫码页面
     */
    public void scan() {
        // The scanner activity opens only after camera permission is granted. Its result reaches
        // getScanMessage through EventBus.
        PermissionUtils.from(cordova.getActivity())
                .requestPermissions(new String[]{
                                Manifest.permission.CAMERA},
                        new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onAllGranted() {
                                Intent intent = new Intent(cordova.getActivity(), ScanQrCodeActivity.class);
                                cordova.getActivity().startActivity(intent);
                            }

                            @Override
                            public void onDenied(@NonNull String[] deniedPermissions) {
                                PermissionUtils.showCameraPermissionDialog(cordova.getActivity());
                            }
                        });
    }

    /**
     * A "cancel" message becomes an error reply, and any other message is treated as the scanned
     * text and returned as content under the "scanResult" key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getScanMessage(EventBusScanMessage event) {

        if (event.getMessage().equals("cancel")) {
            BaseCAResponse baseResponse = new BaseCAResponse(AppConstants.FILE_TYPE_IMAGE, null, AppConstants.ACTION_PICTURE, "退出扫码界面，扫码失败");
            mCallbackContext.error(JsonUtils.responseToJson(baseResponse, "scanResult"));
        } else {
            BaseCAResponse baseResponse = new BaseCAResponse(AppConstants.NONE, event.getMessage(), -1, null);
            mCallbackContext.success(JsonUtils.responseToJson(baseResponse, "scanResult"));
        }
        // Unregistering removes every subscription of this instance, including the WX and search
        // handlers, so a later action must register again.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getSearchMessage(EventBusSearchMessage event) {

        // A "cancel" message means the search screen was left without a result.
        if (event.getMessage().equals("cancel")) {
            mCallbackContext.error("终止识别");
        } else {
            mCallbackContext.success(event.getMessage());
        }
        EventBus.getDefault().unregister(this);
    }


    /**
     * 获取orcId(通过orcId来启动OCR进行身份证识别)
     */
    public void getOrcId() {
        // Requests the verification parameters with type "ocr" on an IO thread and handles them on
        // the main thread, where toasts and UI calls are allowed.
        Disposable disposable = RetrofitClient.getInstance()
                .createApiService()
                .getFaceIdByType(sessionId, "ocr")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FaceIdInfo>() {
                    @Override
                    public void accept(final FaceIdInfo faceIdInfo) {
                        if (faceIdInfo != null) {
                            // Code 1000 is treated as success, but a non-empty errorMsg still
                            // stops the flow with a toast. The callback is only completed on a
                            // network error.
                            if (faceIdInfo.getCode() == 1000) {
                                if (faceIdInfo.getErrorMsg() != null && faceIdInfo.getErrorMsg().length() > 0) {
                                    Toast.makeText(cordova.getActivity(), faceIdInfo.getErrorMsg(), Toast.LENGTH_SHORT).show();
                                } else {
                                    openCloudORCService(faceIdInfo);
                                }

                            } else {
                                Toast.makeText(cordova.getActivity(), faceIdInfo.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A network failure both shows a toast and fails the pending callback.
                        Toast.makeText(cordova.getActivity(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                        mCallbackContext.error("网络异常，请检查网络！");
                    }
                });

        // Adding the subscription lets onDestroy cancel it if the plugin is destroyed before the
        // server answers.
        mCompositeDisposable.add(disposable);
    }

    /**
     * 开始OCR
     */
    public void openCloudORCService(final FaceIdInfo faceIdInfo) {
        // The same FaceIdInfo drives both the OCR step here and the face step in
        // openCloudFaceService, so the order number and signature values must stay valid across
        // both SDK sessions.
        Bundle data = new Bundle();

        //2.将获取到的orderNo，appId,apiVersion，nonce，userId，sign信息传入InputData对象  用于唤起SDK并传入相关参数。
        WbCloudOcrSDK.InputData inputData = new WbCloudOcrSDK.InputData(
                faceIdInfo.getOrderNo(),
                faceIdInfo.getOpenApiAppId(),
                faceIdInfo.getOpenApiAppVersion(),
                faceIdInfo.getOpenApiNonce(),
                faceIdInfo.getOpenApiUserId(),
                faceIdInfo.getOpenApiSign(),
                "ip",
                "gps"
        );


        //3.配置主题色等参数
        data.putSerializable("inputData", inputData);
        // Display options for the OCR screen, passed through the Bundle keys the SDK reads.
        data.putString("title_bar_color", "#409eff");
        data.putString("title_bar_content", "身份证识别");
        data.putString("water_mask_text", "仅供本次业务使用");       //水印文字
        data.putLong("scan_time", 20000);           //扫描时间
        data.putLong("ocr_flag", 1);

        //4、启动OCR SDK
        WbCloudOcrSDK.getInstance().init(cordova.getActivity(), data, new WbCloudOcrSDK.OcrLoginListener() {
            @Override
            public void onLoginSuccess() {
                // The scan screen starts only after the SDK login succeeds, and it reports back
                // through onFinish.
                WbCloudOcrSDK.getInstance().startActivityForOcr(cordova.getActivity(), new WbCloudOcrSDK.IDCardScanResultListener() {
                    @Override
                    public void onFinish(String ocrCode, String ocrMsg) {
                        // A code of "0" is treated as a successful scan. The scanned card number
                        // is then compared with faceIdInfo's id number, ignoring case, and face
                        // verification starts only when they match.
                        if ("0".equals(ocrCode)) {
                            // 验证OCR返回的身份证号码与发起认证的身份证号一致才去唤起活体认证。
                            if (faceIdInfo.getIdNo().equalsIgnoreCase(WbCloudOcrSDK.getInstance().getResultReturn().cardNum)) {
                                // 验证成功
                                Toast.makeText(cordova.getActivity(), "身份证匹配成功,正在启动人脸识别！", Toast.LENGTH_SHORT).show();
                                openCloudFaceService(faceIdInfo);

                            } else {
                                // 验证失败
                                Toast.makeText(cordova.getActivity(), "验证失败！请使用本人身份证！(" + WbCloudOcrSDK.getInstance().getResultReturn().cardNum + ")", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // 识别失败
                            Toast.makeText(cordova.getActivity(), "识别失败！请使用有效证件！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal);
            }

            @Override
            public void onLoginFailed(String errorCode, String errorMsg) {
                // "-20000" gets a parameter-error message, and every other login failure shows the
                // code and message. The Cordova callback is not completed on these paths.
                if (errorCode.equals("-20000")) {
                    Toast.makeText(cordova.getActivity(), "传入参数有误！" + errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(cordova.getActivity(), "登录OCR sdk失败！errorCode= " + errorCode + " ;errorMsg=" + errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }


    /**
     * 启动微众刷脸能力
     */
    public void openCloudFaceService(FaceIdInfo faceIdInfo) {
        // The face SDK receives the FaceIdInfo values with the REFLECTION mode and the licence
        // key, plus the option fields set at class level.
        Bundle data = new Bundle();
        //2.将获取到的faceId，orderNo， appId，apiVersion，nonce，userId，sign等信息传入InputData
        WbCloudFaceVerifySdk.InputData inputData = new WbCloudFaceVerifySdk.InputData(
                faceIdInfo.getFaceId(),
                faceIdInfo.getOrderNo(),
                "ip",
                "gps",
                faceIdInfo.getOpenApiAppId(),
                faceIdInfo.getOpenApiAppVersion(),
                faceIdInfo.getOpenApiNonce(),
                faceIdInfo.getOpenApiUserId(),
                faceIdInfo.getOpenApiSign(),
                FaceVerifyStatus.Mode.REFLECTION,
                faceIdInfo.getKeyLicence()
        );
        //3.配置其他参数
        data.putBoolean("showSuccessPage", isShowSuccess);
        // "videoCheck" is always false, whatever the other options hold.
        data.putBoolean("showFailPage", isShowFail);
        data.putString("colorMode", color);
        data.putBoolean("videoUpload", isRecordVideo);
        data.putBoolean("videoCheck", false);
        data.putBoolean("enableCloseEyes", isEnableCloseEyes);
        data.putString("compareType", compareType);
        data.putSerializable("inputData", inputData);

        // The cooldown clock starts at launch, so an attempt abandoned before the SDK answers
        // still blocks retries for a minute.
        mIntervalEnd = System.currentTimeMillis();

        //4.启动微众刷脸SDK
        WbCloudFaceVerifySdk.getInstance().initSdk(cordova.getActivity(), data, new WbCloudFaceVeirfyLoginListner() {
            @Override
            public void onLoginSuccess() {
                Log.i(TAG, "onLoginSuccess");
                // Verification runs only after initSdk reports a successful login, and the result
                // arrives in onFinish.
                WbCloudFaceVerifySdk.getInstance().startWbFaceVeirifySdk(cordova.getActivity(), new WbCloudFaceVeirfyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // A null result is reported as an unknown error. A failed result passes
                        // the SDK's reason text to the web layer.
                        if (result != null) {
                            if (result.isSuccess()) {
                                // Success restarts the cooldown from the finish time, not from the
                                // launch time.
                                mIntervalEnd = System.currentTimeMillis();
                                Log.d(TAG, "刷脸成功! liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity());
                                mCallbackContext.success();
                            } else {
                                mCallbackContext.error("认证失败!" + result.getError().getReason());
                            }
                        } else {
                            mCallbackContext.error("认证失败!(未知错误)");
                            Log.e(TAG, "sdk返回结果为空！");
                        }
                    }
                });
            }

            @Override
            public void onLoginFailed(WbFaceError error) {
                // A login failure also restarts the cooldown and fails the callback before
                // deciding which toast to show.
                mIntervalEnd = System.currentTimeMillis();
                mCallbackContext.error("认证失败!");
                if (error != null) {
                    Log.d(TAG, "登录失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());
                    // The "WBFaceErrorDomainParams" domain gets a parameter-error toast, and other
                    // domains show the SDK's description.
                    if (error.getDomain().equals("WBFaceErrorDomainParams")) {
                        Toast.makeText(cordova.getActivity(), "传入参数有误！" + error.getReason(), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(cordova.getActivity(), "登录刷脸sdk失败！" + error.getDesc(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "sdk返回error为空！");
                }
            }
        });
    }

    /**
     * 申请存储权限后获取批量签名的文件
     */
    public void getOneKeyFileWithPermission() {
        // Batch variant of the permission gate. After it is granted, getOneKeyFile fetches the
        // file at mCertNum.
        PermissionUtils.from(cordova.getActivity())
                .requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onAllGranted() {
                                getOneKeyFile();
                            }

                            @Override
                            public void onDenied(@NonNull String[] deniedPermissions) {
                                PermissionUtils.showInstallPermissionDialog(cordova.getActivity());
                            }
                        });
    }

    /**
     * 申请存储权限后获取待签名的文件
     */
    public void getFileWithPermission() {
        // Single-file permission gate. After it is granted, getFile downloads mFileAddress into
        // mSignByte.
        PermissionUtils.from(cordova.getActivity())
                .requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onAllGranted() {
                                getFile();
                            }

                            @Override
                            public void onDenied(@NonNull String[] deniedPermissions) {
                                PermissionUtils.showInstallPermissionDialog(cordova.getActivity());
                            }
                        });
    }

    /**
     * 签名操作，并返回签名结果
     */
    private void signData() {
        //mSignByte  签名的文件 （Byte数组）
        if (checkCertExist()) {

            // The file bytes are hashed with Md5Utils, and the hash string, not the file, is what
            // gets signed and stored as data. A null hash ends the flow silently.
            String signData = Md5Utils.md5(mSignByte);
            if (signData == null)
                return;

            HunancaSign hunancaSign = new HunancaSign();
            // rawSign signs the UTF-8 bytes of the hash string with the user PIN. Result ID
            // "10000" is the only value treated as success.
            hunancaSign.rawSign(signData.getBytes(), mUserPIN, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (result.getResultID().equals("10000")) {
                        String sign = result.getResultData();
                        CABGInfo bgInfo = new CABGInfo();

                        // getBase64Cert is called on two fresh HunancaCert objects, once to check
                        // the result ID and once to read the data.
                        if (new HunancaCert().getBase64Cert().getResultID().equals("10000")) {
                            bgInfo.setCert(new HunancaCert().getBase64Cert().getResultData().toString());
                            bgInfo.setData(signData);
                            bgInfo.setSign(sign);
                            bgInfo.setUser_id(mUserPIN);

                            // In binary signing mBGDatas was cleared by the action, so the body
                            // normally holds just this one entry.
                            mBGDatas.add(bgInfo);

                            // Gson escapes characters such as '=' by default, so disabling HTML
                            // escaping keeps the certificate's Base64 padding and the signature
                            // literal in the request.
                            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                            String signLink = gson.toJson(mBGDatas);

                            // Only the signature string is passed on as the success payload for
                            // the web layer.
                            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), signLink);
                            //验证本地证书接口
                            synCa(body, sign);
                        } else {
                            mCallbackContext.error("获取证书64失败");
                        }
                    } else {
                        // A rawSign failure reports its result ID.
                        mCallbackContext.error("签名失败" + result.getResultID());
                    }
                }
            });

        } else {
            //证书不存在，先下载证书
            downloadCert(mIdCardNo, mUserName, mPhone, mUserPIN);
        }
    }

    /**
     * 批量签名操作，并返回签名结果
     */
    private void oneKeySignData() {

        //mSignByte  签名的文件 （Byte数组）
        if (checkCertExist()) {

            // Runs once per file in the batch, each time on the bytes that getOneKeyFile just
            // stored in mSignByte for entry mCertNum.
            String signData = Md5Utils.md5(mSignByte);
            if (signData == null)
                return;

            HunancaSign hunancaSign = new HunancaSign();
            hunancaSign.rawSign(signData.getBytes(), mUserPIN, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (result.getResultID().equals("10000")) {
                        String sign = result.getResultData();
                        CABGInfo bgInfo = new CABGInfo();

                        if (new HunancaCert().getBase64Cert().getResultID().equals("10000")) {
                            bgInfo.setCert(new HunancaCert().getBase64Cert().getResultData().toString());
                            bgInfo.setData(signData);
                            bgInfo.setSign(sign);
                            bgInfo.setUser_id(mUserPIN);

                            CASyncInfo fgInfo = new CASyncInfo();
                            // The fileID is read from the current entry before any change to
                            // mCertNum, so the signature is paired with the right file.
                            fgInfo.setFileID(mFileAddressDatas.get(mCertNum).getFileID());
                            fgInfo.setSign(sign);
                            mFGDatas.add(fgInfo);
                            mBGDatas.add(bgInfo);

                            // Loop step. With 3 files, signing index 0 moves to 1 and index 1
                            // moves to 2. At index 2 the test 2 < 2 fails, so the batch is
                            // submitted.
                            if (mCertNum < mFileAddressDatas.size() - 1) {
                                mCertNum++;
                                getOneKeyFile();
                            } else {
                                // Resetting the index here leaves the plugin ready for the next
                                // batch, even if the sync below fails.
                                mCertNum = 0;
                                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                String signLink = gson.toJson(mBGDatas);
                                String frontGround = gson.toJson(mFGDatas);

                                // The background list is the request body. The foreground list,
                                // fileID plus signature per file, becomes the success payload
                                // after the sync.
                                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), signLink);
                                //验证本地证书接口
                                synCa(body, frontGround);
                            }
                        } else {
                            mCallbackContext.error("获取证书64失败");
                        }
                    } else {
                        mCallbackContext.error("签名失败" + result.getResultID());
                    }
                }
            });

        } else {
            //证书不存在，先下载证书
            downloadCert(mIdCardNo, mUserName, mPhone, mUserPIN);
        }
    }

    /**
     * Clearing the disposables cancels pending requests whose subscribers would otherwise touch
     * the activity and callback after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * CA证书签名验证
     *
     * @param body     上传后台的签名数据
     * @param fileSign 验证成功后回调的签名信息
     */
    private void synCa(RequestBody body, final String fileSign) {
        // The server checks the uploaded signing data for mItemId. Only code 1000 counts as
        // success and forwards fileSign to the web layer.
        Disposable disposable = RetrofitClient.getInstance()
                .createApiService()
                .synCa(body, mItemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) {
                        if (response != null) {
                            if (response.getCode() == 1000) {
                                // Resetting the signing type means a later certificate download,
                                // without a signing action, only reports certificate info.
                                mSignType = 0;
                                mCallbackContext.success(fileSign);
                            } else {
                                mCallbackContext.error("CA证书验证失败");
                                Toast.makeText(cordova.getActivity(), response.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Toast.makeText(cordova.getActivity(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                        mCallbackContext.error("网络异常，请检查网络！");
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * requestDoubleCert is called with the app key and code from AppContext. On success the flow
     * continues according to mSignType, so signing that was waiting for a certificate resumes with
     * the mSignByte it already downloaded.
     */
    private void downloadCert(String idCardNo, String userName, String mobileNo, String userpin) {
        final HunancaCert hunancaCert = new HunancaCert();
        hunancaCert.requestDoubleCert(AppContext.appKey, AppContext.appCode, idCardNo, userName, mobileNo, userpin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (result.getResultID().equals("10000")) {
                    Log.d(TAG, "下载成功");
                    if (mSignType == 1) {
                        signData();
                    } else if (mSignType == 2) {
                        oneKeySignData();
                    } else {
                        // mSignType 0 means the downloadCACert action, which only needs
                        // confirmation that the certificate is now present.
                        CACertInfo certInfo = new CACertInfo(AppConstants.NONE, null, -1, null);
                        mCallbackContext.success(JsonUtils.certInfoToJson(certInfo, null));
                    }
                } else {
                    Log.e("==checkPIN", "================" + result.getResultID() + result.getResultDesc());
                    // The failure reply carries the SDK's result ID.
                    mCallbackContext.error("CA证书下载失败" + result.getResultID());
                }
            }
        });
    }

    /**
     * 获取待签名的文件
     */
    private void getFile() {
        // The session id is read fresh from storage for each download rather than taken from the
        // sessionId field.
        String sessionId = (String) SharedPrefs.getValue(cordova.getContext(), AppConstants.PARAM_KEY, AppConstants.SESSION_ID_KEY, "");
        Disposable disposable = RetrofitClient.getInstance()
                .createApiService()
                .downloadFile(sessionId, "show", mFileAddress, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody response) throws IOException {
                        if (response != null) {
                            // 得到的文件返回
                            mSignByte = response.bytes();
                            // bytes() reads the whole body into memory. Message 2 then makes the
                            // Handler run signData on the main looper.
                            if (mSignByte != null) {
                                mHandler.sendEmptyMessage(2);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Toast.makeText(cordova.getActivity(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                        mCallbackContext.error("网络异常，请检查网络！");
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * 获取批量签名中当前下标的文件
     */
    private void getOneKeyFile() {
        // The path comes from the batch entry at mCertNum, so the index must already point at the
        // file to sign.
        String sessionId = (String) SharedPrefs.getValue(cordova.getContext(), AppConstants.PARAM_KEY, AppConstants.SESSION_ID_KEY, "");
        Disposable disposable = RetrofitClient.getInstance()
                .createApiService()
                .downloadFile(sessionId, "show", mFileAddressDatas.get(mCertNum).getFileAddress(), "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody response) throws IOException {
                        if (response != null) {
                            // 得到的文件返回
                            mSignByte = response.bytes();
                            if (mSignByte != null) {
                                // Message 1 routes to oneKeySignData, which either fetches the
                                // next file or submits the batch.
                                mHandler.sendEmptyMessage(1);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Toast.makeText(cordova.getActivity(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                        mCallbackContext.error("网络异常，请检查网络！");
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * The cert helper is created on each call, so the check always reflects the certificate
     * currently stored by the SDK.
     */
    private boolean checkCertExist() {
        HunancaCert hunancaCert = new HunancaCert();
        return hunancaCert.checkCertExist();
    }


    //保存参数到本地
    private void saveSession(String key, String sessionId) {
        // Empty data is only logged and never stored, so an existing value for the key is kept.
        if (TextUtils.isEmpty(sessionId)) {
            Log.d(TAG, "sessionId is null");
        } else {
            // Whether the key exists or not, the end state is the same: the key maps to the new
            // value.
            if (SharedPrefs.contains(cordova.getContext(), key, AppConstants.PARAM_KEY)) {    // 存在参数
                String value = (String) SharedPrefs.getValue(cordova.getContext(), AppConstants.PARAM_KEY, key, "");
                if (TextUtils.isEmpty(value)) {
                    SharedPrefs.putValue(cordova.getContext(), AppConstants.PARAM_KEY, key, sessionId);
                } else {
                    SharedPrefs.remove(cordova.getContext(), AppConstants.PARAM_KEY, key);
                    SharedPrefs.putValue(cordova.getContext(), AppConstants.PARAM_KEY, key, sessionId);
                }
            } else {
                SharedPrefs.putValue(cordova.getContext(), AppConstants.PARAM_KEY, key, sessionId);
            }
        }
    }

    /**
     * "cancel" means authorization was stopped, and any other message is returned as the login
     * result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getWXMessage(EventBusWXMessage event) {

        if (event.getMessage().equals("cancel")) {
            mCallbackContext.error("终止授权");
        } else {
            mCallbackContext.success(event.getMessage());
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * The params map carries the authorization URL that OpenAuthTask opens. The result is
     * delivered to openAuthCallback.
     */
    public void loginWithAli() {
        Map<String, String> params =new HashMap<>();

        params.put("url","https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=YOUR_ALIPAY_APP_ID&scope=auth_user&state=init");
        OpenAuthTask openAuthTask=new OpenAuthTask(cordova.getActivity());
        // "__zsdloginwithali__" is passed as the task's scheme argument, and the final true is the
        // SDK's flag for the auth call.
        openAuthTask.execute("__zsdloginwithali__", OpenAuthTask.BizType.AccountAuth, params, openAuthCallback, true);
    }

    /**
     * The Handler runs on the main looper, so both signing paths run on the UI thread in a later
     * message-loop turn, after the download subscriber has returned.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.N)
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1 and 2 are the what values posted by getOneKeyFile and getFile. Other values are
            // ignored.
            switch (msg.what) {
                case 1: {
                    // 批量签名
                    oneKeySignData();
                    break;
                }
                case 2: {
                    // 二进制签名
                    signData();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 第三方授权登录回调
     */
    final OpenAuthTask.Callback openAuthCallback = new OpenAuthTask.Callback() {
        @Override
        public void onResult(int status, String result, Bundle extras) {
            // The status argument is ignored, and success depends only on a non-empty "auth_code"
            // in extras. Null extras give an error reply.
            Object authCode = extras != null ? extras.get("auth_code") : null;
            String code = authCode != null ? authCode.toString() : null;
            // A non-empty code is returned as the plain success payload.
            if (code != null && code.length() > 0) {
                mCallbackContext.success(code);
            } else {
                mCallbackContext.error("授权失败");
            }
        }
    };
}
