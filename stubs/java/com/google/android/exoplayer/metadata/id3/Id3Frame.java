// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer (the metadata type of its ID3 renderer).
package com.google.android.exoplayer.metadata.id3;

/** One ID3 frame. */
public abstract class Id3Frame {
}
