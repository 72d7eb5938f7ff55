/*
 * Returns the VideoPlayer's position unchanged. The caption manager compares that number with cue
 * times in milliseconds, and the content view passed in is dropped.
 */
package com.Obletra.VideoPlayer;

import android.view.View;

import com.Obletra.flixtercaptions.PlayerAdapter;

/**
 * Lets the caption manager follow a {@link VideoPlayer}'s position.
 */
public class PlayerAdapterImpl implements PlayerAdapter {

    private final VideoPlayer _videoPlayer;

    /**
     * @param contentView the view that shows the content; not used.
     * @param videoPlayer the player to follow.
     */
    public PlayerAdapterImpl(final View contentView, final VideoPlayer videoPlayer) {
        _videoPlayer = videoPlayer;
    }

    @Override
    public int getCurrentPosition() {
        return _videoPlayer.getCurrentPosition();
    }
}
