/*
 * Resizes the activity's root content view around the soft keyboard like KeyboardResizer, with two
 * differences. It measures the visible window frame as a height (bottom minus top), and it adds
 * back the status bar height read from the system "status_bar_height" dimension. The first layout
 * pass records the original height, and later passes resize only when the measured value changes.
 */
package com.evnera.app.zsd.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// Resizes the content view for the soft keyboard, adding the status bar height back
public class StatusBarKeyboardResizer {
    public static void attach(Activity activity) {
        new StatusBarKeyboardResizer(activity);
    }

    private Activity activity;
    private View contentView;
    private int originalHeight;
    private int lastVisibleBottom;
    private FrameLayout.LayoutParams contentParams;
    private boolean firstLayout = true;
    private int statusBarHeight;

    private StatusBarKeyboardResizer(Activity activity) {
        // Looked up by name in the android package during construction, so the value is fixed for
        // this instance.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);

        this.activity = activity;
        FrameLayout contentContainer = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = contentContainer.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstLayout) {
                    originalHeight = contentView.getHeight();
                    firstLayout = false;
                }
                adjustLayout();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustLayout() {
        int visibleBottom = computeVisibleHeight();
        if (visibleBottom != lastVisibleBottom) {
            int screenHeight = contentView.getRootView().getHeight();
            int keyboardHeight = screenHeight - visibleBottom;

            // Example: root 2000 and a visible frame from 60 to 1200 give 1140 and a gap of 860,
            // above 500. With statusBarHeight 60, the height becomes 2000 - 860 + 60 = 1200,
            // ending the view at the frame's bottom.
            if (keyboardHeight > screenHeight / 4) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentParams.height = screenHeight - keyboardHeight + statusBarHeight;
                } else {
                    contentParams.height = screenHeight - keyboardHeight;
                }
            } else {
                contentParams.height = originalHeight;
            }
            contentView.requestLayout();
            lastVisibleBottom = visibleBottom;
        }
    }

    /**
     * Because the top is subtracted, the status bar's height counts into the keyboard gap that
     * adjustLayout computes.
     */
    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
