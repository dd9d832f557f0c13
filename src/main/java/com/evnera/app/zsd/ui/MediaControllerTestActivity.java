/*
 * Sets up a VideoView from the launching intent's extras, with a MediaController for its playback
 * controls and an ImageView drawn over it as a cover. Both a tap on the cover and the isPlay extra
 * go through play, which removes the cover and starts the video.
 */
package com.evnera.app.zsd.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evnera.app.zsd.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 视频播放: plays "videoUrl" with the system player and its media controller. The "coverUrl" image
 * covers the video until it plays; a tap on it plays. "isPlay" plays at once, "isFullScreen" hides
 * the status bar.
 */
public class MediaControllerTestActivity extends Activity {
    private VideoView videoView;
    private ImageView coverView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Set before setContentView, so the first layout already runs without the status bar.
        if (intent.getBooleanExtra("isFullScreen", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_media_controller_test);
        videoView = (VideoView) findViewById(R.id.video_view);
        coverView = (ImageView) findViewById(R.id.video_cover);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("videoUrl")));

        String coverUrl = intent.getStringExtra("coverUrl");
        if (!TextUtils.isEmpty(coverUrl)) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process-wide singleton that must be initialised before
            // displayImage; the default configuration is used only if nothing has set one up yet.
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
            }
            imageLoader.displayImage(coverUrl, coverView);
        }
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        // Without isPlay the video waits for a tap on the cover.
        if (intent.getBooleanExtra("isPlay", false)) {
            play();
        }
    }

    private void play() {
        // The cover is hidden for good once playback starts; nothing here shows it again.
        coverView.setVisibility(View.GONE);
        videoView.start();
    }
}
