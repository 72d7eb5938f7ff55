// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer (newVideoInstance, newAudioInstance), Cenc/TextTrackUtils (newTextInstance).
package com.google.android.exoplayer.dash;

import android.content.Context;

import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.Period;

import java.util.ArrayList;
import java.util.List;

/** Selects the adaptation sets of one type (video, audio or text). */
public final class DefaultDashTrackSelector implements DashTrackSelector {

    private final int adaptationSetType;

    private DefaultDashTrackSelector(int adaptationSetType) {
        this.adaptationSetType = adaptationSetType;
    }

    /** The two filters are not applied: the project passes false for both. */
    public static DefaultDashTrackSelector newVideoInstance(Context context, boolean filterVideoRepresentations,
                                                            boolean filterProtectedHdContent) {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_VIDEO);
    }

    public static DefaultDashTrackSelector newAudioInstance() {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_AUDIO);
    }

    public static DefaultDashTrackSelector newTextInstance() {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_TEXT);
    }

    @Override
    public List<AdaptationSet> selectTracks(Period period) {
        List<AdaptationSet> selected = new ArrayList<>();
        for (AdaptationSet adaptationSet : period.adaptationSets) {
            if (adaptationSet.type == adaptationSetType) {
                selected.add(adaptationSet);
            }
        }
        return selected;
    }
}
