// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer, Cenc/TextTrackUtils (a source handed to each renderer).
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The tracks a renderer can play, and their media. Track types are AdaptationSet.TYPE_*. All calls
 * come on the player's looper.
 */
public interface SampleSource {

    /** Told on the handler given to {@link #load} once the track's media is in. */
    interface LoadCallback {
        /** @param data the track's media, or null when the track has none to load */
        void onLoaded(byte[] data);

        void onLoadError(IOException e);
    }

    /** The tracks this source carries for a renderer of the given type. */
    List<Format> getFormats(int trackType);

    /** In ms, or ExoPlayer.UNKNOWN_TIME. */
    long getDurationMs();

    /** The DRM init data of a track by scheme UUID, or null when the track is clear. */
    Map<UUID, byte[]> getDrmInitData(int trackType, int track);

    /**
     * ExoPlayer's SampleSource has no such call; it hands out samples one at a time through
     * readData, while here a track's media arrives whole in one callback.
     */
    void load(int trackType, int track, Handler handler, LoadCallback callback);

    /** Drops the load in flight for the type; its callback is not called. */
    void cancelLoad(int trackType);
}
