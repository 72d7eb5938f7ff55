package com.Obletra.flixtercaptions;

/**
 * The player the captions follow.
 */
public interface PlayerAdapter {

    /**
     * @return the playback position in milliseconds, or a negative value when there is no player.
     */
    int getCurrentPosition();
}
