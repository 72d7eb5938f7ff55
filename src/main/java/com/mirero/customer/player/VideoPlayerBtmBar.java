/*
 * Bottom control bar with a play/pause button, a seek bar and two mm:ss labels, reporting to a
 * VideoPlayerBtmBarListener. The owner calls setDuration once the media is prepared, then
 * updateSeekBar with positions in milliseconds, which the bar maps onto seek-bar progress. When
 * the user releases the seek bar, the progress is turned back into a time using getPlayerDuration
 * and sent through onSeekBarChange. Taps and scrolls on the seek bar, seen by a GestureDetector,
 * call resetHideBarCounter.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirero.customer.R;

import java.util.Locale;

public class VideoPlayerBtmBar extends LinearLayout implements GestureDetector.OnGestureListener {
    private SeekBar seekBar;
    private ImageButton playBtn;
    private TextView playTimePanel;
    private TextView videoLengthPanel;

    private int duration;

    private VideoPlayerBtmBarListener listener;

    /**
     * Fed only by the seek bar's touch listener.
     */
    private GestureDetector detector = new GestureDetector(this);

    public VideoPlayerBtmBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_video_player_btm_bar, this, true);

        playBtn = findViewById(R.id.play_btn);
        playBtn.setEnabled(false);
        playTimePanel = findViewById(R.id.play_time_tx);
        videoLengthPanel = findViewById(R.id.video_time_tx);
        seekBar = findViewById(R.id.seekbar);
        seekBar.setProgress(0);

        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Has no null check, so setListener must run before any click.
                listener.onPlayBtnClick();
            }
        });

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Returning false leaves the touch to the SeekBar itself, so dragging still works.
                return false;
            }
        });
    }

    public void setListener(VideoPlayerBtmBarListener listener) {
        this.listener = listener;
    }

    public void enablePlayBtn() {
        playBtn.setEnabled(true);
    }

    public void disablePlayBtn() {
        playBtn.setEnabled(false);
    }

    public void setPlayStatus(boolean isPlay) {
        if (isPlay) {
            playBtn.setImageResource(R.drawable.video_pause_btn);
        } else {
            playBtn.setImageResource(R.drawable.video_play_btn);
        }
    }

    public void show() {
        findViewById(R.id.content).setVisibility(VISIBLE);
    }

    public void hide() {
        findViewById(R.id.content).setVisibility(INVISIBLE);
    }

    public void updateSeekBar(int playerCurrentTime) {
        // Skipped until setDuration gives a positive length, which also avoids dividing by zero.
        if (duration <= 0) {
            return;
        }

        int seekBarMax = seekBar.getMax();
        // Multiplies before dividing so integer math keeps the fraction. With max 100, a position
        // of 30000 and a duration of 120000, progress is 25.
        seekBar.setProgress(seekBarMax * playerCurrentTime / duration);

        // 125000 ms gives 2 minutes and 5 seconds, shown as "02:05". Minutes are not wrapped into
        // hours.
        int seconds = (playerCurrentTime / 1000) % 60;
        int minutes = playerCurrentTime / (60 * 1000);

        String timeString = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

        playTimePanel.setText(timeString);
    }

    public void setDuration(int duration) {
        this.duration = duration;

        int playLengthSec = duration / 1000;
        int seconds = playLengthSec % 60;
        int minutes = playLengthSec / 60;
        String timeString = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

        videoLengthPanel.setText(timeString);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int playerDuration = listener.getPlayerDuration();
            // Reverses updateSeekBar using the player's live duration rather than the cached
            // field: progress 25 of 100 over 120000 ms gives 30000.
            int currentTime = seekBar.getProgress() * playerDuration / seekBar.getMax();
            listener.onSeekBarChange(currentTime);
        }
    };

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Returns false so the event is not consumed here.
        listener.resetHideBarCounter();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        listener.resetHideBarCounter();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
