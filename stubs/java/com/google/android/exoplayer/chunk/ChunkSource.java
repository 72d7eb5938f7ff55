// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils (DashChunkSource handed to ChunkSampleSource).
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.DataSource;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The tracks of a ChunkSampleSource and where their media is. */
public interface ChunkSource {

    List<Format> getFormats();

    /** In ms, or ExoPlayer.UNKNOWN_TIME. */
    long getDurationMs();

    /** The URL of the track's media, or null when it has none to load. */
    String getMediaUrl(int track);

    DataSource getDataSource();

    /** The DRM init data of the track by scheme UUID, or null when the track is clear. */
    Map<UUID, byte[]> getDrmInitData(int track);
}
