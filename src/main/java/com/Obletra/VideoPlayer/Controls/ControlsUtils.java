package com.Obletra.VideoPlayer.Controls;

import com.Obletra.VideoPlayer.Cenc.CencUtils;
import com.Obletra.VideoPlayer.MediaPlayerWrapper;

/**
 * <p>Contains methods with logic that is reused.</p>
 */
public class ControlsUtils {
    /**
     * <p>Default public constructor.</p>
     */
    public ControlsUtils() {
        // Empty
    }

    /**
     * <p>Checks the player for subtitle tracks.</p>
     *
     * @param mediaPlayer instance used to determine if subtitle tracks exist.
     * @return true if the player is null or no subtitle tracks exist.
     */
    public static boolean lacksSubtitleTracks(MediaPlayerWrapper mediaPlayer) {
        // A true result means no subtitle tracks: either mediaPlayer is null, or there is no
        // non-empty subtitle node list and CencUtils reports no subtitles. && binds tighter than
        // ||, so the node null check guards only its own length test.
        boolean noTracks = !(mediaPlayer != null &&
                                ((mediaPlayer.getSubtitleNodes() != null) &&
                                (mediaPlayer.getSubtitleNodes().getLength() > 0)
                                    ||
                                CencUtils.hasSubtitles(mediaPlayer.getExoPlayer())));

        return noTracks;
    }

    /**
     * <p>Checks the player for more than one audio track.</p>
     *
     * @param mediaPlayer instance used to determine if multiple audio tracks exist.
     * @return true if the player is null or multiple audio tracks do not exist.
     */
    public static boolean lacksMultipleAudioTracks(MediaPlayerWrapper mediaPlayer) {
        // A true result means there are not multiple audio tracks. One source is enough to return
        // false: more than one video node, more than one Marlin audio track, or multiple languages
        // reported through CencUtils.
        boolean noMultipleTracks = !(mediaPlayer != null &&
                                // 1st method of retrieving audio tracks
                                ((mediaPlayer.getVideoNodes() != null) &&
                                (mediaPlayer.getVideoNodes().getLength() > 1)
                                    ||
                                // 2nd method of retrieving audio tracks, through Marlin
                                (mediaPlayer.getMarlinAudioTracks() != null) &&
                                (mediaPlayer.getMarlinAudioTracks().size() > 1)
                                    ||
                                // 3rd method of retrieving audio tracks, through the Cenc player
                                CencUtils.hasMultipleAudioLanguages(mediaPlayer.getExoPlayer())));

        return noMultipleTracks;
    }
}
