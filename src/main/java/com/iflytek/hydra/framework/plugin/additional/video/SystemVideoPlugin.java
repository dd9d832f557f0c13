/*
 * Plays a video in a VideoPlayView laid over the web page, for pages that call play(). The view is
 * added on top of the WebView when the WebView's parent is a FrameLayout. It sits at full width
 * with a height of 9/16 of the screen width, and goes full screen in landscape. play() stores the
 * calling JsMessage in mPlayVideoJsMessage, and later the error or close listener replies to it. A
 * storage permission check may defer playback until onRequestPermissionsResult replays the saved
 * url. mPrevOrientation holds the activity orientation captured at construction and is restored
 * when the video closes.
 */
package com.iflytek.hydra.framework.plugin.additional.video;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.iflytek.croods.utils.ScreenUtils;
import com.iflytek.croods.video.VideoPlayView;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在网页容器上层播放视频
 */
public class SystemVideoPlugin extends HydraPlugin {

    private VideoPlayView mVideoView;
    private ViewGroup mRootView;
    /**
     * Height-to-width ratio for the small view: a 1080-pixel-wide screen gives (int)(1080 ×
     * 0.5625) = 607 pixels of height.
     */
    private float mVideoRatio = 9.0f / 16;
    private int mViewHeight;
    private int mViewWidth;
    private static String TAG = "SystemVideoPlugin";
    private JsMessage mPlayVideoJsMessage;
    private String url;
    private int REQUEST_CODE_READ_EXTERNAL = 101;
    /**
     * -1 is the platform's unspecified orientation, so restoring it after onPageChanged hands
     * orientation back to the system.
     */
    private int mPrevOrientation = -1;

    public SystemVideoPlugin(HydraEngine engine) {
        super(engine);
        init();
    }

