/*
 * A RelativeLayout that stacks a VideoView under an inflated control overlay and drives playback,
 * seeking, locking and full-screen switching from it. Drags on the overlay's mask go through a
 * GestureDetector that picks one of three gestures per touch: horizontal seek, or vertical
 * brightness on the left half and volume on the right. play starts two timers that post to the UI
 * thread to refresh the seek bar and show a buffering spinner, and pause cancels them. http
 * sources are routed through a static HttpProxyCacheServer whose cache percentage feeds the seek
 * bar's secondary progress. The host Activity calls onPause, onResume and onDestroy, which swap
 * system and player brightness and volume and keep the playback position in SharedPreferences; the
 * context must be an Activity, as it is cast throughout.
 */
package com.iflytek.croods.video;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.iflytek.croods.utils.ScreenUtils;

import hydra.iflytek.com.croods_cmpt_systemvideo.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 对VideoView的简单封装
 */
public class VideoPlayView extends RelativeLayout {
    /**
     * The seek bar runs 0..100, so progress is a percentage of the duration.
     */
    private final int PROGRESS_MAX_DURATION = 100;
    private final int GESTURE_PROGRESS = 0;
    private final int GESTURE_VOLUME = 1;
    private final int GESTURE_BRIGHTNESS = 2;
    private ImageView startView;
    private SeekBar mSeekBar;
    private ProgressBar mProgressBar;
    private VideoView mVideoView;

    private TextView mTotalTimeView, mCurrentTimeView, mTitleView, mCloseView, mConfigView;

    private View mBottomLayout, mHeadLayout, mExpandControl;
    private ImageView mLockerView;
    private GestureDetector mGestureDetector;
    private boolean mTopShown = false;
    private boolean mIsShowPanel = true;
    private AudioManager mAudioManager;
    /**
     * -1 means no gesture has been classified yet; it is set on the first scroll of a touch and
     * reset on ACTION_UP.
     */
    private int mGestureType = -1;
    private int mAudioMax;
    /**
     * System window brightness and music volume captured at construction and in onResume, put back
     * by restoreSystemVolumeAndBrightness.
     */
    private float lastBrightness;
    private int lastVolume;
    private float mCurrBrightness;
    /**
     * Kept as a float so small drag steps accumulate before being truncated to a volume index.
     */
    private float mVol;
    private boolean mIsFullScreen = false;
    /**
     * Layout size captured on entering full screen and restored by resetScreen.
     */
    private int mNormalWidth, mNormalHeight;

    private boolean mIsLocked;
    private int mCurrentProgress = 0;

    private final Handler mHandler = new Handler();
    /**
     * Playback position seen by the previous buffering check, 500ms earlier.
     */
    private int mOldProgress;
    private Timer mTimerProgress, mTimerBuffer;
    private TimerTask mTaskProgress, mTaskBuffer;

    private MediaPlayer.OnErrorListener mErrorListener = null;
    /**
     * Shared by every instance and created on first use by getProxy.
     */
    private static HttpProxyCacheServer proxy;


    private OnVideoCloseListener mVideoCloseListener = null;

