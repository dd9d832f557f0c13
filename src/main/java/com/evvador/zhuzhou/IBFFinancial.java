/*
 * Opens IBFMainActivity from the given activity and hands it the JSON object as a string extra
 * named "param"; LOGIN is a shared, mutable static string.
 */
package com.evvador.zhuzhou;

import android.app.Activity;
import android.content.Intent;

import com.evvador.zhuzhou.ui.IBFMainActivity;

import org.json.JSONObject;

public class IBFFinancial {
    public static String LOGIN = "";

    public static void enterFinancial(Activity activity, JSONObject jsonObject) {
        Intent intent = new Intent(activity, IBFMainActivity.class);
        intent.putExtra("param", jsonObject.toString());
        activity.startActivity(intent);
    }
}
