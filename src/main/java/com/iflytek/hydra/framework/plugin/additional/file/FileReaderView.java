package com.iflytek.hydra.framework.plugin.additional.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.mobilex.utils.OpenFile;
import com.tencent.smtt.sdk.TbsReaderView;

/**
 * Shows an office, pdf or text file in the X5 reader (TbsReaderView). Where the X5 SDK has no
 * reader, or the reader cannot open the file, the file goes to an app that views its type.
 */
public class FileReaderView extends FrameLayout implements TbsReaderView.ReaderCallback {
    private TbsReaderView mReaderView;

    public FileReaderView(Context context) {
        super(context);
        try {
            mReaderView = new TbsReaderView(context, this);
            addView(mReaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } catch (IllegalAccessError e) {
            HydraLog.e(e);
        }
    }

    public void show(String path) {
        String extension = FileUtils.getFileExtension(path).toLowerCase();
        if (mReaderView == null || !mReaderView.preOpen(extension, false)) {
            HydraLog.w("The X5 reader cannot open " + path);
            try {
                getContext().startActivity(OpenFile.getFileIntent(getContext(), path));
            } catch (ActivityNotFoundException e) {
                HydraLog.e(e);
            }
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(TbsReaderView.KEY_FILE_PATH, path);
        bundle.putString(TbsReaderView.KEY_TEMP_PATH, getContext().getCacheDir().getPath());
        mReaderView.openFile(bundle);
    }

    public void stop() {
        if (mReaderView != null) {
            mReaderView.onStop();
        }
    }

    @Override
    public void onCallBackAction(Integer action, Object args, Object result) {
    }
}
