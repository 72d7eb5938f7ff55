// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer.
package com.google.android.exoplayer.metadata.id3;

import com.google.android.exoplayer.metadata.MetadataParser;

import java.util.List;

/** Parses ID3 tags; see MetadataParser for why nothing reaches it. */
public final class Id3Parser implements MetadataParser<List<Id3Frame>> {
}
