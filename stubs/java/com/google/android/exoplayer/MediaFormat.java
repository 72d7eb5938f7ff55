// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencUtils, MediaPlayerWrapper (language, width, height of a renderer's track).
package com.google.android.exoplayer;

/** What the player reports for one track; a value not known is -1 (or null). */
public class MediaFormat {

    public final String language;
    public final int width;
    public final int height;

    /**
     * Carries only language, width and height, where ExoPlayer's MediaFormat also has mime type,
     * bitrate and duration.
     */
    MediaFormat(String language, int width, int height) {
        this.language = language;
        this.width = width;
        this.height = height;
    }
}
