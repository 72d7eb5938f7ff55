/*
 * Reads audio language codes straight from a parsed DASH manifest, so no prepared player is
 * needed. It walks every period and every adaptation set in order, keeps only sets of audio type,
 * and appends the language of each representation to a single list.
 */
package com.Obletra.VideoPlayer.Cenc;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;

import java.util.ArrayList;
import java.util.List;

public class AudioTrackUtils {
    private static String TAG = "AudioTrackUtils";

    /**
     * Grabs the available audio tracks from the MPD directly.
     *
     * @param mpd MediaPresentationDescription
     * @return List of language codes, one per audio representation, or <code>null</code> if mpd is null
     */
    public static List<String> getMarlinAudioTracks(MediaPresentationDescription mpd) {
        ObletraLog.d(TAG, "getMarlinAudioTracks called");
        if (mpd == null) {
            ObletraLog.i(TAG, "getMarlinAudioTracks: mpd is null, skipping");
            // Returns null rather than an empty list, so a caller can tell a missing manifest
            // apart from a manifest that has no audio.
            return null;
        }

        // The list has one entry per audio representation, not one per language. For example, an
        // English set with three bitrates contributes three identical entries, and entries keep
        // manifest order.
        List<String> languages = new ArrayList<>();
        List<Representation> representations;
        // Periods are read by index through getPeriodCount and getPeriod. A manifest with zero
        // periods yields an empty list.
        for (int k = 0; k < mpd.getPeriodCount(); ++k) {
            final Period period = mpd.getPeriod(k);
            for (AdaptationSet adaptationSet : period.adaptationSets) {
                if (adaptationSet.type == AdaptationSet.TYPE_AUDIO) {
                    representations = adaptationSet.representations;
                    String language = "";
                    for (Representation representation : representations) {
                        language = representation.format.language;
                        languages.add(language);
                    }
                }
            }
        }

        ObletraLog.d(TAG, String.format("getMarlinAudioTracks() returned: %d audio track(s) found", languages.size()));
        return languages;
    }
}
