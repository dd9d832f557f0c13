/*
 * Full-screen popup of share targets, built from one inflated layout whose four share tiles take
 * the caller's click listeners. The two constructors behave differently. The four-listener one
 * hides the refresh row, finishes the host Activity on cancel, leaves the window unclipped with
 * outside touches off, and sets no background. The five-listener one shows the refresh row with
 * its own listener, only dismisses on cancel, allows outside touches and clipping, and adds a
 * translucent dark background. Both dismiss when a touch is released above the pop_layout panel.
 */
package com.evnera.app.zsd.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnera.app.zsd.R;

public class SharePopup extends PopupWindow {


    /**
     * Looked up by id from contentView; each constructor sets all of them, while refreshImageView
     * is set only by the refresh variant.
     */
    private View weixinShareView, pyqShareView, qqFriendView, qqZoneView, refreshLayout;

    private TextView cancelTextView;

    private ImageView refreshImageView;

    private View contentView;//布局
    /**
     * 分享的popup
     */
    public SharePopup(Activity context, View.OnClickListener weixinShareClickListener, View.OnClickListener pyqShareClickListener
            , View.OnClickListener qqFriendShareClickListener, View.OnClickListener qqZoneShareClickListener) {

        // Inflated with no parent, so any layout params on the layout's root are not applied; the
        // popup's own MATCH_PARENT size governs instead.
        contentView = LayoutInflater.from(context).inflate(R.layout.share_pop, null);
        weixinShareView = contentView.findViewById(R.id.weixin_share);

        refreshLayout = contentView.findViewById(R.id.refresh_layout);
        pyqShareView = contentView.findViewById(R.id.pyq_share);
        qqFriendView = contentView.findViewById(R.id.qq_friend);
        qqZoneView = contentView.findViewById(R.id.qq_zone);

        refreshLayout.setVisibility(View.GONE);//不显示刷新控件

        cancelTextView = (TextView) contentView.findViewById(R.id.cancel_txt);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Cancel here also finishes the Activity passed in, so leaving the share sheet
                // closes the screen behind it too.
                context.finish();
            }
        });

        weixinShareView.setOnClickListener(weixinShareClickListener);
        pyqShareView.setOnClickListener(pyqShareClickListener);
        qqFriendView.setOnClickListener(qqFriendShareClickListener);
        qqZoneView.setOnClickListener(qqZoneShareClickListener);
        // With outside touches off and the content filling the screen, taps on the blank area
        // reach the touch listener below.
        this.setOutsideTouchable(false);
        // Unclipped, the window is allowed to extend past the screen edges.
        this.setClippingEnabled(false);
        contentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Read on each event rather than once, because getTop is only meaningful after
                // layout. It is compared with event.getY in contentView coordinates: a release at
                // y=300 over a panel top of 800 dismisses.
                int popTop = contentView.findViewById(R.id.pop_layout).getTop();

                int touchY = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        //点击空白处消失
                        if (touchY < popTop) {
                            dismiss();
                        }
                        break;
                }
                // Returning true consumes every touch, including ACTION_DOWN, which is what lets
                // ACTION_UP arrive here; touches never pass through to views underneath.
                return true;
            }

        });

        this.setContentView(contentView);// 设置界面
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // Not focusable, so the popup does not take key events such as Back; the Activity still
        // receives them.
        this.setFocusable(false);
        this.setAnimationStyle(R.style.take_photo_anim);
    }

    /**
     * 分享的popup(带刷新按钮)
     * @param context 上下文
     * @param weixinShareClickListener 微信分享的监听
     * @param pyqShareClickListener  朋友圈的监听
     * @param qqFriendShareClickListener QQ好友分享的监听
     * @param qqZoneShareClickListener QQ空间分享的监听
     * @param refreshOnclick 点击刷新的监听
     */
    public SharePopup(Activity context, View.OnClickListener weixinShareClickListener, View.OnClickListener pyqShareClickListener
            , View.OnClickListener qqFriendShareClickListener, View.OnClickListener qqZoneShareClickListener,  View.OnClickListener refreshOnclick) {

        contentView = LayoutInflater.from(context).inflate(R.layout.share_pop, null);
        weixinShareView = contentView.findViewById(R.id.weixin_share);

        refreshLayout = contentView.findViewById(R.id.refresh_layout);
        pyqShareView = contentView.findViewById(R.id.pyq_share);
        qqFriendView = contentView.findViewById(R.id.qq_friend);
        qqZoneView = contentView.findViewById(R.id.qq_zone);
        // Only this constructor looks up the refresh image, and the refresh listener goes on this
        // image rather than on the whole row.
        refreshImageView = (ImageView) contentView.findViewById(R.id.refresh_img);

        refreshLayout.setVisibility(View.VISIBLE);//显示刷新控件

        cancelTextView = (TextView) contentView.findViewById(R.id.cancel_txt);
        cancelTextView.setTextColor(context.getResources().getColor(R.color.black));
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other constructor, cancel only dismisses and leaves the Activity
                // running.
                dismiss();
            }
        });
        //刷新的监听
        refreshImageView.setOnClickListener(refreshOnclick);

        weixinShareView.setOnClickListener(weixinShareClickListener);
        pyqShareView.setOnClickListener(pyqShareClickListener);
        qqFriendView.setOnClickListener(qqFriendShareClickListener);
        qqZoneView.setOnClickListener(qqZoneShareClickListener);
        // Even with outside touches on, the content is MATCH_PARENT, so the listener's
        // above-the-panel rule still decides dismissal for taps on the dimmed area.
        this.setOutsideTouchable(true);
        this.setClippingEnabled(true);
        contentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int popTop = contentView.findViewById(R.id.pop_layout).getTop();

                int touchY = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        //点击空白处消失
                        if (touchY < popTop) {
                            dismiss();
                        }
                        break;
                }
                return true;
            }

        });

        this.setContentView(contentView);// 设置界面
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setFocusable(false);
        // ARGB black with alpha 0xb0 (176 of 255, about 69% opaque), dimming everything behind the
        // panel.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        this.setAnimationStyle(R.style.take_photo_anim);
    }
}
