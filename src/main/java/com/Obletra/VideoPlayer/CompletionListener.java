package com.Obletra.VideoPlayer;

/**
 * Client callback of the {@link ObletraPlayerFragment}, called after each video of the playlist
 * has finished.
 */
public interface CompletionListener {

    /**
     * onCompletion - Provides notification when playback finishes
     */
    void onCompletion();
}
