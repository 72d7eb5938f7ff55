// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.util.List;

/**
 * The variants of an HLS playlist that the selector picks. The plain engine does not load or demux
 * segments, so only the playlist's variants and duration are used.
 */
public class HlsChunkSource {

    final List<Format> variants;
    final long durationMs;

    /**
     * Only playlist and trackSelector are read, and every other argument is ignored.
     */
    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist, HlsTrackSelector trackSelector,
                          BandwidthMeter bandwidthMeter, PtsTimestampAdjusterProvider timestampAdjusterProvider,
                          long minBufferDurationToSwitchUpMs, long maxBufferDurationToSwitchDownMs) {
        this.variants = trackSelector.selectTracks(playlist);
        this.durationMs = playlist.durationMs;
    }
}
