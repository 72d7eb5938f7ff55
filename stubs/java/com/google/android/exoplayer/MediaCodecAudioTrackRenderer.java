// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer, Cenc/AudioTrackEventListener.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.FrameworkMediaCrypto;

/** The audio renderer. The plain engine plays no sound, so none of the listener's events occur. */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        this(source, mediaCodecSelector, null, true, null, null);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                        boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                        EventListener eventListener) {
        this(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener,
                null, 0);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                        boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                        EventListener eventListener, AudioCapabilities audioCapabilities,
                                        int streamType) {
        // Every argument but the source and DRM manager is dropped, so the event listener is never
        // called, where ExoPlayer's renderer reports decoder and audio track events to it on the
        // event handler.
        super(source, AdaptationSet.TYPE_AUDIO, drmSessionManager);
    }
}
