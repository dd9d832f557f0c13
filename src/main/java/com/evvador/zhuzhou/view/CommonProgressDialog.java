package com.evvador.zhuzhou.view;

import android.app.ProgressDialog;
import android.content.Context;

/** The module's progress dialog (ThirdAppPlugin's download). */
public class CommonProgressDialog extends ProgressDialog {
    public CommonProgressDialog(Context context) {
        super(context);
    }
}
