/*
 * A bar of back button, mute toggle and countdown text that forwards clicks to an
 * AdVideoPlayerTopBarListener. The mute button flips a local flag, swaps its icon between
 * sound_off and sound_on, and passes the new state on.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirero.customer.R;

public class AdVideoPlayerTopBar extends LinearLayout implements View.OnClickListener {

    private LinearLayout backBtn;
    private LinearLayout muteBtn;
    private ImageView muteBtnImage;
    private TextView timeText;

    private AdVideoPlayerTopBarListener listener;

    /**
     * Starts false, so the first mute click sends true.
     */
    private boolean isMute = false;

    public AdVideoPlayerTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_ad_video_player_top_bar, this, true);

        backBtn = findViewById(R.id.back_btn);
        muteBtn = findViewById(R.id.mute_btn);
        muteBtnImage = findViewById(R.id.mute_btn_image);
        timeText = findViewById(R.id.time_text);

        backBtn.setOnClickListener(this);
        muteBtn.setOnClickListener(this);
    }

    public void setListener(AdVideoPlayerTopBarListener listener) {
        this.listener = listener;
    }

    public void setTimeLast(int timeLast) {

        // Shows the number as given, with a space on each side; AdVideoPlayer passes whole seconds
        // left.
        this.timeText.setText(" " + timeLast + " ");
    }

    public void show() {
        // show and hide change only the content child; INVISIBLE keeps the bar's space in the
        // layout.
        findViewById(R.id.content).setVisibility(VISIBLE);
    }

    public void hide() {
        findViewById(R.id.content).setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                if (listener != null) listener.onBackBtnClick();
                break;
            case R.id.mute_btn:
                isMute = !isMute;
                muteBtnImage.setImageDrawable(getResources().getDrawable(isMute ? R.drawable.sound_off : R.drawable.sound_on));
                // Without a listener, a click still flips the flag and the icon but reaches
                // nothing else.
                if (listener != null) listener.onMuteBtnClick(isMute);
                break;
        }

    }

    public interface AdVideoPlayerTopBarListener {

        void onBackBtnClick();

        void onMuteBtnClick(boolean isMute);
    }
}
