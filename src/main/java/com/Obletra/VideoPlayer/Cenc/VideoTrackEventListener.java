/*
 * Wraps an optional caller-supplied video renderer event listener so that each renderer callback
 * is logged before being passed on. Every method writes one log line whose level depends on the
 * event (info for dropped frames, debug for size, draw and decoder-initialized events, error for
 * decoder-initialization and crypto failures), then forwards the same arguments unchanged to the
 * wrapped listener. The wrapped listener is the only state, set once at construction.
 */
package com.Obletra.VideoPlayer.Cenc;

import android.media.MediaCodec;
import android.view.Surface;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

import java.util.Locale;

class VideoTrackEventListener implements MediaCodecVideoTrackRenderer.EventListener {
    private static final String TAG = "VideoTrackEventListener";
    /**
     * May be null; every callback checks it before forwarding, so passing null makes this class a
     * logging-only listener.
     */
    private final MediaCodecVideoTrackRenderer.EventListener customerVideoTrackEventListener;


    VideoTrackEventListener(MediaCodecVideoTrackRenderer.EventListener customerListener) {
        this.customerVideoTrackEventListener = customerListener;
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale, so log
        // lines stay comparable across devices.
        ObletraLog.i(TAG, String.format(Locale.US, "onDroppedFrames - Count: %d elapsed: %d", count, elapsedMs));

        if (customerVideoTrackEventListener != null) {
            customerVideoTrackEventListener.onDroppedFrames(count, elapsedMs);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The float ratio goes through %s, so it prints as String.valueOf would, e.g. 1.0 rather
        // than a fixed number of decimals.
        ObletraLog.d(TAG, String.format(Locale.US,
                "onVideoSizeChanged - newSize: %dx%d unappliedRotationDegrees: %d pixelWidthHeightRatio: %s",
                width, height, unappliedRotationDegrees, pixelWidthHeightRatio));

        if (customerVideoTrackEventListener != null) {
            customerVideoTrackEventListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        ObletraLog.d(TAG, "onDrawnToSurface");

        if (customerVideoTrackEventListener != null) {
            customerVideoTrackEventListener.onDrawnToSurface(surface);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException exception) {
        // The exception is handed to the logger as well as the message, so the failure details go
        // to the log before the wrapped listener sees it.
        ObletraLog.e(TAG, "onDecoderInitializationError", exception);

        if (customerVideoTrackEventListener != null) {
            customerVideoTrackEventListener.onDecoderInitializationError(exception);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // Logged at error level like decoder-initialization failures; the exception object itself
        // is forwarded, not a copy.
        ObletraLog.e(TAG, "onCryptoError", e);

        if (customerVideoTrackEventListener != null) {
            customerVideoTrackEventListener.onCryptoError(e);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName,
                                     long elapsedRealtimeMs,
                                     long initializationDurationMs) {
        ObletraLog.d(TAG, String.format(Locale.US,
                "onDecoderInitialized - decoderName: %s elapsedRealtimeMs: %d initializationDurationMs: %d",
                decoderName, elapsedRealtimeMs, initializationDurationMs));

        if (customerVideoTrackEventListener != null) {
            customerVideoTrackEventListener.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
        }
    }
}
