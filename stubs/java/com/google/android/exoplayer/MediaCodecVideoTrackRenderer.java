// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer, Cenc/VideoTrackEventListener.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.FrameworkMediaCrypto;

/**
 * The video renderer. With no decoding, it reports the picture size of the track's format once the
 * track's media is in.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** Taken like any message; with nothing decoded, nothing is drawn on the surface. */
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode) {
        this(context, source, mediaCodecSelector, videoScalingMode, 0, null, false, null, null, -1);
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        this(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, null, false, eventHandler,
                eventListener, maxDroppedFrameCountToNotify);
    }

    /**
     * The context, codec selector, scaling mode, joining time, clear-sample flag and dropped-frame
     * count are all ignored in this stub.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs,
                                        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                        boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source, AdaptationSet.TYPE_VIDEO, drmSessionManager);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void onLoaded(final Format format, byte[] data) {
        if (eventHandler != null && eventListener != null && format.width > 0 && format.height > 0) {
            // Rotation is always 0 and the pixel ratio 1 here, and onDrawnToSurface,
            // onDroppedFrames and the decoder events are never sent; ExoPlayer reports the size
            // from the decoder's output format and calls those as frames are rendered.
            eventHandler.post(() -> eventListener.onVideoSizeChanged(format.width, format.height, 0, 1f));
        }
    }
}
