// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.BandwidthMeter;

/**
 * Chooses among the formats of an adaptive track. The plain engine plays each representation as a
 * track of its own (the one selected with ExoPlayer.setSelectedTrack), so nothing adapts.
 */
public interface FormatEvaluator {

    final class FixedEvaluator implements FormatEvaluator {
    }

    final class AdaptiveEvaluator implements FormatEvaluator {

        /**
         * Every argument is ignored in this stub, unlike ExoPlayer, whose AdaptiveEvaluator
         * switches formats by measured bandwidth.
         */
        public AdaptiveEvaluator(BandwidthMeter bandwidthMeter, int maxInitialBitrate, int minDurationForQualityIncreaseMs,
                                 int maxDurationForQualityDecreaseMs, int minDurationToRetainAfterDiscardMs,
                                 float bandwidthFraction) {
        }
    }
}
