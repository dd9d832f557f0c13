package com.evvador.zhuzhou.ui;

import android.os.Bundle;

import com.evvador.zhuzhou.plugin.IBHttpPlugin;
import com.evvador.zhuzhou.plugin.ThirdAppPlugin;
import com.iflytek.hydra.framework.HydraActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The financial module's screen: the Hydra container for the page that the "param" JSON of
 * IBFFinancial.enterFinancial names in its "url", with the module's plugins registered.
 */
public class IBFMainActivity extends HydraActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerPlugin(IBHttpPlugin.class);
        registerPlugin(ThirdAppPlugin.class);
    }

    @Override
    protected String getUrl() {
        try {
            return new JSONObject(getIntent().getStringExtra("param")).optString("url");
        } catch (JSONException e) {
            return "";
        }
    }
}
