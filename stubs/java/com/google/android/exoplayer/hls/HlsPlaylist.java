// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/ManifestFetcherUtils (setupHlsManifest), Cenc/MarlinPlayer, MediaPlayerWrapper, PlayerView.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;

import java.util.List;

/** A parsed m3u8: a master playlist's variants, or a media playlist as its one variant. */
public class HlsPlaylist {

    public final List<Format> variants;
    /** The sum of a media playlist's EXTINF durations in ms once it has EXT-X-ENDLIST, else -1. */
    public final long durationMs;

    public HlsPlaylist(List<Format> variants, long durationMs) {
        this.variants = variants;
        this.durationMs = durationMs;
    }
}
