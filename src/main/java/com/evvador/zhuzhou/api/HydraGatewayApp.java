/*
 * Sets up the gateway SDK's BaseApp for form-encoded POST requests. init first builds an OkHttp
 * client that trusts only the certificate shipped as the asset gateway.cer. It then copies app id,
 * secret, host, ports, stage and public key from string resources into the inherited fields.
 * request turns a JSON object into form fields and passes the call, callback and tag to the base
 * class's asyncInvoke. Any setup failure surfaces as a GatewayException with its own code.
 */
package com.evvador.zhuzhou.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evvador.zhuzhou.R;
import com.iflytek.fsp.shield.android.sdk.enums.Method;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiClient;
import com.iflytek.fsp.shield.android.sdk.http.ApiRequest;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.fsp.shield.android.sdk.http.BaseApp;
import com.iflytek.hydra.framework.HydraLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.Buffer;

import org.json.JSONObject;

public class HydraGatewayApp extends BaseApp {
    public static final String PATH = "path";
    public static final String PARAMS = "parameter";
    private String appName;
    private Context context;

    /**
     * Order matters: context must be stored before getSafeClient, because readCertification opens
     * the asset through it, and apiClient must exist before its OkHttp client is set. Throws
     * GatewayException on a missing or unreadable certificate, a TLS setup failure or a
     * non-numeric port.
     */
    public void init(Context context, String appName) {
        this.context = context;
        this.apiClient = new ApiClient();
        this.appName = appName;
        OkHttpClient okHttpClient = getSafeClient();
        apiClient.setOkHttpClient(okHttpClient);

        ConfigureParameter parameter = readConfigureParams(context);
        initConfigure(parameter);
    }

    /**
     * Must follow init, since it reads resources through the stored context; an empty or null path
     * throws before any request is built.
     */
    public void request(String path, JSONObject parameter, ApiCallback<ApiResponse> callback, Object tag) {
        if (TextUtils.isEmpty(path)) {
            throw GatewayException.createNoPathException();
        }
        ApiRequest apiRequest = new ApiRequest(context.getString(R.string.gateway_http_type), Method.POST, path, 0,
                "993ec72fa1ac493c981994906e5cf74e");
        // The JSON text is parsed back into a string-to-string map, so parameter is expected to be
        // a flat object whose entries become form fields.
        Map<String, String> map = new Gson().fromJson(parameter.toString(), new TypeToken<Map<String, String>>() {}.getType());

        apiRequest.setFormParams(map);
        asyncInvoke(apiRequest, callback, tag);
    }

    private void initConfigure(ConfigureParameter parameter) {
        this.appId = parameter.appId;
        this.appSecret = parameter.appSecret;
        this.host = parameter.host;
        this.httpPort = parameter.httpPort;
        this.httpsPort = parameter.httpsPort;
        this.stage = parameter.stage;
        this.publicKey = parameter.publicKey;
    }

    private ConfigureParameter readConfigureParams(Context context) {
        ConfigureParameter parameter = new ConfigureParameter();
        parameter.appId = context.getString(R.string.gateway_appId);
        parameter.appSecret = context.getString(R.string.gateway_appSecret);
        parameter.host = context.getString(R.string.gateway_host);
        try {
            // Ports are stored as text resources: "443" parses to 443, while "" or "443a" throws
            // NumberFormatException, which is reported as INCORRECT_CONFIGURE.
            parameter.httpPort = Integer.parseInt(context.getString(R.string.gateway_httpPort));
            parameter.httpsPort = Integer.parseInt(context.getString(R.string.gateway_httpsPort));
        } catch (NumberFormatException e) {
            throw GatewayException.createIncorrectConfigException();
        }
        parameter.stage = context.getString(R.string.gateway_stage);
        parameter.publicKey = context.getString(R.string.gateway_publicKey);
        Log.v("snail", "ConfigureParameter " + parameter.host);
        return parameter;
    }

    /**
     * Builds a TLS client whose trust store holds only the bundled certificate, so a server is
     * accepted only if its chain validates against it. Host names are still checked by OkHttp's
     * standard verifier, and every timeout is 120 seconds.
     */
    private OkHttpClient getSafeClient() {
        InputStream inputStream = readCertification();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore; without this, setCertificateEntry would
            // throw because the store is uninitialized.
            keyStore.load(null);
            // 右边这堆看起来好像很屌的样子，实际上就是生成证书
            keyStore.setCertificateEntry("0", cf.generateCertificate(inputStream));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return new OkHttpClient()
                    .newBuilder()
                    .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    })
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            // Any failure in the block, including a malformed certificate file, is reported as
            // SSL_INIT_FAIL rather than as a read error.
            throw GatewayException.createSSLInitException();
        } finally {
            // The stream is closed whether or not the client was built; a close failure is only
            // logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    HydraLog.e(String.valueOf(e));
                }
            }
        }
    }

    /**
     * Copies the whole asset into an in-memory okio buffer, closes the asset stream and returns a
     * stream that the caller must close. A missing asset gives CERTIFICATION_NOT_FOUND, and an
     * error while reading or closing gives CERTIFICATION_READ_ERROR.
     */
    private InputStream readCertification() {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("gateway.cer");
        } catch (IOException e) {
            throw GatewayException.createNoCertificationException();
        }
        try {
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            //根据输入的字节创建一个输入流
            InputStream cerInputStream = new Buffer().write(bytes).inputStream();
            inputStream.close();
            return cerInputStream;
        } catch (IOException e) {
            throw GatewayException.createCertificationReadException();
        }
    }
}
