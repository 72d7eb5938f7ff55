/*
 * Holds up to five optional ExoPlayer event listeners, one for each of these components: the
 * streaming DRM session manager, the bandwidth meter, the chunk sample source, and the video and
 * audio MediaCodec renderers. Each getter returns exactly what its setter last stored. Nothing is
 * copied, combined or checked, and a listener that was never set reads as null.
 */
package com.Obletra.VideoPlayer.Models;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.upstream.BandwidthMeter;

/**
 * Optional ExoPlayer listeners of the client. The player's own listeners forward every event to
 * the ones set here; a listener that was not set is null.
 */
public class ExoPlayerEventListeners {

    /**
     * Listener for the DRM session manager's events, such as session errors.
     */
    private StreamingDrmSessionManager.EventListener streamingDrmSessionManagerEventListener;
    /**
     * Listener for the bandwidth meter's samples of transferred bytes and estimated bitrate.
     */
    private BandwidthMeter.EventListener bandwidthMeterEventListener;
    /**
     * Listener for chunk loads and format changes of the chunk sample source.
     */
    private ChunkSampleSource.EventListener chunkSampleSourceEventListener;
    /**
     * Listener for video renderer events such as dropped frames and changes of video size.
     */
    private MediaCodecVideoTrackRenderer.EventListener mediaCodecVideoTrackRendererEventListener;
    /**
     * Listener for audio renderer events such as audio track errors.
     */
    private MediaCodecAudioTrackRenderer.EventListener mediaCodecAudioTrackRendererEventListener;

    /**
     * Leaves every listener null; each is added later through its own setter.
     */
    public ExoPlayerEventListeners() {
    }

    /**
     * May return null, so code that forwards an event has to check the result before calling it.
     */
    public StreamingDrmSessionManager.EventListener getStreamingDrmSessionManagerEventListener() {
        return streamingDrmSessionManagerEventListener;
    }

    /**
     * Passing null removes a listener that was set before.
     */
    public void setStreamingDrmSessionManagerEventListener(StreamingDrmSessionManager.EventListener listener) {
        this.streamingDrmSessionManagerEventListener = listener;
    }

    public BandwidthMeter.EventListener getBandwidthMeterEventListener() {
        return bandwidthMeterEventListener;
    }

    public void setBandwidthMeterEventListener(BandwidthMeter.EventListener listener) {
        this.bandwidthMeterEventListener = listener;
    }

    public ChunkSampleSource.EventListener getChunkSampleSourceEventListener() {
        return chunkSampleSourceEventListener;
    }

    public void setChunkSampleSourceEventListener(ChunkSampleSource.EventListener listener) {
        this.chunkSampleSourceEventListener = listener;
    }

    public MediaCodecVideoTrackRenderer.EventListener getMediaCodecVideoTrackRendererEventListener() {
        return mediaCodecVideoTrackRendererEventListener;
    }

    public void setMediaCodecVideoTrackRendererEventListener(MediaCodecVideoTrackRenderer.EventListener listener) {
        this.mediaCodecVideoTrackRendererEventListener = listener;
    }

    public MediaCodecAudioTrackRenderer.EventListener getMediaCodecAudioTrackRendererEventListener() {
        return mediaCodecAudioTrackRendererEventListener;
    }

    public void setMediaCodecAudioTrackRendererEventListener(MediaCodecAudioTrackRenderer.EventListener listener) {
        this.mediaCodecAudioTrackRendererEventListener = listener;
    }
}
