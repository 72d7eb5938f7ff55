// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer (the DRM session manager given to the video and audio renderers).
package com.google.android.exoplayer.drm;

import java.util.Map;
import java.util.UUID;

/**
 * A DRM session shared by the renderers of protected tracks. Called on the player's looper.
 *
 * @param <T> the media crypto type of the session
 */
public interface DrmSessionManager<T> {

    int STATE_ERROR = 0;
    int STATE_CLOSED = 1;
    int STATE_OPENING = 2;
    /**
     * ExoPlayer's interface also has STATE_OPENED, valued 3, which this stub leaves out.
     */
    int STATE_OPENED_WITH_KEYS = 4;

    /**
     * Opens the session for the init data (by scheme UUID), if it is not open yet. onStateChanged runs
     * on the playback looper once the keys are loaded or have failed.
     */
    void open(Map<UUID, byte[]> drmInitData, Runnable onStateChanged);

    int getState();

    /** The failure, in STATE_ERROR. */
    Exception getError();

    void close();
}
