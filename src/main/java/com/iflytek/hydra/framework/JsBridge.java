/*
 * Turns console messages prefixed "iflytek:" into plugin calls and sends results back to the page
 * by running callback JavaScript. handleJsMessage parses a message and posts execNative to the
 * WebView, which finds the plugin, records it as running and calls, through reflection, its public
 * method named by the action that takes a JsMessage. Plugins report back through execJs, whose
 * status decides whether the callback is called, kept or destroyed; register and unregister
 * results store callbacks under "type_value" keys in mKeepingCallbacks, which sendKeyEvent and
 * sendEvent scan to deliver key and engine events. Each statement is wrapped in try/catch and run
 * by evaluateJs or a javascript: URL, depending on API level.
 */
package com.iflytek.hydra.framework;

import android.os.Build;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎中处理js bridge相关的内容，每一个引擎实例一个bridge，一个bridge持有一个插件管理器
 */
public class JsBridge {
    private static final String MESSAGE_PREFIX = "iflytek:";

    private static final String HYDRA_DESTROY_METHOD = "hydra.callbackDestroy";
    private static final String CROODS_DESTROY_METHOD = "croods.callbackDestroy";
    /**
     * First slot is the callback expression, second its argument; callbackId "cb1" with result
     * {"a":1} gives "try{cb1({"a":1});}catch(error){}", so a script error in the page is
     * swallowed.
     */
    private static final String JS_STATEMENT = "try{%s(%s);}catch(error){}";

    private HydraEngine mEngine;
    private PluginManager mPluginManager;

    /**
     * One message per event key; a key registered again replaces the earlier message (see
     * handleEventMsg).
     */
    private ConcurrentHashMap<String, JsMessage> mKeepingCallbacks = new ConcurrentHashMap<>();

    JsBridge (HydraEngine engine) {
        mEngine = engine;
        // The plugin manager is taken from the engine once, so the engine must hold it before the
        // bridge is built.
        mPluginManager = mEngine.getPluginManager();
    }

