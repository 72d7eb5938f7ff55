// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencUtils, Cenc/AudioTrackUtils, Cenc/ManifestFetcherUtils, MediaPlayerWrapper, PlayerView.
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

/** A parsed DASH MPD. */
public class MediaPresentationDescription {

    /** mediaPresentationDuration in ms, or -1 when the MPD gives none. */
    public final long duration;
    private final List<Period> periods;

    public MediaPresentationDescription(long duration, List<Period> periods) {
        this.duration = duration;
        this.periods = periods;
    }

    public int getPeriodCount() {
        return periods.size();
    }

    public Period getPeriod(int index) {
        return periods.get(index);
    }
}
