/*
 * Keeps the activity's root content view sized to the area above the soft keyboard. attach hooks a
 * global layout listener on the first child of the content frame, and each pass reads the visible
 * window frame. When the frame's bottom has moved, the view's layout height is either shrunk or
 * restored to the height captured on the first pass. The listener holds the instance, so nothing
 * else has to keep it.
 */
package com.evnera.app.zsd.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// Resizes the activity's content view when the soft keyboard shows or hides
public class KeyboardResizer {

    /**
     * Call after setContentView, since the content frame must already have a child.
     */
    public static void attach(Activity activity) {
        new KeyboardResizer(activity);
    }

    private View contentView;
    private int originalHeight;
    private int lastVisibleBottom;
    private FrameLayout.LayoutParams contentParams;
    private boolean firstLayout = true;
    private int statusBarOffset;

    private KeyboardResizer(final Activity activity) {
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
        int visibleBottom = computeVisibleBottom();
        // lastVisibleBottom starts at 0, so the first pass always adjusts. Skipping unchanged
        // values stops the requestLayout below from looping.
        if (visibleBottom != lastVisibleBottom) {
            int screenHeight = contentView.getRootView().getHeight();
            int keyboardHeight = screenHeight - visibleBottom;

            // Example: root height 2000 and visible bottom 1200 give a keyboard of 800, above
            // 2000/4 = 500, so the height becomes 1200 (plus statusBarOffset on KitKat and later).
            // A bottom of 1950 gives 50 and restores the original height.
            if (keyboardHeight > screenHeight / 4) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentParams.height = screenHeight - keyboardHeight + statusBarOffset;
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

    private int computeVisibleBottom() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }
}
