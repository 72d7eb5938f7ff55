package com.Obletra.VideoPlayer;

import android.view.View;

import com.Obletra.flixtercaptions.PlayerAdapter;

/**
 * Lets the caption manager follow a {@link VideoPlayer}: its position and whether it plays.
 */
public class PlayerAdapterImpl implements PlayerAdapter {

    private final View _contentView;
    private final VideoPlayer _videoPlayer;

    /**
     * @param contentView the view that shows the content; may be null.
     * @param videoPlayer the player to follow.
     */
    public PlayerAdapterImpl(final View contentView, final VideoPlayer videoPlayer) {
        _contentView = contentView;
        _videoPlayer = videoPlayer;
    }

    @Override
    public int getCurrentPosition() {
        return _videoPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return _videoPlayer.isPlaying();
    }
}
