/*
 * Gives page JavaScript basic host functions: closing the page, going back, network type, app and
 * device info, clipboard copy and binding or unbinding hardware keys. Each public method receives
 * a JsMessage from the bridge and reads its JSON parameters. It then acts on the hosting activity,
 * the web view or the clipboard, and answers through sendResult or sendError inherited from
 * HydraPlugin. Successful replies use code 10000 with a JSON string payload. A missing or empty
 * "content" is answered with 20004 and the parameter name, and an empty keycode array with 20003.
 */
package com.iflytek.hydra.framework.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraWebView;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.bean.AppInfo;
import com.iflytek.hydra.framework.plugin.bean.DeviceInfo;
import com.iflytek.mobilex.utils.ClipboardUtils;
import com.iflytek.mobilex.utils.NetworkUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础库插件
 */
public final class BasePlugin extends HydraPlugin {
	
	/**
	 * Used both as JSON parameter keys and as Intent extra keys in close, so the activity that
	 * receives the result reads the same names.
	 */
	public static final String PARAM_CALLBACK = "callback";
	public static final String PARAM_ARGUMENT = "arguments";
	
	private static final String PARAM_CONTENT = "content";
	
	private static final String PARAM_NETWORK = "network";

	public BasePlugin(HydraEngine engine) {
		super(engine);
	}
	
	/**
	 * A missing "callback" makes getString throw, and the error is swallowed, so callback stays ""
	 * and the activity just finishes. If "callback" is present but "arguments" is missing, the
	 * extras carry the callback with an empty arguments string.
	 */
	public void close(JsMessage message){
		JSONObject params = message.parameters;
		String callback = "";
		String arguments = "";
		try {
			callback = params.getString(PARAM_CALLBACK);
			arguments = params.getString(PARAM_ARGUMENT);
		} catch (JSONException e) {
		}
		if(TextUtils.isEmpty(callback)){
			mEngine.getWebViewContainer().getActivity().finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra(PARAM_CALLBACK, callback);
			intent.putExtra(PARAM_ARGUMENT, arguments);
			mEngine.getWebViewContainer().getActivity().setResult(Activity.RESULT_OK, intent);
			mEngine.getWebViewContainer().getActivity().finish();
		}
	}

	public void goBack(final JsMessage jsMessage){
		final HydraWebView webView = mEngine.getWebView();
	    // Posting with delay 0 moves the check to the web view's thread on a later pass. With no
	    // history nothing is sent back, so the page receives no reply.
	    webView.postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	    		if(webView.canGoBack()){
	    			webView.goBack();
	    			sendResult(jsMessage, JsResult.success());
	    		}
	    	}
	    }, 0);
	}
	
	/**
	 * 获取网络类型，并统一转成小写字符串
	 * 
	 * @param jsMessage
	 */
	public void getNetworkType(JsMessage jsMessage) {
		// Lowercasing with Locale.US keeps the value independent of the device language, so the
		// page gets {"network": "<type>"}.
		String network = NetworkUtils.getNetworkType(mEngine.getWebViewContainer().getActivity()).toLowerCase(Locale.US);
		JSONObject result = new JSONObject();
		try {
			result.put(PARAM_NETWORK, network);
		} catch (JSONException e) {
		}
		// If put fails, the reply is still code 10000 with an empty object "{}".
		sendResult(jsMessage, 10000, result.toString());
	}

	/**
	 * 获取App信息
	 * 
	 * @param jsMessage
	 */
	public void getAppInfo(JsMessage jsMessage) {
		sendResult(jsMessage, 10000, AppInfo.getDefaultAppInfo(mEngine.getWebViewContainer().getActivity()).toJSON().toString());
	}

	/**
	 * 获取设备相关信息
	 * 
	 * @param jsMessage
	 */
	public void getDeviceInfo(JsMessage jsMessage) {
		sendResult(jsMessage, 10000,DeviceInfo.getDefaultDeviceInfo(mEngine.getWebViewContainer().getActivity()).toJSON().toString());
	}

	/**
	 * 拷贝信息到剪贴板
	 * 
	 * @param jsMessage
	 */
	public void copy(JsMessage jsMessage) {
		JSONObject params = jsMessage.parameters;
		// isNull is true both for an absent key and for an explicit JSON null.
		if(params.isNull(PARAM_CONTENT)){
			sendResult(jsMessage, JsResult.error(mEngine.getWebViewContainer().getActivity(), 20004, PARAM_CONTENT));
			return;
		}
		String content = null;
		try {
			content = params.getString(PARAM_CONTENT);
		} catch (JSONException e) {
		}
		// An empty string passes the isNull check but is rejected here with the same 20004 error.
		if(TextUtils.isEmpty(content)){
			sendResult(jsMessage, JsResult.error(mEngine.getWebViewContainer().getActivity(), 20004, PARAM_CONTENT));
			return;
		}
		ClipboardUtils.copyToClipboard(mEngine.getWebViewContainer().getActivity(), content);
		sendResult(jsMessage, JsResult.success());
	}
	
	/**
	 * 绑定物理按键
	 * 
	 * @param jsMessage
	 */
	public void bindButton(JsMessage jsMessage) {
		JSONObject params = jsMessage.parameters;
		try {
			// A missing or non-array "keycode" throws and is only logged, so the page gets no
			// reply. An empty array is answered with 20003.
			JSONArray keycodes = params.getJSONArray("keycode");
			if (keycodes == null || keycodes.length() < 1) {
				sendError(jsMessage, 20003, "keycode");
				return;
			}
			JSONArray eventvalue = new JSONArray();
			for (int i = 0; i < keycodes.length(); i++) {
				// Each name is mapped through HydraConstants.getKeyCode, keeping order: a keycode
				// array of two names gives an EventValue array of two ints.
				int keyCode = HydraConstants.getKeyCode(keycodes.getString(i));
				eventvalue.put(keyCode);
			}
			// The keys are added to the incoming parameter object itself, so the reply echoes the
			// original fields plus EventType and EventValue.
			params.put("EventType", "KeyEvent");
			params.put("EventValue", eventvalue);
			// The third JsResult argument is 2 here and 3 in unbindButton; that value is the only
			// difference between the two methods.
			sendResult(jsMessage, new JsResult(10000, params.toString(), 2));
		} catch (JSONException e) {
			HydraLog.e(e);
		}
	}

	/**
	 * 解除绑定物理按键
	 * 
	 * @param jsMessage
	 */
	public void unbindButton(JsMessage jsMessage) {
		JSONObject params = jsMessage.parameters;
		try {
			JSONArray keycodes = params.getJSONArray("keycode");
			if (keycodes == null || keycodes.length() < 1) {
				sendError(jsMessage, 20003, "keycode");
				return;
			}
			JSONArray eventvalue = new JSONArray();
			for (int i = 0; i < keycodes.length(); i++) {
				int keyCode = HydraConstants.getKeyCode(keycodes.getString(i));
				eventvalue.put(keyCode);
			}
			params.put("EventType", "KeyEvent");
			params.put("EventValue", eventvalue);
			sendResult(jsMessage, new JsResult(10000, params.toString(), 3));
		} catch (JSONException e) {
			HydraLog.e(e);
		}
	}

}
