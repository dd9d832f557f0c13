/*
 * Shows one file full screen in a FileReaderView. getFileIntent stores the path under the "path"
 * extra, and launch starts the activity with that intent. onCreate wraps the view in a FrameLayout
 * that fills the window and passes the path from the intent to the view. onDestroy stops the view.
 */
package com.iflytek.hydra.framework.plugin.additional.file;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * 用来接收主界面传递过来的 intent 并且启动 View
 */

public class FileReaderActivity extends Activity {
    private FileReaderView mDocumentReaderView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDocumentReaderView = new FileReaderView(this);
        FrameLayout frameLayout = new FrameLayout(this);
        // Pads the content away from the system bars.
        frameLayout.setFitsSystemWindows(true);
        // Animates changes to the layout's children.
        frameLayout.setLayoutTransition(new LayoutTransition());
        setContentView(frameLayout);
        // Added after setContentView, sized to fill the whole frame.
        frameLayout.addView(mDocumentReaderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The extra may be null if the activity was started without it, and it is passed on
        // unchanged.
        mDocumentReaderView.show(getIntent().getStringExtra("path"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mDocumentReaderView) {
            mDocumentReaderView.stop();
        }
    }

    public static void launch(Context context, String path) {
        context.startActivity(getFileIntent(context, path));
    }

    public static Intent getFileIntent(Context context, String path) {
        Intent intent = new Intent(context, FileReaderActivity.class);
        Bundle bundle = new Bundle();
        // This key must match the one onCreate reads with getStringExtra.
        bundle.putString("path", path);
        intent.putExtras(bundle);
        return intent;
    }
}
