// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/AudioTrackEventListener (the exception types of its callbacks).
package com.google.android.exoplayer.audio;

/** The audio output. The plain engine writes no sound, so these errors do not occur. */
public final class AudioTrack {

    private AudioTrack() {
    }

    /**
     * Both exceptions carry no fields here, where ExoPlayer's hold the audio track state and the
     * write error code.
     */
    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
