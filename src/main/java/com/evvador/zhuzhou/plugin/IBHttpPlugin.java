/*
 * Exposes an httpRequest call to the page's JavaScript bridge that encrypts a JSON payload, posts
 * it as a form field and decrypts the reply before answering the page. The constructor prepares a
 * gateway app object and remembers the hosting activity. httpRequest parses the "data" parameter,
 * encrypts it with SecureUtil.encrypt2 using the payload's own userKey, and sends it
 * asynchronously through OkHttp. Outcomes go back through sendResult or sendError on the same
 * JsMessage, either inline for bad input or from the OkHttp callback.
 */
package com.evvador.zhuzhou.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.evvador.zhuzhou.api.GatewayException;
import com.evvador.zhuzhou.api.HydraGatewayApp;
import com.evvador.zhuzhou.utils.IBLogger;
import com.evvador.zhuzhou.utils.secure.SecureUtil;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IBHttpPlugin extends HydraPlugin {
	private HydraGatewayApp app;
	private Activity mActivity;
	private static final IBLogger m_logger=IBLogger.getInstance(IBHttpPlugin.class.getName());
	/**
	 * A GatewayException from init is only printed, so the plugin is still built; mActivity then
	 * stays null because it is assigned after init.
	 */
	public IBHttpPlugin(HydraEngine mEngine) {
		super(mEngine);
		try {
			app=new HydraGatewayApp();
			app.init(mEngine.getWebViewContainer().getActivity(), mEngine.getWebViewContainer().getActivity().getPackageName());
			mActivity = mEngine.getWebViewContainer().getActivity();
		} catch (GatewayException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The target address comes from the "method" parameter. The timeout defaults to 30000 ms and
	 * is applied only as OkHttp's connect timeout.
	 */
	public void httpRequest(final JsMessage jsMessage) {
		JSONObject args = jsMessage.parameters;
		String url = args.has("method") ? args.optString("method") : "";
		final int timeout = args.has("timeout") ? args.optInt("timeout") : 30000;
		String data = args.has("data") ? args.optString("data") : "";
		m_logger.debug("加密前data长度"+data.length());
		JSONObject postData=null;
		// An absent or empty "data" skips the request and reports error 20004, naming the field.
		if (!TextUtils.isEmpty(data)) {
			try {
				// encrypt the request payload with the caller's userKey
				JSONObject genericRequest = new JSONObject(data);
				String userKey=genericRequest.optString("userKey");
				postData = SecureUtil.encrypt2(genericRequest,userKey);
				// args is the message's own parameter object, so the encrypted form replaces the
				// plain data there. The request body itself is built from postData below.
				args.put("data", postData.toString());
				m_logger.debug("加密后args:"+args);
			} catch (JSONException e) {
				e.printStackTrace();
				sendError(jsMessage, 20005);
				return;
			}
			OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("data", postData.toString());
			Request request = new Request.Builder().url(url).post(builder.build()).build();
			Call call=client.newCall(request);
			// enqueue returns at once, and the callbacks below run on an OkHttp worker thread, so
			// results are sent from off the UI thread.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					m_logger.debug("okhttp onFailure");
			        sendError(jsMessage, 99999, e.toString());	
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if(response==null) {
						sendResult(jsMessage, 20005, new Object[0].toString());
					} else {
						JSONObject resultObject=null;
						try {
							final ResponseBody body=response.body();
							if(body==null) {
								sendResult(jsMessage, 99999, new Object[]{"数据错误99998"}.toString());
							} else {
								final String strBody=body.string();
								m_logger.debug("body="+strBody);
								if(TextUtils.isEmpty(strBody)) {
									sendResult(jsMessage, 99999, "数据错误99997");
								} else {
									// The reply must itself be JSON. decrypt2 turns it into the
									// plain result object, and a null or empty object is reported
									// as 20005 instead of success.
									resultObject=SecureUtil.decrypt2(new JSONObject(strBody));
									if(resultObject!=null&&resultObject.length()>0) {
										JSONObject result=new JSONObject();
										result.putOpt("result", resultObject.toString());
										m_logger.debug("解密后返回数据："+result.toString());
										// Success sends the decrypted object's JSON text with code
										// 10000; the wrapping result object is only logged.
										sendResult(jsMessage, 10000, resultObject.toString());
									} else {
										sendError(jsMessage, 20005);
									}
								}
							}
						} catch (JSONException e) {
							m_logger.error("No value for responseResult");
							sendError(jsMessage, 20005);
						} catch (IOException e) {
							sendError(jsMessage, 99999, e.toString());
						}
					}
				}
			});
		} else {
			sendError(jsMessage, 20004, "data");
		}
	}
}
