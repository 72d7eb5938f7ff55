package com.Obletra.VideoPlayer;

/**
 * Callbacks of the {@link ObletraPlayerFragment} to the Activity that hosts it.
 */
public interface ObletraPlayerClient {

    /**
     * The playback position, in seconds, sent periodically and on pause.
     * @param offset the position in seconds.
     */
    void onOffsetFired(int offset);

    /**
     * Playback failed.
     * @param message the error message.
     * @param automaticallyRetry true if playback should be retried without asking the user.
     * @param ableToRetry whether a retry can succeed; null if unknown.
     */
    void onError(String message, boolean automaticallyRetry, Boolean ableToRetry);

    /**
     * The player fragment was closed and destroyed.
     */
    void onClose();
}