    private void init() {
        // Captured before the view is attached, because attaching may expand the video and change
        // orientation; the close listener restores this value.
        mPrevOrientation = mEngine.getWebViewContainer().getActivity()
            .getRequestedOrientation();
        mRootView = (ViewGroup)((ViewGroup)mEngine.getWebView())
            .getParent();
        mVideoView = new VideoPlayView(mRootView.getContext(),
            null);
        // Back in landscape leaves full screen, and back in portrait closes the video; in any
        // other orientation the key is not consumed and falls through to normal handling.
        mVideoView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mEngine.getWebViewContainer().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        //全屏变小屏
                        mVideoView.resetScreen();
                        return true;
                    } else if (mEngine.getWebViewContainer().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        //关闭视频
                        mVideoView.closeVideo();
                        return true;
                    }
                }

                return false;
            }
        });

        mRootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // The pending message is cleared after its error is sent, so the close that follows cannot
        // also send a success for the same call.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mPlayVideoJsMessage != null) {
                    sendError(mPlayVideoJsMessage, 99999, what + "/" + extra);
                    mPlayVideoJsMessage = null;
                }
                // -1010 is the media player's unsupported-format code; any other extra value is
                // shown as a missing file or source.
                if (extra == -1010) {
                    Toast.makeText(mEngine.getWebViewContainer().getActivity(), "视频格式不支持",
                            Toast.LENGTH_SHORT).show();
                    //关闭视频
                    mVideoView.closeVideo();
                } else {
                    Toast.makeText(mEngine.getWebViewContainer().getActivity(), "文件或者视频源不存在",
                            Toast.LENGTH_SHORT).show();
                    //关闭视频
                    mVideoView.closeVideo();
                }
                // Returning true marks the error as handled, so the media player does not go on to
                // report completion.
                return true;
            }
        });
        // The stored message is not cleared here, so each later close of the view replies to the
        // same message again.
        mVideoView.setOnVideoCloseListener(new VideoPlayView.OnVideoCloseListener() {
            @Override
            public void onVideoClose() {
                if (mPlayVideoJsMessage != null) {
                    sendResult(mPlayVideoJsMessage, JsResult.success());
                }
                //退出时，系统栏设置默认
                ScreenUtils.dimStatusAndNavBar(mEngine.getWebViewContainer().getActivity(), false);
                //设置为上次的方向。
                mEngine.getWebViewContainer().getActivity().setRequestedOrientation(
                    mPrevOrientation);
            }
        });

        attachVodkaIfNeed();
    }

    /**
     * The message is stored before validation so that the permission, error and close callbacks
     * can reply to this call.
     */
    public void play(JsMessage jsMessage) throws JSONException {
        mPlayVideoJsMessage = jsMessage;
        JSONObject jsonObject = jsMessage.parameters;
        if (jsonObject == null || TextUtils.isEmpty(jsonObject.getString("url"))) {
            sendError(jsMessage, 20004, "url");
            return;
        }
        if (jsonObject.has("title")) {
            mVideoView.setTitle(jsonObject.getString("title"));
        }
        if (jsonObject.has("url")) {
            url = jsonObject.getString("url");
            mVideoView.setVideoUri(Uri.parse(url));
        } else {
            sendError(jsMessage, 20004);
            return;
        }

        // When storage permission has to be requested, playback waits for
        // onRequestPermissionsResult; full-screen expansion and the running reply still happen
        // now.
        if (!isPermissionRequested()) {
            mVideoView.play();
        }

        if (jsonObject.has("isFullScreen") && jsonObject.getBoolean("isFullScreen")) {
            mVideoView.expandScreen();
        }

        // This only reports that playback started; the final success or error comes later from the
        // close or error listener.
        sendResult(jsMessage, JsResult.running());
    }

    private void attachVodkaIfNeed() {
        // The overlay needs a FrameLayout parent to stack over the WebView; otherwise the view is
        // never added and play() has nothing visible to show.
        if (!isRootWrapped()) {
            UnicLog.i(TAG, "Cannot create VideoView.");
            return;
        }
        // Passing 0,0 makes initViewSize size the view from the screen width instead of explicit
        // dimensions.
        initViewSize(0, 0);
        FrameLayout.LayoutParams
            lp =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mViewHeight);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        mRootView.addView(mVideoView, lp);
        mVideoView.setBackgroundColor(Color.BLACK);
        mVideoView.bringToFront();
        // If the activity was already landscape at construction, the video starts in full screen
        // to match.
        if (mPrevOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mVideoView.expandScreen();
        }
    }

    public boolean isRootWrapped() {
        return mRootView instanceof FrameLayout;
    }

    private void initViewSize(int width, int height) {
        if (width > 0 && height > 0) {
            mViewWidth = width;
            mViewHeight = height;
        } else {
            int[] screenSize = ScreenUtils.getScreenSize(mEngine.getWebViewContainer().getActivity());
            mViewWidth = screenSize[0];
            mViewHeight = (int)(screenSize[0] * mVideoRatio);
        }
    }

    private boolean isPermissionRequested() {
        // Runtime permission checks apply from Android M on; on earlier versions this always
        // returns false and play() starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = mEngine.getWebViewContainer().getActivity().checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(REQUEST_CODE_READ_EXTERNAL, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onContainerPaused() {
        mVideoView.onPause();
    }

    @Override
    public void onContainerResumed() {
        mVideoView.onResume();
    }

    @Override
    public void onContainerConfigurationChanged(Configuration newConfig) {
        // Landscape fills the parent; portrait goes back to full width at the ratio-based height
        // from initViewSize.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //全屏
            FrameLayout.LayoutParams
                lp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mVideoView.setLayoutParams(lp);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //小屏
            FrameLayout.LayoutParams
                lp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mViewHeight);
            mVideoView.setLayoutParams(lp);
        }
    }

    @Override
    public void onPageChanged(String url) {
        super.onPageChanged(url);
        //网页切换时，销毁VideoView
        mVideoView.onDestroy();
        mVideoView.closeVideo();
        // Cleared so that a later close restores the unspecified orientation rather than the one
        // captured for the previous page.
        mPrevOrientation = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_CODE_READ_EXTERNAL == requestCode) {
            // The request code alone does not identify the permission, so only the first grant
            // result is checked. Playback restarts from the saved url, and a denial replies 60004
            // to the pending play call.
            if (grantResults.length > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {
                if (!TextUtils.isEmpty(url)) {
                    mVideoView.setVideoUri(Uri.parse(url));
                    mVideoView.play();
                }
            } else {
                if (mPlayVideoJsMessage != null) {
                    sendError(mPlayVideoJsMessage, 60004);
                }
            }
        }
    }

}
