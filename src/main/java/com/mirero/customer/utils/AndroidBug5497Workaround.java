/*
 * assistActivity builds an instance that attaches a global layout listener to the first child of
 * the android.R.id.content frame. The listener keeps the instance reachable, so no reference to it
 * needs to be held. On every layout pass the visible window frame is measured, and when its bottom
 * has moved, the child's height is set either to that bottom or back to MATCH_PARENT.
 */
package com.mirero.customer.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * adjustResize does nothing for a screen that draws under a transparent status bar, so the soft
 * keyboard would cover the WebView. This resizes the content view to the visible part of the
 * window whenever the keyboard opens or closes.
 */
public class AndroidBug5497Workaround {

    private View contentChild;
    /**
     * The visible bottom at the last resize. It starts at 0, so the first layout pass always
     * applies a height.
     */
    private int previousVisibleBottom;

    /**
     * Call after setContentView.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Only the child set by setContentView is resized; the frame itself keeps its size.
        contentChild = content.getChildAt(0);
        contentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeContentChild();
            }
        });
    }

    private void resizeContentChild() {
        Rect visible = new Rect();
        contentChild.getWindowVisibleDisplayFrame(visible);
        // The content starts at the top of the screen, under the status bar, so its usable
        // height reaches down to the bottom of the visible frame.
        int visibleBottom = visible.bottom;
        // Skipping an unchanged bottom also ends the cycle started by requestLayout below, whose
        // layout pass fires this listener again.
        if (visibleBottom == previousVisibleBottom) {
            return;
        }
        previousVisibleBottom = visibleBottom;
        int fullHeight = contentChild.getRootView().getHeight();
        ViewGroup.LayoutParams params = contentChild.getLayoutParams();
        // More than a quarter of the window hidden means the keyboard is up.
        if (fullHeight - visibleBottom > fullHeight / 4) {
            params.height = visibleBottom;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        contentChild.requestLayout();
    }
}
