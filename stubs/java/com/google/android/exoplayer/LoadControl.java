// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils.
package com.google.android.exoplayer;

/** Shared by the sample sources of one player. The plain engine loads each track whole, so it holds no policy. */
public interface LoadControl {
}
