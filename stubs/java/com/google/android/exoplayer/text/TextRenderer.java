// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/TextTrackUtils (implements onCues).
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {

    /** The cues to show now; empty to show none. */
    void onCues(List<Cue> cues);
}
