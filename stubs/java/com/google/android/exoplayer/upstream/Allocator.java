// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer (DefaultAllocator handed to DefaultLoadControl).
package com.google.android.exoplayer.upstream;

/** Gives out buffer memory. The plain engine keeps each track's media as one byte array instead. */
public interface Allocator {
}
