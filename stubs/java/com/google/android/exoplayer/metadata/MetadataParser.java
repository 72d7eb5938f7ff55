// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer (Id3Parser handed to MetadataTrackRenderer).
package com.google.android.exoplayer.metadata;

/**
 * Parses timed metadata into a T. The plain engine demuxes no metadata out of the media, so nothing
 * is parsed.
 */
public interface MetadataParser<T> {
}
