/*
 * Top bar showing the video title and a back control. Clicks on the back button or the title both
 * go to the listener's onBackBtnClick. show and hide toggle only the inner content view, using
 * INVISIBLE so the layout space stays.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirero.customer.R;

public class VideoPlayerTopBar extends LinearLayout {
    private LinearLayout backBtn;
    private TextView titleText;

    private VideoPlayerTopBarListener listener;

    public VideoPlayerTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_video_player_top_bar, this, true);

        backBtn = findViewById(R.id.back_btn);
        titleText = findViewById(R.id.title);

        backBtn.setOnClickListener(backBtnListener);
        // The title shares the listener, so tapping it also acts as back.
        titleText.setOnClickListener(backBtnListener);
    }

    public void setListener(VideoPlayerTopBarListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void show() {
        findViewById(R.id.content).setVisibility(VISIBLE);
    }

    public void hide() {
        findViewById(R.id.content).setVisibility(INVISIBLE);
    }

    OnClickListener backBtnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Has no null check, so setListener must run before any click.
            listener.onBackBtnClick();
        }
    };
}
