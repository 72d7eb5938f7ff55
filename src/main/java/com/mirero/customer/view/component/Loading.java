/*
 * Shows a rotating spinner by adding it to a given parent `ViewGroup`, and removes it later.
 * Static fields hold the latest spinner and its parent, so `hideLoading` needs no arguments but
 * the context. Both calls post their work to the UI thread, so they can be made from background
 * threads, and the context must be an `Activity`.
 */
package com.mirero.customer.view.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.mirero.customer.R;

public class Loading extends RelativeLayout {
    /**
     * Static, so it is shared by every caller in the process; a second `showLoading` replaces the
     * spinner reference.
     */
    private static Loading loading;
    private static ViewGroup parent;

    public static void showLoading(final Context context, ViewGroup p) {
        // `parent` is set at once, while the spinner is created and attached later on the UI
        // thread.
        parent = p;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = new Loading(context, null);
                parent.addView(loading);
            }
        });
    }

    public static void hideLoading(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null checks make a repeated `hideLoading`, or one made without a prior show,
                // a no-op.
                if (parent != null && loading != null) {
                    parent.removeView(loading);
                    loading = null;
                    parent = null;
                }
            }
        });
    }

    /**
     * Inflates the spinner layout into this view and starts the rotation; the linear interpolator
     * keeps the spin at a constant speed.
     */
    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.loading, this, true);
        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate_loading);
        rotate.setInterpolator(new LinearInterpolator());
        this.findViewById(R.id.loading_image).startAnimation(rotate);
    }
}
