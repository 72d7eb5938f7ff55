// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/AudioTrackUtils, MediaPlayerWrapper (format).
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;

public class Representation {

    public final Format format;
    /** The Representation's own BaseURL, resolved against the outer BaseURLs and the MPD's URL; or null. */
    public final String url;

    public Representation(Format format, String url) {
        this.format = format;
        this.url = url;
    }
}
