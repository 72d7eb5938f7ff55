// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencUtils (hasContentProtection), Cenc/AudioTrackUtils (type, TYPE_AUDIO, representations),
// MediaPlayerWrapper (representations).
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class AdaptationSet {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    public final int type;
    public final List<Representation> representations;
    /** Those of the AdaptationSet element and of its Representation elements. */
    public final List<ContentProtection> contentProtections;

    public AdaptationSet(int type, List<Representation> representations, List<ContentProtection> contentProtections) {
        this.type = type;
        this.representations = representations;
        this.contentProtections = contentProtections;
    }

    public boolean hasContentProtection() {
        return !contentProtections.isEmpty();
    }
}
