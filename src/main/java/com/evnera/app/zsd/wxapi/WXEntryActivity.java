/*
 * Serves both as the screen that starts WeChat or QQ actions and as the one WeChat calls back.
 * onCreate first lets the WeChat API claim an incoming answer. Otherwise type 10 sends a sign-in
 * request and closes, and any other type opens a SharePopup over this screen, whose dismissal
 * finishes it. share is static and is also called by WebActivity, and createApi builds and
 * registers an API object for the stored app id each time it is used.
 */
package com.evnera.app.zsd.wxapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evnera.app.zsd.R;
import com.evnera.app.zsd.bean.EventBusWXMessage;
import com.evnera.app.zsd.retrofit.client.ApiConfig;
import com.evnera.app.zsd.util.AppConstants;
import com.evnera.app.zsd.util.SharedPrefs;
import com.evnera.app.zsd.widget.SharePopup;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信入口: "type" 1 shares the app and 2 the link "title", "description", "url" through the share
 * sheet; 10 asks WeChat to sign in. WeChat answers here: a sign-in answer is posted as an
 * EventBusWXMessage with the auth code, or "cancel".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler, View.OnClickListener {
    private SharePopup sharePopup;
    private String title;
    private String description;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = createApi(this);
        // When WeChat started this screen with an answer, handleIntent routes it to onReq or
        // onResp, which finish the screen, and nothing below runs.
        if (api.handleIntent(getIntent(), this)) {
            return;
        }
        Intent intent = getIntent();
        // A missing type reads as 0 and, like 1, shares the app.
        int type = intent.getIntExtra("type", 0);
        if (type == 10) {
            SendAuth.Req req = new SendAuth.Req();
            // Asks for the user-info scope; the state string is returned along with WeChat's
            // answer.
            req.scope = "snsapi_userinfo";
            req.state = "zsd_login";
            // sendReq is false when the request cannot be handed to WeChat; cancel is then posted
            // at once, so whoever waits for a sign-in answer still gets one.
            if (!api.sendReq(req)) {
                Toast.makeText(this, R.string.wx_unavailable, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new EventBusWXMessage("cancel"));
            }
            // The screen closes right after sending; WeChat's answer arrives later through a new
            // instance, where handleIntent routes it to onResp.
            finish();
            return;
        }
        if (type == 2) {
            title = intent.getStringExtra("title");
            description = intent.getStringExtra("description");
            url = intent.getStringExtra("url");
        } else {
            title = getString(R.string.app_name);
            description = getString(R.string.share_app_description);
            url = ApiConfig.appUrl;
        }
        sharePopup = new SharePopup(this, this, this, this, this);
        // However the sheet closes, this see-through screen closes with it.
        sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        final View decorView = getWindow().getDecorView();
        // A PopupWindow can be shown only once the window is attached; posting to the decor view
        // defers this until after the first layout pass.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                sharePopup.showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    // One of the share sheet's targets.
    @Override
    public void onClick(View v) {
        // Shares first, then dismisses, which through the dismiss listener also finishes the
        // screen.
        share(this, v.getId(), title, description, url);
        sharePopup.dismiss();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Only sign-in answers are posted, while share answers just close the screen; any
            // error code, such as a user cancel or a denial, becomes cancel.
            EventBus.getDefault().post(new EventBusWXMessage(resp.errCode == BaseResp.ErrCode.ERR_OK
                    ? ((SendAuth.Resp) resp).code : "cancel"));
        }
        finish();
    }

    /** The WeChat API for the app id that MainActivity stored. */
    private static IWXAPI createApi(Context context) {
        String appId = (String) SharedPrefs.getValue(context, AppConstants.PARAM_KEY, "app_id_wx", "");
        // A fresh API object is built and registered with the stored app id on every call.
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
        return api;
    }

    /**
     * Shares a link to the target that a SharePopup view stands for: a WeChat friend or Moments
     * through the WeChat SDK, a QQ friend or QZone through that app's share screen.
     */
    public static void share(Activity activity, int targetId, String title, String description, String url) {
        if (targetId == R.id.weixin_share || targetId == R.id.pyq_share) {
            WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(url));
            message.title = title;
            message.description = description;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds gives each transaction its own string.
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = message;
            // weixin_share sends to a chat, pyq_share to Moments.
            req.scene = targetId == R.id.weixin_share ? SendMessageToWX.Req.WXSceneSession
                    : SendMessageToWX.Req.WXSceneTimeline;
            // false when the request could not be handed to WeChat, in which case only a toast
            // follows.
            if (!createApi(activity).sendReq(req)) {
                Toast.makeText(activity, R.string.wx_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any target other than the two WeChat ids goes through QQ: qq_friend to the QQ app,
            // every other id to QZone. The three parts are joined by newlines, and a null part
            // shows as the word null.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, title + "\n" + description + "\n" + url)
                    .setPackage(targetId == R.id.qq_friend ? "com.tencent.mobileqq" : "com.qzone");
            try {
                activity.startActivity(send);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.qq_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
