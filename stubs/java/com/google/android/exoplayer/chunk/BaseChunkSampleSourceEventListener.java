// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/ChunkSampleSourceEventListener, Cenc/HlsSampleSourceEventListener (the events both implement).
package com.google.android.exoplayer.chunk;

import java.io.IOException;

/** Events of a sample source's loads. Times are in ms; sourceId is the id given to the source. */
public interface BaseChunkSampleSourceEventListener {

    void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
                       long mediaEndTimeMs);

    void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs,
                         long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadCanceled(int sourceId, long bytesLoaded);

    void onLoadError(int sourceId, IOException e);

    void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

    void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
}
