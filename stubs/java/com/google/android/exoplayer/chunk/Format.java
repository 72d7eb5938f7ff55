// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/ChunkSampleSourceEventListener, Cenc/HlsSampleSourceEventListener, Cenc/AudioTrackUtils,
// MediaPlayerWrapper (mimeType, language, bitrate, width, height, frameRate).
package com.google.android.exoplayer.chunk;

/** The format of one representation (DASH) or variant (HLS). A value not known is NO_VALUE or null. */
public class Format {

    public static final int NO_VALUE = -1;

    public final String id;
    public final String mimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int bitrate;
    public final String language;

    public Format(String id, String mimeType, int width, int height, float frameRate, int bitrate, String language) {
        this.id = id;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.language = language;
    }
}
