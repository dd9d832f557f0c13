/*
 * Configures and runs signed, optionally encrypted API calls through an ApiClient. Connection and
 * key settings (host, ports, app id and secret, stage, public key) come from the setters and must
 * be in place before a call. handleRequest reads them to set host and port, encrypt requests whose
 * auth type is 1, and sign them. Each invoke wraps the caller's callback so that auth-type-1
 * responses are decrypted before delivery, and the typed form also converts the body to the
 * callback's type argument. asyncMultiInvokes fans requests out and gathers all results on a
 * background thread.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.iflytek.fsp.shield.android.sdk.exception.SdkClientException;
import com.iflytek.fsp.shield.android.sdk.util.CryptoUtils;
import com.iflytek.fsp.shield.android.sdk.util.RequestUtil;
import com.iflytek.fsp.shield.android.sdk.util.Util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class BaseApp {

    private static final String TAG = BaseApp.class.getName();

    protected ApiClient apiClient;
    // 应用ID / APPKEY
    protected String appId;
    // 对称密钥
    protected String appSecret;
    // 二方服务环境
    protected String stage;
    // 二方服务公钥
    protected String publicKey;
    // 二方服务地址
    protected String host;
    /**
     * Port used when the request scheme is "HTTP"; httpsPort is used for "HTTPS".
     */
    protected int httpPort;
    protected int httpsPort;

    public <T> void asyncInvoke(final ApiRequest apiRequest, final ApiCallback<T> callback, Object tag)
    {
        // A null request returns without any callback being called.
        if (apiRequest == null)
            return;

        handleRequest(apiRequest);

        apiClient.api(apiRequest, new ICallback() {
            @Override
            public void onDownloadProgress(ApiProgress apiProgress) {
                if (callback != null)
                {
                    callback.onDownloadProgress(apiProgress);
                }
            }

            @Override
            public void onHttpDone() {
                if (callback != null)
                {
                    callback.onHttpDone();
                }
            }

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                if (callback != null)
                {
                    // Decryption runs on the main thread inside the posted callback; if it fails,
                    // SdkClientException is thrown there and the caller's onSuccess is not
                    // reached.
                    apiResponse = handleResponse(apiResponse, apiRequest.getAuthType());
                    callback.onSuccess(apiResponse, convertResponse(apiResponse));
                }
            }

            @Override
            public void onFailed(ApiResponse apiResponse) {
                if (callback != null)
                {
                    apiResponse = handleResponse(apiResponse, apiRequest.getAuthType());
                    callback.onFailed(apiResponse);
                }
            }

            @Override
            public void onException(Exception ex) {
                if (callback != null)
                {
                    callback.onException(ex);
                }
            }

            private T convertResponse(ApiResponse apiResponse)
            {
                byte[] body = apiResponse.getBody();
                // The target type is read from the first generic interface of the callback's
                // class, so that class must directly implement a parameterized interface as its
                // first interface; otherwise this line throws.
                ParameterizedType pt = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
                Type type = pt.getActualTypeArguments()[0];
                Object object;
                try {
                    String res = new String(body, "UTF-8");
                    object = res;
                    // For String the decoded text is returned unchanged; any other type is parsed
                    // as JSON by fastjson. A null body, bad JSON or any other error yields null
                    // and is only logged.
                    if (type != String.class)
                        object = JSON.parseObject(res, type);
                } catch (Exception ex) {
                    object = null;
                    log(ex.getMessage());
                }

                return (T)object;
            }
        }, tag);
    }

    public void asyncMultiInvokes(List<ApiRequest> requestList, final MultiApiCallback callback, Object tag)
    {
        if (requestList == null || requestList.size() == 0)
            return;

        // Results are keyed by request index; each callback writes its entry and then releases one
        // permit, and that release lets the waiting thread see the write.
        final Map responseMap = new HashMap(requestList.size());
        final Semaphore semaphore = new Semaphore(0);

        for (int i=0; i<requestList.size(); i++)
        {
            // Requests are sent even when callback is null; their results are then stored but
            // never read.
            asyncInvoke(requestList.get(i), i, responseMap, semaphore, tag);
        }

        if (callback != null)
        {
            final List<ApiRequest> calledRequests = requestList;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread blocks until one permit per request has been released, e.g. three
                    // requests need three releases, in any order.
                    for (int i=0; i<calledRequests.size(); i++)
                        semaphore.acquireUninterruptibly();

                    List responseList = new ArrayList();
                    // Results are read back in request order regardless of the order they finish
                    // in; an entry is an ApiResponse for success or failure, or an Exception.
                    for (int key=0; key<calledRequests.size(); key++)
                        responseList.add(responseMap.get(key));

                    //execute callback
                    callback.onResponses(responseList);
                }
            }).start();
        }
    }

    /**
     * Bridges one request of a batch to the shared map and semaphore; progress and done events are
     * ignored, and each of the three outcome callbacks stores its result before releasing.
     */
    private void asyncInvoke(final ApiRequest request, final int index, final Map responseMap, final Semaphore semaphore, Object tag)
    {
        asyncInvoke(request, new ICallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                responseMap.put(index, apiResponse);
                semaphore.release();
            }

            @Override
            public void onFailed(ApiResponse apiResponse) {
                responseMap.put(index, apiResponse);
                semaphore.release();
            }

            @Override
            public void onException(Exception ex) {
                responseMap.put(index, ex);
                semaphore.release();
            }

            @Override
            public void onDownloadProgress(ApiProgress apiProgress) {

            }

            @Override
            public void onHttpDone() {

            }
        }, tag);
    }

    /**
     * Untyped variant used by batches: it prepares the request and decrypts responses the same way
     * as the public one, but passes the ApiResponse through without conversion.
     */
    private void asyncInvoke(final ApiRequest apiRequest, final ICallback callback, Object tag)
    {
        if (apiRequest == null)
            return;

        // 设置请求的二方服务地址，端口，环境, 并对请求加密，签名
        handleRequest(apiRequest);

        apiClient.api(apiRequest, new ICallback() {
            @Override
            public void onDownloadProgress(ApiProgress apiProgress) {
                if (callback != null)
                {
                    callback.onDownloadProgress(apiProgress);
                }
            }

            @Override
            public void onHttpDone() {
                if (callback != null)
                {
                    callback.onHttpDone();
                }
            }

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                if (callback != null)
                {
                    // 处理二方服务请求, 对响应数据解密
                    apiResponse = handleResponse(apiResponse, apiRequest.getAuthType());
                    callback.onSuccess(apiResponse);
                }
            }

            @Override
            public void onFailed(ApiResponse apiResponse) {
                if (callback != null)
                {
                    apiResponse = handleResponse(apiResponse, apiRequest.getAuthType());
                    callback.onFailed(apiResponse);
                }
            }

            @Override
            public void onException(Exception ex) {
                if (callback != null)
                {
                    callback.onException(ex);
                }
            }
        }, tag);
    }

    /**
     * Host is always set; the port is set only for a scheme of exactly "HTTP" or "HTTPS", and any
     * other scheme keeps its port. Signing is applied to the encrypted request when auth type is
     * 1, not to the original.
     */
    private ApiRequest handleRequest(ApiRequest apiRequest)
    {
        apiRequest.setHost(this.host);
        if ("HTTP".equals(apiRequest.getScheme()))
            apiRequest.setPort(this.httpPort);
        else if ("HTTPS".equals(apiRequest.getScheme()))
            apiRequest.setPort(this.httpsPort);

        // 如果是加密请求，先加密，再加签名
        ApiRequest sdkRequest = (apiRequest.getAuthType() == 1) ? RequestUtil.cryptRequest(apiRequest, this.publicKey) : apiRequest;
        // 加签名
        return RequestUtil.buildSdkRequest(sdkRequest, this.appId, this.appSecret, this.stage);
    }

    private ApiResponse handleResponse(ApiResponse apiResponse, int authType)
    {
        // Only auth-type-1 responses with both an S-Auth-RandomKey header and a non-empty body are
        // changed. The header value is decoded with the RSA public key to get the AES key, which
        // decrypts the body and replaces it. Any other response is returned untouched.
        if (authType == 1)
        {
            String randomKey = apiResponse.getHeaders().get("S-Auth-RandomKey");
            if (Util.isNotEmptyString(randomKey) && Util.isNotEmptyArray(apiResponse.getBody()))
            {
                try {
                    byte[] decryptArray = CryptoUtils.aesDecode(CryptoUtils.rsaPubDecode(this.publicKey, randomKey), apiResponse.getBody());
                    apiResponse.setBody(decryptArray);
                } catch (Exception ex) {
                    // A decryption error becomes an unchecked SdkClientException that carries the
                    // cause.
                    throw new SdkClientException("解密失败", ex);
                }
            }
        }

        return apiResponse;
    }

    private void log(String msg)
    {
        Log.d(TAG, msg);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * The ApiClient must be set before any invoke, since every call goes through it and a null
     * client makes the call throw.
     */
    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }
}
