// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/WidevineMediaDrmCallback, Cenc/CencPlayer, Cenc/MarlinPlayer, MediaPlayerWrapper.
package com.google.android.exoplayer;

/** An error that stops playback. The engine wraps load and DRM errors in one. */
public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
