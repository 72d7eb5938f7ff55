// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer (the renderers given to ExoPlayer.prepare).
package com.google.android.exoplayer;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Renders the tracks of one type from its source. The engine enables one track at a time, loads its
 * media and moves the renderer along with the position.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    final SampleSource source;
    final int trackType;
    final DrmSessionManager<?> drmSessionManager;

    // Kept by the engine.
    List<Format> formats = Collections.emptyList();
    int enabledTrack = ExoPlayer.TRACK_DISABLED;
    boolean loaded;
    boolean needsKeys;

    /**
     * Renderers here get whole media and position updates, where ExoPlayer drives its renderers
     * through repeated doSomeWork calls with the position and elapsed time.
     */
    protected TrackRenderer(SampleSource source, int trackType, DrmSessionManager<?> drmSessionManager) {
        this.source = source;
        this.trackType = trackType;
        this.drmSessionManager = drmSessionManager;
    }

    /** The enabled track's media is in (null when it has none). */
    protected void onLoaded(Format format, byte[] data) throws IOException {
    }

    /** The position moved (playing, seek or load). */
    protected void onPosition(long positionMs) {
    }

    /** The next position after this one at which the renderer has something to do, or UNKNOWN_TIME. */
    protected long getNextEventTimeMs(long positionMs) {
        return ExoPlayer.UNKNOWN_TIME;
    }

    /** The enabled track was turned off. */
    protected void onDisabled() {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
