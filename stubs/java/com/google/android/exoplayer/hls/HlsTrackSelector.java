// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer (DefaultHlsTrackSelector handed to HlsChunkSource).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;

import java.util.List;

/** Picks the variants of a playlist that become the video tracks. */
public interface HlsTrackSelector {

    List<Format> selectTracks(HlsPlaylist playlist);
}
