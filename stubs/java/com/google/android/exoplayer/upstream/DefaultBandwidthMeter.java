// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

/** Measures each transfer of the data sources it is given to and posts a sample when one ends. */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    private final Handler eventHandler;
    private final EventListener eventListener;
    private long startMs;
    private long bytes;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized void onTransferStart() {
        startMs = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        this.bytes += bytes;
    }

    @Override
    public synchronized void onTransferEnd() {
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - startMs);
        final long sampleBytes = bytes;
        final long bitrate = elapsedMs > 0 ? sampleBytes * 8000 / elapsedMs : -1;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onBandwidthSample(elapsedMs, sampleBytes, bitrate));
        }
    }
}
