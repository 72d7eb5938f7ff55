// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils.
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.Period;

import java.util.List;

/** Picks the adaptation sets of a period whose representations become a DashChunkSource's tracks. */
public interface DashTrackSelector {

    List<AdaptationSet> selectTracks(Period period);
}
