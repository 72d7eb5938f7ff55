/*
 * Abstract FrameLayout that the fragments drive as a video player. setParams supplies the url and
 * title, play, pause and stop control playback, and setPlayTime sets where the next play starts.
 * Players report back through VideoListener, including back presses from their own controls.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BasePlayer extends FrameLayout {

    public BasePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setParams(String url, String title);

    public abstract int getDuration();

    public abstract int getCurrentTime();

    public abstract boolean isPause();

    public abstract void setPlayTime(int playTime);

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public interface VideoListener {
        void onTimeUpdate(int currentTime);

        void onPlay(int currentTime);

        void onPause(int currentTime);

        void onError();

        void onEnd();

        void onBackBtnClick();

    }
}
