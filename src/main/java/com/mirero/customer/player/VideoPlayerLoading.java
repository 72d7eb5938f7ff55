/*
 * Inflates a loading-indicator layout and shows or hides its inner content view. Hiding uses
 * INVISIBLE, so the view keeps its space in the layout.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.mirero.customer.R;

public class VideoPlayerLoading extends LinearLayout {
    public VideoPlayerLoading(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_video_player_loading, this, true);
    }

    public void show() {
        findViewById(R.id.content).setVisibility(VISIBLE);
    }

    public void hide() {
        findViewById(R.id.content).setVisibility(INVISIBLE);
    }
}
