// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer. The plain engine reads no timestamps from segments, so there is nothing to adjust.
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