    /**
     * The audio manager must exist before saveSystemVolumeAndBrightness reads the volume; the
     * player's brightness starts as the window's current value, which may be the default -1. The
     * VideoView is added before the panel so the controls draw on top.
     */
    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            throw new NullPointerException("could not get audio manager service!");
        }
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        saveSystemVolumeAndBrightness();
        mCurrBrightness = lastBrightness;
        initVideoView();
        initPanel(attrs);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        super.setOnKeyListener(l);
        // Also set on the inner VideoView so key events delivered to it reach the same listener.
        mVideoView.setOnKeyListener(l);
    }

    public void setOnVideoCloseListener(OnVideoCloseListener l) {
        mVideoCloseListener = l;
    }

    public interface OnVideoCloseListener {
        void onVideoClose();
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mErrorListener = onErrorListener;
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mErrorListener != null) {
                    mErrorListener.onError(mp, what, extra);
                }
                // Returning false tells MediaPlayer the error was not handled, so the completion
                // listener also runs and the play icon is shown.
                return false;
            }
        });
    }

    private void initVideoView() {
        mVideoView = new VideoView(getContext());
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Duration is only known once prepared, so the total time label is filled here.
                setDuration();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                switchPlayControl(true);

            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mVideoView, params);
    }

    private void initPanel(AttributeSet attrs) {

        // Inflated without attaching, then added explicitly after the VideoView so it sits above
        // it.
        ViewGroup vodkaGroup = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.layout_video_control, this, false);
        addView(vodkaGroup);

        if (attrs != null) {
            mTopShown = attrs.getAttributeBooleanValue(null, "headShow", mTopShown);
        }
        mHeadLayout = vodkaGroup.findViewById(R.id.croods_vodka_top);
        mConfigView = vodkaGroup.findViewById(R.id.croods_vodka_cfg);
        mExpandControl = vodkaGroup.findViewById(R.id.croods_vodka_expand);

        // Searched from this view rather than vodkaGroup; it is found only because vodkaGroup was
        // added just before.
        mLockerView = findViewById(R.id.croods_vodka_locker);
        startView = vodkaGroup.findViewById(R.id.croods_vodka_ctrl);
        mBottomLayout = vodkaGroup.findViewById(R.id.croods_vodka_bottom);
        mTotalTimeView = vodkaGroup.findViewById(R.id.croods_vodka_end);
        mCurrentTimeView = vodkaGroup.findViewById(R.id.croods_vodka_start);
        mSeekBar = vodkaGroup.findViewById(R.id.croods_vodka_timeline);
        mProgressBar = vodkaGroup.findViewById(R.id.croods_vodka_loading);
        mTitleView = vodkaGroup.findViewById(R.id.croods_vodka_name);
        mCloseView = vodkaGroup.findViewById(R.id.croods_vodka_close);

        mCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });

        startView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mVideoView.isPlaying()) {
                    play();
                } else {
                    pause();
                }
            }
        });
        mLockerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLock();
            }
        });

        mExpandControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsFullScreen) {
                    expandScreen();
                } else {
                    resetScreen();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the thumb is released, not on every progress change while
                // dragging.
                seekTo(seekBar.getProgress());
            }
        });
        mSeekBar.setMax(PROGRESS_MAX_DURATION);

        vodkaGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
        vodkaGroup.findViewById(R.id.croods_vodka_mask).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While locked the event is left unconsumed and never reaches the gesture
                // detector, so no seek, volume or brightness change happens.
                if (mIsLocked) {
                    return false;
                }
                mGestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    // A horizontal drag only moved the seek bar; the actual seek is committed here
                    // when the finger lifts.
                    if (mGestureType == GESTURE_PROGRESS) {
                        seekTo(mSeekBar.getProgress());
                    }
                    // reset to default.
                    mGestureType = -1;
                    mConfigView.setVisibility(GONE);
                }
                return true;
            }
        });

        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
                        // The direction is fixed on the first scroll event: one axis must exceed
                        // twice the other. Example: distanceX 10, distanceY 3 picks seeking; 5 and
                        // 4 picks nothing, returns false, and the next scroll tries again.
                        if (mGestureType == -1) {
                            if (Math.abs(distanceX) > Math.abs(distanceY) * 2) {
                                mGestureType = GESTURE_PROGRESS;
                                mCurrentProgress = mSeekBar.getProgress();
                            } else if (Math.abs(distanceY) > Math.abs(distanceX) * 2) {
                                if (e1.getX() < getMeasuredWidth() / 2) {
                                    mGestureType = GESTURE_BRIGHTNESS;
                                } else {
                                    mGestureType = GESTURE_VOLUME;
                                }
                            } else {
                                mGestureType = -1;
                            }
                        }
                        switch (mGestureType) {
                            case GESTURE_PROGRESS:
                                // Seeking uses the total displacement from the touch-down point,
                                // while volume and brightness use each scroll step's increment.
                                adjustProgress(e1.getX() - e2.getX());
                                break;
                            case GESTURE_VOLUME:
                                adjustVolume(distanceY);
                                break;
                            case GESTURE_BRIGHTNESS:
                                adjustBrightness(distanceY);
                                break;
                            default:
                                return false;
                        }
                        return true;
                    }
                });

    }

    private void adjustVolume(float distanceY) {
        // Scroll distance is previous minus current, so dragging up is positive and raises the
        // level; 100px on a 1000px-tall view gives 0.1.
        float delta = distanceY / getMeasuredHeight();
        changeVolume(delta);
    }

    private void adjustBrightness(float distanceY) {
        float delta = distanceY / getMeasuredHeight();
        changeBrightness(delta);
    }

    private void adjustProgress(float distanceX) {
        int delta;
        // every 40px of horizontal drag moves the progress by one step
        delta = (int) (-distanceX / 40);
        changeProgress(delta);
    }

    private void changeProgress(int delta) {

        // Steps of 0 or ±1 (under 80px) leave the bar alone; otherwise the offset is added to the
        // progress captured at gesture start, and setProgress clamps it to 0..100.
        if (Math.abs(delta) > 1) {
            int progress = mCurrentProgress + delta;
            mSeekBar.setProgress(progress);
        }
    }

    private void changeBrightness(float delta) {
        // Changes only this Activity's window brightness, not the system setting.
        WindowManager.LayoutParams lpa = ((Activity) getContext()).getWindow().getAttributes();
        // Clamped to 0.01..1.0. The default screenBrightness of -1 starts from the system's
        // brightness.
        if (lpa.screenBrightness < 0) {
            lpa.screenBrightness = Settings.System.getInt(getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
        }
        mCurrBrightness = Math.max(lpa.screenBrightness + delta, 0.01f);
        mCurrBrightness = Math.min(mCurrBrightness, 1.00f);
        lpa.screenBrightness = mCurrBrightness;
        ((Activity) getContext()).getWindow().setAttributes(lpa);
        // Shows two decimals: brightness 0.5 displays as 50.00%.
        DecimalFormat df = new DecimalFormat("#.00");
        mConfigView.setVisibility(VISIBLE);
        mConfigView.setText(getResources()
                .getString(R.string.bright_percent, df.format(mCurrBrightness * 100) + "%"));
    }

    private void changeVolume(float delta) {
        // Scales the height fraction into volume steps: with a maximum of 15, a 0.1 drag adds
        // about 3.33, so 5 becomes 8.33 and the stream is set to 8.
        delta = delta * 500 / mAudioMax;
        mVol += delta;
        mVol = Math.max(mVol, 0);
        mVol = Math.min(mVol, mAudioMax);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
        int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The float is compared with the int read back, so any fractional mVol makes this set run
        // again.
        if (mVol != vol) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
        }
        mConfigView.setVisibility(VISIBLE);
        // Shown as a share of the maximum: 8.33 of 15 displays 55%.
        mConfigView.setText(getResources().getString(R.string.volume_percent,
                (int) (mVol * 100 / mAudioMax) + "%"));
    }

    private void seekTo(int progress) {
        // Maps a percentage to milliseconds: 25 of a 200000ms video seeks to 50000.
        int current = mVideoView.getDuration() * progress / PROGRESS_MAX_DURATION;
        mVideoView.seekTo(current);
    }

    public void expandScreen() {
        ScreenUtils.dimStatusAndNavBar((Activity) getContext(), true);

        // The normal size is saved only when not already full screen, so repeated calls keep the
        // original size.
        if (!mIsFullScreen) {
            mNormalWidth = getLayoutParams().width;
            mNormalHeight = getLayoutParams().height;
        }
        mIsFullScreen = true;
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Width is taken from index 0 and height from index 1.
        int[] size = VideoUtil.getScreenSize(getContext());
        params.width = size[0];
        params.height = size[1];
        setLayoutParams(params);
        invalidate();
    }

    private void toggleLock() {
        if (mIsLocked) {
            unlockControl();
        } else {
            lockControl();
        }
    }

    private void togglePanel() {
        if (mIsShowPanel) {
            hidePanel();
        } else {
            showPanel();
        }
    }

    private void showPanel() {
        mIsShowPanel = true;
        // While locked only the locker icon toggles; the head and bottom bars stay hidden.
        if (!mIsLocked) {
            mBottomLayout.setVisibility(VISIBLE);
            mHeadLayout.setVisibility(VISIBLE);
        }
        mLockerView.setVisibility(VISIBLE);
    }

    private void hidePanel() {
        mIsShowPanel = false;
        if (!mIsLocked) {
            mBottomLayout.setVisibility(INVISIBLE);
            mHeadLayout.setVisibility(INVISIBLE);
        }
        mLockerView.setVisibility(INVISIBLE);
    }

    public void play() {
        mVideoView.start();
        switchPlayControl(false);

        // Timers are created only when none run, so repeated play calls never stack them; pause
        // clears them so the next play recreates them.
        if (mTimerProgress == null) {
            mTimerProgress = new Timer();
            mTaskProgress = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped during a seek drag so the timer does not overwrite the
                            // dragged position.
                            if (!mVideoView.isPlaying() || mGestureType == GESTURE_PROGRESS) {
                                return;
                            }
                            // Example: position 30000 of 120000ms sets the bar to 25.
                            mSeekBar.setProgress(
                                    mVideoView.getCurrentPosition() * PROGRESS_MAX_DURATION
                                            / mVideoView.getDuration());
                            mCurrentTimeView
                                    .setText(VideoUtil
                                            .getTimeDisplayString(mVideoView.getCurrentPosition()));
                        }
                    });
                }
            };
            mTimerProgress.schedule(mTaskProgress, 0, 100);

            mTimerBuffer = new Timer();
            mTaskBuffer = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int newPosition = mVideoView.getCurrentPosition();
                            // A position unchanged for 500ms while playing is taken as buffering
                            // and shows the spinner.
                            if ((mOldProgress == newPosition) && mVideoView.isPlaying()) {
                                mProgressBar.setVisibility(VISIBLE);
                            } else {
                                mProgressBar.setVisibility(GONE);
                            }
                            mOldProgress = newPosition;
                        }
                    });
                }
            };
            mTimerBuffer.schedule(mTaskBuffer, 0, 500);
        }
    }

    private void pause() {

        mVideoView.pause();
        switchPlayControl(true);

        if (mTimerProgress != null) {
            mTimerProgress.cancel();
            mTimerProgress = null;
            // A cancelled Timer cannot be reused, so both timer and task are dropped and rebuilt
            // by play.
            mTaskProgress.cancel();
        }

        if (mTimerBuffer != null) {
            mTimerBuffer.cancel();
            mTimerBuffer = null;
            mTaskBuffer.cancel();
        }
    }

    private void switchPlayControl(boolean showPlay) {
        startView.setEnabled(true);
        if (showPlay) {
            // true shows the play icon for a stopped player, false the pause icon.
            startView.setImageResource(R.drawable.ic_play_circle);
        } else {
            startView.setImageResource(R.drawable.ic_pause_circle);
        }
    }

    public void closeVideo() {
        // Timers are stopped before playback so no tick queries a released player; the listener is
        // notified last, after the view is detached and system levels are back.
        pause();
        mVideoView.stopPlayback();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        restoreSystemVolumeAndBrightness();

        if (mVideoCloseListener != null) {
            mVideoCloseListener.onVideoClose();
        }
    }

    public void setTitle(String title) {
        // Null or empty titles keep the current text.
        if (!TextUtils.isEmpty(title)) {
            mTitleView.setText(title);
        }
    }

    public void resetScreen() {
        ScreenUtils.dimStatusAndNavBar((Activity) getContext(), false);
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The saved size is only valid after expandScreen, so it is applied only while full
        // screen; orientation and bars are reset in any case.
        if (mIsFullScreen) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = mNormalWidth;
            params.height = mNormalHeight;
            setLayoutParams(params);
        }
        invalidate();
        mIsFullScreen = false;
    }

    public void setVideoPath(String path) {
        mVideoView.setVideoPath(path);
    }

    private void setDuration() {
        mTotalTimeView.setText(VideoUtil.getTimeDisplayString(mVideoView.getDuration()));
    }

    public void setVideoUri(Uri uri) {
        String[] pieces = uri.toString().split("\\.");
        String videoType = pieces[pieces.length - 1];
        if (!videoType.equals("3gp") && !videoType.equals("mp4")) {
            if (mErrorListener != null) {
                mErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                return;
            }
        }
        String scheme = uri.getScheme();
        // http goes through the caching proxy and file plays directly; any other scheme sets no
        // source.
        if ("http".equals(scheme)) {
            setVideoUrl(uri.toString());
        } else if ("file".equals(scheme)) {
            mVideoView.setVideoURI(uri);
        }
    }

    public void setVideoUrl(String url) {
        HttpProxyCacheServer proxy = getProxy(getContext());
        // The listener is registered for this URL before the proxy URL is handed to the player.
        proxy.registerCacheListener(mCacheListener, url);
        String proxyUrl = proxy.getProxyUrl(url);
        mVideoView.setVideoPath(proxyUrl);
    }

    private CacheListener mCacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            changeCacheProgress(percentsAvailable);
        }
    };

    private void changeCacheProgress(int percentsAvailable) {
        // Cache percentages map straight onto the bar because its maximum is 100.
        mSeekBar.setSecondaryProgress(percentsAvailable);
    }

    public void onDestroy() {
        HttpProxyCacheServer proxy = getProxy(getContext());
        // The listener is unregistered from the shared proxy before closing, so it no longer
        // updates this view.
        proxy.unregisterCacheListener(mCacheListener);
        closeVideo();
    }

    public void onPause() {
        // System brightness and volume are given back before pausing, and the current position is
        // saved.
        restoreSystemVolumeAndBrightness();
        saveMyVolumeAndBrightness();
        pause();
        saveProgress();
    }

    private void saveMyVolumeAndBrightness() {
    }

    private void saveProgress() {
        SharedPreferences preferences = getContext().getSharedPreferences("Video", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Position in milliseconds under one key, read back by restoreProgress.
        editor.putInt("progress", mVideoView.getCurrentPosition());
        editor.apply();
    }

    public void onResume() {
        // System levels are captured again before the player's own are reapplied; playback is left
        // stopped and the play icon is shown.
        saveSystemVolumeAndBrightness();
        restoreMyVolumeAndBrightness();
        restoreProgress();
        // 暂停播放
        switchPlayControl(true);
    }

    private void restoreProgress() {
        SharedPreferences preferences = getContext().getSharedPreferences("Video", Context.MODE_PRIVATE);
        int position = preferences.getInt("progress", 0);
        //如果读取播放进度，保留2s
        if (position > 2 * 1000) {
            mVideoView.seekTo(position - 2000);
        }
    }

    private void saveSystemVolumeAndBrightness() {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        lastBrightness = layoutParams.screenBrightness;
        lastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void restoreSystemVolumeAndBrightness() {
        WindowManager.LayoutParams lpa = ((Activity) getContext()).getWindow().getAttributes();
        lpa.screenBrightness = lastBrightness;
        ((Activity) getContext()).getWindow().setAttributes(lpa);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
    }

    private void restoreMyVolumeAndBrightness() {
        WindowManager.LayoutParams lpa = ((Activity) getContext()).getWindow().getAttributes();
        // Reapplies the levels last set by gestures; a brightness of -1 means the window follows
        // the system value.
        lpa.screenBrightness = mCurrBrightness;
        ((Activity) getContext()).getWindow().setAttributes(lpa);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
    }

    private void lockControl() {
        mIsLocked = true;
        // The locker icon stays visible so the user can unlock.
        mHeadLayout.setVisibility(INVISIBLE);
        mBottomLayout.setVisibility(INVISIBLE);
        mLockerView.setImageResource(R.drawable.ic_locked_circle);
    }

    private void unlockControl() {
        mIsLocked = false;
        mHeadLayout.setVisibility(VISIBLE);
        mBottomLayout.setVisibility(VISIBLE);
        mLockerView.setImageResource(R.drawable.ic_lock_circle);
    }

    private HttpProxyCacheServer getProxy(Context context) {
        HttpProxyCacheServer proxy = VideoPlayView.proxy;
        // Builds the shared proxy from the first caller's context and reuses it afterwards.
        return proxy == null ? (VideoPlayView.proxy = newProxy(context)) : proxy;
    }

    private HttpProxyCacheServer newProxy(Context context) {
        return new HttpProxyCacheServer(context);
    }

}
