// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer (newDefaultInstance).
package com.google.android.exoplayer.hls;

import android.content.Context;

import com.google.android.exoplayer.chunk.Format;

import java.util.List;

/** Selects every variant of the playlist. */
public final class DefaultHlsTrackSelector implements HlsTrackSelector {

    private DefaultHlsTrackSelector() {
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }

    @Override
    public List<Format> selectTracks(HlsPlaylist playlist) {
        // Keeps every variant, while ExoPlayer's selector filters them by device capability.
        return playlist.variants;
    }
}
