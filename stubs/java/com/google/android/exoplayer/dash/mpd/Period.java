// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencUtils, Cenc/AudioTrackUtils, MediaPlayerWrapper (adaptationSets).
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class Period {

    public final List<AdaptationSet> adaptationSets;

    public Period(List<AdaptationSet> adaptationSets) {
        this.adaptationSets = adaptationSets;
    }
}
