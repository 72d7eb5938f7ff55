/*
 * Logs each bandwidth sample from ExoPlayer's bandwidth meter at verbose level, then forwards it
 * unchanged to a caller-supplied listener if one was given. CencPlayer attaches it to the meter
 * that feeds adaptive video format selection.
 */
package com.Obletra.VideoPlayer.Cenc;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.util.Locale;

class BandwidthMeterEventListener  implements BandwidthMeter.EventListener {
    private static final String TAG = "BandwidthMeterEvent";

    private final BandwidthMeter.EventListener customerBandwidthMeterEventListener;

    BandwidthMeterEventListener(BandwidthMeter.EventListener customerBandwidthMeterEventListener) {
        this.customerBandwidthMeterEventListener = customerBandwidthMeterEventListener;
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        // Locale.US keeps the numbers in the log line free of device-locale formatting.
        ObletraLog.v(TAG, String.format(Locale.US, "onBandwidthSample - elapsedMs: %d bytes: %d bitrate: %d",
                elapsedMs, bytes, bitrate));
        // A null delegate means the sample is only logged.
        if (customerBandwidthMeterEventListener != null) {
            customerBandwidthMeterEventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
        }
    }
}
