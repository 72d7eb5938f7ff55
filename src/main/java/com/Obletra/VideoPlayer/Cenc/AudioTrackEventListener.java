/*
 * Relays audio renderer events from ExoPlayer to an optional caller-supplied listener of the same
 * interface, logging each event first. Errors are logged at error level with the exception
 * attached, while underruns and decoder initialization are logged at debug level. Each callback
 * checks the wrapped listener for null before forwarding, so a null delegate simply gives log-only
 * behaviour. CencPlayer creates one of these only when a DRM session manager exists, and hands it
 * to the audio renderer together with the shared playback handler.
 */
package com.Obletra.VideoPlayer.Cenc;

import android.media.MediaCodec;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;

import java.util.Locale;

class AudioTrackEventListener implements MediaCodecAudioTrackRenderer.EventListener {
    private final static String TAG = "AudioTrackEventListener";

    /**
     * Delegate that receives each event after it is logged. It may be null, and every callback
     * below checks for that before forwarding.
     */
    private final MediaCodecAudioTrackRenderer.EventListener customerAudioTrackEventListener;

    /**
     * The constructor is package-private, so only code in this package, such as CencPlayer, builds
     * the wrapper.
     */
    AudioTrackEventListener(MediaCodecAudioTrackRenderer.EventListener customerAudioTrackEventListener) {
        this.customerAudioTrackEventListener = customerAudioTrackEventListener;
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        ObletraLog.e(TAG, "onAudioTrackInitializationError", e);

        if (customerAudioTrackEventListener != null) {
            customerAudioTrackEventListener.onAudioTrackInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        ObletraLog.e(TAG, "onAudioTrackWriteError", e);

        if (customerAudioTrackEventListener != null) {
            customerAudioTrackEventListener.onAudioTrackWriteError(e);
        }
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // An underrun is logged at debug level rather than as an error. The three measurements are
        // forwarded to the delegate unchanged.
        ObletraLog.d(TAG, "onAudioTrackUnderrun() called with: " + "bufferSize = [" + bufferSize + "]," +
                " bufferSizeMs = [" + bufferSizeMs + "], elapsedSinceLastFeedMs = [" + elapsedSinceLastFeedMs + "]");
        if (customerAudioTrackEventListener != null) {
            customerAudioTrackEventListener.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        ObletraLog.e(TAG, "onDecoderInitializationError", e);

        if (customerAudioTrackEventListener != null) {
            customerAudioTrackEventListener.onDecoderInitializationError(e);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        ObletraLog.e(TAG, "onCryptoError", e);

        if (customerAudioTrackEventListener != null) {
            customerAudioTrackEventListener.onCryptoError(e);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        // Locale.US keeps the %d output independent of the device locale, so the log lines stay
        // comparable across devices.
        ObletraLog.d(TAG, String.format(Locale.US, "onDecoderInitialized - decoderName: %s elapsedRealtimeMs: %d " +
                "initializationDurationMs: %d", decoderName, elapsedRealtimeMs, initializationDurationMs));
        if (customerAudioTrackEventListener != null) {
            customerAudioTrackEventListener.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
        }
    }
}
