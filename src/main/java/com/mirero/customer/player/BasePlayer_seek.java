/*
 * Declares an abstract FrameLayout-based player contract. A subclass takes a video URL and title
 * and a starting position, reports duration and current position, and handles play, pause, replay
 * and stop. The nested VideoListener carries back-button, playback, progress, end and error events
 * to a host.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BasePlayer_seek extends FrameLayout {
    public BasePlayer_seek(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    abstract public void setParams(String videoUrl, String videoTitle);

    abstract public void setPlayTime(int playLength);

    abstract public int getDuration();

    abstract public int getCurrentTime();

    abstract public boolean isPause();

    abstract public void play();

    abstract public void pause();

    abstract public void replay();

    abstract public void stop();

    public interface VideoListener {
        void onBackBtnClick();
        void onPlay(int time);
        void onPause(int time);
        void onTimeUpdate(int time);
        void onEnd();
        void onError();
    }
}
