/*
 * Behaves the same as KeyboardResizer. A global layout listener on the content frame's first child
 * resizes that view to end at the visible frame's bottom while the gap below exceeds a quarter of
 * the root height, and otherwise restores the height first measured. Only changes of the visible
 * bottom trigger a resize.
 */
package com.evnera.app.zsd.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// Resizes the activity's content view when the soft keyboard shows or hides
public class KeyboardResizerLegacy {

    /**
     * The content frame needs a child already, so attach only after the activity has set its
     * content.
     */
    public static void attach(Activity activity) {
        new KeyboardResizerLegacy(activity);
    }

    private View contentView;
    private int originalHeight;
    private int lastVisibleBottom;
    private FrameLayout.LayoutParams contentParams;
    private boolean firstLayout = true;
    private int statusBarOffset;

    private KeyboardResizerLegacy(final Activity activity) {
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
        // contentParams is read after registering the listener, which is fine because the listener
        // runs on a later layout pass.
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustLayout() {
        int visibleBottom = computeVisibleBottom();
        if (visibleBottom != lastVisibleBottom) {
            int screenHeight = contentView.getRootView().getHeight();
            int keyboardHeight = screenHeight - visibleBottom;

            // A gap of a quarter or less counts as no keyboard: on a root 1600 tall, gaps up to
            // 400 keep the original height.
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
