// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/VideoTrackEventListener, Cenc/AudioTrackEventListener (DecoderInitializationException).
package com.google.android.exoplayer;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.FrameworkMediaCrypto;

/** A renderer of decoded media. The plain engine decodes nothing, so no decoder error is raised. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /**
     * Has no fields in this stub, where ExoPlayer's gives the mime type, decoder name and whether
     * a secure decoder was needed.
     */
    public static class DecoderInitializationException extends Exception {
    }

    MediaCodecTrackRenderer(SampleSource source, int trackType, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        super(source, trackType, drmSessionManager);
    }
}
