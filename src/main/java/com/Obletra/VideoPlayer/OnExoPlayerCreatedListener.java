package com.Obletra.VideoPlayer;

import com.google.android.exoplayer.ExoPlayer;

/**
 * Called right after the ExoPlayer for DASH content is built, before the player's own listener
 * is attached, so that the client can add listeners of its own.
 */
public interface OnExoPlayerCreatedListener {

    /**
     * @param exoPlayer the newly created player.
     */
    void onExoPlayerCreated(ExoPlayer exoPlayer);
}
