// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer, Cenc/BandwidthMeterEventListener.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {

    interface EventListener {
        /** @param bitrate in bits per second, or -1 when the transfer took no measurable time */
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
