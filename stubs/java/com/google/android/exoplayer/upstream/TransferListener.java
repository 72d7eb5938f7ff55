// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer (DefaultBandwidthMeter handed to the data sources).
package com.google.android.exoplayer.upstream;

/** Told by a data source about each transfer, on the loading thread. */
public interface TransferListener {

    void onTransferStart();

    void onBytesTransferred(int bytes);

    void onTransferEnd();
}