    /**
     * 处理js的消息传递
     * @return true 如果是符合要求的bridge消息
     */
    boolean handleJsMessage(String consoleMessage) {
        // Any prefixed message counts as handled, even if parsing yields null; execNative logs
        // that case.
        if (consoleMessage.startsWith(MESSAGE_PREFIX)) {
            final JsMessage message = JsMessage.parseFromMessage(consoleMessage.substring(MESSAGE_PREFIX.length()), mEngine.getJsVersion());
            // Posting runs the plugin later on the WebView's message queue instead of inside the
            // console callback.
            mEngine.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    execNative(message);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * 在本地执行某个方法, 并且会执行回调，根据结果来决定是否要销毁callback
     */
    private void execNative(JsMessage jsMsg) {
        if (jsMsg == null) {
            HydraLog.e("js Message is null");
            return;
        }
        // An unknown service gets error 50001 and its callback is destroyed; nothing is recorded
        // as running.
        HydraPlugin plugin = mPluginManager.getPlugin(jsMsg.service);
        if (plugin == null) {
            HydraLog.e("Cannot find plugin:" + jsMsg.service);
            execJsCallback(jsMsg.callbackId, JsResult.error(mEngine.getWebViewContainer().getActivity(), 50001, jsMsg.service));
            destroyCallback(jsMsg);
            return;
        }
        // Recorded before the call so the plugin's later execJs can remove it; on failure it is
        // removed here instead.
        mPluginManager.saveRunningPlugin(plugin, jsMsg);
        try {
            invokePlugin(plugin, jsMsg);
        } catch (NoSuchMethodException e) {
            HydraLog.e("Can not find method with plugin: " + jsMsg.service
                + " action: " + jsMsg.action + ", error: " + e);
            execJsCallback(jsMsg.callbackId, JsResult.error(mEngine.getWebViewContainer().getActivity(), 50002, jsMsg.action + e.getMessage()));
            mPluginManager.removeRunningPlugin(plugin, jsMsg);
            destroyCallback(jsMsg);
        } catch (Exception e) {
            HydraLog.e("Plugin " + jsMsg.service
                + " execute " + jsMsg.action + " failed." , e);
            execJsCallback(jsMsg.callbackId, JsResult.error(mEngine.getWebViewContainer().getActivity(), 99999, jsMsg.action + e.getMessage()));
            mPluginManager.removeRunningPlugin(plugin, jsMsg);
            destroyCallback(jsMsg);
        }
    }

    /**
     * 根据方法名称反射执行方法，在反射执行的异常中抛出具体的异常信息
     */
    private void invokePlugin(HydraPlugin plugin, JsMessage jsMsg) throws Exception {
        String action = jsMsg.action;
        Method method = null;
        try {
            // getMethod finds only public methods, inherited ones included, with exactly one
            // JsMessage parameter.
            method = plugin.getClass().getMethod(action, JsMessage.class);
        } catch (NoSuchMethodException e) {
            HydraLog.d("Try method (JsMessage jsMsg) fail with plugin: " + plugin + ", jsMsg: " + jsMsg);
        }
        if (method != null) {
            HydraLog.d("Match method (JsMessage jsMsg) with plugin: " + plugin + ", jsMsg: " + jsMsg);
            if (!method.isAccessible()) {
                // A public method on a class that is not public can still be inaccessible through
                // reflection, so access is forced.
                method.setAccessible(true);
            }
            try {
                method.invoke(plugin, jsMsg);
            } catch (Exception e) {
                throw e;
            }
            return;
        }
        throw new NoSuchMethodException("No such method: " + action
            + " (JsMessage jsMsg), found in plugin: " + plugin + ", with jsMsg: " + jsMsg);
    }

    /**
     * 执行js侧的事件，注意：这里的方法会判断本次事件是存储还是消解还是处理中各种情况
     */
    void execJs(HydraPlugin plugin, JsMessage jsMsg, JsResult jsResult) {
        // Status 1 calls the callback and keeps everything; 0 calls it, then drops the plugin and
        // callback; 2 skips the call, stores the callback per event key; 3 calls it, then destroys
        // both the current and the stored callback; any other status only calls the callback.
        String callbackID = jsMsg.callbackId;
        int status = jsResult.status;

        // 状态：0 结束，1 运行中，2 注册事件，3 注销事件
        if (status != 2) {
            execJsCallback(callbackID, jsResult);
        }

        if (status == 1) {
            HydraLog.d("Plugin return running status, do nothing");

        } else if (status == 0) {
            // 执行结束后无论成功与失败，都移除插件并销毁callback
            HydraLog.d("Plugin return status finish, remove plugin and destroy callback");
            mPluginManager.removeRunningPlugin(plugin, jsMsg);
            destroyCallback(jsMsg);

        } else if (status == 2 || status == 3){
            mPluginManager.removeRunningPlugin(plugin, jsMsg);
            try {
                // Example: msg {"EventType":"KeyEvent","EventValue":["4","24"]} with status 2
                // stores the same message under "KeyEvent_4" and "KeyEvent_24"; a missing or empty
                // array uses "KeyEvent_".
                JSONObject jsonObject = new JSONObject(jsResult.msg);
                String eventType = jsonObject.optString("EventType");
                JSONArray eventValues = jsonObject.optJSONArray("EventValue");
                if (eventValues == null || eventValues.length() < 1) {
                    String eventTag = generateEventKey(eventType, "");
                    handleEventMsg(status, eventTag, jsMsg);
                } else {
                    for (int i = 0; i < eventValues.length(); ++i) {
                        String eventTag = generateEventKey(eventType, eventValues.getString(i));
                        handleEventMsg(status, eventTag, jsMsg);
                    }
                }
            } catch (JSONException e) {
                // On bad JSON the plugin is already removed, but the callback is neither stored
                // nor destroyed.
                e.printStackTrace();
            }
        }
    }

    /**
     * For registration, an older different message under the same key has its JS callback
     * destroyed; the same message registered again is kept. For unregistration the current
     * message's callback is always destroyed, plus the stored one if present.
     */
    private void handleEventMsg(int status, String eventTag, JsMessage jsMsg) {
        if (status == 2) {
            HydraLog.d("Plugin return status register, saving callback, eventTag: " + eventTag);
            JsMessage old = mKeepingCallbacks.remove(eventTag);
            if (old != null && old != jsMsg) {
                destroyCallback(old);
                HydraLog.w("Register event with same type and value, destroy last one, eventTag: " + eventTag +
                    ", oldMsg: " + old.parameters + ", newMsg: " + jsMsg.parameters);
            }
            mKeepingCallbacks.put(eventTag, jsMsg);
        } else {
            destroyCallback(jsMsg);
            JsMessage last = mKeepingCallbacks.remove(eventTag);
            if (last == null) {
                HydraLog.w("Plugin return status unregister, but the event not registered, eventTag: " + eventTag);
            } else {
                HydraLog.d("Plugin return status unregister, destroy the registered callback and current callback");
                destroyCallback(last);
            }
        }
    }

    /**
     * 处理键盘事件对于插件的处理方式
     * @return 是否有已注册的回调处理了该事件
     */
    boolean sendKeyEvent(InputEvent keyEvent) {
        // An empty map returns false at once, so the event goes to normal handling.
        if (mKeepingCallbacks == null || mKeepingCallbacks.size() < 1) {
            return false;
        }
        boolean ret = false;
        for (Map.Entry<String, JsMessage> messages : mKeepingCallbacks.entrySet()) {
            if (keyEvent instanceof KeyEvent) {
                // Back key (code 4) gives "KeyEvent_4"; map keys are unique, so at most one stored
                // callback fires, and it fires for every KeyEvent with that code since the key
                // action is not checked.
                String keyEventTag = generateEventKey("KeyEvent", String.valueOf(((KeyEvent) keyEvent).getKeyCode()));
                if (keyEventTag.equals(messages.getKey())) {
                    // If building the JSON fails, the success result is sent with its default
                    // message.
                    JsResult result = JsResult.success();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("action", HydraConstants.getKeyStr(((KeyEvent) keyEvent).getKeyCode()));
                        result.msg = jsonObject.toString();
                    } catch (JSONException ignore) {}
                    execJsCallback(messages.getValue().callbackId, result);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * 处理特殊事件对于插件的处理方式
     * @return 是否有已注册的回调处理了该事件
     */
    public boolean sendEvent(HydraEvent hydraEvent) {
        if (mKeepingCallbacks == null || mKeepingCallbacks.size() < 1) {
            return false;
        }
        boolean isHandled = false;
        for (Map.Entry<String, JsMessage> messages : mKeepingCallbacks.entrySet()) {
            // Built from the event type and code, matching keys stored by a plugin's register
            // result.
            String keyEventTag = generateEventKey(hydraEvent.getType(), hydraEvent.getEventCode());
            if (keyEventTag.equals(messages.getKey())) {
                JsResult result = JsResult.success();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", hydraEvent.getEventName());
                    result.msg = jsonObject.toString();
                } catch (JSONException ignore) {}
                execJsCallback(messages.getValue().callbackId, result);
                isHandled = true;
            }
        }
        return isHandled;
    }


    /**
     * Example: ("KeyEvent", "4") gives "KeyEvent_4"; a null type is appended as the text "null".
     */
    private static String generateEventKey(String eventType, String action) {
        StringBuilder builder = new StringBuilder();
        builder.append(eventType).append("_").append(action);
        return builder.toString();
    }

    /**
     * 执行js侧的callback方法，该方法会有每一步执行的结果的结果码。
     */
    private void execJsCallback(String callbackID, JsResult result) {
        // The callback ID is inserted as the function to call and the result JSON as its single
        // argument.
        String execJsStr = String.format(JS_STATEMENT, callbackID, result.toJSONStr());
        HydraLog.d("Execute js to invoke the callback with callbackID:" + callbackID + ", js: " + execJsStr);
        excecuteJs(execJsStr);
    }

    /**
     * 销毁js侧的callback方法
     * ps: js侧的销毁后，该对象如果被存储于插件内部，对于callback的调用将不会造成效果
     */
    private void destroyCallback(JsMessage jsMsg) {
        if (jsMsg == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // A message without a version is treated as hydra; any version not recognised as hydra
        // uses the croods destroy function.
        if (jsMsg.version == null || HydraVersion.isHydra(jsMsg.version)) {
            stringBuilder.append(String.format(JS_STATEMENT, HYDRA_DESTROY_METHOD, jsMsg.callbackId));
        } else {
            stringBuilder.append(String.format(JS_STATEMENT, CROODS_DESTROY_METHOD, jsMsg.callbackId));
        }
        String execJsStr = stringBuilder.toString();
        HydraLog.d("Execute js to destroy the callback with js: " + execJsStr);
        excecuteJs(execJsStr);
    }

    /**
     * 执行js代码，此处针对不同的版本对于js代码执行做了兼容处理
     */
    private void excecuteJs(String execJsStr) {
        // Below KitKat there is no evaluateJs path, so the code runs by loading a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mEngine.evaluateJs(execJsStr);
        } else {
            mEngine.loadUrl("javascript:" + execJsStr);
        }
    }
}
